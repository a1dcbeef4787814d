/*
 * Thrown by binder interfaces such as IMessenger and ITextToSpeechService.
 */
package android.os;

/** A call to another process failed. */
public class RemoteException extends Exception {
    public RemoteException(String message) {
        super(message);
    }
}
