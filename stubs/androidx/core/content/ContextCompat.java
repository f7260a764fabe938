// Stand-in for androidx.core's ContextCompat, which no registry reached here serves: only the
// member that this project calls, answered by the platform's own Context.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        // Unlike androidx, there is no fallback below API 23.
        return context.getColor(id);
    }
}
