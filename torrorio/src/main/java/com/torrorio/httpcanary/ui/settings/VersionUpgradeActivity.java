/*
 * Shows a pending app upgrade read from settings: the version, a changelog chosen by locale, a
 * download URL and an expected MD5. Once storage permission is granted, it downloads the APK into
 * the cache directory and fills a progress bar as bytes arrive. The download callback runs
 * saveAndInstallApk, which streams the body to disk, checks the file's MD5 against the stored
 * value and hands the file to the system installer. Every failure goes through onDownloadFailed to
 * a retry dialog that cannot be dismissed without a choice. The downloading flag, set when the
 * download starts, makes Back ask for confirmation instead of leaving.
 */
package com.torrorio.httpcanary.ui.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.torrorio.common.android.app.BaseActivity;
import com.torrorio.base.android.util.ActivityStateUtils;
import com.torrorio.base.android.util.IntParser;
import com.torrorio.common.core.utils.IoUtils;
import com.torrorio.base.android.util.Md5Utils;
import com.torrorio.base.android.util.PermissionHelper;
import com.torrorio.common.core.utils.PreferenceStore;
import com.torrorio.base.net.DownloadCallback;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.R;
import com.torrorio.httpcanary.StringDecoder;
import com.torrorio.httpcanary.analytics.Analytics;
import com.torrorio.httpcanary.config.AppSettings;
import com.torrorio.httpcanary.widget.DialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class VersionUpgradeActivity extends BaseActivity {

    private ProgressBar progressBar;
    /**
     * Set when the upgrade button starts a download and never cleared in this class; while true,
     * onBackPressed shows a confirmation dialog instead of closing.
     */
    private boolean downloading;

    private void onRetryCancelled(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        this.finish();
    }

    private void onUpgradeClicked(final View upgradeButton, final View progressLayout, final String url, final String md5, final View clicked) {
        // Without permission it only requests it and returns, leaving the button visible, so the
        // user has to tap again after granting it.
        if (!App.getPermissionChecker().checkStoragePermission(this.getApplicationContext())) {
            PermissionHelper.requestStoragePermission(this);
            return;
        }
        this.downloading = true;
        upgradeButton.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        this.downloadApk(url, md5);
    }

    /**
     * Called from the download callback rather than the UI thread, so every view update is posted
     * through runOnUiThread.
     */
    private static void saveAndInstallApk(final VersionUpgradeActivity versionUpgradeActivity, final String url, final String md5, final Response response) {
        // The content length is needed as the maximum of the progress bar
        final int contentLength = IntParser.parse(response.header("Content-Length"), -1);
        final ResponseBody body = response.body();
        // IntParser falls back to -1 when the header is missing or unparsable, so a response
        // without a positive length fails just like one without a body.
        if (contentLength <= 0 || body == null) {
            versionUpgradeActivity.onDownloadFailed(url, md5);
            return;
        }
        versionUpgradeActivity.runOnUiThread(() -> versionUpgradeActivity.setMaxProgress(contentLength));
        final InputStream inputStream = body.byteStream();
        final byte[] buffer = new byte[1024];
        FileOutputStream fileOutputStream = null;
        try {
            // A fixed file name means each attempt replaces the previous APK, and a leftover file
            // that cannot be deleted fails the attempt.
            final File file = new File(versionUpgradeActivity.getCacheDir(), "HttpCanary.apk");
            if (file.exists() && !file.delete()) {
                throw new IOException("Unable to delete old apk file.");
            }
            fileOutputStream = new FileOutputStream(file);
            int read;
            // Progress is the file length after each flush. For example, after three full
            // 1024-byte reads the bar shows 3072 out of the Content-Length maximum.
            while ((read = inputStream.read(buffer)) > 0) {
                // If the activity is destroyed mid-download, the method stops quietly, with no
                // install and no failure dialog.
                if (versionUpgradeActivity.isDestroyed()) {
                    return;
                }
                fileOutputStream.write(buffer, 0, read);
                fileOutputStream.flush();
                versionUpgradeActivity.runOnUiThread(() -> versionUpgradeActivity.updateProgress(file));
            }
            // An empty stored MD5 also counts as a mismatch, so installation needs both an
            // expected hash and a matching file.
            if (TextUtils.isEmpty(md5) || !md5.equals(Md5Utils.compute(file))) {
                throw new IOException("Failed to verify the md5 signature!");
            }
            Analytics.logEvent("Version_Upgrade_Success");
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            final Uri uri;
            // From Android N on, file URIs cannot be handed to other apps, so the file is exposed
            // through FileProvider under the packageName plus ".provider" authority, with a
            // temporary read grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(versionUpgradeActivity, versionUpgradeActivity.getPackageName() + ".provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The installer is started only if some activity can handle the APK type, but the
            // activity finishes either way.
            if (versionUpgradeActivity.getPackageManager().resolveActivity(intent, 0) != null) {
                versionUpgradeActivity.startActivity(intent);
            }
            versionUpgradeActivity.finish();
        } catch (final IOException e) {
            versionUpgradeActivity.onDownloadFailed(url, md5);
        } finally {
            IoUtils.closeQuietly(fileOutputStream);
        }
    }

    /**
     * A retry reuses the same URL and MD5 that the first attempt used.
     */
    private void onRetryClicked(final String url, final String md5, final DialogInterface dialog, final int which) {
        this.downloadApk(url, md5);
    }

    private void onExitConfirmed(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        this.finish();
    }
    
    private void downloadApk(final String url, final String md5) {
        // The bar is reset before every attempt so that a retry starts from empty.
        this.progressBar.setProgress(0);
        App.getInstance().downloader.download(url, new DownloadCallback() {
            @Override
            public final void onFailure(final Throwable t) {
                // Callbacks can arrive after the screen is gone; in that case failures are dropped
                // instead of shown.
                if (!ActivityStateUtils.isActivityDead(VersionUpgradeActivity.this)) {
                    VersionUpgradeActivity.this.onDownloadFailed(url, md5);
                }
            }
            
            @Override
            public final void onResponse(final Response response) {
                super.onResponse(response);
                if (!ActivityStateUtils.isActivityDead(VersionUpgradeActivity.this)) {
                    if (response.isSuccessful()) {
                        VersionUpgradeActivity.saveAndInstallApk(VersionUpgradeActivity.this, url, md5, response);
                    }
                    else {
                        VersionUpgradeActivity.this.onDownloadFailed(url, md5);
                    }
                }
                // The response is closed only after saveAndInstallApk has finished reading the
                // body, and it is also closed when the activity is already dead.
                response.close();
            }
        });
    }
    
    /**
     * May run on a background thread, so the dialog is posted to the UI thread; the failure event
     * is logged on every attempt that fails.
     */
    private void onDownloadFailed(final String url, final String md5) {
        Analytics.logEvent("Version_Upgrade_Failed");
        this.runOnUiThread(() -> this.showRetryDialog(url, md5));
    }
    
    private void setMaxProgress(final int max) {
        this.progressBar.setMax(max);
    }
    
    private void showRetryDialog(final String url, final String md5) {
        // Checked again because the posted call can run after the activity has died.
        if (ActivityStateUtils.isActivityDead(this)) {
            return;
        }
        // It cannot be cancelled, so the user must either retry or cancel, and cancelling finishes
        // the activity.
        new DialogBuilder(this).setTitle(R.string.labels_versionUpgrade_title).setMessage(R.string.labels_versionUpgrade_failed).setPositiveButton(R.string.buttons_label_retry, (dialog, which) -> this.onRetryClicked(url, md5, dialog, which)).setNegativeButton(R.string.buttons_label_cancel, (dialog, which) -> this.onRetryCancelled(dialog, which)).setUncancelable().show();
    }
    
    private void updateProgress(final File file) {
        // The file length is cast to int to match the int maximum taken from Content-Length.
        this.progressBar.setProgress((int)file.length());
    }
    
    @Override
    public void onBackPressed() {
        if (!this.downloading) {
            super.onBackPressed();
            return;
        }
        // OK confirms leaving and finishes the activity, while Cancel has no listener.
        new DialogBuilder(this).setMessage(R.string.labels_versionUpgrade_doNotClose).setNegativeButton(R.string.buttons_label_ok, (dialog, which) -> this.onExitConfirmed(dialog, which)).setPositiveButton(R.string.buttons_label_cancel, null).show();
    }
    
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        final PreferenceStore preferences = AppSettings.getInstance();
        final String version = preferences.getString("upgrade_version");
        String changelogKey;
        // The changelog setting key depends on the locale language: Chinese uses one encoded key
        // and every other language uses another, and both are passed through StringDecoder before
        // the lookup.
        if ("zh".equals(Locale.getDefault().getLanguage())) {
            changelogKey = "MUNFYx4aGSUCHTABABgBEw==";
        }
        else {
            changelogKey = "MUNFYx4aGSUdGzABABgBEw==";
        }
        final String changelog = preferences.getString(StringDecoder.decode(changelogKey));
        final String url = preferences.getString("upgrade_url");
        final String md5 = preferences.getString("upgrade_md5");
        // With no URL there is nothing to download, so the activity finishes before any layout is
        // set.
        if (TextUtils.isEmpty(url)) {
            this.finish();
            return;
        }
        this.setContentView(R.layout.activity_version_upgrade);
        ((TextView)this.findViewById(R.id.version_label)).setText(this.getString(R.string.labels_versionUpgrade_version, version));
        ((TextView)this.findViewById(R.id.changelog)).setText(changelog);
        this.progressBar = this.findViewById(R.id.progress_bar);
        final View progressLayout = this.findViewById(R.id.progress_bar_layout);
        final View upgradeButton = this.findViewById(R.id.toggle_button);
        // The listener captures the values read in onCreate, so settings changed after the screen
        // opens do not affect this download.
        upgradeButton.setOnClickListener(clicked -> this.onUpgradeClicked(upgradeButton, progressLayout, url, md5, clicked));
    }
}
