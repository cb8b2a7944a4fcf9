/*
 * Runs the app under Robolectric against a local DriveServer serving a temporary folder as Google
 * Drive, and checks picking an account, listing, subfolders, opening from the download cache,
 * names encrypted with @encname, logout, upload and failed transfers. Most tests start with
 * openCloudList, which binds the app to SERIAL, writes the box with an encrypted photo (and,
 * without encName, a "docs" folder with a note), starts the server, points "drive.url" at it and
 * adds Google Drive to the cloud list. browse then plays the account picker and hands
 * AuthFinishActivity's result back. encName must be set before openCloudList to take effect, and
 * stopServer undoes the server and the property after each test.
 */
package com.miterio.cs;

import static com.miterio.guardkeyapp.AppSteps.addCloud;
import static com.miterio.guardkeyapp.AppSteps.decryptToSelectApp;
import static com.miterio.guardkeyapp.AppSteps.encryptIntoBox;
import static com.miterio.guardkeyapp.AppSteps.handResultBack;
import static com.miterio.guardkeyapp.AppSteps.idle;
import static com.miterio.guardkeyapp.AppSteps.listShowing;
import static com.miterio.guardkeyapp.AppSteps.message;
import static com.miterio.guardkeyapp.AppSteps.openBrowser;
import static com.miterio.guardkeyapp.AppSteps.photoUploadServiceUploads;
import static com.miterio.guardkeyapp.AppSteps.prefs;
import static com.miterio.guardkeyapp.AppSteps.rows;
import static com.miterio.guardkeyapp.AppSteps.safetyBoxes;
import static com.miterio.guardkeyapp.AppSteps.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.miterio.cs.adaptor.AuthFinishActivity;
import com.miterio.cs.adaptor.GoogleDriveAdaptor;
import com.miterio.cs.adaptor.PathBean;
import com.miterio.cs.interfaces.CloudStorageInterface;
import com.miterio.cs.interfaces.FileMeta;
import com.miterio.guardkeyapp.AppSteps;
import com.miterio.guardkeyapp.CloudStorageActivity;
import com.miterio.guardkeyapp.DecryptActivity;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.Desktop;
import standin.DriveServer;

/** Issue 6: Google Drive (the served Drive v2 client against the stand-in server) signed in to, browsed, logged out of. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {
    /**
     * The serial the app is bound to; the no-binded message must name "$GuardKeySafetybox_345678",
     * which ends in its last six characters.
     */
    private static final String SERIAL = "GK2024345678";
    /**
     * The account returned from the picker; after signing in it must be stored under
     * pref_google_account.
     */
    private static final String ACCOUNT = "owner@example.com";
    /**
     * The plain bytes encrypted into the box; every open must give back exactly these.
     */
    private static final byte[] PHOTO = "the original bytes of a photo".getBytes();

    /**
     * A fresh folder for each test, holding the desktop state, the served Drive folder and the
     * local files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * box and server are set by openCloudList; server stays null if a test fails before it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File box;
    private DriveServer server;
    /** Whether the desktop side marks the box @encname, encrypting the names of what it puts there. */
    private boolean encName;

    @After
    public void stopServer() {
        // The null check covers a test that failed before the server started; the property is
        // cleared so no later test reaches this server's address.
        if (server != null) server.stop();
        System.clearProperty("drive.url");
    }

    @Test
    public void pickingAnAccountListsTheBoundBox() throws Exception {
        // Picking ACCOUNT must list the box, store the account name and add Google Drive to the
        // safety boxes.
        listed(browse(openCloudList()));
        assertEquals(ACCOUNT, prefs().getString(app.getString(R.string.pref_google_account), null));
        assertTrue(safetyBoxes().contains("Google Drive"));
    }

    @Test
    public void aBoxNotListingThisPhoneShowsTheNoPermissionAlert() throws Exception {
        CloudStorageActivity cloud = openCloudList();
        // Rewrites the box so that its list holds another code instead of this phone's; browsing
        // must then end in the no_permissions message.
        Desktop.writeBox(box.getParentFile(), SERIAL, Arrays.asList("00112233445566778899AABBCCDDEEFF"), false);
        browse(cloud);
        waitUntil(() -> app.getString(R.string.no_permissions).equals(message()));
    }

    @Test
    public void aDriveWithoutThisSerialsBoxShowsTheNoBindedDialog() throws Exception {
        CloudStorageActivity cloud = openCloudList();
        // After the rename the Drive folder holds only another serial's box, so Google Drive must
        // not be added.
        assertTrue(box.renameTo(new File(box.getParentFile(), Desktop.boxName("GK2024999999"))));
        browse(cloud);
        String head = app.getString(R.string.no_binded_safetybox_head);
        // waitUntil polls because the listing and its dialog come from work off the main thread.
        waitUntil(() -> String.valueOf(message()).startsWith(head));
        assertTrue(message(), message().contains("$GuardKeySafetybox_345678"));
        assertFalse(safetyBoxes().contains("Google Drive"));
    }

    @Test
    public void aSubfolderOpensAndBackReturns() throws Exception {
        ActivityController<CSBrowserActivity> browser = browse(openCloudList());
        ListView list = listed(browser);
        // Opening "docs" must replace the rows with its one note; back must then bring the root's
        // two rows again without closing the browser.
        list.performItemClick(null, rows(list).indexOf("docs"), 0);
        waitUntil(() -> rows(list).equals(Arrays.asList("note.txt")));
        browser.get().onBackPressed();
        waitUntil(() -> rows(list).equals(Arrays.asList("docs", "photo.jpg")));
        assertFalse(browser.get().isFinishing());
    }

    @Test
    public void aFileOpensWithItsOriginalBytesThenFromTheCache() throws Exception {
        ListView list = listed(browse(openCloudList()));
        list.performItemClick(null, rows(list).indexOf("photo.jpg"), 0);
        // decryptStarted skips the activities started before the DecryptActivity; its data path is
        // the downloaded copy in the cache.
        Intent intent = decryptStarted();
        File cached = new File(intent.getData().getPath());
        // The cached copy must hold the encrypted file as the server stores it, with the .GKCFS
        // suffix, not the plain bytes.
        assertArrayEquals(Files.readAllBytes(new File(box, "photo.jpg.GKCFS").toPath()), Files.readAllBytes(cached.toPath()));
        DecryptActivity decrypt = decryptToSelectApp(intent);
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(decrypt.getFilesDir(), "photo.jpg").toPath()));

        // the server's size and time still match, so the second open takes the cached copy as it is
        byte[] marked = new byte[(int) cached.length()];
        // The cached copy is overwritten with different content of the same length, so a second
        // download would be visible as changed bytes.
        Files.write(cached.toPath(), marked);
        list.performItemClick(null, rows(list).indexOf("photo.jpg"), 0);
        // The second open must start decryption on the same cached file, its overwritten bytes
        // still in place.
        assertEquals(cached, new File(decryptStarted().getData().getPath()));
        assertArrayEquals(marked, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void aBoxMarkedEncnameListsAndOpensItsFilesUnderTheirPlainNames() throws Exception {
        // Must be set before openCloudList, which passes it to writeBox; with it the box gets only
        // the photo and no "docs" folder.
        encName = true;
        ListView list = listShowing(browse(openCloudList()), "photo.jpg");
        // Under @encname the server holds the photo under an encrypted name, so no file with the
        // plain name exists, yet the list shows the plain name.
        assertFalse(new File(box, "photo.jpg.GKCFS").exists());
        list.performItemClick(null, rows(list).indexOf("photo.jpg"), 0);
        DecryptActivity decrypt = decryptToSelectApp(decryptStarted());
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(decrypt.getFilesDir(), "photo.jpg").toPath()));
    }

    @Test
    public void logoutForgetsTheAccount() throws Exception {
        ActivityController<CSBrowserActivity> browser = browse(openCloudList());
        listed(browser);
        shadowOf(browser.get()).clickMenuItem(R.id.logout_id);
        // The positive button confirms logout; the account, the safety box and the photo upload
        // target must all be cleared, the last to "none".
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
        // The camera file lives in the temporary folder; the helper checks that its upload lands
        // in the box.
        photoUploadServiceUploads(new File(tmp.getRoot(), "camera.jpg"), PHOTO, box);
    }

    @Test
    public void aCancelWithNoDownloadRunningReturns() throws Exception {
        GoogleDriveAdaptor drive = new GoogleDriveAdaptor();
        // The cancel runs on another thread with a five-second limit, so a cancel that waits for a
        // download that never started fails by timeout instead of hanging the run; it must return
        // 0.
        assertEquals(0, (int) CompletableFuture.supplyAsync(() -> drive.cancelDownloadFile(0)).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void failedTransfersAreReportedAsFailedAndADoneUploadAsDone() throws Exception {
        listed(browse(openCloudList()));
        GoogleDriveAdaptor drive = new GoogleDriveAdaptor();
        // The Drive folder holds only the box, so the root's first entry is it; within the box the
        // photo is the one entry that is not a folder.
        FileMeta boxMeta = drive.listDir(drive.getRootPath()).get(0);
        FileMeta photo = null;
        for (FileMeta meta : drive.listDir(new PathBean(null, boxMeta.getId()))) {
            if (!meta.isDir()) photo = meta;
        }
        OutputStream failing = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException();
            }
        };
        // A stream that fails on the first write must give IO_FAILED, not a finished download.
        assertEquals(CloudStorageInterface.IO_FAILED, drive.downloadFile(photo, failing));
        // With the stored file deleted the download fails at the server, which must also give
        // IO_FAILED, though the stream here works.
        assertTrue(new File(box, "photo.jpg.GKCFS").delete());
        assertEquals(CloudStorageInterface.IO_FAILED, drive.downloadFile(photo, new ByteArrayOutputStream()));

        // the upload goes through, the metadata request after it does not
        server.failing = "GET /drive/v2/files/";
        // boxMeta is the target here: the box it names is where the file goes, under the file name
        // set on it.
        boxMeta.setFileName("up.jpg");
        File local = tmp.newFile("up.jpg");
        Files.write(local.toPath(), PHOTO);
        FileMeta up = drive.uploadFile(boxMeta, local.getPath(), null, null);
        // Even with that metadata request failing, the upload must come back under its name and be
        // on the server's disk.
        assertEquals("up.jpg", up.getFileName());
        assertTrue(new File(box, "up.jpg").exists());
    }

    /**
     * From the app's start: binds it and adds Google Drive to the cloud list; the stand-in server's
     * folder holds the box with a photo and a subfolder "docs" with a note.
     */
    private CloudStorageActivity openCloudList() throws Exception {
        AppSteps steps = new AppSteps();
        File state = new File(tmp.getRoot(), "desktop.json");
        // bind must come first: it yields steps.code, which writeBox lists as the phone allowed
        // into the box.
        CloudStorageActivity cloud = steps.bind(SERIAL, state);
        File drive = tmp.newFolder("drive");
        box = Desktop.writeBox(drive, SERIAL, Arrays.asList(steps.code), encName);
        encryptIntoBox(tmp.newFile("photo.jpg"), PHOTO, box, SERIAL, state);
        if (!encName) {
            File docs = new File(box, "docs");
            docs.mkdir();
            encryptIntoBox(tmp.newFile("note.txt"), "a note".getBytes(), docs, SERIAL, state);
        }
        // Port 0 lets the server take a free port, read back through getUrl, which "drive.url"
        // carries to the app.
        server = new DriveServer(drive, 0);
        server.start();
        System.setProperty("drive.url", server.getUrl());
        addCloud(steps.openMgmt(cloud), R.string.google_drive);
        // The accounts permission is granted before the cloud list is shown again, so it is in
        // place when the browser is opened.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        return steps.cloudListAgain();
    }

    /**
     * Taps Google Drive on the cloud list: the user picks ACCOUNT in the host's account picker, then
     * the browser's AuthFinishActivity reports back as Android does.
     */
    private ActivityController<CSBrowserActivity> browse(CloudStorageActivity cloud) {
        ActivityController<CSBrowserActivity> browser = openBrowser(cloud);
        // Request code 1 is the account picker; the browser is paused and resumed around the
        // result, as Android delivers one.
        ShadowActivity.IntentForResult picker = startedForResult(browser.get(), 1);
        browser.pause();
        shadowOf(browser.get()).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        browser.resume();
        // After the account, the browser starts AuthFinishActivity for request code 3, whose
        // result is handed back; idle then runs the work it posted.
        ShadowActivity.IntentForResult auth = startedForResult(browser.get(), 3);
        assertEquals(AuthFinishActivity.class.getName(), auth.intent.getComponent().getClassName());
        handResultBack(browser, auth.intent, Robolectric.buildActivity(AuthFinishActivity.class, auth.intent).setup().get());
        idle();
        return browser;
    }

    /** The browser's list once it shows the box: the folder "docs" and the photo. */
    private static ListView listed(ActivityController<CSBrowserActivity> browser) {
        // listShowing waits until the list holds exactly these rows.
        return listShowing(browser, "docs", "photo.jpg");
    }

    /** The next activity started for this request code, passing over those started before it. */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity, int requestCode) {
        // Each poll drops one earlier start with another request code, so the wait ends on the
        // first start with this code; that start is then taken from the list and returned.
        waitUntil(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
            if (next != null && next.requestCode != requestCode) shadowOf(activity).getNextStartedActivityForResult();
            return next != null && next.requestCode == requestCode;
        });
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The next DecryptActivity started, passing over the activities started before it. */
    private Intent decryptStarted() {
        // Each poll drops one earlier start that is not a DecryptActivity, so the wait ends on the
        // first DecryptActivity start; that start is then taken from the list and returned.
        waitUntil(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            boolean decrypt = next != null && next.getComponent().getClassName().equals(DecryptActivity.class.getName());
            if (next != null && !decrypt) shadowOf(app).getNextStartedActivity();
            return decrypt;
        });
        return shadowOf(app).getNextStartedActivity();
    }
}
