/*
 * Overrides onClick to do nothing and, each time the row is bound, hooks the checkbox widget. Only
 * a tap on the box then asks callChangeListener and commits the value with setChecked.
 */
package kpn.soft.dev.kpnultimate.views;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

/**
 * A checkbox row with two targets: a click on the row runs only the click listener (which opens a
 * screen or a dialog), while the checkbox itself toggles the value. A toggle goes through the change
 * listener first, and is undone on screen when the listener refuses it.
 */
@SuppressWarnings("deprecation")
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The base class toggles the value on a row click; here the row click leaves the value alone.
     * performClick still calls the click listener after this.
     */
    @Override
    protected void onClick() {
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Looked up on every bind, because a row can be bound to a new view; the listener is set
        // afresh each time.
        View checkbox = view.findViewById(android.R.id.checkbox);
        if (checkbox instanceof CompoundButton) {
            // Not focusable, so the list row still takes row clicks; clickable, so a tap on the box
            // reaches it instead of the row.
            checkbox.setFocusable(false);
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The box has already flipped itself when this runs
                    boolean newValue = ((CompoundButton) v).isChecked();
                    // setChecked persists the value and updates the preference's own state, which
                    // flipping the box alone does not do.
                    if (callChangeListener(newValue))
                        setChecked(newValue);
                    else
                        ((CompoundButton) v).setChecked(!newValue);
                }
            });
        }
    }
}
