/*
 * Wires the app's singletons and registries once per process, taking the application context from
 * AppContextHolder, which must be set before initialize runs. initialize calls its helpers in a
 * fixed order because later steps read what earlier ones stored. The license edition shapes the
 * feature settings, and configureServices fills configStore for registerSyncComponents.
 * initAccountManager installs the network checker that the ADAL error handler and the action
 * handlers fetch later. The observer registry from createAndRegisterProvider is handed to
 * registerUserProvider. Each helper builds its objects and stores them in a holder such as
 * ConfigHolder, ApiRegistry or AppServices.
 */
package com.lorvotor.shareplus;

import android.content.Context;

import com.lorvotor.config.ConfigHolder;
import com.lorvotor.config.ConfigItem;
import com.lorvotor.config.ConfigValue;
import com.lorvotor.fileprovider.api.FileProviderRegistry;
import com.lorvotor.fileprovider.bootstrap.ProviderBootstrap;
import com.lorvotor.fileprovider.core.ContentProviderFilter;
import com.lorvotor.http.HttpClientFactory;
import com.lorvotor.license.LicenseException;
import com.lorvotor.license.LicenseHolder;
import com.lorvotor.license.LicenseManager;
import com.lorvotor.license.LicenseType;
import com.lorvotor.onedrive.ADALErrorHandler;
import com.lorvotor.shareplus.api.ApiRegistry;
import com.lorvotor.shareplus.api.AppHolder;
import com.lorvotor.shareplus.api.ConnectivityCheck;
import com.lorvotor.shareplus.api.ConnectivityMonitor;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.impl.ItemActivityLauncher;
import com.lorvotor.shareplus.api.impl.CompositeActionHandler;
import com.lorvotor.shareplus.api.impl.DefaultChangeListenerHub;
import com.lorvotor.shareplus.api.impl.NetworkStatusChecker;
import com.lorvotor.shareplus.api.impl.nintex.NintexFormsHandler;
import com.lorvotor.shareplus.api.impl.nintex.NintexTasksHandler;
import com.lorvotor.shareplus.config.features.AuthenticationSettings;
import com.lorvotor.shareplus.config.features.AuthenticationSettingsSpec;
import com.lorvotor.shareplus.config.features.FeedbackSettings;
import com.lorvotor.shareplus.config.features.GlobalSearchSettings;
import com.lorvotor.shareplus.config.features.HomeManagementSettings;
import com.lorvotor.shareplus.config.remote.RemoteConfigLoader;
import com.lorvotor.shareplus.config.sections.AccountsSection;
import com.lorvotor.shareplus.config.sections.FeaturesSection;
import com.lorvotor.shareplus.config.sections.SitesSection;
import com.lorvotor.shareplus.intent.LauncherHolder;
import com.lorvotor.shareplus.intent.SafeActivityLauncher;
import com.lorvotor.shareplus.logic.DefaultSyncFolderFilter;
import com.lorvotor.shareplus.logic.SyncFilterHolder;
import com.lorvotor.shareplus.logic.actions.WopiUrlProvider;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.shareplus.recentdocs.ExtensionIconMap;
import com.lorvotor.shareplus.recentdocs.FileIconResolver;
import com.lorvotor.shareplus.reporter.LogCatCollector;
import com.lorvotor.shareplus.reporter.ReportBuilder;
import com.lorvotor.shareplus.reporter.ReportConfiguration;
import com.lorvotor.shareplus.reporter.ReportField;
import com.lorvotor.shareplus.reporter.ReportInfoCollector;
import com.lorvotor.shareplus.reporter.StackTraceCollector;
import com.lorvotor.shareplus.auth.CookieAuthenticator;
import com.lorvotor.shareplus.auth.cookie.CompositeCookieCheck;
import com.lorvotor.shareplus.auth.session.SessionCallbacks;
import com.lorvotor.shareplus.auth.setup.CookieWhitelistSetup;
import com.lorvotor.shareplus.auth.setup.MrhSessionSetup;
import com.lorvotor.shareplus.ui.LaunchpadUnpackerImpl;
import com.lorvotor.shareplus.ui.command.OpenCommandFactory;
import com.lorvotor.shareplus.ui.command.CommandRegistry;
import com.lorvotor.shareplus.ui.command.CommandRouter;
import com.lorvotor.shareplus.ui.model.OneDriveModelFactory;
import com.lorvotor.shareplus.ui.model.form.FormModel;
import com.lorvotor.shareplus.ui.model.form.Office365FormModel;
import com.lorvotor.shareplus.ui.model.form.OnPremisesFormModel;
import com.lorvotor.transfer.ActiveStateHolder;
import com.lorvotor.transfer.TransferRepositoryHolder;
import com.lorvotor.transfer.impl.ActiveStateMonitor;
import com.lorvotor.transfer.impl.TransferRepositoryImpl;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.KeyedObserverRegistry;
import com.lorvotor.utils.ObserverRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AppInitializer
{
  /**
   * Guards against repeated set-up; it is read and written only inside the synchronized
   * initialize.
   */
  private static boolean initialized = false;

  /**
   * Set by configureServices and read later by registerSyncComponents, so those two calls must
   * keep their order.
   */
  private static AuthenticationSettingsSpec configStore;

  public static synchronized void initialize()
  {
    if (!initialized)
    {
      // The flag is raised before any step runs, so if a step throws, later calls return at once
      // and never retry.
      initialized = true;

      Context context = AppContextHolder.getInstance().getContext();

      // Configure services
      LicenseHolder licenseHolder = loadLicense(context);
      LicenseManager licenseManager = licenseHolder.getLicense();
      // Needs the loaded license, because the edition decides several feature defaults.
      configureServices(context, licenseManager);

      registerTaskHandler();

      // Installs the NetworkStatusChecker that registerOneDriveProvider and registerApiHandlers
      // read back through ConnectivityMonitor, so this call must come before both.
      ConnectivityMonitor connectivityMonitor = initAccountManager(context);

      LauncherHolder.setLauncher(new SafeActivityLauncher());

      SyncFilterHolder.getInstance().setFilter(new DefaultSyncFolderFilter());

      registerIconMappings();
      // registerUserProvider reuses the registry returned here near the end, so one instance backs
      // both ApiRegistry entries.
      ObserverRegistry observerRegistry = createAndRegisterProvider();

      registerSyncComponents();

      // registerDriveProviders and registerUiProviders read FileProviderRegistry only after this
      // bootstrap call.
      ProviderBootstrap.initialize();

      registerDriveProviders();
      registerUiProviders();
      registerReporter(context);

      registerOneDriveProvider();

      registerLogicHandler();

      AppServices.getInstance().setHttpClient(new HttpClientFactory());

      registerApiHandlers(connectivityMonitor);

      registerUserProvider(observerRegistry);

      registerModels();
    }
  }

  private static ObserverRegistry createAndRegisterProvider()
  {
    ObserverRegistry observerRegistry = new KeyedObserverRegistry();
    ApiRegistry.getInstance().setHelper(observerRegistry);
    return observerRegistry;
  }

  /**
   * Loads the bundled license asset into a new LicenseManager and publishes it through
   * LicenseHolder. A load that returns false, or that throws LicenseException, stops start-up with
   * a RuntimeException. If the asset cannot be opened, the IOException is dropped and the manager
   * is stored without a loaded license.
   */
  private static LicenseHolder loadLicense(Context context)
  {
    // load license
    final LicenseManager licenseManager = new LicenseManager();
    try
    {
      InputStream stream = context.getAssets().open("license.splic");
      boolean success = licenseManager.load(stream);
      if (!success)
      {
        throw new RuntimeException("Wrong license");
      }
    }
    catch (LicenseException e)
    {
      throw new RuntimeException(e);
    }
    catch (IOException ignored)
    {
    }

    LicenseHolder holder = LicenseHolder.getInstance();
    holder.setLicense(licenseManager);
    return holder;
  }

  private static void configureServices(Context context, LicenseManager licenseManager)
  {
    // The edition moves two settings in opposite directions. With an enterprise license
    // HomeManagementSettings gets true and FeedbackSettings gets false; with any other edition it
    // is the reverse.
    boolean isEnterprise = licenseManager.getEdition() == LicenseType.ENTERPRISE;
    HomeManagementSettings encryptionDescriptor = new HomeManagementSettings(context, isEnterprise);
    FeedbackSettings uploadDescriptor = new FeedbackSettings(!isEnterprise);

    GlobalSearchSettings cacheConfig = new GlobalSearchSettings();
    ContentProviderFilter providerFilter = new ContentProviderFilter();

    // Held in the static field as well as in the features list, so registerSyncComponents can
    // reach it.
    configStore = new AuthenticationSettings();
    List<ConfigItem> items = new ArrayList<>();
    items.add(uploadDescriptor);
    items.add(encryptionDescriptor);
    items.add(cacheConfig);
    items.add(providerFilter);
    items.add(configStore);
    FeaturesSection featuresConfig = new FeaturesSection(items);

    AccountsSection accountsSection = new AccountsSection();
    SitesSection sitesSection = new SitesSection();

    List<ConfigValue> values = new ArrayList<>();
    values.add(accountsSection);
    values.add(sitesSection);
    values.add(featuresConfig);
    // The remote loader receives the accounts, sites and features sections. The same
    // featuresConfig instance is also set as the local config below, so the loader and the local
    // config refer to one object.
    RemoteConfigLoader loader = new RemoteConfigLoader(values);

    ConfigHolder holder = ConfigHolder.getInstance();
    holder.setRemoteConfig(loader);

    // The individual items registered here are the same instances held inside featuresConfig.
    holder.setLocalConfig(featuresConfig);
    holder.setSharingConfig(uploadDescriptor);
    holder.setUploadConfig(encryptionDescriptor);
    holder.setCacheConfig(cacheConfig);
    holder.setFileConfig(providerFilter);
  }

  private static void registerTaskHandler()
  {
    LaunchpadUnpackerImpl launchpadUnpacker = new LaunchpadUnpackerImpl();
    AppHolder.getInstance().setUiManager(launchpadUnpacker);
  }

  private static ConnectivityMonitor initAccountManager(Context context)
  {
    NetworkStatusChecker checker = new NetworkStatusChecker(context);
    ConnectivityMonitor monitor = ConnectivityMonitor.getInstance();
    monitor.setChecker(checker);
    return monitor;
  }

  private static void registerIconMappings()
  {
    // Maps three document MIME types and four folder MIME types to drawables, and hands them to
    // ExtensionIconMap through addIcons.
    final Map<String, Integer> customIcons = new HashMap<String, Integer>();
    customIcons.put("application/vnd.google-apps.document", R.drawable.fp_google_drive_doc);
    customIcons.put("application/vnd.google-apps.spreadsheet", R.drawable.fp_google_drive_sheets);
    customIcons.put("application/vnd.google-apps.presentation", R.drawable.fp_google_drive_slides);

    customIcons.put("application/vnd.lorvotor-file-providers.googleDriveRoot", R.drawable.ic_drive_my_drive);
    customIcons.put("application/vnd.lorvotor-file-providers.sharedWithMeFolder", R.drawable.ic_drive_shared);
    customIcons.put("application/vnd.lorvotor-file-providers.starredFolder", R.drawable.ic_drive_starred);
    customIcons.put("application/vnd.lorvotor-file-providers.trashFolder", R.drawable.ic_drive_trash);

    ExtensionIconMap iconMap = new ExtensionIconMap();
    iconMap.addIcons(customIcons);

    Context context = AppContextHolder.getInstance().getContext();
    FileIconResolver iconResolver = new FileIconResolver(context, iconMap);
    ApiRegistry.getInstance().setResolver(iconResolver);
  }

  private static void registerOneDriveProvider()
  {
    // Reads the checker installed by initAccountManager; the ADAL error handler uses it to report
    // offline failures as connectivity errors.
    ConnectivityCheck connectivityCheck = ConnectivityMonitor.getInstance().getChecker();
    final ADALErrorHandler errorHandler = new ADALErrorHandler(connectivityCheck);
    // The client id and redirect URI strings are passed unchanged to the factory, together with
    // the error handler built above.
    OneDriveModelFactory modelProvider = new OneDriveModelFactory(
        "YOUR_CLIENT_ID",
        "shareplus://com.microsoft.windowsazure.activedirectory.shareplus",
        errorHandler
    );
    ApiRegistry.getInstance().setModel(modelProvider);
  }

  private static void registerDriveProviders()
  {
    // The repository and the state monitor each receive the sync service and the registry's
    // storage, fetched by separate calls.
    TransferRepositoryImpl transferRepository = new TransferRepositoryImpl(
        ServiceLocator.getSyncService(),
        FileProviderRegistry.getInstance().getStorage()
    );
    TransferRepositoryHolder repositoryHolder = TransferRepositoryHolder.getInstance();
    repositoryHolder.setRepository(transferRepository);

    ActiveStateMonitor activeStateMonitor = new ActiveStateMonitor(
        ServiceLocator.getSyncService(),
        FileProviderRegistry.getInstance().getStorage()
    );
    ActiveStateHolder stateHolder = ActiveStateHolder.getInstance();
    stateHolder.setSource(activeStateMonitor);
  }

  private static void registerUiProviders()
  {
    AppServices
            .getInstance()
            .setPanel(
                    new OpenCommandFactory(
                            CommandRegistry.getInstance(),
                            FileProviderRegistry.getInstance().getUiHandler()
                    )
            );
    AppServices
            .getInstance()
            .setNavigator(
                    new CommandRouter(
                            CommandRegistry.getInstance(),
                            FileProviderRegistry.getInstance().getUiHandler()
                    )
            );
  }

  private static void registerLogicHandler()
  {
    WopiUrlProvider provider = new WopiUrlProvider();
    AppServices.getInstance().setShareLogic(provider);
  }

  private static void registerApiHandlers(ConnectivityMonitor connectivityMonitor)
  {
    // Handlers are added at positions 0, 1 and 2. The forms and tasks handlers share the
    // connectivity check, and each takes a form type name from a FormModel factory:
    // Office365FormModel for the first and OnPremisesFormModel for the second.
    CompositeActionHandler actionHandler = new CompositeActionHandler();

    ConnectivityCheck connectivityCheck = connectivityMonitor.getChecker();
    NintexFormsHandler formsHandler = new NintexFormsHandler(connectivityCheck, Office365FormModel.FACTORY.getFormTypeName());
    actionHandler.addHandler(0, formsHandler);

    NintexTasksHandler tasksHandler = new NintexTasksHandler(connectivityCheck, OnPremisesFormModel.FACTORY.getFormTypeName());
    actionHandler.addHandler(1, tasksHandler);

    ItemActivityLauncher advancedHandler = new ItemActivityLauncher();
    actionHandler.addHandler(2, advancedHandler);

    AppServices.getInstance().setPreferences(actionHandler);
  }

  private static void registerUserProvider(ObserverRegistry listenerRegistry)
  {
    DefaultChangeListenerHub changeListener = new DefaultChangeListenerHub(listenerRegistry);
    ApiRegistry.getInstance().setListeners(changeListener);
  }

  private static void registerReporter(Context context)
  {
    // The same field list drives both the info collector and the report builder.
    List<ReportField> fields = ReportConfiguration.getFields();
    ReportInfoCollector infoCollector = new ReportInfoCollector(context, fields);
    // Options in logcat's syntax: -t 100 limits output to the latest 100 lines, and -v time
    // prefixes each line with a timestamp.
    String[] commands = buildReporterArgs();
    LogCatCollector logCollector = new LogCatCollector(context, commands, null);
    StackTraceCollector traceCollector = new StackTraceCollector();
    ReportBuilder builder = new ReportBuilder(context, infoCollector, logCollector, traceCollector, fields);

    AppServices.getInstance().setReporter(builder);
  }

  private static void registerSyncComponents()
  {
    // One CompositeCookieCheck gets the session check, built from configStore, and the whitelist.
    // It is then passed as both constructor arguments of CookieAuthenticator.
    CompositeCookieCheck interceptor = new CompositeCookieCheck();
    MrhSessionSetup.setupSessionCheck(interceptor, configStore);
    CookieWhitelistSetup.setupWhitelist(interceptor);
    CookieAuthenticator service = new CookieAuthenticator(interceptor, interceptor);

    AppServices appServices = AppServices.getInstance();
    // The same authenticator is registered twice: as the uploader, through a cast to
    // SessionCallbacks, and as the file provider.
    appServices.setUploader((SessionCallbacks) service);
    appServices.setFileProvider(service);
  }

  private static void registerModels()
  {
    // Registers both form factories whose type names registerApiHandlers already passed to the
    // handlers.
    FormModel.registerFormType(Office365FormModel.FACTORY);
    FormModel.registerFormType(OnPremisesFormModel.FACTORY);
  }

  private static String[] buildReporterArgs()
  {
    return new String[]
        {
            "-t",
            Integer.toString(100),
            "-v",
            "time"
        };
  }
}
