/*
 * Full-screen activity that hosts MainView, passes lifecycle, orientation and key events to it,
 * and starts other activities for it. In onCreate it asks the package manager for the first system
 * home activity in display-name order and then every launcher activity. It stores a ready-to-start
 * intent for each one in _apps, keyed by activity class name. The view asks for a launch through
 * the listener callbacks, which look up a key, pause the view and start the intent. The view is
 * resumed again if no entry exists or the launch throws. Back and Menu both go to the home entry,
 * and onDestroy shuts down the view and the shared PeriodicProcedure.
 */
package com.sonyericsson.android.ambienttime;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.sonyericsson.android.ambienttime.util.Common;
import com.sonyericsson.android.ambienttime.util.PairArray;
import com.sonyericsson.android.ambienttime.util.PeriodicProcedure;
import com.sonyericsson.android.ambienttime.view.AmbientView;
import com.sonyericsson.android.ambienttime.view.MainView;

import java.util.Collections;
import java.util.List;

/**
 *  AmbientTimeのStartアクティビティー.<br>
 */
public class AmbientTimeActivity extends Activity implements AmbientView.RunAppListener {
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private static final String MMS_RECEIVED = "android.provider.Telephony.MMS_RECEIVED";
    private static final String SMS_MMS_RECIVE_CHECK_URI_STRING = "content://mms-sms/conversations";

    /**
     * Keys into _apps. Each must equal an activity class name (activityInfo.name) recorded by
     * loadGoogleHome or loadApps, otherwise runApplication finds no intent and simply resumes the
     * view.
     */
    private static final String RUN_HOME_KEYSTRING = "com.android.launcher.Launcher";
    private static final String RUN_MESSAGING_KEYSTRING = "com.android.mms.ui.ConversationList";
    private static final String RUN_CALLLOG_KEYSTRING = "com.android.contacts.DialtactsActivity";

    private static final String CLASS_NAME = "AmbientTimeActivity";

    /**
     * Last orientation reported by onConfigurationChanged and passed on to the view; it starts as
     * portrait.
     */
    private int _nowOrientation = Configuration.ORIENTATION_PORTRAIT;
    private MainView _mainView;
    private Uri _messageCheckUri;
    /**
     * Launch table filled once in onCreate: activity class name to prebuilt intent, with the home
     * entry added before all launcher entries.
     */
    private PairArray<String, Intent> _apps;
    private boolean _checkMail;
    /**
     * When true, onResume skips restarting the logo and the view.
     */
    private boolean _skipResume = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features and the full-screen flag are set before setContentView, since features
        // cannot be requested once content is installed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.PROGRESS_INDETERMINATE_OFF);
        Window win = getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main);
        _mainView = findViewById(R.id.main_view);
        _mainView.setRunAppListener(this);

        _apps = new PairArray<String, Intent>(String.class, Intent.class);

        // Home is loaded first so its entry precedes the launcher entries in _apps.
        loadGoogleHome();
        loadApps();

        _checkMail = false;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // An intent that did not bring an existing task to the front sends the user to the home
        // entry; a brought-to-front MAIN intent only closes open panels.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) {
            changeHome();
        } else if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            getWindow().closeAllPanels();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        _mainView.startChildViewInitialize();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!_skipResume) {
            _mainView.startLogo();
            executeResume();
        }
    }

    private void executeResume() {
        _mainView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        _mainView.pause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _mainView.destroy();
        PeriodicProcedure periodic = PeriodicProcedure.getInstance();
        periodic.stopTimer();
        PeriodicProcedure.destroy();

        if (isFinishing()) {
            finish();
        }

    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean retCode = false;

        // Back and Menu both jump to the home entry instead of closing the activity or opening a
        // menu; returning true consumes the press.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            changeHome();
            retCode = true;
            break;
        default:
            break;
        }
        return retCode;

    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        boolean retCode = false;

        // The matching key releases are consumed too, so they are not passed to the default key
        // handling.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_MENU:
            retCode = true;
            break;
        default:
            break;
        }
        return retCode;

    }

    private void loadGoogleHome() {
        PackageManager manager = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
        // Sorting by display name fixes which system home activity is found first.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));

        if (apps != null) {
            final int count = apps.size();
            for (int i = 0; i < count; ++i) {
                ResolveInfo info = apps.get(i);
                // FLAG_SYSTEM is bit value 1, so comparing the masked flags with 1 tests that bit;
                // the break keeps only the first system home activity.
                if (1 == (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName,
                                        info.activityInfo.name));
                        // SINGLE_TOP reuses a home instance already at the top instead of stacking
                        // a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        _apps.add(info.activityInfo.name, intent);
                    break;
                }
            }
        }
    }

    private void loadApps() {
        PackageManager manager = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));

        if (apps != null) {
            final int count = apps.size();
            for (int i = 0; i < count; ++i) {
                ResolveInfo info = apps.get(i);

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo
                                .name));
                // Launcher entries get BROUGHT_TO_FRONT and EXCLUDE_FROM_RECENTS, unlike the home
                // entry.
                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                // Every launcher activity is stored under its class name, so the messaging and
                // call-log keys resolve only if those class names are among the results.
                _apps.add(info.activityInfo.name, intent);

            }
        }

    }

    private void runApplication(final String key) {
        try {
            // The view is paused before the launch so it stops while another activity takes over.
            // onResume is called directly when no intent matches or startActivity throws (for
            // example ActivityNotFoundException), so the view is not left paused.
            onPause();
            Intent intent = _apps.getObject(key);
            if (null != intent) {
                startActivity(intent);
            } else {
                onResume();
            }
        } catch (Exception ex) {
            Common.traceException(CLASS_NAME, ex);
            onResume();
        }
    }

    private void checkUnreadMessage() {
        try {
            int unReadCount = 0;
            /* コンテントリゾルバからメッセージの一覧を取得し、件数を数えます */
            Cursor cl = getContentResolver().query(_messageCheckUri, null, null, null, null);
            // On an empty cursor moveToFirst leaves it after the last row, so the do-while never
            // runs and unReadCount stays 0; a null cursor throws here and is only traced.
            cl.moveToFirst();
            if (!cl.isAfterLast()) {
                do {
                    unReadCount++;
                } while (cl.moveToNext());
            }
            cl.close();
        } catch (Exception ex) {
            Common.traceException(CLASS_NAME, ex);
        }
    }

    public void changeHome() {
        runApplication(RUN_HOME_KEYSTRING);
    }

    public void startCallLog() {
        runApplication(RUN_CALLLOG_KEYSTRING);
    }

    public void startMessage() {
        runApplication(RUN_MESSAGING_KEYSTRING);
        // The flag is set after the launch call returns, so it becomes true even when no messaging
        // entry was found.
        _checkMail = true;
    }

    @Override
    public void onConfigurationChanged(final Configuration newconfig) {
        super.onConfigurationChanged(newconfig);

        changeOrientation(newconfig.orientation);
    }

    protected void changeOrientation(final int next) {
        _nowOrientation = next;
        _mainView.changeOrientation(_nowOrientation);
    }

    @Override
    public void changeScreenOrientatoin(final int orientation) {
        // Called by the view to set the activity's requested screen orientation.
        setRequestedOrientation(orientation);
    }
}
