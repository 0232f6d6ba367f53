/*
 * Shows a single guide text resource in a TextView built in code.
 */
package com.torrorio.httpcanary.ui.certificate;

import android.os.Bundle;
import android.widget.TextView;

import com.torrorio.common.android.app.BaseActivity;
import com.torrorio.httpcanary.R;

/** How to make Firefox, which keeps its own list of trusted certificates, trust the CA. */
public class FirefoxInstallRootCertificateActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView guide = new TextView(this);
        // setPadding takes raw pixels, so the 48 px margin looks smaller on denser screens.
        guide.setPadding(48, 48, 48, 48);
        guide.setText(R.string.certificate_firefox_install_guide);
        setContentView(guide);
    }
}
