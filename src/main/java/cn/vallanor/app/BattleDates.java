/*
 * Converts between millisecond instants and yyyy-MM-dd day strings, builds list labels for day
 * groups and times, and turns a range selection into half-open millisecond bounds. Range 0 means
 * no limit, 1 today, 2 the seven days ending today, and 3 a custom start and end day. bounds
 * validates these through parse, and grouped uses the same codes to decide whether rows carry day
 * headers.
 */
package cn.vallanor.app;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Date formatting and range helpers. */
final class BattleDates {
    static String day(long millis) { return day(millis, TimeZone.getDefault()); }

    static String day(long millis, TimeZone calendarZone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(calendarZone);
        return format.format(new Date(millis));
    }

    /**
     * Compares calendar days as formatted strings in the default zone, so today and yesterday
     * follow local midnight. Older days show month and day, plus the year when it differs from
     * now's year.
     */
    static String groupLabel(long millis, long now) {
        String itemDay = day(millis), today = day(now);
        if (itemDay.equals(today)) return "今天";
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(now);
        // Subtracting one calendar day rather than 24 hours keeps the yesterday check right across
        // daylight-saving changes.
        yesterday.add(Calendar.DATE, -1);
        if (itemDay.equals(day(yesterday.getTimeInMillis()))) return "昨天";
        String pattern = itemDay.substring(0, 4).equals(today.substring(0, 4))
                ? "M 月 d 日" : "yyyy 年 M 月 d 日";
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    static String timeLabel(long millis, boolean grouped, long now) {
        // Grouped rows only need hour and minute because the day appears in the group header;
        // otherwise the year is added only for another year.
        String pattern = grouped ? "HH:mm"
                : day(millis).substring(0, 4).equals(day(now).substring(0, 4))
                ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm";
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    static boolean grouped(int range, String start, String end) {
        // Day headers are off for today alone and for a custom range whose start and end are the
        // same day, and on for every other range.
        return range != 1 && (range != 3 || !start.equals(end));
    }

    static long parse(String value) { return parse(value, TimeZone.getDefault()); }

    private static long parse(String value, TimeZone calendarZone) {
        // The regex rejects other shapes first. The non-lenient parse then rejects values that fit
        // it but are not real dates, such as month 13, instead of rolling them over. The result is
        // midnight of that day in the given zone.
        if (value == null || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            throw new IllegalArgumentException("请选择有效日期");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setLenient(false);
        format.setTimeZone(calendarZone);
        try { return format.parse(value).getTime(); }
        catch (ParseException exception) {
            throw new IllegalArgumentException("请选择有效日期");
        }
    }

    /**
     * Start is inclusive and end is exclusive; sentinel bounds are sent as 0.
     */
    static String cloudParameters(long start, long endExclusive) {
        return "&start_ms=" + (start == Long.MIN_VALUE ? 0 : start)
                + "&end_exclusive_ms=" + (endExclusive == Long.MAX_VALUE ? 0 : endExclusive);
    }

    static long[] bounds(int range, String start, String end, long now) {
        return bounds(range, start, end, now, TimeZone.getDefault());
    }

    /** Computes the day bounds in the given time zone. */
    static long[] bounds(int range, String start, String end, long now, TimeZone calendarZone) {
        if (range < 0 || range > 3) throw new IllegalArgumentException("日期范围无效");
        // Range 0 returns the extreme longs, which cloudParameters sends as 0.
        if (range == 0) return new long[]{Long.MIN_VALUE, Long.MAX_VALUE};
        Calendar startCalendar = Calendar.getInstance(calendarZone);
        startCalendar.setTimeInMillis(parse(range == 3 ? start : day(now, calendarZone),
                calendarZone));
        Calendar endCalendar = Calendar.getInstance(calendarZone);
        endCalendar.setTimeInMillis(parse(range == 3 ? end : day(now, calendarZone), calendarZone));
        // For range 2, start moves back six days from today, so with end today the span covers
        // seven whole days.
        if (range == 2) startCalendar.add(Calendar.DATE, -6);
        if (startCalendar.after(endCalendar)) {
            throw new IllegalArgumentException("开始日期不能晚于结束日期");
        }
        // Comparing against today's midnight allows any end day up to and including today.
        if (endCalendar.getTimeInMillis() > parse(day(now, calendarZone), calendarZone)) {
            throw new IllegalArgumentException("结束日期不能晚于今天");
        }
        // End moves to the next midnight so the bound is exclusive; Calendar days rather than a
        // fixed 86400000 keep it correct on days of 23 or 25 hours.
        endCalendar.add(Calendar.DATE, 1);
        return new long[]{startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis()};
    }
}
