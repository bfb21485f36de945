/*
 * Edit row for yes/no fields shown as a Switch. initView inflates the switch layout into the row's
 * stub and listens for changes. bindSwitch sets the checked state from the model. Each toggle is
 * then reported through onItemChanged, with the model's description as key and a Boolean value.
 */
package com.lorvotor.shareplus.ui.edit;

import android.view.View;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.ui.model.FieldModel;

public class SwitchCell extends BaseCell implements CompoundButton.OnCheckedChangeListener {

	private Switch switchView;

    @Override
    public void bind(FieldModel o) {
        bindSwitch((FieldModel)o);
    }

    @Override
	public final void initView(View view) {
		bindViews(view);
		
		ViewStub cell = (ViewStub) view.findViewById(R.id.cell_stub);
		cell.setLayoutResource(R.layout.edit_item_switch);
		cell.inflate();
		switchView = (Switch) view.findViewById(R.id.edit_switch);
		switchView.setOnCheckedChangeListener(this);
	}
	public final void bindSwitch(FieldModel item) {
		this.setCurrentValue(item.getDescription());
		bindCommon(item);
		
		// A null value leaves the switch as it was, which may be the state from an earlier bind.
		if (item.getValue() != null) {
			// The listener is detached while the state is set, so binding does not report a change
			// back through onItemChanged.
			switchView.setOnCheckedChangeListener(null);
			switchView.setChecked((Boolean) item.getValue());
			switchView.setOnCheckedChangeListener(this);
		}
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		createLoader().onItemChanged(getCurrentValue(), Boolean.valueOf(isChecked));
	}
	
}
