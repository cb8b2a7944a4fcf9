/*
 * Tests the binding screen and also provides shared setup: its helpers are static so that other
 * test classes can call them, as they do bind, code and SERIAL. A successful binding must store
 * the master key, serial and software info in the default shared preferences, finish the binding
 * screen and reach cloud storage. Every rejected activation must show an alert, keep the screen
 * open, store no key or serial, and leave the wrapped shared random unchanged.
 */
package com.miterio.guardkeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

import standin.Desktop;

/** Binding a new user's phone through the binding screen with the desktop stand-in's activation. */
@RunWith(RobolectricTestRunner.class)
public class ImportKeyActivityTest {
    /**
     * The serial for every binding made here and by the tests that call bind.
     */
    static final String SERIAL = "GK0012345678";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Starts the app as a new user and pastes the stand-in's activation for the shown code. */
    static AppRun bind(File state) throws Exception {
        // AppSteps starts the app and performs the binding; its run lets callers find the screens
        // that were opened.
        AppSteps steps = new AppSteps();
        steps.bind(SERIAL, state);
        return steps.run;
    }

    static String code(ImportKeyActivity screen) {
        // The binding code on screen, which Desktop.activation takes to build a matching
        // activation.
        return ((TextView) screen.findViewById(R.id.bindingCodeTV)).getText().toString();
    }

    static void enter(ImportKeyActivity screen, String activation) {
        ((EditText) screen.findViewById(R.id.etActivation)).setText(activation);
        // Callers read the resulting alert right after this click without running the looper.
        screen.findViewById(R.id.buttonOK).performClick();
    }

    static String key(int id) {
        // Preference keys are string resources, so every lookup goes through this.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void standInActivationBindsAndOpensCloudStorage() throws Exception {
        AppRun run = bind(tmp.newFile("state.json"));

        assertNotNull(run.find(FirstUseActivity.class));
        // 32 uppercase hex digits, that is, 16 bytes.
        assertTrue(code(run.find(ImportKeyActivity.class)).matches("[0-9A-F]{32}"));
        assertTrue(run.find(ImportKeyActivity.class).isFinishing());
        SharedPreferences prefs = prefs();
        // Only the stored key's leading $ is checked, not its value.
        assertTrue(prefs.getString(key(R.string.pref_master_key), "").startsWith("$"));
        assertEquals(SERIAL, prefs.getString(key(R.string.pref_serial_number), null));
        assertEquals(240, prefs.getInt(key(R.string.pref_software_info), 0));
        assertNotNull(run.find(CloudStorageActivity.class));
    }

    @Test
    public void emptyWrongOrEditedActivationAlertsAndStoresNothing() throws Exception {
        AppRun run = AppRun.launch();
        ImportKeyActivity screen = run.find(ImportKeyActivity.class);
        // The wrapped shared random saved at launch; it must survive every failed attempt
        // unchanged.
        String wrapped = prefs().getString(key(R.string.pref_shared_random), null);
        String otherCode = "00112233445566778899AABBCCDDEEFF";
        File state = tmp.newFile("state.json");
        String mine = Desktop.activation(code(screen), SERIAL, state);
        // for another code; the licence or the model raised by hand; the checksum left out
        String[] inputs = {"", "not an activation", Desktop.activation(otherCode, SERIAL, state),
                mine.replace("\"softwareInfo\":240", "\"softwareInfo\":160"),
                mine.replace("\"versionClass\":\"00\"", "\"versionClass\":\"01\""),
                mine.replaceAll(",\"checkSum\":\"[0-9A-F]+\"", "")};
        // Every input expects the wrong-activation message except the empty one, which has its
        // own.
        String[] messages = new String[inputs.length];
        Arrays.fill(messages, screen.getString(R.string.import_wrong_activation));
        messages[0] = screen.getString(R.string.import_empty_activation);

        for (int i = 0; i < inputs.length; i++) {
            enter(screen, inputs[i]);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(alert.isShowing());
            assertEquals(messages[i], shadowOf(alert).getMessage().toString());
            // Dismissed so that each input is judged by a fresh alert that is showing, not by one
            // still open from the previous input.
            alert.dismiss();
        }

        // Six failed attempts in a row must leave no key and no serial behind.
        assertFalse(prefs().contains(key(R.string.pref_master_key)));
        assertFalse(prefs().contains(key(R.string.pref_serial_number)));
        assertEquals(wrapped, prefs().getString(key(R.string.pref_shared_random), null));
        assertFalse(screen.isFinishing());
    }
}
