/*
 * Parses and formats dates for the app. Each pattern-based format is held in a ThreadLocal, so
 * every thread gets its own SimpleDateFormat, because those objects keep mutable state between
 * calls. One ISO pattern is used in two ways: the encoded variant reads and writes in GMT, and the
 * plain variant uses the device time zone. The display formats follow the default locale.
 */
package com.lorvotor.utils;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateHelper {
    private static final String LOGTAG = "DateHelper";

    private static final ThreadLocal<DateFormat> isoUtcFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return createIsoUtcFormat();
        }

        protected DateFormat createIsoUtcFormat() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            // The Z in the pattern is quoted literal text, so this zone setting is the only thing
            // that makes the encoded format read and write GMT.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdf;
        }
    };

    private static final ThreadLocal<DateFormat> isoFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return createIsoFormat();
        }
        protected DateFormat createIsoFormat() {
            // The pattern is the same as above but no zone is set, so a string ending in Z is
            // still read and written in the device's default zone.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        }
    };

    private static final ThreadLocal<DateFormat> monthDayFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return createMonthDayFormat();
        }
        protected DateFormat createMonthDayFormat() {
            return new SimpleDateFormat("MMM dd", Locale.getDefault());
        }
    };

    private static final ThreadLocal<DateFormat> slashDateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return createSlashDateFormat();
        }
        protected DateFormat createSlashDateFormat() {
            return new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        }
    };

    private static final ThreadLocal<DateFormat> mediumDateFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return createMediumDateFormat();
        }
        protected DateFormat createMediumDateFormat() {
            return SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
        }
    };

    private static final ThreadLocal<DateFormat> mediumDateTimeFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return createMediumDateTimeFormat();
        }
        protected DateFormat createMediumDateTimeFormat() {
            return SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
        }
    };

    /**
     * Matches the literal [today] in any letter case; null or empty input returns false.
     */
    public static boolean isTodayKeyword(String value) {
        return !TextUtils.isEmpty(value) && (value.equalsIgnoreCase("[today]"));
    }

    /**
     * Empty input gives null, the [today] keyword gives the current moment, and anything else goes
     * through the chosen ISO format; a parse failure is logged and returns null instead of
     * throwing.
     */
    public static Date parseDate(String stringDate, boolean isEncoded) {
        Date date;
        if (TextUtils.isEmpty(stringDate)) {
            date = null;
        } else if (isTodayKeyword(stringDate)) {
            date = new Date();
        } else {
            try {
                date = isEncoded ? isoUtcFormat.get().parse(stringDate) : isoFormat.get().parse(stringDate);
            } catch (ParseException e) {
                Log.e(LOGTAG, e.getMessage(), e);
                date = null;
            }
        }

        return date;
    }

    /**
     * Unlike parseDate, there is no empty check or keyword handling; a parse failure is logged and
     * returns null.
     */
    public static Date parseSlashDate(String stringDate) {
        Date date;

        try {
            date = slashDateFormat.get().parse(stringDate);
        } catch (ParseException e) {
            Log.e(LOGTAG, e.getMessage(), e);
            date = null;
        }

        return date;
    }

    public static Date parseIsoDate(String stringDate) {
        return DateHelper.parseDate(stringDate,true);
    }

    /**
     * Null input returns null; isEncoded chooses the GMT format over the local one.
     */
    public static String formatDate(Date value, boolean isEncoded) {
        return value == null ? null : (isEncoded ? isoUtcFormat.get().format(value) : isoFormat.get().format(value));
    }

    public static String formatIso(Date value) {
        return formatDate(value, true);
    }

    public static String formatMonthDay(Date value) {
        return monthDayFormat.get().format(value);
    }

    /**
     * Depends on AppContextHolder having been initialized; shows the abbreviated month, the day
     * and the time, without the year.
     */
    public static String formatDateTimeLocal(Date value) {
        return DateUtils.formatDateTime(AppContextHolder.getInstance().getContext(), value.getTime(),
                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR |
                DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Null gives an empty string; useDateTime appends a short time to the medium date.
     */
    public static String formatMediumDate(Date value, boolean useDateTime) {
        if (value == null) {
            return "";
        }

        DateFormat format = useDateTime ? mediumDateTimeFormat.get() : mediumDateFormat.get();

        return format.format(value);
    }

    public static String formatTime(Date value) {
        if (value == null) {
            return "";
        }

        // A new formatter is built on each call instead of being cached in a ThreadLocal.
        return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(value);
    }

	/**
	 * Current moment in the GMT ISO form.
	 */
	public static String nowIso() {
		return formatIso(new Date());
	}
}
