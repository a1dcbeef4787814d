package android.graphics;

/** What a view draws on; a surface hands one out for the region it lets be redrawn. */
public class Canvas {
}
