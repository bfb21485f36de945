/*
 * A DialogFragment that lets the user pick one or several strings from a list, with an optional
 * free-text "fill-in" entry. OptionsPickerView builds the list from an OptionsPickerData source
 * and checks the rows already selected. It tracks list taps, typing and the fill-in checkbox, and
 * hands the result to OptionsPickedListener before closing. In single-choice mode, any pick closes
 * the dialog at once. In multi-choice mode, only the Done button closes it.
 */
package com.lorvotor.shareplus.ui.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.OptionsPickerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * DialogFragment that shows the picker. The callback and data source are kept only in fields,
 * never in the arguments Bundle, so a fragment that is recreated from saved state closes itself.
 */
public class OptionsPickerDialog extends DialogFragment
{
    /**
     * ignoreChanges stays true from beforeTextChanged to the end of afterTextChanged. This keeps
     * checkbox changes made there from starting onCheckedChanged's pick-and-close path.
     */
    private static class OptionsPickerView extends CustomAlertDialog implements DialogInterface.OnClickListener,
            TextWatcher, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, EditText.OnEditorActionListener
    {
        private CheckBox fillInCheckBox;
        private EditText fillInText;
        private ListView list;
        private OptionsPickedListener callback;
        private OptionsPickerData options;
        private boolean ignoreChanges;

        public OptionsPickerView(Context context, OptionsPickerData source, OptionsPickedListener callback)
        {
            super(context, true, true);

            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.options_picker_dialog, null);
            // The source's selected list must really be an ArrayList, or this cast throws
            // ClassCastException.
            final ArrayList<String> selectedItems = (ArrayList<String>) source.getSelectedItems();

            setCanceledOnTouchOutside(false);

            this.callback = callback;
            this.options = source;

            list = (ListView) layout.findViewById(R.id.options_picker_list);

            // When fill-in is not allowed, fillInText and fillInCheckBox stay null;
            // isFillInChecked checks allowsFillIn first for that reason.
            if (source.allowsFillIn())
            {
                layout.findViewById(R.id.fill_in_container).setVisibility(View.VISIBLE);
                fillInText = (EditText) layout.findViewById(R.id.fill_in_text);
                fillInText.addTextChangedListener(this);
                fillInCheckBox = (CheckBox) layout.findViewById(R.id.Fill_in_checkbox);
                fillInText.setOnEditorActionListener(this);
                fillInCheckBox.setOnCheckedChangeListener(this);

                // Show selected custom item into custom text if any
                final String customItem = clearWindowFlags();
                // Example: options ["Low","High"] and selection ["High","Urgent"] put "Urgent"
                // into the text box and check the box. setText also runs the text watcher, which
                // checks the box while ignoreChanges is true.
                if (customItem != null && customItem.length() > 0)
                {
                    fillInText.setText(customItem);
                    fillInCheckBox.setChecked(true);
                }
                else
                {
                    fillInCheckBox.setChecked(false);
                }
            }

            showTitle(source.getTitle());

            setView(layout);
            final OptionsPickerAdapter adapter = new OptionsPickerAdapter(inflater);
            adapter.setItems(source.getAllItems(), false);
            list.setAdapter(adapter);
            list.setItemsCanFocus(false);
            list.setOnItemClickListener(this);

            // Multi-choice gets a Done button; single-choice has no button and closes from
            // onItemClick or the fill-in paths.
            if (source.isMultiChoice())
            {
                setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.done_button), this);
                list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            }
            else
            {
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }

            final List<String> availableOptions = source.getAllItems();

            for (final String importance : availableOptions)
            {
                // indexOf finds the first match, so an option listed twice only ever has its first
                // row checked.
                final int position = availableOptions.indexOf(importance);
                list.setItemChecked(position, selectedItems.contains(importance));
            }
        }

        private void attachCustomView()
        {
            // Unchecks every row, so in single-choice mode a fill-in value is the only thing
            // picked.
            final int itemCount = options.getAllItems().size();
            for (int i = 0; i < itemCount; i++)
            {
                list.setItemChecked(i, false);
            }
        }

        private void showTitle(String title)
        {
            setTitle(title);
        }

        // Returns the first selected item that is not one of the available options
        private String clearWindowFlags()
        {
            final List<String> optionsList = options.getAllItems();
            final List<String> itemsList   = options.getSelectedItems();

            for (String item : itemsList)
            {
                if (!optionsList.contains(item))
                {
                    return item;
                }
            }

            return null;
        }

        private boolean isFillInChecked()
        {
            return options.allowsFillIn() && fillInCheckBox.isChecked();
        }

        private boolean hasFillInText()
        {
            if (isFillInChecked())
            {
                final String fillIn = fillInText.getText().toString();
                // The text is trimmed first, so "   " counts as no fill-in.
                return fillIn != null && isFillInChecked() && org.apache.commons.lang3.StringUtils.trim(fillIn).length() > 0;
            }
            return false;
        }

        /**
         * The trimmed fill-in comes first. Checked rows are added after it only in multi-choice
         * mode or when there is no fill-in. Example: "Low" checked and fill-in " Urgent " gives
         * ["Urgent","Low"] in multi-choice and ["Urgent"] in single-choice.
         */
        private ArrayList<String> collectSelection()
        {
            final ArrayList<String> selection = new ArrayList<String>();
            final boolean isMultiChoice = options.isMultiChoice();
            String fillInTextValue = null;

            if (hasFillInText())
            {
                fillInTextValue = fillInText.getText().toString();
                selection.add(org.apache.commons.lang3.StringUtils.trim(fillInTextValue));
            }

            if (isMultiChoice || fillInTextValue == null)
            {
                selection.addAll(getCheckedItems());
            }

            return selection;
        }

        private ArrayList<String> getCheckedItems()
        {
            ArrayList<String> checkedItems = new ArrayList<String>();
            // The array can keep false entries for rows that were unchecked, so only true values
            // are taken. The adapter's getItem must return the option String.
            final SparseBooleanArray checkedPositions = list.getCheckedItemPositions();

            if(checkedPositions != null)
            {
                for (int i = 0; i < checkedPositions.size(); i++)
                {
                    if (checkedPositions.valueAt(i))
                    {
                        String item = (String) list.getAdapter().getItem(checkedPositions.keyAt(i));
                        checkedItems.add(item);
                    }
                }
            }

            return checkedItems;
        }

        /**
         * The listener receives the selection before the dialog is dismissed.
         */
        private void dismissWithResult()
        {
            callback.onOptionsPicked(collectSelection());
            super.dismiss();
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Registered only as the Done button's listener, which exists only in multi-choice
            // mode.
            dismissWithResult();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // In multi-choice mode the ListView toggles the row itself and the dialog stays open.
            if (!options.isMultiChoice())
            {
                if (isFillInChecked())
                {
                    // Unchecking the fill-in first makes collectSelection return the tapped row
                    // instead of the typed text.
                    fillInCheckBox.setChecked(false);
                }
                dismissWithResult();
            }
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            ignoreChanges = true;
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public final void afterTextChanged(Editable editable)
        {
            // Text for which trim gives an empty result disables the box, so an empty fill-in
            // cannot be picked.
            if (org.apache.commons.lang3.StringUtils.trim(editable.toString()).length() <= 0)
            {
                // Disabling the box keeps an empty fill-in from being checked by hand.
                fillInCheckBox.setChecked(false);
                fillInCheckBox.setEnabled(false);
            }
            else
            {
                fillInCheckBox.setEnabled(true);
                fillInCheckBox.setChecked(true);
                if (!options.isMultiChoice())
                {
                    // Typing in single-choice mode clears the checked rows so the text replaces
                    // them.
                    attachCustomView();
                }
            }
            ignoreChanges = false;
        }

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
        {
            // Fires on the IME "done" action or an Enter key press.
            if (actionId == EditorInfo.IME_ACTION_DONE || keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
            {
                ignoreChanges = true;
                // This test uses untrimmed length, so spaces alone check the box. collectSelection
                // still drops that text because hasFillInText trims it.
                boolean emptyText = fillInText.getText().length() <= 0;
                fillInCheckBox.setChecked(!emptyText);
                ignoreChanges = false;

                if (!options.isMultiChoice() && !emptyText)
                {
                    dismissWithResult();
                }
            }
            // Returning false lets the editor run its default handling for the action.
            return false;
        }

        @Override
        public final void onCheckedChanged(CompoundButton compoundButton, boolean b)
        {
            // Reached by the user tapping the box, or by onItemClick unchecking it. In the second
            // case hasFillInText is already false and the text is not empty, so nothing more
            // happens.
            if (!ignoreChanges)
            {
                if (hasFillInText() && !options.isMultiChoice())
                {
                    attachCustomView();
                    dismissWithResult();
                }
                else if (fillInText.getText().length() <= 0)
                {
                    // Forces the box back off when there is no text to pick.
                    fillInCheckBox.setChecked(false);
                }
            }
        }
    }

    /**
     * Callback when user has picked an option
     */
    public interface OptionsPickedListener
    {
        void onOptionsPicked(ArrayList<String> options);
    }

    /**
     * Implement this interface to show the view
     */
    public interface OptionsPickerData
    {
        String getTitle();
        boolean allowsFillIn();
        /**
         * May hold a value missing from getAllItems; the first such value is shown as the fill-in
         * text.
         */
        List<String> getSelectedItems();
        List<String> getAllItems();
        boolean isMultiChoice();
    }

    /**
     * Kept only in fields and never in the arguments.
     */
    private OptionsPickedListener callback;
    private OptionsPickerData source;

    /**
     * Use this for instance creation
     */
    public static OptionsPickerDialog newInstance(OptionsPickedListener callback, OptionsPickerData source)
    {
        Bundle args = new Bundle();
        OptionsPickerDialog instance = new OptionsPickerDialog();

        instance.setCallback(callback);
        instance.setSource(source);
        instance.setArguments(args);

        return instance;
    }

    private void setCallback(OptionsPickedListener callback)
    {
        this.callback = callback;
    }

    private void setSource(OptionsPickerData source)
    {
        this.source = source;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A picker recreated from saved state has no source or callback, so it is closed.
        if (source == null)
        {
            // With showsDialog off, onCreateDialog is not called, so OptionsPickerView never gets
            // a null source.
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new OptionsPickerView(getActivity(), source, callback);
    }
}
