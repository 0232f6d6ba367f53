/*
 * Runs a screen for installing and exporting the capture certificate authority. onCreate wires the
 * buttons, and one installed-check at creation decides which of them are visible; onResume rereads
 * trust status each time the screen returns. Installing goes through installCertificate, which may
 * first ask about reinstalling, then posts a CaptureStopEvent and exports on a worker thread,
 * reporting failures back on the UI thread. Saving checks storage permission, shows a save-as list
 * whose choice picks a file name, and copies a cached file under AppSettings.DATA_DIR off the main
 * thread. statusText carries trust status, save results and save errors alike.
 */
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

    /**
     * Assigned in onCreate before any listener can fire, so every later message method can use it
     * as its anchor view.
     */
    private TextView statusText;

    /**
     * An IOException whose cause is an IllegalArgumentException reports the certificate as
     * invalid; any other cause, including null, reports a general install failure.
     */
    private static void showCertificateError(IOException e, View coordinator) {
        ViewUtils.showMessage(coordinator, e.getCause() instanceof IllegalArgumentException
                ? R.string.certificate_invalid : R.string.certificate_install_failed);
    }

    /**
     * which is the tapped index in R.array.certificate. Index 0 names the file from sslConfig's
     * name plus a suffix and, if that name is null, shows a save error and copies nothing; every
     * other index uses one fixed file name.
     */
    private void onCertificateDialogClick(DialogInterface dialog, int which) {
        if (which == 0) {
            String certificatePath = App.getInstance().sslConfig.getName();
            if (certificatePath != null) {
                saveCertificateInBackground(certificatePath + ResStrings.getCertificateSuffix());
            } else {
                ViewUtils.showMessage(statusText, getString(
                        R.string.certificate_save_failed, ResStrings.getFallbackDetail()));
            }
        } else {
            saveCertificateInBackground(ResStrings.getCertificateFileName());
        }
    }

    /**
     * Checking resolveActivity first keeps startActivity from failing when no installed app
     * handles the action; the user gets a message instead.
     */
    private void openCertificateManager(View coordinator) {
        Intent intent = new Intent(ResStrings.getIntentAction());
        if (getPackageManager().resolveActivity(intent, 0) != null) {
            startActivity(intent);
        } else {
            ViewUtils.showMessage(coordinator, R.string.certificate_no_importer);
        }
    }

    /**
     * Passes false so the installed check is skipped and the reinstall dialog does not reappear.
     */
    private void onReinstallClick(View coordinator, DialogInterface dialog, int which) {
        installCertificate(coordinator, false);
    }

    /**
     * The install button passes true. If the authority already reports installed, only the dialog
     * is shown and the early return leaves installing to its positive button.
     */
    private void installCertificate(View coordinator, boolean checkInstalled) {
        if (checkInstalled && CertificateAuthority.isInstalled(this, ResStrings.getInstallCheckKey())) {
            new DialogBuilder(this)
                    .setMessage(R.string.certificate_reinstall_ask)
                    .setPositiveButton(R.string.certificate_reinstall, (dialog, which) -> onReinstallClick(coordinator, dialog, which))
                    .setNegativeButton(R.string.certificate_cancel, null)
                    .show();
            return;
        }
        // Capture is told to stop before the export starts on a worker thread.
        EventBus.getDefault().post(new CaptureStopEvent());
        ThreadUtils.execute(() -> exportCertificate(coordinator));
    }

    private void showError(IOException e) {
        ViewUtils.showMessage(statusText, getString(R.string.certificate_save_failed, e.getMessage()));
    }

    /**
     * Keeps the file copy off the main thread; saveCertificate posts its result back itself.
     */
    private void saveCertificateInBackground(String filePath) {
        ThreadUtils.execute(() -> saveCertificate(filePath));
    }

    /**
     * Runs on a worker thread, so the error message is posted through runOnUiThread rather than
     * shown directly.
     */
    private void exportCertificate(View coordinator) {
        try {
            CertificateAuthority.install(getApplicationContext(), ResStrings.getCertificateName(),
                    App.getInstance().sslConfig);
        } catch (IOException e) {
            LogUtils.log(e);
            runOnUiThread(() -> showCertificateError(e, coordinator));
            Bundle bundle = new Bundle();
            bundle.putString(ResStrings.getBundleKey(), e.getMessage());
        }
    }

    private void saveCertificate(String filePath) {
        // The copy always reads the same cache file. Only the target name changes with filePath,
        // joined under DATA_DIR with a prefix.
        File outputFile = new File(AppSettings.DATA_DIR, ResStrings.getFilePrefix() + filePath);
        try {
            FileUtils.copy(new File(getCacheDir(), ResStrings.getFileName()),
                    outputFile);
            // The status names prefix plus filePath, not the full path under DATA_DIR.
            runOnUiThread(() -> showStatus(filePath));
        } catch (IOException e) {
            // The save error shows the exception's own message inside the save-failed text.
            runOnUiThread(() -> showError(e));
        }
    }

    /**
     * Only one permission is checked, but two are requested under request code 1. When it is
     * already granted the dialog opens at once; otherwise onRequestPermissionsResult opens it
     * after the answer.
     */
    private void checkStoragePermission(View coordinator) {
        if (!PermissionUtils.isGranted(getApplicationContext(),
                ResStrings.getCheckedPermission())) {
            ActivityCompat.requestPermissions(this,
                    new String[] {ResStrings.getFirstRequestedPermission(),
                            ResStrings.getSecondRequestedPermission()}, 1);
        } else {
            showSaveAsDialog();
        }
    }

    /**
     * With filePath "a.crt" the message shows the status prefix joined directly to "a.crt".
     */
    private void showStatus(String filePath) {
        ViewUtils.showMessage(statusText, getString(R.string.certificate_saved,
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

    /**
     * Item clicks hand only the tapped index on to onCertificateDialogClick.
     */
    private void showSaveAsDialog() {
        new DialogBuilder(CertificateSettingsActivity.this)
                .setTitle(R.string.certificate_save_as)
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
        // Computed once here, so the import, system, Firefox and storage buttons keep this
        // visibility until the activity is recreated; onResume updates only the status text.
        boolean isCAInstalled = CertificateAuthority.isInstalled(this,
                ResStrings.getSslCheckKey());
        View importBtn = findViewById(R.id.btn_import);
        importBtn.setVisibility(isCAInstalled ? View.VISIBLE : View.GONE);
        importBtn.setOnClickListener(v -> openCertificateManager(v));

        View systemInstallBtn = findViewById(R.id.btn_system_install);
        systemInstallBtn.setOnClickListener(v -> openSystemInstall(v));
        // The system-install button also needs InstallSystemCertificateActivity.isSupported to be
        // true.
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
            // No parameter types are given, so the lookup matches only a no-argument method;
            // invoke with a null target calls it as static.
            Method bridgeMethod = Bridge.class.getDeclaredMethod(
                    ResStrings.getBridgeMethodName()
            );
            bridgeMethod.invoke(null);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // An exception thrown inside the method arrives wrapped as InvocationTargetException
            // and is logged here too, so onCreate still completes.
            Analytics.logEvent(ResStrings.getBridgeErrorMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request was interrupted, so no dialog is shown.
        if (grantResults.length == 0)
            return;
        // Every result must be granted; one denial stops the dialog with no message. requestCode
        // is not compared, so any request result reaches this check.
        boolean granted = true;
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (granted) {
            showSaveAsDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so an install made in another screen shows up on return. The key
        // passed here comes from a different ResStrings getter than the one used in onCreate.
        boolean isTrusted = CertificateAuthority.isInstalled(this,
                ResStrings.getSslStatusKey());
        statusText.setText(isTrusted ? R.string.certificate_trusted : R.string.certificate_not_trusted);
        statusText.setTextColor(getResources().getColor(isTrusted ? R.color.certificate_trusted : R.color.certificate_untrusted));
    }
}
