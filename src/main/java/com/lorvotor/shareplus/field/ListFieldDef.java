/*
 * Turns a field definition given as a string attribute map into typed properties, keeping a
 * reference to that same map. loadFromAttributes must run before most other members, because it
 * sets the type, the internal name and the map that getDecimals, inheritDefaults and
 * isUserEditable read. inheritDefaults later copies the three default keys from the matching field
 * of a list into both the map and the properties. getDecimals also consults the parent list, which
 * setParentList stores separately.
 */
package com.lorvotor.shareplus.field;

import android.text.TextUtils;

import com.lorvotor.utils.FieldValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ListFieldDef extends FieldBase {

	private String id;
	private String columnName;
	private int rowOrdinal;
	private boolean systemField;
	private boolean hidden;
	private boolean readOnly;
	private boolean sealed;
	private boolean showInDisplayForm;
	private boolean showInEditForm;
	private boolean showInFileDlg;
	private boolean showInNewForm;

	//Text specific
	private int maxLength;

	//Multiline text specific
	private boolean richText;
	private String richTextMode;

	//Lookup specific
	private String lookupList;

	//User specific
	private String userList;
	private String userShowField;

	//Choice
	private List<String> choices;

	/**
	 * The map is stored by reference; inheritDefaults writes into it, so the map the caller passed
	 * in is changed as well.
	 */
	private Map<String, String> attributes;

	/**
	 * Compared against the Name attribute with an exact, case-sensitive match to set systemField.
	 */
	private static final List<String> SYSTEM_FIELD_NAMES = new ArrayList<>(Arrays.asList("_CheckinComment", "_CopySource",
			"_UIVersionString", "Attachments", "Author", "BdcIdentity", "BodyAndMore", "CheckoutUser", "ContentType",
			"Created", "Created_x0020_By", "DiscussionTitle", "DocIcon", "Edit", "Editor", "EmailPostLink",
			"EmailSender", "FileSizeDisplay", "ID", "LinkDiscussionTitle", "LinkDiscussionTitleNoMenu", "LinkFilename",
			"LinkFilenameNoMenu", "LinkTitle", "LinkTitleNoMenu", "ModerationComments", "Modified", "Modified_x0020_By",
			"ParentLeafName", "ParentVersionString", "Permalink", "PostID", "Preview", "PreviewOnForm", "ReplyNoGif",
			"RequiredField", "SelectedFlag", "Threading", "Thumbnail", "URLNoMenu", "URLwMenu", "NameOverloaded",
			"NameDisplay", "NameDisplayLink", "LinkObjectiveNoMenu"));
    /**
     * A value of -1 marks a Decimals attribute that is missing or not all digits, and getDecimals
     * turns it into 2.
     */
    private int decimals;

	private SpList parentList;

	/**
	 * A Name attribute is required: without it, getName() is null, and both concat below and the
	 * equals check further down throw NullPointerException. Most flags, such as ReadOnly,
	 * Required, Sealed and Percentage, are only ever set to true here, so a missing or "FALSE"
	 * value keeps whatever the object already held.
	 */
	public final void loadFromAttributes(Map<String, String> attributes) {
		setAttributes(attributes);
        String hidden = attributes.get("Hidden");
        setHidden(hidden != null && hidden.equalsIgnoreCase("TRUE"));
        setName(attributes.get("Name"));
        setDisplayName(FieldValues.getStringOr(attributes, "DisplayName", ""));
        setId(attributes.get("ID"));

        String type = attributes.get("Type");

		this.setType(type == null ? "" : type);

		// Prefixes the name, so "Title" becomes "ows_Title". getDecimals and inheritDefaults match
		// on this form.
		setInternalName("ows_".concat(getName()));

		String rowOrdinal = attributes.get("RowOrdinal");
		// The digits-only check skips values such as "-1" or "" before parseInt, and rowOrdinal
		// then keeps its previous value.
		if (!TextUtils.isEmpty(rowOrdinal) && TextUtils.isDigitsOnly(rowOrdinal))
		{
			setRowOrdinal(Integer.parseInt(rowOrdinal));
		}

		setColumnName(attributes.get("ColName"));
		

		//Multiple
		if (!TextUtils.isEmpty(type) && (type.equals("LookupMulti") || type.equals("MultiChoice") || type.equals("UserMulti")))
		{
			setMultiple(true);
		}
		else
		{
			String multiple = attributes.get("Mult");
			if (!TextUtils.isEmpty(multiple))
			{
				setMultiple(multiple.equalsIgnoreCase("TRUE"));
			}
		}

		// A FileLeafRef field with no ColName gets the column name "title".
		if (TextUtils.isEmpty(getColumnName()) && getName().equals("FileLeafRef"))
		{
			setColumnName("title");
		}
        
		if (SYSTEM_FIELD_NAMES.contains(getName()))
		{
			setSystemField(true);
		}

		//Format
		setFormat(attributes.get("Format"));

		//Read-only
		String readOnly = attributes.get("ReadOnly");
		if (!TextUtils.isEmpty(readOnly) && readOnly.equalsIgnoreCase("TRUE"))
		{
			setReadOnly(true);
		}
		
		//Required
		String required = attributes.get("Required");
		if (!TextUtils.isEmpty(required) && required.equalsIgnoreCase("TRUE"))
		{
			setRequired(true);
		}

		//Sealed
		String sealed = attributes.get("Sealed");
		if (!TextUtils.isEmpty(sealed) && sealed.equalsIgnoreCase("TRUE"))
		{
			setSealed(true);
		}

		//ShowInDisplayForm
		String showInDisplayForm = attributes.get("ShowInDisplayForm");
		// Here and in the three checks below, a missing or empty attribute counts as true. Only an
		// explicit non-TRUE value, such as "FALSE", skips the setter.
		if (TextUtils.isEmpty(showInDisplayForm) || showInDisplayForm.equalsIgnoreCase("TRUE"))
		{
			//Presumably true by default
			setShowInDisplayForm(true);
		}

		//ShowInEditForm
		String showInEditForm = attributes.get("ShowInEditForm");
		if (TextUtils.isEmpty(showInEditForm) || showInEditForm.equalsIgnoreCase("TRUE"))
		{
			setShowInEditForm(true);
		}

		//ShowInFileDlg
		String showInFileDlg = attributes.get("ShowInFileDlg");
		if (TextUtils.isEmpty(showInFileDlg) || showInFileDlg.equalsIgnoreCase("TRUE"))
		{
			setShowInFileDlg(true);
		}

		//ShowInNewForm
		String showInNewForm = attributes.get("ShowInNewForm");
		if (TextUtils.isEmpty(showInNewForm) || showInNewForm.equalsIgnoreCase("TRUE"))
		{
			setShowInNewForm(true);
		}

		//Decimals
		String decimals = attributes.get("Decimals");
		// For example, "3" gives 3, while "", "1.5" and a missing attribute all give -1.
		if (!TextUtils.isEmpty(decimals) && TextUtils.isDigitsOnly(decimals))
		{
			setDecimals(Integer.parseInt(decimals));
		}
		else
		{
			setDecimals(-1);
		}

		// NumLines is stored through setPosition, with 0 when it is absent or not numeric.
		String numLines = attributes.get("NumLines");
		if (!TextUtils.isEmpty(numLines) && TextUtils.isDigitsOnly(numLines))
		{
			setPosition(Integer.parseInt(numLines));
		}
		else
		{
			setPosition(0);
		}

		// Falls back to 255 when MaxLength is absent or not all digits.
		String maxLength = attributes.get("MaxLength");
		if (!TextUtils.isEmpty(maxLength) && TextUtils.isDigitsOnly(maxLength))
		{
			setMaxLength(Integer.parseInt(maxLength));
		}
		else
		{
			setMaxLength(255);
		}

		//Min / max
		setMax(attributes.get("Max"));
		setMin(attributes.get("Min"));

		String percentage = attributes.get("Percentage");
		if (!TextUtils.isEmpty(percentage) && percentage.equalsIgnoreCase("TRUE"))
		{
			setPercentage(true);
		}

		String richText = attributes.get("RichText");
		if (!TextUtils.isEmpty(richText) && richText.equalsIgnoreCase("TRUE"))
		{
			setRichText(true);
		}

		String richTextMode = attributes.get("RichTextMode");
		// The raw mode is stored first and then replaced with "Compatible" when empty. The mode
		// "FullHtml" also forces richText to true, even when the RichText attribute is FALSE.
		setRichTextMode(richTextMode);
		
		if (TextUtils.isEmpty(richTextMode))
		{
			setRichTextMode("Compatible");
		}
		else if (richTextMode.equals("FullHtml"))
		{
			setRichText(true);
		}

		// These underscore keys sit in the same map and feed FieldBase.getEffectiveDefaultValue.
		// inheritDefaults can overwrite them later.
		setDefaultValue(attributes.get("_defaultValue"));
		setDefaultFormula(attributes.get("_defaultFormula"));
		setDefaultFormulaValue(attributes.get("_defaultFormulaValue"));

		//Choices
		String choicesText = attributes.get("_choices");
		if (!TextUtils.isEmpty(choicesText))
		{
			// Choices are split on newlines. For example, "Red\nBlue\n" gives [Red, Blue], because
			// split drops trailing empty strings, while "Red\n\nBlue" keeps an empty entry in the
			// middle.
			String[] items = choicesText.split("\n");
			setChoices(new ArrayList<>(Arrays.asList(items)));
		}

		//Fill-In Choice
		String fillInChoice = attributes.get("FillInChoice");
		if (!TextUtils.isEmpty(fillInChoice) && fillInChoice.equalsIgnoreCase("TRUE"))
		{
			setFillInChoice(true);
		}

		//Lookup Fields
		if (!TextUtils.isEmpty(type) && (type.equals("Lookup")
				|| type.equals("LookupMulti")
				|| type.equals("Facilities")))
		{
			setLookupList(attributes.get("List"));
			setLookupShowField(attributes.get("ShowField"));

			if (TextUtils.isEmpty(getLookupShowField()))
			{
				//if the field's showfield attribute is empty assume that it is "title"
				setLookupShowField("title");
			}
		}

		//User Fields
		else if (!TextUtils.isEmpty(type) && (type.equals("User") || type.equals("UserMulti"))) {
			setUserList(attributes.get("List"));
			setUserShowField(attributes.get("ShowField"));
			setUserSelectionMode(attributes.get("UserSelectionMode"));
			setUserSelectionScope(attributes.get("UserSelectionScope"));
		}
	}
	
	public final void setDecimals(int decimals)
    {
    	this.decimals = decimals;
    }

    /**
     * PercentComplete in a task or project-task list always reports 0. Otherwise the -1 marker
     * becomes 2, so a missing Decimals attribute reads as 2 and "4" reads as 4. getInternalName
     * must be non-null, which loadFromAttributes ensures.
     */
    public final int getDecimals()
    {
    	int decimals = this.decimals;
    	if (getInternalName().equals("ows_PercentComplete")
    			&& this.parentList != null
    			&& (parentList.getListTemplate() == SpListTemplate.SPListTemplateProjectTasks
    					|| this.parentList.getListTemplate() == SpListTemplate.SPListTemplateTasks))
    	{
    		decimals = 0;	
    	}
    	else if (decimals == -1)
    	{
    		decimals = 2;
    	}
    	return decimals;
    }

    /**
     * Does nothing when the list has no fields or no field with the same internal name. Otherwise
     * it overwrites all three defaults, possibly with null. This requires that loadFromAttributes
     * has already set a non-null attribute map.
     */
    public final void inheritDefaults(SpList site) {
        if (site.getFields() == null) {
            return;
        }
        ListFieldDef inheritedField = site.findFieldByInternalName(getInternalName());
        if (inheritedField == null) {
            return;
        }

        //default value
        String defaultValue = (String) inheritedField.getAttributes().get("_defaultValue");
        getAttributes().put("_defaultValue", defaultValue);
        setDefaultValue(defaultValue);

        //default formula
        String defaultFormula = (String) inheritedField.getAttributes().get("_defaultFormula");
        getAttributes().put("_defaultFormula", defaultFormula);
        setDefaultFormula(defaultFormula);

        //default formula value
        String formulaValue = (String) inheritedField.getAttributes().get("_defaultFormulaValue");
        getAttributes().put("_defaultFormulaValue", formulaValue);
        setDefaultFormulaValue(formulaValue);
    }

    public final void setParentList(SpList parent)
    {
    	this.parentList = parent;
    }

    public final void setId(String id)
    {
    	this.id = id;
    }

    public final String getColumnName() {
		return columnName;
	}

	public final void setColumnName(String columnName) {
		this.columnName = columnName;
	}

    public final void setRowOrdinal(int rowOrdinal)
    {
    	this.rowOrdinal = rowOrdinal;
    }

    public final boolean isSystemField() {
		return systemField;
	}

	public final void setSystemField(boolean systemField) {
		this.systemField = systemField;
	}
	
	public final boolean isHidden() {
		return hidden;
	}

	public final void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public final boolean isReadOnly() {
		return readOnly;
	}

	public final void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public final void setSealed(boolean sealed) {
		this.sealed = sealed;
	}

	public final boolean isShowInDisplayForm() {
		return showInDisplayForm;
	}

	public final void setShowInDisplayForm(boolean showInDisplayForm) {
		this.showInDisplayForm = showInDisplayForm;
	}

	public final boolean isShowInEditForm() {
		return showInEditForm;
	}

	public final void setShowInEditForm(boolean showInEditForm) {
		this.showInEditForm = showInEditForm;
	}

	public final void setShowInFileDlg(boolean showInFileDlg) {
		this.showInFileDlg = showInFileDlg;
	}

	public final boolean isShowInNewForm() {
		return showInNewForm;
	}

	public final void setShowInNewForm(boolean showInNewForm) {
		this.showInNewForm = showInNewForm;
	}

	public final int getMaxLength() {
		return maxLength;
	}

	public final void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public final boolean isRichText() {
		return richText;
	}

	public final void setRichText(boolean richText) {
		this.richText = richText;
	}

	public final void setRichTextMode(String richTextMode)
    {
    	this.richTextMode = richTextMode;
    }
	
	public final void setLookupList(String lookupList) {
		this.lookupList = lookupList;
	}

	public final void setUserList(String userList) {
		this.userList = userList;
	}

	public final void setUserShowField(String userShowField) {
		this.userShowField = userShowField;
	}

	public final List<String> getChoices() {
		return choices;
	}

	public final void setChoices(List<String> choices) {
		this.choices = choices;
	}

	public final Map<String, String> getAttributes() {
		return attributes;
	}

	public final void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	/**
	 * Editable only when the field is not a system field, not hidden and not read-only, and its
	 * type is non-empty and not "Computed" (ignoring case). For example, a visible "Text" field
	 * with no ReadOnly attribute passes.
	 */
	public final boolean isUserEditable() {
        boolean editable = !isSystemField()
                && !isHidden()
                && !isReadOnly();

        if (editable) {
            String type = this.getType();
            editable = !TextUtils.isEmpty(type) && !type.equalsIgnoreCase("Computed");
        }
        return editable;
    }

	/**
	 * Null, a string of only whitespace and an empty List count as empty. Any other object,
	 * including 0 or Boolean false, is not empty.
	 */
	public final boolean isEmptyValue(Object value) {
        boolean empty = true;

        if(value != null) {
            if(value instanceof String) {
                empty = ((String)value).trim().length() == 0;
            }
            else if(value instanceof List) {
                empty = ((List)value).size() == 0;
            }
            else {
                empty = false;
            }
        }

        return empty;
    }

	/**
	 * getType is only guaranteed non-null after loadFromAttributes, which stores "" for a missing
	 * type. Before that, this and isOutcomeChoice throw NullPointerException.
	 */
	public final boolean isRelatedItems()
    {
        return getType().equals("RelatedItems");
    }

	public final boolean isOutcomeChoice()
    {
        return getType().equals("OutcomeChoice");
    }
}
