/*
 * Lists the query parameters of a captured request URI as name/value rows and lets the user
 * inspect, copy or save them. onCreate flattens the query into pairs and hands them to an
 * ItemAdapter. A tap opens a detail dialog, and a long press copies "name, separator, value" to
 * the clipboard. saveToFile writes the raw query string to a timestamped text file on a worker
 * thread, then posts the success message back to the UI thread.
 */
package com.torrorio.httpcanary.ui.preview;

import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.torrorio.httpcanary.R;
import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.httpcanary.base.ViewUtils;
import com.torrorio.httpcanary.config.AppSettings;
import com.torrorio.httpcanary.ui.dialog.CookieDetailDialog;
import com.torrorio.httpcanary.utils.ThreadUtils;
import com.torrorio.httpcanary.utils.TextChecks;
import com.torrorio.httpcanary.widget.SimulateListView;
import com.torrorio.lib.core.util.ItemAdapter;
import com.torrorio.lib.core.util.CollectionUtils;
import com.torrorio.lib.core.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PreviewFormActivity extends BaseActivity {
    public static final String EXTRA_URI = "uri";
    private Uri uri;
    private SimulateListView listView;

    private void showCopyResult(String msg) {
        ViewUtils.showMessage(listView, TextChecks.copyToClipboard(msg) ? R.string.toast_copy_success : R.string.toast_copy_failure);
    }

    /**
     * Runs on a worker thread. It writes uri.getQuery(), the still-encoded query string, rather
     * than the decoded pairs that the list shows.
     */
    private void saveForm(File dst) {
        FileUtils.writeString(dst.getPath(), uri.getQuery());
        runOnUiThread(this::onFormSaved);
    }

    private void onFormSaved() {
        showSaveSuccess("HttpCanary/form/");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_form);
        Uri uri = getIntent().getParcelableExtra(EXTRA_URI);
        if (uri == null) {
            finish();
            return;
        }
        this.uri = uri;
        // Each value becomes its own row, so "a=1&a=2&b=3" yields (a,1), (a,2) and (b,3). A name
        // with no values still gets one row with a null value.
        List<Pair<String, String>> params = new ArrayList<>();
        Set<String> names = uri.getQueryParameterNames();
        for (String key : names) {
            List<String> values = uri.getQueryParameters(key);
            if (CollectionUtils.isEmpty(values)) {
                params.add(new Pair<>(key, null));
            } else {
                for (String value : values)
                    params.add(new Pair<>(key, value));
            }
        }
        listView = findViewById(R.id.params_name);
        listView.setAdapter(new ItemAdapter<Pair<String, String>>(this, params) {
            @Override
            protected final int getLayoutId(int position) {
                return R.layout.item_form;
            }

            @Override
            protected final void bindView(View view, Pair<String, String> item, int position) {
                TextView textName = view.findViewById(R.id.name);
                TextView textValue = view.findViewById(R.id.value);
                textName.setText(item.first);
                textValue.setText(item.second);
                view.setOnClickListener(v -> onItemClick(item, v));
                view.setOnLongClickListener(v -> onItemLongClick(item, v));
            }

            private void onItemClick(Pair<String, String> item, View view) {
                String name = item.first;
                String value = item.second;
                new CookieDetailDialog(PreviewFormActivity.this,
                        name, value, getString(R.string.share_text_separator)).dialog.show();
            }

            // Returning true consumes the long press so the ordinary click handler does not also
            // open the dialog.
            private boolean onItemLongClick(Pair<String, String> item, View view) {
                String name = item.first;
                String value = item.second;
                showCopyResult(name + getString(R.string.share_text_separator) + value);
                return true;
            }
        });
    }

    @Override
    protected final void saveToFile() {
        // A URI without a query has nothing to save, so no file is created.
        if (uri.getQuery() == null)
            return;
        File dst = new File(AppSettings.DATA_DIR,
                "form/" + System.currentTimeMillis() + ".txt");
        ThreadUtils.execute(() -> saveForm(dst));
    }
}
