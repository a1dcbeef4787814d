/*
 * Checks how TextToSpeech turns a Locale into the three-letter language, country and variant codes
 * it keeps in mParams and forwards to the bound engine, and how it passes on the engine's support
 * level. Setup installs an engine that knows en-US and fr-FR-POSIX, then drains this thread's
 * looper so the binding arrives before any test calls in; without that drain tts would answer as
 * unbound.
 */
package android.speech.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Loopers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.internal.SandboxTestRunner;

/** TextToSpeech's calls run their actions against the engine it bound, which the test installs. */
@RunWith(SandboxTestRunner.class)
public class TextToSpeechTest {
    private static final Locale FR_POSIX = new Locale("fr", "FR", "POSIX");

    private SpeechEngineStandIn engine;
    private TextToSpeech tts;

    @Before
    public void connect() {
        Loopers.mine();
        engine = new SpeechEngineStandIn(Locale.US, FR_POSIX);
        Context context = new Context();
        context.installService(new Intent(TextToSpeech.INTENT_ACTION_TTS_SERVICE), engine);
        tts = new TextToSpeech(context);
        // The system hands the bound engine over on this thread's looper.
        Loopers.runUntilIdle();
    }

    private void assertParams(String language, String country, String variant) {
        assertEquals(language, tts.mParams.getString("language"));
        assertEquals(country, tts.mParams.getString("country"));
        assertEquals(variant, tts.mParams.getString("variant"));
    }

    @Test
    public void setLanguageStoresThreeLetterCodesAndReturnsEngineLevel() {
        // The engine knows en-US but not variant x, so the level is LANG_COUNTRY_AVAILABLE and the
        // variant is stored blank while en and US become eng and USA.
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, tts.setLanguage(new Locale("en", "US", "x")));
        assertParams("eng", "USA", "");
    }

    @Test
    public void setLanguageBlanksPartsByLevel() {
        // Only the parts covered by the level are kept: en-GB matches on language alone, so GB is
        // blanked, while the full French locale keeps all three.
        assertEquals(TextToSpeech.LANG_AVAILABLE, tts.setLanguage(Locale.UK));
        assertParams("eng", "", "");
        assertEquals(TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE, tts.setLanguage(FR_POSIX));
        assertParams("fra", "FRA", "POSIX");
    }

    @Test
    public void nullLocaleAndNegativeCodeLeaveParamsUnchanged() {
        tts.setLanguage(Locale.US);
        // A null locale and an unknown one both give LANG_NOT_SUPPORTED without overwriting the
        // eng/USA codes stored just before.
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, tts.setLanguage(null));
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, tts.setLanguage(Locale.GERMANY));
        assertParams("eng", "USA", "");
    }

    @Test
    public void getLanguageMakesLocaleOfEngineAnswer() {
        tts.setLanguage(FR_POSIX);
        // getLanguage builds its Locale straight from the engine's three-letter answer, so the
        // result is fra-FRA-POSIX, not fr-FR-POSIX.
        assertEquals(new Locale("fra", "FRA", "POSIX"), tts.getLanguage());
    }

    @Test
    public void languageAnswerOfWrongLengthGivesNull() {
        tts.setLanguage(FR_POSIX);
        // With the variant left out, the engine answers two parts instead of three, and an answer
        // of any other length than expected yields null.
        engine.leaveVariantOutOfAnswer();
        assertNull(tts.getLanguage());
    }

    @Test
    public void isLanguageAvailableAsksEngine() {
        assertEquals(TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE, tts.isLanguageAvailable(FR_POSIX));
    }

    @Test
    public void synthesizeToFileWritesFileWithStoredAndGivenParams() throws Exception {
        Path file = Files.createTempFile("tts", ".wav");
        tts.setLanguage(Locale.US);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("utteranceId", "u1");
        assertEquals(TextToSpeech.SUCCESS, tts.synthesizeToFile("hello", params, file.toString()));
        assertEquals("hello", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        // The Bundle the engine received carries both the language stored by setLanguage and the
        // caller's utteranceId.
        Bundle sent = engine.mLastParams;
        assertEquals("eng", sent.getString("language"));
        assertEquals("u1", sent.getString("utteranceId"));
        assertNotNull(engine.mLastCaller);
        Files.delete(file);
    }

    @Test
    public void missingOrFailingEngineGivesErrorResults() {
        // No engine is installed: nothing is bound.
        TextToSpeech unbound = new TextToSpeech(new Context());
        Loopers.runUntilIdle();
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, unbound.isLanguageAvailable(Locale.US));
        // After die every call fails: setLanguage gives LANG_NOT_SUPPORTED and synthesizeToFile
        // gives ERROR, here with null params and a path never written.
        engine.die();
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, tts.setLanguage(Locale.US));
        assertEquals(TextToSpeech.ERROR, tts.synthesizeToFile("hello", null, "unused"));
    }
}
