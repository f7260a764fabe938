package biblia.catolica.em.portugues.util;

import android.content.Context;
import android.util.Log;

/**
 * Reports the app's events, errors among them, to the Android log.
 */
public class EventLogger {

    public static final EventLogger INSTANCE = new EventLogger();

    public void logEvent(Context context, String category, String action, String label) {
        // The category becomes the log tag, and every event is logged at warning level.
        Log.w(category, action + ": " + label);
    }
}
