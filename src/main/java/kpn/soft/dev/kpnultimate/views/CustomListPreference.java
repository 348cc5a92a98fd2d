/*
 * Passes both constructors straight to ListPreference and adds no behaviour. Only the one- and
 * two-argument forms exist, so it can't be built with a style attribute from code.
 */
package kpn.soft.dev.kpnultimate.views;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * The plain ListPreference under the app's own name, used by the preference XML files and the
 * fragments that look it up.
 */
@SuppressWarnings("deprecation")
public class CustomListPreference extends ListPreference {

    public CustomListPreference(Context context) {
        super(context);
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
