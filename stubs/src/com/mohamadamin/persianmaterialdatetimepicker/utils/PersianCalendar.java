// Stand-in for the Persian date-time picker's PersianCalendar (not served here): a GregorianCalendar
// that also reads and sets its date in the Solar Hijri calendar. Months are 1 (Farvardin) to 12
// (Esfand); leap years follow the 33-year cycle.
package com.mohamadamin.persianmaterialdatetimepicker.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class PersianCalendar extends GregorianCalendar {
    private static final String[] MONTH_NAMES = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
    /** 1 Farvardin 1403 fell on 20 March 2024. */
    private static final int ANCHOR_YEAR = 1403;
    private static final long ANCHOR_DAY = epochDay(2024, Calendar.MARCH, 20);

    public PersianCalendar() {
        super();
    }

    public PersianCalendar(long millis) {
        super();
        setTimeInMillis(millis);
    }

    private static long epochDay(int year, int month, int day) {
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(year, month, day);
        return Math.floorDiv(utc.getTimeInMillis(), 86400000L);
    }

    public static boolean isLeap(int persianYear) {
        int r = Math.floorMod(persianYear, 33);
        return r == 1 || r == 5 || r == 9 || r == 13 || r == 17 || r == 22 || r == 26 || r == 30;
    }

    private static int yearLength(int persianYear) {
        return isLeap(persianYear) ? 366 : 365;
    }

    /** {year, month 1-12, day} of this calendar's date. */
    private int[] persian() {
        long days = epochDay(get(YEAR), get(MONTH), get(DAY_OF_MONTH)) - ANCHOR_DAY;
        int year = ANCHOR_YEAR;
        while (days < 0)
            days += yearLength(--year);
        while (days >= yearLength(year))
            days -= yearLength(year++);
        int month = 1;
        for (int length = 31; days >= length; length = month <= 6 ? 31 : 30) {
            days -= length;
            month++;
        }
        return new int[]{year, month, (int) days + 1};
    }

    public int getPersianYear() { return persian()[0]; }
    public int getPersianMonth() { return persian()[1]; }
    public int getPersianDay() { return persian()[2]; }

    public String getPersianMonthName() {
        return MONTH_NAMES[getPersianMonth() - 1];
    }

    public void setPersianDate(int year, int month, int day) {
        long days = 0;
        for (int y = ANCHOR_YEAR; y < year; y++)
            days += yearLength(y);
        for (int y = year; y < ANCHOR_YEAR; y++)
            days -= yearLength(y);
        days += (month - 1) * 31 - Math.max(0, month - 7) + day - 1;
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis((ANCHOR_DAY + days) * 86400000L);
        set(utc.get(YEAR), utc.get(MONTH), utc.get(DAY_OF_MONTH));
    }

    /**
     * Steps the Gregorian fields, so MONTH and YEAR move by Gregorian months and years, unlike the
     * library, which steps Solar Hijri months and years for those fields.
     */
    public void addPersianDate(int field, int amount) {
        add(field, amount);
    }

    /** The date and time as yyyy/MM/dd HH:mm in the Solar Hijri calendar. */
    public String getPersianShortDateTime() {
        int[] p = persian();
        return String.format(Locale.US, "%04d/%02d/%02d %02d:%02d", p[0], p[1], p[2], get(HOUR_OF_DAY), get(MINUTE));
    }
}
