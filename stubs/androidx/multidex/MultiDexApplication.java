// Stand-in for androidx.multidex's MultiDexApplication: a framework Application that calls the no-op MultiDex.install.
package androidx.multidex;

import android.app.Application;
import android.content.Context;

public class MultiDexApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
