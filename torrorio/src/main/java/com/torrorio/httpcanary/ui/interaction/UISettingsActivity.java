package com.torrorio.httpcanary.ui.interaction;

import com.torrorio.common.android.app.BaseActivity;

/** The screen of the interface settings; the manifest gives its title. */
public class UISettingsActivity extends BaseActivity {
}
