/*
 * Edit row for choice fields that shows the selected options as one comma-separated text and lets
 * the user change them in OptionsPickerDialog or clear them. initView inflates the choice layout
 * into the row's stub and wires the text and the clear button to onClick. bindChoice stores the
 * ChoiceFieldModel and refreshes the text. Picked and cleared values are reported through the
 * listener's onItemChanged, with the model's description as key.
 */
package com.lorvotor.shareplus.ui.edit;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.model.ChoiceFieldModel;
import com.lorvotor.shareplus.ui.model.FieldModel;
import com.lorvotor.shareplus.ui.util.OptionsPickerDialog;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;

public class ChoiceCell extends BaseCell implements View.OnClickListener, OptionsPickerDialog.OptionsPickedListener {
    private ChoiceFieldModel choice;
    private TextView choicesView;
    private ImageButton clearButton;


    @Override
    public void bind(FieldModel o) {
        bindChoice((FieldModel)o);
    }

    public final void bindChoice(FieldModel item) {
        choice = (ChoiceFieldModel) item;
        bindCommon(choice);
        setCurrentValue(item.getDescription());
        getTitleView().setText(choice.getTitle());
        refreshChoices();
    }

    private void refreshChoices() {
        if (choice.getValue() != null) {
        	@SuppressWarnings("unchecked")
			ArrayList<String> selected = (ArrayList<String>) choice.getValue();
			choicesView.setText(StringUtils.join(selected, ", "));
		} else {
			choicesView.setText("");
		}
    }

    @Override
	public final void initView(View view) {
		bindViews(view);
        setTitleView((TextView) view.findViewById(R.id.item_detail_property));
		ViewStub cell = (ViewStub) view.findViewById(R.id.cell_stub);
		cell.setLayoutResource(R.layout.edit_item_choice);
		cell.inflate();
		choicesView = (TextView) view.findViewById(R.id.text_view_choices);
		choicesView.setOnClickListener(this);
		
		clearButton = (ImageButton) view.findViewById(R.id.clear_choices);
		clearButton.setOnClickListener(this);
	}

	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
		case R.id.text_view_choices: {
			OptionsPickerDialog picker = OptionsPickerDialog.newInstance(this, choice);
			// The dialog is shown through the listener, so setListener must have been called
			// before any click.
			createLoader().showDialog(picker, "DatePickerFragment");
			break;
		}
		
		case R.id.clear_choices:
			clearChoices();
			break;
		}
		
		
	}

	private void clearChoices() {
		choice.clearChoices();
		// The model is cleared first, so the value reported is whatever the model holds after
		// clearing.
		createLoader().onItemChanged(choice.getDescription(), choice.getValue());
		refreshChoices();
	}

	@Override
	public final void onOptionsPicked(ArrayList<String> selected) {
		// An empty pick is handled as a clear, so the model's clearChoices also runs.
		if(selected.size() == 0) {
			clearChoices();
		} else {
			// The picked list is reported but not written into choice here. refreshChoices shows
			// choice.getValue, so the text changes only if the listener updates that model.
			createLoader().onItemChanged(choice.getDescription(), selected);
			refreshChoices();
		}
	}

	
	
}
