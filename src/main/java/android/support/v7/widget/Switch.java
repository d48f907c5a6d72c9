package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's SwitchCompat; its state can also be set without the thumb animation.
 */
public class Switch extends SwitchCompat {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Switch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param animate false moves the thumb to its end position at once
     */
    public void setChecked(boolean checked, boolean animate) {
        setChecked(checked);
        if (!animate) {
            // ends a running thumb animation
            jumpDrawablesToCurrentState();
        }
    }
}
