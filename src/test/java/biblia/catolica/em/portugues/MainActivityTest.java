/*
 * Robolectric tests of app startup, plus static helpers that BibleDatabaseTest reuses. startApp
 * imitates a new process: it clears the database's static instance and the ready flag, creates
 * MainActivity, then polls AppState.databaseReady. Between polls it idles the main looper so that
 * tasks posted to it can run. The tests check two things: a first start leaves a bible.db file and
 * sets three preferences, and a later start is ready as soon as creation returns.
 */
package biblia.catolica.em.portugues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import biblia.catolica.em.portugues.util.AppUtils;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.BibleDatabase;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as a new process would, and waits until its database is ready. */
    public static BibleDatabase startApp() throws Exception {
        launch();
        // Polls at most 500 times at 10 ms each, about five seconds, before the assertion below
        // fails.
        for (int i = 0; i < 500 && !AppState.databaseReady; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(AppState.databaseReady);
        return BibleDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void launch() throws Exception {
        // Sets the private static field to null by reflection so that no BibleDatabase object
        // carries over from an earlier launch or test.
        Field instance = BibleDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppState.databaseReady = false;
        Robolectric.buildActivity(MainActivity.class).create();
    }

    public static SharedPreferences preferences() {
        return AppUtils.INSTANCE.getPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstStartCopiesTheBundledDatabase() throws Exception {
        startApp().close();
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("bible.db").isFile());
        assertTrue(preferences().getBoolean("isUpgraded", false));
        assertTrue(preferences().getBoolean("mangusAbatido", false));
        assertEquals(3, preferences().getInt("bookTotal", 0));
    }

    @Test
    public void laterStartIsReadyAtOnce() throws Exception {
        startApp().close();
        // The flag is cleared here so that the relaunch below must set it again.
        preferences().edit().putBoolean("mangusAbatido", false).apply();
        launch();
        // There is no polling here: on this start the flag must already be true when create
        // returns.
        assertTrue(AppState.databaseReady);
        assertTrue(preferences().getBoolean("mangusAbatido", false));
    }
}
