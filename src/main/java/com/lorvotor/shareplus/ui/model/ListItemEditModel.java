/*
 * Edit model for a new list item. startEdit runs an asynchronous load that finds the list and
 * content type and parses any initial field values. The load's onDone stores list and contentType,
 * filters the initial values into params and tells the listener that the refresh has ended. When
 * reportEmpty returns true, onStart saves params asynchronously, either as an update of a pending
 * change or through copyItem into the given folder. getFieldNames, applyValues and the save all
 * need contentType, so they must run only after the load has finished.
 */
package com.lorvotor.shareplus.ui.model;

import android.text.TextUtils;

import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.FieldTypeResolver;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SpList;
import com.lorvotor.utils.FieldValues;

import java.util.ArrayList;
import java.util.Map;

public class ListItemEditModel extends ItemListModel {
    private SpList list;
    private ContentType contentType;
    private String itemUrl;
    /**
     * Kept so that onLoaded can cancel a load that is still running.
     */
    private AsyncOperation<LoadParams, Void, LoadResult> loadTask;
    private AsyncOperation<SaveParams, Void, Void> updateTask;

    @Override
    public final ContentType getContentType() {
        return contentType;
    }

    @Override
    protected final ArrayList<String> getFieldNames() {
        // This reads the loaded content type, so it must not run before the load task has set
        // contentType. Until then contentType is null.
        return contentType.getMatchingFieldNames(null, params);
    }

    public ListItemEditModel(ItemListListener listener) {
        super(listener);
    }


    /**
     * Copies initial values into params under their plain field names. A value is kept only if the
     * loaded content type has a field with that name prefixed by "ows_" and isVisibleField accepts
     * that field. For example, {"Title": "x"} is kept when the content type has "ows_Title".
     * Unknown or hidden fields are dropped, and a null map adds nothing.
     */
    private void applyValues(Map<String, Object> values) {
        if (values != null) {
            ContentType contentType = getContentType();
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                String fieldName = "ows_" + entry.getKey();
                ListFieldDef fieldDef = contentType.findField(fieldName);
                if (fieldDef != null && isVisibleField(fieldDef)) {
                    params.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /*
    Loading operations
     */


    public final void startEdit(String listName, String contentTypeId, String folderPath, Integer pendingUpdateId, String initialAttributes) {
        // folderPath is kept as itemUrl, which the save later passes to copyItem.
        this.itemUrl = folderPath;
        loadTask = buildItems();
        LoadParams params = new LoadParams(listName, contentTypeId, initialAttributes);
        // A null pendingUpdateId is stored as 0.
        this.pendingUpdateId = pendingUpdateId == null ? 0 : pendingUpdateId;
        // execute runs only after pendingUpdateId is assigned, because runOperation reads that
        // field in the background.
        loadTask.execute(params);
    }


    private AsyncOperation<LoadParams, Void, LoadResult> buildItems() {

        return new AsyncOperation<LoadParams, Void, LoadResult>() {

            @Override
            protected LoadResult runOperation(SyncMode mode, LoadParams... args) throws DataManagerException {
                // The result stays null, which onDone treats as a failure, in three cases: the
                // list name is unknown, the list cannot be resolved for this sync mode, or the
                // content type id is not in the list.
                LoadParams params = args[0];
                SpList targetList = ServiceLocator.getSyncService().getList(params.listName);
                LoadResult result=null;
                if (targetList != null) {
                    // The list is resolved with the task's sync mode, and it is the resolved list,
                    // not the first lookup, that the result carries.
                    SpList sp = ServiceLocator.getSyncService().resolveList(targetList, mode);
                    if (sp != null) {
                        ContentType ct = sp.findContentType(params.contentTypeId);
                        if (ct != null) {
                            Map<String, Object> values = null;
                            // For null or empty initialAttributes text, parsing is skipped and values stays
                            // null.
                            if (!TextUtils.isEmpty(params.fieldValues)) {
                                values = FieldValues.parseItemFields(params.fieldValues, sp);
                            }
                            // Only a positive pendingUpdateId is locked for this edit
                            // by getListItemUpdateById, so 0 locks nothing.
                            if (pendingUpdateId > 0) {
                                ServiceLocator.getSyncService().getListItemUpdateById(pendingUpdateId);
                            }
                            result = new LoadResult(sp, ct, values);
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onDone(boolean success, LoadResult result, DataManagerException error) {
                // list and contentType are assigned before applyValues because applyValues reads
                // contentType through getContentType. The listener hears about the end of the
                // refresh only after params are filled.
                if (success && result != null) {
                    list = result.list;
                    contentType = result.contentType;
                    applyValues(result.values);
                    listener.onRefreshEnd();
                } else {
                    // This branch also runs when the load completed without an exception but
                    // returned null, such as for an unknown list.
                    listener.onFatalError(error);
                }
            }
        };
    }

    private static class LoadParams {
        LoadParams(String listName, String contentTypeId, String fieldValues) {
            this.listName = listName;
            this.contentTypeId = contentTypeId;
            this.fieldValues = fieldValues;
        }

        public String listName, contentTypeId, fieldValues;
    }

    private static class LoadResult {
        LoadResult(SpList list, ContentType contentType, Map<String, Object> values) {
            this.list = list;
            this.contentType = contentType;
            this.values = values;
        }

        public SpList list;
        public ContentType contentType;
        public Map<String, Object> values;
    }


    /**
     * Snapshot of what the save needs, taken in onStart. It shares the model's params map instead
     * of copying it.
     */
    private static class SaveParams {
        public SaveParams(SpList list, ContentType contentType, Map<String, Object> params, String id, int pendingUpdateId) {
            this.list = list;
            this.contentType = contentType;
            this.params = params;
            this.itemUrl = id;
            this.pendingUpdateId = pendingUpdateId;
        }

        SpList list;
        ContentType contentType;
        Map<String, Object> params;
        String itemUrl;
        int pendingUpdateId;
    }

    @Override
    protected final boolean usesSpecialBuilder(ListFieldDef fieldDef) {
        // Only file fields are flagged for the special builder; every other field returns false.
        return FieldTypeResolver.isFile(fieldDef);
    }

    /*
    Save operations
     */

    private AsyncOperation<SaveParams, Void, Void> createSaveTask() {
        return new AsyncOperation<SaveParams, Void, Void>() {
            @Override
            protected final void onStarted() {
                listener.onRefreshStart();
            }

            @Override
            protected Void runOperation(SyncMode mode, SaveParams... args) {
                SaveParams p = args[0];
                // A positive pendingUpdateId takes the id-based update. Otherwise the item is updated by
                // list name, item URL and content type id.
                if (p.pendingUpdateId > 0) {
                    ServiceLocator.getSyncService().updateSyncFields(p.pendingUpdateId, p.params);
                } else {
                    // This branch dereferences both list and contentType, so onStart must not run
                    // before the load has set them.
                    ServiceLocator.getSyncService().copyItem(p.list.getName(), p.itemUrl, p.contentType.getId(), p.params);
                }
                return null;
            }

            @Override
            protected void onDone(boolean success, Void result, DataManagerException error) {
                // onEmpty is called on every completion, whether or not the save succeeded, and
                // the error is not passed on.
                listener.onEmpty();
            }
        };
    }

    @Override
    protected final boolean isAccepted(ListFieldDef fieldDef) {
        // Only fields marked to show on the new-item form are offered for editing.
        return fieldDef.isShowInNewForm();
    }

    @Override
    public final void onStart() {
        // A save is made only when reportEmpty returns true, and each save gets a new task.
        if (reportEmpty()) {
            updateTask = createSaveTask();
            SaveParams params = new SaveParams(list, contentType, this.params, itemUrl, pendingUpdateId);
            updateTask.execute(params);
        }
    }

    @Override
    public final void onLoaded() {
        // Does nothing if startEdit was never called, because no load task exists then.
        if (loadTask != null) {
            loadTask.cancel();
        }
    }

}
