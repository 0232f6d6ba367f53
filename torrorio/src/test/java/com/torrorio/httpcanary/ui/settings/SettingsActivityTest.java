/*
 * Covers the main settings screen. Each row is clicked, and the test checks the stored
 * SharedPreferences values, the EventBus events and the screens it opens. This test class
 * subscribes to the default EventBus for each test and records every event, so assertions can
 * check what a click posted. Slow work such as measuring and clearing the cache, or downloading
 * through a Downloader pointed at a MockWebServer, is awaited by polling the main looper. The
 * Capture singleton and the server are reset afterwards.
 */
package com.torrorio.httpcanary.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorio.base.net.Downloader;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.R;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.model.CaptureStopEvent;
import com.torrorio.httpcanary.ui.certificate.CertificateManagerActivity;
import com.torrorio.httpcanary.ui.certificate.CertificateSettingsActivity;
import com.torrorio.httpcanary.ui.interaction.UISettingsActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("settings", 0);
    /**
     * Filled by onEvent with every object posted on the default bus while this instance is
     * registered in setUp.
     */
    private final List<Object> events = new ArrayList<>();
    private final MockWebServer server = new MockWebServer();
    private ActivityController<SettingsActivity> controller;

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        // The running flag lives on the shared Capture singleton, and a test that sets it would
        // otherwise affect later tests.
        Capture.getInstance().netBare.running = false;
        server.shutdown();
    }

    private SettingsActivity start() {
        controller = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup();
        return controller.get();
    }

    /**
     * Polls for up to about 10 s, twice as long as the other helpers, to leave time for file work
     * and network calls.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idling after the click runs whatever the dialog's handler posted, such as the start of a
     * clear or a download.
     */
    private static void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the class name of the activity the button started.
     */
    private static String nextScreen(Activity activity, int button) {
        activity.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void switchesShowAndStoreSettings_postEvents() {
        // Presetting the last two keys to true is why rows 2 and 3 start checked (was = i >= 2).
        prefs.edit().putBoolean("settings_block_response", true).putBoolean("settings_ignore_router_packets", true).commit();
        SettingsActivity activity = start();
        int[][] rows = {{R.id.httpOnlyButton, R.id.httpOnlySwitch}, {R.id.blockRequestButton, R.id.blockRequestSwitch},
                {R.id.blockResponseButton, R.id.blockResponseSwitch}, {R.id.ignoreRouterButton, R.id.ignoreRouterSwitch}};
        String[] keys = {"settings_http_only", "settings_block_request", "settings_block_response", "settings_ignore_router_packets"};
        // The HTTP-only switch posts a CaptureStopEvent, the two block switches post a
        // SettingsChangedEvent, and the router switch posts nothing.
        Class<?>[] posted = {CaptureStopEvent.class, SettingsActivity.SettingsChangedEvent.class,
                SettingsActivity.SettingsChangedEvent.class, null};
        for (int i = 0; i < 4; i++) {
            boolean was = i >= 2;
            assertEquals(was, ((Checkable) activity.findViewById(rows[i][1])).isChecked());
            events.clear();
            activity.findViewById(rows[i][0]).performClick();
            assertEquals(!was, ((Checkable) activity.findViewById(rows[i][1])).isChecked());
            // Using the old state as the default makes the check fail unless the new value was
            // actually written.
            assertEquals(!was, prefs.getBoolean(keys[i], was));
            assertEquals(posted[i] == null ? 0 : 1, events.size());
            assertTrue(posted[i] == null || posted[i].isInstance(events.get(0)));
        }
    }

    @Test
    public void dnsRowShowsServers_dnsScreenEditsListAndReturns() {
        SettingsActivity activity = start();
        // With no stored servers the row reads "None".
        assertEquals("None", text(activity, R.id.dnsServerText));
        activity.findViewById(R.id.dnsServerButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The DNS screen is started for a result with request code 1, which receiveResult below
        // must match.
        assertEquals(1, started.requestCode);

        DNSServerActivity dns = Robolectric.buildActivity(DNSServerActivity.class, started.intent).setup().get();
        EditText input = dns.findViewById(R.id.dnsServerInput);
        // The host name is rejected with a toast, and the two IPv4 addresses are accepted. The
        // rejection is still the latest toast, so accepting an address shows no toast.
        for (String server : new String[] {"dns.example", "10.0.0.53", "127.0.0.53"}) {
            input.setText(server);
            dns.findViewById(R.id.dnsServerAddButton).performClick();
        }
        assertEquals("Enter an IPv4 address.", ShadowToast.getTextOfLatestToast());
        // The DNS screen sets RESULT_OK as soon as its list has changed.
        assertEquals(Activity.RESULT_OK, shadowOf(dns).getResultCode());
        // A cancelled result leaves the row as it was and posts nothing. The OK result that
        // follows re-reads the list, shows "2 servers" and posts a CaptureStopEvent.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("None", text(activity, R.id.dnsServerText));
        assertTrue(events.isEmpty());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("2 servers", text(activity, R.id.dnsServerText));
        assertTrue(events.get(0) instanceof CaptureStopEvent);

        ((ListView) dns.findViewById(R.id.dnsServerList)).performItemClick(null, 0, 0);
        // After the first entry is removed in the DNS list, one server remains, and the row shows
        // its address instead of a count.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("127.0.0.53", text(activity, R.id.dnsServerText));
    }

    @Test
    public void cacheRowShowsSize_clearsAfterQuestion_refusesWhileCapturing() throws Exception {
        // 3,000 bytes in the external cache plus an empty history file: the size shown is exactly
        // 3,000 bytes, and clearing must remove both files.
        Files.write(new File(app.getExternalCacheDir(), "a.bin").toPath(), new byte[3000]);
        File history = new File(app.getFilesDir(), "histories/1");
        history.getParentFile().mkdirs();
        history.createNewFile();
        SettingsActivity activity = start();
        String sizeText = app.getString(R.string.cache_size, Formatter.formatFileSize(app, 3000));
        await(() -> text(activity, R.id.cacheSizeText).equals(sizeText));
        // The clear button is clickable only while the cache is not empty; after clearing it is
        // disabled.
        assertTrue(activity.findViewById(R.id.clearCacheButton).isClickable());

        // While capturing, the clear is refused with a toast and no dialog appears.
        Capture.getInstance().netBare.running = true;
        activity.findViewById(R.id.clearCacheButton).performClick();
        assertEquals("Stop capturing before clearing the cache.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Capture.getInstance().netBare.running = false;
        activity.findViewById(R.id.clearCacheButton).performClick();
        // Only confirming the dialog starts the clear, which runs asynchronously and posts a
        // CaptureStopEvent with clearCache set.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        await(() -> !history.exists() && !new File(app.getExternalCacheDir(), "a.bin").exists());
        assertTrue(((CaptureStopEvent) events.get(0)).clearCache);
        assertEquals(app.getString(R.string.cache_size, Formatter.formatFileSize(app, 0)), text(activity, R.id.cacheSizeText));
        assertFalse(activity.findViewById(R.id.clearCacheButton).isClickable());
    }

    /**
     * Builds a package with versionName "4.0", which the status row shows once the package is
     * installed.
     */
    private static PackageInfo pkg(String name, int targetSdk) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = "4.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.targetSdkVersion = targetSdk;
        return info;
    }

    @Test
    public void parallelSpaceRows_tapDownloadsAfterOneWarningAndInstalls_orShowsFailure() throws Exception {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName installer = new ComponentName("com.example.installer", "Installer");
        packageManager.addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/vnd.android.package-archive");
        packageManager.addIntentFilterForActivity(installer, filter);
        // Responses are served in order: the first download attempt gets a 404, and the second
        // gets the body "apk".
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody("apk"));
        // the code's URL is sent to the loopback server
        App.getInstance().downloader = new Downloader(new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(
                chain.request().newBuilder().url(server.url(chain.request().url().encodedPath())).build())).build());
        SettingsActivity activity = start();
        assertEquals("Not installed: tap to download", text(activity, R.id.parallelSpaceStatus));

        activity.findViewById(R.id.parallelSpaceButton).performClick();
        // The first tap shows only the warning dialog; nothing is requested until it is confirmed.
        assertEquals(0, server.getRequestCount());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        String failed = app.getString(R.string.cannot_connect_to_appstore);
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // The second tap downloads without asking again, so the warning appears only once.
        activity.findViewById(R.id.parallelSpaceButton).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is written into the cache dir under the last path segment of the install
        // intent's data URI, and the intent carries the package-archive MIME type.
        assertEquals("apk", new String(Files.readAllBytes(new File(app.getCacheDir(), install.getData().getLastPathSegment()).toPath())));
        assertEquals("/app/parallel_space.apk", server.takeRequest().getPath());
        // Stopping the server makes the 64-bit download fail, and that failure has its own
        // message.
        server.shutdown();
        activity.findViewById(R.id.parallelSpace64Button).performClick();
        String failed64 = app.getString(R.string.cannot_connect_to_appstore_64bit);
        await(() -> failed64.equals(ShadowToast.getTextOfLatestToast()));

        packageManager.installPackage(pkg("com.lbe.parallel.intl", 23));
        packageManager.installPackage(pkg("com.lbe.parallel.intl.arm64", 24));
        // Status rows are refreshed on resume, so pausing and resuming picks up the newly
        // installed packages.
        controller.pause().resume();
        assertEquals("Installed, version 4.0", text(activity, R.id.parallelSpaceStatus));
        SettingsActivity next = start();
        // A fresh activity shows the 64-bit package (target API 24) as too new. Tapping its row
        // then only shows a note, and tapping the installed row only shows a toast.
        assertEquals("The installed 64-bit version is too new", text(next, R.id.parallelSpace64Status));
        next.findViewById(R.id.parallelSpace64Button).performClick();
        assertEquals(app.getString(R.string.parallel_space_is_too_new_64bit_note), ShadowToast.getTextOfLatestToast());
        next.findViewById(R.id.parallelSpaceButton).performClick();
        assertEquals(app.getString(R.string.parallel_space_is_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateMenuAndRowsOpenScreens() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The app's launcher entry resolves to SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), launch.getComponent().getClassName());
        SettingsActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_update);
        assertEquals("This is the latest version.", ShadowToast.getTextOfLatestToast());
        // When the "upgrade" preference is true, the update item opens VersionUpgradeActivity
        // instead of showing the "latest version" toast.
        prefs.edit().putBoolean("upgrade", true).commit();
        shadowOf(activity).clickMenuItem(R.id.action_update);
        assertEquals(VersionUpgradeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertEquals(CertificateSettingsActivity.class.getName(), nextScreen(activity, R.id.certificateSettingsButton));
        assertEquals(CertificateManagerActivity.class.getName(), nextScreen(activity, R.id.certificateManagerButton));
        assertEquals(UISettingsActivity.class.getName(), nextScreen(activity, R.id.UISettingsButton));
    }
}
