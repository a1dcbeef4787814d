/*
 * Gives editable text its own type and adds nothing to TextView.
 */
package android.widget;

import android.content.Context;

/** A text view whose text the user edits. */
public class EditText extends TextView {
    public EditText(Context context) {
        super(context);
    }
}
