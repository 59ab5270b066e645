// Stand-in for androidx.multidex's MultiDex: install is a no-op (the platform loads all dex files itself on API 21+).
package androidx.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
