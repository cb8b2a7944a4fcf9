package com.miterio.cs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miterio.csMgmt.CloudStorageMgmt;
import com.miterio.guardkeyapp.AppRun;
import com.miterio.guardkeyapp.CloudStorageActivity;
import com.miterio.guardkeyapp.DecryptActivity;
import com.miterio.guardkeyapp.ImportKeyActivity;
import com.miterio.guardkeyapp.PhotoUploadService;
import com.miterio.guardkeyapp.R;
import com.miterio.guardkeyapp.SettingsActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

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
import standin.DropboxServer;
import standin.dropbox.AuthActivity;

/** Issue 7: Dropbox (the served SDK against the stand-in HTTPS server) signed in to, browsed, logged out of. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    private static final String SERIAL = "GK2024345678";
    private static final String TOKEN_PREF = "PREF_DROPBOX_TOKEN";
    private static final byte[] PHOTO = "the original bytes of a photo".getBytes();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File box;
    private DropboxServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
        System.clearProperty("dropbox.host");
    }

    @Test
    public void signInListsTheBoundBox() throws Exception {
        listed(browse(openCloudList(), server.getToken()));
        assertEquals(server.getToken(), prefs().getString(TOKEN_PREF, null));
        assertTrue(safetyBoxes().contains("Dropbox"));
    }

    @Test
    public void aBoxNotListingThisPhoneShowsTheNoPermissionAlert() throws Exception {
        CloudStorageActivity cloud = openCloudList();
        Desktop.writeBox(box.getParentFile(), SERIAL, Arrays.asList("00112233445566778899AABBCCDDEEFF"), false);
        browse(cloud, server.getToken());
        waitUntil(() -> app.getString(R.string.no_permissions).equals(message()));
    }

    @Test
    public void aDropboxWithoutThisSerialsBoxShowsTheNoBindedDialog() throws Exception {
        CloudStorageActivity cloud = openCloudList();
        assertTrue(box.renameTo(new File(box.getParentFile(), Desktop.boxName("GK2024999999"))));
        browse(cloud, server.getToken());
        String head = app.getString(R.string.no_binded_safetybox_head);
        waitUntil(() -> String.valueOf(message()).startsWith(head));
        assertTrue(message(), message().contains("$GuardKeySafetybox_345678"));
        assertFalse(safetyBoxes().contains("Dropbox"));
    }

    @Test
    public void anUnreachableServerShowsTheNetworkDialog() throws Exception {
        CloudStorageActivity cloud = openCloudList();
        String token = server.getToken();
        server.stop();
        server = null;
        ActivityController<CSBrowserActivity> browser = browse(cloud, token);
        waitUntil(() -> app.getString(R.string.check_network_connect).equals(message()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(browser.get().isFinishing());
    }

    @Test
    public void aRefusedTokenShowsTheFetchFailedDialogAndSignsOut() throws Exception {
        ActivityController<CSBrowserActivity> browser = browse(openCloudList(), "not-the-token");
        waitUntil(() -> app.getString(R.string.fetch_file_failed).equals(message()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertNull(prefs().getString(TOKEN_PREF, null));
        // signed out, the sign-in screen is out again; the right token lists the box
        signIn(browser, server.getToken());
        listed(browser);
    }

    @Test
    public void aFileOpensWithItsOriginalBytes() throws Exception {
        ListView list = listed(browse(openCloudList(), server.getToken()));
        list.performItemClick(null, names(list).indexOf("photo.jpg"), 0);
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DecryptActivity.class.getName(), intent.getComponent().getClassName());
        DecryptActivity decrypt = Robolectric.buildActivity(DecryptActivity.class, intent).setup().get();
        waitUntil(() -> app.getString(R.string.select_app).equals(message()));
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(decrypt.getFilesDir(), "photo.jpg").toPath()));
    }

    @Test
    public void logoutSignsOut() throws Exception {
        ActivityController<CSBrowserActivity> browser = browse(openCloudList(), server.getToken());
        listed(browser);
        shadowOf(browser.get()).clickMenuItem(R.id.logout_id);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(prefs().getString(TOKEN_PREF, null));
        assertFalse(safetyBoxes().contains("Dropbox"));
        // the sign-in screen is out again; cancelling it leaves the browser
        signIn(browser, null);
        assertTrue(browser.get().isFinishing());
    }

    @Test
    public void theResetKeyForgetsTheToken() throws Exception {
        CloudStorageActivity cloud = openCloudList();
        listed(browse(cloud, server.getToken()));
        shadowOf(cloud).clickMenuItem(R.id.settings);
        SettingsActivity settings =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = settings.getListView();
        Object resetKey = settings.findPreference(app.getString(R.string.pref_reset_key));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == resetKey) list.performItemClick(null, i, i);
        }
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(prefs().getString(TOKEN_PREF, null));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void photoUploadServiceUploadsIntoTheBox() throws Exception {
        listed(browse(openCloudList(), server.getToken()));
        Robolectric.buildService(PhotoUploadService.class).create();
        app.sendBroadcast(new Intent(PhotoUploadService.UPLOAD_INIT));
        File photo = tmp.newFile("camera.jpg");
        Files.write(photo.toPath(), PHOTO);
        app.sendBroadcast(new Intent(PhotoUploadService.UPLOAD_PHOTO).putExtra(PhotoUploadService.EXTREA_FILE, photo.getPath()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        String done = app.getString(R.string.upload_completed);
        waitUntil(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                done.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
        File[] uploaded = new File(box, "ProtectedPhotos").listFiles();
        assertEquals(1, uploaded.length);
        assertTrue(uploaded[0].getName(), uploaded[0].getName().endsWith(".GKCFS"));
        assertTrue(uploaded[0].length() > PHOTO.length);
    }

    /**
     * From the app's start: binds it and adds Dropbox to the cloud list; the stand-in server's
     * folder holds the box with a photo and a subfolder "docs".
     */
    private CloudStorageActivity openCloudList() throws Exception {
        AppRun run = AppRun.launch();
        ImportKeyActivity importKey = run.find(ImportKeyActivity.class);
        String code = ((TextView) importKey.findViewById(R.id.bindingCodeTV)).getText().toString();
        File state = new File(tmp.getRoot(), "desktop.json");
        ((EditText) importKey.findViewById(R.id.etActivation)).setText(Desktop.activation(code, SERIAL, state));
        importKey.findViewById(R.id.buttonOK).performClick();
        CloudStorageActivity cloud = (CloudStorageActivity) run.follow();
        File dropbox = tmp.newFolder("dropbox");
        box = Desktop.writeBox(dropbox, SERIAL, Arrays.asList(code), false);
        Files.write(tmp.newFile("photo.jpg").toPath(), PHOTO);
        Desktop.encryptInto(new File(tmp.getRoot(), "photo.jpg"), box, SERIAL, state);
        new File(box, "docs").mkdir();
        server = new DropboxServer(dropbox, 0, new File("target/stubs.jks"));
        server.start();
        System.setProperty("dropbox.host", server.getHost());
        cloud.findViewById(R.id.mgmtButton).performClick();
        CloudStorageMgmt mgmt = (CloudStorageMgmt) run.follow();
        mgmt.findViewById(R.id.addLayout).performClick();
        idle();
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        picker.clickOnItem(Arrays.asList(picker.getItems()).indexOf(app.getString(R.string.dropBox)));
        idle();
        return (CloudStorageActivity) run.start(new Intent(app, CloudStorageActivity.class));
    }

    /** Taps Dropbox on the cloud list and signs in with the token on the sign-in screen. */
    private ActivityController<CSBrowserActivity> browse(CloudStorageActivity cloud, String token) {
        ((ListView) cloud.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        ActivityController<CSBrowserActivity> browser =
                Robolectric.buildActivity(CSBrowserActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        signIn(browser, token);
        idle();
        return browser;
    }

    /**
     * The user's part on the sign-in screen that the browser started: enters the token and allows,
     * or cancels (null); the screen's result then goes back to the browser as Android does.
     */
    private static void signIn(ActivityController<CSBrowserActivity> browser, String token) {
        ShadowActivity.IntentForResult started = shadowOf(browser.get()).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, started.intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
        if (token != null) ((EditText) layout.getChildAt(1)).setText(token);
        layout.getChildAt(token != null ? 2 : 3).performClick();
        assertTrue(auth.isFinishing());
        browser.pause();
        shadowOf(browser.get()).receiveResult(started.intent, shadowOf(auth).getResultCode(), null);
        browser.resume();
    }

    /** The browser's list once it shows the box: the folder "docs" and the photo. */
    private static ListView listed(ActivityController<CSBrowserActivity> browser) {
        ListView list = (ListView) browser.get().findViewById(R.id.listView1);
        waitUntil(() -> names(list).equals(Arrays.asList("docs", "photo.jpg")));
        return list;
    }

    private static List<Object> names(ListView list) {
        List<Object> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((Map<?, ?>) adapter.getItem(i)).get(CSBrowserActivity.TEXT_KEY));
        }
        return names;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private Set<String> safetyBoxes() {
        return prefs().getStringSet(app.getString(R.string.pref_safetybox), new HashSet<String>());
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's background tasks talk to the server. */
    private static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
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
