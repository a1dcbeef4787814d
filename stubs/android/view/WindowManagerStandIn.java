package android.view;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for the window manager, the system service that keeps the windows shown on the
 * screen. It keeps each window it is told to show, in the order shown, until it is told to take it
 * off.
 */
public class WindowManagerStandIn implements WindowManager {
    private final List<DialogInterface> mWindows = new ArrayList<DialogInterface>();

    @Override
    public synchronized void addWindow(DialogInterface window) {
        mWindows.add(window);
    }

    @Override
    public synchronized void removeWindow(DialogInterface window) {
        mWindows.remove(window);
    }

    /** The windows on the screen, the first shown first. */
    public synchronized List<DialogInterface> shownWindows() {
        return new ArrayList<DialogInterface>(mWindows);
    }
}
