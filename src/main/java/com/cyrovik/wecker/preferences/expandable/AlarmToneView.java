/*
 * Lets the user choose what sound each snooze slot of an alarm plays: a single audio file, a
 * MediaStore playlist, a system ringtone, an internet stream URL or mute. Each choice is stored
 * through PreferenceManager, keyed by alarm id and snooze. openPreferences builds a dialog whose
 * first row is a PlayMode spinner, and refreshAlarmToneView rebuilds the rows under it whenever a
 * value changes. File and ringtone pickers are started with request codes 1000+snooze and
 * 100+snooze, and their results come back through onActivityResult and onRequestPermissionsResult,
 * which decode the snooze and store the pick. copy and saveDefaultPref move the same keys between
 * snoozes, and from the defaults under alarm id -1 to this alarm.
 */
package com.cyrovik.wecker.preferences.expandable;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;
import com.cyrovik.wecker.preferences.PreferenceManager;
import com.cyrovik.wecker.preferences.ValueChangedListener;
import com.cyrovik.wecker.ui.SummaryTextView;
import com.cyrovik.wecker.ui.preference.CompoundButtonPreference;
import com.cyrovik.wecker.ui.preference.EditTextPreference;
import com.cyrovik.wecker.ui.preference.RadioPreference;
import com.cyrovik.wecker.ui.preference.SpinnerPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Sound settings view for one alarm. Each setting is read and written per snooze, so one alarm can
 * use a different sound for each snooze slot.
 */
public class AlarmToneView extends MultipleSnoozeView {
    /**
     * Tag for the debug logs written by the playlist query and the permission check.
     */
    private static final String TAG = "AlarmToneView";
    /**
     * Created anew by each openPreferences call and null before the first one. Child 0 is always
     * the PlayMode spinner, and refreshAlarmToneView replaces every child after it.
     */
    private LinearLayout contentView;

    /**
     * The key "musicExpertMode" given to the parent is the same key that saveDefaultPref sets to
     * false.
     */
    public AlarmToneView(Activity activity, Fragment fragment, android.app.Fragment frameworkFragment, int alarmId, PreferenceManager preferenceManager) {
        super(activity, fragment, frameworkFragment, alarmId, preferenceManager, "musicExpertMode", R.string.alarmTone, R.string.expertModeMusic);
    }

    /**
     * Rebuilds the mode-specific rows for one snooze. PlayMode defaults to DEFAULT_PLAY_MODE (system tone) here
     * and in every other read of it, so an unset alarm behaves as system tone.
     */
    private void refreshAlarmToneView(final int snooze) {
        // The early return below covers calls made before openPreferences has built the dialog; in
        // that case only the parent's views are refreshed.
        refreshViews();
        if (contentView == null) return;
        int mode = preferenceManager.getInt("PlayMode", Var.DEFAULT_PLAY_MODE, alarmId, snooze);
        // Keeps the spinner at index 0 and drops the old mode rows. With 4 children,
        // removeViews(1, 3) leaves only the spinner. PLAY_MODE_MUTE has no case below, so in mute
        // mode the spinner stands alone.
        contentView.removeViews(1, contentView.getChildCount() - 1);

        switch (mode) {
            case Var.PLAY_MODE_SONG: {
                // The summary shows the stored songTitle, or "nothing" if none is stored.
                SummaryTextView textView = new SummaryTextView(activity, activity.getString(R.string.song), getDisplayText(snooze));
                contentView.addView(textView);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setType("audio/*");
                        // From KitKat on, OPEN_DOCUMENT returns a document URI, for which getPath
                        // takes a persistable read grant. Older versions get a content URI that is
                        // resolved to a file path instead.
                        intent.setAction(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? Intent.ACTION_GET_CONTENT : Intent.ACTION_OPEN_DOCUMENT);
                        if (fragment != null) {
                            // Request code 1000+snooze, so snooze -1 sends 999. onActivityResult
                            // maps 999..1099 back to snooze -1..99. The first non-null host is
                            // used so that the result comes back to it.
                            fragment.startActivityForResult(Intent.createChooser(intent, "Select Audio file"), 1000 + snooze);
                        } else if (frameworkFragment != null) {
                            frameworkFragment.startActivityForResult(Intent.createChooser(intent, "Select Audio file"), 1000 + snooze);
                        } else {
                            activity.startActivityForResult(Intent.createChooser(intent, "Select Audio file"), 1000 + snooze);
                        }

                    }
                });
            }
            break;
            case Var.PLAY_MODE_PLAYLIST: {
                SummaryTextView textView = new SummaryTextView(activity, activity.getString(R.string.playlist), getDisplayText(snooze));
                contentView.addView(textView);
                textView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Reading MediaStore playlists needs storage access. Without it the
                        // permission is requested under 1000+snooze, and the user has to tap again
                        // after granting it.
                        if (!requestExternalStoragePermission(snooze)) return;
                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.choosePlaylist);
                        List<String> playlistNames = new ArrayList<>();
                        List<Integer> ids = new ArrayList<>();
                        final ContentResolver resolver = activity.getContentResolver();
                        // first, query the playlists
                        final String[] columns = {
                                MediaStore.Audio.Playlists.NAME,
                                MediaStore.Audio.Playlists._ID
                        };

                        Cursor cur = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, columns, null, null, null);
                        Log_.d(TAG, "Playlists uri:" + MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, activity);
                        // Rows with a null name are skipped for both lists together, so ids and playlistNames
                        // stay index-aligned. The dialog item index then selects the matching id
                        // and name.
                        while (cur != null && cur.moveToNext()) {

                            String playlist = cur.getString(cur.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                            if (playlist == null) continue;
                            int id = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Playlists._ID));
                            ids.add(id);
                            playlistNames.add(playlist);
                        }
                        if (cur != null)
                            cur.close();

                        // The arrays are final so the dialog listener can index them with the
                        // tapped item position.
                        final Integer[] playlistIds = ids.toArray(new Integer[ids.size()]);
                        final String[] playlist = playlistNames.toArray(new String[playlistNames.size()]);
                        builder.setItems(playlist, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // Stores the id and the name together. The row summary shows the
                                // name, and the refresh redraws it.
                                preferenceManager.setInt("PlaylistId", playlistIds[item], alarmId, snooze);
                                preferenceManager.setString("PlaylistName", playlist[item], alarmId, snooze);
                                refreshAlarmToneView(snooze);
                            }
                        });
                        builder.create().show();
                    }
                });
                // Options that apply only to playlist mode, shown under the playlist row.
                CompoundButtonPreference next = new CompoundButtonPreference(activity, "NextSongAfterSong", true, R.string.nextSongAfterSong, alarmId, preferenceManager, true);
                contentView.addView(next);
                RadioPreference playListPlayMode = new RadioPreference(activity, "playlistPlayMode", Var.DEFAULT_PLAYLIST_PLAY_MODE, R.array.playlistPlayModes, alarmId, preferenceManager);
                contentView.addView(playListPlayMode);
            }
            break;
            case Var.PLAY_MODE_RINGTONE: {
                SummaryTextView textView = new SummaryTextView(activity, activity.getString(R.string.systemtone), getDisplayText(snooze));
                contentView.addView(textView);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    /*
                     * Tell the system to open the Ringtone picker so the user can choose the ringtone
                     * that fits alarm.
                     */
                        try {
                            Intent pickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                            pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                            pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
                            // "ERROR" is the sentinel for no stored pickerIntent. In that case the
                            // picker is preselected on the system default alarm sound.
                            if (!preferenceManager.getString("RingtoneUri", "ERROR", alarmId, snooze).equals("ERROR")) {
                                pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(preferenceManager.getString("RingtoneUri", "ERROR", alarmId, snooze)));
                            } else {
                                pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_ALARM_ALERT_URI);
                            }
                            if (fragment != null) {
                                // Request code 100+snooze. onActivityResult accepts 99..199, so
                                // snooze -1 (code 99) through 99 (code 199) decode back.
                                fragment.startActivityForResult(pickerIntent, 100 + snooze);
                            } else if (frameworkFragment != null) {
                                frameworkFragment.startActivityForResult(pickerIntent, 100 + snooze);
                            } else {
                                activity.startActivityForResult(pickerIntent, 100 + snooze);
                            }
                        } catch (ActivityNotFoundException e) {
                            // Shown when no app on the device handles the ringtone picker intent.
                            Toast.makeText(activity, R.string.noring, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            break;
            case Var.PLAY_MODE_NETWORK_STREAM: {
                // The URL is stored per snooze, and its value is also the display text for stream
                // mode.
                final EditTextPreference url = new EditTextPreference(activity, "RadioUrl", "", R.string.url, alarmId, snooze, preferenceManager);
                contentView.addView(url.getView());
                CompoundButtonPreference nurWlan = new CompoundButtonPreference(activity, "NurWlan", true, R.string.onlyWifi, alarmId, preferenceManager);
                contentView.addView(nurWlan);
                // Both listeners rebuild the rows so that the summaries follow the edited values.
                nurWlan.setValueChangedListener(new ValueChangedListener() {
                    @Override
                    public void valueChanged(Object preference) {
                        refreshAlarmToneView(snooze);
                    }
                });
                url.setValueChangedListener(new ValueChangedListener() {
                    @Override
                    public void valueChanged(Object preference) {
                        refreshAlarmToneView(snooze);
                    }
                });

            }
            break;
        }
    }

    @Override
    protected String getSummaryString(int snooze) {
        // Builds "label: display text", for example "Playlist: Morning". Mute gives the mute label
        // followed by ": " and an empty text, because getDisplayText returns "" for mute. An
        // unknown mode gives just ": " plus "".
        String summary = "";
        int mode = preferenceManager.getInt("PlayMode", Var.DEFAULT_PLAY_MODE, alarmId, snooze);
        switch (mode) {
            case Var.PLAY_MODE_SONG:
                summary += activity.getString(R.string.song);
                break;
            case Var.PLAY_MODE_PLAYLIST:
                summary += activity.getString(R.string.playlist);
                break;
            case Var.PLAY_MODE_RINGTONE:
                summary += activity.getString(R.string.systemtone);
                break;
            case Var.PLAY_MODE_NETWORK_STREAM:
                summary += activity.getString(R.string.internetradio);
                break;
            case Var.PLAY_MODE_MUTE:
                summary += activity.getString(R.string.mute);
                break;
        }
        summary += ": " + getDisplayText(snooze);
        return summary;
    }

    @Override
    protected String getDisableString() {
        // Returns null and no disable text is supplied.
        return null;
    }

    @Override
    protected void openPreferences(final int snooze) {
        // Parallel arrays: strings[i] is the spinner label for values[i]. Their order must match,
        // or a label would save the wrong mode.
        int[] strings = new int[]{R.string.song, R.string.playlist, R.string.systemtone, R.string.internetradio, R.string.mute};
        int[] values = new int[]{Var.PLAY_MODE_SONG, Var.PLAY_MODE_PLAYLIST, Var.PLAY_MODE_RINGTONE, Var.PLAY_MODE_NETWORK_STREAM, Var.PLAY_MODE_MUTE};
        // A fresh layout per dialog, so rows from an earlier dialog are never reused.
        contentView = new LinearLayout(activity);
        contentView.setOrientation(LinearLayout.VERTICAL);
        final SpinnerPreference spinner = new SpinnerPreference(activity, "PlayMode", Var.DEFAULT_PLAY_MODE, -1, strings, values, alarmId, snooze, preferenceManager);
        contentView.addView(spinner.getView());
        spinner.setValueChangedListener(new ValueChangedListener() {
            @Override
            public void valueChanged(Object preference) {
                refreshAlarmToneView(snooze);
            }
        });

        // Fills in the rows for the mode already stored before the dialog is shown.
        refreshAlarmToneView(snooze);
        new AlertDialog.Builder(activity)
                .setView(contentView)
                .create().show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // -1000 marks a request code that matched neither range, so that nothing is refreshed.
        int slot = -1000;
        if (requestCode >= 99 && requestCode < 200) {
            final int snooze = requestCode - 100;

            slot = snooze;
            // Cancelling the picker returns before the refresh below, so the view stays as it was.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // A null picked URI leaves the stored RingtoneUri unchanged.
            Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri == null)
                return;

            preferenceManager.setString("RingtoneUri", uri.toString(), alarmId, snooze);
        } else if (requestCode >= 999 && requestCode < 1100) {
            slot = requestCode - 1000;
            if (resultCode == Activity.RESULT_OK) {
                // Kept in a field so that a later permission grant can retry readAudioFile with
                // the same URI. The refresh below runs even when the file chooser was cancelled.
                audioFileUri = intent.getData();
                readAudioFile(slot);
            }
        }
        if (slot != -1000)
            refreshAlarmToneView(slot);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission requests reuse the file chooser codes (1000 + snooze), so this decodes the
        // snooze the same way and retries the read that was waiting for the grant; a refusal is not
        // asked again.
        if (requestCode >= 999 && requestCode < 1100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            int slot = requestCode - 1000;
            // Reruns the read for the snooze that the request code encodes; code 1000 means snooze
            // 0.
            readAudioFile(slot);
        }
    }

    private void readAudioFile(int snooze) {
        // permission results also arrive from the playlist chooser, where no file was picked
        if (audioFileUri == null) return;
        // If the permission is still missing, a request is issued and nothing is stored yet.
        // onRequestPermissionsResult calls this method again once it is granted.
        if (!requestExternalStoragePermission(snooze)) return;
        String path = getPath(activity, audioFileUri);
        String title = "";
        try {
            // A failure to read the title is logged, and the title stays "".
            title = getTitle(audioFileUri);
        } catch (Throwable e) {
            Log_.e(e, activity);
        }

        // "Uri" receives whatever getPath returned: a document URI string, a file path, null or
        // "ERROR".
        preferenceManager.setString("Uri", path, alarmId, snooze);
        preferenceManager.setString("songTitle", title, alarmId, snooze);
    }

    private String getTitle(Uri uri) {
        // A document URI carries its file name in the provider's DISPLAY_NAME column. If no row
        // comes back, the code falls through to the path-based name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(activity, uri)) {
            Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // Takes the last path segment, so "/music/wake.mp3" gives "wake.mp3". With no "/", cut is
        // -1 and the whole path is returned. A null path throws, and the catch returns "".
        String result = uri.getPath();
        try {
            int cut = result.lastIndexOf("/");
            return result.substring(cut + 1);
        } catch (Throwable e) {
            Log_.e(e, activity);
            return "";
        }
    }

    private boolean requestExternalStoragePermission(int snooze) {
        // Before Android M, permissions are granted at install time, so this returns true there
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (fragment != null) {
                fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1000 + snooze);
            } else if (frameworkFragment != null) {
                frameworkFragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1000 + snooze);
            } else {
                // Uses the same 1000+snooze code as the file chooser, so
                // onRequestPermissionsResult can decode the snooze and retry readAudioFile.
                activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1000 + snooze);
            }
            Log_.d(TAG, "No permission to read external storage", activity);
            return false;
        } else {
            return true;
        }
    }

    /**
     * The file chosen most recently in the chooser. It is set in onActivityResult and read by
     * readAudioFile, including the retry after a permission grant.
     */
    private Uri audioFileUri;

    /**
     * Turns a chosen URI into the string stored under "Uri": document URIs stay URIs, content URIs
     * become the MediaStore file path, and file URIs become their path.
     */
    public static String getPath(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            // Persists the read grant so that the document stays readable after this activity ends
            // and across device restarts.
            context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return uri.toString();
        }
        // MediaStore (and general)
        else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            // May return null when the provider has no row for the URI or returns no cursor.
            return getDataColumn(context, uri, null, null);
        }
        // File
        else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Any other scheme, such as http, gives the literal "ERROR".
        return "ERROR";
    }

    public static String getDataColumn(Context context, Uri uri, String selection,
                                       String[] selectionArgs) {
        Cursor cursor = null;
        // MediaColumns.DATA is the MediaStore column holding a file path. The cursor is closed in finally
        // even when the column is missing and getColumnIndexOrThrow throws.
        final String column = MediaStore.MediaColumns.DATA;
        final String[] projection = {
                column
        };
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            // Only the first row is read. An empty cursor or a null cursor falls through to return
            // null.
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        // Compares only the URI authority. A null authority gives false, because equals is called
        // on the constant.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private String getDisplayText(int snooze) {
        int mode = preferenceManager.getInt("PlayMode", Var.DEFAULT_PLAY_MODE, alarmId, snooze);
        switch (mode) {
            case Var.PLAY_MODE_SONG: {
                // "nothing" is shown when no song has been picked for this snooze.
                return preferenceManager.getString("songTitle", "nothing", alarmId, snooze);
            }
            case Var.PLAY_MODE_PLAYLIST: {
                return preferenceManager.getString("PlaylistName", "nothing", alarmId, snooze);
            }
            case Var.PLAY_MODE_RINGTONE: {
                // No stored URI means the device's default alarm sound is described instead.
                String uri = preferenceManager.getString("RingtoneUri", null, alarmId, snooze);
                try {
                    Ringtone ringtone;
                    if (uri != null) {
                        ringtone = RingtoneManager.getRingtone(activity, Uri.parse(uri));
                    } else {
                        ringtone = RingtoneManager.getRingtone(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                    }
                    // getRingtone can return null for a URI it cannot resolve, and then "unknown"
                    // is shown.
                    return ringtone != null ? ringtone.getTitle(activity) : "unknown";
                } catch (SecurityException e) {
                    e.printStackTrace();
                    Log_.e(e, activity);
                    // Reading the title of a ringtone the app may no longer access can throw
                    // SecurityException, so a text is shown instead of crashing.
                    return "permission problem";
                }
            }
            case Var.PLAY_MODE_NETWORK_STREAM:
                return preferenceManager.getString("RadioUrl", "nothing", alarmId, snooze);
        }

        // Mute and any unknown mode have no display text.
        return "";
    }

    @Override
    protected void copy(int alarmId, int oldSnooze, int newSnooze) {
        // if copying should not be done return.
        if (oldSnooze == newSnooze) return;
        // copy all this view preferences.
        copyPref("PlayMode", Var.DEFAULT_PLAY_MODE, oldSnooze, newSnooze);
        // Keys left unset under oldSnooze fall back to the given defaults (null, -1 or true) when
        // copied.
        copyPref("RingtoneUri", null, oldSnooze, newSnooze);
        copyPref("Uri", null, oldSnooze, newSnooze);
        copyPref("songTitle", null, oldSnooze, newSnooze);
        copyPref("PlaylistId", -1, oldSnooze, newSnooze);
        copyPref("PlaylistName", null, oldSnooze, newSnooze);
        copyPref("RadioUrl", null, oldSnooze, newSnooze);
        copyPref("NurWlan", true, oldSnooze, newSnooze);
    }

    @Override
    protected void saveDefaultPref() {
        // The repeat count is read without an alarm id or snooze. With 2 repeats the loop below
        // covers snooze -1, 0 and 1.
        int repeats = preferenceManager.getInt("Wiederholen", Var.DEFAULT_WIEDERHOLEN);
        // loop through all snoozes
        for (int snooze = -1; snooze < repeats; snooze++) {
            // Reads the template under alarm id -1 and copies only the keys that the template's
            // mode uses into this alarm.
            int mode = preferenceManager.getInt("PlayMode", Var.DEFAULT_PLAY_MODE, -1, snooze);
            switch (mode) {
                case Var.PLAY_MODE_SONG:
                    preferenceManager.setString("Uri", preferenceManager.getString("Uri", null, -1, snooze), alarmId, snooze);
                    preferenceManager.setString("songTitle", preferenceManager.getString("songTitle", null, -1, snooze), alarmId, snooze);
                    break;
                case Var.PLAY_MODE_PLAYLIST:
                    preferenceManager.setInt("PlaylistId", preferenceManager.getInt("PlaylistId", -1, -1, snooze), alarmId, snooze);
                    preferenceManager.setString("PlaylistName", preferenceManager.getString("PlaylistName", null, -1, snooze), alarmId, snooze);
                    break;
                case Var.PLAY_MODE_RINGTONE:
                    String uri = preferenceManager.getString("RingtoneUri", null, -1, snooze);
                    // A template with no ringtone falls back to the system default alarm URI. If
                    // that is also null, null is stored.
                    if (uri == null) {
                        Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                        if (defaultRingtone != null) {
                            uri = defaultRingtone.toString();
                        }
                    }
                    preferenceManager.setString("RingtoneUri", uri, alarmId, snooze);
                    break;
                case Var.PLAY_MODE_NETWORK_STREAM:
                    preferenceManager.setString("RadioUrl", preferenceManager.getString("RadioUrl", null, -1, snooze), alarmId, snooze);
                    preferenceManager.setBoolean("NurWlan", preferenceManager.getBoolean("NurWlan", true, -1, snooze), alarmId, snooze);
                    break;
            }
            // Written after the mode-specific keys, for every mode including mute and unknown
            // values.
            preferenceManager.setInt("PlayMode", mode, alarmId, snooze);
        }
        // Sets the expert mode key passed to the parent to false, using -1 as its third argument.
        savePref("musicExpertMode", false, -1);
    }
}
