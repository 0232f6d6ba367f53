/*
 * A layout that lets the user choose the replacement body for a rewrite rule in one of three ways:
 * pick a file, edit the captured body as text, or build a list of regular expressions from it.
 * bind must run before any choice is made, because it supplies the fragment that launches the
 * picker and editors, the captured file and the body offset. The host must forward that fragment's
 * activity results to onActivityResult. File and text sources are re-encoded with the captured
 * encodings, saved under an "injectors" directory, and reported to the listener. Clearing the
 * choice reports null.
 */
package com.torrorio.httpcanary.ui.action;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.torrorio.httpcanary.R;
import com.torrorio.httpcanary.base.ViewUtils;
import com.torrorio.httpcanary.db.Regular;
import com.torrorio.httpcanary.io.BodyInputStream;
import com.torrorio.httpcanary.model.ContentEncoding;
import com.torrorio.httpcanary.model.ContentInfo;
import com.torrorio.httpcanary.model.TransferEncoding;
import com.torrorio.httpcanary.ui.editor.HttpEditorBodyActivity;
import com.torrorio.httpcanary.utils.LogUtils;
import com.torrorio.httpcanary.utils.ThreadUtils;
import com.torrorio.httpcanary.widget.DialogBuilder;
import com.torrorio.lib.core.io.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * refreshViews and onActionClick treat a null bodyFile together with a null regulars as "no
 * replacement set".
 */
public class RewritePluginEditorBodyView extends LinearLayout {
    /**
     * Supplies the charset and the encodings of the captured body. When it is null, text falls
     * back to UTF-8 and cached bodies are written without re-encoding.
     */
    ContentInfo contentInfo;
    private String filePath;
    /**
     * Byte position in filePath where the body starts. Body size is computed as file.length() -
     * offset.
     */
    private int offset;
    private boolean isRequest;
    private String bodyFile;
    private List<Regular> regulars;
    private OnBodyUpdateListener listener;
    private Fragment fragment;

    private TextView titleView;
    private ImageView statusIcon;
    private TextView statusText;
    private ImageView actionIcon;

    public RewritePluginEditorBodyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private String getResourceString(@StringRes int resId) {
        return getResources().getString(resId);
    }

    /**
     * Chooses one of three states in priority order: bodyFile, then regulars, then nothing set.
     * The views must already be found by onFinishInflate, or these calls fail.
     */
    private void refreshViews() {
        titleView.setText(isRequest ? 2131821346 : 2131821347);
        if (bodyFile != null) {
            statusText.setText(2131821342);
            statusIcon.setImageResource(2131231133);
            actionIcon.setImageResource(2131231125);
        } else if (regulars != null) {
            statusText.setText(2131821345);
            statusIcon.setImageResource(2131231133);
            actionIcon.setImageResource(2131231125);
        } else {
            statusText.setText(getResourceString(isRequest ? 2131821343 : 2131821344));
            statusIcon.setImageResource(2131231135);
            actionIcon.setImageResource(2131231094);
        }
    }

    /**
     * The order of the dialog items must match the which indices handled in onSourceSelected. If a
     * source is already set, a click clears both fields and notifies the listener with null.
     */
    private void onActionClick(@NonNull View v) {
        if (bodyFile == null && regulars == null) {
            String[] items = {
                    getResourceString(2131821353),
                    getResourceString(2131821350),
                    getResourceString(2131821355)
            };
            new DialogBuilder(getContext())
                    .setTitle(2131821348)
                    .setItems(items, this::onSourceSelected)
                    .show();
        } else {
            bodyFile = null;
            regulars = null;
            refreshViews();
            if (listener != null) {
                listener.onUpdate(null);
            }
        }
    }

    /**
     * The request codes 1024, 1025 and 1027 are matched again in onActivityResult. The fragment
     * from bind starts each activity, so bind must come first.
     */
    private void onSourceSelected(DialogInterface dialog, int which) {
        if (which == 0) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            // Checks that some activity can handle the intent, so startActivityForResult is never
            // called when no picker app exists.
            if (getContext().getPackageManager().resolveActivity(intent,
                    PackageManager.MATCH_DEFAULT_ONLY) != null) {
                fragment.startActivityForResult(intent, 1024);
            } else {
                ViewUtils.showMessage(this, 2131821354);
            }
        } else if (which == 1) {
            File file = new File(filePath);
            InputStream inputStream = null;
            long size = file.length() - offset;
            if (size >= 32768L) {
            }
            // Falls back to UTF-8 when there is no content info or it reports no charset.
            Charset charset = contentInfo != null ? contentInfo.charset() : null;
            if (charset == null) {
                charset = StandardCharsets.UTF_8;
            }
            String content;
            try {
                inputStream = new FileInputStream(file);
                // Reads the whole body from offset onward through BodyInputStream, which uses
                // contentInfo, into memory, then decodes the bytes with the chosen charset.
                content = new String(IoUtils.readFully(new BodyInputStream(inputStream, contentInfo, offset)), charset);
            } catch (IOException e) {
                LogUtils.logError(e);
                ViewUtils.showMessage(this, 2131821352);
                return;
            } finally {
                // The stream is closed whether the read succeeds or fails. On failure the method
                // returns before any editor is launched.
                IoUtils.closeQuietly(inputStream);
            }

            Intent editor = new Intent(getContext(), HttpEditorBodyActivity.class);
            editor.putExtra("content", content);
            fragment.startActivityForResult(editor, 1025);
        } else if (which == 2) {
            File file = new File(filePath);
            // Limits the regex source to 32768 bytes of body. For example, a 40000-byte file with
            // offset 1000 gives 39000 bytes, so a message is shown and no editor opens. A body of
            // exactly 32768 bytes is accepted.
            if (file.length() - offset > 32768L) {
                new DialogBuilder(getContext())
                        .setMessage(getResourceString(2131821356))
                        .setPositiveButton(2131820766, null)
                        .show();
                return;
            }
            Charset charset = contentInfo != null ? contentInfo.charset() : null;
            if (charset == null) {
                charset = StandardCharsets.UTF_8;
            }
            String content;
            try {
                // The inner try closes the stream before the outer catch logs the error and shows
                // its message.
                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(file);
                    content = new String(IoUtils.readFully(new BodyInputStream(inputStream, contentInfo, offset)), charset);
                } finally {
                    IoUtils.closeQuietly(inputStream);
                }
            } catch (IOException e) {
                LogUtils.logError(e);
                ViewUtils.showMessage(this, 2131821357);
                return;
            }

            // The result comes back under 1027 as the "regulars" parcelable list.
            Intent intent = new Intent(getContext(), RegularListEditorActivity.class);
            intent.putExtra("content", content);
            fragment.startActivityForResult(intent, 1027);
        }
    }

    /**
     * Runs on the main thread via post from cacheBodyStream, so the views and listener are touched
     * there.
     */
    private void onBodyFileSaved() {
        refreshViews();
        if (listener != null) {
            listener.onUpdate(bodyFile);
        }
    }

    /**
     * Called on a background thread for request 1024. A missing URI or stream is turned into an
     * IOException, and the error message is posted back to the main thread.
     */
    private void loadFromUri(Uri uri) {
        try {
            if (uri == null) {
                throw new IOException("File uri is empty.");
            }
            InputStream inputStream = getContext()
                    .getContentResolver()
                    .openInputStream(uri);
            if (inputStream == null) {
                throw new IOException("Open file uri stream failed.");
            }
            cacheBodyStream(inputStream);
        } catch (IOException e) {
            LogUtils.logError(e);
            post(this::showReadError);
        }
    }

    /**
     * Synchronized because calls can come from a background thread (picked file) and from the main
     * thread (editor result).
     */
    private synchronized void cacheBodyStream(InputStream inputStream) throws IOException {
        // Tries an "injectors" directory beside the cache directory first. If that cannot be
        // created, it uses cacheDir/injectors. The check inside the try fails if neither can be
        // created.
        File cacheDir = new File(getContext().getCacheDir().getParent(), "injectors");
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            cacheDir = new File(getContext().getCacheDir(), "injectors");
        }
        // The file is named by the current time in milliseconds.
        File target = new File(cacheDir, String.valueOf(System.currentTimeMillis()));
        OutputStream outputStream = null;
        try {
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                throw new IOException("Can not create injector file.");
            }
            outputStream = new FileOutputStream(target);
            // The content-encoding wrapper is applied last, so it is outermost. Written bytes pass
            // through it before the transfer-encoding layer, and then reach the file.
            if (contentInfo != null) {
                outputStream = TransferEncoding.wrapOutput(contentInfo.transferEncodings, outputStream);
                outputStream = ContentEncoding.wrapOutput(contentInfo.contentEncodings, outputStream);
            }
            IoUtils.copy(inputStream, outputStream);
        } finally {
            IoUtils.closeQuietly(outputStream);
            IoUtils.closeQuietly(inputStream);
        }
        // Reached only after a successful copy. Any IOException propagates before bodyFile
        // changes.
        bodyFile = target.getPath();

        // Posted so the views update on the main thread even when this method ran in the
        // background.
        post(this::onBodyFileSaved);
    }

    private void showReadError() {
        ViewUtils.showMessage(this, getResourceString(2131821349));
    }

    public String getBodyFile() {
        return bodyFile;
    }

    public List<Regular> getRegulars() {
        return regulars;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These views must be found before refreshViews runs.
        titleView = findViewById(R.id.view_body_title);
        statusIcon = findViewById(R.id.view_body_status_icon);
        statusText = findViewById(R.id.view_body_status_text);
        actionIcon = findViewById(R.id.view_body_action_icon);
        actionIcon.setOnClickListener(this::onActionClick);

        refreshViews();
    }

    public void setOnBodyUpdateListener(OnBodyUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the cached body file path, or null when the user clears the choice.
     */
    public interface OnBodyUpdateListener {
        void onUpdate(String file);
    }

    /**
     * Results that are not RESULT_OK are ignored. For 1025, the edited text is encoded with the
     * same charset fallback and cached on the calling thread. A null content extra becomes an
     * empty body. For 1027, regulars are stored and the views refreshed, but the listener is not
     * called.
     */
    public final void onActivityResult(int request, int result, Intent data) {
        if (result != Activity.RESULT_OK) {
            return;
        }
        if (request == 1024) {
            Uri uri = data.getData();
            // The URI is read off the main thread, because copying the content can be slow.
            ThreadUtils.runInBackground(() -> loadFromUri(uri));
        } else if (request == 1025) {
            Charset charset = contentInfo != null ? contentInfo.charset() : null;
            if (charset == null) {
                charset = StandardCharsets.UTF_8;
            }
            String content = data.getStringExtra("content");
            try {
                cacheBodyStream(new ByteArrayInputStream(content == null ? new byte[0] : content.getBytes(charset)));
            } catch (IOException e) {
                LogUtils.logError(e);
                ViewUtils.showMessage(this, getResourceString(2131820782));
            }
        } else if (request == 1027) {
            regulars = data.getParcelableArrayListExtra("regulars");
            refreshViews();
        }
    }

    /**
     * filePos becomes the body offset used when reading the captured file.
     */
    public final void bind(Fragment fragment, String filePath, int filePos, boolean isReq) {
        this.fragment = fragment;
        this.filePath = filePath;
        this.offset = filePos;
        this.isRequest = isReq;
        refreshViews();
    }
}
