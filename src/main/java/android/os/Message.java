/*
 * Carries one request through the queue. The public fields are the payload, while when, target,
 * callback and next are set by Handler and MessageQueue to schedule and dispatch it.
 */
package android.os;

/** A message for a Handler: a code, two int arguments, an object, and where to reply. */
public final class Message {
    public int what;
    public int arg1;
    public int arg2;
    public Object obj;
    public Messenger replyTo;

    long when;
    Handler target;
    Runnable callback;
    /**
     * Links the message into its queue's single list; next() clears it when it hands the message
     * out.
     */
    Message next;

    public Message() {
    }

    public static Message obtain() {
        // Always a fresh object; every obtain overload builds on this one and fills in more
        // fields.
        return new Message();
    }

    public static Message obtain(Handler h) {
        Message m = obtain();
        m.target = h;
        return m;
    }

    public static Message obtain(Handler h, int what) {
        Message m = obtain(h);
        m.what = what;
        return m;
    }

    public static Message obtain(Handler h, int what, Object obj) {
        Message m = obtain(h, what);
        m.obj = obj;
        return m;
    }

    public static Message obtain(Handler h, int what, int arg1, int arg2) {
        Message m = obtain(h, what);
        m.arg1 = arg1;
        m.arg2 = arg2;
        return m;
    }

    public static Message obtain(Handler h, int what, int arg1, int arg2, Object obj) {
        Message m = obtain(h, what, arg1, arg2);
        m.obj = obj;
        return m;
    }

    @Override
    public String toString() {
        return "{ what=" + what + " arg1=" + arg1 + " arg2=" + arg2 + " obj=" + obj + " }";
    }
}
