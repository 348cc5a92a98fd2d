/*
 * A FrameLayout with only the attribute-taking constructors; the support library's CardView also
 * has a constructor taking just a Context.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the support library's CardView, which is not served: a plain FrameLayout (no
 * rounded corners or shadow) with the constructors the layout inflater calls.
 */
public class CardView extends FrameLayout {

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
