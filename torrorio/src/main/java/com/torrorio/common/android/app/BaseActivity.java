package com.torrorio.common.android.app;

import androidx.fragment.app.FragmentActivity;

/** The base of the app's screens. */
public abstract class BaseActivity extends FragmentActivity {
}
