package com.miterio.guardkeyapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import standin.Desktop;

/** The user's steps shared by the settings tests: binding from the app's start, the settings list, a new start. */
final class AppSteps {
    AppRun run;
    String code;

    /** From the app's start: binds it with the desktop's activation, which ends on the cloud list. */
    AppSteps(File desktopState) throws Exception {
        // the device's id, which the PIN's wrapping uses
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a1b9d8e7f60");
        run = AppRun.launch();
        ImportKeyActivity importKey = run.find(ImportKeyActivity.class);
        code = ((TextView) importKey.findViewById(R.id.bindingCodeTV)).getText().toString();
        ((EditText) importKey.findViewById(R.id.etActivation)).setText(Desktop.activation(code, "GK2024345678", desktopState));
        importKey.findViewById(R.id.buttonOK).performClick();
        assertTrue(run.follow() instanceof CloudStorageActivity);
    }

    SettingsActivity openSettings() {
        shadowOf(run.find(CloudStorageActivity.class)).clickMenuItem(R.id.settings);
        SettingsActivity settings = (SettingsActivity) run.follow();
        idle();
        return settings;
    }

    /** Taps the entry of the given key in the settings list. */
    static void tap(SettingsActivity settings, int key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        Object pref = settings.findPreference(settings.getString(key));
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + settings.getString(key));
    }

    /** The user leaves the app (each screen closes) and starts it again from the launcher; returns the screen it shows. */
    Activity restart() {
        for (Activity screen : run.stack) {
            if (!screen.isDestroyed()) {
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
            }
        }
        run = AppRun.launch();
        return run.top();
    }

    /** Hands the finished screen's result to the screen that started it with request, which then resumes. */
    Activity back(Activity caller, Intent request, Activity done) {
        shadowOf(caller).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(caller);
        return run.follow();
    }

    /** Presses the button of the newest shown alert with the given message. */
    static void press(int message, int button) {
        String text = RuntimeEnvironment.getApplication().getString(message);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) shown.get(i)).getMessage()))) {
                ((AlertDialog) shown.get(i)).getButton(button).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no alert " + text);
    }

    static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
