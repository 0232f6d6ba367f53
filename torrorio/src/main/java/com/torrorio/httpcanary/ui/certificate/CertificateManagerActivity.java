/*
 * Scans the top level of the cache dir for files whose extension formatOf knows, sorts them and
 * lists each one's name and format. A click hands a SSLCertificate to CertificateDetailsActivity,
 * after a password prompt for PKCS12 and BKS keystores.
 */
package com.torrorio.httpcanary.ui.certificate;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorio.common.android.app.BaseActivity;
import com.torrorio.httpcanary.R;
import com.torrorio.httpcanary.db.SSLCertificate;
import com.torrorio.lib.core.util.ItemAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Lists the certificate files the app keeps in its cache dir (the root CA among them); a click opens one's details. */
public class CertificateManagerActivity extends BaseActivity {

    /** The format of a certificate file, from its extension; null for other files. */
    static String formatOf(File file) {
        String name = file.getName();
        // Uses the text after the last dot, lowercased; for example, "root.PEM" gives "pem" and so
        // PEM_CERT. A name without a dot is tested whole, since lastIndexOf returns -1.
        switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)) {
            case "p12":
            case "pfx":
                return "PKCS12";
            case "bks":
                return "BKS";
            case "crt":
                return "CRT";
            case "cer":
                return "CER";
            case "pem":
                return "PEM_CERT";
            default:
                return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_manager);
        List<File> files = new ArrayList<>();
        File[] cached = getCacheDir().listFiles();
        // listFiles returns null when the dir can't be read, and that case is treated as an empty
        // dir.
        for (File file : cached == null ? new File[0] : cached) {
            // Subfolders and unknown extensions are left out, so every listed file has a non-null
            // format, which open relies on.
            if (file.isFile() && formatOf(file) != null) {
                files.add(file);
            }
        }
        // Uses File's natural order, which compares path strings case-sensitively on Android.
        Collections.sort(files);
        ListView listView = findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setAdapter(new ItemAdapter<File>(this, files) {
            @Override
            protected int getLayoutId(int position) {
                return android.R.layout.simple_list_item_2;
            }

            @Override
            protected void bindView(View view, File file, int position) {
                ((TextView) findView(view, android.R.id.text1)).setText(file.getName());
                ((TextView) findView(view, android.R.id.text2)).setText(formatOf(file));
            }
        });
        // The same files list backs the adapter, so the clicked position indexes it directly.
        listView.setOnItemClickListener((parent, view, position, id) -> open(files.get(position)));
    }

    /** A keystore asks for its password first. */
    private void open(File file) {
        String format = formatOf(file);
        if (!format.equals("PKCS12") && !format.equals("BKS")) {
            // Other formats open without a password, so it stays null.
            showDetails(file, format, null);
            return;
        }
        EditText password = new EditText(this);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The password is read when OK is tapped, not when the dialog opens.
        new AlertDialog.Builder(this)
                .setTitle(R.string.keystore_password)
                .setView(password)
                .setPositiveButton(R.string.ok, (dialog, which) -> showDetails(file, format, password.getText().toString()))
                .setNegativeButton(R.string.buttons_label_cancel, null)
                .show();
    }

    private void showDetails(File file, String format, String password) {
        // The host is left null; only the path, password and format are known here.
        startActivity(new Intent(this, CertificateDetailsActivity.class).putExtra(
                CertificateDetailsActivity.EXTRA_CERTIFICATE, new SSLCertificate(file.getPath(), password, format, null)));
    }
}
