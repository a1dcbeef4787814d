package android.view;

/** One end of the channel that carries input events from the window manager to a window. */
public final class InputChannel {
}
