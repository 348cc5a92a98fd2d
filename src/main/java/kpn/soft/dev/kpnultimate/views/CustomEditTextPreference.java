/*
 * Adds no behaviour: each constructor is passed through to EditTextPreference, so the widget, the
 * dialog and the saving are the platform's own.
 */
package kpn.soft.dev.kpnultimate.views;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * The plain EditTextPreference under the app's own name, used by the preference XML files and the
 * fragments that look it up (a text field with no validator).
 */
@SuppressWarnings("deprecation")
public class CustomEditTextPreference extends EditTextPreference {

    public CustomEditTextPreference(Context context) {
        super(context);
    }

    public CustomEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The three-argument form lets a style attribute be applied when the preference is built from
     * code or XML.
     */
    public CustomEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
