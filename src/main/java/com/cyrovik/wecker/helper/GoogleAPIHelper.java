/*
 * Connects a Google account to read-only Google Tasks access. The chosen account name is kept in
 * default shared preferences under "googleAccountName" and given to an OAuth2 credential, and
 * getTasksLists and getTasks build a new Tasks client from that credential on each call. The
 * hosting fragment or activity must pass its onActivityResult calls to this class, because the
 * account chooser, the consent screen and the Play services dialog all return through it by
 * request code. A failed request goes to error(), which maps the exception type to a status code
 * for the overridable onError, and onError may then open the consent screen or the Play services
 * dialog.
 */
package com.cyrovik.wecker.helper;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.cyrovik.wecker.Log_;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.fragments.settings.TasksAPIFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Class that manages Google Logins.
 */
public class GoogleAPIHelper
{
    /**
     * The credential requests all of these scopes together in init(), so a change applies from the
     * next init() call.
     */
    private static final String[] SCOPES = {
            "https://www.googleapis.com/auth/tasks.readonly",
            "https://www.googleapis.com/auth/plus.me",
            "https://www.googleapis.com/auth/plus.login"
    };
    private static final String TAG = "GoogleAPIHelper";

    /**
     * Status codes for onError. error() picks NO_CONNECTION, AUTH or UNKNOWN from the exception
     * type, and CANCELLED only for a null exception.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_AUTH = 1;
    public static final int ERROR_NO_CONNECTION = 2;
    public static final int ERROR_UNKNOWN = 3;
    public static final int ERROR_CANCELLED = 4;

    /**
     * Settings
     */
    private SharedPreferences prefs;

    /**
     * Current Account Name (Login mail)
     */
    private String accountName;

    /**
     * Credentials
     */
    private GoogleAccountCredential mCredential;

    private Context context;
    /**
     * Created on the UI thread the first time it is shown, then reused for later shows.
     */
    private ProgressDialog progressDialog;
    /**
     * Runs UI work and starts the consent activity. It is null after the Context constructor.
     */
    private Activity uiActivity;
    private Activity activity;
    /**
     * Only getGoogleView assigns this, and refreshView dereferences it without a check, so logout
     * and a chooser result expect the view to have been built first.
     */
    private TextView currAccView;
    /**
     * When set, the chooser is started from the fragment, so its result reaches the fragment's
     * onActivityResult.
     */
    private Fragment fragment;

    /**
     * The context and the UI activity both come from getActivity(), so the fragment is expected to
     * be attached when this runs.
     */
    public GoogleAPIHelper(Fragment fragment)
    {
        this.fragment = fragment;
        context = fragment.getActivity();
        uiActivity = fragment.getActivity();
        init();
    }

    public GoogleAPIHelper(Activity activity)
    {
        this.activity = activity;
        context = activity;
        uiActivity = activity;
        init();
    }

    /**
     * For callers without UI, such as services. uiActivity stays null, so progress dialogs, error dialogs
     * and consent screens are skipped or only logged.
     */
    public GoogleAPIHelper(Context context)
    {
        this.context = context;
        init();
    }

    /**
     * Inits Account Prefs and current google account
     */
    private void init()
    {
        // With no saved name this is null, and the credential then has no selected account.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        accountName = prefs.getString("googleAccountName", null);

        // The back-off makes the credential wait longer between repeated token attempts.
        mCredential = GoogleAccountCredential.usingOAuth2(
                context, Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
        mCredential.setSelectedAccountName(accountName);
    }

    /**
     * Show ProgreeDialog if googleplus request is running.
     *
     * @param show show or close progressDialog
     */
    private void showProgressDialog(final boolean show)
    {
        // Without an activity there is nowhere to show the dialog, so nothing happens.
        if (uiActivity != null)
        {
            // Dialogs must be touched on the UI thread. Posting there lets the network methods
            // call this from a worker thread.
            uiActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!show)
                    {
                        // Hiding before any show does nothing, because no dialog exists yet.
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }
                    else
                    {
                        if (progressDialog == null)
                        {
                            progressDialog = new ProgressDialog(context);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setMessage(context.getString(R.string.wait));
                            progressDialog.setCancelable(false);
                        }
                        progressDialog.show();
                    }
                }
            });
        }
    }


    /**
     * Returns the google account settings view
     *
     * @param root Root view
     * @return view from google settings
     */
    public View getGoogleView(ViewGroup root)
    {

        // Inflating with attachToRoot false makes root only supply layout parameters, and the
        // caller adds the returned view itself.
        View v = LayoutInflater.from(context).inflate(
                R.layout.settings_layout_google, root, false);

        //get buttons
        Button chooseAccountButton = (Button) v.findViewById(R.id.button19);
        chooseAccountButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                chooseAccount();
            }
        });

        Button logoutButton = (Button) v.findViewById(R.id.button20);
        logoutButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                logout();
            }
        });

        //get textview
        currAccView = (TextView) v.findViewById(R.id.textView46);


        // Shows the current account as soon as the view is built.
        refreshView();
        return v;
    }

    /**
     * Refresh TextView with current account or no account for cuurAccView
     */
    private void refreshView()
    {
        // The text is the noAcc string, or the currAcc string followed by ": " and the account
        // name.
        String accountText = context.getString(R.string.noAcc);
        if (accountName != null)
            accountText = context.getString(R.string.currAcc) + ": " + accountName;
        currAccView.setText(accountText);
    }

    /**
     * Opens the account chooser
     */
    private void chooseAccount()
    {
        try
        {
            // Onactivityresult matches 7846 to store the picked account name.
            if (fragment != null)
                fragment.startActivityForResult(mCredential.newChooseAccountIntent(), 7846);
            else
                activity.startActivityForResult(mCredential.newChooseAccountIntent(), 7846);
        }
        catch (ActivityNotFoundException e)
        {
            // This runs when no activity can handle the chooser intent. The Play services check
            // may show its own resolution dialog, and the toast still appears whenever the check
            // returns false.
            Log_.d(TAG, "Google play services aren't installed", uiActivity);
            if (!areGooglePlayServicesAvailable())
            {
                Log_.d(TAG, "google play services not avaible", uiActivity);
                Toast.makeText(uiActivity, R.string.playServicesNotAvaible, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Remove google acc preferences
     */
    public void logout()
    {
        // Clears both the field and the stored name. apply() writes in the background. Afterwards
        // isLoggedIn is false, and both network methods return null before making any request.
        SharedPreferences.Editor editor = prefs.edit();
        accountName = null;
        editor.remove("googleAccountName");
        editor.apply();

        // Lets the settings fragment update its enabled state to match the logout.
        if (fragment instanceof TasksAPIFragment)
            ((TasksAPIFragment) fragment).updateEnable();

        refreshView();
    }

    /**
     * Manages the answers from google intents
     *
     * @param requestCode request code
     * @param resultCode  result code
     * @param data        return intent
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onACtivityResult " + requestCode + " " + resultCode + " " + data);
        // Each code here is one this class passed to startActivityForResult.
        switch (requestCode)
        {
            case 666:
                // 666 is the consent screen. If consent is refused, the chooser opens again so
                // another account can be picked.
                if (resultCode != Activity.RESULT_OK)
                {
                    chooseAccount();
                }
                else
                    Log.i(TAG, "Autorisierung erteilt!");
                break;
            case 7846:
                // A cancelled chooser, or one with no data, leaves the current account unchanged.
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                    //set new prefs
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("googleAccountName", accountName);
                    editor.apply();

                    // init() reads the name just saved back from preferences and builds a new
                    // credential with it.
                    init();
                    refreshView();
                }
                break;
            case 846:
                // 846 is the Play services dialog. If it was not resolved, the check runs again
                // and can show the dialog again.
                if (resultCode != Activity.RESULT_OK)
                    areGooglePlayServicesAvailable();
                break;
            default:
                break;
        }
    }

    public List<TaskList> getTasksLists()
    {
        // A missing or empty name returns null without a request, the same result a failure gives.
        if (accountName == null || accountName.isEmpty())
            return null;
        try
        {
            // Create the Google Tasks client.
            Tasks client = new Tasks.Builder(
                    AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), mCredential)
                    .setApplicationName(context.getString(R.string.app_name))
                    .build();
            // Returns at most 10 lists with no paging. execute() does blocking network I/O, so
            // callers run this off the main thread.
            TaskLists taskLists = client.tasklists().list().setMaxResults(10L).execute();
            showProgressDialog(false);
            return taskLists.getItems();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log_.e(e, context);
            showProgressDialog(false);
            // Hands the exception to onError, which may ask for consent or show the Play services
            // dialog.
            error(e);
            return null;
        }
    }

    /**
     * Returns up to 80 uncompleted tasks. A negative dueDaysInAdvance skips the due-date filter
     * and keeps undated tasks too.
     */
    public List<Task> getTasks(String taskListId, int dueDaysInAdvance)
    {
        if (accountName == null || accountName.isEmpty())
            return null;
        try
        {
            // Create the Google Tasks client.
            Tasks client = new Tasks.Builder(
                    AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), mCredential)
                    .setApplicationName(context.getString(R.string.app_name))
                    .build();

            // At most 80 uncompleted tasks from the list with id taskListId.
            Tasks.TasksOperations.List listReq = client.tasks().list(taskListId).setMaxResults(80L).setShowCompleted(false);

            // For example, 3 gives a range from the start of today to the end of the day three
            // days ahead, both in local time. With 0 the range is only today.
            if (dueDaysInAdvance >= 0)
            {
                Calendar calMin = Calendar.getInstance();
                Calendar calMax = Calendar.getInstance();

                calMax.setTimeInMillis(System.currentTimeMillis());
                // Adding to DAY_OF_YEAR carries over into the next month or year.
                calMax.add(Calendar.DAY_OF_YEAR, dueDaysInAdvance);
                calMin.setTimeInMillis(System.currentTimeMillis());

                // The zone's offset now, with daylight saving time, e.g. +01:00, +02:00 or -03:30
                int offset = calMin.getTimeZone().getOffset(calMin.getTimeInMillis()) / (60 * 1000);
                // getOffset gives milliseconds, and dividing by 60000 turns that into minutes. The
                // sign is written separately so that hours and minutes can use the absolute value.
                String offsetString = "";
                if (offset >= 0)
                    offsetString += "+";
                else
                    offsetString += "-";
                // For example, an offset of 330 minutes gives 330/60 = 5 and 330%60 = 30, which
                // makes "+05:30".
                offsetString += padWithZeros(Math.abs(offset) / 60, 2) + ":" + padWithZeros(Math.abs(offset) % 60, 2);

                // Calendar months are zero-based, hence the +1. Padding gives the two-digit month
                // and day that RFC 3339 dates need.
                String minDate = calMin.get(Calendar.YEAR) + "-" + padWithZeros(calMin.get(Calendar.MONTH) + 1, 2) + "-" + padWithZeros(calMin.get(Calendar.DAY_OF_MONTH), 2) + "T";
                String maxDate = calMax.get(Calendar.YEAR) + "-" + padWithZeros(calMax.get(Calendar.MONTH) + 1, 2) + "-" + padWithZeros(calMax.get(Calendar.DAY_OF_MONTH), 2) + "T";

                // Both bounds use the offset measured now, so if daylight saving changes inside
                // the range, the upper bound still uses today's offset.
                String min = minDate + "00:00:00.000" + offsetString;
                String max = maxDate + "23:59:59.999" + offsetString;

                listReq = listReq.setDueMin(min).setDueMax(max);

            }
            // Blocking network call, like the one in getTasksLists.
            com.google.api.services.tasks.model.Tasks tasks = listReq.execute();
            // The service leaves the items out when no task matches; only a failure gives null.
            return tasks.getItems() != null ? tasks.getItems() : new ArrayList<Task>();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            error(e);
            return null;
        }
    }

    /**
     * Adds zeros on the left until the text reaches places characters, so (7, 2) gives "07".
     * Longer values stay as they are: (123, 2) gives "123".
     */
    private String padWithZeros(int value, int places)
    {
        String val = String.valueOf(value);
        while (val.length() < places)
        {
            val = "0" + val;
        }
        return val;

    }

    /**
     * The cast holds because onError sends only ERROR_AUTH here, which error() picks only for
     * UserRecoverableAuthIOException. Request code 666 brings the result back to onActivityResult.
     */
    private void requestPermissions(Exception e)
    {
        Log_.d(TAG, "Keine Berechtigung", context);
        if (uiActivity != null)
        {
            uiActivity.startActivityForResult(
                    ((UserRecoverableAuthIOException) e).getIntent(),
                    666);
        }
        else
            Log_.d(TAG, "Keine Berechtigung und kann keine Erlaubnis einholen, da im Service!", context);
    }

    /**
     * Runs on the UI thread so that a worker thread can trigger it. Request code 846 brings the
     * dialog's result back to onActivityResult.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode)
    {
        if (uiActivity != null)
            uiActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, uiActivity, 846).show();
                }
            });
    }

    /**
     * Checks only for null, so an empty stored name counts as logged in here, while getTasks
     * treats it as no account.
     */
    public boolean isLoggedIn()
    {
        return (accountName != null);
    }

    public boolean areGooglePlayServicesAvailable()
    {
        int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // A recoverable status shows the dialog and returns false. A non-recoverable failure
        // returns false without a dialog.
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode))
        {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        }
        return (connectionStatusCode == ConnectionResult.SUCCESS);
    }

    /**
     * Override this method
     *
     * @param status error code
     * @param e      exception if existing (or null)
     */
    protected void onError(int status, Exception e)
    {
        // Default handling that subclasses can replace. The cast for NO_CONNECTION holds because
        // error() picks that status only for GooglePlayServicesAvailabilityIOException.
        switch (status)
        {
            case ERROR_AUTH:
                requestPermissions(e);
                break;
            case ERROR_NO_CONNECTION:
                showGooglePlayServicesAvailabilityErrorDialog(((GooglePlayServicesAvailabilityIOException) e).getConnectionStatusCode());
                break;
            case ERROR_CANCELLED:
                Log.i(TAG, "Request cancelled");
                break;
            // An unknown error is only logged, and the case falls through to default, which does
            // nothing more.
            case ERROR_UNKNOWN:
                Log.i(TAG, "unknown eroor " + e.getMessage());
            default:
                break;
        }
    }

    /**
     * Logs first, even for a null exception, then chooses the status from the exception's type.
     */
    private void error(Exception e)
    {
        Log_.e(e, context);
        if (e != null)
        {
            if (e instanceof GooglePlayServicesAvailabilityIOException)
                onError(ERROR_NO_CONNECTION, e);
            else if (e instanceof UserRecoverableAuthIOException)
                onError(ERROR_AUTH, e);
            else
                onError(ERROR_UNKNOWN, e);
        }
        else
        {
            onError(ERROR_CANCELLED, null);
        }
    }

}
