/*
 * Messenger sends through this when it holds no local Handler.
 */
package android.os;

/** The binder of a Messenger: what another process calls to send it a message. */
public interface IMessenger extends IBinder {
    void send(Message msg) throws RemoteException;
}
