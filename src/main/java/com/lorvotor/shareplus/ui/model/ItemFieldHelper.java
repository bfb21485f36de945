/*
 * Answers editing questions about one list item: whether a field may be edited, whether its task
 * is incomplete, and which workflow field and choices apply. isEditable and isComplete both return
 * false unless the enterprise license check passes, and both then require the item's content type
 * to be a task list.
 */
package com.lorvotor.shareplus.ui.model;

import com.lorvotor.license.LicenseGate;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.ui.WorkflowStatusHelper;

import java.util.ArrayList;
import java.util.List;

public final class ItemFieldHelper
{
  private SharePointItem item;

  public ItemFieldHelper(SharePointItem item)
  {
    this.item = item;
  }

  public boolean isEditable(ListFieldDef field)
  {
    if (!LicenseGate.isEnterprise())
    {
      return false;
    }
    if (item.getContentType().isTaskList())
    {
      if (WorkflowStatusHelper.isStatusField(field) || field.isOutcomeChoice())
      {
        return true;
      }
    }
    return false;
  }

  public boolean isComplete()
  {
    // Parses ows_PercentComplete as a number, so 0.5 gives true and 1.0 gives false; parsing
    // throws if the property is missing or not numeric.
    return LicenseGate.isEnterprise() && item.getContentType().isTaskList() && Double.parseDouble((String)item.getProperties().get("ows_PercentComplete")) < 1.0;
  }

  public ListFieldDef getParentField()
  {
    return WorkflowStatusHelper.findVisibleField(item.getContentType().getFields());
  }

  public List<String> getChoices()
  {
    ListFieldDef field = getParentField();
    // With no visible workflow field an empty list is returned, not null.
    return field == null ? new ArrayList<String>() : field.getChoices();
  }
}
