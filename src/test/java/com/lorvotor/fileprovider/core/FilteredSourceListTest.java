/*
 * Checks the source list built from two provider catalogs whose entries are read from a
 * SQLite-backed source store and whose types are filtered by the per-provider Enabled settings.
 * wire builds the database, store, filter and list before each test; configure then pushes the
 * flags into the filter and add writes sources through the store. Both take effect on the next
 * read, because each catalog reads the store again whenever its entries are asked for.
 */
package com.lorvotor.fileprovider.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.lorvotor.database.Database;
import com.lorvotor.database.sqlite.SqliteDatabase;
import com.lorvotor.fileprovider.api.FPSourceAlreadyExistsException;
import com.lorvotor.fileprovider.api.SourceInfo;
import com.lorvotor.fileprovider.api.SourceInfo2;
import com.lorvotor.fileprovider.callbacks.SourceCatalog;
import com.lorvotor.fileprovider.core.storage.FileStorageSchema;
import com.lorvotor.fileprovider.core.storage.FileUpdateSchema;
import com.lorvotor.fileprovider.core.storage.database.DatabaseHelper;
import com.lorvotor.fileprovider.core.storage.database.SchemaCreator;
import com.lorvotor.shareplus.R;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.KeyedObserverRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The source catalog as ProviderBootstrap builds it: FPSources in FPDataBase.sqlite3, the SMB and
 * Drive catalogs filtered by the ContentProviders configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class FilteredSourceListTest {

	/**
	 * The ids match the keys configure writes into the settings map, which is how each Enabled
	 * flag reaches its type.
	 */
	private static final SourceInfo SMB = new SourceInfo("Smb", R.string.fp_smb_server, R.drawable.fp_smb_server);
	private static final SourceInfo DRIVE = new SourceInfo("GoogleDrive", R.string.fp_google_drive, R.drawable.fp_google_drive);

	private SqliteSourceStore store;
	private ContentProviderFilter config;
	private FilteredSourceList catalog;

	/** Stores a source as its title and root id, as the provider serializers do. */
	private static SourceSerializer<SourceInfo2> serializer(final SourceInfo type) {
		return new SourceSerializer<SourceInfo2>() {
			@Override
			public String serialize(SourceInfo2 source) {
				// The key is not written here: deserialize gets it back as sourceId, so only the
				// title and the path travel in the content.
				return source.getTitle() + "\n" + source.getPath();
			}

			@Override
			public SourceInfo2 deserialize(String sourceId, String content) {
				// For example, "Documents on nas\nSmb_//nas/docs/" gives the title "Documents on
				// nas" and the path "Smb_//nas/docs/", with the type the serializer was made for.
				String[] parts = content.split("\n");
				return new SourceInfo2(sourceId, parts[0], type, parts[1]);
			}
		};
	}

	/** A provider's catalog, kept to what the list reads: its type and its stored sources. */
	private SourceCatalog catalogOf(final SourceInfo type) {
		return new SourceCatalog() {
			@Override
			public SourceInfo getInfo() {
				return type;
			}

			@Override
			public Collection<SourceInfo2> getEntries() {
				// Read anew on each call and limited to this type's id, so sources added after
				// wire show up and a Drive source never appears among SMB's.
				return store.getSources(type.getId(), serializer(type));
			}
		};
	}

	@Before
	public void wire() {
		Context context = RuntimeEnvironment.getApplication();
		AppContextHolder.getInstance().initialize(context);
		// The helper creates the tables of all three schemas on the Robolectric application's
		// database.
		List<SchemaCreator> schemas = Arrays.<SchemaCreator>asList(new SourceTableSchema(), new FileUpdateSchema(), new FileStorageSchema());
		Database database = new SqliteDatabase(new DatabaseHelper(context, schemas).getReadableDatabase());
		store = new SqliteSourceStore(database, context.getContentResolver(), new KeyedObserverRegistry());
		config = new ContentProviderFilter();
		// The catalogs are kept in the order SMB, then Drive.
		List<SourceCatalog> catalogs = new ArrayList<>(Arrays.asList(catalogOf(SMB), catalogOf(DRIVE)));
		// The filter is passed wrapped in NegatedFilter; the tests below show that, with this
		// wrapping, a type whose Enabled flag is true is listed.
		catalog = new FilteredSourceList(catalogs, new SourceListBuilderImpl(), new NegatedFilter(config));
	}

	private static Map<String, Object> enabled(boolean value) {
		Map<String, Object> settings = new HashMap<>();
		settings.put("Enabled", value);
		return settings;
	}

	/** The ContentProviders section of the configuration, as ConfigHolder applies it. */
	private void configure(boolean smb, boolean drive) {
		Map<String, Object> settings = new HashMap<>();
		settings.put("Smb", enabled(smb));
		settings.put("GoogleDrive", enabled(drive));
		// Both keys are written on every call, so configure(true, true) turns Drive on next to
		// SMB.
		config.apply(true, settings);
	}

	private void add(SourceInfo type, String key, String title) throws FPSourceAlreadyExistsException {
		// The path is the key with a trailing slash: "Smb_//nas/docs" gets the path
		// "Smb_//nas/docs/", as the assertion below expects.
		store.insertSource(new SourceInfo2(key, title, type, key + "/"), serializer(type));
	}

	@Test
	public void listsTheProviderTypesEnabledInConfiguration() {
		configure(true, false);
		List<SourceInfo> types = catalog.getSources();
		assertEquals(1, types.size());
		assertEquals("Smb", types.get(0).getId());
		// The name comes from R.string.fp_smb_server resolved through the resources.
		assertEquals("SMB server", types.get(0).getName());

		configure(true, true);
		assertEquals(2, catalog.getSources().size());
	}

	@Test
	public void listsTheAddedSourcesOfEnabledProvidersOnly() throws Exception {
		add(SMB, "Smb_//nas/docs", "Documents on nas");
		// Both sources are stored before the filter is set; the Drive one stays in the store but
		// is left out of the list.
		add(DRIVE, "GoogleDrive_ann@example.org", "Ann's Drive");
		configure(true, false);

		List<SourceInfo2> sources = catalog.getSourceInfos();
		assertEquals(1, sources.size());
		SourceInfo2 source = sources.get(0);
		assertEquals("Smb_//nas/docs", source.getKey());
		assertEquals("Documents on nas", source.getTitle());
		assertEquals("Smb_//nas/docs/", source.getPath());
		// The type is the SMB constant itself, handed to deserialize by catalogOf(SMB).
		assertEquals(SMB, source.getType());

		// The same key cannot be added twice.
		assertThrows(FPSourceAlreadyExistsException.class, () -> add(SMB, "Smb_//nas/docs", "again"));
	}
}
