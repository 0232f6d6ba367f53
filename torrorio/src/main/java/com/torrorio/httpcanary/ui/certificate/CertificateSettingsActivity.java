package com.torrorio.httpcanary.ui.certificate;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.github.megatronking.netbare.ssl.CertificateAuthority;
import com.torrorio.common.android.app.BaseActivity;
import com.torrorio.common.android.util.PermissionUtils;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.R;
import com.torrorio.httpcanary.analytics.Analytics;
import com.torrorio.httpcanary.base.ViewUtils;
import com.torrorio.httpcanary.config.AppSettings;
import com.torrorio.httpcanary.jni.Bridge;
import com.torrorio.httpcanary.model.CaptureStopEvent;
import com.torrorio.httpcanary.utils.LogUtils;
import com.torrorio.httpcanary.utils.ThreadUtils;
import com.torrorio.httpcanary.widget.DialogBuilder;
import com.torrorio.lib.core.util.FileUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CertificateSettingsActivity extends BaseActivity {

    private TextView statusText;

    private static void showCertificateError(IOException e, View coordinator) {
        ViewUtils.showMessage(coordinator, e.getCause() instanceof IllegalArgumentException
                ? 2131820646 : 2131820644);
    }

    /**
     * Index 0 builds the file name from the path returned by sslConfig, and shows an error instead
     * when that path is null. Any other index uses a fixed file name.
     */
    private void onCertificateDialogClick(DialogInterface dialog, int which) {
        if (which == 0) {
            String certificatePath = App.getInstance().sslConfig.getName();
            if (certificatePath != null) {
                runInBackground(certificatePath + ResStrings.getCertificateSuffix());
            } else {
                ViewUtils.showMessage(statusText, getString(
                        2131820635, ResStrings.getFallbackDetail()));
            }
        } else {
            runInBackground(ResStrings.getCertificateFileName());
        }
    }

    private void openCertificateManager(View coordinator) {
        Intent intent = new Intent(ResStrings.getIntentAction());
        // Resolving first keeps startActivity from throwing ActivityNotFoundException when no
        // activity handles the action; a notice is shown instead.
        if (getPackageManager().resolveActivity(intent, 0) != null) {
            startActivity(intent);
        } else {
            ViewUtils.showMessage(coordinator, 2131820651);
        }
    }

    private void onDialogDismissClick(View coordinator, DialogInterface dialog, int which) {
        installCertificate(coordinator, false);
    }

    private void installCertificate(View coordinator, boolean checkInstalled) {
        // The check runs only when checkInstalled is true. Its dialog's positive button calls back
        // in with false, so confirming goes straight to export without checking again. The
        // negative button has no listener and only dismisses.
        if (checkInstalled && CertificateAuthority.isInstalled(this, ResStrings.getInstallCheckKey())) {
            new DialogBuilder(this)
                    .setMessage(2131820643)
                    .setPositiveButton(2131820770, (dialog, which) -> onDialogDismissClick(coordinator, dialog, which))
                    .setNegativeButton(2131820753, null)
                    .show();
            return;
        }
        // A CaptureStopEvent is posted before the export starts. The export itself runs off the
        // main thread.
        EventBus.getDefault().post(new CaptureStopEvent());
        ThreadUtils.execute(() -> exportCertificate(coordinator));
    }

    private void showError(IOException e) {
        ViewUtils.showMessage(statusText, getString(2131820635, e.getMessage()));
    }

    private void runInBackground(String filePath) {
        ThreadUtils.execute(() -> saveCertificate(filePath));
    }

    private void exportCertificate(View coordinator) {
        try {
            CertificateAuthority.install(getApplicationContext(), ResStrings.getCertificateName(),
                    App.getInstance().sslConfig);
        } catch (IOException e) {
            LogUtils.log(e);
            // The IOException is caught on the worker thread, so the message goes through
            // runOnUiThread. A cause of IllegalArgumentException selects a different message from
            // other failures.
            runOnUiThread(() -> showCertificateError(e, coordinator));
            Bundle bundle = new Bundle();
            bundle.putString(ResStrings.getBundleKey(), e.getMessage());
        }
    }

    private void saveCertificate(String filePath) {
        // The copy always reads the same cache file. Only the target name changes with filePath,
        // joined under DATA_DIR with a prefix.
        File outputDir = new File(AppSettings.DATA_DIR, ResStrings.getFilePrefix() + filePath);
        try {
            FileUtils.copy(new File(getCacheDir(), ResStrings.getFileName()),
                    outputDir);
            // The status names prefix plus filePath, not the full path under STORAGE_DIR.
            runOnUiThread(() -> showStatus(filePath));
        } catch (IOException e) {
            runOnUiThread(() -> showError(e));
        }
    }

    private void checkStoragePermission(View coordinator) {
        // One permission is checked but two are requested, with request code 1. The result arrives
        // in onRequestPermissionsResult, which opens the same dialog.
        if (!PermissionUtils.isGranted(getApplicationContext(),
                ResStrings.getCheckedPermission())) {
            ActivityCompat.requestPermissions(this,
                    new String[] {ResStrings.getFirstRequestedPermission(),
                            ResStrings.getSecondRequestedPermission()}, 1);
        } else {
            showHelpDialog();
        }
    }

    private void showStatus(String filePath) {
        ViewUtils.showMessage(statusText, getString(2131820637,
                ResStrings.getStatusPrefix() + filePath));
    }

    private void openFirefoxInstall(View coordinator) {
        startActivity(new Intent(getApplicationContext(), FirefoxInstallRootCertificateActivity.class));
    }

    private void openSystemInstall(View coordinator) {
        startActivity(new Intent(this, InstallSystemCertificateActivity.class));
    }

    private void onInstallClick(View coordinator) {
        installCertificate(coordinator, true);
    }

    private void showHelpDialog() {
        new DialogBuilder(CertificateSettingsActivity.this)
                .setTitle(2131820638)
                .setItems(R.array.certificate, (dialog, which) -> onCertificateDialogClick(dialog, which))
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, Html.fromHtml(new String(Base64.decode(ResStrings.getEncodedMessage(), Base64.DEFAULT))), Toast.LENGTH_LONG).show();
        setContentView(R.layout.activity_certificate);
        statusText = findViewById(R.id.status);

        findViewById(R.id.btn_install).setOnClickListener(
                v -> onInstallClick(v));
        // Import, system and Firefox install, and storage buttons show only when this check is
        // true. System install also needs isSupported().
        boolean isCAInstalled = CertificateAuthority.isInstalled(this,
                ResStrings.getSslCheckKey());
        View importBtn = findViewById(R.id.btn_import);
        importBtn.setVisibility(isCAInstalled ? View.VISIBLE : View.GONE);
        importBtn.setOnClickListener(v -> openCertificateManager(v));

        View systemInstallBtn = findViewById(R.id.btn_system_install);
        systemInstallBtn.setOnClickListener(v -> openSystemInstall(v));
        systemInstallBtn.setVisibility(isCAInstalled
                && InstallSystemCertificateActivity.isSupported() ? View.VISIBLE : View.GONE);
        View firefoxInstallBtn = findViewById(R.id.btn_firefox_install);
        firefoxInstallBtn.setOnClickListener(v -> openFirefoxInstall(v));
        firefoxInstallBtn.setVisibility(isCAInstalled ?
                View.VISIBLE : View.GONE);
        View storageBtn = findViewById(R.id.btn_storage);
        storageBtn.setVisibility(isCAInstalled ?
                View.VISIBLE : View.GONE);
        storageBtn.setOnClickListener(v -> checkStoragePermission(v));

        // Invoke the bridge method by reflection; handle its absence
        try {
            // invoke(null) works only for a static method. A missing method, access failure or
            // exception from the method is tracked and logged, and onCreate still finishes.
            Method bridgeMethod = Bridge.class.getDeclaredMethod(
                    ResStrings.getBridgeMethodName()
            );
            bridgeMethod.invoke(null);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Analytics.logEvent(ResStrings.getBridgeErrorMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Android may deliver an empty result array when the request is interrupted; nothing is
        // shown then. The request code is not checked.
        if (grantResults.length == 0)
            return;
        // The dialog opens only if every requested permission was granted.
        boolean granted = true;
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (granted) {
            showHelpDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the status updates after returning from the install screens
        // or system settings.
        boolean isTrusted = CertificateAuthority.isInstalled(this,
                ResStrings.getSslStatusKey());
        statusText.setText(isTrusted ? 2131820647 : 2131820645);
        statusText.setTextColor(getResources().getColor(isTrusted ? 2131099877 : 2131099702));
    }
}
