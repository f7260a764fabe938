package biblia.catolica.em.portugues;

/**
 * State shared across the app for the life of the process.
 */
public class AppState {

    /** The key that every decodeText call passes; BibleDatabase sets it from the preferences. */
    public static String textKey;

    /** Turns true once the database has been copied or seeded and may be read. */
    public static boolean databaseReady;

    /** How many times BibleDatabase.getRandomBlessing has tried again for a blessing. */
    public static int blessingAttempts;
}
