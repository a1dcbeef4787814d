package android.view;

/** An item of a menu, as the window callback receives it when it is selected. */
public interface MenuItem {
}
