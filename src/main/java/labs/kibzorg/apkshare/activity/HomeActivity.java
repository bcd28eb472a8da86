/*
 * Shows the device's installed apps in a searchable, selectable list and lets the user share, back
 * up, open, inspect or uninstall them. onCreate sets up views and ads, then a GET_INSTALLED_APPS
 * ShareTask fills allApps sorted by name. filterApps rebuilds filteredApps from allApps for each
 * query, and showApps hands it to the adapter. Context-menu positions index into filteredApps,
 * with -1 meaning every selected app; the floating button offers that menu once
 * refreshSelectionState finds a selection. Sharing runs through shareApp, which has generateApks
 * build any missing APKs, then passes paths to showAdThenShare, which may hold them until an
 * interstitial ad closes.
 */
package labs.kibzorg.apkshare.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.installed.list.AppListAdapter;
import app.model.AppInfo;
import app.share.PermissionHelper;
import app.share.ShareTask;
import app.share.ShareUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import labs.kibzorg.apksharev2.R;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {

    private Toolbar toolbar;
    private RelativeLayout contentLayout;
    private ShareUtils appActions;
    private ProgressBar progressBar;
    private FloatingActionButton floatingButton;
    private AppCompatEditText searchBox;
    /**
     * The list on screen; context-menu positions index into it, so it must match what the adapter
     * was last given by showApps.
     */
    private List<AppInfo> filteredApps = new ArrayList<>();
    private List<AppInfo> allApps = new ArrayList<>();
    public ListView appList;
    private TextView noResultText;
    private AppListAdapter appAdapter;
    private InterstitialAd interstitialAd;

    /**
     * Set after an uninstall request so the next onResume reloads the app list once.
     */
    private boolean needsRefresh = false;
    /**
     * Drives the select-all item's visibility in onPrepareOptionsMenu.
     */
    private boolean hasSelectedItems = false;
    /**
     * Toggled by the select-all item; chooses its title between select all and deselect.
     */
    private boolean allSelected = false;
    /**
     * Paths kept while an interstitial is showing, shared from onAdClosed.
     */
    private List<String> pendingSharePaths = new ArrayList<>();


    /**
     * Case-insensitive substring match of the trimmed query against app names; a blank query
     * copies every app. For example " map " matches "Google Maps". A null query or null allApps
     * leaves filteredApps as it was and shows the retry text instead.
     */
    private void filterApps(String query) {
        if (query != null && allApps != null) {
            // Clears selection across all apps, not just displayed ones, so apps hidden by the new
            // filter can't stay selected and be shared unseen.
            applySelection(false, false);
            allSelected = false;
            filteredApps.clear();
            filteredApps = null;
            filteredApps = new ArrayList<>();

            if (query.trim().length() > 0) {
                for (AppInfo app : allApps) {
                    if (app.getAppName().toLowerCase().contains(query.trim().toLowerCase())) {
                        filteredApps.add(app);
                    }
                }
            } else {
                filteredApps.addAll(allApps);
            }
            // Prepared up front but only shown when showApps finds the filtered list empty.
            noResultText.setText(getString(R.string.noResult) + " \"" + query + "\"");
            noResultText.setOnClickListener(null);
        } else {
            noResultText.setText(getString(R.string.retry_appList));
            noResultText.setOnClickListener(this);
        }
        showApps(filteredApps);
    }

    /**
     * Position -1 gathers every selected app in filteredApps; any other position takes just that
     * one. The GENERATE_APK task builds their APK files, and its callback either re-enters
     * shareApp or reports the backup.
     */
    private void generateApks(final int position, final boolean share) {
        List<AppInfo> targets = new ArrayList<>();
        if (position == -1) {
            for (AppInfo app : filteredApps) {
                if (app.isSelected()) {
                    targets.add(app);
                }
            }
        } else {
            targets.add(filteredApps.get(position));
        }

        String statusMessage;
        if (share) {
            // One app named "Maps" gives "Preparing Maps"; three selected apps give "Preparing 3
            // apps".
            statusMessage = "Preparing " + (targets.size() == 1 ? targets.get(0).getAppName() : targets.size() + " apps");
        } else {
            statusMessage = "Generating backup";
        }

        ShareTask task = new ShareTask(this,
                statusMessage,
                ShareTask.TaskType.GENERATE_APK,
                true, new ShareTask.TaskCallback() {
            @Override
            public void onResult(Object result) {
                if (share) {
                    // Must run before the refilter below, since shareApp with -1 reads the
                    // selection flags that filterApps clears.
                    shareApp(position);
                } else {
                    Toast.makeText(getBaseContext(), "Backup generated successfully!", Toast.LENGTH_SHORT).show();
                    // A backup shares nothing; this only shows an interstitial if one is loaded.
                    showAdThenShare(null, false);
                }

                // Refiltering with the current search text clears every selection, and
                // refreshSelectionState then hides the floating button.
                filterApps(searchBox.getText().toString());
                refreshSelectionState();
            }
        });
        task.setApps(targets);
        task.execute();
    }

    /**
     * Must run before setupAds and loadInstalledApps, which use these fields. The list and the
     * floating button are both registered so onCreateContextMenu can pick a menu by which view was
     * pressed.
     */
    private void initViews() {
        appActions = new ShareUtils();
        contentLayout = findViewById(R.id.rl_contentLayout);
        progressBar = findViewById(R.id.appSyncProgress);
        floatingButton = findViewById(R.id.fab);
        searchBox = findViewById(R.id.edt_searchBox);
        appList = findViewById(R.id.appListView);
        noResultText = findViewById(R.id.tv_noResult);
        // Hidden until refreshSelectionState finds a selected app.
        floatingButton.setVisibility(View.GONE);
        registerForContextMenu(appList);
        registerForContextMenu(floatingButton);
        PermissionHelper.getInstance().requestStoragePermission(this);
    }

    /**
     * The banner loads at once and the interstitial is preloaded so showAdThenShare can show it
     * without waiting.
     */
    private void setupAds() {
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Loads the next interstitial before sharing the held paths, so a later share can
                // show one too.
                interstitialAd.loadAd(new AdRequest.Builder().build());
                super.onAdClosed();
                if (pendingSharePaths != null && pendingSharePaths.size() > 0) {
                    ShareUtils.shareApks(HomeActivity.this, pendingSharePaths);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        MobileAds.initialize(this, getString(R.string.app_id));
        initViews();
        setupAds();
        // The initial load passes true so the progress bar replaces the content until apps arrive.
        loadInstalledApps(true);
        bindListeners();
    }

    /**
     * The first non-empty list creates the adapter; later lists are swapped in with setItems. A
     * null or empty list hides the ListView and shows the no-result text.
     */
    private void showApps(List<AppInfo> appInfo) {
        if (appInfo != null && appInfo.size() > 0) {
            if (appAdapter == null) {
                appAdapter = new AppListAdapter(this, appInfo);
                appList.setAdapter(appAdapter);
            } else {
                appAdapter.setItems(appInfo);
                appAdapter.notifyDataSetInvalidated();
                appAdapter.notifyDataSetChanged();
            }
            appList.setVisibility(View.VISIBLE);
            noResultText.setVisibility(View.GONE);
        } else {
            appList.setVisibility(View.GONE);
            noResultText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When enableProgress is true the content is hidden behind the progress bar while the task
     * runs; onResume's refresh passes false so the current list stays visible. A null result keeps
     * the previous allApps.
     */
    private void loadInstalledApps(final boolean enableProgress) {
        ShareTask task = new ShareTask(HomeActivity.this,
                "Getting installed app info..",
                ShareTask.TaskType.GET_INSTALLED_APPS, false, new ShareTask.TaskCallback() {
            @Override
            public void onResult(Object data) {
                if (data != null) {
                    allApps = (List<AppInfo>) data;
                    Collections.sort(allApps, new Comparator<AppInfo>() {
                        @Override
                        public int compare(AppInfo o1, AppInfo o2) {
                            return o1.getAppName().compareToIgnoreCase(o2.getAppName());
                        }
                    });
                }
                // Shows the full sorted list regardless of what is in the search box.
                filterApps("");
                if (enableProgress) {
                    contentLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (enableProgress) {
                    contentLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        };
        task.execute();
    }

    private void bindListeners() {
        floatingButton.setOnClickListener(this);
        noResultText.setOnClickListener(this);
        searchBox.setOnEditorActionListener(this);
        searchBox.addTextChangedListener(this);
    }

    /**
     * Collects APK paths for the chosen app, or for every selected app with position -1. If any
     * target has no APK yet, it stops and calls generateApks for all targets, whose callback calls
     * shareApp again with the same position.
     */
    private void shareApp(final int selectedPosition) {
        List<String> targetFilePath = new ArrayList<>();
        if (selectedPosition == -1) {
            for (AppInfo app : filteredApps) {
                if (app.isSelected()) {
                    if (app.getApkUri() != null) {
                        targetFilePath.add(app.getApkUri().getPath());
                    } else {
                        generateApks(selectedPosition, true);
                        return;
                    }
                }
            }
        } else {
            if (filteredApps.get(selectedPosition).getApkUri() != null) {
                targetFilePath.add(filteredApps.get(selectedPosition).getApkUri().getPath());
            } else {
                generateApks(selectedPosition, true);
                return;
            }
        }
        showAdThenShare(targetFilePath, true);
    }

    /**
     * With a loaded interstitial, the ad is shown and the paths are held for onAdClosed; otherwise
     * they are shared immediately. Clearing first keeps an earlier request's paths from being
     * shared when this ad closes, and a share of false leaves the list empty.
     */
    private void showAdThenShare(List<String> paths, boolean share) {
        pendingSharePaths.clear();
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            if (share) {
                pendingSharePaths.addAll(paths);
            }
        } else {
            if (share) {
                ShareUtils.shareApks(HomeActivity.this, paths);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.aboutUs: {
                AlertDialog.Builder aboutUs =
                        new AlertDialog.Builder(HomeActivity.this);
                aboutUs.setTitle("Welcome To Brightfield Apps");
                aboutUs.setMessage(getString(R.string.about_us));
                aboutUs.create().show();
                return true;
            }
            case R.id.rateUs: {
                ShareUtils.showUpdateDialog(HomeActivity.this, "Rate Me !",
                        "If you love this app, " +
                                "please take time to rate this app.",
                        "http://play.google.com/store/apps/details?id=" + getPackageName(),
                        "Rate us!");
                return true;
            }
            case R.id.feedback: {
                ShareUtils.sendFeedbackEmail(HomeActivity.this);
                return true;
            }
            case R.id.select_all: {
                // Applies only to displayed apps; refreshSelectionState then updates the button
                // and, when nothing is left selected, hides this item.
                allSelected = !allSelected;
                applySelection(true, allSelected);
                if (appAdapter != null) {
                    appAdapter.notifyDataSetChanged();
                }
                refreshSelectionState();
                invalidateOptionsMenu();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        //Inflate the context menu
        MenuInflater menuInflater = getMenuInflater();
        menu.setHeaderTitle("Actions");
        //A list item gets the single item menu, the floating button the multiple item menu
        if (v instanceof ListView) {
            menuInflater.inflate(R.menu.single_item_options, menu);
        } else {
            menuInflater.inflate(R.menu.multiple_item_option, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A context menu from the floating button carries no adapter info, so the position stays
        // -1, meaning every selected app.
        int selectedPosition = -1;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info != null) {
            selectedPosition = info.position;
        }

        switch (item.getItemId()) {
            case R.id.mn_share:
                shareApp(selectedPosition);
                break;
            case R.id.mn_open:
                // Keeps this app from trying to relaunch itself.
                if (!filteredApps.get(selectedPosition).getPackageName()
                        .equalsIgnoreCase(this.getPackageName())) {
                    appActions.openApp(this, filteredApps.get(selectedPosition).getPackageName());
                } else {
                    Toast.makeText(this, "App is already open!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.mn_backup:
                // Writing APK files needs storage permission; without it the request is made and
                // the user has to pick backup again.
                if (PermissionHelper.getInstance().hasStoragePermission(this)) {
                    generateApks(selectedPosition, false);
                } else {
                    PermissionHelper.getInstance().requestStoragePermission(this);
                }
                break;
            case R.id.mn_detail:
                appActions.openAppSettings(this, filteredApps.get(selectedPosition).getPackageName());
                break;

            case R.id.mn_uninstall:
                appActions.uninstallApp(this, filteredApps.get(selectedPosition).getPackageName());
                // The uninstall screen runs outside this activity, so the list is refreshed when
                // it comes back to the foreground.
                needsRefresh = true;
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsRefresh) {
            loadInstalledApps(false);
            // Resets the flag so later resumes skip the reload.
            needsRefresh = !needsRefresh;
        }
    }

    public void applySelection(boolean fromDisplayed, boolean status) {
        // True acts on the displayed filteredApps, false on every loaded app.
        for (AppInfo app : fromDisplayed ? filteredApps : allApps) {
            app.setSelected(status);
        }
    }

    /**
     * Updates the floating button, hasSelectedItems and the menu from the current selection. With
     * nothing selected it also resets allSelected and clears the displayed flags.
     */
    public void refreshSelectionState() {
        int count = 0;
        for (AppInfo app : filteredApps) {
            if (app.isSelected()) {
                count++;
            }
            // Stops at the first selected app, so count ends as 0 or 1.
            if (count >= 1) {
                break;
            } else {
                floatingButton.setVisibility(View.GONE);
            }
        }
        if (count >= 1) {
            floatingButton.setVisibility(View.VISIBLE);
            hasSelectedItems = true;
            invalidateOptionsMenu();
        } else if (count == 0) {
            allSelected = false;
            applySelection(true, false);
            if (appAdapter != null) {
                appAdapter.notifyDataSetChanged();
            }
            hasSelectedItems = false;
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the floating button opens its multiple-item context menu.
        if (v == floatingButton) {
            openContextMenu(v);
        }
    }

    @Override
    public void onBackPressed() {
        // A non-blank search is cleared first and the list refiltered; only an empty search closes
        // the activity. setText also fires onTextChanged, which refilters.
        if (searchBox.getText().toString().trim().length() > 0) {
            searchBox.setText("");
            filterApps(searchBox.getText().toString());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search key is consumed; other editor actions keep their default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            filterApps(v.getText().toString());
            appActions.hideKeyboard(this, v);
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem selectItem = menu.findItem(R.id.select_all);
        selectItem.setTitle(allSelected ? R.string.label_deselect : R.string.label_select_all);
        // Select all shows only while some app is selected.
        selectItem.setVisible(hasSelectedItems);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Refilters on every keystroke, which also clears all selections.
        filterApps(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // PermissionHelper handles the result of the storage request made in initViews or backup.
        PermissionHelper.getInstance().handlePermissionResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
