/*
 * Model for completing a workflow task. startLoad loads the pending update for a list item in the
 * background. The load's onDone keeps the update's retry count, field values and original item,
 * and builds an ItemFieldHelper that decides which fields are shown and which answers are offered.
 * complete writes the chosen answer and a PercentComplete of 1.0 into params. When reportEmpty
 * returns true, onStart saves those fields on the original item asynchronously.
 */
package com.lorvotor.shareplus.ui.model;

import com.lorvotor.shareplus.SharePlusApplication;
import com.lorvotor.shareplus.api.AsyncOperation;
import com.lorvotor.shareplus.api.DataManagerException;
import com.lorvotor.shareplus.api.ServiceLocator;
import com.lorvotor.shareplus.api.SyncMode;
import com.lorvotor.shareplus.contenttype.ContentTypes;
import com.lorvotor.shareplus.field.ContentType;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.ListItemUpdate;
import com.lorvotor.shareplus.field.SharePointItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * View model for completing a workflow task.
 */
public class TaskCompletionModel extends ItemListModel {
    /**
     * Null until the load finishes. buildItems and getAllowedValues check for that, while
     * isAccepted and complete assume it is already set.
     */
    private ItemFieldHelper fieldRules;
    private AsyncOperation<ItemRequest, Void, ListItemUpdate> loadTask;
    private AsyncOperation<CompleteRequest, Void, Void> updateTask;

    public TaskCompletionModel(ItemListListener listener) {
        super(listener);
    }

    public final void startLoad(String listUrl, String id) {
        loadTask = createLoadTask();
        loadTask.execute(new ItemRequest(listUrl, id));

    }

    @Override
    protected final ArrayList<String> getFieldNames() {
        // context is the loaded item, so this must not run before the load has finished.
        return context.findMatchingKeys(params);
    }

    private AsyncOperation<ItemRequest, Void, ListItemUpdate> createLoadTask() {
        return new AsyncOperation<ItemRequest, Void, ListItemUpdate>() {
            @Override
            protected ListItemUpdate runOperation(SyncMode mode, ItemRequest... args) throws DataManagerException {
                ItemRequest request = args[0];
                ListItemUpdate res = ServiceLocator.getSyncService().loadListItemUpdate(request.listId, request.itemId, mode);
                return res;
            }

            @Override
            protected void onDone(boolean success, ListItemUpdate result, DataManagerException error) {
                if (success && result != null) {
                    // The retry count of the loaded update is what gets stored as pendingUpdateId.
                    pendingUpdateId = result.getRetryCount();
                    SharePointItem item = result.getOriginalItem();
                    Map<String, Object> values = result.getFieldValues();
                    // Loaded values replace params only when present; a null map keeps whatever
                    // params already held.
                    if (values != null) {
                        params = values;
                    }
                    context = item;
                    // The helper is built from the same item that getContentType reads and that
                    // the save writes to.
                    fieldRules = new ItemFieldHelper(context);
                    listener.onRefreshEnd();
                } else {
                    listener.onFatalError(error);
                }
            }
        };
    }

    private static class ItemRequest{
        public ItemRequest(String listId, String itemId){
            this.listId = listId;
            this.itemId = itemId;
        }

        public String listId;
        public String itemId;
    }



    @Override
    protected final boolean isAccepted(ListFieldDef fieldDef) {
        // A field is shown only when the helper reports it as not editable and the field is marked
        // for the edit form.
        return !fieldRules.isEditable(fieldDef) && fieldDef.isShowInEditForm();
    }

    @Override
    protected final boolean usesSpecialBuilder(ListFieldDef fieldDef) {
        return false;
    }

    private AsyncOperation<CompleteRequest, Void, Void> createCompleteTask() {
        return new AsyncOperation<CompleteRequest, Void, Void>() {
            @Override
            protected final void onStarted() {
                listener.onRefreshStart();
            }

            @Override
            protected Void runOperation(SyncMode mode, CompleteRequest... args) throws DataManagerException {
                CompleteRequest data = args[0];
                // The values are saved on the originally loaded item. The request holds the
                // model's params map itself, not a copy.
                ServiceLocator.getSyncService().saveItemFields(data.item, data.values);
                return null;
            }

            @Override
            protected void onDone(boolean success, Void result, DataManagerException error) {
                // Failures reach listener.onError, and only a successful save reports onEmpty.
                if (!success) {
                    listener.onError(error);
                } else {
                    listener.onEmpty();
                }
            }
        };
    }

    @Override
    public final void onStart() {
        // A save is made only when reportEmpty returns true, and each save gets a new task.
        if (reportEmpty()) {
            updateTask = createCompleteTask();
            CompleteRequest params = new CompleteRequest(context, this.params);
            updateTask.execute(params);
        }
    }

    @Override
    public final void onLoaded() {
        if (loadTask != null) {
            loadTask.cancel();
        }
    }


    private static class CompleteRequest {
        public CompleteRequest(SharePointItem item, Map<String, Object> values) {
            this.item = item;
            this.values = values;
        }

        SharePointItem item;
        Map<String, Object> values;
    }


    @Override
    protected final ContentType getContentType() {
        // Before the load there is no item, and no content type (the options menu asks early).
        return context == null ? null : context.getContentType();
    }

    public final boolean buildItems() {
        // Returns false before the load, while fieldRules is still null.
        return fieldRules == null? false : fieldRules.isComplete();
    }

    public final List<String> getAllowedValues() {
        // Returns an empty list before the load; after it, returns the helper's allowed choices.
        return fieldRules == null? new ArrayList<String>() : fieldRules.getChoices();
    }

    public final void complete(String response) {
        SharePlusApplication.getUtilsManager().sendEvent("Item Type", "Complete Workflow Task", ContentTypes.getTypeName(context));
        // Uses fieldRules, so complete is valid only after the load. The answer is stored under
        // the name of the helper's parent field, and it is skipped if that name is null.
        String fieldName = fieldRules.getParentField().getName();
        if (fieldName != null) {
            params.put(fieldName, response);
        }
        // PercentComplete is set to 1.0 whether or not the answer field was written.
        params.put("PercentComplete", 1.0d );
        // Nothing is saved here; the values wait in params until onStart runs.
        loaded = true;
    }
}
