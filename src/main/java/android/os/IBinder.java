package android.os;

/** The remote end of an object in another process. */
public interface IBinder {
}
