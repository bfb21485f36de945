/*
 * Shows two kinds of cursor rows: content sources, whose cursor has a sourceId column, and recent
 * documents, whose cursor lacks it. newView builds a cell with a ViewHolder, and bindView fills it
 * from row data made by buildRecentItem or buildBasicItem. A click on a content row goes through
 * onItemClick to openPath, which runs either a navigator command or a file-provider command. A
 * click on a recent row runs an open command built from buildDocItem. Selection mode suppresses
 * both, and each command executes against the CommandContext given at construction.
 */
package com.lorvotor.shareplus.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorvotor.fileprovider.api.FPItem;
import com.lorvotor.fileprovider.api.FileProviderRegistry;
import com.lorvotor.fileprovider.core.CursorItemMapper;
import com.lorvotor.fileprovider.ui.OneDriveNavigator;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.api.ApiRegistry;
import com.lorvotor.shareplus.field.SharedItem;
import com.lorvotor.shareplus.recentdocs.AppServices;
import com.lorvotor.shareplus.ui.command.Command;
import com.lorvotor.shareplus.ui.command.CommandContext;
import com.lorvotor.shareplus.ui.command.CommandFactory;
import com.lorvotor.shareplus.ui.command.CommandType;
import com.lorvotor.utils.SpIdentifiers;

public class DocumentListAdapter extends HeaderCursorAdapter implements AdapterView.OnItemClickListener {

    private static final int[] titleResIds = {R.string.documents_content_title,
            R.string.documents_recents_title};

    private final LayoutInflater inflater2;

    /**
     * While true, clicks on content rows and on recent rows do nothing; changed through
     * setSelectionMode.
     */
    private boolean selectionMode;

    /**
     * Cached column positions, where -1 means not looked up yet; the first four serve recent rows,
     * while recentTitleIndex and iconIndex serve content rows.
     */
    private int descriptionIndex = -1;

    private int titleIndex = -1;

    private int fileNameIndex = -1;

    private int mimeTypeIndex = -1;

    private int recentTitleIndex = -1;

    private int iconIndex = -1;

    private CommandFactory actionFactory;

    private CommandContext itemClickListener;

    /**
     * Must be an Activity, because openDocument casts it.
     */
    private Context context;

    /**
     * Stored in each cell's tag by newView so bindView can skip repeated findViewById lookups.
     */
    private static class ViewHolder {
        public IconSubicon iconView;
        public TextView titleView;
        public TextView descriptionView;
    }

    /**
     * Display data for one row of either kind; description is null for content rows.
     */
    private class RowInfo {

        private String title;
        private String description;
        private int iconResId;

        RowInfo(String title, String description, int iconResId) {

            this.title = title;
            this.description = description;
            this.iconResId = iconResId;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public int getIconResId() {
            return iconResId;
        }
    }


    /**
     * Presents a recent-document row as a SharedItem for the open command: getLabel returns
     * splusId, getLabel2 the title, and getThumbnailUrl the description column.
     */
    private class DocumentInfo implements SharedItem {

        private String splusId;

        private String fileName;

        private String description;

        private String title;

        private String mimeType;

        DocumentInfo(String splusId, String fileName, String description, String title, String mimeType) {

            this.splusId = splusId;
            this.fileName = fileName;
            this.description = description;
            this.title = title;
            this.mimeType = mimeType;
        }

        @Override
        public String getFileName() {
            return fileName;
        }

        @Override
        public String getThumbnailUrl() {
            return description;
        }

        @Override
        public String getLabel2() {
            return title;
        }

        @Override
        public String getMimeType() {
            return mimeType;
        }

        @Override
        public String getLabel() {
            return splusId;
        }
    }



    public DocumentListAdapter(Context context, CommandContext itemClickListener, CommandFactory actionFactory) {
        super(context, titleResIds);
        this.inflater2 = LayoutInflater.from(context);
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.actionFactory = actionFactory;
    }

    @Override
    public final View newView(final Context context, final Cursor cursor, final ViewGroup viewGroup) {

        // Both row kinds share this layout; attachToRoot is false because the list adds the cell
        // itself.
        final View view = inflater2.inflate(R.layout.checkable_cell, viewGroup, false);
        final ViewHolder holder = new ViewHolder();

        holder.iconView = (IconSubicon) view.findViewById(R.id.common_cell_icon);
        holder.descriptionView = (TextView) view.findViewById(R.id.common_cell_description);
        holder.titleView = (TextView) view.findViewById(R.id.common_cell_title);

        view.setTag(holder);
        return view;
    }

    /**
     * Returns 1 for recent documents (no "sourceId" column) and 0 for content sources.
     */
    private int getItemKind(Cursor cursor){
        // The kind depends on the cursor's column set, not on row values, so every row from one
        // cursor gets the same kind; for example, a recents cursor with title, fileName and
        // mimeType but no sourceId gives 1.
        return (cursor.getColumnIndex("sourceId") == -1) ?
                1 :
                0;
    }

    @Override
    public final int getItemViewType(int position){
        Cursor cursor  = (Cursor)getItem(position);
        return getItemKind(cursor);
    }

    @Override
    public final int getViewTypeCount() {
        // Matches the two values getItemKind returns, 0 and 1, so the list recycles a cell only
        // into a row of the same kind.
        return 2;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor  = (Cursor)getItem(position);
        // Only content rows are handled here; recent rows get their own click listener in
        // bindView.
        if (cursor != null && getItemViewType(position) == 0) {
            int sourceIdIndex = cursor.getColumnIndex("sourceId");
            int rootItemIdIndex = cursor.getColumnIndex("rootItemId");
            int titleIndex = cursor.getColumnIndex("title");

            // Unlike the bind path, these column positions are looked up again on every click.
            String sourceId = cursor.getString(sourceIdIndex);
            String rootItemId = cursor.getString(rootItemIdIndex);
            String title = cursor.getString(titleIndex);

            if (!selectionMode) {
                // The root item id and title are wrapped as an FPItem, which openPath uses only
                // when isSpKey rejects sourceId.
                openPath(sourceId, CursorItemMapper.dummyItem(rootItemId, title));
            }
        }
    }

    @Override
    public final void bindView(final View view, final Context context, final Cursor cursor) {
        RowInfo rowInfo;
        if (getItemKind(cursor) == 1){
            rowInfo =   buildRecentItem(context, cursor);
            // The row's values are copied now, so the click listener opens this row's document
            // even after the cursor has moved on.
            final DocumentInfo documentInfo = buildDocItem(cursor);

            // Returning true consumes long presses on recent rows, so nothing further handles
            // them.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // selectionMode is read at click time rather than bind time, so toggling it
                    // takes effect without rebinding.
                    if (!selectionMode) {
                        DocumentListAdapter.this.openDocument(documentInfo);
                    }
                }
            });
        }
        else {
            rowInfo = buildBasicItem(cursor);
        }

        String description = rowInfo.getDescription();
        // A null or empty description hides the view, so content rows, whose description is null,
        // show only the icon and title.
        int descriptionVisibility = org.apache.commons.lang3.StringUtils.isEmpty((CharSequence) description) ? View.GONE : View.VISIBLE;

        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.iconView.setIconResource(rowInfo.getIconResId());
        holder.titleView.setText(rowInfo.getTitle());
        holder.descriptionView.setText(description);
        holder.descriptionView.setVisibility(descriptionVisibility);
    }

    public final void setSelectionMode(final boolean choiceMode) {
        selectionMode = choiceMode;
    }


    /**
     * Extracts the row information for a recent document.
     * Uses the mimeType and fileName columns to look up the icon.
     * The column indexes are cached, so the adapter must not be
     * reused with cursors that have different columns.
     * @param cursor Must have the following columns:
     *               "description", "title", "fileName", "mimeType"
     * @return the extracted information
     */
    private RowInfo buildRecentItem(final Context context, final Cursor cursor) {

        // All four positions are set together, so testing one is enough; if the mimeType column is
        // missing it stays -1 and the lookup repeats on every bind.
        if (mimeTypeIndex == -1) {

            descriptionIndex = cursor.getColumnIndex("description");
            titleIndex = cursor.getColumnIndex("title");
            fileNameIndex = cursor.getColumnIndex("fileName");
            mimeTypeIndex = cursor.getColumnIndex("mimeType");
        }

        final String title = cursor.getString(titleIndex);
        final String description = cursor.getString(descriptionIndex);

        final String mimeType = cursor.getString(mimeTypeIndex);
        final String fileName = cursor.getString(fileNameIndex);

        final ApiRegistry apiRegistry = ApiRegistry.getInstance();
        // The icon id comes from the registry's resolver, keyed by the MIME type with the file
        // name also given.
        final int iconResId = apiRegistry.getResolver().resolveInt(mimeType, false, fileName);

        return new RowInfo(title, description, iconResId);
    }

    /**
     * Extracts the icon resource for a row in the content list.
     * Simply extracts the resource id from the iconResourceId column.
     * Do not reuse this class for different cursor columns.
     * @param cursor must have the following columns: "title", "iconResourceId".
     * @return the extracted information
     */
    private RowInfo buildBasicItem(Cursor cursor) {

        if (iconIndex == -1) {

            recentTitleIndex = cursor.getColumnIndex("title");
            iconIndex = cursor.getColumnIndex("iconResourceId");
        }

        final String title = cursor.getString(recentTitleIndex);
        final int iconResId = cursor.getInt(iconIndex);

        // Content rows carry no description, which bindView turns into a hidden description view.
        return new RowInfo(title, null, iconResId);
    }

    /**
     * Extracts information for opening a document from a given cursor at a particular position.
     * @param cursor the fetched row
     * @return the prepared item
     */
    private DocumentInfo buildDocItem(Cursor cursor) {

        // Positions are looked up on each call instead of reusing the cached fields.
        final int splusIdIndex = cursor.getColumnIndex("splusId");
        final int fileNameIndex = cursor.getColumnIndex("fileName");
        final int descriptionIndex = cursor.getColumnIndex("description");
        final int titleIndex = cursor.getColumnIndex("title");
        final int mimeTypeIndex = cursor.getColumnIndex("mimeType");

        final String splusId = cursor.getString(splusIdIndex);
        final String fileName = cursor.getString(fileNameIndex);
        final String description = cursor.getString(descriptionIndex);
        final String title = cursor.getString(titleIndex);
        final String mimeType = cursor.getString(mimeTypeIndex);

        return new DocumentInfo(splusId, fileName, description, title, mimeType);
    }

    private void openDocument(DocumentInfo info) {

        // This cast only works if the adapter was built with an Activity context.
        final Activity activity = (Activity) context;
        final AppServices services = AppServices.getInstance();
        services.getPanel().createOpenCommand(info, activity).execute2(itemClickListener);
    }

    private void openPath(String sourceId, FPItem item) {

        Command action;
        // For an isSpKey source, the factory's OpenMySite command is cast to OneDriveNavigator and
        // given the key's numeric suffix as its index; the item argument then goes unused.
        if (SpIdentifiers.isSpKey(sourceId)) {
            OneDriveNavigator navigator = (OneDriveNavigator) actionFactory.create(CommandType.OpenMySite);
            action = navigator;

            navigator.setIndex(SpIdentifiers.getNumericSuffix(sourceId));
        }
          else {
            // Any other source is opened by the file-provider registry's UI handler for the given
            // item.
            action = FileProviderRegistry.getInstance().getUiHandler().create(item);
        }

        action.execute2(itemClickListener);
    }
}
