/*
 * Lets the user supply an HTTP body for editing, either by picking a file or by typing text, and
 * shows how large the current body is. A picked file is read on a background thread, written
 * through the content and transfer encoders from contentInfo into a new cache file, and then
 * bodyFile and bodyFileOffset are replaced and the listener is told on the UI thread. The text
 * option reads the existing body file after bodyFileOffset and hands it to an editor screen.
 * Results of both screens come back to the hosting Activity by request code, not to this view.
 */
package com.torrorio.httpcanary.ui.editor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.httpcanary.R;
import com.torrorio.httpcanary.base.ViewUtils;
import com.torrorio.httpcanary.io.BodyInputStream;
import com.torrorio.httpcanary.model.ContentEncoding;
import com.torrorio.httpcanary.model.ContentInfo;
import com.torrorio.httpcanary.model.TransferEncoding;
import com.torrorio.httpcanary.utils.LogUtils;
import com.torrorio.httpcanary.utils.ThreadUtils;
import com.torrorio.httpcanary.widget.DialogBuilder;
import com.torrorio.lib.common.util.IoUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class HttpEditorBodyView extends LinearLayout {
    private OnBodyUpdateListener listener;
    /**
     * Decides the charset when reading and the encoders when saving; null means raw bytes and
     * UTF-8.
     */
    public ContentInfo contentInfo;
    public String bodyFile;
    /**
     * Number of leading bytes of bodyFile that are not body; the displayed size and the text read
     * both skip them. saveToTempFile resets it to 0.
     */
    public int bodyFileOffset;

    private View chooseView;
    private TextView fileInfoView;

    public HttpEditorBodyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The values of which follow the order of the sources array built in showSourceDialog: 0 is
     * the file manager, 1 is text editing.
     */
    private void onSourceChosen(DialogInterface dialog, int which) {
        if (which == 0) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

            // Checks that some app can handle the pick request; without one, a message is shown
            // rather than letting startActivity fail.
            if (getContext().getPackageManager()
                    .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                final Context context = getContext();
                // Only an Activity can start a screen for a result, so from any other context the
                // tap silently does nothing.
                if (context instanceof Activity) {
                    // Request code for choosing a file.
                    ((Activity) context).startActivityForResult(intent, 1024);
                }
            } else {
                ViewUtils.showMessage(this, R.string.file_manager_not_installed);
            }
        } else if (which == 1) {
            String body = null;
            if (bodyFile != null) {
                File file = new File(bodyFile);
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);

                    // Uses the charset from contentInfo when it names one, otherwise falls back to
                    // UTF-8.
                    Charset charset = contentInfo == null ? null : contentInfo.charset();
                    if (charset == null) {
                        charset = StandardCharsets.UTF_8;
                    }

                    // The body bytes are read through BodyInputStream built from contentInfo and
                    // the offset, then turned into a string with the chosen charset.
                    BodyInputStream decodedFIS = new BodyInputStream(fis, contentInfo, bodyFileOffset);
                    body = new String(IoUtils.readBytes(decodedFIS), charset);
                } catch (IOException e) {
                    LogUtils.logError(e);
                    ViewUtils.showMessage(this, R.string.file_can_not_be_read_now);
                    // A read failure shows a message and returns, so the editor is not opened with
                    // partial text.
                    return;
                } finally {
                    IoUtils.closeQuietly((Closeable) fis);
                }
            }

            Intent intent = new Intent(getContext(), HttpEditorBodyActivity.class);
            // With no body file yet, the editor starts without a "content" extra.
            if (body != null) {
                intent.putExtra("content", body);
            }
            final Context context = getContext();
            if (context instanceof Activity) {
                // Request code for editing the body as text.
                ((Activity) context).startActivityForResult(intent, 1025);
            }
        }
    }

    private void onChooseClicked(View v) {
        showSourceDialog();
    }

    private void showSourceDialog() {
        final String[] sources = new String[]{
                getResourceString(R.string.choose_from_file_manager),
                getResourceString(R.string.edit_text)
        };
        new DialogBuilder(getContext()).setTitle(R.string.choose_body_source)
                .setItems(sources, this::onSourceChosen).show();
    }

    /**
     * Runs on the background thread started by loadUri; any failure, including a null URI or
     * stream, is logged and the message is posted back to the UI thread.
     */
    private void readUri(Uri uri) {
        try {
            if (uri == null) {
                throw new IOException("File uri is empty.");
            }
            InputStream is = getContext().getContentResolver().openInputStream(uri);
            if (is == null) {
                throw new IOException("Open file uri stream failed.");
            }
            saveToTempFile(is);
        } catch (IOException e) {
            LogUtils.logError(e);
            post(this::showReadError);
        }
    }

    private void onFileInfoClicked(View v) {
        showSourceDialog();
    }

    /**
     * Called through post, so the views refresh and the listener receives the new path on the UI
     * thread.
     */
    private void notifyBodyUpdate() {
        refreshViews();
        if (listener != null) {
            listener.onUpdate(bodyFile);
        }
    }

    private void showReadError() {
        ViewUtils.showMessage(this, getResourceString(R.string.file_can_not_be_opened));
    }

    public String getBodyFile() {
        return bodyFile;
    }

    public int getBodyFileOffset() {
        return bodyFileOffset;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        chooseView = findViewById(R.id.choose_file);
        chooseView.setOnClickListener(this::onChooseClicked);

        fileInfoView = findViewById(R.id.file_info);
        fileInfoView.setOnClickListener(this::onFileInfoClicked);

        refreshViews();
    }

    public void setOnBodyUpdateListener(OnBodyUpdateListener listener) {
        this.listener = listener;
    }

    public interface OnBodyUpdateListener {
        void onUpdate(String currentBodyFile);
    }

    public final String getResourceString(int id) {
        return getResources().getString(id);
    }

    /**
     * Needs the views found in onFinishInflate. The file counts as loaded only when it exists and
     * holds bytes past the offset: a 1500-byte file with offset 500 shows a formatted size of 1000
     * bytes, while offset 1500 shows the choose button again.
     */
    public final void refreshViews() {
        if (bodyFile == null) {
            chooseView.setVisibility(View.VISIBLE);
            fileInfoView.setVisibility(View.GONE);
            return;
        }

        File file = new File(bodyFile);
        if (!file.exists() || file.length() - bodyFileOffset <= 0) {
            chooseView.setVisibility(View.VISIBLE);
            fileInfoView.setVisibility(View.GONE);
        } else {
            chooseView.setVisibility(View.GONE);
            fileInfoView.setVisibility(View.VISIBLE);

            fileInfoView.setText(getResources().getString(
                    R.string.file_loaded, Formatter.formatFileSize(
                            getContext(), file.length() - bodyFileOffset)));
        }
    }

    public final void loadUri(Uri uri) {
        ThreadUtils.runAsync(() -> readUri(uri));
    }

    /**
     * Synchronized, so concurrent saves on this view run one after another. The file is named
     * after the current time in milliseconds, under a "tmp" folder in the external cache dir.
     */
    public final synchronized void saveToTempFile(InputStream inputStream) throws IOException {
        File tempDir = new File(getContext().getExternalCacheDir(), "tmp");
        File tempFile = new File(tempDir, String.valueOf(System.currentTimeMillis()));
        OutputStream os = null;
        try {
            if (!tempDir.exists() && !tempDir.mkdirs()) {
                throw new IOException("Can not create tmp file.");
            }

            os = new FileOutputStream(tempFile);
            // The content encoder wraps the transfer encoder, so copied bytes pass through content
            // encoding first, then transfer encoding, then reach the file.
            if (contentInfo != null) {
                os = TransferEncoding.wrapOutput(contentInfo.transferEncodings, os);
                os = ContentEncoding.wrapOutput(contentInfo.contentEncodings, os);
            }
            IoUtils.copy(inputStream, os);
        } finally {
            // Closing the outermost wrapper comes first; the input is closed even when the copy
            // fails.
            IoUtils.closeQuietly(os);
            IoUtils.closeQuietly((Closeable) inputStream);
        }

        // Reached only after a successful copy; on an exception the previous bodyFile and offset
        // stay in place.
        bodyFile = tempFile.getPath();
        bodyFileOffset = 0;
        // Posted because this method is normally reached from the background thread in readUri.
        post(this::notifyBodyUpdate);
    }
}
