// Stand-in for androidx.legacy's WakefulBroadcastReceiver: starts a service while holding a partial wake lock
// that is released by completeWakefulIntent or, at the latest, after 60 seconds.
package androidx.legacy.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "androidx.legacy.content.wakelockid";
    private static final long TIMEOUT_MS = 60 * 1000;

    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();
    private static int nextId = 1;

    /** Starts the service with an id extra and holds a partial wake lock for it; null if no service was found. */
    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (wakeLocks) {
            // Forget locks whose timeout has already released them.
            for (int i = wakeLocks.size() - 1; i >= 0; i--) {
                if (!wakeLocks.valueAt(i).isHeld()) {
                    wakeLocks.removeAt(i);
                }
            }
            int id = nextId;
            nextId = nextId == Integer.MAX_VALUE ? 1 : nextId + 1;

            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName component = context.startService(intent);
            if (component == null) {
                return null;
            }
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "wakeful:" + component.flattenToShortString());
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(TIMEOUT_MS);
            wakeLocks.put(id, wakeLock);
            return component;
        }
    }

    /** Releases the wake lock taken for this intent; false if the intent was not started by startWakefulService. */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.get(id);
            if (wakeLock != null) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                wakeLocks.remove(id);
            }
            return true;
        }
    }
}
