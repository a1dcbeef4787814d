package android.animation;

/** Maps the elapsed fraction of an animation to the fraction of its change. */
public interface TimeInterpolator {
}
