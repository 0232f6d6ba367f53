/*
 * Shows one guide text, and offers a static test that tells callers whether the device looks
 * rooted.
 */
package com.torrorio.httpcanary.ui.certificate;

import android.os.Bundle;
import android.widget.TextView;

import com.torrorio.common.android.app.BaseActivity;
import com.torrorio.httpcanary.R;

import java.io.File;

/** How to install the CA as a system certificate, which needs root. */
public class InstallSystemCertificateActivity extends BaseActivity {

    /** Whether the device has root: an su binary in one of the usual places. */
    public static boolean isSupported() {
        for (String dir : new String[] {"/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/"}) {
            // Only existence is checked: for example, a present "/sbin/su" means true. The binary
            // is never run, and the first hit ends the search.
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView guide = new TextView(this);
        // This padding is also in raw pixels, as in the other guide screen.
        guide.setPadding(48, 48, 48, 48);
        guide.setText(R.string.certificate_system_install_guide);
        setContentView(guide);
    }
}
