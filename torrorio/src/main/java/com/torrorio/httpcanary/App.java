/*
 * Holds process-wide state. onCreate records the instance, sets up AppSettings, then builds the
 * shared Downloader and the CertificateAuthority, which other classes reach through getInstance.
 */
package com.torrorio.httpcanary;

import android.app.Application;

import com.github.megatronking.netbare.ssl.CertificateAuthority;
import com.google.gson.Gson;
import com.torrorio.base.android.util.PermissionChecker;
import com.torrorio.base.net.Downloader;
import com.torrorio.httpcanary.config.AppSettings;

import okhttp3.OkHttpClient;

public class App extends Application {
    /**
     * Gson and the PermissionChecker are static, so they exist before onCreate runs; getInstance,
     * by contrast, returns null until then.
     */
    private static final Gson GSON = new Gson();
    private static final PermissionChecker PERMISSION_CHECKER = new PermissionChecker();
    private static App instance;

    public Downloader downloader;
    /** The root CA of the certificate screens. */
    public CertificateAuthority sslConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // AppSettings.init has to run before anything reads AppSettings.getInstance or DATA_DIR,
        // because both stay null until this line.
        AppSettings.init(this);
        downloader = new Downloader(new OkHttpClient());
        sslConfig = new CertificateAuthority(this, getString(R.string.app_name));
    }

    public static App getInstance() {
        return instance;
    }

    public static Gson getGson() {
        return GSON;
    }

    public static PermissionChecker getPermissionChecker() {
        return PERMISSION_CHECKER;
    }
}
