package android.view;

import android.content.DialogInterface;

/** The system service that puts windows on the screen and takes them off. */
public interface WindowManager {
    /** Shows the window over those already shown. */
    void addWindow(DialogInterface window);

    /** Takes the window off the screen. */
    void removeWindow(DialogInterface window);
}
