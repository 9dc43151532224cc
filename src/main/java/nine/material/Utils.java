/*
 * Static helpers grouped by job: short toasts and dialogs, lenient number parsing, usage tracking
 * with rate and upgrade prompts, time and date strings, conversions of stored preference values,
 * theme and colour lookup, and switching digits between ASCII and right-to-left forms. The usage
 * helpers in Action share the default SharedPreferences through three keys: the first-open time,
 * an open counter and the answer to the rate prompt. Pref.SystemTimeElapse writes the first-open
 * time the first time it is called, so the day count and the keep-install countdown both start
 * from whichever of them runs first. Nearly every method is stateless apart from those stored
 * values.
 */
package nine.material;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TypefaceSpan;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import nine.controller.R;
import nine.material.vending.StoreActivity;

public class Utils {

    public static final boolean WORLD = true;

    // Logging is disabled
    public static void Log(String msg) {
    }

    public static void Toast(Context context, String msg) {
        // Calls made off the main thread return without showing anything, so worker threads can
        // call this without a crash, but their message is lost.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) return;
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void ShowDialog(final Activity activity, int title, String message) {
        ShowDialog(activity, title, message, false);
    }

    public static void ShowDialog(final Activity activity, int title, String message, boolean exitOnDismiss) {
        // A null or finishing activity gets no dialog, because the builder needs a live window.
        if (activity == null || activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null);
        // With exitOnDismiss set, every way of closing the dialog finishes the activity, including
        // the OK button, back and an outside tap.
        if (exitOnDismiss)
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialog.dismiss();
                    ActivityCompat.finishAfterTransition(activity);
                }
            });
        builder.show();
    }

    // min and Max are inclusive
    public static int GetRandomInt(int min, int max) {
        Random r = new Random();
        // The range size is max - min + 1, so min 3 and max 5 give nextInt(3), which is 0..2, and
        // adding 3 gives 3..5; if max is below min, or the range overflows int, nextInt gets a
        // bound that is not positive and throws IllegalArgumentException.
        return r.nextInt((max - min) + 1) + min;
    }

    public static int ParseInt(String string, int defaultValue) {
        // Null, empty and unparsable text all give defaultValue, so callers never see a
        // NumberFormatException.
        if (string == null || string.isEmpty()) return defaultValue;
        try {
            return Integer.parseInt(string);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double ParseDouble(String string, double defaultValue) {
        if (string == null || string.isEmpty()) return defaultValue;
        try {
            return Double.parseDouble(string);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean IsCJKVtext(String text) {

        // Checks at most two code points, the first and the one at the middle char index, so mixed
        // text counts only if one of those is ideographic; a null text throws before the empty
        // check.
        if (Device.Below(Build.VERSION_CODES.KITKAT)) return false;
        if (text.isEmpty()) return false;
        if (Character.isIdeographic(text.codePointAt(0))) {
            return true;
        } else {
            int mid = text.length() / 2;
            // mid > 0 only when the text has at least two chars, for example "ab" gives mid 1; a
            // one-char string was already settled by the first check.
            return mid > 0 && mid < text.length() && Character.isIdeographic(text.codePointAt(mid));
        }
    }

    public static class Action {

        private static final String KEY_OPEN_COUNT = "sessionnum";
        private static final String KEY_FIRST_TIME = "first_open_time";
        private static final String KEY_RATE_ANSWER = "rate_answer";

        public static int GetUsageDayCount(SharedPreferences preferences) {
            // The first call finds no stored time, so the elapsed time is 0, the current time is
            // stored and the result is day 1; 50 hours after that it is 1 + 2 = 3.
            return (int) (1 + Pref.SystemTimeElapse(preferences, KEY_FIRST_TIME) / DateUtils.DAY_IN_MILLIS);
        }

        public static boolean ShowKeepInstallDialog(final Activity activity, int days) {
            // Time left in a trial of `days` days from the first open; calling this also stores
            // the first-open time if none exists yet.
            final long remaining = DateUtils.DAY_IN_MILLIS * days - Pref.SystemTimeElapse(PreferenceManager.getDefaultSharedPreferences(activity), KEY_FIRST_TIME);
            // Once the window has passed, the result is false and no dialog is shown.
            if (remaining < 0) {
                return false;
            }

            String app = activity.getString(R.string.app_name);
            // hours is the total number of whole hours left, not hours within a day, so 3 days
            // with nothing elapsed shows 72 hours; minutes is what remains after those hours, so
            // 22h15m gives 22 and 15.
            int hours = (int) TimeUnit.MILLISECONDS.toHours(remaining);
            int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(remaining) -
                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remaining)));

            new AlertDialog.Builder(activity)
                    .setTitle(R.string.premium)
                    .setMessage(activity.getString(R.string.keep_install_gift, app,
                            hours,
                            minutes))
                    .setPositiveButton(android.R.string.ok, null)
                    .setNeutralButton(R.string.open, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activity.startActivity(new Intent(activity, StoreActivity.class));
                        }
                    })
                    .show();

            return true;
        }

        public static boolean SaveUseCount(SharedPreferences preferences) {

            int day = GetUsageDayCount(preferences);
            // Each call counts as one open and writes the count back at once.
            int open = preferences.getInt(KEY_OPEN_COUNT, 0) + 1;
            preferences.edit().putInt(KEY_OPEN_COUNT, open).apply();

            Log("UseCount day:" + day + " open:" + open);
            // Prompts only while no answer is stored, from the third usage day onward, and on
            // every ninth open: day 4 with open 18 gives true and open 19 gives false. Choosing
            // Later stores nothing, so the prompt comes back at the next multiple of nine.
            return preferences.getInt(KEY_RATE_ANSWER, 0) == 0
                    && day >= 3
                    && open % 9 == 0;
        }

        public static int GetUseCount(SharedPreferences preferences) {
            return preferences.getInt(KEY_OPEN_COUNT, 0);
        }

        public static boolean ShowRateDialog(final Activity activity) {
            if (activity == null || activity.isFinishing()) return false;
            // Without a connection the store page cannot load, so the prompt is skipped and false
            // returned.
            if (!Device.IsConnectInternet(activity, false)) return false;
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Rate stores 1 and No stores 2, and either ends SaveUseCount prompting; Later
                    // stores nothing. Every button finishes the activity after closing the dialog.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            OpenPlayStorePkg(activity, activity.getPackageName());
                            preferences.edit().putInt(KEY_RATE_ANSWER, 1).apply();
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            preferences.edit().putInt(KEY_RATE_ANSWER, 2).apply();
                            break;
                    }
                    dialog.dismiss();
                    activity.finish();
                }
            };

            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.rate_this_app)
                    .setMessage(R.string.msg_rate).setCancelable(false)
                    .setPositiveButton(R.string.rate, listener)
                    .setNegativeButton(R.string.later, listener)
                    .setNeutralButton(R.string.no, listener)
                    .create();


            // The buttons are coloured in onShow because that is when the dialog's button views
            // exist; Later and No get the secondary text colour of the current theme, while Rate
            // keeps its default colour.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    boolean dark = Resource.IsDarkTheme(activity);
                    int color = Resource.GetColorText2nd(activity, dark, false);
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(color);
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
                }
            });

            dialog.show();

            return true;

        }

        public static boolean ShowUpgradeDialog(final Context context) {
            // Premium users get no dialog and the method returns false; the caller can use the
            // return value to know whether a dialog appeared.
            if (StoreActivity.PremiumUserLvl(context))
                return false;

            new AlertDialog.Builder(context)
                    .setTitle(R.string.premium)
                    .setMessage("Upgrade to premium for more.")
                    .setNeutralButton(R.string.premium, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context.startActivity(new Intent(context, StoreActivity.class));
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();

            return true;
        }

        public static void OpenPlayStorePkg(Context context, String pkg) {
            OpenPlayStoreUrl(context, "https://play.google.com/store/apps/details?id=" + pkg);
        }

        public static void OpenPlayStoreUrl(Context context, String url) {
            // When Device.FirebaseTestLab reports true, nothing is launched.
            if (Device.FirebaseTestLab(context)) return;
            Intent goMarket = new Intent(Intent.ACTION_VIEW);
            goMarket.setData(Uri.parse(url));
            // Restricting the intent to the store app's package means a device without that app
            // throws at launch, and StartActivity turns that into a toast.
            goMarket.setPackage("com.android.vending");
            StartActivity(context, goMarket);
        }

        public static void OpenLink(Context context, String url) {
            // Unlike OpenPlayStoreUrl, no package is set, so any app that can view the URL may
            // handle it.
            if (Device.FirebaseTestLab(context)) return;
            Intent openLink = new Intent(Intent.ACTION_VIEW);
            openLink.setData(Uri.parse(url));
            StartActivity(context, openLink);
        }

        public static void StartActivity(Context context, Intent i) {
            try {
                context.startActivity(i);
            } catch (Exception e) {
                Toast(context, context.getString(R.string.not_available));
            }
        }
    }

    public static class Time {

        public static String Log(long milis) {
            // Fixed day/month/year pattern with seconds and an AM/PM marker, whatever the locale.
            return DateFormat.format("d/M/yyyy h:mm:ss a", milis).toString();
        }

        public static String FromMilis(Context context, long milis) {
            return FromMilis(context, null, milis, true);
        }

        public static String FromMilis(Context context, SharedPreferences sp, long milis) {
            return FromMilis(context, sp, milis, true);
        }

        public static String FromMilis(Context context, SharedPreferences sp, long milis, boolean is12h) {
            boolean time24 = Device.TimeFormat24H(context, sp);
            // The device 24-hour setting wins; a 12-hour result with a marker is produced only
            // when the device is not in 24-hour mode and the caller asks for it, and otherwise the
            // bare "h:mm" form is used.
            is12h = !time24 && is12h;

            String format;
            if (time24)
                format = "kk:mm";
            else if (is12h)
                format = "h:mm a";
            else
                format = "h:mm";

            if (is12h) {
                try {
                    // getBestDateTimePattern exists only from API 18, so older releases get
                    // DateUtils time formatting instead; if either call throws, the "h:mm a"
                    // pattern chosen above is kept.
                    if (Device.Below(Build.VERSION_CODES.JELLY_BEAN_MR2))
                        return DateUtils.formatDateTime(context, milis, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
                    else
                        format = DateFormat.getBestDateTimePattern(Locale.getDefault(), "hma");
                } catch (Exception e) {
                }
            }
            return DateFormat.format(format, milis).toString();

        }

        public static CharSequence GetKmsFormat(int size) {

            // Builds a fixed sample pattern, not a formatted time, with hours and minutes in a
            // thin face and seconds thin and resized.
            boolean rtl = Device.IsRTL();

            String fullpattern = rtl ? "ss mm k" : "k mm ss";

            // Left to right, "k mm ss" gives k=0, m=2, s=5, so the thin span covers 0..4 ("k mm")
            // and the seconds span covers 5..7.
            int h1 = fullpattern.indexOf('k');
            int min = fullpattern.indexOf('m');
            int sec = fullpattern.indexOf('s');

            int first = rtl ? min : h1;
            // Right to left, "ss mm k" gives s=0, m=3, k=6, so first=3 and last=7 cover "mm k",
            // and the seconds span covers 0..2.
            int last = rtl ? h1 + 1 : min + 2;

            try {

                Spannable s = new SpannableString(fullpattern);
                s.setSpan(new TypefaceSpan("sans-serif-thin"), first, last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.setSpan(new TypefaceSpan("sans-serif-thin"), sec, sec + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // AbsoluteSizeSpan with one argument takes the size in pixels.
                s.setSpan(new AbsoluteSizeSpan(size), sec, sec + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return s;
            } catch (Exception e) {
                // If a span cannot be applied, the unstyled pattern is returned so the caller
                // still gets text.
                return fullpattern;
            }
        }

        public static CharSequence Get12hFormat(int size) {

            // Starts from the locale's short time pattern in lower case, so "HH" becomes "hh" and
            // then a single "h" below; a pattern without a marker gets " a" appended.
            String fullpattern = ((SimpleDateFormat) SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)).toLocalizedPattern().toLowerCase(Locale.ENGLISH);
            if (!fullpattern.contains("a"))
                fullpattern = fullpattern + " a";
            if (fullpattern.contains("hh"))
                fullpattern = fullpattern.replace("hh", "h");
            int h1 = fullpattern.indexOf('h');
            int min = fullpattern.indexOf('m');

            // A missing hour letter counts as index 0, and a missing minute letter as 2, so the
            // hour-minute span is still 0..4.
            h1 = h1 >= 0 ? h1 : 0;
            min = min >= 0 ? min : 2;

            int a1A = fullpattern.indexOf('a');
            a1A = a1A >= 0 ? a1A : fullpattern.length() - 1;

            // When the marker follows the hour, the span starts one char earlier to take in the
            // space before it: "h:mm a" gives a=5, so 4..6 covers " a". When it comes first, as in
            // "a h:mm", the span runs from the marker to the hour letter, 0..2.
            int firstA = a1A < h1 ? a1A : a1A - 1;
            int lastA = a1A < h1 ? h1 : fullpattern.length();

            try {

                Spannable s = new SpannableString(fullpattern);
                // The hour-minute span ends two chars after the first minute letter, covering
                // "mm".
                s.setSpan(new TypefaceSpan("sans-serif-thin"), h1, min + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.setSpan(new TypefaceSpan("sans-serif-thin"), firstA, lastA, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.setSpan(new AbsoluteSizeSpan(size), firstA, lastA, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return s;
            } catch (Exception e) {
                return fullpattern;
            }
        }
    }

    public static class Date {

        public static String FromMilis(Context context, long milis, boolean showYear) {
            // Abbreviated date with weekday; the year is added only when asked for, and DateUtils
            // applies the locale's order.
            int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY;
            if (showYear) flags |= DateUtils.FORMAT_SHOW_YEAR;
            return DateUtils.formatDateTime(context, milis, flags);
        }

        public static String TimeFromMilis(long milis) {
            // Fixed day/month/year pattern in 12-hour form with a marker but no seconds.
            return DateFormat.format("d/M/yyyy h:mm a", milis).toString();
        }

        public static String TimeFromMilis(Context context, SharedPreferences sharedPreferences, long milis) {
            // Date, year and time together in abbreviated form, all laid out by DateUtils for the
            // current locale.
            int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME;
            return DateUtils.formatDateTime(context, milis, flags);

        }
    }

    public static class Pref {

        public static long SystemTimeElapse(SharedPreferences prefs, String key) {
            long cur = System.currentTimeMillis();
            // A missing key reads as now, so the first call gives 0 and stores the current time as
            // the start.
            long elapse = cur - prefs.getLong(key, cur);
            // A stored time in the future, for example after the clock was set back, makes elapse
            // zero or negative; the start is then reset to now, but this call still returns that
            // value.
            if (elapse <= 0 || !prefs.contains(key))
                prefs.edit().putLong(key, cur).apply();
            return elapse;
        }

        public static int StringToIntValue(SharedPreferences preferences, String Key, int defaultVal) {
            // Suits preferences kept as strings. A missing key parses the default's own text, and
            // a stored value that cannot be parsed also gives defaultVal.
            return ParseInt(preferences.getString(Key, String.valueOf(defaultVal)), defaultVal);
        }

        public static double StringToDoubleValue(SharedPreferences preferences, String Key, float defaultVal) {
            // A missing key parses the float's string form, so 0.5f gives 0.5; a bad stored value
            // returns the float widened to double.
            return ParseDouble(preferences.getString(Key, String.valueOf(defaultVal)), defaultVal);
        }

        public static void SetMultiSelectListPrefSummary(MultiSelectListPreference pref, Set<String> newValue) {
            // Values are sorted as strings, so "10" comes before "2"; each is turned into its
            // entry label by position, and an empty set leaves an empty summary.
            List<String> sorted = new ArrayList<>(newValue);
            Collections.sort(sorted);
            StringBuilder b = new StringBuilder();

            for (String m : sorted) {
                if (b.length() != 0) b.append(", ");
                int index = pref.findIndexOfValue(m);
                if (index > -1 && index < pref.getEntries().length)
                    b.append(pref.getEntries()[index]);
            }

            pref.setSummary(b);
        }

        public static int[] StringSetToIntArrayValue(Context context, SharedPreferences sharedPreferences, String key, int Default) {
            // When the key is missing, the default comes from the string array resource; a set
            // cannot hold duplicates.
            Set<String> set = sharedPreferences.getStringSet(key, GetDefaultSet(context, Default));
            List<String> values = new ArrayList<>(set);
            // Sorting is by string, so {"2","10"} gives [10, 2], not numeric order; values that
            // cannot be parsed become 0.
            Collections.sort(values);
            int size = values.size();
            int[] ints = new int[size];
            for (int i = 0; i < size; i++) {
                ints[i] = ParseInt(values.get(i), 0);
            }

            return ints;
        }

        static Set<String> GetDefaultSet(Context context, int arrayID) {
            String[] strings = context.getResources().getStringArray(arrayID);
            // Duplicate entries in the resource array collapse into one.
            return new HashSet<>(Arrays.asList(strings));
        }

        /*
        - Two functions to maintain history in shared prefrence :
        - 1. Read History from sharedPref
        - 2. Add or delete items and write it to sharedPref
         */

        public static List<String> GetStringList(SharedPreferences sharedPreferences, String key) {
            // Entries are stored as "millis,text". Sorting the strings puts them in time order
            // while the millisecond counts have the same number of digits.
            List<String> hist = new ArrayList<>();
            Set<String> set = sharedPreferences.getStringSet(key, new HashSet<String>());
            List<String> sorted = new ArrayList<>(set);
            Collections.sort(sorted);
            for (String temp : sorted) {
                // Everything before the first comma is dropped and the rest is joined back with
                // commas, so "123,a,b" gives "a,b". An entry with no comma gives an empty string,
                // and split also drops trailing empty pieces, so "123,a," gives "a".
                String[] split = temp.split(",");
                StringBuilder s = new StringBuilder();
                if (split.length > 1) {
                    for (int j = 1; j < split.length; j++) {
                        s.append(split[j]);
                        if (j < split.length - 1) {
                            s.append(",");
                        }
                    }
                }
                hist.add(s.toString());
            }
            return hist;
        }

        public static void SaveStringList(SharedPreferences sharedPreferences, String key, String text, int limit) {
            // The current time is put in front so each save is a distinct set member, even when
            // the same text was saved before.
            text = System.currentTimeMillis() + "," + text;
            Set<String> stringSet = sharedPreferences.getStringSet(key, new HashSet<String>());
            List<String> sorted = new ArrayList<>(stringSet);
            Collections.sort(sorted);
            sorted.add(text);
            // Oldest entries come off the front after sorting until limit is met; a limit of 0 or
            // less leaves the stored set empty.
            while (sorted.size() > limit) {
                sorted.remove(0);
            }
            // The HashSet loses the order, and GetStringList sorts again when it reads.
            Set<String> hashSet = new HashSet<>(sorted);
            sharedPreferences.edit().putStringSet(key, hashSet).apply();
        }

        public static int[] MultiIntValues(Context c, SharedPreferences sharedPreferences, String MultiPreferenceKey, int Default) {

            // Same as StringSetToIntArrayValue: sorted as strings, then parsed, with 0 for any
            // value that cannot be parsed.
            Set<String> set = sharedPreferences.getStringSet(MultiPreferenceKey, GetDefaultSet(c, Default));
            List<String> values = new ArrayList<>(set);
            Collections.sort(values);
            int size = values.size();
            int[] ints = new int[size];
            for (int i = 0; i < size; i++) {
                ints[i] = ParseInt(values.get(i), 0);
            }
            return ints;
        }

        public static boolean[] MultiBooleanValues(Context context, SharedPreferences prefs, String key, int Default) {
            Set<String> def = GetDefaultSet(context, Default);
            Set<String> set = prefs.getStringSet(key, def);
            // The array length is the size of the default resource set, not the stored set; each
            // stored value is read as a position, so a default of 7 items and a stored {"0","3"}
            // give true at 0 and 3, and values that cannot be parsed or are out of range are
            // skipped.
            int size = def.size();
            boolean[] a = new boolean[size];
            int index;
            for (String value : set) {
                index = ParseInt(value, -1);
                if (index > -1 && index < size)
                    a[index] = true;
            }
            return a;
        }

    }

    public static class Resource {

        public static final String KEY_DARK_THEME = "dark_theme";
        final static boolean DEF_DARK_THEME = false;

        public static boolean IsDarkTheme(Context context) {
            // Reads the default preferences each time, so a changed setting takes effect the next
            // time an activity applies its theme.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DARK_THEME, DEF_DARK_THEME);
        }

        public static void SetTheme(Activity activity) {
            boolean dark = IsDarkTheme(activity);
            // Like the two variants below, this must run before the activity inflates its views,
            // or those views keep the old theme.
            activity.setTheme(dark ? R.style.AppTheme : R.style.AppTheme_Light);
        }

        public static void SetThemeFullscreen(Activity activity) {
            boolean dark = IsDarkTheme(activity);
            activity.setTheme(dark ? R.style.FullscreenTheme : R.style.FullscreenTheme_Light);
        }

        public static void SetThemeDialog(Activity activity) {
            boolean dark = IsDarkTheme(activity);
            activity.setTheme(dark ? R.style.DialogThemeCompat : R.style.DialogThemeCompat_Light);
        }

        public static int GetColor(Context context, int id) {
            return ContextCompat.getColor(context, id);
        }


        public static int GetColorText(Context context, boolean darkTheme, boolean invert) {
            // Without invert, a dark theme gets the Light colour, so text stays light on a dark
            // background; invert swaps the pair. The three getters below follow the same rule.
            return GetColor(context, invert ? (darkTheme ? R.color.DarkText : R.color.LightText) :
                    (darkTheme ? R.color.LightText : R.color.DarkText));
        }

        public static int GetColorText2nd(Context context, boolean darkTheme, boolean invert) {
            return GetColor(context, invert ? (darkTheme ? R.color.DarkTextSecondary : R.color.LightTextSecondary) :
                    (darkTheme ? R.color.LightTextSecondary : R.color.DarkTextSecondary));
        }

        public static int GetColorIcon(Context context, boolean darkTheme, boolean invert) {
            return GetColor(context, invert ? (darkTheme ? R.color.DarkIcon : R.color.LightIcon) :
                    (darkTheme ? R.color.LightIcon : R.color.DarkIcon));
        }

        public static int GetColorHint(Context context, boolean darkTheme, boolean invert) {
            return GetColor(context, invert ? (darkTheme ? R.color.DarkHint : R.color.LightHint) :
                    (darkTheme ? R.color.LightHint : R.color.DarkHint));
        }

        public static int[] GetIdArray(Context context, int id) {
            // Each entry gives the resource id it refers to, or 0 if it is not a reference; the
            // typed array is recycled once read, so it must not be used afterwards.
            TypedArray typedArray = context.getResources().obtainTypedArray(id);
            int length = typedArray.length();
            int[] intArray = new int[length];

            for (int i = 0; i < length; i++) {
                intArray[i] = typedArray.getResourceId(i, 0);
            }
            typedArray.recycle();

            return intArray;
        }

        public static String Number(String text) {
            // Commas are always switched to the alternate form first; the left-to-right branch
            // below switches them back.
            text = text.replace(",", "\u060c");
            // In right-to-left locales, ASCII digits become the digit forms listed below. Persian
            // uses its own forms for 4, 5 and 6 and shares the rest. Other locales map both digit
            // sets and the comma back to ASCII.
            if (Device.IsRTL()) {
                // Comparing against Locale("fa").getLanguage() means the language code is matched
                // the way Locale itself normalizes it.
                if (Locale.getDefault().getLanguage().equals(new Locale("fa").getLanguage())) {
                    text = text.replace("4", "\u06f4");
                    text = text.replace("5", "\u06f5");
                    text = text.replace("6", "\u06f6");

                } else {
                    text = text.replace("4", "\u0664");
                    text = text.replace("5", "\u0665");
                    text = text.replace("6", "\u0666");

                }
                text = text.replace("1", "\u0661");
                text = text.replace("2", "\u0662");
                text = text.replace("3", "\u0663");
                text = text.replace("7", "\u0667");
                text = text.replace("8", "\u0668");
                text = text.replace("9", "\u0669");
                text = text.replace("0", "\u0660");

            } else {
                // Digits from either set, and the alternate comma, are turned back to ASCII, so
                // the method can undo its own output after the locale changes.
                text = text.replace("\u060c", ",");
                text = text.replace("\u0661", "1");
                text = text.replace("\u0662", "2");
                text = text.replace("\u0663", "3");

                text = text.replace("\u06f4", "4");
                text = text.replace("\u06f5", "5");
                text = text.replace("\u06f6", "6");

                text = text.replace("\u0664", "4");
                text = text.replace("\u0665", "5");
                text = text.replace("\u0666", "6");

                text = text.replace("\u0667", "7");
                text = text.replace("\u0668", "8");
                text = text.replace("\u0669", "9");
                text = text.replace("\u0660", "0");

            }
            return text;
        }
    }
}
