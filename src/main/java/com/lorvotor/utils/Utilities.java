package com.lorvotor.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.lorvotor.license.LicenseChecker;
import com.lorvotor.shareplus.R;
import com.lorvotor.shareplus.config.features.FeedbackSettings;
import com.lorvotor.shareplus.field.ListFieldDef;
import com.lorvotor.shareplus.field.SharePointItem;
import com.lorvotor.shareplus.xmlparse.ExceptionLogger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utilities {
	/**
	 * Matches only the whole string: "rt:", then the shortest text before the first '@', then
	 * anything.
	 */
	private final static Pattern signaturePattern = Pattern.compile("rt:(.*?)@.*");
	
	/**
	 * Gets a string describing an app, consisting of the app name and the version name.
	 *
	 * @param ctx  an instance of Context
	 * @return string in format "[appName] [versionName]"
	 * @throws PackageManager.NameNotFoundException
	 */
	public static String getAppLabelAndVersion(Context ctx) throws PackageManager.NameNotFoundException {
		PackageManager packageManager = ctx.getPackageManager();
		PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
		CharSequence l =  packageManager.getApplicationLabel(packageManager.getApplicationInfo(ctx.getPackageName(), 0));
                
		String appLabel = l != null ? l.toString() : "";
		String appVersion = (packageInfo.versionName != null) ? packageInfo.versionName : "";
		String result = appLabel;
		
		// The space is added only when both parts are non-empty, so a missing version gives just
		// the label.
		if (!TextUtils.isEmpty(appLabel) && !TextUtils.isEmpty(appVersion)) {
			result += " ";
		}
		result += appVersion;
		return result;
	}

	
	/**
	 * Gets the version name of this app, as specified in its manifest.
	 * It returns empty string if the versionName is not specified in the manifest.
	 *
	 * @param ctx  an instance of Context
	 * @return the version name
	 * @throws PackageManager.NameNotFoundException
	 */
	public static String getVersionName(Context ctx) throws PackageManager.NameNotFoundException {
		PackageManager packageManager = ctx.getPackageManager();
		PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
		String appVersion = "";
		
		if (packageInfo.versionName != null) {
			appVersion = packageInfo.versionName;
		}
		
		return appVersion;
	}

    /**
     * Formats a number according to the format of the specified field.
     * @param number - the number
     * @param format - gets the format
     * @param field - gets the decimal count and the lcid
     * @param locale - gets the locale
     * @param isGroupingUsed - gets isGroupingUsed
     * @param isFormattingUsed - gets isFormattingUsed
     * @return a string formatted number
     */
    public static String formatNumber(double number, String format, ListFieldDef field, Locale locale, boolean isGroupingUsed,
                                      boolean isFormattingUsed) {
        String result;

        if (!TextUtils.isEmpty(format)) {
            NumberFormat formatter;
            boolean isPercentage = format.equals("Percentage");

            // With formatting on, a percentage is scaled by hand and printed without a percent
            // sign, and grouping is always off; with 0 decimals, 0.25 gives "25".
            if (isFormattingUsed) {
                if (isPercentage) {
                    number = number * 100;
                }
                formatter = NumberFormat.getNumberInstance(locale);
            } else if (isPercentage) {
                // The percent formatter scales by 100 itself and adds the locale's sign, so 0.25
                // gives "25%" with 0 decimals.
                formatter = NumberFormat.getPercentInstance(locale);
            } else if (format.equals("Currency")) {
                String currency = getCurrencySymbol(field);

                formatter = NumberFormat.getCurrencyInstance(locale);
                // These symbols replace the locale formatter's own symbols; the currency symbol is
                // overridden only when the field's LCID resolved to one.
                DecimalFormatSymbols symbol = new DecimalFormatSymbols();

                if (!TextUtils.isEmpty(currency)) {
                    symbol.setCurrencySymbol(currency);
                }

                ((DecimalFormat) formatter).setDecimalFormatSymbols(symbol);
            } else {
                formatter = NumberFormat.getNumberInstance(locale);
            }

            // This assumes every NumberFormat instance above is a DecimalFormat.
            DecimalFormat decimalFormatter = (DecimalFormat) formatter;
            int decimalCount = field.getDecimals();

            decimalFormatter.setMaximumFractionDigits(decimalCount);
            // Minimum and maximum are equal, so the decimal count is fixed: with 2, 3.5 gives
            // "3.50".
            decimalFormatter.setMinimumFractionDigits(decimalCount);

            if (isGroupingUsed && !isFormattingUsed) {
                decimalFormatter.setGroupingUsed(true);
                decimalFormatter.setGroupingSize(3);
            } else {
                decimalFormatter.setGroupingUsed(false);
            }

            result = formatter.format(number);
        } else {
            // Without a format the raw double text is used, so 1234.5 gives "1234.5" and 1e7 gives
            // "1.0E7".
            result = Double.toString(number);
        }

        return result;
    }

    public static String getCurrencySymbol(ListFieldDef field) {
        String currency = null;
        String lcidStr = (String) field.getAttributes().get("LCID");

        // The digit check keeps signs and letters out of parseShort. Values above 32767 throw
        // NumberFormatException, a subclass of IllegalArgumentException, and are caught below.
        if (!TextUtils.isEmpty(lcidStr) && TextUtils.isDigitsOnly(lcidStr)) {
            try {
                // Currency.getInstance throws IllegalArgumentException for a locale without a
                // country, which leaves the symbol null.
                currency = Currency.getInstance(new LcidLocales().getLocale(Short.parseShort(lcidStr))).getSymbol();
            } catch (IllegalArgumentException e) {
                ExceptionLogger.logDebug("formatNumber", e);
                currency = null;
            } catch (UtilsException e) {
                ExceptionLogger.logDebug("formatNumber", e);
            }
        }
        return currency;
    }

    /**
	 * Formats a date value according to the format of the specified field.
	 * @param raw - gets the date value
	 * @param format - gets the field format
	 * @param resources - gets the application resources
	 * @return a formatted date
	 */
    public static String formatDateValue(String raw, String format, Resources resources) {
        String result;
        if (DateHelper.isTodayKeyword(raw)) {
            result = resources.getString(R.string.today);
        } else {
            Date date = DateHelper.parseIsoDate(raw);
            if (date != null) {
                if (TextUtils.isEmpty(format)) {
                    result = DateHelper.formatMediumDate(date, false);
                } else if (format.equals("DateNoYear")) {
                    result = DateHelper.formatMonthDay(date);
                } else {
                    // Every non-empty format except "DateOnly" and "DateNoYear" passes true here.
                    result = DateHelper.formatMediumDate(date, !format.equals("DateOnly"));
                }
            } else {
                // An unparsable date shows as an empty string.
                result = "";
            }
        }
        return result;
    }
	
	/**
     * Formats a Boolean value according to the format of the specified field.
     * Assumed field type is boolean.
     * @param value - gets the boolean value
     * @param resources - gets the application resources
     * @return a formatted Boolean value
     */
    public static String formatBoolean(String value, Resources resources) {
        String result;

        // Only "1" counts as yes; any other value, including "true", shows no. The value must not
        // be null.
        if (value.equals("1")) {
            result = resources.getString(R.string.yes);
        } else {
            result = resources.getString(R.string.no);
        }
        return result;
    }

	/**
	 * Formats a Calculated value according to the format of the specified field.
	 * @param value - gets the value
	 * @param field - gets the field
	 * @param resources - gets the application resources
     * @param isGroupingUsed - gets isGroupingUsed
	 * @return a formatted Calculated value
	 */
    private static String formatCalculated(String value, ListFieldDef field,
                                           Resources resources, boolean isGroupingUsed) {
    	String builtInType;
    	String result;

    	builtInType = (String) field.getAttributes().get("ResultType");
    	// The field's type is switched to the result type so formatFieldValue picks the branch for
    	// the computed value.
    	field.setType(builtInType);
        String fieldValue = FieldValues.afterSeparator(value);

        // The item is null, so the ImageSize path of Computed fields is never taken for calculated
        // results.
        result = formatFieldValue(fieldValue, field, null, true, false, resources, isGroupingUsed);
    	// The field is reset to "Calculated" unconditionally, so the field passed in is mutated
    	// for the duration of the call.
    	field.setType("Calculated");
    	
    	return result;
    }
	
	/**
     * Formats a File Size as bytes, KB, MB or GB.
     * @param resources - gets the application resources
     * @param doubleSize - gets the file size
     * @return a formatted File Size
     */
	public static String formatFileSize(Resources resources, double doubleSize) {
        String result = "";
        String fileSizeFormat = resources.getString(R.string.file_size_format);

        // Sizes below 1024 are shown in bytes: 500 gives "500 bytes", 1536 gives "1.5 KB".
        if (doubleSize < 1024) {
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMaximumFractionDigits(0);
            result = String.format(fileSizeFormat,
                    nf.format(doubleSize), resources.getString(R.string.bytes));
        } else {
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMaximumFractionDigits(1);
            nf.setMinimumFractionDigits(1);
            double kb = doubleSize / 1024;

            if (kb < 1024) {
                result = String.format(fileSizeFormat, nf.format(kb), resources.getString(R.string.KB));
            } else {
                double mb = kb / 1024;
                if (mb < 1024) {
                    result = String.format(fileSizeFormat, nf.format(mb), resources.getString(R.string.MB));
                } else {
                    double gb = mb / 1024;
                    result = String.format(fileSizeFormat, nf.format(gb), resources.getString(R.string.GB));
                }
            }
        }

        return result;
    }

    /**
     * Formats a single sub value depending on the sub type and appends it to the buffer.
     *
     * @param value - the value, which can be processed
     * @param subType - the type of the subfields that will appeared into this string
     * @param field - represents ListFieldDef to extract the number format
     * @param isGroupingUsed - to use group separator
     * @param sb - StringBuffer in which will be added the sub values
     *
     * @return True if the value is processed, otherwise false
     */
    private static boolean appendFormattedValue(String value, Resources resources, Locale locale, String subType,
                                             ListFieldDef field, boolean isGroupingUsed, StringBuffer sb) {
        boolean processed = false;

        // Empty and single-space entries are skipped and return false, so the caller adds no
        // separator for them.
        if (!value.equals("") && !value.equals(" ")) {
            if (subType.equals("DateOnly") || subType.equals("DateTime")) {
                value = formatDateValue(value, subType, resources);
            } else if (subType.equals("Number")) {
                try {
                    value = formatNumber(Double.parseDouble(value), "Number", field, locale,
                                                        isGroupingUsed, false);
                } catch (NumberFormatException e) {
                    Log.e(Utilities.class.getSimpleName(), e.getMessage(), e);
                }
            }

            sb.append(value);
            processed = true;
        }

        return processed;
    }
	
	/**
	 * Formats a multi value field according to the format of the specified field.
	 * @param value - gets the value
	 * @param field - gets the field
	 * @param resources - gets the application resources
     * @param isGroupingUsed - whether to use group separator
	 * @return a formatted multi value field
	 */
	private static String formatMultiValue(String value, String type, ListFieldDef field, Resources resources,
                                           Locale locale, boolean isGroupingUsed) {
        String result;
        boolean displayId;

        if (type.equals("LookupMulti") || type.equals("Facilities")) {
            displayId = true;
        } else {
            displayId = false;
        }

        String[] values = FieldValues.splitSeparated(value);

        if (values.length > 1) {
            // For these types entries alternate between id and display text, so an odd count means
            // the value cannot be paired.
            if (displayId && (values.length % 2 != 0)) {
                result = resources.getString(R.string.invalidate_value_parser);
            } else {
                String subType = "";

                // Only LookupMulti gets a sub type; other types keep "" and their entries are
                // appended unformatted.
                if (type.equals("LookupMulti")) {
                    subType = field.getLookupShowField();
                }

                StringBuffer sb = new StringBuffer();
                int step = 1;

                if (displayId) {
                    step = 2;
                }

                // With step 2 the loop starts at index 1 and takes only the display text:
                // ["3","Red","7","Blue"] gives "Red, Blue".
                for (int i = step - 1; i < values.length; i += step) {
                    if (appendFormattedValue(values[i], resources, locale, subType, field, isGroupingUsed, sb)) {
                        if (i + step < values.length) {
                            sb.append(", ");
                        }
                    }
                }

                result = sb.toString();
            }
        } else {
            // With one entry or none, the raw value is returned unsplit.
            result = value;
        }

        return result;
    }
	
	/**
	 * Formats attachments as a comma separated list of their last path segments.
	 * @param value - gets the value
	 * @return a formatted Attachments
	 */
    private static String formatAttachments(String value) {
        String formatedValue = "";

        // "0" means no attachments and gives an empty string.
        if (!value.equals("0")) {
            String[] parts = FieldValues.splitSeparated(value);
            StringBuffer sb = new StringBuffer();

            for (String part : parts) {
                if (!TextUtils.isEmpty(part)) {
                    String attachment = UriUtils.getLastPathSegment(part);

                    if (attachment != null) {
                        // The separator goes before every appended name but the first, so skipped
                        // parts leave no empty slots.
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(attachment);
                    }
                }
            }

            formatedValue = sb.toString();
        }

        return formatedValue;
    }

	/**
	 * Formats a UserMulti field according to the format of the specified field.
	 * @param value - gets the value
	 * @return a formatted UserMulti
	 */
    private static String formatUserMulti(String value) {
        String[] words = FieldValues.splitSeparated(value);
        List<String> dustbin = new ArrayList<String>();

        // Entries are read as pairs; an unpaired last entry is ignored because the loop stops at
        // length - 1.
        for (int i = 0; i < words.length - 1; i += 2) {
            String part = FieldValues.joinPair(words[i], words[i + 1]);
            String name = StringUtils.extractName(part);

            if (!TextUtils.isEmpty(name)) {
                dustbin.add(name);
            }
        }

        return org.apache.commons.lang3.StringUtils.join(dustbin, ", ");
    }
	
	/**
	 * Formats a File or Lookup value according to the sub type of the specified field.
	 * @param raw - gets the value
     * @param field - gets the field
	 * @return a formatted value
	 */
    private static String formatByType(String raw, ListFieldDef field, Resources res, Locale locale, boolean isGroupingUsed) {
        String value = FieldValues.afterSeparator(raw);
        String subType = field.getLookupShowField();

        // An empty sub type or "title" (any case) leaves the value as it is after the separator.
        if (!TextUtils.isEmpty(subType) && !subType.equalsIgnoreCase("title")) {
            if (subType.equals("DateOnly") || subType.equals("DateTime")) {
                value = formatDateValue(value, subType, res);
            } else if (subType.equals("Number")) {
                try {
                    value = formatNumber(Double.parseDouble(value),
                            "Number", field, locale, isGroupingUsed, false);
                } catch (NumberFormatException e) {
                    Log.e(Utilities.class.getSimpleName(), e.getMessage(), e);
                }
            }
        }

        return value;
    }
    
    private static String resolveChoice(String value, ListFieldDef field) {
        List<String> choices = field.getChoices();
        if (choices != null) {
            int index;
            try {
                index = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Log.e(Utilities.class.getSimpleName(), e.getMessage(), e);
                return value;
            }
            // Out-of-range indexes keep the raw value; digit strings too long for an int fail
            // parseInt and also return it unchanged.
            if (index >= 0 && index <= choices.size() - 1) {
                value = choices.get(index);
            }
        }
        return value;
    }

    /**
     * Formats a string representation of a number according to the specified number format.
     *
     * @param value - a string representation of the number
     * @param format - the format
     * @param field - represents the field
     * @param locale - gets the locale
     * @param isGroupingUsed - whether to use group separator
     * @return the formatted number
     */
    public static String formatNumericString(String value, String format, ListFieldDef field, Locale locale,
                                             boolean isGroupingUsed, boolean isFormattingUsed) {
        String numberFormat;

        // The percentage flag wins over the format; AverageRating and any format other than
        // "Currency" are formatted as "Number".
        if (field.isPercentage()) {
            numberFormat = "Percentage";
        } else {
            if (format.equals("Currency")) {
                numberFormat = "Currency";
            } else {
                numberFormat = "Number";
            }
        }

        try {
            value = Utilities.formatNumber(Double.parseDouble(value), numberFormat, field, locale,
                    isGroupingUsed, isFormattingUsed);
        } catch (NumberFormatException e) {

        }

        return value;
    }


    private static String formatComputed(ListFieldDef field, String rawValue, Resources res, SharePointItem item) {
        if (field.getInternalName().equals("ows_FileSizeDisplay")) {
            try {
                return formatFileSize(res, Double.parseDouble(rawValue));
            } catch (NumberFormatException e) {
                Log.e(Utilities.class.getSimpleName(), e.getMessage(), e);
            }
        } else if (field.getInternalName().equals("ImageSize") && item != null) {
            return ((String) item.getProperties().get("ows_ImageWidth")).trim() + "X"
                    + (String) item.getProperties().get("ows_ImageHeight");
        }

        // Null tells formatFieldValue to fall back to the trimmed raw value; a size that fails to
        // parse also ends here.
        return null;
    }


    /**
     * Gets the display value of a field without a value.
     *
     * @param field - source field used to deduce the field type
     * @param fieldType - the field type
     * @return the "no" string for CrossProjectLink fields with a workspace link, otherwise an empty string.
     */
    private static String formatCrossProjectLink(ListFieldDef field, String fieldType, Resources resources) {
        String result = "";

        if (fieldType.equals("CrossProjectLink")) {
            Object workspaceLink = field.getAttributes().get("ows_WorkspaceLink");

            if (workspaceLink != null) {
                result = resources.getString(R.string.no);
            }
        }

        return result;
    }


    /**
     * Formats a field value according to the format of the specified field.
     * @param raw - gets the value
     * @param field - gets the field
     * @param item - the item the value belongs to
     * @param isGroupingUsed - not used
     * @param isFormattingUsed - not used
     * @param resources - gets the application resources
     * @param useGrouping - to use group separator
     * @return the String representation of the field value
     */
    public static String formatFieldValue(String raw, ListFieldDef field, SharePointItem item,
                                          boolean isGroupingUsed, boolean isFormattingUsed,
                                          Resources resources, boolean useGrouping)
    {
        String result;
        String fieldType = field.getType();

        // "<div></div>" counts as an empty value.
        if (TextUtils.isEmpty(raw) || raw.equals("<div></div>")) {
            result = formatCrossProjectLink(field, fieldType, resources);
        } else if (fieldType.equals("User")) {
            result = StringUtils.extractName(raw);
        } else if (fieldType.equals("UserMulti")) {
            result = formatUserMulti(raw);
        } else if (fieldType.equals("File") || fieldType.equals("Lookup")) {
            result = formatByType(raw, field, resources, Locale.getDefault(), useGrouping);
        } else if (fieldType.equals("WorkflowStatus") && TextUtils.isDigitsOnly(raw)) {
            result = resolveChoice(raw, field);
        } else if (fieldType.equals("LookupMulti") || fieldType.equals("MultiChoice") || fieldType.equals("Choice")
                || fieldType.equals("Facilities")) {
            result = formatMultiValue(raw, fieldType, field, resources, Locale.getDefault(), useGrouping);
        } else if (fieldType.equals("DateTime")) {
            result = formatDateValue(raw, field.getFormat(), resources);
        } else if (fieldType.equals("URL")) {
            // The part after the first comma is the description; when it is empty, the URL part
            // before the comma is shown.
            String urlDescription = FieldValues.afterComma(raw).trim();
            if (TextUtils.isEmpty(urlDescription)) {
                // if no description part exists, use the URL part
                urlDescription = FieldValues.firstCommaToken(raw);
            } else {
                urlDescription = urlDescription.trim();
            }

            result = urlDescription;
        } else if (fieldType.equals("Boolean") || fieldType.equals("AllDayEvent") || fieldType.equals("Recurrence")) {
            result = formatBoolean(raw, resources);
        } else if (fieldType.equals("CrossProjectLink") && item != null) {
            result = item.getWorkspaceName();

            if (TextUtils.isEmpty(result)) {
                result = resources.getString(R.string.no);
            }
        } else if (fieldType.equals("Currency") || fieldType.equals("Number") || fieldType.equals("AverageRating")) {
            result = formatNumericString(raw, fieldType, field, Locale.getDefault(), useGrouping,
                    false);
        } else if (fieldType.equals("Calculated")) {
            result = formatCalculated(raw, field, resources, useGrouping);
        } else if (fieldType.equals("Computed")) {
            result = formatComputed(field, raw, resources, item);

            if (result == null) {
                result = raw.trim();
            }
        } else if (fieldType.equals("Attachments")) {
            result = formatAttachments(raw);
        } else {
            result = raw.trim();
        }

        return result;
    }

    /**
     * Builds a signature from a delimited type and a key ID,
     * for example "{R}" and "5638" give rt:R@00000005638.
     *
     * @param type - the type wrapped in one delimiter character on each side
     * @param keyId  - a numeric key ID
     * @return the built signature
     */
    public static String buildSignature(String type, String keyId) {
        // The first and last characters are dropped, so the type needs at least two characters.
        String keyType = type.substring(1, type.length() - 1);

        // parseInt throws NumberFormatException for a non-numeric key, and the key is zero-padded
        // to 11 characters.
        return "rt:" + keyType + "@" + (String.format("%011d", Integer.parseInt(keyId)));
    }

    /**
     * Replaces placeholders in the settings string with useful values.
     *
     * @param baseString - the string with placeholders
     * @param feedbackType - the type of the report
     * @param context - the android context
     * @return the string with placeholder values
     */
    public static String fillFeedbackTemplate(String baseString, FeedbackSettings.FeedbackType feedbackType, Context context) {
        if (baseString != null) {
            String prSignature = Utilities.buildProductSignature(context);

            // replace substitutes every literal occurrence without using a regex; a null template
            // is returned as null.
            baseString = baseString.replace("[ProductSignature]", prSignature);
            baseString = baseString.replace("[FeedbackType]", feedbackType.getTitle());
            baseString = baseString.replace("[NewLine]", "\n");
        }

        return baseString;
    }

    /**
     * Removes all whitespace from the string and splits it by the separator.
     *
     * @param s the value to parse
     * @param c the separator regex; if empty, the whole string is the only element
     * @return array with the sub strings, or null if the value is empty
     */
    public static String[] splitValues(String s, String c) {
        String[] result = null;

        // Whitespace is stripped only when a separator is given; with an empty separator the value
        // is returned whole, spaces included.
        if (!org.apache.commons.lang3.StringUtils.isEmpty((CharSequence) s)) {
            if (org.apache.commons.lang3.StringUtils.isEmpty((CharSequence) c)) {
                result = new String[1];
                result[0] = s;
            } else {
                String regex = "\\s+";
                s = s.replaceAll(regex, "");
                // The separator is a regular expression, so characters such as "." or "|" need
                // escaping, and trailing empty strings are dropped: "a,b,," gives ["a","b"].
                result = s.split(c);
            }
        }

        return result;
    }

	/**
	 * Builds a product signature.
	 * @param context - gets the application context
	 *
	 * @return the product signature
	 */
	public static String buildProductSignature(Context context) {
		StringBuilder ps = new StringBuilder("[SPLUS_ANDROID]");

		ps.append(" ").append("SharePlus");
		ps.append(" ").append(LicenseChecker.getInstance().getEdition().getName());

		try {
			String version = getVersionName(context);
			// The version part is left out when it is empty or the package lookup fails, which
			// gives "[SPLUS_ANDROID] SharePlus <edition>".
			if (!version.isEmpty()) {
				ps.append(" - v").append(version);
			}
		} catch (PackageManager.NameNotFoundException e) {
			ExceptionLogger.logWarning("Utilities", e);
		}

		return ps.toString();
	}

    /**
     * Formats the string signature value (like 'rt:R@00000005638') to the open struct view (like '{R}').
     *
     * @param elem the value to be formatted
     *
     * @return the formatted elem if it matches the signature pattern, otherwise null
     */
    public static String formatSignature(String elem) {
        String result = null;

        if (elem != null) {
            Matcher matcher = signaturePattern.matcher(elem);

            if (matcher.matches()) {
                // Every "rt:" is removed and everything from the first '@' is cut, so
                // "rt:R@00000005638" gives "{R}"; a string that does not match gives null.
                result = "{" + elem.replaceAll("rt:", "").replaceAll("@.*", "") + "}";
            }
        }

        return result;
    }
}
