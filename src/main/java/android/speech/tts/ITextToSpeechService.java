package android.speech.tts;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/** The calls a speech engine's service answers for TextToSpeech; the engine's binder. */
public interface ITextToSpeechService extends IBinder {
    /** The availability level of the language, as TextToSpeech's LANG_ codes give it. */
    int isLanguageAvailable(String lang, String country, String variant) throws RemoteException;

    /** Loads the language as far as it is available and answers its availability level. */
    int loadLanguage(String lang, String country, String variant) throws RemoteException;

    /** The loaded language as language, country and variant, or null when none is loaded. */
    String[] getLanguage() throws RemoteException;

    /** Synthesizes text into the file filename for caller; answers SUCCESS or ERROR. */
    int synthesizeToFile(IBinder caller, String text, String filename, Bundle params) throws RemoteException;
}
