package ir.selnora.selnora.core;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.format.DateUtils;
import android.widget.EditText;

import androidx.core.content.res.ResourcesCompat;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import ir.selnora.selnora.R;
import ir.selnora.selnora.ui.LaunchActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers: translations through Cache.context, fonts, date and number formatting, and the
 * phone number and user id forms. A phone number is kept as "<country code> <number>", and a user
 * id is the instance id followed by that phone number.
 */
public class Utility {

    public static final int SHORT_DATETIME = 0;
    public static final int LONG_DATETIME = 1;
    public static final int SHORT_TIME = 2;

    public static String getTrans(int resId) {
        return Cache.context.getResources().getString(resId);
    }

    public static String getTransWithParams(int resId, Object... args) {
        return Cache.context.getResources().getString(resId, args);
    }

    /**
     * The help address's host, e.g. "example.com" for "https://example.com/".
     */
    public static String getDomainName() {
        String host = Uri.parse(Cache.HELP_ADDRESS).getHost();
        return host == null ? Cache.HELP_ADDRESS : host;
    }

    public static int getFont() {
        return R.font.main;
    }

    /**
     * Replaces one of Typeface's static default faces with the given font resource, so views that
     * use that face show the app font. Faces the platform keeps final stay as they are.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, int fontRes) {
        try {
            Typeface typeface = ResourcesCompat.getFont(context, fontRes);
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Date and time of an epoch-seconds value; Solar Hijri when the language is fa.
     */
    public static String formatDateTime(int type, long epochSeconds) {
        PersianCalendar c = new PersianCalendar(epochSeconds * 1000);
        String time = type == LONG_DATETIME
                ? String.format(Locale.US, "%02d:%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND))
                : String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        if (type == SHORT_TIME)
            return time;
        String date = Cache.getLanguage().equals("fa")
                ? String.format(Locale.US, "%04d/%02d/%02d", c.getPersianYear(), c.getPersianMonth(), c.getPersianDay())
                : String.format(Locale.US, "%04d/%02d/%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        return date + " " + time;
    }

    /**
     * How long ago a time lies that is the given number of seconds in the past, e.g. "5 minutes ago".
     */
    public static String formatRelativeString(long seconds) {
        long now = System.currentTimeMillis();
        return DateUtils.getRelativeTimeSpanString(now - seconds * 1000, now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * A duration in seconds, given as text, as h:mm:ss or mm:ss.
     */
    public static String formatDuration(String seconds) {
        return DateUtils.formatElapsedTime((long) Double.parseDouble(seconds));
    }

    /**
     * Keeps the two leading digits and rounds the rest away: 1234 gives 1200, 87 stays 87.
     */
    public static long findMeaningfulNumber(long number) {
        long unit = 1;
        while (Math.abs(number) / unit >= 100)
            unit *= 10;
        return Math.round((double) number / unit) * unit;
    }

    public static long getTimeInSeconds(Calendar calendar) {
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * The non-empty lines of a raw text resource.
     */
    public static List<String> fileToList(int rawRes) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Cache.context.getResources().openRawResource(rawRes), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null)
                if (!line.trim().isEmpty())
                    lines.add(line.trim());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    /**
     * Puts the country code of the spinner's country into codeField ("+98") and its sample
     * number into numberField's hint.
     */
    public static void fillPhoneNumber(int countryIndex, EditText codeField, EditText numberField) {
        if (countryIndex < 0 || countryIndex >= Cache.codesList.size())
            return;
        codeField.setText("+" + Cache.codesList.get(countryIndex));
        numberField.setHint(Cache.hintsList.get(countryIndex));
    }

    /**
     * "<code> <number>" with the plus, spaces and the number's leading zeros taken away:
     * ("+98", "09121234567") gives "98 9121234567".
     */
    public static String normalizePhoneNumber(String code, String number) {
        String c = code.replaceAll("[^0-9]", "");
        String n = number.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
        return c + " " + n;
    }

    public static boolean isPhoneNumberValid(String phone) {
        return phone.matches("[1-9][0-9]{0,2} [1-9][0-9]{6,11}");
    }

    public static String normalizeUserid(String instanceId, String phone) {
        return instanceId + phone;
    }

    /**
     * The user id without the instance prefix, which is what the user knows: the phone number.
     */
    public static String removeInstance(String userid) {
        if (userid != null && !Cache.INSTANCE.isEmpty() && userid.startsWith(Cache.INSTANCE))
            return userid.substring(Cache.INSTANCE.length());
        return userid;
    }

    public static void hideProgressLayout(Context context) {
        if (context instanceof LaunchActivity)
            ((LaunchActivity) context).hideProgressLayout();
    }
}
