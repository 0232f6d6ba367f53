/*
 * Robolectric tests for the upgrade screen. Each test saves the upgrade fields to the "settings"
 * preferences, builds the activity, and for downloads clicks the toggle while a MockWebServer
 * serves the APK bytes. Results arrive asynchronously, so the tests poll: they idle the main
 * looper until a condition holds, and they read dialogs through ShadowAlertDialog. The tests cover
 * the success path, failure kinds with retry, the permission request, and back-press handling.
 */
package com.torrorio.httpcanary.ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrorio.httpcanary.R;

import java.io.File;
import java.nio.file.Files;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class VersionUpgradeActivityTest {
    /**
     * The served body and the input for the expected MD5. Its fixed length of 3000 lets the
     * progress bar's max and progress be checked against it.
     */
    private static final byte[] APK = new byte[3000];
    /**
     * One server per test instance. tearDown shuts it down, and a second shutdown in the retry
     * test is harmless there.
     */
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();

    static {
        Arrays.fill(APK, (byte) 'a');
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * commit() writes synchronously, so the values are stored before the activity is built.
     * setup() then drives it through create, start and resume.
     */
    private VersionUpgradeActivity start(String url, String md5) {
        // the changelog's key is the one the screen reads outside "zh" locales
        app.getSharedPreferences("settings", 0).edit().putString("upgrade_version", "2.0")
                .putString("upgrade_url", url).putString("upgrade_md5", md5)
                .putString("MUNFYx4aGSUdGzABABgBEw==", "Fixes").commit();
        return Robolectric.buildActivity(VersionUpgradeActivity.class,
                new Intent(app, VersionUpgradeActivity.class)).setup().get();
    }

    /**
     * The permission is granted first so the click goes straight to downloading rather than
     * requesting it, as the no-permission test shows.
     */
    private VersionUpgradeActivity startDownload(String md5) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VersionUpgradeActivity activity = start(server.url("/app.apk").toString(), md5);
        activity.findViewById(R.id.toggle_button).performClick();
        return activity;
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about ten seconds. Each round idles the main
     * looper so callbacks posted from the download thread run. If time runs out, the final
     * assertTrue fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Idling after the click lets work the button's listener posted to the main looper finish
     * before the caller asserts.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog awaitDialog() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Signum 1 keeps the digest positive, and %032x pads with leading zeros. A digest starting
     * with byte 0x0f therefore still yields "0f..." and 32 hex digits.
     */
    private static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    @Test
    public void showsVersionAndChangelog_closesWithoutUrl() {
        VersionUpgradeActivity activity = start("http://127.0.0.1/app.apk", "");
        assertEquals("New version: 2.0", ((TextView) activity.findViewById(R.id.version_label)).getText().toString());
        assertEquals("Fixes", ((TextView) activity.findViewById(R.id.changelog)).getText().toString());
        assertFalse(activity.isFinishing());

        // With a null URL the screen finishes as soon as it is set up.
        assertTrue(start(null, "").isFinishing());
    }

    @Test
    public void upgradeDownloadsChecksMd5AndStartsInstaller() throws Exception {
        // Registers an activity with an ACTION_VIEW filter for the APK MIME type, so an installer
        // exists to receive the install intent.
        ComponentName installer = new ComponentName("com.example.installer", "Installer");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/vnd.android.package-archive");
        packageManager.addIntentFilterForActivity(installer, filter);
        server.enqueue(new MockResponse().setBody(new Buffer().write(APK)));

        VersionUpgradeActivity activity = startDownload(md5(APK));
        // Hiding the button and showing progress happen right after the click, before any bytes
        // arrive.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toggle_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar_layout).getVisibility());
        await(activity::isFinishing);

        ProgressBar progressBar = activity.findViewById(R.id.progress_bar);
        // Max equals the body length, as sent in Content-Length, and progress reaches it once the
        // whole file is read.
        assertEquals(APK.length, progressBar.getMax());
        assertEquals(APK.length, progressBar.getProgress());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("com.torrorio.httpcanary.provider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The content URI's last path segment names a file in the cache dir that holds exactly the
        // served bytes.
        assertArrayEquals(APK, Files.readAllBytes(new File(app.getCacheDir(), intent.getData().getLastPathSegment()).toPath()));
    }

    @Test
    public void upgradeWithoutPermissionAsksForIt() {
        VersionUpgradeActivity activity = start(server.url("/app.apk").toString(), "");
        activity.findViewById(R.id.toggle_button).performClick();
        // Without the permission the click only requests it: the button stays visible and no
        // request reaches the server.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toggle_button).getVisibility());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void failuresShowRetryDialog_retryDownloadsAgain_cancelCloses() throws Exception {
        // Three failures are queued in order: a 500 status, a body with no length, and a body
        // whose MD5 differs. A fourth attempt fails because the server is shut down.
        server.enqueue(new MockResponse().setResponseCode(500).setBody(new Buffer().write(APK)));
        server.enqueue(new MockResponse().setChunkedBody(new Buffer().write(APK), 1024)); // no Content-Length
        server.enqueue(new MockResponse().setBody("other bytes")); // MD5 mismatch
        VersionUpgradeActivity activity = startDownload(md5(APK));
        // Each pass expects the failure dialog with the activity still open, and a request count
        // equal to the attempt number (1, 2, 3). The positive button then starts the next
        // download.
        for (int attempt = 1; attempt <= 4; attempt++) {
            AlertDialog dialog = awaitDialog();
            assertEquals(app.getString(R.string.labels_versionUpgrade_failed), shadowOf(dialog).getMessage().toString());
            assertFalse(activity.isFinishing());
            if (attempt == 3) {
                server.shutdown(); // the last attempt finds no server
            } else if (attempt == 4) {
                click(dialog, DialogInterface.BUTTON_NEGATIVE);
                assertTrue(activity.isFinishing());
                return;
            }
            assertEquals(attempt, server.getRequestCount());
            click(dialog, DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Test
    public void backWhileDownloadingAsksBeforeLeaving() throws Exception {
        // When no download is running, back simply finishes the screen and no dialog is created.
        VersionUpgradeActivity idle = start("http://127.0.0.1/app.apk", "");
        idle.onBackPressed();
        assertTrue(idle.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // NO_RESPONSE leaves the download hanging, so the activity is still mid-download when back
        // is pressed.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        VersionUpgradeActivity activity = startDownload(md5(APK));
        activity.onBackPressed();
        AlertDialog dialog = awaitDialog();
        assertEquals(app.getString(R.string.labels_versionUpgrade_doNotClose), shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE); // Cancel: stay
        assertFalse(activity.isFinishing());

        // The dialog appears again on each back press while the download is running.
        activity.onBackPressed();
        click(awaitDialog(), DialogInterface.BUTTON_NEGATIVE); // OK: leave
        assertTrue(activity.isFinishing());
    }
}
