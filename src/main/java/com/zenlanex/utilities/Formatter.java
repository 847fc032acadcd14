package com.zenlanex.utilities;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * Locale-aware formatting and parsing of numbers, times and labels.
 *
 * A date pattern is either null (the locale's default), a two-letter style
 * code of s(hort), m(edium), l(ong), f(ull) or n(one) for the date and for the
 * time part ("mn" is a medium date without time), or a SimpleDateFormat pattern.
 * A "uDate" is a date kept in UTC, formatted and parsed without a zone shift.
 * Labels are looked up in the "labels" resource bundle of the locale.
 */
public abstract class Formatter {

    private static final String LABELBUNDLE = "labels";
    private static final String STYLES = "smlfn";
    private static final int[] DATEFORMATSTYLES = {DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL, -1};

    public String integer(Number source, Locale locale) {
        return NumberFormat.getIntegerInstance(locale).format(source);
    }

    public String number(Number source, Locale locale) {
        return NumberFormat.getNumberInstance(locale).format(source);
    }

    public Long toInteger(String source, Locale locale) {
        return _parseNumber(NumberFormat.getIntegerInstance(locale), source).longValue();
    }

    public Number toNumber(String source, Locale locale) {
        return _parseNumber(NumberFormat.getNumberInstance(locale), source);
    }

    public String time(Date source, String pattern, String timeZone, Locale locale) {
        return _dateFormat(pattern, TimeZone.getTimeZone(timeZone), locale).format(source);
    }

    public Date toTime(String source, String pattern, String timeZone, Locale locale) {
        return _parseDate(_dateFormat(pattern, TimeZone.getTimeZone(timeZone), locale), source);
    }

    public String uDate(Date source, String pattern, Locale locale) {
        return _dateFormat(pattern, TimeZone.getTimeZone(ZoneOffset.UTC), locale).format(source);
    }

    public Date toUDate(String source, String pattern, Locale locale) {
        return _parseDate(_dateFormat(pattern, TimeZone.getTimeZone(ZoneOffset.UTC), locale), source);
    }

    public String label(String label, Locale locale, String defaultLabel) {
        try {
            return ResourceBundle.getBundle(LABELBUNDLE, locale).getString(label);
        } catch (MissingResourceException e) {
            return defaultLabel;
        }
    }

    /**
     * @param offsetMillis the offset from UTC, rounded here to a quarter of an hour
     * @param country the country of the client (not used by this implementation)
     * @return a time zone of that fixed offset, null when no time zone is that far off (UTC-12 to UTC+14)
     */
    public TimeZone getTimezoneByOffset(int offsetMillis, Locale country) {
        int quarter = 15 * 60 * 1000;
        int rounded = Math.round((float) offsetMillis / quarter) * quarter;
        if (rounded < -12 * 60 * 60 * 1000 || rounded > 14 * 60 * 60 * 1000) {
            return null;
        }
        return TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(rounded / 1000));
    }

    public abstract String integer(Number source);

    public abstract String number(Number source);

    public abstract Long toInteger(String source);

    public abstract Number toNumber(String source);

    public abstract String time(Date source, String timeZone);

    public abstract String time(Date source, String pattern, String timeZone);

    public abstract Date toTime(String source, String timeZone);

    public abstract Date toTime(String source, String pattern, String timeZone);

    public abstract String uDate(Date source);

    public abstract String uDate(Date source, String pattern);

    public abstract Date toUDate(String source);

    public abstract Date toUDate(String source, String pattern);

    public abstract String label(String label);

    public abstract String label(String label, String defaultLabel);

    private static DateFormat _dateFormat(String pattern, TimeZone timeZone, Locale locale) {
        DateFormat format;
        if (pattern == null) {
            format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
        } else if (pattern.length() == 2 && STYLES.indexOf(pattern.charAt(0)) >= 0 && STYLES.indexOf(pattern.charAt(1)) >= 0) {
            int dateStyle = DATEFORMATSTYLES[STYLES.indexOf(pattern.charAt(0))];
            int timeStyle = DATEFORMATSTYLES[STYLES.indexOf(pattern.charAt(1))];
            if (timeStyle < 0) {
                format = DateFormat.getDateInstance(dateStyle, locale);
            } else if (dateStyle < 0) {
                format = DateFormat.getTimeInstance(timeStyle, locale);
            } else {
                format = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
            }
        } else {
            format = new SimpleDateFormat(pattern, locale);
        }
        format.setTimeZone(timeZone);
        return format;
    }

    private static Date _parseDate(DateFormat format, String source) {
        try {
            return format.parse(source);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + source, e);
        }
    }

    private static Number _parseNumber(NumberFormat format, String source) {
        try {
            return format.parse(source);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a number: " + source, e);
        }
    }
}
