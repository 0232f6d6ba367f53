/*
 * Tests the picker that lists installed apps as candidate capture targets. Fake packages are
 * installed into the shadow PackageManager, and the app list loads in the background, so start
 * waits until it has rows. The test checks which packages are shown and in what order, with their
 * labels, icons and risk levels, and how the search filters the list. It also checks that tapping
 * an app returns its package name unless the app is already a target.
 */
package com.torrorio.httpcanary.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.torrorio.httpcanary.R;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.capture.RiskLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddTargetAppActivityTest {
    private static final String NET = Manifest.permission.INTERNET;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Capture is a process-wide singleton, so targets added by one test would otherwise leak
        // into the next.
        Capture.getInstance().antiAppPackages.clear();
    }

    /**
     * An empty permissions array is stored as null, which models a package that requests nothing.
     * The label is set through nonLocalizedLabel, so no resources are needed.
     */
    private void install(String pkg, String label, int targetSdk, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = permissions.length == 0 ? null : permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.targetSdkVersion = targetSdk;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** web (API 23), mail (26), maps and chat (30) use the network; calc does not, notes asks nothing. */
    private AddTargetAppActivity start(String... selectedApps) throws InterruptedException {
        install("com.a.web", "Browser", 23, Manifest.permission.CAMERA, NET);
        install("com.b.mail", "Mail", 26, NET);
        install("com.c.maps", "Maps", 30, NET);
        install("com.d.calc", "Calc", 30, Manifest.permission.CAMERA);
        install("com.e.notes", "Notes", 30);
        install("com.f.chat", "Chat", 30, NET);
        Intent intent = new Intent(app, AddTargetAppActivity.class)
                .putStringArrayListExtra("selected_apps", new ArrayList<>(Arrays.asList(selectedApps)));
        AddTargetAppActivity activity = Robolectric.buildActivity(AddTargetAppActivity.class, intent).setup().get();
        // Rows appear only after the background load finishes, so the activity is returned only
        // once the list has at least one row.
        await(() -> list(activity).getCount() > 0);
        return activity;
    }

    private static ListView list(Activity activity) {
        // The ListView is the activity's own content view: the first child of
        // android.R.id.content.
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> shown(Activity activity) {
        ListView list = list(activity);
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            packages.add(((AddTargetAppActivity.AppEntry) list.getItemAtPosition(i)).packageName);
        }
        return packages;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void listsNetworkAppsWithIconLabelAndLevelRecentFirst() throws Exception {
        ColorDrawable mapsIcon = new ColorDrawable(0xff00ff00);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.c.maps", mapsIcon);
        // The recent list is stored as a JSON array string. "gone.app" is not installed and must
        // simply be skipped.
        app.getSharedPreferences("settings", 0).edit()
                .putString("settings_app_white_list_recently", "[\"com.b.mail\",\"gone.app\",\"com.c.maps\"]").commit();
        // Passing "com.a.web" as already selected removes it from the list, even though it
        // requests INTERNET.
        AddTargetAppActivity activity = start("com.a.web");

        // this app, the apps given and those without INTERNET are left out; the recent apps come
        // first, in the reverse of their stored order
        assertEquals(Arrays.asList("com.c.maps", "com.b.mail", "com.f.chat"), shown(activity));
        View row = list(activity).getChildAt(0);
        assertEquals("Maps", ((TextView) row.findViewById(R.id.text)).getText().toString());
        assertEquals("com.c.maps", ((TextView) row.findViewById(R.id.package_name)).getText().toString());
        ImageView icon = row.findViewById(R.id.icon);
        // Icons load asynchronously, so the icon is awaited rather than read at once.
        await(() -> icon.getDrawable() == mapsIcon);
        ImageView level = row.findViewById(R.id.level);
        // Maps targets API 30, which gives the red level.
        assertEquals(R.drawable.ic_level_red, shadowOf(level.getDrawable()).getCreatedFromResId());

        // Row 1 is Mail, which targets API 26 and is therefore yellow; tapping its level icon
        // explains that level in a dialog.
        list(activity).getChildAt(1).findViewById(R.id.level).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.level_title_yellow), dialog.getTitle().toString());
        assertEquals(app.getString(R.string.level_message_yellow), dialog.getMessage().toString());
    }

    @Test
    public void riskLevelFollowsTargetSdk() {
        // These cases pin the boundaries: API 23 is green, 24 through 27 are yellow, 28 is red,
        // and an uninstalled package has no level.
        install("p23", "", 23);
        install("p24", "", 24);
        install("p27", "", 27);
        install("p28", "", 28);
        assertEquals(RiskLevel.GREEN, RiskLevel.getLevel(app, "p23"));
        assertEquals(RiskLevel.YELLOW, RiskLevel.getLevel(app, "p24"));
        assertEquals(RiskLevel.YELLOW, RiskLevel.getLevel(app, "p27"));
        assertEquals(RiskLevel.RED, RiskLevel.getLevel(app, "p28"));
        assertNull(RiskLevel.getLevel(app, "not.installed"));
    }

    @Test
    public void searchFiltersByPackageOrLabelAndCloseRestores() throws Exception {
        AddTargetAppActivity activity = start();
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.search).getActionView();
        // Matching ignores case and checks both the label ("Browser") and the package name.
        search.setQuery("BROW", false);
        assertEquals(Arrays.asList("com.a.web"), shown(activity));
        search.setQuery("Com.B", false);
        assertEquals(Arrays.asList("com.b.mail"), shown(activity));

        // The close button is a framework view, so its id is looked up by name through the system
        // Resources. Tapping it brings back the full list.
        search.findViewById(Resources.getSystem().getIdentifier("search_close_btn", "id", "android")).performClick();
        assertEquals(Arrays.asList("com.a.web", "com.b.mail", "com.c.maps", "com.f.chat"), shown(activity));
    }

    @Test
    public void tapReturnsPackageUnlessAlreadyATarget() throws Exception {
        // Mail is made an existing target before the activity starts.
        Capture.getInstance().antiAppPackages.add("com.b.mail");
        AddTargetAppActivity activity = start();
        ListView list = list(activity);

        // With no recent apps stored, Mail is at index 1. Picking it only shows a toast and leaves
        // the picker open.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(app.getString(R.string.message_selected_app), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Maps is not a target yet, so it is returned as "selected_app" with RESULT_OK.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("com.c.maps", shadowOf(activity).getResultIntent().getStringExtra("selected_app"));
    }
}
