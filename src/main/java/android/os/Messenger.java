package android.os;

/** A reference to a Handler that others use to send it messages. */
public final class Messenger {
    private final Handler mTarget;

    public Messenger(Handler target) {
        mTarget = target;
    }

    public void send(Message message) throws RemoteException {
        mTarget.sendMessage(message);
    }
}
