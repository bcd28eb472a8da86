/*
 * Exercises HomeActivity under Robolectric. Each test installs two sample packages, has storage
 * granted unless it revokes it, and builds the activity. It then runs 100 ms of the paused main
 * looper so posted results arrive. The row helpers read views by index, so tests rely on the
 * sorted order: calculator, Installed Apps (the app under test), Notes. choose and chooseForRow
 * drive the context menu, and nextStarted pops started intents oldest first.
 */
package labs.kibzorg.apkshare.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.share.ShareUtils;
import labs.kibzorg.apkshare.StartApp;
import labs.kibzorg.apksharev2.R;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static final String NOTES = "org.sample.notes";
    private static final String CALCULATOR = "org.sample.calculator";

    private Application application;
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // doInBackground now runs inline when execute is called, so no polling is needed as in
        // StartApp. onPostExecute still waits for the main looper, which settle runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        application = RuntimeEnvironment.getApplication();
        StartApp.install(application, NOTES, "Notes");
        StartApp.install(application, CALCULATOR, "calculator");
        // Granted by default; the tests about denial revoke it before start.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void start() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        settle();
    }

    private void settle() {
        // Runs main-looper tasks that fall due within the next 100 ms of Robolectric's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private ListView list() {
        return home.findViewById(R.id.appListView);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Reads the row views the ListView has laid out, not the adapter, so it checks what is
        // drawn.
        for (int i = 0; i < list().getChildCount(); i++) {
            names.add(((TextView) list().getChildAt(i).findViewById(R.id.tv_appName)).getText().toString());
        }
        return names;
    }

    private View row(int position, int viewId) {
        return list().getChildAt(position).findViewById(viewId);
    }

    /** Picks an item of the context menu that is showing, as a tap on it would. */
    private void choose(int itemId) {
        // The context menu shows as a framework AlertDialog whose list items are MenuItem objects.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(menu, i, i);
            }
        }
        settle();
    }

    private void chooseForRow(int position, int itemId) {
        // A tap on the row's card opens the context menu that choose then reads.
        row(position, R.id.cardView).performClick();
        choose(itemId);
    }

    private Intent nextStarted() {
        // Robolectric hands back each started intent once, oldest first, and returns null when
        // none is left.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void listsInstalledAppsSortedByNameIgnoringCase() throws Exception {
        start();

        // The sort ignores case: comparing c, i and n puts calculator first, whereas a plain
        // compare would place both capitalised names before it.
        assertEquals(List.of("calculator", "Installed Apps", "Notes"), names());
        assertEquals(View.GONE, home.findViewById(R.id.appSyncProgress).getVisibility());
        assertEquals(NOTES, ((TextView) row(2, R.id.tv_appPackage)).getText().toString());
        long installed = application.getPackageManager().getPackageInfo(NOTES, 0).firstInstallTime;
        // Uses the same default-locale date format as ShareTask.installedApps, so the two strings
        // match.
        assertEquals("Installed on " + DateFormat.getDateInstance().format(new Date(installed)),
                ((TextView) row(2, R.id.tv_detail)).getText().toString());
        assertFalse(((CheckBox) row(2, R.id.appCheckBox)).isChecked());
    }

    @Test
    public void searchFiltersShowsNoResultAndBackClearsIt() {
        start();
        EditText search = home.findViewById(R.id.edt_searchBox);

        // Surrounding spaces and case are ignored: the query not matches only Notes.
        search.setText("  NOT ");
        settle();
        assertEquals(List.of("Notes"), names());

        search.setText("zzz");
        settle();
        TextView noResult = home.findViewById(R.id.tv_noResult);
        assertEquals(View.VISIBLE, noResult.getVisibility());
        assertTrue(noResult.getText().toString().contains("\"zzz\""));

        // With a query present, back clears it and restores the full list instead of closing the
        // activity.
        home.onBackPressed();
        settle();
        assertEquals("", search.getText().toString());
        assertEquals(3, names().size());
        assertFalse(home.isFinishing());
    }

    @Test
    public void searchActionFiltersAndHidesTheKeyboard() {
        start();
        EditText search = home.findViewById(R.id.edt_searchBox);
        search.getText().append("calc");
        InputMethodManager keyboard = (InputMethodManager) home.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first, so its hidden state afterwards proves the search action hid
        // it.
        keyboard.showSoftInput(search, 0);

        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();

        assertEquals(List.of("calculator"), names());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void tickingShowsTheButtonAndSelectAllToggles() {
        start();
        View button = home.findViewById(R.id.fab);
        assertEquals(View.GONE, button.getVisibility());

        row(0, R.id.appCheckBox).performClick();
        assertEquals(View.VISIBLE, button.getVisibility());

        // Select all toggles: the first pick ticks all three rows, the second clears them and
        // hides the button again.
        shadowOf(home).clickMenuItem(R.id.select_all);
        settle();
        for (int i = 0; i < 3; i++) {
            assertTrue(((CheckBox) row(i, R.id.appCheckBox)).isChecked());
        }

        shadowOf(home).clickMenuItem(R.id.select_all);
        settle();
        for (int i = 0; i < 3; i++) {
            assertFalse(((CheckBox) row(i, R.id.appCheckBox)).isChecked());
        }
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void sharingOneAppSendsACopyOfItsApk() throws Exception {
        start();
        // Row 2 is Notes; its share item copies the APK and sends it.
        chooseForRow(2, R.id.mn_share);

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.android.package-archive", send.getType());
        // The stream is a file: uri, so its path names the copy, which must sit directly inside
        // shareDir.
        File copy = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(ShareUtils.shareDir, copy.getParentFile());
        String source = application.getPackageManager().getApplicationInfo(NOTES, 0).sourceDir;
        // The copy must match the fake package's temp file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(source).toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void sharingTheSelectedAppsSendsThemAllInOneIntent() {
        start();
        row(0, R.id.appCheckBox).performClick();
        // Rows 0 and 2 tick calculator and Notes and leave the app under test out.
        row(2, R.id.appCheckBox).performClick();

        home.findViewById(R.id.fab).performClick();
        // With apps ticked, the button opens the same menu, and share acts on the whole selection.
        choose(R.id.mn_share);

        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The streams follow list order, calculator before Notes, one file per package.
        assertEquals(List.of(CALCULATOR + ".apk", NOTES + ".apk"),
                List.of(new File(streams.get(0).getPath()).getName(), new File(streams.get(1).getPath()).getName()));
        // Only the chooser was started, with both apps in a single intent.
        assertNull(nextStarted());
    }

    @Test
    public void backupCopiesTheApkOnlyWithTheStoragePermission() {
        File copy = new File(ShareUtils.shareDir, NOTES + ".apk");
        // Removes any copy left from an earlier run, so the exists checks below reflect this test
        // alone.
        copy.delete();
        shadowOf(application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // The request made at start; a different object later shows the backup asked again.
        Object askedAtStart = shadowOf(home).getLastRequestedPermission();

        chooseForRow(2, R.id.mn_backup);
        // Without the permission, the backup only asks for it and writes nothing.
        assertNotSame(askedAtStart, shadowOf(home).getLastRequestedPermission());
        assertFalse(copy.exists());

        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseForRow(2, R.id.mn_backup);
        // With the permission granted and AsyncTasks inline, the copy exists as soon as the menu
        // item is handled.
        assertTrue(copy.exists());
        assertEquals("Backup generated successfully!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openStartsTheLaunchIntentButNotForThisApp() {
        ComponentName main = new ComponentName(NOTES, NOTES + ".Main");
        // install registers no activity, so getLaunchIntentForPackage would return null until
        // Notes gets a launcher activity here.
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(main, launcher);
        start();

        chooseForRow(2, R.id.mn_open);
        assertEquals(main, nextStarted().getComponent());

        // Row 1 is the app under test, which does not relaunch itself and only shows a toast.
        chooseForRow(1, R.id.mn_open);
        assertNull(nextStarted());
        assertEquals("App is already open!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailsAndUninstallOpenTheSystemScreensAndTheListReloads() {
        start();
        chooseForRow(2, R.id.mn_detail);
        Intent details = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The data is package: followed by the package name, the form ShareUtils.openAppSettings
        // builds.
        assertEquals("package:" + NOTES, details.getDataString());

        chooseForRow(2, R.id.mn_uninstall);
        Intent uninstall = nextStarted();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + NOTES, uninstall.getDataString());

        // Removes Notes as if the uninstall went through; the pause and resume that follow make
        // the activity list the apps again.
        shadowOf(application.getPackageManager()).deletePackage(NOTES);
        controller.pause().resume();
        settle();
        assertEquals(List.of("calculator", "Installed Apps"), names());
    }

    @Test
    public void optionsMenuShowsAboutRatesAndSendsFeedback() {
        start();
        shadowOf(home).clickMenuItem(R.id.aboutUs);
        settle();
        TextView about = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(home.getString(R.string.about_us), about.getText().toString());

        shadowOf(home).clickMenuItem(R.id.rateUs);
        settle();
        // This one is an AppCompat AlertDialog, as ShareUtils.showUpdateDialog builds, unlike the
        // framework dialog of the context menu.
        androidx.appcompat.app.AlertDialog rate = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rate us!", rate.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Pressing the positive button starts ACTION_VIEW on the url given to the dialog.
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=labs.kibzorg.apksharev2", store.getDataString());

        shadowOf(home).clickMenuItem(R.id.feedback);
        // Feedback also goes through a chooser; the mail intent sits inside EXTRA_INTENT.
        Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:" + home.getString(R.string.feedback_email), email.getDataString());
    }

    @Test
    public void asksForStorageAtStartAndTellsOfADenial() {
        // Denied before start, so the activity requests it while starting and Robolectric records
        // the request.
        shadowOf(application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(home).getLastRequestedPermission().requestedPermissions);

        // Robolectric shows no permission dialog, so the result is fed in by hand. It reuses the
        // recorded request code so it matches the request the activity made.
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().contains("denied"));
    }
}
