/*
 * Checks FileUtils on real files in a JUnit temporary folder: copyUriToFile copies a file URI into
 * the app cache directory or throws a file-not-found DataManagerException with its localized text,
 * moveFile refuses an existing target or a missing source and otherwise moves, and
 * deleteRecursively removes a nested tree.
 */
package com.lorvotor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ErrorType;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The copy goes to the cache directory of the context held by AppContextHolder, so that
		// holder is initialized first.
		AppContextHolder.getInstance().initialize(app);
	}

	@Test
	public void copyUriToFileCopiesIntoTheCacheOrReportsAMissingFile() throws Exception {
		File source = temp.newFile("report.txt");
		Files.write(source.toPath(), "quarterly figures".getBytes(StandardCharsets.UTF_8));

		// The third argument is not checked here; only the copy's directory and content are.
		File copy = new File(FileUtils.copyUriToFile(app, Uri.fromFile(source), "upload"));

		assertEquals(AppContextHolder.getInstance().getContext().getCacheDir(), copy.getParentFile());
		assertEquals("quarterly figures", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

		DataManagerException missing = assertThrows(DataManagerException.class,
				() -> FileUtils.copyUriToFile(app, Uri.fromFile(new File(temp.getRoot(), "gone.txt")), "upload"));
		assertEquals(ErrorType.FILE_NOT_FOUND_ERROR, missing.getErrorCode());
		assertEquals(app.getString(R.string.file_not_found_error), missing.getLocalizedMessage());
	}

	@Test
	public void moveFileRefusesAMissingSourceOrAnExistingDestination() throws Exception {
		File source = temp.newFile("a.txt");
		File taken = temp.newFile("b.txt");
		File dest = new File(temp.getRoot(), "c.txt");

		// An existing target throws FileExistsException although the source exists; a missing
		// source throws FileNotFoundException.
		assertThrows(FileExistsException.class, () -> FileUtils.moveFile(source, taken.getPath()));
		assertThrows(FileNotFoundException.class, () -> FileUtils.moveFile(dest, taken.getPath()));
		FileUtils.moveFile(source, dest.getPath());

		assertFalse(source.exists());
		assertTrue(dest.exists());
		// The refused moves left both files in place, and the successful one leaves b.txt
		// untouched.
		assertTrue(taken.exists());
	}

	@Test
	public void deleteRecursivelyRemovesTheWholeTree() throws Exception {
		File root = temp.newFolder("cache");
		// Nested directories each holding a file, so the tree must be emptied from the bottom
		// before its directories can go.
		new File(root, "site/list").mkdirs();
		Files.write(new File(root, "site/list/item.txt").toPath(), new byte[] { 1 });
		Files.write(new File(root, "site/meta.json").toPath(), new byte[] { 2 });

		assertTrue(FileUtils.deleteRecursively(root));
		assertFalse(root.exists());
	}
}
