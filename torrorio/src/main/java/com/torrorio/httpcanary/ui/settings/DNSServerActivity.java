/*
 * The list held in servers is the one shown on screen, so edits to it and the saved JSON stay in
 * step: onCreate fills it from the preference store, the two listeners change it, and save writes
 * it back and redraws. Any change made by a listener has to go through save, or the screen and the
 * store drift apart.
 */
package com.torrorio.httpcanary.ui.settings;

import android.os.Bundle;
import android.util.Patterns;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.torrorio.common.android.app.BaseActivity;
import com.torrorio.common.core.utils.PreferenceStore;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.R;
import com.torrorio.httpcanary.base.ViewUtils;
import com.torrorio.httpcanary.config.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the DNS servers, kept as a JSON list under settings_dns_server_list: an IPv4 address is added
 * from the input, a tap on one removes it. RESULT_OK once the list has changed.
 */
public class DNSServerActivity extends BaseActivity {
    private final List<String> servers = new ArrayList<>();
    private PreferenceStore store;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dns_server);
        store = AppSettings.getInstance();
        String json = store.getString("settings_dns_server_list");
        // A missing or empty stored value gives null here, and the screen then starts with an
        // empty list.
        List<String> saved = json == null || json.isEmpty() ? null
                : App.getGson().fromJson(json, new TypeToken<List<String>>(){}.getType());
        if (saved != null) {
            servers.addAll(saved);
        }
        // The adapter wraps the servers list itself rather than a copy, so notifyDataSetChanged in
        // save is enough to show each add or removal.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, servers);
        ListView list = findViewById(R.id.dnsServerList);
        list.setAdapter(adapter);
        // A tap removes the row at that position straight away; no confirmation is asked.
        list.setOnItemClickListener((parent, view, position, id) -> {
            servers.remove(position);
            save();
        });
        EditText input = findViewById(R.id.dnsServerInput);
        findViewById(R.id.dnsServerAddButton).setOnClickListener(v -> {
            String server = input.getText().toString().trim();
            // Patterns.IP_ADDRESS needs the whole trimmed text to match, so a host name or an
            // empty field shows the error and leaves the input as it is.
            if (!Patterns.IP_ADDRESS.matcher(server).matches()) {
                ViewUtils.showMessage(v, R.string.invalid_dns_server);
                return;
            }
            // A duplicate address is not added and nothing is saved, but the input is still
            // cleared below.
            if (!servers.contains(server)) {
                servers.add(server);
                save();
            }
            input.setText("");
        });
    }

    /**
     * setResult is called on every change, so the caller gets RESULT_OK even when a later removal
     * brings the list back to how it started.
     */
    private void save() {
        store.putString("settings_dns_server_list", App.getGson().toJson(servers)).apply();
        adapter.notifyDataSetChanged();
        setResult(RESULT_OK);
    }
}
