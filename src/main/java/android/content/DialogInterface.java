package android.content;

/** A dialog whose buttons and cancelling report to listeners. */
public interface DialogInterface {
    /** Told which button of the dialog was clicked. */
    interface OnClickListener {
        void onClick(DialogInterface dialog, int which);
    }

    /** Told that the dialog was cancelled. */
    interface OnCancelListener {
        void onCancel(DialogInterface dialog);
    }
}
