/*
 * Mutable rectangle with public fields. set stores all four values unchecked, so left past right
 * or top past bottom simply gives an empty rectangle.
 */
package android.graphics;

/** A rectangle of integer coordinates: left and top inside, right and bottom just outside. */
public final class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect() {
    }

    public Rect(Rect r) {
        set(r.left, r.top, r.right, r.bottom);
    }

    public void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void setEmpty() {
        set(0, 0, 0, 0);
    }

    /** True when the rectangle covers no area. */
    public boolean isEmpty() {
        // For example, (2, 0, 2, 5) is empty because its width is zero.
        return left >= right || top >= bottom;
    }
}
