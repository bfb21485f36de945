package com.lorvotor.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.svclient.request2.ExceptionMapper;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileLock;

/**
 * File utilities.
 */
public final class FileUtils {
    /**
     * Deletes a directory recursively.
     * 
     * @param directory  directory to delete
     * @return true if the directory and all its descendants do not exist anymore
     */
    public static boolean deleteRecursively(File directory) {
        if (!directory.exists()) {
            // nothing to delete
            return true;
        }

        // list() returns null when this is a plain file or on an I/O error; a plain file then goes
        // straight to the final delete.
        String[] files = directory.list();
        if (files != null) {
            for (String child : files) {
                File childFile = new File(directory, child);
    
                if (childFile.isDirectory()) {
                    // Results for child directories are ignored; if anything under a child
                    // remains, the final delete of this directory fails, so the return value still
                    // covers the whole tree.
                    deleteRecursively(childFile);
                } else {
                    deleteFile(childFile);
                }
            }
        }

        // The directory is now empty so delete it
        return deleteFile(directory);
    }
    
    /**
     * Moves a file on file system using File.renameTo(File).
     * @param source  file to be moved
     * @param dest  new name for the file
     * @throws IOException if a file could not be successfully moved
     * @throws FileNotFoundException if source file does not exist
     * @throws FileExistsException if a file with the new name already exists
     */
    public static void moveFile(File source, String dest) throws IOException {
        if (!source.exists()) {
            throw new FileNotFoundException("Source '" + source + "' does not exist");
        }
        if (source.isDirectory()) {
            throw new IOException("Source '" + source + "' is a directory");
        }
        File dest2 = new File(dest);
        if (dest2.exists()) {
            throw new FileExistsException("Destination '" + dest2 + "' already exists");
        }
        if (dest2.isDirectory()) {
            throw new IOException("Destination '" + dest2 + "' is a directory");
        }
        // renameTo reports failure only by returning false, so it is turned into an IOException
        // here.
        if (!source.renameTo(dest2)) {
            throw new IOException("Failed to delete original file '" + source + "' after copy to '" + dest2 + "'");
        }
    }

    /**
     * Saves a stream into a temporary file in the cache dir.
     * 
     * @param content
     *            - the stream with the file
     * @return the created file
     * @throws DataManagerException
     */
    public static File saveToPendingUpdate(InputStream content) throws DataManagerException {
        File tmpFile = createCacheTempFile("pendingupdate");
        try {
            // The stream is read to its end but not closed here.
            copyStreamToFile(content, tmpFile.getAbsolutePath());
            return tmpFile;
        } catch (IOException e) {
            deleteIfExists(tmpFile);
            throw new DataManagerException(ErrorType.GENERIC_APPLICATION_ERROR,
                    ResourceStrings.getString2(R.string.generic_application_error), e);
        }
    }
    
    /**
     * Delete a file if exists.
     * 
     * @param file  the file to be deleted
     * @return true if the file was successfully deleted or there is nothing to delete
     */
    public static boolean deleteIfExists(File file) {
        // A null file counts as nothing to delete and yields true.
        if (file != null && file.exists()) {
            return deleteFile(file);
        }

        return true;
    }
    
    /**
     * Delete a file. Logs a warning if the file could not be deleted.
     * 
     * @param file  the file to be deleted
     * @return true if the file was successfully deleted
     */
    public static boolean deleteFile(File file) {
        boolean success = file.delete();

        if (!success) {
            Log.w(FileUtils.class.getSimpleName(), "Unable to delete file " + file.getAbsolutePath());
        }

        return success;
    }

    /**
     * Closes a closeable suppressing any exceptions.
     * 
     * @param closeable  the closeable to close
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            Log.e(FileUtils.class.getSimpleName(),
                    "Error while closing closeable: " + e.getMessage(), e);
        }
    }

    /**
     * Releases a FileLock suppressing any exceptions.
     * 
     * @param lock  the lock to release
     */
    public static void releaseLockQuietly(FileLock lock) {
        try {
            if (lock != null) {
                lock.release();
            }
        } catch (Exception e) {
            Log.e(FileUtils.class.getSimpleName(),
                    "Error while releasing lock: " + e.getMessage(), e);
        }
    }

    /**
     * Saves an InputStream to file using the supplied path.
     * 
     * @param input  the stream to save
     * @param fileName  file name where the stream to save
     * @throws IOException
     */
    public static void copyStreamToFile(InputStream input, String fileName) throws IOException {
        // The input stream is not closed here and stays owned by the caller; the output is closed
        // inside copyStream.
        BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(fileName));
        copyStream(input, output);
    }

    /**
     * Copies the data contained in a file to another file.
     * 
     * @param source  the source file
     * @param destination destination file
     * @throws IOException
     */
    public static void copyFileFromPath(String source, File destination) throws IOException {
        InputStream in = null;
        try {
            in = new FileInputStream(source);
            BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(destination));
            copyStream(in, output);
        } finally {
            // Only the input is closed here because copyStream always closes the output.
            closeQuietly(in);
        }
    }

    /**
     * Copies the data from an InputStream to an output stream and closes the output stream.
     * 
     * @param input  the stream to save
     * @param output  the stream to write to
     * @throws IOException
     */
    private static void copyStream(InputStream input, BufferedOutputStream output) throws IOException {
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
            output.flush();
        } finally {
            // The output is closed even when a read, write or flush fails.
            closeQuietly(output);
        }
    }

    /**
     * Create parent directories for a given file, if they do not exist.
     * 
     * @param file  the file for which to create parent directories
     * @throws IOException
     */
    public static void createParentDirectories(File file) throws IOException {
        // The exists check comes first because mkdirs returns false for a directory that already
        // exists. The file must have a parent path, because getParentFile returns null for a bare
        // name.
        if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
            throw new IOException("Unable to write in the destination file directory");
        }
    }

    /**
     * Creates a temp file in the cache dir with a default suffix.
     * 
     * @param prefix  the file prefix
     * @return the temp file
     * @throws DataManagerException
     */
    public static File createCacheTempFile(String prefix) throws DataManagerException {
        return createCacheTempFileWithSuffix(prefix, null);
    }

    /**
     * Creates a temp file in the cache dir.
     * 
     * @param prefix  the file prefix
     * @param suffix  the file extension
     * @return the temp file
     * @throws DataManagerException
     */
    public static File createCacheTempFileWithSuffix(String prefix, String suffix) throws DataManagerException {
        try {
            // A null suffix makes File.createTempFile use ".tmp". The prefix must be at least
            // three characters, or it throws IllegalArgumentException. The file is created empty
            // and stays until a caller deletes it.
            return File.createTempFile(prefix, suffix, AppContextHolder.getInstance().getContext().getCacheDir());
        } catch (IOException e) {
            throw new DataManagerException(ExceptionMapper.fromException(e));
        }
    }

    /**
     * Checks if a file exists.
     * 
     * @param filePath  path to the file
     * @return true if the file exists
     */
    public static boolean fileExists(String filePath) {
        return new File(filePath).exists();
    }

    /**
     * Copies the data for a given Resource to a file in the cache.
     * 
     * @param ctx  the context whose ContentResolver opens input streams for the given Uri
     * @param uri  the source uri
     * @param resourceName the temp file prefix to be used
     * @return The path to the created file
     * @throws DataManagerException
     */
    public static String copyUriToFile(Context ctx, Uri uri, String resourceName) throws DataManagerException {
        InputStream is = null;
        File tmpFile = null;

        try {
            // The temp file is created on disk before the uri is opened.
            tmpFile = createCacheTempFile(resourceName);
            String finalFileName = tmpFile.getAbsolutePath();
            is = ctx.getContentResolver().openInputStream(uri);
            copyStreamToFile(is, finalFileName);
            return finalFileName;

        } catch (FileNotFoundException e) {
            deleteIfExists(tmpFile);
            throw new DataManagerException(ErrorType.FILE_NOT_FOUND_ERROR,
                    ResourceStrings.getString2(R.string.file_not_found_error));
        } catch (IOException e) {
            deleteIfExists(tmpFile);
            throw new DataManagerException(ExceptionMapper.fromException(e));
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    throw new DataManagerException(ExceptionMapper.fromException(e));
                }
            }
        }
    }
}
