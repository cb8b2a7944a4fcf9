/*
 * Drives the cloud storage list through the app's own screens after a real binding. Each test
 * starts from a bound app, then works a second list instance and the manager it opens. The
 * manager's dialogs add entries, and the list's rows are read back from its adapter. Taps on rows
 * are checked by the intent each one starts. The tutorial, the Google Drive account request, the
 * default browser choice and the About screen are covered this way.
 */
package com.miterio.guardkeyapp;

import static com.miterio.guardkeyapp.AppSteps.addCloud;
import static com.miterio.guardkeyapp.AppSteps.idle;
import static com.miterio.guardkeyapp.AppSteps.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miterio.cs.CSBrowserActivity;
import com.miterio.csMgmt.CloudStorageMgmt;
import com.miterio.utils.BrowserUtil;

import org.junit.Before;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Issue 4: the cloud storage list after binding, its manager, the tutorial of a custom entry, About. */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {
    /**
     * SERIAL is the serial the desktop activates, so About must show it back; URL is what a custom
     * entry should open.
     */
    private static final String SERIAL = "GK2024345678", URL = "https://example.com/box";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private AppSteps steps;
    private ActivityController<CloudStorageActivity> cloud;

    /** From the app's start: binds it with the desktop's activation, which ends on the cloud list. */
    @Before
    public void bind() throws Exception {
        steps = new AppSteps();
        steps.bind(SERIAL, new File(tmp.getRoot(), "desktop.json"));
        // A second list, built apart from the one binding ended on; every test but the empty check
        // drives and reads this one.
        cloud = Robolectric.buildActivity(CloudStorageActivity.class).setup();
    }

    @Test
    public void theListOpensEmptyAfterBinding() {
        // Reads the list that binding reached in the run's stack, not the separately built one.
        assertEquals(0, rows(steps.run.find(CloudStorageActivity.class)).size());
    }

    @Test
    public void managerChangesShowInTheListInTheirNewOrder() {
        CloudStorageMgmt mgmt = openMgmt();
        addGoogleDrive(mgmt);
        addCustom(mgmt, "My box", URL);
        // Both entries are listed in the order they were added.
        assertEquals(Arrays.asList("Google Drive", "My box"), rows(mgmt));
        // The list is read again only after a pause and resume, as on coming back to it from the
        // manager.
        cloud.pause().resume();
        assertEquals(Arrays.asList("Google Drive", "My box"), rows(cloud.get()));

        ListView list = (ListView) mgmt.findViewById(R.id.listView1);
        // Selects row 1, "My box", so the move and delete buttons below act on it.
        shadowOf(list).performItemClick(1);
        // Moving "My box" up from index 1 to 0 swaps the two entries.
        mgmt.findViewById(R.id.upLayout).performClick();
        cloud.pause().resume();
        assertEquals(Arrays.asList("My box", "Google Drive"), rows(cloud.get()));

        // The down button moves the still-selected "My box" back to index 1. Delete then removes
        // it once its confirmation is accepted, which leaves only Google Drive.
        mgmt.findViewById(R.id.downLayout).performClick();
        mgmt.findViewById(R.id.deleteLayout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        cloud.pause().resume();
        assertEquals(Arrays.asList("Google Drive"), rows(cloud.get()));
    }

    @Test
    public void anEmptyNameOrAMalformedUrlGivesItsAlertAndAddsNothing() {
        CloudStorageMgmt mgmt = openMgmt();
        // An empty name is refused first; a non-URL string is then refused with its own alert.
        // Each check reads the newest alert's message.
        addCustom(mgmt, "", URL);
        assertEquals(app.getString(R.string.CloudStorage_NoName), message());
        addCustom(mgmt, "My box", "not a url");
        assertEquals(app.getString(R.string.url_format_not_correct), message());
        cloud.pause().resume();
        // Neither refused entry reached the list.
        assertEquals(0, rows(cloud.get()).size());
    }

    @Test
    public void aCustomEntryShowsTheTutorialWhoseStartButtonOpensItsUrl() {
        addCustom(openMgmt(), "My box", URL);
        cloud.pause().resume();
        // With the tutorial preference at its default, tapping the custom entry starts the
        // tutorial screen, which run.follow returns.
        TeachingActivity teaching = (TeachingActivity) tapFirstRow();
        teaching.findViewById(R.id.buttonIgnore).performClick();
        teaching.findViewById(R.id.buttonStart).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(URL, browser.getDataString());
        // The start button must both start the URL's view intent and close the tutorial.
        assertTrue(teaching.isFinishing());
    }

    @Test
    public void withTheTutorialTurnedOffACustomEntryOpensItsUrlAtOnce() {
        addCustom(openMgmt(), "My box", URL);
        // Writing false under the tutorial key before the list resumes makes the tap skip the
        // tutorial.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_diplay_teaching), false).commit();
        cloud.pause().resume();
        ((ListView) cloud.get().findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        assertEquals(URL, shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** An app preferred for another action is not the default browser; the one preferred for web links is. */
    @Test
    public void theDefaultBrowserIsTheAppPreferredForWebLinks() {
        PackageManager pm = app.getPackageManager();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
        IntentFilter webLinks = new IntentFilter(Intent.ACTION_VIEW);
        webLinks.addDataScheme("https");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        // Both packages resolve the same https view intent. The mail package is preferred only for
        // a send filter, and the web package for an https view filter, so only the latter can be
        // the default.
        for (String pkg : new String[] {"com.example.mail", "com.example.web"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(pm).installPackage(info);
            ResolveInfo handler = new ResolveInfo();
            handler.activityInfo = new ActivityInfo();
            handler.activityInfo.packageName = pkg;
            handler.activityInfo.name = pkg + ".Main";
            handler.activityInfo.applicationInfo = info.applicationInfo;
            shadowOf(pm).addResolveInfoForIntent(web, handler);
            // The match level and the null set of alternatives are what addPreferredActivity takes
            // here.
            pm.addPreferredActivity(pkg.endsWith("mail") ? send : webLinks, IntentFilter.MATCH_CATEGORY_SCHEME,
                    null, new ComponentName(pkg, pkg + ".Main"));
        }
        assertEquals("com.example.web", new BrowserUtil(cloud.get()).getDefaultBrowser());
    }

    @Test
    public void googleDriveAsksForAccountsFirstThenOpensTheBrowser() {
        addGoogleDrive(openMgmt());
        cloud.pause().resume();
        ((ListView) cloud.get().findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(PermissionActivity.ACCOUNT_PERMISSIONS_REQUEST, ask.getIntExtra(PermissionActivity.Q_PERMISSION, 0));
        // Granting the account request with an empty result intent is what lets the list go on to
        // the browser.
        shadowOf(cloud.get()).receiveResult(ask, android.app.Activity.RESULT_OK, new Intent());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(CSBrowserActivity.class.getName(), open.getComponent().getClassName());
        // The browser is told which cloud it opens by the string resource id of that cloud's
        // title, here Google Drive's.
        assertEquals(R.string.google_drive, open.getIntExtra(CSBrowserActivity.CS_ID_STR, 0));
    }

    @Test
    public void aboutShowsVersionSerialAndTrialLicence() {
        shadowOf(cloud.get()).clickMenuItem(R.id.description);
        AboutActivity about = (AboutActivity) steps.run.follow();
        // The trial status is expected because the activation was made from the desktop state in a
        // fresh temporary folder.
        assertEquals("1.0", text(about, R.id.versionTV));
        assertEquals(SERIAL, text(about, R.id.serialNumberTV));
        assertEquals(app.getString(R.string.auth_trial), text(about, R.id.authStatusTV));
    }

    private CloudStorageMgmt openMgmt() {
        return steps.openMgmt(cloud.get());
    }

    /**
     * Returns whatever run.follow reaches after the tap: the newest activity started in the app's
     * own package, or the top of the stack if none was started.
     */
    private Object tapFirstRow() {
        ((ListView) cloud.get().findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        return steps.run.follow();
    }

    private void addGoogleDrive(CloudStorageMgmt mgmt) {
        addCloud(mgmt, R.string.google_drive);
    }

    private void addCustom(CloudStorageMgmt mgmt, String name, String url) {
        // The custom choice in the picker opens a second alert, which is the latest one when its
        // two fields are filled here.
        addCloud(mgmt, R.string.custom_cloud_storage);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dlgDisplayName)).setText(name);
        ((EditText) dialog.findViewById(R.id.dlgPhoneNumber)).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's click handling and any posted work finish before the caller
        // reads alerts or rows.
        idle();
    }

    /**
     * Expects the list to have an adapter and every item to be a Map keyed by the manager's
     * TEXT_KEY; an empty adapter gives an empty list.
     */
    private static List<Object> rows(android.app.Activity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.listView1)).getAdapter();
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Map<?, ?>) adapter.getItem(i)).get(CloudStorageMgmt.TEXT_KEY));
        }
        return names;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
