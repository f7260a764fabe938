package biblia.catolica.em.portugues.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Helpers shared across the app. decodeText is a stand-in: the stored texts are hidden from
 * readers with AppState.textKey, and this project writes no decoder for them, so it hands the
 * stored text back as it is.
 */
public class AppUtils {

    public static final AppUtils INSTANCE = new AppUtils();

    /** The app's one private preferences file. */
    public SharedPreferences getPreferences(Context context) {
        // The file is named after the package, so every caller shares it; tests read keys such as
        // isUpgraded from it.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Turns a date stored as yyyy-MM-dd HH:mm:ss into dd/MM/yyyy HH:mm for display; text in any
     * other form is shown as it is.
     */
    public String formatDate(String date) {
        try {
            // A new formatter on each call, since SimpleDateFormat instances are not safe to share
            // between threads.
            SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // Seconds are dropped, and day and month swap places with the year.
            return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(stored.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    /** Stand-in: returns the stored text unchanged (see the note at the top). */
    public String decodeText(String text, String key) {
        return text;
    }
}
