package com.lorvotor.shareplus.logic;

import android.content.Context;
import android.util.Log;

import com.lorvotor.shareplus.R;
import com.lorvotor.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Processor of web app dashboards. Saves the dashboard to 
 * the specified directory and returns information about the index file.
 * 
 */
public class WebDashboardProcessor {

    private static final String[] INDEX_NAMES = { "index.html", "index.htm" };
    private static final String[] HTML_EXTENSIONS = { ".html", ".htm" };

    private final Context context;
    private final File dropDirectory;
    private final DashboardInfo info;

    private boolean valid = true;
    private String errorMessage;
    private File indexFile;
    
    /**
     * Creates a new instance of the web app dashboard processor
     * @param context The context used to read localized messages
     * @param inputStream The stream of the zip archive containing the dashboard
     * @param dropDirectory The drop directory where the archive dashboard will be saved
     */
    public WebDashboardProcessor(Context context, InputStream inputStream, File dropDirectory) {

        // context is not checked; it is used only to read error messages.
        if (inputStream == null || dropDirectory == null)
            throw new IllegalArgumentException("dropDirectoryPath and webArchivePath cannot be null");

        this.context = context;
        this.dropDirectory = dropDirectory;

        if (this.dropDirectory.exists() && !this.dropDirectory.isDirectory()) {
            throw new IllegalArgumentException("dropDirectoryPath is not a directory");
        }

        // Old contents are removed first so files from an earlier dashboard cannot be picked as
        // the index. Failures after this point are recorded in info rather than thrown.
        FileUtils.deleteRecursively(dropDirectory);

        this.unzip(inputStream);

        if (this.valid) {
            this.findIndexFile();
        }

        this.info = new DashboardInfo(this.valid, this.errorMessage, this.indexFile);
    }

    private void unzip(InputStream inputStream) {

        ZipInputStream zis = null;

        try {
            ensureDirectory(this.dropDirectory.getAbsolutePath());

            zis = new ZipInputStream(new BufferedInputStream(inputStream));

            ZipEntry ze;

            while ((ze = zis.getNextEntry()) != null) {

                Log.v("WebDashboardProcessor", "Unzipping " + ze.getName());

                String filePath = this.dropDirectory + File.separator + ze.getName();

                // Reject entries that would be written outside the drop directory
                String canonicalDrop = this.dropDirectory.getCanonicalPath();
                String canonicalPath = new File(filePath).getCanonicalPath();
                // Equality admits entries naming the drop directory itself. The separator suffix
                // stops /data/drop2 from passing as inside /data/drop.
                if (!canonicalPath.equals(canonicalDrop)
                        && !canonicalPath.startsWith(canonicalDrop + File.separator)) {
                    // Ends the whole extraction and marks the dashboard invalid; files already
                    // written stay on disk.
                    throw new IOException("Zip entry is outside the target directory: " + ze.getName());
                }

                if (ze.isDirectory()) {
                    ensureDirectory(filePath);
                } else {
                    extractEntry(zis, filePath);
                    zis.closeEntry();
                }

            }
        } catch (IOException e) {
            Log.e("WebDashboardProcessor", "Error while unpacking dashboard asset.", e);
            this.valid = false;
            this.errorMessage = e.getLocalizedMessage();
        } finally {
            FileUtils.closeQuietly(zis);
        }
    }

    private void ensureDirectory(String path) throws IOException {

        File dir = new File(path);

        if (!dir.isDirectory()) {
            if (!dir.mkdirs()) {
                String msg = this.context.getString(R.string.cannot_create_directory);
                throw new IOException(msg);
            }
        }
    }

    private void extractEntry(ZipInputStream zis, String filePath) throws IOException {
        FileUtils.copyStreamToFile(zis, filePath);
    }

    /**
     * Only the top level of the drop directory is searched; an index inside a subfolder is not
     * found.
     */
    private void findIndexFile() {

        // Accepts HTML files and records an index file when one is found
        File[] indexFiles = this.dropDirectory.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {

                String fileName = pathname.getName();

                for (String indexFileName : INDEX_NAMES) {
                    if (indexFileName.equals(fileName)) {

                        // The first index name seen is kept unless index.html turns up, so
                        // index.html wins whatever the listing order.
                        if (WebDashboardProcessor.this.indexFile == null) {
                            WebDashboardProcessor.this.indexFile = pathname;
                        } else if (INDEX_NAMES[0].equals(indexFileName)) {
                            WebDashboardProcessor.this.indexFile = pathname;
                        }

                        return true;
                    }
                }

                // Other HTML files count only as fallbacks. endsWith is case-sensitive, so ".HTML"
                // does not match.
                for (String ext : HTML_EXTENSIONS) {
                    if (fileName.endsWith(ext)) return true;
                }

                return false;
            }
        });

        if (indexFiles == null || indexFiles.length == 0) {
            this.valid = false;
            this.errorMessage = this.context.getString(R.string.no_valid_index_file);
            return;
        }

        // Without an index file, the paths are sorted and the first is used, e.g. about.html
        // before main.html.
        if (this.indexFile == null) {
            Arrays.sort(indexFiles);
            this.indexFile = indexFiles[0];
        }
    }

    /**
     * Gets the information about the index file 
     */
    public final DashboardInfo getInfo() {
        return this.info;
    }

    /**
     * Holds information about the processor results
     */
    public static final class DashboardInfo {

        private final boolean valid;
        private final String errorMessage;
        private final File indexFile;

        /**
         * Creates a new instance of the information class
         * @param valid indicates if is valid zip file.
         * @param errorMessage the error message if there is an exception.
         * @param indexFile {@link File} the file containing the main index.html file
         */
        public DashboardInfo(boolean valid, String errorMessage, File indexFile) {
            this.valid = valid;
            this.errorMessage = errorMessage;
            this.indexFile = indexFile;
        }

        /**
         * Returns whether the zip file is valid.
         */
        public boolean isValid() {
            return this.valid;
        }

        /**
         * Gets the error message in case isValid is false.
         */
        public String getErrorMessage() {
            return this.errorMessage;
        }

        /**
         * Gets the index file: index.html or index.htm if one
         * exists, otherwise the first HTML file in name order.
         * @return null if {@link #isValid()} is false.
         */
        public File getIndexFile() {
            return this.indexFile;
        }
    }
}
