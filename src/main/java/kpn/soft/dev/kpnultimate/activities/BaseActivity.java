package kpn.soft.dev.kpnultimate.activities;

import android.app.Activity;

/**
 * Common parent of the app's own screens. Each screen sets up its action bar, Up button and
 * content itself, so there is no shared behaviour to hold here; the class only gives the screens
 * one type to grow from.
 */
public class BaseActivity extends Activity {
}
