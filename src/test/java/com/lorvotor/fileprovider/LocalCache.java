/*
 * Builds the app's local file cache and update queue on a Robolectric application for tests. The
 * shared database holds the source, update and storage schemas. Storage reports changes to the
 * queue, and the queue passes updates back to storage through a sync listener. A watcher on the
 * external files directory also reports to storage. download and edit produce files with
 * sub-second times, so tests can check how the cache's whole-second records compare to them.
 */
package com.lorvotor.fileprovider;

import android.content.Context;

import com.lorvotor.database.Database;
import com.lorvotor.database.sqlite.SqliteDatabase;
import com.lorvotor.fileprovider.core.SourceTableSchema;
import com.lorvotor.fileprovider.core.storage.FileNameFormatter;
import com.lorvotor.fileprovider.core.storage.FileObserverRegistry;
import com.lorvotor.fileprovider.core.storage.FileStorageSchema;
import com.lorvotor.fileprovider.core.storage.FileStorageSyncListener;
import com.lorvotor.fileprovider.core.storage.FileSystemFileStorage;
import com.lorvotor.fileprovider.core.storage.FileUpdateManagerImpl;
import com.lorvotor.fileprovider.core.storage.FileUpdateSchema;
import com.lorvotor.fileprovider.core.storage.FileUpdateStoreImpl;
import com.lorvotor.fileprovider.core.storage.database.DatabaseHelper;
import com.lorvotor.fileprovider.core.storage.database.SchemaCreator;
import com.lorvotor.utils.AppContextHolder;
import com.lorvotor.utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.robolectric.RuntimeEnvironment;

/**
 * The local cache and the update queue, wired as ProviderBootstrap.initialize wires them.
 */
public final class LocalCache {
	public final Context context;
	public final Database database;
	public final FileSystemFileStorage storage;
	public final FileUpdateStoreImpl updates;
	public final FileUpdateManagerImpl queue;

	public LocalCache() {
		context = RuntimeEnvironment.getApplication();
		// The application context is registered before any cache object is built.
		AppContextHolder.getInstance().initialize(context);
		List<SchemaCreator> schemas = Arrays.<SchemaCreator>asList(new SourceTableSchema(), new FileUpdateSchema(), new FileStorageSchema());
		// The three schema creators share one database, so storage and the update store read and
		// write the same tables.
		database = new SqliteDatabase(new DatabaseHelper(context, schemas).getReadableDatabase());
		FileObserverRegistry watcher = new FileObserverRegistry();
		storage = new FileSystemFileStorage(database, context, new FileNameFormatter(), watcher);
		updates = new FileUpdateStoreImpl(database, PathUtils.getDataDir(context));
		queue = new FileUpdateManagerImpl(updates);
		// The wiring runs both ways: the queue notifies storage through FileStorageSyncListener,
		// and storage sends its changes to the queue.
		queue.addListener(new FileStorageSyncListener(storage));
		storage.setListener(queue);
		watcher.watchFiles(context.getExternalFilesDir(null), storage);
	}

	/**
	 * A file as a provider downloads it, a minute ago. Its time carries milliseconds, as on a device;
	 * the cache records whole seconds.
	 */
	public File download(String name, String content) throws IOException {
		File file = new File(context.getCacheDir(), name);
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		// The current time is cut to whole seconds, then 59.5 s is subtracted. For example,
		// 1,000,700 ms gives 1,000,000, then 940,500 ms. The file's time ends in 500 ms, which the
		// cache's whole-second record cannot hold.
		file.setLastModified(System.currentTimeMillis() / 1000 * 1000 - 59500);
		return file;
	}

	/**
	 * Edits a cached file and reports it as the folder watcher does. Its new time carries milliseconds.
	 */
	public void edit(File cached, String content) throws IOException {
		FileUtils.writeStringToFile(cached, content, StandardCharsets.UTF_8);
		// Again whole seconds plus 500 ms, e.g. 1,000,500 ms. That is always a later second than a
		// download made by this class.
		cached.setLastModified(System.currentTimeMillis() / 1000 * 1000 + 500);
		// The parent directory is reported, as a directory watcher would report it, rather than
		// the file itself.
		storage.onFileChanged(cached.getParent());
	}

	/**
	 * IOException is rethrown unchecked, so assertions can call this without a throws clause.
	 */
	public static String read(File file) {
		try {
			return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
