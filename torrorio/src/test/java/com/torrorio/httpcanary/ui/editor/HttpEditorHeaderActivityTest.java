package com.torrorio.httpcanary.ui.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.torrorio.httpcanary.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpEditorHeaderActivityTest {
    private HttpEditorHeaderActivity activity;
    private Menu menu;

    @Before
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HttpEditorHeaderActivity.class)
                .putExtra("position", 3).putExtra("name", "Accept").putExtra("value", "text/html");
        activity = Robolectric.buildActivity(HttpEditorHeaderActivity.class, intent).setup().get();
        menu = shadowOf(activity).getOptionsMenu();
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    /** Types both fields; is Save enabled then. */
    private boolean edit(String name, String value) {
        view(R.id.input_name).setText(name);
        view(R.id.input_value).setText(value);
        return menu.findItem(R.id.action_save).isEnabled();
    }

    @Test
    public void showsHeader_savesEditedValue() {
        assertEquals("Accept", view(R.id.input_name).getText().toString());
        assertEquals("text/html", view(R.id.input_value).getText().toString());
        assertFalse(menu.findItem(R.id.action_save).isEnabled());

        view(R.id.input_value).setText("application/json");
        menu.performIdentifierAction(R.id.action_save, 0);
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(3, result.getIntExtra("position", -1));
        assertEquals("Accept", result.getStringExtra("name"));
        assertEquals("application/json", result.getStringExtra("value"));
    }

    @Test
    public void saveNeedsNameChangeAndValidText_clearingNameClearsValue() {
        assertFalse(edit("Accept", "text/html"));
        assertTrue(edit("Accept", "text/plain\tx"));
        assertEquals(View.INVISIBLE, view(R.id.input_error).getVisibility());
        assertFalse(edit("Accept", "caf\u00e9"));
        assertEquals(View.VISIBLE, view(R.id.input_error).getVisibility());
        assertFalse(edit("Acc\u0001ept", "text/plain"));
        menu.performIdentifierAction(R.id.action_save, 0);
        assertFalse(activity.isFinishing());

        assertTrue(edit("Accept", "text/plain"));
        view(R.id.input_name).setText("");
        assertEquals("", view(R.id.input_value).getText().toString());
        assertFalse(menu.findItem(R.id.action_save).isEnabled());
    }
}
