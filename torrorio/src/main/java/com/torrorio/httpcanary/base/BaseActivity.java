/*
 * Adds a save item to the options menu that calls the subclass's saveToFile, plus toast helpers
 * that report how the save went.
 */
package com.torrorio.httpcanary.base;

import android.view.Menu;
import android.view.MenuItem;

import com.torrorio.httpcanary.R;

/** A screen with a save menu. */
public abstract class BaseActivity extends com.torrorio.common.android.app.BaseActivity {

    protected abstract void saveToFile();

    protected void showSaveSuccess(String path) {
        // The path fills the format argument of save_success.
        ViewUtils.showMessage(getWindow().getDecorView(), getString(R.string.save_success, path));
    }

    protected void showSaveFailed() {
        ViewUtils.showMessage(getWindow().getDecorView(), R.string.save_failed);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            saveToFile();
            // Returning true marks the click as handled; any other item goes on to the superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
