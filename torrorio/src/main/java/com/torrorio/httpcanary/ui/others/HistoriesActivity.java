/*
 * Screen class whose static helper passes the histories folder's path to FileUtils.deleteFile,
 * either inline or through ThreadUtils.
 */
package com.torrorio.httpcanary.ui.others;

import com.torrorio.common.android.app.BaseActivity;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.utils.ThreadUtils;
import com.torrorio.lib.core.util.FileUtils;

import java.io.File;

/** The saved capture histories, kept in the "histories" folder of the app's files. */
public class HistoriesActivity extends BaseActivity {

    /** Deletes every history: on this thread when sync, else in the background. */
    public static void clearHistories(boolean sync) {
        // The path is built on the calling thread in both modes and needs App.onCreate to have
        // run. In async mode this method returns before the deletion ends.
        String path = new File(App.getInstance().getFilesDir(), "histories").getAbsolutePath();
        if (sync) {
            FileUtils.deleteFile(path);
        } else {
            ThreadUtils.execute(() -> FileUtils.deleteFile(path));
        }
    }
}
