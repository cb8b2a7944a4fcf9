package com.miterio.cs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miterio.cs.adaptor.AuthFinishActivity;
import com.miterio.csMgmt.CloudStorageMgmt;
import com.miterio.guardkeyapp.AppRun;
import com.miterio.guardkeyapp.CloudStorageActivity;
import com.miterio.guardkeyapp.DecryptActivity;
import com.miterio.guardkeyapp.ImportKeyActivity;
import com.miterio.guardkeyapp.PhotoUploadService;
import com.miterio.guardkeyapp.R;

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
import standin.DriveServer;

/** Issue 6: Google Drive (the served Drive v2 client against the stand-in server) signed in to, browsed, logged out of. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {
    private static final String SERIAL = "GK2024345678";
    private static final String ACCOUNT = "owner@example.com";
    private static final byte[] PHOTO = "the original bytes of a photo".getBytes();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File box;
    private DriveServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
        System.clearProperty("drive.url");
    }

    @Test
    public void pickingAnAccountListsTheBoundBox() throws Exception {
        listed(browse(openCloudList()));
        assertEquals(ACCOUNT, prefs().getString(app.getString(R.string.pref_google_account), null));
        assertTrue(safetyBoxes().contains("Google Drive"));
    }

    @Test
    public void aBoxNotListingThisPhoneShowsTheNoPermissionAlert() throws Exception {
        CloudStorageActivity cloud = openCloudList();
        Desktop.writeBox(box.getParentFile(), SERIAL, Arrays.asList("00112233445566778899AABBCCDDEEFF"), false);
        browse(cloud);
        waitUntil(() -> app.getString(R.string.no_permissions).equals(message()));
    }

    @Test
    public void aDriveWithoutThisSerialsBoxShowsTheNoBindedDialog() throws Exception {
        CloudStorageActivity cloud = openCloudList();
        assertTrue(box.renameTo(new File(box.getParentFile(), Desktop.boxName("GK2024999999"))));
        browse(cloud);
        String head = app.getString(R.string.no_binded_safetybox_head);
        waitUntil(() -> String.valueOf(message()).startsWith(head));
        assertTrue(message(), message().contains("$GuardKeySafetybox_345678"));
        assertFalse(safetyBoxes().contains("Google Drive"));
    }

    @Test
    public void aSubfolderOpensAndBackReturns() throws Exception {
        ActivityController<CSBrowserActivity> browser = browse(openCloudList());
        ListView list = listed(browser);
        list.performItemClick(null, names(list).indexOf("docs"), 0);
        waitUntil(() -> names(list).equals(Arrays.asList("note.txt")));
        browser.get().onBackPressed();
        waitUntil(() -> names(list).equals(Arrays.asList("docs", "photo.jpg")));
        assertFalse(browser.get().isFinishing());
    }

    @Test
    public void aFileOpensWithItsOriginalBytesThenFromTheCache() throws Exception {
        ListView list = listed(browse(openCloudList()));
        list.performItemClick(null, names(list).indexOf("photo.jpg"), 0);
        Intent intent = decryptStarted();
        File cached = new File(intent.getData().getPath());
        assertArrayEquals(Files.readAllBytes(new File(box, "photo.jpg.GKCFS").toPath()), Files.readAllBytes(cached.toPath()));
        DecryptActivity decrypt = Robolectric.buildActivity(DecryptActivity.class, intent).setup().get();
        waitUntil(() -> app.getString(R.string.select_app).equals(message()));
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(decrypt.getFilesDir(), "photo.jpg").toPath()));

        // the server's size and time still match, so the second open takes the cached copy as it is
        byte[] marked = new byte[(int) cached.length()];
        Files.write(cached.toPath(), marked);
        list.performItemClick(null, names(list).indexOf("photo.jpg"), 0);
        assertEquals(cached, new File(decryptStarted().getData().getPath()));
        assertArrayEquals(marked, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void logoutForgetsTheAccount() throws Exception {
        ActivityController<CSBrowserActivity> browser = browse(openCloudList());
        listed(browser);
        shadowOf(browser.get()).clickMenuItem(R.id.logout_id);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(prefs().getString(app.getString(R.string.pref_google_account), null));
        assertFalse(safetyBoxes().contains("Google Drive"));
        assertEquals("none", prefs().getString(app.getString(R.string.pref_photo_upload_cloud), null));
        // the account picker is shown again
        startedForResult(browser.get(), 1);
    }

    @Test
    public void photoUploadServiceUploadsIntoTheBox() throws Exception {
        listed(browse(openCloudList()));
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
     * From the app's start: binds it and adds Google Drive to the cloud list; the stand-in server's
     * folder holds the box with a photo and a subfolder "docs" with a note.
     */
    private CloudStorageActivity openCloudList() throws Exception {
        AppRun run = AppRun.launch();
        ImportKeyActivity importKey = run.find(ImportKeyActivity.class);
        String code = ((TextView) importKey.findViewById(R.id.bindingCodeTV)).getText().toString();
        File state = new File(tmp.getRoot(), "desktop.json");
        ((EditText) importKey.findViewById(R.id.etActivation)).setText(Desktop.activation(code, SERIAL, state));
        importKey.findViewById(R.id.buttonOK).performClick();
        CloudStorageActivity cloud = (CloudStorageActivity) run.follow();
        File drive = tmp.newFolder("drive");
        box = Desktop.writeBox(drive, SERIAL, Arrays.asList(code), false);
        Files.write(tmp.newFile("photo.jpg").toPath(), PHOTO);
        Desktop.encryptInto(new File(tmp.getRoot(), "photo.jpg"), box, SERIAL, state);
        File docs = new File(box, "docs");
        docs.mkdir();
        Files.write(tmp.newFile("note.txt").toPath(), "a note".getBytes());
        Desktop.encryptInto(new File(tmp.getRoot(), "note.txt"), docs, SERIAL, state);
        server = new DriveServer(drive, 0);
        server.start();
        System.setProperty("drive.url", server.getUrl());
        cloud.findViewById(R.id.mgmtButton).performClick();
        CloudStorageMgmt mgmt = (CloudStorageMgmt) run.follow();
        mgmt.findViewById(R.id.addLayout).performClick();
        idle();
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        picker.clickOnItem(Arrays.asList(picker.getItems()).indexOf(app.getString(R.string.google_drive)));
        idle();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        return (CloudStorageActivity) run.start(new Intent(app, CloudStorageActivity.class));
    }

    /**
     * Taps Google Drive on the cloud list: the user picks ACCOUNT in the host's account picker, then
     * the browser's AuthFinishActivity reports back as Android does.
     */
    private ActivityController<CSBrowserActivity> browse(CloudStorageActivity cloud) {
        ((ListView) cloud.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        ActivityController<CSBrowserActivity> browser =
                Robolectric.buildActivity(CSBrowserActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowActivity.IntentForResult picker = startedForResult(browser.get(), 1);
        browser.pause();
        shadowOf(browser.get()).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        browser.resume();
        ShadowActivity.IntentForResult auth = startedForResult(browser.get(), 3);
        assertEquals(AuthFinishActivity.class.getName(), auth.intent.getComponent().getClassName());
        Activity finished = Robolectric.buildActivity(AuthFinishActivity.class, auth.intent).setup().get();
        browser.pause();
        shadowOf(browser.get()).receiveResult(auth.intent, shadowOf(finished).getResultCode(), null);
        browser.resume();
        idle();
        return browser;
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

    /** The next activity started for this request code, passing over those started before it. */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity, int requestCode) {
        waitUntil(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
            if (next != null && next.requestCode != requestCode) shadowOf(activity).getNextStartedActivityForResult();
            return next != null && next.requestCode == requestCode;
        });
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The next DecryptActivity started, passing over the activities started before it. */
    private Intent decryptStarted() {
        waitUntil(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            boolean decrypt = next != null && next.getComponent().getClassName().equals(DecryptActivity.class.getName());
            if (next != null && !decrypt) shadowOf(app).getNextStartedActivity();
            return decrypt;
        });
        return shadowOf(app).getNextStartedActivity();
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
