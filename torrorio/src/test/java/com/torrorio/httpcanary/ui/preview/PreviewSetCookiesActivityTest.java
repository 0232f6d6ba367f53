/*
 * Exercises the Set-Cookie preview in its two modes. A single header passed as "set-cookie" is
 * shown as attribute rows in simple_view, and the drawer layout is hidden. A list passed as
 * "set-cookies" is shown as cookies in lv_set_cookies, and picking one opens a drawer with its
 * attributes. The "host" extra supplies the default domain and also decides which cookies are
 * kept. Copying goes through a dialog on tap and happens directly on long press, and each copy is
 * checked with PreviewTests.assertCopied.
 */
package com.torrorio.httpcanary.ui.preview;

import static com.torrorio.httpcanary.ui.preview.PreviewTests.assertCopied;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorio.httpcanary.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreviewSetCookiesActivityTest {
    /**
     * The list extra is added only when cookies are given, so the single-header case never carries
     * "set-cookies".
     */
    private static PreviewSetCookiesActivity start(String setCookie, String... setCookies) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewSetCookiesActivity.class)
                .putExtra("host", "www.example.com").putExtra("set-cookie", setCookie);
        if (setCookies.length > 0) {
            intent.putStringArrayListExtra("set-cookies", new ArrayList<>(Arrays.asList(setCookies)));
        }
        return Robolectric.buildActivity(PreviewSetCookiesActivity.class, intent).setup().get();
    }

    /**
     * Rows come from the adapter's getView, not from on-screen children, so items outside the
     * visible area are counted too. Detail rows are single TextViews. List rows join the name and
     * value views with nothing between them, and the assertions expect only the name there.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString()
                    : ((TextView) row.findViewById(R.id.cookie_name)).getText() + ""
                    + ((TextView) row.findViewById(R.id.cookie_value)).getText());
        }
        return rows;
    }

    @Test
    public void showsOneHeader_tapAndLongPressCopy_nothingOrUnparsableCloses() {
        // A missing header and a header with no "=" both make the activity finish instead of
        // showing anything.
        assertTrue(start(null).isFinishing());
        assertTrue(start("no value").isFinishing());
        PreviewSetCookiesActivity activity = start("sid=a1; Path=/app; Max-Age=60; Secure; HttpOnly; Priority=High");
        ListView list = activity.findViewById(R.id.simple_view);
        assertEquals(View.GONE, activity.findViewById(R.id.drawer_layout).getVisibility());
        // Max-Age appears under "Expires/Max-Age", HttpOnly as "HTTP: true", the domain falls back
        // to the host extra, and the rows follow a fixed order rather than the header's order.
        assertEquals(Arrays.asList("Name: sid", "Value: a1", "Domain: www.example.com", "Path: /app",
                "Expires/Max-Age: 60", "Secure: true", "HTTP: true", "Priority: High"), rows(list));

        // Position 3 is the Path row; the dialog's positive button copies only its value.
        list.performItemClick(null, 3, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertCopied("/app");

        // A long press on the Name row copies just the value shown, "sid", without the label.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertCopied("sid");
    }

    @Test
    public void listDropsUnparsableHeaders_pickOpensDrawer_backClosesIt() {
        // "no value" cannot be parsed and is dropped. The cookie whose Domain the host does not
        // fall under is also dropped, so only "a" and "c" remain.
        PreviewSetCookiesActivity activity = start(null, "a=1; Domain=.example.com", "no value",
                "b=2; Domain=other.org", "c=4");
        ListView cookies = activity.findViewById(R.id.lv_set_cookies);
        assertEquals(Arrays.asList("a", "c"), rows(cookies));
        View drawer = activity.findViewById(R.id.main_view);
        assertFalse(drawer.isShown());

        cookies.performItemClick(null, 1, 1);
        assertTrue(drawer.isShown());
        // Without attributes, the defaults are Path "/", "Session" for expiry and false flags, and
        // no Priority row is shown.
        assertEquals(Arrays.asList("Name: c", "Value: 4", "Domain: www.example.com", "Path: /",
                "Expires/Max-Age: Session", "Secure: false", "HTTP: false"), rows((ListView) drawer));

        // A long press in the cookie list copies the whole "name=value" pair, unlike the detail
        // rows.
        cookies.getOnItemLongClickListener().onItemLongClick(cookies, null, 1, 1);
        assertCopied("c=4");

        // The first back press only closes the open drawer; the second one finishes the activity.
        activity.onBackPressed();
        assertFalse(drawer.isShown());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
