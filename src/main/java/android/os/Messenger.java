/*
 * Sends messages either to a local Handler, which enqueues them at once, or through the IMessenger
 * another process handed over, whichever the constructor set.
 */
package android.os;

/** A reference to a Handler that others use to send it messages. */
public final class Messenger {
    private final Handler mTarget;
    private IMessenger mRemote;

    public Messenger(Handler target) {
        mTarget = target;
    }

    public void send(Message message) throws RemoteException {
        if (mTarget == null) {
            mRemote.send(message);
            return;
        }
        mTarget.sendMessage(message);
    }

    /** A messenger that sends through the binder another process handed over. */
    public Messenger(IBinder target) {
        mTarget = null;
        mRemote = (IMessenger) target;
    }
}
