package com.lorvotor.shareplus.logic;

import android.os.FileObserver;

/**
 * Observes different filesystem events affecting the synced external storage.
 * @see android.os.FileObserver
 */
public class SyncFileObserver extends FileObserver {

    private String path;
    private boolean watchMoves;

    /**
     * Creates a new instance watching the specified path
     * @param path The path of the folder to watch
     * @param watchMoves Determines if the file's moves should also be watched
     */
    public SyncFileObserver(String path, boolean watchMoves) {
        super(path);
        this.path = path;
        this.watchMoves = watchMoves;
    }

    @Override
    public final void onEvent(int event, String filePath) {

        // A document observer reacts only to CLOSE_WRITE and a folder observer only to MOVED_TO.
        // Both pass the watched path, not filePath, which is relative to it.
        if (!this.watchMoves && event == FileObserver.CLOSE_WRITE) {
            SyncFileHelper.onFileWritten(this.path);
        } else if (this.watchMoves && event == FileObserver.MOVED_TO) {
            SyncFileHelper.onFileMoved(this.path);
        }
    }

}
