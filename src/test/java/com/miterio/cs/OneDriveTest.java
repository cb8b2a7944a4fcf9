package com.miterio.cs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.Desktop;

/** Issue 8: OneDrive (the SDK stand-in over a local folder) signed in to, browsed, logged out of, uploaded to. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveTest {
    private static final String SERIAL = "GK2024345678";
    private static final byte[] PHOTO = "the original bytes of a photo".getBytes();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File drive;
    private File box;

    @After
    public void clearDrive() {
        System.clearProperty("onedrive.root");
    }

    @Test
    public void signInListsTheBoundBoxFromTheDrive() throws Exception {
        listed(browse(openCloudList()));
        assertTrue(safetyBoxes().contains("OneDrive"));
    }

    @Test
    public void aFileOpensWithItsOriginalBytes() throws Exception {
        ListView list = listed(browse(openCloudList()));
        list.performItemClick(null, 0, 0);
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DecryptActivity.class.getName(), intent.getComponent().getClassName());
        DecryptActivity decrypt = Robolectric.buildActivity(DecryptActivity.class, intent).setup().get();
        waitUntil(() -> app.getString(R.string.select_app).equals(message()));
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(decrypt.getFilesDir(), "photo.jpg").toPath()));
    }

    @Test
    public void aDriveWithoutThisSerialsBoxShowsTheNoBindedDialog() throws Exception {
        CloudStorageActivity cloud = openCloudList();
        assertTrue(box.renameTo(new File(drive, Desktop.boxName("GK2024999999"))));
        browse(cloud);
        String head = app.getString(R.string.no_binded_safetybox_head);
        waitUntil(() -> String.valueOf(message()).startsWith(head));
        assertTrue(message(), message().contains("$GuardKeySafetybox_345678"));
        assertFalse(safetyBoxes().contains("OneDrive"));
    }

    @Test
    public void anUnreachableDriveShowsTheNetworkDialog() throws Exception {
        CloudStorageActivity cloud = openCloudList();
        drive = new File(tmp.getRoot(), "missing");
        ActivityController<CSBrowserActivity> browser = browse(cloud);
        assertEquals(app.getString(R.string.check_network_connect), message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(browser.get().isFinishing());
    }

    @Test
    public void logoutSignsOut() throws Exception {
        ActivityController<CSBrowserActivity> browser = browse(openCloudList());
        listed(browser);
        assertTrue(safetyBoxes().contains("OneDrive"));
        shadowOf(browser.get()).clickMenuItem(R.id.logout_id);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(safetyBoxes().contains("OneDrive"));
        // back on the screen, the adaptor holds no signed-in client any more
        browser.pause().resume().pause().resume();
        assertTrue(browser.get().isFinishing());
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
        assertFalse(photo.exists());
    }

    /** From the app's start: binds it and adds OneDrive to the cloud list; the drive holds its box with a photo. */
    private CloudStorageActivity openCloudList() throws Exception {
        AppRun run = AppRun.launch();
        ImportKeyActivity importKey = run.find(ImportKeyActivity.class);
        String code = ((TextView) importKey.findViewById(R.id.bindingCodeTV)).getText().toString();
        File state = new File(tmp.getRoot(), "desktop.json");
        ((EditText) importKey.findViewById(R.id.etActivation)).setText(Desktop.activation(code, SERIAL, state));
        importKey.findViewById(R.id.buttonOK).performClick();
        CloudStorageActivity cloud = (CloudStorageActivity) run.follow();
        drive = tmp.newFolder("onedrive");
        box = Desktop.writeBox(drive, SERIAL, Arrays.asList(code), false);
        File photo = tmp.newFile("photo.jpg");
        Files.write(photo.toPath(), PHOTO);
        Desktop.encryptInto(photo, box, SERIAL, state);
        cloud.findViewById(R.id.mgmtButton).performClick();
        CloudStorageMgmt mgmt = (CloudStorageMgmt) run.follow();
        mgmt.findViewById(R.id.addLayout).performClick();
        idle();
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        picker.clickOnItem(Arrays.asList(picker.getItems()).indexOf(app.getString(R.string.sky_drive)));
        idle();
        return (CloudStorageActivity) run.start(new Intent(app, CloudStorageActivity.class));
    }

    /**
     * Taps OneDrive on the cloud list with onedrive.root naming the drive: the browser signs in,
     * and its AuthFinishActivity reports back as Android does.
     */
    private ActivityController<CSBrowserActivity> browse(CloudStorageActivity cloud) {
        System.setProperty("onedrive.root", drive.getPath());
        ((ListView) cloud.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        ActivityController<CSBrowserActivity> browser =
                Robolectric.buildActivity(CSBrowserActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Intent auth = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthFinishActivity.class.getName(), auth.getComponent().getClassName());
        Activity finished = Robolectric.buildActivity(AuthFinishActivity.class, auth).setup().get();
        browser.pause();
        shadowOf(browser.get()).receiveResult(auth, shadowOf(finished).getResultCode(), null);
        browser.resume();
        idle();
        return browser;
    }

    /** The browser's list once it shows the box's one file. */
    private static ListView listed(ActivityController<CSBrowserActivity> browser) {
        ListView list = (ListView) browser.get().findViewById(R.id.listView1);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("photo.jpg", ((Map<?, ?>) list.getAdapter().getItem(0)).get(CSBrowserActivity.TEXT_KEY));
        return list;
    }

    private Set<String> safetyBoxes() {
        return PreferenceManager.getDefaultSharedPreferences(app)
                .getStringSet(app.getString(R.string.pref_safetybox), new HashSet<String>());
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's background tasks work on the drive. */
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
