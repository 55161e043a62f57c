/*
 * Holds a validated sync schedule, either a fixed interval from INTERVALS or a daily time, and
 * computes the next run time and a display label.
 */
package cn.vallanor.app;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;

final class SyncPlan {
    static final int[] INTERVALS = {15, 30, 60, 120, 360, 720};

    final boolean daily;
    final int minutes;
    final int hour;
    final int minute;

    /**
     * minutes must be one of INTERVALS even for daily plans, and hour and minute are checked even
     * though interval plans ignore them.
     */
    SyncPlan(boolean daily, int minutes, int hour, int minute) {
        boolean knownInterval = false;
        for (int value : INTERVALS) knownInterval |= value == minutes;
        if (!knownInterval || hour < 0 || hour > 23 || minute < 0 || minute > 59)
            throw new IllegalArgumentException("同步计划无效");
        this.daily = daily;
        this.minutes = minutes;
        this.hour = hour;
        this.minute = minute;
    }

    /**
     * Interval plans add minutes to the last run and throw on long overflow. Daily plans use
     * today's hour:minute in zone if it is strictly after the last run, otherwise tomorrow's. For
     * example, with a 09:00 plan, a last run at 08:30 gives 09:00 today and a last run at 09:00
     * gives 09:00 tomorrow.
     */
    long nextAfter(long lastRunMillis, ZoneId zone) {
        if (!daily) return Math.addExact(lastRunMillis, (long) minutes * 60_000L);
        ZonedDateTime last = Instant.ofEpochMilli(lastRunMillis).atZone(zone);
        ZonedDateTime todayRun = last.toLocalDate()
                .atTime(hour, minute).atZone(zone);
        ZonedDateTime next = todayRun.toInstant().isAfter(last.toInstant())
                ? todayRun
                : last.toLocalDate().plusDays(1)
                .atTime(hour, minute).atZone(zone);
        return next.toInstant().toEpochMilli();
    }

    /**
     * Intervals of 60 minutes or more show as hours, and every such value in INTERVALS divides
     * evenly by 60.
     */
    String label() {
        if (daily) return String.format(Locale.CHINA, "每天 %02d:%02d", hour, minute);
        if (minutes < 60) return "每隔 " + minutes + " 分钟";
        return "每隔 " + minutes / 60 + " 小时";
    }
}
