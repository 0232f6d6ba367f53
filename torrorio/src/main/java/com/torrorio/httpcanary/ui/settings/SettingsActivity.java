/*
 * Backs the settings screen of the capture app. It binds each row to a preference in the shared
 * AppSettings store, shows the configured DNS servers and the external cache size, and offers
 * downloads of two optional APKs whose install state it probes through the package manager.
 * onCreate wires every view, reads the stored switch states, probes both packages, and measures
 * the cache on a worker thread before posting the result back to the UI. Setting changes are
 * written to the store and announced on the default EventBus, either as a CaptureStopEvent that
 * ends capturing or as a SettingsChangedEvent. Install results travel through an InstallCallback
 * that sets a reload flag, which onResume consumes to refresh the package status once the user
 * returns from the system installer.
 */
package com.torrorio.httpcanary.ui.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.gson.reflect.TypeToken;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.R;
import com.torrorio.httpcanary.StringDecoder;
import com.torrorio.httpcanary.analytics.Analytics;
import com.torrorio.httpcanary.base.LoadingDialog;
import com.torrorio.httpcanary.base.ViewUtils;
import com.torrorio.httpcanary.capture.Capture;
import com.torrorio.httpcanary.config.AppSettings;
import com.torrorio.httpcanary.jni.Bridge;
import com.torrorio.httpcanary.model.CaptureStopEvent;
import com.torrorio.httpcanary.ui.certificate.CertificateManagerActivity;
import com.torrorio.httpcanary.ui.certificate.CertificateSettingsActivity;
import com.torrorio.httpcanary.ui.interaction.UISettingsActivity;
import com.torrorio.httpcanary.ui.others.HistoriesActivity;
import com.torrorio.httpcanary.utils.ThreadUtils;
import com.torrorio.httpcanary.widget.DialogBuilder;
import com.torrorio.common.android.app.BaseActivity;
import com.torrorio.lib.core.util.CollectionUtils;
import com.torrorio.lib.core.util.FileUtils;
import com.torrorio.common.core.utils.IoUtils;
import com.torrorio.common.core.utils.PreferenceStore;
import com.torrorio.base.android.util.ActivityStateUtils;
import com.torrorio.base.net.DownloadCallback;
import com.torrorio.security.BridgeHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

public final class SettingsActivity extends BaseActivity {
    private Switch httpOnlySwitch;
    private Switch blockRequestSwitch;
    private Switch blockResponseSwitch;
    private Switch ignoreRouterSwitch;
    private TextView dnsServerText;
    private View clearCacheButton;
    private TextView cacheSizeText;
    /**
     * The shared AppSettings instance, assigned in onCreate before any click handler or the
     * options menu can read it; every switch row takes its initial state from it and writes back
     * through it.
     */
    private PreferenceStore settingsStore;

    private TextView parallelSpaceStatus;
    private TextView parallelSpace64Status;

    /**
     * Set by the install callbacks once the system installer has been launched, and cleared by
     * onResume after the status is reread, so each successful launch causes exactly one refresh.
     */
    private boolean reloadParallelSpace;
    private boolean reloadParallelSpace64;
    /**
     * Filled by the refresh methods. The install click handlers check the too-new flag first and
     * the installed flag second, and download only when both are false.
     */
    private boolean parallelSpaceInstalled;
    private boolean parallelSpace64Installed;
    private boolean parallelSpaceTooNew;
    private boolean parallelSpace64TooNew;

    @SuppressWarnings({"all"})
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // A missing or failing Bridge.b() is treated as tampering.
        try {
            Bridge.class.getDeclaredMethod("b").invoke(null);
        } catch (NoSuchMethodException e) {
            BridgeHelper.onTampered();
            Analytics.logEvent("App_Attacked_Reversed");
        } catch (IllegalAccessException e) {
            BridgeHelper.onTampered();
            Analytics.logEvent("App_Attacked_Reversed");
        } catch (InvocationTargetException e) {
            BridgeHelper.onTampered();
            Analytics.logEvent("App_Attacked_Reversed");
        }
        findViewById(R.id.certificateSettingsButton).setOnClickListener(
                this::onCertificateSettingsClick);
        httpOnlySwitch = findViewById(R.id.httpOnlySwitch);
        findViewById(R.id.httpOnlyButton).setOnClickListener(this::onHttpOnlyToggle);
        blockRequestSwitch = findViewById(R.id.blockRequestSwitch);
        findViewById(R.id.blockRequestButton).setOnClickListener(this::onBlockRequestToggle);
        blockResponseSwitch = findViewById(R.id.blockResponseSwitch);
        findViewById(R.id.blockResponseButton).setOnClickListener(this::onBlockResponseToggle);
        ignoreRouterSwitch = findViewById(R.id.ignoreRouterSwitch);
        findViewById(R.id.ignoreRouterButton).setOnClickListener(this::onIgnoreRouterToggle);
        findViewById(R.id.certificateManagerButton).setOnClickListener(
                this::onCertificateManagerClick);
        findViewById(R.id.dnsServerButton).setOnClickListener(this::onDnsServerClick);
        dnsServerText = findViewById(R.id.dnsServerText);
        findViewById(R.id.UISettingsButton).setOnClickListener(this::onOpenUiSettingsClick);

        parallelSpaceStatus = findViewById(R.id.parallelSpaceStatus);
        View parallelSpaceButton = findViewById(R.id.parallelSpaceButton);
        parallelSpaceButton.setOnClickListener(this::onInstallParallelSpaceClick);
        parallelSpace64Status = findViewById(R.id.parallelSpace64Status);
        View parallelSpace64Button = findViewById(R.id.parallelSpace64Button);
        parallelSpace64Button.setOnClickListener(this::onInstallParallelSpace64Click);
        // Example: an API 26 device reporting arm64-v8a, armeabi-v7a and armeabi shows both
        // buttons. The same device without armeabi in its list shows neither, since both buttons
        // need API 24 or higher and armeabi.
        boolean apiOK = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
        boolean cpuArmeabi = Build.SUPPORTED_ABIS != null
                && Arrays.asList(Build.SUPPORTED_ABIS).contains("armeabi");
        boolean cpu64Bit = Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0;
        parallelSpaceButton.setVisibility(apiOK && cpuArmeabi ? View.VISIBLE : View.GONE);
        parallelSpace64Button.setVisibility(apiOK && cpuArmeabi && cpu64Bit ? View.VISIBLE : View.GONE);

        clearCacheButton = findViewById(R.id.clearCacheButton);
        cacheSizeText = findViewById(R.id.cacheSizeText);
        clearCacheButton.setOnClickListener(this::onClearCacheClick);
        // Stays unclickable until computeCacheSize reports a nonzero size, so a click before the
        // measurement finishes does nothing.
        clearCacheButton.setClickable(false);

        settingsStore = AppSettings.getInstance();

        // Every switch defaults to off when its key has never been stored.
        httpOnlySwitch.setChecked(settingsStore.getBoolean("settings_http_only", false));
        blockRequestSwitch.setChecked(settingsStore.getBoolean("settings_block_request", false));
        blockResponseSwitch.setChecked(settingsStore.getBoolean("settings_block_response", false));
        ignoreRouterSwitch.setChecked(settingsStore.getBoolean("settings_ignore_router_packets", false));
        loadDnsServers();
        // Parallel Space
        refreshParallelSpaceStatus();
        refreshParallelSpace64Status();
        // Cache size.
        ThreadUtils.execute(this::computeCacheSize);
    }

    /**
     * The update icon turns red when the stored "upgrade" flag is true. The flag is only read
     * while the menu is built, so the icon reflects its value at that moment.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        MenuItem item = menu.findItem(R.id.action_update);
        if (item != null) {
            item.setIcon(settingsStore.getBoolean("upgrade", false) ?
                    R.drawable.ic_version_upgrade_red : R.drawable.ic_version_upgrade);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // With the "upgrade" flag false, only a message is shown; in both cases the item is still
        // passed on to the superclass.
        if (item.getItemId() == R.id.action_update) {
            if (settingsStore.getBoolean("upgrade", false)) {
                startActivity(new Intent(this, VersionUpgradeActivity.class));
            } else {
                ViewUtils.showMessage(clearCacheButton, R.string.already_latest_version);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        if (reloadParallelSpace) {
            refreshParallelSpaceStatus();
            reloadParallelSpace = false;
        }
        if (reloadParallelSpace64) {
            refreshParallelSpace64Status();
            reloadParallelSpace64 = false;
        }
    }

    /**
     * Positive-button handler of the clear-cache dialog. File deletion runs in the background
     * while the UI updates at once: the label shows a formatted zero and the button is disabled
     * without waiting for the deletion to finish.
     */
    private void clearCache(DialogInterface dialog, int which) {
        ThreadUtils.execute(this::clearCacheFiles);
        EventBus.getDefault().post(new CaptureStopEvent(true));
        String formattedSize = Formatter.formatFileSize(getApplicationContext(), 0);
        cacheSizeText.setText(getString(R.string.cache_size, formattedSize));
        clearCacheButton.setClickable(false);
        ViewUtils.showMessage(clearCacheButton, R.string.clear_cache_success);
        Analytics.logEvent("Settings_ClearCache");
    }

    private void onClearCacheClick(View view) {
        // Clearing is refused while the capture engine reports running. Otherwise the user must
        // confirm, and only the positive button reaches clearCache.
        if (Capture.getInstance().netBare.running) {
            ViewUtils.showMessage(clearCacheButton, R.string.cannot_clear_cache_while_capturing);
            return;
        }
        new DialogBuilder(this)
                .setMessage(R.string.note_cano_clear_cache)
                .setPositiveButton(R.string.yes, this::clearCache)
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Downloads an APK from url into the internal cache directory and hands it to the system
     * installer, reporting through callback. The first call on this activity instance only shows a
     * warning and returns. Its positive button calls back into this method, which then sees
     * downloadWarningShown set and goes straight to the download.
     */
    private void downloadAndInstall(String url, InstallCallback callback) {
        if (!downloadWarningShown) {
            new DialogBuilder(this)
                    .setMessage(R.string.download_and_install_warning)
                    .setPositiveButton(R.string.positive_reply, (dialog, which) -> {
                        confirmAndDownload(url, callback, dialog, which);
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
            // Set whether or not the user confirms, so after a declined warning the next click
            // downloads without asking again. It is a plain field and starts false whenever the
            // activity is created.
            downloadWarningShown = true;
            return;
        }
        // The loading dialog is created once and reused by later downloads; both download
        // callbacks dismiss it.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.show();
        App.getInstance().downloader.download(url, new DownloadCallback() {
            // Saves a successful response as an APK in the cache dir and starts the installer.
            @Override
            public final void onResponse(Response response) {
                super.onResponse(response);
                // When the activity is already dead, the body is neither read nor reported, but
                // the response is still closed and the dialog dismissed below.
                if (!ActivityStateUtils.isActivityDead(SettingsActivity.this)) {
                    final ResponseBody body = response.body();
                    if (!response.isSuccessful() || body == null) {
                        runOnUiThread(callback::onFailure);
                    } else {
                        // The current time in milliseconds names the file, so successive downloads
                        // get distinct names unless two land in the same millisecond.
                        File file = new File(getCacheDir(), System.currentTimeMillis() + ".apk");

                        boolean ok;
                        FileOutputStream output = null;
                        // The inner catch turns a failed open or copy into a failure callback with
                        // ok set to false. The outer finally closes the stream on every path,
                        // including a null output when opening the file failed.
                        try {
                            try {
                                output = new FileOutputStream(file);
                                IoUtils.copy(body.byteStream(), output);
                                ok = true;
                            } catch (IOException e) {
                                runOnUiThread(callback::onFailure);
                                ok = false;
                            }
                        } finally {
                            IoUtils.closeQuietly(output);
                        }
                        if (ok) {
                            // The installer is started on the UI thread. The callback learns only
                            // whether an activity for the intent was found, not whether the
                            // install completed.
                            runOnUiThread(() -> installDownloaded(file, callback));
                        }
                    }
                }
                response.close();
                progressDialog.dismiss();
            }

            @Override
            public final void onFailure(Throwable throwable) {
                if (!ActivityStateUtils.isActivityDead(SettingsActivity.this)) {
                    runOnUiThread(callback::onFailure);
                }
                progressDialog.dismiss();
            }

            // Maps installApk's boolean result onto the caller's callback.
            private void installDownloaded(File file, InstallCallback callback) {
                if (installApk(file)) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Positive-button handler of the warning dialog. It ignores dialog and which and re-enters
     * downloadAndInstall, now that the warning flag is set.
     */
    private void confirmAndDownload(String url, InstallCallback callback, DialogInterface dialog,
                                    int which) {
        downloadAndInstall(url, callback);
    }

    /**
     * Outcome of downloadAndInstall; both methods are invoked on the UI thread through
     * runOnUiThread.
     */
    private interface InstallCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Builds an ACTION_VIEW intent for the package-archive MIME type and starts it only if the
     * package manager resolves an activity for it. Otherwise it returns false, which the callers
     * report as a failure.
     */
    private boolean installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        // From API 24 on, the file is shared through the FileProvider authority formed from this
        // package name plus ".provider", with a read grant. Older releases receive a plain file
        // URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        if (getPackageManager().resolveActivity(intent, 0) != null) {
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Refuses when the 64-bit package is already present or targets API 24 or higher. Otherwise it
     * starts the download, and the analytics event is logged even when only the warning dialog
     * appears.
     */
    private void onInstallParallelSpace64Click(View view) {
        if (parallelSpace64TooNew) {
            ViewUtils.showMessage(parallelSpace64Status, R.string.parallel_space_is_too_new_64bit_note);
            return;
        }
        if (parallelSpace64Installed) {
            ViewUtils.showMessage(parallelSpace64Status, R.string.parallel_space_is_installed_64bit);
            return;
        }
        downloadAndInstall("https://downloads.example/app/parallel_space_64bit.apk",
                new InstallCallback() {
                    @Override
                    public final void onSuccess() {
                        // The status is reread in onResume after the user leaves the installer,
                        // not here.
                        reloadParallelSpace64 = true;
                    }

                    @Override
                    public final void onFailure() {
                        ViewUtils.showMessage(parallelSpace64Status, R.string.cannot_connect_to_appstore_64bit);
                    }
                });
        Analytics.logEvent("Settings_Install_ParallelSpace64bit");
    }

    /**
     * Same flow as the 64-bit handler, with its own flags, status view and messages.
     */
    private void onInstallParallelSpaceClick(View view) {
        if (parallelSpaceTooNew) {
            ViewUtils.showMessage(parallelSpaceStatus, R.string.parallel_space_is_too_new_note);
            return;
        }
        if (parallelSpaceInstalled) {
            ViewUtils.showMessage(parallelSpaceStatus, R.string.parallel_space_is_installed);
            return;
        }
        downloadAndInstall("https://downloads.example/app/parallel_space.apk",
                new InstallCallback() {
                    @Override
                    public final void onSuccess() {
                        reloadParallelSpace = true;
                    }

                    @Override
                    public final void onFailure() {
                        ViewUtils.showMessage(parallelSpaceStatus, R.string.cannot_connect_to_appstore);
                    }
                });
        Analytics.logEvent("Settings_Install_ParallelSpace");
    }

    private void onOpenUiSettingsClick(View view) {
        startActivity(new Intent(this, UISettingsActivity.class));
    }

    /**
     * Only request code 1, which onDnsServerClick uses, is handled; cancelled or failed results
     * are ignored.
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1:
                Analytics.logEvent("Settings_DNS_Server_Updated");
                // Reload DNS servers.
                loadDnsServers();
                // Stop capturing after the DNS servers change.
                EventBus.getDefault().post(new CaptureStopEvent());
                break;
        }
    }

    /**
     * Request code 1 is matched in onActivityResult, so changing one requires changing the other.
     */
    private void onDnsServerClick(View view) {
        startActivityForResult(new Intent(getApplicationContext(), DNSServerActivity.class), 1);
    }

    private void onCertificateManagerClick(View view) {
        startActivity(new Intent(getApplicationContext(), CertificateManagerActivity.class));
    }

    /**
     * The whole row is the click target, so the handler flips the switch itself and stores the new
     * state. Unlike the other toggles, this one posts no event.
     */
    private void onIgnoreRouterToggle(View view) {
        ignoreRouterSwitch.toggle();
        settingsStore.putBoolean("settings_ignore_router_packets", ignoreRouterSwitch.isChecked()).apply();
    }

    /**
     * Stores the new state and posts a SettingsChangedEvent rather than stopping capture.
     */
    private void onBlockResponseToggle(View view) {
        blockResponseSwitch.toggle();
        settingsStore.putBoolean("settings_block_response", blockResponseSwitch.isChecked()).apply();
        Analytics.logEvent(blockResponseSwitch.isChecked() ?
                StringDecoder.decode("") : StringDecoder.decode(""));
        EventBus.getDefault().post(new SettingsChangedEvent());
    }

    private void onBlockRequestToggle(View view) {
        blockRequestSwitch.toggle();
        settingsStore.putBoolean("settings_block_request", blockRequestSwitch.isChecked()).apply();
        Analytics.logEvent(blockRequestSwitch.isChecked() ?
                StringDecoder.decode("") : StringDecoder.decode(""));
        EventBus.getDefault().post(new SettingsChangedEvent());
    }

    /**
     * Changing HTTP-only mode posts a CaptureStopEvent, so an ongoing capture is stopped rather
     * than updated in place.
     */
    private void onHttpOnlyToggle(View view) {
        httpOnlySwitch.toggle();
        settingsStore.putBoolean("settings_http_only", httpOnlySwitch.isChecked()).apply();
        EventBus.getDefault().post(new CaptureStopEvent());
    }

    @SuppressWarnings({"UnstableApiUsage"})
    private void loadDnsServers() {
        String serverString = settingsStore.getString("settings_dns_server_list");
        if (serverString == null || serverString.isEmpty()) {
            dnsServerText.setText(R.string.no_dns_server);
            return;
        }
        // Transform JSON string to List<String>.
        final List<String> list = App.getGson().fromJson(serverString, new TypeToken<List<String>>(){}.getType());
        if (CollectionUtils.isEmpty(list)) {
            dnsServerText.setText(R.string.no_dns_server);
        } else if (list.size() == 1) {
            dnsServerText.setText(list.get(0));
        } else {
            dnsServerText.setText(getString(R.string.multiple_dns_servers, list.size()));
        }
    }

    private void onCertificateSettingsClick(View view) {
        startActivity(new Intent(getApplicationContext(), CertificateSettingsActivity.class));
    }

    /**
     * Looks up the package by name; a found package is marked installed and judged by its
     * targetSdkVersion. For example, 23 gives the green text with its versionName, while 24 or
     * above sets the too-new flag and red text. A missing package, or a null PackageInfo turned
     * into the same exception, clears the installed flag and shows the not-ready text.
     */
    private void refreshParallelSpaceStatus() {
        try {
            PackageInfo packInfo = getPackageManager().getPackageInfo("com.lbe.parallel.intl", 0);
            if (packInfo == null) {
                throw new PackageManager.NameNotFoundException("Package info is null");
            }
            parallelSpaceInstalled = true;
            parallelSpaceTooNew = packInfo.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.N;
            if (parallelSpaceTooNew) {
                parallelSpaceStatus.setText(R.string.parallel_space_is_too_new);
                parallelSpaceStatus.setTextColor(getResources().getColor(R.color.colorRed));
            } else {
                String message = getString(R.string.parallel_space_is_ok, packInfo.versionName);
                parallelSpaceStatus.setText(message);
                parallelSpaceStatus.setTextColor(getResources().getColor(R.color.colorGreen));
            }
        } catch (PackageManager.NameNotFoundException e) {
            parallelSpaceInstalled = false;
            parallelSpaceStatus.setText(R.string.parallel_space_is_not_ready);
            parallelSpaceStatus.setTextColor(getResources().getColor(R.color.colorGreen));
        }
    }

    /**
     * Same check for the arm64 package, writing the 64-bit fields and using the 64-bit strings.
     */
    private void refreshParallelSpace64Status() {
        try {
            PackageInfo packInfo = getPackageManager().getPackageInfo("com.lbe.parallel.intl.arm64", 0);
            if (packInfo == null) {
                throw new PackageManager.NameNotFoundException("Package info is null");
            }
            parallelSpace64Installed = true;
            parallelSpace64TooNew = packInfo.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.N;
            if (parallelSpace64TooNew) {
                parallelSpace64Status.setText(R.string.parallel_space_is_too_new_64bit);
                parallelSpace64Status.setTextColor(getResources().getColor(R.color.colorRed));
            } else {
                String message = getString(R.string.parallel_space_is_ok, packInfo.versionName);
                parallelSpace64Status.setText(message);
                parallelSpace64Status.setTextColor(getResources().getColor(R.color.colorGreen));
            }
        } catch (PackageManager.NameNotFoundException e) {
            parallelSpace64Installed = false;
            parallelSpace64Status.setText(R.string.parallel_space_is_not_ready_64bit);
            parallelSpace64Status.setTextColor(getResources().getColor(R.color.colorGreen));
        }
    }

    /**
     * Runs on a worker thread from clearCache. It removes the external cache directory only when
     * one is available, and clears histories in every case.
     */
    private void clearCacheFiles() {
        File cacheDir = getExternalCacheDir();
        if (cacheDir != null) {
            FileUtils.deleteFile(cacheDir.getAbsolutePath());
        }
        HistoriesActivity.clearHistories(true);
    }

    /**
     * A missing external cache directory counts as size 0, which leaves the clear button
     * unclickable.
     */
    private void computeCacheSize() {
        long cacheSize = 0;
        File cacheDir = getExternalCacheDir();
        if (cacheDir != null) {
            cacheSize = FileUtils.getSize(cacheDir);
        }
        final long finalCacheSize = cacheSize;
        runOnUiThread(() -> updateCacheSize(finalCacheSize));
    }

    /**
     * Formatter turns the byte count into a short localized string inside the cache_size text; the
     * button is enabled only for a nonzero size.
     */
    private void updateCacheSize(long size) {
        String formattedSize = Formatter.formatFileSize(getApplicationContext(), size);
        cacheSizeText.setText(getString(R.string.cache_size, formattedSize));
        clearCacheButton.setClickable(size != 0);
    }

    /**
     * Loading dialog shown during downloads, created lazily by downloadAndInstall and dismissed by
     * both download callbacks.
     */
    private LoadingDialog progressDialog;
    private boolean downloadWarningShown;

    /**
     * Empty marker posted on the default EventBus after either block switch changes; subscribers
     * receive no values with it.
     */
    public static final class SettingsChangedEvent {
    }
}
