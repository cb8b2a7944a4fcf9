package com.miterio.guardkeyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.miterio.cs.CSBrowserActivity;
import com.miterio.cs.adaptor.AuthFinishActivity;
import com.miterio.csMgmt.CloudStorageMgmt;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.Desktop;

/** The user's steps shared by the tests: binding from the app's start, the cloud list, the settings list, a new start. */
public final class AppSteps {
    public AppRun run;
    public String code;

    /** Starts the app as a new user: it shows the binding screen with its binding code. */
    public AppSteps() {
        run = AppRun.launch();
        code = ((TextView) run.find(ImportKeyActivity.class).findViewById(R.id.bindingCodeTV)).getText().toString();
    }

    /** From the app's start, with the device's id set (the PIN's wrapping uses it): binds it with the desktop's activation. */
    static AppSteps bindWithDeviceId(File desktopState) throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a1b9d8e7f60");
        AppSteps steps = new AppSteps();
        steps.bind("GK2024345678", desktopState);
        return steps;
    }

    /** Binds with the desktop's activation of the serial for the shown code, which ends on the cloud list. */
    public CloudStorageActivity bind(String serial, File desktopState) throws Exception {
        return bind(Desktop.activation(code, serial, desktopState));
    }

    /** Enters the activation on the binding screen and presses OK, which ends on the cloud list. */
    public CloudStorageActivity bind(String activation) {
        ImportKeyActivity importKey = run.find(ImportKeyActivity.class);
        ((EditText) importKey.findViewById(R.id.etActivation)).setText(activation);
        importKey.findViewById(R.id.buttonOK).performClick();
        Activity next = run.follow();
        assertTrue(next instanceof CloudStorageActivity);
        return (CloudStorageActivity) next;
    }

    /** The cloud list's manager, opened with the cloud list's button. */
    public CloudStorageMgmt openMgmt(CloudStorageActivity cloud) {
        cloud.findViewById(R.id.mgmtButton).performClick();
        return (CloudStorageMgmt) run.follow();
    }

    /** The manager's add dialog: picks the item of the given title. */
    public static void addCloud(CloudStorageMgmt mgmt, int title) {
        mgmt.findViewById(R.id.addLayout).performClick();
        idle();
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        picker.clickOnItem(Arrays.asList(picker.getItems()).indexOf(RuntimeEnvironment.getApplication().getString(title)));
        idle();
    }

    /** The cloud list started again (as on going back to it), showing the entries the manager added. */
    public CloudStorageActivity cloudListAgain() {
        return (CloudStorageActivity) run.start(new Intent(RuntimeEnvironment.getApplication(), CloudStorageActivity.class));
    }

    /** The plain file with the bytes, encrypted into the box by the desktop. */
    public static void encryptIntoBox(File plain, byte[] bytes, File box, String serial, File desktopState) throws Exception {
        Files.write(plain.toPath(), bytes);
        Desktop.encryptInto(plain, box, serial, desktopState);
    }

    /** Taps the cloud list's first entry; returns the browser it opens. */
    public static ActivityController<CSBrowserActivity> openBrowser(CloudStorageActivity cloud) {
        ((ListView) cloud.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        return Robolectric.buildActivity(CSBrowserActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    /** Opens the browser of the cloud list's first entry, which signs in at once: its AuthFinishActivity reports back. */
    public static ActivityController<CSBrowserActivity> browseSignedIn(CloudStorageActivity cloud) {
        ActivityController<CSBrowserActivity> browser = openBrowser(cloud);
        Intent auth = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthFinishActivity.class.getName(), auth.getComponent().getClassName());
        handResultBack(browser, auth, Robolectric.buildActivity(AuthFinishActivity.class, auth).setup().get());
        idle();
        return browser;
    }

    /**
     * Hands the finished screen's result code back to the browser that started it with request, as
     * Android does: the browser pauses, receives it and resumes.
     */
    public static void handResultBack(ActivityController<CSBrowserActivity> browser, Intent request, Activity done) {
        browser.pause();
        shadowOf(browser.get()).receiveResult(request, shadowOf(done).getResultCode(), null);
        browser.resume();
    }

    /** The names of the browser's list rows. */
    public static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            names.add(String.valueOf(item instanceof Map ? ((Map<?, ?>) item).get(CSBrowserActivity.TEXT_KEY) : item));
        }
        return names;
    }

    /** The browser's list once it shows the rows of the given names. */
    public static ListView listShowing(ActivityController<CSBrowserActivity> browser, String... names) {
        ListView list = (ListView) browser.get().findViewById(R.id.listView1);
        waitUntil(() -> rows(list).equals(Arrays.asList(names)));
        return list;
    }

    /** Waits for the next started activity, which must be of the given type; returns its intent. */
    public static Intent nextStarted(Class<? extends Activity> type) {
        Application app = RuntimeEnvironment.getApplication();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs DecryptActivity on the intent until it has decrypted the file and asks for the app to open it with. */
    public static DecryptActivity decryptToSelectApp(Intent intent) {
        DecryptActivity decrypt = Robolectric.buildActivity(DecryptActivity.class, intent).setup().get();
        String selectApp = RuntimeEnvironment.getApplication().getString(R.string.select_app);
        waitUntil(() -> selectApp.equals(message()));
        return decrypt;
    }

    /**
     * PhotoUploadService, started and asked to init, uploads the photo (the bytes written to it first) into
     * the box: its notification says it is done and the box's ProtectedPhotos holds one encrypted file.
     */
    public static void photoUploadServiceUploads(File photo, byte[] bytes, File box) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(PhotoUploadService.class).create();
        app.sendBroadcast(new Intent(PhotoUploadService.UPLOAD_INIT));
        Files.write(photo.toPath(), bytes);
        app.sendBroadcast(new Intent(PhotoUploadService.UPLOAD_PHOTO).putExtra(PhotoUploadService.EXTREA_FILE, photo.getPath()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        String done = app.getString(R.string.upload_completed);
        waitUntil(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                done.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
        File[] uploaded = new File(box, "ProtectedPhotos").listFiles();
        assertEquals(1, uploaded.length);
        assertTrue(uploaded[0].getName(), uploaded[0].getName().endsWith(".GKCFS"));
        assertTrue(uploaded[0].length() > bytes.length);
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The clouds whose safety box the app keeps as bound. */
    public static Set<String> safetyBoxes() {
        return prefs().getStringSet(RuntimeEnvironment.getApplication().getString(R.string.pref_safetybox), new HashSet<String>());
    }

    public SettingsActivity openSettings() {
        shadowOf(run.find(CloudStorageActivity.class)).clickMenuItem(R.id.settings);
        SettingsActivity settings = (SettingsActivity) run.follow();
        idle();
        return settings;
    }

    /** Taps the entry of the given key in the settings list. */
    public static void tap(SettingsActivity settings, int key) {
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

    /** The message of the newest alert, or null while none was shown. */
    public static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's background tasks work, for at most 20 seconds. */
    public static void waitUntil(BooleanSupplier done) {
        waitUntil(20000, done);
    }

    public static void waitUntil(long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
