/*
 * Intercepts the closing of the edit dialog. On OK, the typed text goes to the listener together
 * with this preference's key, and only an accepted value reaches EditTextPreference's own save
 * path.
 */
package kpn.soft.dev.kpnultimate.views;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * EditTextPreference whose dialog value is checked by a validator before it is kept: a value the
 * validator rejects is not saved and the preference keeps its old text. The validator shows its
 * own message (NetworkUtils' validators toast).
 */
@SuppressWarnings("deprecation")
public class CustomValidateEditTextPreference extends EditTextPreference {

    public interface OnValidateListener {
        /**
         * @param key   the preference key, so one listener can serve several fields
         * @param value the text typed in the dialog
         * @return true to keep the value
         */
        boolean validate(String key, String value);
    }

    /**
     * Null means no check, so every value confirmed with OK is kept.
     */
    private OnValidateListener validateListener;

    public CustomValidateEditTextPreference(Context context) {
        super(context);
    }

    public CustomValidateEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomValidateEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnValidateListener(OnValidateListener listener) {
        validateListener = listener;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // A cancelled dialog passes straight to super, which discards the typed text.
        if (positiveResult && validateListener != null) {
            String value = getEditText().getText().toString();
            // Returning without calling super is what skips the save, because EditTextPreference
            // stores the text in its own onDialogClosed.
            if (!validateListener.validate(getKey(), value))
                return;
        }
        super.onDialogClosed(positiveResult);
    }
}
