/*
 * A dialog offers cancel and dismiss and reports to two nested listener kinds; a click listener
 * gets the dialog and a which value, such as the negative BUTTON_POSITIVE or BUTTON_NEGATIVE
 * constants.
 */
package android.content;

/** A dialog whose buttons and cancelling report to listeners. */
public interface DialogInterface {
    /** The button that accepts the dialog. */
    int BUTTON_POSITIVE = -1;
    /** The button that turns the dialog down. */
    int BUTTON_NEGATIVE = -2;

    /** Backs out of the dialog: the cancel listener is told, and the dialog goes away. */
    void cancel();

    /** Takes the dialog off the screen. */
    void dismiss();

    /** Told which button of the dialog was clicked. */
    interface OnClickListener {
        void onClick(DialogInterface dialog, int which);
    }

    /** Told that the dialog was cancelled. */
    interface OnCancelListener {
        void onCancel(DialogInterface dialog);
    }
}
