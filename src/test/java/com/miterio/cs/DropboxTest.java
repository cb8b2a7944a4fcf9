/*
 * Runs the app under Robolectric against a local HTTPS DropboxServer that serves a temporary
 * folder holding a bound safety box, and checks signing in, listing, the error dialogs, opening a
 * file, logout, the key reset and photo upload. Most tests start with openCloudList, which binds
 * the app to SERIAL, writes the box with an encrypted photo and a "docs" folder, starts the
 * server, points the "dropbox.host" property at it and adds Dropbox to the cloud list. browse then
 * opens the browser and plays the user's part on the sign-in screen through signIn. stopServer
 * undoes the server and the property after each test.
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
import static com.miterio.guardkeyapp.AppSteps.nextStarted;
import static com.miterio.guardkeyapp.AppSteps.photoUploadServiceUploads;
import static com.miterio.guardkeyapp.AppSteps.prefs;
import static com.miterio.guardkeyapp.AppSteps.rows;
import static com.miterio.guardkeyapp.AppSteps.safetyBoxes;
import static com.miterio.guardkeyapp.AppSteps.tap;
import static com.miterio.guardkeyapp.AppSteps.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.miterio.cs.adaptor.DropBoxAdaptorV2;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Desktop;
import standin.DropboxServer;
import standin.dropbox.AuthActivity;

/** Issue 7: Dropbox (the served SDK against the stand-in HTTPS server) signed in to, browsed, logged out of. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    /**
     * The serial the app is bound to; the no-binded message is expected to name
     * "$GuardKeySafetybox_345678", whose suffix is the last six characters of this serial.
     */
    private static final String SERIAL = "GK2024345678";
    /**
     * The preference key the signed-in token is expected under; tests read it to tell signed in
     * (the server's token) from signed out (null).
     */
    private static final String TOKEN_PREF = "PREF_DROPBOX_TOKEN";
    /**
     * The plain bytes encrypted into the box; opening the photo must give back exactly these.
     */
    private static final byte[] PHOTO = "the original bytes of a photo".getBytes();

    /**
     * A fresh folder for each test, holding the desktop state, the served Dropbox folder and the
     * local files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * box is set by openCloudList for tests that rename or rewrite it; server stays null until
     * then, and a test that stops it itself sets it back to null.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File box;
    private DropboxServer server;

    @After
    public void stopServer() {
        // A test that failed before openCloudList, or that stopped and dropped the server, leaves
        // it null, so the check is needed; the property is cleared so no later test reaches this
        // server's address.
        if (server != null) server.stop();
        System.clearProperty("dropbox.host");
    }

    @Test
    public void aCancelWithNoDownloadRunningReturns() throws Exception {
        DropBoxAdaptorV2 dropbox = new DropBoxAdaptorV2();
        // The cancel runs on another thread with a five-second limit, so a cancel that waits for a
        // download that never started fails by timeout instead of hanging the run; it must return
        // 0.
        assertEquals(0, (int) CompletableFuture.supplyAsync(() -> dropbox.cancelDownloadFile(0)).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void signInListsTheBoundBox() throws Exception {
        // Signing in with the server's own token must list the box's two entries, keep that token
        // and add Dropbox to the safety boxes.
        listed(browse(openCloudList(), server.getToken()));
        assertEquals(server.getToken(), prefs().getString(TOKEN_PREF, null));
        assertTrue(safetyBoxes().contains("Dropbox"));
    }

    @Test
    public void aBoxNotListingThisPhoneShowsTheNoPermissionAlert() throws Exception {
        CloudStorageActivity cloud = openCloudList();
        // Rewrites the box in place so its list holds another code instead of this phone's
        // steps.code; browsing must then end in the no_permissions message.
        Desktop.writeBox(box.getParentFile(), SERIAL, Arrays.asList("00112233445566778899AABBCCDDEEFF"), false);
        browse(cloud, server.getToken());
        waitUntil(() -> app.getString(R.string.no_permissions).equals(message()));
    }

    @Test
    public void aDropboxWithoutThisSerialsBoxShowsTheNoBindedDialog() throws Exception {
        CloudStorageActivity cloud = openCloudList();
        // After the rename the folder holds only another serial's box, so Dropbox must not be
        // added and the message must name this serial's box.
        assertTrue(box.renameTo(new File(box.getParentFile(), Desktop.boxName("GK2024999999"))));
        browse(cloud, server.getToken());
        String head = app.getString(R.string.no_binded_safetybox_head);
        // waitUntil polls because the listing and its dialog come from work off the main thread.
        waitUntil(() -> String.valueOf(message()).startsWith(head));
        assertTrue(message(), message().contains("$GuardKeySafetybox_345678"));
        assertFalse(safetyBoxes().contains("Dropbox"));
    }

    @Test
    public void anUnreachableServerShowsTheNetworkDialog() throws Exception {
        CloudStorageActivity cloud = openCloudList();
        // The token is read while the server still runs; server is set to null so stopServer does
        // not stop it a second time.
        String token = server.getToken();
        server.stop();
        server = null;
        ActivityController<CSBrowserActivity> browser = browse(cloud, token);
        waitUntil(() -> app.getString(R.string.check_network_connect).equals(message()));
        // The network dialog's neutral button is expected to finish the browser, since not even
        // the root could be listed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(browser.get().isFinishing());
    }

    @Test
    public void aServerLostAfterTheRootListingShowsTheNetworkDialogAtTheBoxsFirstListing() throws Exception {
        CloudStorageActivity cloud = openCloudList();
        // the root's listing finds the box; the server stops as the box's listing (the second task) starts
        AtomicInteger tasks = new AtomicInteger();
        // Counts the tasks handed to AsyncTask's executor: the first (the root's listing) runs
        // with the server up, the server is stopped just before the second runs, and the third and
        // later run as usual.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            if (tasks.incrementAndGet() == 2) server.stop();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        ActivityController<CSBrowserActivity> browser = browse(cloud, server.getToken());
        waitUntil(() -> app.getString(R.string.check_network_connect).equals(message()));
        // Unlike a server that is unreachable from the start, the browser stays open here once the
        // dialog shows.
        assertFalse(browser.get().isFinishing());
    }

    @Test
    public void aRefusedTokenShowsTheFetchFailedDialogAndSignsOut() throws Exception {
        // A token the server refuses must bring up fetch_file_failed; its neutral button is
        // expected to drop the stored token.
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
        // The row is found by its text, so the test does not depend on the order the browser lists
        // entries in.
        list.performItemClick(null, rows(list).indexOf("photo.jpg"), 0);
        // decryptToSelectApp decrypts into the DecryptActivity's files folder under the plain
        // name, where the bytes are compared with PHOTO.
        DecryptActivity decrypt = decryptToSelectApp(nextStarted(DecryptActivity.class));
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(decrypt.getFilesDir(), "photo.jpg").toPath()));
    }

    @Test
    public void logoutSignsOut() throws Exception {
        ActivityController<CSBrowserActivity> browser = browse(openCloudList(), server.getToken());
        listed(browser);
        shadowOf(browser.get()).clickMenuItem(R.id.logout_id);
        // The positive button confirms the logout dialog; the token must be gone and Dropbox out
        // of the safety boxes.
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
        // The settings screen is built from the intent the cloud list's menu recorded, as Android
        // would start it.
        SettingsActivity settings =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        tap(settings, R.string.pref_reset_key);
        // Confirming the reset must drop the Dropbox token and close the settings screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(prefs().getString(TOKEN_PREF, null));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void photoUploadServiceUploadsIntoTheBox() throws Exception {
        listed(browse(openCloudList(), server.getToken()));
        // The camera file lives in the temporary folder; the helper checks that its upload lands
        // in the box.
        photoUploadServiceUploads(new File(tmp.getRoot(), "camera.jpg"), PHOTO, box);
    }

    /**
     * From the app's start: binds it and adds Dropbox to the cloud list; the stand-in server's
     * folder holds the box with a photo and a subfolder "docs".
     */
    private CloudStorageActivity openCloudList() throws Exception {
        AppSteps steps = new AppSteps();
        File state = new File(tmp.getRoot(), "desktop.json");
        // bind must come first: it yields steps.code, which writeBox lists as the phone allowed
        // into the box.
        CloudStorageActivity cloud = steps.bind(SERIAL, state);
        File dropbox = tmp.newFolder("dropbox");
        box = Desktop.writeBox(dropbox, SERIAL, Arrays.asList(steps.code), false);
        // The photo is encrypted into the box with the bound serial and the desktop state, so the
        // app can decrypt it later.
        encryptIntoBox(tmp.newFile("photo.jpg"), PHOTO, box, SERIAL, state);
        new File(box, "docs").mkdir();
        // Port 0 lets the server take a free port, read back through getHost; the key store file
        // serves its HTTPS certificate.
        server = new DropboxServer(dropbox, 0, new File("target/stubs.jks"));
        server.start();
        // Set before addCloud and before browsing, so that everything that follows reaches this
        // server.
        System.setProperty("dropbox.host", server.getHost());
        addCloud(steps.openMgmt(cloud), R.string.dropBox);
        return steps.cloudListAgain();
    }

    /** Taps Dropbox on the cloud list and signs in with the token on the sign-in screen. */
    private ActivityController<CSBrowserActivity> browse(CloudStorageActivity cloud, String token) {
        // openBrowser taps Dropbox; idle then runs the work that the sign-in result posted.
        ActivityController<CSBrowserActivity> browser = openBrowser(cloud);
        signIn(browser, token);
        idle();
        return browser;
    }

    /**
     * The user's part on the sign-in screen that the browser started: enters the token and allows,
     * or cancels (null); the screen's result then goes back to the browser as Android does.
     */
    private static void signIn(ActivityController<CSBrowserActivity> browser, String token) {
        // The browser must have started the sign-in screen for a result; clearing the
        // application's started list keeps that start out of later lookups of the next started
        // activity.
        ShadowActivity.IntentForResult started = shadowOf(browser.get()).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, started.intent).setup().get();
        // Within the sign-in screen's layout, child 1 is the token field, child 2 allows and child
        // 3 cancels.
        ViewGroup layout = (ViewGroup) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
        if (token != null) ((EditText) layout.getChildAt(1)).setText(token);
        layout.getChildAt(token != null ? 2 : 3).performClick();
        // The screen must have finished before its result is handed back to the browser.
        assertTrue(auth.isFinishing());
        handResultBack(browser, started.intent, auth);
    }

    /** The browser's list once it shows the box: the folder "docs" and the photo. */
    private static ListView listed(ActivityController<CSBrowserActivity> browser) {
        // listShowing waits until the list holds exactly these rows.
        return listShowing(browser, "docs", "photo.jpg");
    }
}
