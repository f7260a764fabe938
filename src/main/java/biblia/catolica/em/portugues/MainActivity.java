/*
 * At creation, fetches the shared BibleDatabase for the application context and starts its
 * initialization; nothing else runs here.
 */
package biblia.catolica.em.portugues;

import android.app.Activity;
import android.os.Bundle;

import storage.BibleDatabase;

/**
 * The launcher activity: starts the storage layer.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BibleDatabase.getInstance(getApplicationContext()).initialize();
    }
}
