package com.lorvotor.shareplus.field;

import android.util.Log;

import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.svclient.xml.OrderBy;
import com.lorvotor.shareplus.svclient.xml.OrderByParser;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A list view loaded from its property map, field names and view XML.
 */
public class ViewInfo extends ColumnInfo
{
    public final void load(Map<String, String> xml, List<String> fields, String viewXml)
	{
        // The map is kept as given and later read by matchesContentType, so load must run before
        // that call.
        this.properties = xml;
        this.setTitle(xml.get("Name"));
        this.setLabel(xml.get("DisplayName"));
        this.setCategory(xml.get("Url"));

        // get default view state
        String defaultView = xml.get("DefaultView");
        // Only a case-insensitive "TRUE" sets the flag. A missing or other value means false.
        this.setDefault(defaultView != null && defaultView.equalsIgnoreCase("TRUE"));

        // keep track of whether the view is the default view for a content type
        String formsView = xml.get("DefaultViewForContentType");
        this.setForContentType(formsView != null && formsView.equalsIgnoreCase("TRUE"));

        // The field list and XML are stored by reference.
        this.fieldNames = fields;
        this.viewXml = viewXml;
	}
	
	/**
	 * Sets the site associated with this view.
	 */
    public final void setSite(SpList site)
    {
    	this.site = site;
    }
    
    /**
     * Sets the name of the view.
     */
    public final void setTitle(String name)
    {
    	this.title = name;
    }

    /**
     * @return The field names of the view.
     */
    public final List<String> getFieldNames()
    {
    	return this.fieldNames;
    }
    
    public final String getViewXml()
    {
    	return this.viewXml;
    }

    /**
     * @return The query parsed from the view XML, or null.
     */
    public final OrderBy getViewQuery()
    {
    	// Returns null when there is no view XML or parsing fails. Errors are logged under "View"
    	// and never thrown.
    	OrderBy query = null;
    	
        try
        {
        	if (this.viewXml != null)
        	{
           		query = (OrderBy)new OrderByParser().parseString(this.viewXml);
        	}
        }
        catch (ServiceException e)
        {
            Log.e("View", e.getLocalizedMessage(), e);
        } catch (IOException e)
        {
            Log.e("View", e.getLocalizedMessage(), e);
        }

        return query;
    }

    public final boolean isDefault()
    {
    	return this.isDefaultView;
    }

    public final void setDefault(boolean value)
    {
    	this.isDefaultView = value;
    }

    public final Map<String, String> getProperties()
    {
        return this.properties;
    }

    private void setForContentType(boolean value)
    {
        this.forContentType = value;
    }
    /**
     * @param contentType
     * @return True if the view is the default view for a content type whose ID starts with the given value.
     */
    public final boolean matchesContentType(String contentType)
    {
        // if the view has an associated content type...
        if (this.forContentType)
        {
            // The view's ContentTypeID must be present whenever forContentType is true.
            String s = this.properties.get("ContentTypeID");
            s = ContentType.stripHexPrefix(s);
            // This is a prefix match, so an empty contentType matches any view for a content type.
            return s.startsWith(contentType);
        }

        // forContentType is false at this point, so this always returns false.
        return this.forContentType;
    }

    //region bookeeping

    private SpList site;

    /** The view's Name property. */
    private String title;

    /** The field names of the view. */
    private List<String> fieldNames;

    /** XML of the view. */
    private String viewXml;

    /** The view's properties. */
    private Map<String, String> properties;

    /** True if the view is the default view for a content type. */
    private boolean forContentType;

    /** True if the view is the default view. */
    private boolean isDefaultView;

    //endregion
}
