package android.speech.tts;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A stand-in for the speech engine, another app's service that answers ITextToSpeechService; a
 * test installs it with the Context under the speech engine's action. It knows the languages it is
 * built with, by their three-letter codes, answers availability levels from them, keeps the
 * language it last loaded and writes the text it is asked to synthesize into the named file.
 */
public class SpeechEngineStandIn implements ITextToSpeechService {
    private final List<String[]> mKnown = new ArrayList<String[]>();
    private String[] mCurrent;
    private boolean mDead;
    private boolean mNoVariantInAnswer;

    /** The caller and parameters of the last synthesis. */
    IBinder mLastCaller;
    Bundle mLastParams;

    public SpeechEngineStandIn(Locale... known) {
        for (Locale loc : known) {
            mKnown.add(new String[] {loc.getISO3Language(), loc.getISO3Country(), loc.getVariant()});
        }
    }

    /** From now on every call fails, as when the engine's process has died. */
    public void die() {
        mDead = true;
    }

    /** From now on getLanguage answers the language and country only. */
    public void leaveVariantOutOfAnswer() {
        mNoVariantInAnswer = true;
    }

    private void checkAlive() throws RemoteException {
        if (mDead) {
            throw new RemoteException("speech engine died");
        }
    }

    @Override
    public int isLanguageAvailable(String lang, String country, String variant) throws RemoteException {
        checkAlive();
        int level = TextToSpeech.LANG_NOT_SUPPORTED;
        for (String[] known : mKnown) {
            if (!known[0].equals(lang)) {
                continue;
            }
            int match = TextToSpeech.LANG_AVAILABLE;
            if (!country.isEmpty() && known[1].equals(country)) {
                match = !variant.isEmpty() && known[2].equals(variant)
                        ? TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE : TextToSpeech.LANG_COUNTRY_AVAILABLE;
            }
            level = Math.max(level, match);
        }
        return level;
    }

    @Override
    public int loadLanguage(String lang, String country, String variant) throws RemoteException {
        int level = isLanguageAvailable(lang, country, variant);
        if (level >= TextToSpeech.LANG_AVAILABLE) {
            mCurrent = new String[] {lang,
                    level >= TextToSpeech.LANG_COUNTRY_AVAILABLE ? country : "",
                    level >= TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE ? variant : ""};
        }
        return level;
    }

    @Override
    public String[] getLanguage() throws RemoteException {
        checkAlive();
        if (mCurrent == null) {
            return null;
        }
        return Arrays.copyOf(mCurrent, mNoVariantInAnswer ? 2 : 3);
    }

    @Override
    public int synthesizeToFile(IBinder caller, String text, String filename, Bundle params)
            throws RemoteException {
        checkAlive();
        mLastCaller = caller;
        mLastParams = params;
        try (Writer out = Files.newBufferedWriter(Paths.get(filename), StandardCharsets.UTF_8)) {
            out.write(text);
            return TextToSpeech.SUCCESS;
        } catch (IOException ex) {
            return TextToSpeech.ERROR;
        }
    }
}
