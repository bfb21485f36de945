package com.lorvotor.fileprovider.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.lorvotor.activity.ActivityResultListener;
import com.lorvotor.activity.ActivityResultRegistry;
import com.lorvotor.database.sqlite.SqliteDatabase;
import com.lorvotor.fileprovider.analytics.AnalyticsTracker;
import com.lorvotor.fileprovider.api.FPProviderNotFoundException;
import com.lorvotor.fileprovider.api.SourceInfo;
import com.lorvotor.fileprovider.api.SourceInfo2;
import com.lorvotor.fileprovider.core.storage.database.DatabaseHelper;
import com.lorvotor.fileprovider.core.storage.database.SchemaCreator;
import com.lorvotor.shareplus.R;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.KeyedObserverRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Adding and removing a source through the authorizer ProviderBootstrap registers.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderManagerImplTest {

	/** A host activity, as the app's activities are. */
	public static final class Host extends Activity implements ActivityResultRegistry {
		@Override
		public void addListener(ActivityResultListener listener) {
		}

		@Override
		public void removeListener(ActivityResultListener listener) {
		}
	}

	private static final SourceSerializer<SourceInfo2> SERIALIZER = new SourceSerializer<SourceInfo2>() {
		@Override
		public String serialize(SourceInfo2 source) {
			return source.getIdentifier();
		}

		@Override
		public SourceInfo2 deserialize(String sourceId, String content) {
			return new SourceInfo2(sourceId, content, null, sourceId);
		}
	};

	@Test
	public void addsAndRemovesASource() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppContextHolder.getInstance().initialize(context);
		CoreRegistry.getInstance().setDownloadHandler(new AnalyticsTracker(new com.lorvotor.utils.AnalyticsTracker(context)));
		KeyedObserverRegistry observers = new KeyedObserverRegistry();
		final SqliteSourceStore store = new SqliteSourceStore(new SqliteDatabase(new DatabaseHelper(context,
				Collections.<SchemaCreator>singletonList(new SourceTableSchema())).getReadableDatabase()), context.getContentResolver(), observers);
		final List<String> deleted = new ArrayList<>();
		observers.addObserver("FileProvider::SourceDeleted", (o, key) -> deleted.add((String) key));
		final SourceInfo smb = new SourceInfo("Smb", R.string.fp_smb_server, R.drawable.fp_smb_server);

		ProviderManagerImpl authorizer = new ProviderManagerImpl();
		// The provider's add screen and removal, kept minimal: the screen adds one share at once.
		authorizer.registerLauncher("Smb", new ActivityAuthHook() {
			@Override
			public <TActivity extends Activity & ActivityResultRegistry> void prepareActivity(TActivity activity) {
				try {
					store.insertSource(new SourceInfo2("Smb_//nas/docs", "docs on nas", smb, "Smb_//nas/docs"), SERIALIZER);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		});
		authorizer.registerHandler("Smb", store::removeSource);

		authorizer.authorizeFromActivity("Smb", Robolectric.buildActivity(Host.class).get());
		assertEquals("docs on nas", store.getSource("Smb_//nas/docs", SERIALIZER).getIdentifier());

		authorizer.authorize("Smb_//nas/docs");
		assertTrue(store.getSources("Smb", SERIALIZER).isEmpty());
		assertEquals("Smb_//nas/docs", deleted.get(0));

		assertThrows(FPProviderNotFoundException.class, () -> authorizer.authorize("Dropbox_/docs"));
	}
}
