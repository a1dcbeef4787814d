/*
 * Gives pressable text its own type and adds nothing to TextView.
 */
package android.widget;

import android.content.Context;

/** A text view that the user presses. */
public class Button extends TextView {
    public Button(Context context) {
        super(context);
    }
}
