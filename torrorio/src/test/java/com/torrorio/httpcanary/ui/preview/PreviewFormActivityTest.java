/*
 * Checks the query-string preview. Started without a "uri" extra, the activity finishes at once.
 * Otherwise the query is shown as name/value rows, with repeated names grouped together,
 * percent-escapes decoded and a bare key given an empty value. Tapping a row opens a dialog whose
 * positive button copies "name=value", and a long press copies it directly. The menu save writes
 * the decoded query in its original order.
 */
package com.torrorio.httpcanary.ui.preview;

import static com.torrorio.httpcanary.ui.preview.PreviewTests.assertCopied;
import static com.torrorio.httpcanary.ui.preview.PreviewTests.awaitSaved;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrorio.httpcanary.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreviewFormActivityTest {
    private static PreviewFormActivity start(Uri uri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewFormActivity.class);
        return Robolectric.buildActivity(PreviewFormActivity.class, uri == null ? intent
                : intent.putExtra("uri", uri)).setup().get();
    }

    /**
     * Joins each row as "name|value" plus a trailing space, so an empty value shows as "c| ".
     */
    private static String rows(ViewGroup list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.append(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText()).append('|')
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.value)).getText()).append(' ');
        }
        return rows.toString();
    }

    @Test
    public void listsParams_tapShowsDetail_longPressCopies_saveWritesQuery_noUriCloses() throws Exception {
        assertTrue(start(null).isFinishing());
        PreviewFormActivity activity = start(Uri.parse("http://127.0.0.1/f?a=1&b=x%20y&a=2&c"));
        ViewGroup list = activity.findViewById(R.id.params_name);
        // Both "a" rows sit together even though "b" came between them in the query, so "b" is the
        // third row (index 2).
        assertEquals("a|1 a|2 b|x y c| ", rows(list));

        list.getChildAt(2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("b", shadowOf(dialog).getTitle().toString());
        assertEquals("x y", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertCopied("b=x y");

        list.getChildAt(1).performLongClick();
        assertCopied("a=2");

        shadowOf(activity).clickMenuItem(R.id.action_save);
        File[] saved = awaitSaved("form");
        assertEquals(1, saved.length);
        // The saved text keeps the query's own order and the decoded space, not the grouped row
        // order.
        assertEquals("a=1&b=x y&a=2&c", new String(Files.readAllBytes(saved[0].toPath()), "UTF-8"));
    }
}
