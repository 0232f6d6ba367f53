/*
 * Shows a searchable list of installed apps that request the INTERNET permission and returns the
 * package name of the tapped app to the caller as an activity result. onCreate reads the packages
 * the caller already holds and runs loadApplications on a background thread through ThreadUtils.
 * That method builds the entries, moves apps from the saved recent list to the top, and posts the
 * result to updateList on the UI thread. appList keeps the full list for searching and for
 * restoring it afterwards. selectedPackages holds packages whose tap only shows a message.
 */
package com.torrorio.httpcanary.ui.settings;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.R;
import com.torrorio.httpcanary.base.BaseListActivity;
import com.torrorio.httpcanary.base.ViewUtils;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.capture.RiskLevel;
import com.torrorio.httpcanary.config.AppSettings;
import com.torrorio.httpcanary.utils.ThreadUtils;
import com.torrorio.httpcanary.utils.glide.AppIconModel;
import com.torrorio.httpcanary.widget.DialogBuilder;
import com.torrorio.lib.core.util.CollectionUtils;
import com.torrorio.lib.core.util.ItemAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AddTargetAppActivity extends BaseListActivity {

    /**
     * Key under which the chosen package name is put in the result Intent.
     */
    public static final String SELECTED_APP_EXTRA = "selected_app";

    /**
     * Full unfiltered list, assigned only by updateList on the UI thread; it stays null until
     * loading finishes, and the search listener checks for that with isEmpty.
     */
    private List<AppEntry> appList;
    /**
     * Packages from Capture's antiAppPackages found during loading; filled on the loader thread
     * and read by onItemClick.
     */
    private List<String> selectedPackages;

    @Override
    protected final ItemAdapter<AppEntry> createAdapter() {
        // Each row shows the app icon loaded by Glide from an AppIconModel keyed by package name,
        // a risk-level badge, the label and the package name.
        return new ItemAdapter<AppEntry>(this) {

            @Override
            protected final int getLayoutId(int position) {
                return R.layout.item_whitelist_app;
            }

            @Override
            protected final void bindView(View view, AppEntry entry, int position) {
                ImageView icon = (ImageView) findView(view, R.id.icon);
                Glide.with(context)
                        .asDrawable()
                        .load(new AppIconModel(entry.packageName))
                        .into(icon);

                ImageView levelIcon = (ImageView) findView(view, R.id.level);

                // The level is looked up on every bind, and any value other than the three known
                // levels clears the badge rather than leaving the image the view already held.
                final RiskLevel riskLevel = RiskLevel.getLevel(context, entry.packageName);
                if (riskLevel == RiskLevel.GREEN) {
                    levelIcon.setImageResource(R.drawable.ic_level_green);
                } else if (riskLevel == RiskLevel.YELLOW) {
                    levelIcon.setImageResource(R.drawable.ic_level_yellow);
                } else if (riskLevel == RiskLevel.RED) {
                    levelIcon.setImageResource(R.drawable.ic_level_red);
                } else {
                    levelIcon.setImageDrawable(null);
                }

                levelIcon.setOnClickListener(v -> showLevelDialog(riskLevel, v));

                TextView textView = (TextView) findView(view, R.id.text);
                textView.setText(entry.label);

                TextView packageView = (TextView) findView(view, R.id.package_name);
                packageView.setText(entry.packageName);
            }

            private void showLevelDialog(RiskLevel riskLevel, View v) {
                // A null level shows no dialog, and a non-null level that matches no branch shows
                // a dialog with only the OK button.
                if (riskLevel == null) return;
                final DialogBuilder builder = new DialogBuilder(AddTargetAppActivity.this);
                if (riskLevel == RiskLevel.GREEN) {
                    builder.setTitle(R.string.level_title_green);
                    builder.setMessage(AddTargetAppActivity.this.getString(R.string.level_message_green));
                } else if (riskLevel == RiskLevel.YELLOW) {
                    builder.setTitle(R.string.level_title_yellow);
                    builder.setMessage(AddTargetAppActivity.this.getString(R.string.level_message_yellow));
                } else if (riskLevel == RiskLevel.RED) {
                    builder.setTitle(R.string.level_title_red);
                    builder.setMessage(AddTargetAppActivity.this.getString(R.string.level_message_red));
                }
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
            }
        };
    }

    /**
     * Returns false for every item; choosing an app is handled entirely in onItemClick.
     */
    @Override
    protected final boolean canSelectItem(Object item) {
        return false;
    }

    @Override
    protected final void onItemClick(Object item) {
        AppEntry app = (AppEntry) item;
        // Apps that are already picked stay visible but cannot be returned. The screen stays open
        // and only a message is shown.
        if (selectedPackages.contains(app.packageName)) {
            ViewUtils.showMessage(findViewById(android.R.id.content), R.string.message_selected_app);
            return;
        }
        // The result carries only the package name, which the caller reads with
        // SELECTED_APP_EXTRA.
        Intent intent = new Intent();
        intent.putExtra(SELECTED_APP_EXTRA, app.packageName);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Packages the caller already holds, passed under the key selected_apps; loadApplications
        // leaves these out of the list.
        List<String> selectedApps = getIntent().getStringArrayListExtra("selected_apps");
        // Created before the loader starts so the background thread can add to it.
        selectedPackages = new ArrayList<>();
        // Querying packages and loading labels run off the main thread; the list stays empty until
        // updateList is posted back.
        ThreadUtils.execute(() -> loadApplications(selectedApps));
    }

    private void loadApplications(List<String> selectedApps) {
        final PackageManager pm = getPackageManager();
        // GET_PERMISSIONS fills requestedPermissions, which the INTERNET check below needs. With
        // no packages the method returns without ever posting a list.
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        if (CollectionUtils.isEmpty(packages)) {
            return;
        }

        List<String> whitelist = null;
        // The recent list is stored as a JSON array of package names and parsed with the app's
        // Gson instance.
        final String json = AppSettings.getInstance().getString("settings_app_white_list_recently");
        if (!TextUtils.isEmpty(json)) {
            whitelist = App.getGson().fromJson(json, new TypeToken<List<String>>(){}.getType());
        }
        // Recent apps that pass the filters are kept here by package name so they can be placed in
        // the recent list's order afterwards.
        Map<String, AppEntry> whitelistMap = new ArrayMap<>();

        List<AppEntry> appEntries = new ArrayList<>();
        // The loop walks a copy because packages is modified inside it, and removing from the list
        // being iterated would break the for-each loop.
        List<PackageInfo> packageInfos = new ArrayList<>(packages);
        for (PackageInfo packageInfo : packageInfos) {
            // The app itself is never offered.
            if (packageInfo.packageName.equals(getPackageName())) {
                continue;
            }

            // This runs before the selected_apps and permission filters, so these packages are
            // recorded even when they end up hidden. Tapping one that is shown brings up the
            // message instead of returning it.
            if (Capture.getInstance().antiAppPackages.contains(packageInfo.packageName)) {
                selectedPackages.add(packageInfo.packageName);
            }

            // Packages the caller already holds are dropped here, before the permission check.
            if (!CollectionUtils.isEmpty(selectedApps) && selectedApps.contains(packageInfo.packageName)) {
                packages.remove(packageInfo);
                continue;
            }

            // Apps that request no permissions cannot have INTERNET and are skipped.
            if (packageInfo.requestedPermissions == null || packageInfo.requestedPermissions.length <= 0) {
                continue;
            }

            // Only apps that can access the network are offered
            for (String permission : packageInfo.requestedPermissions) {
                if (Manifest.permission.INTERNET.equals(permission)) {
                    if (!CollectionUtils.isEmpty(whitelist) && whitelist.contains(packageInfo.packageName)) {
                        whitelistMap.put(packageInfo.packageName, new AppEntry(packageInfo.packageName,
                                pm.getApplicationLabel(packageInfo.applicationInfo)));
                    } else {
                        appEntries.add(new AppEntry(packageInfo.packageName,
                                pm.getApplicationLabel(packageInfo.applicationInfo)));
                    }
                    // Stops at the first INTERNET match, so an app is added only once even if the
                    // permission appears twice.
                    break;
                }
            }
        }
        // Recently used apps go to the top of the list
        if (!CollectionUtils.isEmpty(whitelist)) {
            // Each recent app that was found is inserted at index 0, which reverses the order:
            // with a recent list of a, b, c the top reads c, b, a, followed by the other apps in
            // the order getInstalledPackages returned them.
            for (String packageName : whitelist) {
                final AppEntry whitelistApp = whitelistMap.get(packageName);
                if (whitelistApp != null) {
                    appEntries.add(0, whitelistApp);
                }
            }
        }
        // The adapter is updated on the UI thread.
        runOnUiThread(() -> updateList(appEntries));
    }

    private void updateList(List<AppEntry> list) {
        // Keeps the full list for the search filter and for restoreFullList.
        appList = list;
        setList(appList);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.apps_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.action_search));
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public final boolean onQueryTextChange(String query) {
                // Before loading finishes there is nothing to filter, so typing is ignored.
                if (CollectionUtils.isEmpty(appList)) {
                    return true;
                }
                List<AppEntry> searchList = new ArrayList<>();
                for (AppEntry appEntry : appList) {
                    // Case-insensitive substring match on the package name or the label. An empty
                    // query matches every entry, so clearing the text shows the full list again.
                    if (appEntry.packageName.toLowerCase().contains(query.toLowerCase())
                            || appEntry.label.toString().toLowerCase().contains(query.toLowerCase())){
                        searchList.add(appEntry);
                    }
                }
                // Only the shown list is replaced; appList stays intact for later queries.
                setList(searchList);
                return true;
            }
        });
        // Closing the search view shows appList again. Returning true tells SearchView that the
        // listener overrides its default close handling.
        searchView.setOnCloseListener(this::restoreFullList);
        return super.onCreateOptionsMenu(menu);
    }

    private boolean restoreFullList() {
        setList(appList);
        return true;
    }

    /**
     * Pairs a package name with the display label returned by getApplicationLabel; the private
     * constructor limits creation to this activity.
     */
    static final class AppEntry {
        final String packageName;
        final CharSequence label;

        private AppEntry(String packageName, CharSequence label) {
            this.packageName = packageName;
            this.label = label;
        }
    }
}
