/*
 * Builds the status text for a workflow task item. It uses "Completed" when the item's
 * PercentComplete value parses to 1, otherwise the given status. When the first outcome-choice
 * field has a value on the item, that outcome is combined with the status through a formatted
 * string resource.
 */
package com.lorvotor.shareplus.ui;

import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.utils.CollectionUtils;
import com.lorvotor.utils.Predicate;
import com.lorvotor.utils.ResourceStrings;

import java.util.List;

public final class WorkflowStatusHelper {
    public static boolean isStatusField(ListFieldDef field) {
        // The match ignores case, and a null internal name returns false.
        return "ows_Status".equalsIgnoreCase(field.getInternalName());
    }

    public static ListFieldDef findVisibleField(List<ListFieldDef> fields) {
        return CollectionUtils.findFirst(fields, new Predicate<ListFieldDef>() {
            @Override
            public boolean matches(ListFieldDef f) {
                return f.isOutcomeChoice();
            }
        });
    }

    public static String getWorkflowStatus(SharePointItem item, String itemStatus, List<ListFieldDef> fields) {
        ListFieldDef visibleField = findVisibleField(fields);

        String outcome = null;
        String status = null;

        if (visibleField != null) {
            // A missing property yields null, so no outcome is added.
            outcome = (String) item.getProperties().get(visibleField.getInternalName());
        }

        // For example, PercentComplete "1" or "1.0" gives "Completed", while "0.5" keeps
        // itemStatus.
        if (isComplete(item, fields)) {
            status = "Completed";
        } else {
            status = itemStatus;
        }

        String statusWithOutcome;
        if (outcome != null) {
            // The resource string is formatted with the status first and the outcome second.
            statusWithOutcome = ResourceStrings.getString2(R.string.workflow_status_outcome, status, outcome);
        } else {
            statusWithOutcome = status;
        }

        return statusWithOutcome;
    }

    private static boolean isComplete(SharePointItem item, List<ListFieldDef> fields) {
        boolean complete = false;

        ListFieldDef percentCompleteField = CollectionUtils.findFirst(fields, new Predicate<ListFieldDef>() {
            @Override
            public boolean matches(ListFieldDef listFieldDef) {
                // This match is case-sensitive, unlike isStatusField.
                return "ows_PercentComplete".equals(listFieldDef.getInternalName());
            }
        });

        if (percentCompleteField != null) {
            String percentComplete = (String) item.getProperties().get("ows_PercentComplete");
            // The property is read only when the field is defined in fields. A non-numeric value
            // throws NumberFormatException from parseDouble.
            complete = percentComplete != null && Double.parseDouble(percentComplete) == 1;
        }

        return complete;
    }
}
