/*
 * Shows parsed Set-Cookie headers, either one header or a list of them. In list mode a side list
 * shows cookie names, and tapping one fills a shared detail adapter and opens the end drawer. In
 * single mode the drawer is hidden and the details go straight into a plain list. Both modes share
 * cookieAdapter and its click handlers. A tap on a detail row opens a dialog with a copy button,
 * and a long press copies the value directly.
 */
package com.torrorio.httpcanary.ui.preview;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.megatronking.netbare.http.Cookie;
import com.torrorio.httpcanary.R;
import com.torrorio.httpcanary.base.ViewUtils;
import com.torrorio.httpcanary.utils.LogUtils;
import com.torrorio.httpcanary.utils.TextChecks;
import com.torrorio.httpcanary.widget.DialogBuilder;
import com.torrorio.common.android.app.BaseActivity;
import com.torrorio.lib.core.util.ItemAdapter;
import com.torrorio.lib.core.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class PreviewSetCookiesActivity extends BaseActivity {
    public static final String EXTRA_HOST = "host";
    public static final String EXTRA_SET_COOKIE = "set-cookie";
    public static final String EXTRA_SET_COOKIES = "set-cookies";
    private ItemAdapter<Pair<String, String>> cookieAdapter;
    DrawerLayout drawerLayout;

    /**
     * A back press first closes an open end drawer and only leaves the activity when the drawer is
     * already closed.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_set_cookies);
        ListView listView;
        final List<String> setCookies = getIntent().getStringArrayListExtra(EXTRA_SET_COOKIES);
        final String setCookie = getIntent().getStringExtra(EXTRA_SET_COOKIE);
        // The activity needs at least one of the two extras. When both are present, the single
        // header takes precedence, as the branch below shows.
        if (CollectionUtils.isEmpty(setCookies) && TextUtils.isEmpty(setCookie)) {
            finish();
            return;
        }
        final String host = getIntent().getStringExtra(EXTRA_HOST);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setScrimColor(getResources().getColor(R.color.text_muted));
        drawerLayout.setDrawerShadow(Gravity.END);
        // The drawer is locked closed so that swipes cannot open it. It opens only from an item
        // tap in the cookie list.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        cookieAdapter = new ItemAdapter<Pair<String, String>>(this) {
            @Override
            protected final int getLayoutId(int position) {
                return R.layout.item_set_cookie;
            }

            @Override
            protected final void bindView(View view, Pair<String, String> item, int position) {
                TextView name = (TextView) findView(view, R.id.cookie_name);
                TextView value = (TextView) findView(view, R.id.cookie_value);
                name.setText(item.first + getString(R.string.share_text_colon));
                value.setText(item.second);
            }
        };
        // List mode: every header is parsed against the host, and unparsable ones are logged and
        // dropped.
        if (TextUtils.isEmpty(setCookie)) {
            final List<Cookie> cookies = new ArrayList<>(setCookies.size());
            // The loop walks over a copy because it removes from setCookies while iterating.
            // Removing failed headers keeps setCookies index-aligned with cookies, which the
            // long-press handler relies on when it copies setCookies.get(position).
            for (String cookie : new ArrayList<>(setCookies)) {
                Cookie parsedCookie = Cookie.parse(host, cookie);
                if (parsedCookie != null) {
                    cookies.add(parsedCookie);
                } else {
                    setCookies.remove(cookie);
                    LogUtils.w("Parse set-cookie failed: " + cookie);
                }
            }
            listView = findViewById(R.id.lv_set_cookies);
            listView.setAdapter(new ArrayAdapter<Cookie>(this, android.R.layout.simple_list_item_1, cookies) {
                @NonNull
                @Override
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    // The base adapter would show the cookie's toString(), so the text is replaced
                    // with the cookie name.
                    TextView view = (TextView) super.getView(position, convertView, parent);
                    view.setText(cookies.get(position).name);
                    return view;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Cookie cookie = cookies.get(position);
                    showCookie(cookie);
                    drawerLayout.openDrawer(Gravity.END);
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    showCopyResult(setCookies.get(position));
                    return true;
                }
            });
            // In list mode the detail adapter goes on main_view, while lv_set_cookies keeps the
            // names list set up above.
            listView = findViewById(R.id.main_view);
        } else {
            // Single mode: a header that cannot be parsed ends the activity. Otherwise its details
            // fill the adapter before the list is attached.
            Cookie cookie = Cookie.parse(host, setCookie);
            if (cookie == null) {
                finish();
            } else {
                showCookie(cookie);
            }
            listView = findViewById(R.id.simple_view);
            listView.setVisibility(View.VISIBLE);
            drawerLayout.setVisibility(View.GONE);
        }
        // From here on listView is the detail list for whichever mode was chosen, and these
        // handlers act on cookieAdapter rows.
        listView.setAdapter(cookieAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Pair<String, String> item = cookieAdapter.getItem(position);
                // Empty values open no dialog, since there is nothing to show or copy.
                if (TextUtils.isEmpty(item.second))
                    return;

                new DialogBuilder(PreviewSetCookiesActivity.this)
                        .setTitle(item.first)
                        .setMessage(item.second)
                        .setNegativeButton(R.string.dialog_btn_cancel, null)
                        .setPositiveButton(R.string.dialog_btn_copy, (dialog, which) -> onCopyConfirmed(item.second, dialog, which))
                        .show();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Pair<String, String> item = cookieAdapter.getItem(position);
                // An empty value is ignored, but the long press is still consumed by returning
                // true.
                if (TextUtils.isEmpty(item.second))
                    return true;
                showCopyResult(item.second);
                return true;
            }
        });
    }

    /**
     * Builds a fresh set of detail rows and replaces the adapter's contents, so tapping another
     * cookie overwrites the previous details. The Priority row is added only when the cookie has
     * one.
     */
    private void showCookie(Cookie cookie) {
        final List<Pair<String, String>> cookieDetails = new ArrayList<>();
        cookieDetails.add(new Pair<>("Name", cookie.name));
        cookieDetails.add(new Pair<>("Value", cookie.value));
        cookieDetails.add(new Pair<>("Domain", cookie.domain));
        cookieDetails.add(new Pair<>("Path", cookie.path));
        cookieDetails.add(new Pair<>("Expires/Max-Age", cookie.getExpires()));
        cookieDetails.add(new Pair<>("Secure", String.valueOf(cookie.secure)));
        cookieDetails.add(new Pair<>("HTTP", String.valueOf(cookie.httpOnly)));
        if (cookie.priority != null) {
            cookieDetails.add(new Pair<>("Priority", cookie.priority));
        }
        cookieAdapter.setItems(cookieDetails);
        cookieAdapter.notifyDataSetChanged();
    }

    /**
     * The result message is anchored to drawerLayout, which onCreate assigns in both modes.
     */
    private void showCopyResult(String msg) {
        ViewUtils.showMessage(drawerLayout, TextChecks.copyToClipboard(msg) ? R.string.toast_copy_success : R.string.toast_copy_failure);
    }

    private void onCopyConfirmed(String text, DialogInterface dialog, int which) {
        showCopyResult(text);
    }
}
