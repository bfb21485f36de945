/*
 * Builds column definitions from attribute pairs and, for each one, a model over an item holding a
 * single property. The test then checks the control type each column type gets, the value the
 * model reads, and how setters change it. Every model() call makes a new field and item, so the
 * checks do not affect one another.
 */
package com.lorvotor.shareplus.ui.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.utils.DateHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The edit form's field models: each column type gets its model, with the item's value read as
 * that type and edits converted the way the save expects.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldModelFactoryTest {

	/**
	 * Attributes alternate key and value. An odd count throws ArrayIndexOutOfBoundsException on
	 * the last key, and a repeated key keeps its later value.
	 */
	static ListFieldDef field(String... attributes) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < attributes.length; i += 2) {
			map.put(attributes[i], attributes[i + 1]);
		}
		ListFieldDef field = new ListFieldDef();
		field.loadFromAttributes(map);
		return field;
	}

	static FieldModel model(ListFieldDef field, String value) {
		SharePointItem item = new SharePointItem();
		Map<String, String> properties = new HashMap<>();
		// The value is keyed by getInternalName, so it matches whatever key the loaded field
		// reports.
		properties.put(field.getInternalName(), value);
		item.setProperties(properties);
		return FieldModelFactory.getInstance().createModel(field, item, RuntimeEnvironment.getApplication().getResources());
	}

	@Test
	public void eachColumnTypeGetsItsModelAndValue() {
		FieldModel title = model(field("Name", "Title", "DisplayName", "Title", "Type", "Text", "Required", "TRUE"), "Printer jams");
		assertEquals(FieldType.SingleLineText, title.getControlType());
		assertEquals("Printer jams", title.getValue());
		assertTrue(title.isRequired());

		assertEquals(FieldType.MultiLineText, model(field("Name", "Body", "Type", "Note"), "a\nb").getControlType());

		FieldModel hours = model(field("Name", "Hours", "Type", "Number"), "12");
		assertEquals(FieldType.Number, hours.getControlType());
		hours.setValue("12.");
		// The text "12." is accepted and read back as "12.0".
		assertEquals("12.0", hours.getValue());

		FieldModel done = model(field("Name", "Done", "Type", "Boolean"), "1");
		// "1" reads as true, and a missing value reads as false rather than null.
		assertEquals(true, done.getValue());
		assertEquals(false, model(field("Name", "Done", "Type", "Boolean"), null).getValue());

		DateTimeFieldModel due = (DateTimeFieldModel) model(field("Name", "Due", "Type", "DateTime", "Format", "DateOnly"), "2024-03-05T10:30:00Z");
		// DateOnly still keeps the full parsed instant, including 10:30. Only isIncludeTime turns
		// off.
		assertEquals(DateHelper.parseIsoDate("2024-03-05T10:30:00Z"), due.getValue());
		assertFalse(due.isIncludeTime());
		// With no Format attribute the time is included, even when the value is null.
		assertTrue(((DateTimeFieldModel) model(field("Name", "Start", "Type", "DateTime"), null)).isIncludeTime());

		ChoiceFieldModel colors = (ChoiceFieldModel) model(field("Name", "Colors", "Type", "MultiChoice", "_choices", "Red\nBlue\nGreen", "FillInChoice", "TRUE"), ";#Red;#Blue;#");
		// ";#Red;#Blue;#" splits into Red and Blue. The newline-separated _choices give all three
		// items in order.
		assertEquals(Arrays.asList("Red", "Blue"), colors.getSelectedItems());
		assertEquals(Arrays.asList("Red", "Blue", "Green"), colors.getAllItems());
		assertTrue(colors.isMultiChoice());
		assertTrue(colors.allowsFillIn());
		colors.clearChoices();
		assertTrue(colors.getSelectedItems().isEmpty());

		// Lookup columns get no editor of their own.
		assertEquals(FieldType.UnsupportedField, model(field("Name", "Owner", "Type", "Lookup"), "3;#Ann").getControlType());
	}
}
