/*
 * Holds one prototype cell per supported field type in an unmodifiable map built once, and hands
 * out copies of them. createCell picks the prototype by the field's control type and returns its
 * shallow copy, or null for a type with no prototype.
 */
package com.lorvotor.shareplus.ui.edit;

import com.lorvotor.shareplus.ui.model.FieldModel;
import com.lorvotor.shareplus.ui.model.FieldType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class CellFactory {
	private static final Map<FieldType, BaseCell> prototypes;

	private static final CellFactory INSTANCE = new CellFactory();

	public static CellFactory getInstance() {
		return INSTANCE;
	}

	private CellFactory() {}

	static {
		@SuppressWarnings("serial")
		Map<FieldType, BaseCell> pm = Collections.unmodifiableMap(new HashMap<FieldType, BaseCell>() {
			{
				put(FieldType.SingleLineText, new PlainTextCell());
				put(FieldType.MultiLineText, new MultiLineTextCell());
				put(FieldType.FileText, new FileTextCell());
				put(FieldType.DateTime, new DateTimeCell());
				put(FieldType.Boolean, new SwitchCell());
				put(FieldType.Number, new NumberCell());
				put(FieldType.Choice, new ChoiceCell());
				put(FieldType.UnsupportedField, new UnsupportedPropertyCell());
				
			}
		});
		prototypes = pm; 
	}


	/**
	 * Eight with the map built above.
	 */
	public int getPrototypeCount() {
        return prototypes.size();
    }

    /**
     * T is inferred at the call site, so a caller expecting the wrong cell subclass fails only
     * with a ClassCastException where the result is used.
     */
    public <T extends BaseCell> T createCell(FieldModel item) {
		FieldType cellType = item.getControlType();
        T result;

		if (prototypes.containsKey(cellType)) {
			@SuppressWarnings("unchecked")
			T row = (T) prototypes.get(cellType);
            try {
                // copy is a shallow clone, so any field already set on a prototype is shared by
                // every copy made from it.
                result = (T) row.copy();
            } catch (CloneNotSupportedException e) {
                // CloneNotSupportedException is rethrown unchecked, so callers need no try block.
                throw new RuntimeException(e);
            }
        } else {
            result = null;
        }


		return result;
	}
}
