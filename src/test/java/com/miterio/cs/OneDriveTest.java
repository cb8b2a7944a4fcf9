/*
 * Runs the app under Robolectric with OneDrive backed by a local folder named by the
 * "onedrive.root" property, and checks signing in, listing, opening a file, the no-binded and
 * network dialogs, logout with signing in again, the key reset, photo upload and failed transfers.
 * Most tests start with openCloudList, which binds the app to SERIAL, writes the box with an
 * encrypted photo into a fresh drive folder and adds OneDrive to the cloud list; browse then sets
 * the property from the drive field and signs in. Because browse reads drive at call time, a test
 * can point it elsewhere in between. The last tests drive SkyDriveAdaptor and the sign-in client
 * directly, and clearDrive removes the property after each test.
 */
package com.miterio.cs;

import static com.miterio.guardkeyapp.AppSteps.addCloud;
import static com.miterio.guardkeyapp.AppSteps.browseSignedIn;
import static com.miterio.guardkeyapp.AppSteps.decryptToSelectApp;
import static com.miterio.guardkeyapp.AppSteps.encryptIntoBox;
import static com.miterio.guardkeyapp.AppSteps.handResultBack;
import static com.miterio.guardkeyapp.AppSteps.idle;
import static com.miterio.guardkeyapp.AppSteps.message;
import static com.miterio.guardkeyapp.AppSteps.nextStarted;
import static com.miterio.guardkeyapp.AppSteps.photoUploadServiceUploads;
import static com.miterio.guardkeyapp.AppSteps.rows;
import static com.miterio.guardkeyapp.AppSteps.safetyBoxes;
import static com.miterio.guardkeyapp.AppSteps.tap;
import static com.miterio.guardkeyapp.AppSteps.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.microsoft.services.msa.LiveAuthClient;
import com.microsoft.services.msa.LiveAuthException;
import com.microsoft.services.msa.LiveAuthListener;
import com.microsoft.services.msa.LiveConnectSession;
import com.microsoft.services.msa.LiveStatus;
import com.miterio.cs.adaptor.AuthFinishActivity;
import com.miterio.cs.adaptor.SkyDriveAdaptor;
import com.miterio.cs.interfaces.CloudStorageInterface;
import com.miterio.cs.interfaces.FileMeta;
import com.miterio.guardkeyapp.AppSteps;
import com.miterio.guardkeyapp.CloudStorageActivity;
import com.miterio.guardkeyapp.DecryptActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.Desktop;

/** Issue 8: OneDrive (the SDK stand-in over a local folder) signed in to, browsed, logged out of, uploaded to. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveTest {
    /**
     * The serial the app is bound to; the no-binded message must name "$GuardKeySafetybox_345678",
     * which ends in its last six characters.
     */
    private static final String SERIAL = "GK2024345678";
    /**
     * The plain bytes encrypted into the box; opening the photo must give back exactly these.
     */
    private static final byte[] PHOTO = "the original bytes of a photo".getBytes();

    /**
     * A fresh folder for each test, holding the desktop state, the drive folder and the local
     * files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openCloudList; drive is read by browse, box by tests that add to or rename it, and
     * state lets later encryptIntoBox calls encrypt for the same binding.
     */
    private File drive;
    private File box;
    private File state;

    @After
    public void clearDrive() {
        // Cleared so no later test sees a folder from this one.
        System.clearProperty("onedrive.root");
    }

    @Test
    public void signInListsTheBoundBoxFromTheDrive() throws Exception {
        // Signing in must list the box's one photo and add OneDrive to the safety boxes.
        listed(browse(openCloudList()));
        assertTrue(safetyBoxes().contains("OneDrive"));
    }

    @Test
    public void aFileOpensWithItsOriginalBytes() throws Exception {
        ListView list = listed(browse(openCloudList()));
        // Row 0 is the photo, since listed has already checked that it is the only row.
        list.performItemClick(null, 0, 0);
        DecryptActivity decrypt = decryptToSelectApp(nextStarted(DecryptActivity.class));
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(decrypt.getFilesDir(), "photo.jpg").toPath()));
    }

    @Test
    public void aDriveWithoutThisSerialsBoxShowsTheNoBindedDialog() throws Exception {
        CloudStorageActivity cloud = openCloudList();
        // After the rename the drive holds only another serial's box, so OneDrive must not be
        // added and the message must name this serial's box.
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
        // The drive field now names a folder that was never made, and browse points onedrive.root
        // at it; the neutral button on the network dialog must then finish the browser.
        drive = new File(tmp.getRoot(), "missing");
        ActivityController<CSBrowserActivity> browser = browse(cloud);
        assertEquals(app.getString(R.string.check_network_connect), message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(browser.get().isFinishing());
    }

    @Test
    public void logoutSignsInAgainAndListsTheBoxAfresh() throws Exception {
        ActivityController<CSBrowserActivity> browser = browse(openCloudList());
        ListView list = listed(browser);
        // The note goes into the box before logout, so it can only show if the next sign-in lists
        // the box again from the drive.
        encryptIntoBox(tmp.newFile("note.txt"), "a note".getBytes(), box, SERIAL, state);
        shadowOf(browser.get()).clickMenuItem(R.id.logout_id);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(safetyBoxes().contains("OneDrive"));
        // Logout is expected to start the sign-in again through AuthFinishActivity, whose result
        // is handed back.
        Intent auth = nextStarted(AuthFinishActivity.class);
        handResultBack(browser, auth, Robolectric.buildActivity(AuthFinishActivity.class, auth).setup().get());
        // Compared as sets because the order of the two rows is not fixed.
        waitUntil(() -> new HashSet<>(rows(list)).equals(new HashSet<>(Arrays.asList("photo.jpg", "note.txt"))));
        assertTrue(safetyBoxes().contains("OneDrive"));

        // A file added after the new listing must show only after the refresh menu item, as a
        // third row.
        encryptIntoBox(tmp.newFile("later.txt"), "a later note".getBytes(), box, SERIAL, state);
        shadowOf(browser.get()).clickMenuItem(R.id.refresh_id);
        waitUntil(() -> rows(list).size() == 3 && rows(list).contains("later.txt"));
    }

    @Test
    public void resetKeyLeavesOneDriveSignedOut() throws Exception {
        CloudStorageActivity cloud = openCloudList();
        listed(browse(cloud));
        shadowOf(cloud).clickMenuItem(R.id.settings);
        // The settings screen is built from the intent the cloud list's menu recorded, which also
        // takes it from the started list.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        tap(settings, R.string.pref_reset_key);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.isFinishing());
        // After the reset nothing else may be started, the sign-in screen included, and OneDrive
        // must be gone from the safety boxes.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertFalse(safetyBoxes().contains("OneDrive"));
    }

    @Test
    public void photoUploadServiceUploadsIntoTheBox() throws Exception {
        listed(browse(openCloudList()));
        File photo = new File(tmp.getRoot(), "camera.jpg");
        photoUploadServiceUploads(photo, PHOTO, box);
        // The helper checks the upload into the box; the camera file must also be deleted
        // afterwards.
        assertFalse(photo.exists());
    }

    @Test
    public void aCancelWithNoDownloadRunningReturns() throws Exception {
        SkyDriveAdaptor drive = new SkyDriveAdaptor();
        // The cancel runs on another thread with a five-second limit, so a cancel that waits for a
        // download that never started fails by timeout instead of hanging the run; it must return
        // 0.
        assertEquals(0, (int) CompletableFuture.supplyAsync(() -> drive.cancelDownloadFile(0)).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void failedTransfersAreNotReportedAsDone() throws Exception {
        // A plain folder with one file, not a box, is enough here because the adaptor is used
        // directly; its root listing's first entry is that file.
        File folder = tmp.newFolder("plain");
        Files.write(new File(folder, "a.jpg").toPath(), PHOTO);
        SkyDriveAdaptor drive = new SkyDriveAdaptor();
        drive.init(signInScreen(folder));
        drive.startAuth();
        OutputStream full = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("write failed: ENOSPC (No space left on device)");
            }
        };
        // A stream whose every write fails, as on a full disk, must give IO_FAILED, not a finished
        // download.
        assertEquals(CloudStorageInterface.IO_FAILED, drive.downloadFile(drive.listDir(drive.getRootPath()).get(0), full));

        // The target names the drive's root by id and the name to upload under; the local path
        // points at a file that was never written.
        FileMeta into = new FileMeta();
        into.setId("root");
        into.setFileName("b.jpg");
        // Uploading a missing file must give null and leave nothing under that name in the folder.
        assertEquals(null, drive.uploadFile(into, new File(tmp.getRoot(), "gone.jpg").getPath(), null, null));
        assertFalse(new File(folder, "b.jpg").exists());
    }

    @Test
    public void aClientThatCannotBeBuiltAfterSignInEndsTheSignIn() throws Exception {
        Activity screen = signInScreen(tmp.getRoot());
        // A one-element array lets the anonymous listener hand the session out; it is read right
        // after login returns.
        LiveConnectSession[] session = new LiveConnectSession[1];
        new LiveAuthClient(screen, "YOUR_CLIENT_ID", null).login(screen, new LiveAuthListener() {
            @Override
            public void onAuthComplete(LiveStatus status, LiveConnectSession s, Object userState) {
                session[0] = s;
            }

            @Override
            public void onAuthError(LiveAuthException exception, Object userState) {
            }
        });
        // the drive goes out of reach between the sign-in and the client's build
        System.clearProperty("onedrive.root");
        SkyDriveAdaptor drive = new SkyDriveAdaptor();
        drive.init(screen);
        // The session from the earlier login is fed in after the property is gone, so the client
        // cannot be built from it.
        drive.onAuthComplete(LiveStatus.CONNECTED, session[0], null);
        // endAuth must report -1, and the screen must have started something for
        // REQUEST_AUTH_CANCEL, which ends the sign-in.
        assertEquals(-1, drive.endAuth());
        assertEquals(CloudStorageInterface.REQUEST_AUTH_CANCEL, shadowOf(screen).getNextStartedActivityForResult().requestCode);
    }

    /** A plain screen to sign in from, with onedrive.root naming the folder. */
    private static Activity signInScreen(File folder) {
        // The property is set before the screen is built and stays set until clearDrive or a test
        // clears it.
        System.setProperty("onedrive.root", folder.getPath());
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** From the app's start: binds it and adds OneDrive to the cloud list; the drive holds its box with a photo. */
    private CloudStorageActivity openCloudList() throws Exception {
        AppSteps steps = new AppSteps();
        state = new File(tmp.getRoot(), "desktop.json");
        CloudStorageActivity cloud = steps.bind(SERIAL, state);
        // A fresh drive folder per test; the box is written into it with this phone's steps.code
        // listed as allowed.
        drive = tmp.newFolder("onedrive");
        box = Desktop.writeBox(drive, SERIAL, Arrays.asList(steps.code), false);
        // The photo is encrypted into the box with the bound serial and the desktop state, so the
        // app can decrypt it later.
        encryptIntoBox(tmp.newFile("photo.jpg"), PHOTO, box, SERIAL, state);
        addCloud(steps.openMgmt(cloud), R.string.sky_drive);
        return steps.cloudListAgain();
    }

    /**
     * Taps OneDrive on the cloud list with onedrive.root naming the drive: the browser signs in,
     * and its AuthFinishActivity reports back as Android does.
     */
    private ActivityController<CSBrowserActivity> browse(CloudStorageActivity cloud) {
        // The property is set from the drive field at call time, so a test that changed drive
        // sends the browser there.
        System.setProperty("onedrive.root", drive.getPath());
        return browseSignedIn(cloud);
    }

    /** The browser's list once it shows the box's one file. */
    private static ListView listed(ActivityController<CSBrowserActivity> browser) {
        ListView list = (ListView) browser.get().findViewById(R.id.listView1);
        // Waits off the main thread's pace until the adapter holds exactly one row, then checks
        // that row's text under TEXT_KEY.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("photo.jpg", ((Map<?, ?>) list.getAdapter().getItem(0)).get(CSBrowserActivity.TEXT_KEY));
        return list;
    }
}
