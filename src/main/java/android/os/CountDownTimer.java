/*
 * Counts down by scheduling itself on a Handler of the starting thread. start() fixes the stop
 * time and sends one message. Each handled message then either finishes, waits out the remainder,
 * or ticks and schedules the next one. The stop time and every check use
 * SystemClock.elapsedRealtime, and the handler is made once and reused by later starts.
 */
package android.os;

/**
 * Counts down to a time in the future on the Handler of the thread that starts it, with onTick
 * every interval along the way and onFinish at the end.
 */
public abstract class CountDownTimer {
    private static final int MSG = 1;

    private final long mMillisInFuture;
    private final long mCountdownInterval;
    private long mStopTimeInFuture;
    private Handler mHandler;

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    /** A timer with no time to count: once started it finishes at once. */
    public CountDownTimer() {
        this(0, 0);
    }

    /** Hook for the sandbox's per-object data; pre-instrumented subclasses override it. */
    protected void $$robo$init() {
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public final synchronized CountDownTimer start() {
        if (mHandler == null) {
            // Handler(Callback) throws unless the calling thread has prepared a Looper, so start()
            // must run on such a thread. handleCount returns true, so the handler's own
            // handleMessage is never reached.
            mHandler = new Handler(this::handleCount);
        }
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        mHandler.sendMessage(mHandler.obtainMessage(MSG));
        return this;
    }

    private boolean handleCount(Message msg) {
        synchronized (this) {
            long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
            if (millisLeft <= 0) {
                onFinish();
            } else if (millisLeft < mCountdownInterval) {
                // no tick: wait until the end
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG), millisLeft);
            } else {
                long lastTickStart = SystemClock.elapsedRealtime();
                onTick(millisLeft);
                // the next tick comes one interval after this one started, less the time onTick took
                long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();
                while (delay < 0) {
                    // Skips whole intervals when onTick overran: with an interval of 1000 and an
                    // onTick of 2500 ms, the delay goes -1500, then -500, then 500.
                    delay += mCountdownInterval;
                }
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG), delay);
            }
        }
        return true;
    }
}
