/*
 * Edits one HTTP header as a name and a value, then returns both to the caller together with the
 * position it was started with. One TextWatcher on both fields checks that every character is a
 * printable ASCII character or a tab, shows the error view otherwise, and enables Save only for a
 * non-empty, changed and valid header. A second watcher on the name feeds the value field its
 * header name and clears the value when the name is cleared. The Save menu item starts disabled
 * and is updated by the watcher once it exists.
 */
package com.torrorio.httpcanary.ui.editor;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.torrorio.httpcanary.R;
import com.torrorio.httpcanary.widget.HttpHeaderNameInputView;
import com.torrorio.httpcanary.widget.HttpHeaderValueInputView;
import com.torrorio.common.android.app.BaseActivity;

public class HttpEditorHeaderActivity extends BaseActivity {

    /**
     * These keys are read from the starting intent and reused as keys in the result intent.
     */
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_VALUE = "value";

    private HttpHeaderNameInputView nameInput;
    private HttpHeaderValueInputView valueInput;
    private View errorView;
    private MenuItem saveItem;
    /**
     * Kept from the starting intent so Save stays disabled while nothing differs from them.
     */
    private String originalName, originalValue;

    private TextWatcher textWatcher = new TextWatcher() {
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public final void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Reads both fields on any change to either, so the error view and the Save state reflect
        // the pair, not just the field that changed.
        public final void afterTextChanged(Editable s) {
            String name = nameInput.getText().toString();
            String value = valueInput.getText().toString();

            boolean fieldsValid = true;
            for (int i = 0; i < name.length(); i++) {
                char ch = name.charAt(i);
                // Rejects control characters below 0x20 except tab (0x09), plus 0x7F and
                // everything above it: "a\tb" passes, while "é" (0xE9) or a newline fails.
                if ((ch <= 0x1F && ch != 0x09) || ch >= 0x7F) {
                    fieldsValid = false;
                    break;
                }
            }
            if (fieldsValid) {
                for (int i = 0; i < value.length(); i++) {
                    char ch = value.charAt(i);
                    if ((ch <= 0x1F && ch != 0x09) || ch >= 0x7F) {
                        fieldsValid = false;
                        break;
                    }
                }
            }

            errorView.setVisibility(fieldsValid ? View.INVISIBLE : View.VISIBLE);

            // The menu may not exist yet, hence the null check. Save is enabled only if the name
            // is non-empty, the pair differs from the originals and all characters are valid;
            // "Host" with its original value unchanged keeps Save disabled.
            if (saveItem != null) {
                saveItem.setEnabled(name.isEmpty()
                        || (name.equals(originalName) && value.equals(originalValue))
                        ? false : fieldsValid);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_htt_editor_header);

        originalName = getIntent().getStringExtra(EXTRA_NAME);
        originalValue = getIntent().getStringExtra(EXTRA_VALUE);

        errorView = findViewById(R.id.input_error);
        nameInput = findViewById(R.id.input_name);
        // The initial text is set before the watchers are added; the validation watcher reads
        // valueInput, which is still null at this point.
        nameInput.setText(originalName);
        nameInput.dismissDropDown();
        nameInput.addTextChangedListener(textWatcher);
        // When name input changes, we update value dropdown.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public final void afterTextChanged(Editable s) {
                // Clearing the value also triggers the validation watcher, which then disables
                // Save because the name is empty.
                if (s.length() == 0) {
                    // Clear the value when the name is cleared.
                    valueInput.setText(null);
                }
                valueInput.setHeaderName(s.toString());
            }
        });
        valueInput = findViewById(R.id.input_value);
        // As with the name, the original value is filled in before the watcher is attached.
        valueInput.setText(originalValue);
        valueInput.setHeaderName(originalName);
        valueInput.addTextChangedListener(textWatcher);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        saveItem = menu.findItem(R.id.action_save);
        // Disabled at first; only an edit that passes the watcher's checks can enable it.
        saveItem.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == saveItem) {
            Intent intent = new Intent();
            // Echoes the caller's position, or 0 when none was given, so the caller knows which
            // header was edited.
            intent.putExtra(EXTRA_POSITION,
                    getIntent().getIntExtra(EXTRA_POSITION, 0));
            intent.putExtra(EXTRA_NAME, nameInput.getText().toString());
            intent.putExtra(EXTRA_VALUE, valueInput.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        }

        // The superclass handler still runs for every item, including after Save has finished the
        // activity.
        return super.onOptionsItemSelected(item);
    }
}
