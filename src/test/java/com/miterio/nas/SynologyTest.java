/*
 * Tests the Synology NAS support end to end against a local SynologyServer. Entries are added from
 * the cloud manager, and their login screen checks input and the server's replies. The browser
 * lists files the desktop encrypted into the NAS's safety box and opens them through
 * DecryptActivity. Logout or deleting an entry forgets the stored login. The helpers build on each
 * other: openMgmt starts the server and binds the app, openLogin adds an entry and reaches its
 * login screen, logIn submits the right credentials, and browse adds encrypted files and then
 * starts the browser. The server, box folder, state file and AppSteps are fields set by openMgmt,
 * and the server is stopped after each test.
 */
package com.miterio.nas;

import static com.miterio.guardkeyapp.AppSteps.addCloud;
import static com.miterio.guardkeyapp.AppSteps.encryptIntoBox;
import static com.miterio.guardkeyapp.AppSteps.idle;
import static com.miterio.guardkeyapp.AppSteps.nextStarted;
import static com.miterio.guardkeyapp.AppSteps.photoUploadServiceUploads;
import static com.miterio.guardkeyapp.AppSteps.rows;
import static com.miterio.guardkeyapp.AppSteps.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.miterio.cs.CSBrowserActivity;
import com.miterio.cs.adaptor.PathBean;
import com.miterio.cs.interfaces.FileMeta;
import com.miterio.csMgmt.CloudStorageMgmt;
import com.miterio.guardkeyapp.AppSteps;
import com.miterio.guardkeyapp.CloudStorageActivity;
import com.miterio.guardkeyapp.DecryptActivity;
import com.miterio.guardkeyapp.R;
import com.miterio.nas.adaptor.SynologyAdaptor;
import com.miterio.nas.synology.SynologyErrorMsg;
import com.miterio.nas.synology.SynologyLoginActivity;
import com.miterio.nas.synology.SynologyManager;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.Desktop;
import standin.SynologyServer;

/** Issue 5: a Synology NAS (the DSM stand-in) added, logged in to, browsed, logged out of and deleted. */
@RunWith(RobolectricTestRunner.class)
public class SynologyTest {
    private static final String SERIAL = "GK2024345678", USER = "admin", PASSWORD = "Tom&Jerry-1999";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private SynologyServer server;
    private File box;
    private File state;
    private AppSteps steps;
    private boolean https;

    @After
    public void stopServer() {
        // One test stops the server itself and sets it to null, so only a server that is still set
        // is stopped here.
        if (server != null) server.stop();
    }

    @Test
    public void addingTwoEntriesNamesThemSynologyAndSynology1() throws Exception {
        CloudStorageMgmt mgmt = openMgmt(false);
        addSynology(mgmt);
        // The second entry gets a numeric suffix instead of repeating the name.
        addSynology(mgmt);
        Adapter rows = ((ListView) mgmt.findViewById(R.id.listView1)).getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("Synology", ((Map<?, ?>) rows.getItem(0)).get(CloudStorageMgmt.TEXT_KEY));
        assertEquals("Synology1", ((Map<?, ?>) rows.getItem(1)).get(CloudStorageMgmt.TEXT_KEY));
    }

    @Test
    public void wrongPasswordShowsTheNasError400() throws Exception {
        SynologyLoginActivity login = openLogin(false);
        fillIn(login, "127.0.0.1", server.getPort(), USER, "wrong");
        // The answer to a login arrives later, so the test polls until an alert appears.
        waitUntil(() -> message() != null);
        assertEquals(SynologyErrorMsg.ERROR_400, message());
        // A failed login keeps no stored login for the entry.
        assertFalse(SynologyManager.has(app, "Synology"));
    }

    @Test
    public void emptyFieldAndMalformedIpShowTheirAlerts() throws Exception {
        SynologyLoginActivity login = openLogin(false);
        // These alerts are checked without waiting, so they come from the form's own checks: empty
        // account, an IP with only three parts, then an empty password.
        fillIn(login, "127.0.0.1", server.getPort(), "", PASSWORD);
        assertEquals(app.getString(R.string.not_input_account), message());
        fillIn(login, "127.0.1", server.getPort(), USER, PASSWORD);
        assertEquals(app.getString(R.string.input_ip_error), message());
        fillIn(login, "127.0.0.1", server.getPort(), USER, "");
        assertEquals(app.getString(R.string.not_input_password), message());
    }

    @Test
    public void noNasAtTheAddressShowsTheLoginError() throws Exception {
        SynologyLoginActivity login = openLogin(false);
        // The port is still read after stop, so the login goes to an address where nothing is
        // listening.
        server.stop();
        fillIn(login, "127.0.0.1", server.getPort(), USER, PASSWORD);
        waitUntil(() -> message() != null);
        assertEquals(app.getString(R.string.login_error_ip), message());
        // Already stopped, so the field is cleared to keep stopServer from stopping it again.
        server = null;
    }

    @Test
    public void rightLoginOverHttpListsTheBoxAndOpensAFile() throws Exception {
        openFile(browse(false, "photo.jpg"), "photo.jpg");
    }

    @Test
    public void rightLoginOverHttpsListsTheBoxAndOpensAFile() throws Exception {
        // The process-wide HTTPS defaults are saved before the https run, so they can be checked
        // as the same objects afterwards.
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        openFile(browse(true, "photo.jpg"), "photo.jpg");
        // the NAS's own certificate check stays on its connections, not the whole app's
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
        assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    @Test
    public void aFolderListsTheSameByItsPathWithOrWithoutHome() throws Exception {
        SynologyLoginActivity login = openLogin(false);
        logIn(login);
        // The folder name holds an ampersand and a space, and its path is built from the box's
        // name.
        File folder = new File(box, "R&D 2024");
        folder.mkdir();
        Files.write(new File(folder, "plan.txt").toPath(), "a plan".getBytes("UTF-8"));
        SynologyAdaptor nas = new SynologyAdaptor("Synology");
        nas.init(login);
        String path = "/" + box.getName() + "/" + folder.getName();
        // The same folder asked for by its plain path and with the share prefix in front must list
        // the same file, under the plain path.
        for (String asked : new String[]{path, SynologyServer.SHARE + path}) {
            ArrayList<FileMeta> files = nas.listDir(new PathBean(asked, null));
            assertEquals(1, files.size());
            assertEquals(path + "/plan.txt", files.get(0).getPath());
        }
    }

    @Test
    public void aBlankInTheAddressFailsTheLoginAndARefusedUploadFails() throws Exception {
        // A trailing blank in the address makes login return null; no server is running yet at
        // this point.
        assertNull(new SynologyManager("127.0.0.1 ", "5000", USER, PASSWORD, SynologyManager.TYPE_HTTP).login());
        server = SynologyServer.start(tmp.newFolder("nas"), USER, PASSWORD, 0, false);
        // Built straight from the port the started server reports, without going through the login
        // screen.
        SynologyManager nas = new SynologyManager("127.0.0.1", String.valueOf(server.getPort()), USER, PASSWORD,
                SynologyManager.TYPE_HTTP);
        File photo = tmp.newFile("photo.jpg");
        Files.write(photo.toPath(), "a photo".getBytes("UTF-8"));
        assertNotNull(nas.login());
        // The first upload of a new name into the share succeeds.
        assertTrue(nas.upload(SynologyServer.SHARE, photo, "photo.jpg"));
        // the NAS keeps the first and refuses a second file of that name (414)
        assertFalse(nas.upload(SynologyServer.SHARE, photo, "photo.jpg"));
    }

    @Test
    public void namesWithQueryCharactersAreListedAndOpen() throws Exception {
        // Names with &, %, +, # and spaces, which all have meaning in a URL, must be listed and
        // opened under their real names.
        String[] names = {"R&D budget.xlsx", "50% off.pdf", "a+b #1.txt", "photo 2.jpg"};
        ActivityController<CSBrowserActivity> browser = browse(false, names);
        for (String name : names) {
            openFile(browser, name);
        }
    }

    @Test
    public void photoUploadServiceUploadsIntoTheBox() throws Exception {
        browse(false, "photo.jpg");
        // The camera file must reach the box through the photo upload service once the browser is
        // logged in.
        photoUploadServiceUploads(new File(tmp.getRoot(), "camera.jpg"), "a photo".getBytes("UTF-8"), box);
    }

    @Test
    public void logoutReturnsToTheLoginScreenAndForgetsTheLogin() throws Exception {
        CSBrowserActivity browser = browse(false, "photo.jpg").get();
        shadowOf(browser).clickMenuItem(R.id.logout_id);
        // Confirms the logout dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SynologyLoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen is reopened for the same entry name while the browser finishes.
        assertEquals("Synology", next.getStringExtra(CSBrowserActivity.NAS_NAME));
        assertTrue(browser.isFinishing());
        assertFalse(SynologyManager.has(app, "Synology"));
    }

    @Test
    public void deletingTheEntryRemovesItsLogin() throws Exception {
        logIn(openLogin(false));
        assertTrue(SynologyManager.has(app, "Synology"));
        // Opens the manager directly; the entry in row 0 is selected and then deleted.
        CloudStorageMgmt mgmt = (CloudStorageMgmt) steps.run.start(new Intent(app, CloudStorageMgmt.class));
        ListView rows = (ListView) mgmt.findViewById(R.id.listView1);
        shadowOf(rows).performItemClick(0);
        mgmt.findViewById(R.id.deleteLayout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, rows.getAdapter().getCount());
        assertFalse(SynologyManager.has(app, "Synology"));
    }

    /** From the app's start: binds it with the desktop's activation, then opens the cloud list's manager. */
    private CloudStorageMgmt openMgmt(boolean https) throws Exception {
        this.https = https;
        File nas = tmp.newFolder("nas");
        // The server keeps its files in the nas folder and accepts USER and PASSWORD; the flag
        // picks http or https.
        server = SynologyServer.start(nas, USER, PASSWORD, 0, https);
        steps = new AppSteps();
        state = new File(tmp.getRoot(), "desktop.json");
        CloudStorageActivity cloud = steps.bind(SERIAL, state);
        // The box is written after binding because it needs the binding code from steps.code.
        box = Desktop.writeBox(nas, SERIAL, Arrays.asList(steps.code), false);
        return steps.openMgmt(cloud);
    }

    /** The add dialog's Synology item, then OK on the name prompt with the name left empty. */
    private void addSynology(CloudStorageMgmt mgmt) {
        addCloud(mgmt, R.string.synology);
        // OK with the name field left empty lets the app pick the name, which gives Synology and
        // then Synology1.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnOK).performClick();
        idle();
    }

    /**
     * Adds an entry, goes back to the cloud list and taps it: no login is kept yet, so its login
     * screen opens, where http or https is picked as the user does (which sets the default port).
     */
    private SynologyLoginActivity openLogin(boolean https) throws Exception {
        addSynology(openMgmt(https));
        // Back on the cloud list, the first row is the new entry.
        CloudStorageActivity cloud = steps.cloudListAgain();
        ((ListView) cloud.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        SynologyLoginActivity login = (SynologyLoginActivity) steps.run.follow();
        ((Spinner) login.findViewById(R.id.spinner)).setSelection(https ? 1 : 0);
        idle();
        // Choosing the scheme fills in the default port: 5000 for http, 5001 for https.
        assertEquals(https ? "5001" : "5000", ((EditText) login.findViewById(R.id.etPort)).getText().toString());
        return login;
    }

    private void fillIn(SynologyLoginActivity login, String ip, int port, String account, String password) {
        // Clears earlier dialogs so that message() only sees an alert from this submit.
        ShadowAlertDialog.reset();
        ((EditText) login.findViewById(R.id.etIP)).setText(ip);
        ((EditText) login.findViewById(R.id.etPort)).setText(String.valueOf(port));
        ((EditText) login.findViewById(R.id.etAccount)).setText(account);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.buttonOK).performClick();
        idle();
    }

    /** Logs in with the right password; returns the browser's intent that the login screen starts. */
    private Intent logIn(SynologyLoginActivity login) {
        fillIn(login, "127.0.0.1", server.getPort(), USER, PASSWORD);
        // The login screen finishes once the NAS accepts the login. The browser intent it started
        // is then taken from the queue of started activities.
        waitUntil(login::isFinishing);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CSBrowserActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Logs in; the browser lists the NAS's safety box, where the desktop put the named files, once
     * the metadata shows this phone is bound.
     */
    private ActivityController<CSBrowserActivity> browse(boolean https, String... names) throws Exception {
        SynologyLoginActivity login = openLogin(https);
        for (String name : names) {
            // Each file's plain content is known, so openFile can compare the decrypted bytes with
            // the plain file kept in the temp root.
            encryptIntoBox(tmp.newFile(name), ("the original bytes of " + name).getBytes("UTF-8"), box, SERIAL, state);
        }
        ActivityController<CSBrowserActivity> browser =
                Robolectric.buildActivity(CSBrowserActivity.class, logIn(login)).setup();
        // its own login succeeds and brings it to the front again
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent front = shadowOf(app).getNextStartedActivity();
        // The reorder-to-front flag confirms the relaunch. Pausing and resuming by hand stands in
        // for bringing the browser back to the front.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        browser.pause().resume();
        ListView list = (ListView) browser.get().findViewById(R.id.listView1);
        waitUntil(() -> list.getAdapter() != null);
        // Compared as sets, so the row order does not matter.
        assertEquals(new HashSet<>(Arrays.asList(names)), new HashSet<>(rows(list)));
        return browser;
    }

    /** Taps the file: it is downloaded and DecryptActivity turns it back into the original bytes. */
    private void openFile(ActivityController<CSBrowserActivity> browser, String name) throws Exception {
        ShadowAlertDialog.reset();
        ListView list = (ListView) browser.get().findViewById(R.id.listView1);
        // The row index is looked up by name, since the order of the rows is not assumed.
        list.performItemClick(null, rows(list).indexOf(name), 0);
        // The decrypt screen is built from the intent the browser started, because Robolectric
        // does not launch started activities itself.
        DecryptActivity decrypt = Robolectric.buildActivity(DecryptActivity.class, nextStarted(DecryptActivity.class)).setup().get();
        waitUntil(() -> message() != null);
        // The app-chooser alert shows once the file has been downloaded and decrypted.
        assertEquals(app.getString(R.string.select_app), message());
        // The decrypted copy in the decrypt screen's files dir must match the plain bytes that
        // were encrypted into the box.
        assertArrayEquals(Files.readAllBytes(tmp.getRoot().toPath().resolve(name)),
                Files.readAllBytes(new File(decrypt.getFilesDir(), name).toPath()));
    }

    /** The message of the newest alert, leaving out progress dialogs. */
    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so progress dialogs are filtered out. Otherwise a
        // waitUntil on message() would stop at the progress text.
        return dialog == null || dialog instanceof ProgressDialog ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
