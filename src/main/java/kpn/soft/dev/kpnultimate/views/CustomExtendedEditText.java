/*
 * Tracks the one TextWatcher set through setTextChangedListener, so it can be removed and swapped
 * without touching other watchers. A screen detaches it, sets text from code, then sets it again.
 */
package kpn.soft.dev.kpnultimate.views;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that holds at most one TextWatcher of its own, so a screen can detach its watcher
 * before filling the field from code (and so not write the loaded text back) and attach it again
 * later without piling up duplicates.
 */
public class CustomExtendedEditText extends EditText {
    /**
     * The watcher this class added, or null. Other watchers added on the EditText are not tracked
     * here.
     */
    private TextWatcher textWatcher;

    public CustomExtendedEditText(Context context) {
        super(context);
    }

    public CustomExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomExtendedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces the watcher set before (if any) with this one.
     */
    public void setTextChangedListener(TextWatcher watcher) {
        // Removing first means that calling this twice with the same watcher still leaves it added
        // only once.
        clearTextChangedListener();
        textWatcher = watcher;
        if (watcher != null)
            addTextChangedListener(watcher);
    }

    /**
     * Removes the watcher set with setTextChangedListener; watchers added otherwise stay.
     */
    public void clearTextChangedListener() {
        if (textWatcher != null) {
            removeTextChangedListener(textWatcher);
            textWatcher = null;
        }
    }
}
