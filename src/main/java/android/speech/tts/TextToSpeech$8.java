/*
 * Loads a language on the speech service as a TextToSpeech.Action. When loading succeeds, run also
 * writes the effective language, country and variant into the owning TextToSpeech's mParams
 * bundle, blanking any part the service did not match, and then returns the service's code.
 * Construction and run are routed through CallSites from InvokeDynamicSupport.bootstrap, which is
 * given handles to the private bodies. __robo_data__ comes from a site built by bootstrapInit.
 * Each class-wide handle, site or linking error is held in one of seven atomic slots of the nested
 * Linkage$.
 */
package android.speech.tts;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Keeps the owning TextToSpeech, whose mParams run writes to, and the locale to load. Both are
 * assigned only by the two-argument constructor.
 */
public class TextToSpeech$8 implements TextToSpeech.Action<Integer>, ShadowedObject {
    /**
     * Object from the initializing call site. It is filled by $$robo$init and returned by
     * $$robo$getData.
     */
    public java.lang.Object __robo_data__;
    java.util.Locale loc;
    android.speech.tts.TextToSpeech tts;

    private void $$robo$$android_speech_tts_TextToSpeech_8$__constructor__(android.speech.tts.TextToSpeech textToSpeech, java.util.Locale locale) {
        tts = textToSpeech;
        loc = locale;
    }

    private final java.lang.Integer $$robo$$android_speech_tts_TextToSpeech_8$run(android.speech.tts.ITextToSpeechService iTextToSpeechService) throws android.os.RemoteException {
        // A null locale returns LANG_NOT_SUPPORTED (-2) without calling the service.
        if (loc == null) {
            return TextToSpeech.LANG_NOT_SUPPORTED;
        }
        String language = loc.getISO3Language();
        String country = loc.getISO3Country();
        String variant = loc.getVariant();
        // getISO3Language and getISO3Country throw MissingResourceException for codes that have no
        // three-letter form, before the service is reached.
        int result = iTextToSpeechService.loadLanguage(language, country, variant);
        // A result below LANG_AVAILABLE (0), such as LANG_MISSING_DATA (-1), leaves mParams
        // untouched.
        if (result >= TextToSpeech.LANG_AVAILABLE) {
            // Example: for new Locale("de", "DE", "POSIX") with result LANG_COUNTRY_AVAILABLE (1),
            // mParams gets "deu", "DEU" and "". With result LANG_AVAILABLE (0), the country would
            // be blanked as well.
            if (result < TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                country = "";
            }
            if (result < TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                variant = "";
            }
            // The three keys are overwritten on every successful load, so the bundle holds the
            // values from the most recent one.
            tts.mParams.putString("language", language);
            tts.mParams.putString("country", country);
            tts.mParams.putString("variant", variant);
        }
        // The raw service code is returned even when parts were blanked.
        return result;
    }

    private void __constructor__(TextToSpeech textToSpeech, Locale locale) {
        $$robo$$android_speech_tts_TextToSpeech_8$__constructor__(textToSpeech, locale);
    }

    /**
     * $$robo$init runs first so __robo_data__ exists before the site assigns tts and loc. The
     * site's target receives (this, textToSpeech, locale).
     */
    public TextToSpeech$8(TextToSpeech textToSpeech, Locale locale) {
        $$robo$init();
        invokeConstructor(this, textToSpeech, locale);
    }

    @java.lang.Override
    public java.lang.Integer run(android.speech.tts.ITextToSpeechService iTextToSpeechService) throws android.os.RemoteException {
        // Returns the Integer produced by the run site's target for this instance and the service.
        return invokeRun(this, iTextToSpeechService);
    }

    /**
     * Sets only __robo_data__. tts and loc keep their default null.
     */
    public TextToSpeech$8() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // A non-null value is never replaced. Only a null result from the site makes a later call
        // ask again.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void invokeConstructor(TextToSpeech$8 textToSpeech$8, TextToSpeech textToSpeech, Locale locale) {
        // Slot 0 holds the constructor site, built from the bootstrap handle, the name
        // "__constructor__", constructorType and the body handle. A LinkageError from building it
        // is stored, so every later construction throws it.
        Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError exception) {
                cell = Linkage$.keep(0, null, exception);
            }
        }
        // invokeExact needs the static argument types to equal constructorType exactly, with a
        // void result.
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(textToSpeech$8, textToSpeech, locale);
        } catch (Throwable throwable) {
            // Rethrows the target's throwable unwrapped. The RuntimeException return type exists
            // only so this line can be written as a throw.
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, used by both the constructor
        // site and the run site.
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                // failure converts the reflective exception into a LinkageError. For example,
                // NoSuchMethodException becomes NoSuchMethodError.
                cell = Linkage$.keep(1, null, Linkage$.failure(exception));
            } catch (LinkageError exception) {
                cell = Linkage$.keep(1, null, exception);
            }
        }
        return ((MethodHandle) cell.get());
    }

    private static MethodType bootstrapType() {
        // Lookup, site name, site type and body handle, in the order that site() passes them.
        Class<?> parameters[] = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return (MethodType.methodType(CallSite.class, parameters));
    }

    private static MethodType constructorType() {
        Class<?> parameters[] = {TextToSpeech$8.class, TextToSpeech.class, Locale.class};
        return (MethodType.methodType(Void.TYPE, parameters));
    }

    private static MethodHandle constructorHandle() {
        // Slot 2 holds the handle to the private body that assigns tts and loc.
        Linkage$ cell = Linkage$.cells.get(2);
        if (cell == null) {
            try {
                // findSpecial adds the receiver in front of constructorBodyType, so the handle's type equals
                // constructorType.
                cell = Linkage$.keep(2, MethodHandles.lookup().findSpecial(TextToSpeech$8.class, "$$robo$$android_speech_tts_TextToSpeech_8$__constructor__", constructorBodyType(), TextToSpeech$8.class), null);
            } catch (ReflectiveOperationException exception) {
                cell = Linkage$.keep(2, null, Linkage$.failure(exception));
            } catch (LinkageError exception) {
                cell = Linkage$.keep(2, null, exception);
            }
        }
        return ((MethodHandle) cell.get());
    }

    private static MethodType constructorBodyType() {
        Class<?> parameters[] = {TextToSpeech.class, Locale.class};
        return (MethodType.methodType(Void.TYPE, parameters));
    }

    private static java.lang.Integer invokeRun(TextToSpeech$8 textToSpeech$8, android.speech.tts.ITextToSpeechService iTextToSpeechService) {
        // Slot 3 holds the run site, made with the name "run", runType and runHandle.
        Linkage$ cell = Linkage$.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
            } catch (LinkageError exception) {
                cell = Linkage$.keep(3, null, exception);
            }
        }
        try {
            // The Integer cast is part of the exact call type and must match runType.
            return (java.lang.Integer) ((CallSite) cell.get()).getTarget().invokeExact(textToSpeech$8, iTextToSpeechService);
        } catch (Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }

    private static MethodType runType() {
        Class<?> parameters[] = {TextToSpeech$8.class, ITextToSpeechService.class};
        return (MethodType.methodType(Integer.class, parameters));
    }

    private static MethodHandle runHandle() {
        // Slot 4 holds the handle to the private run body. findSpecial turns runBodyType
        // (ITextToSpeechService)Integer into (TextToSpeech$8, ITextToSpeechService)Integer, equal
        // to runType.
        Linkage$ cell = Linkage$.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage$.keep(4, MethodHandles.lookup().findSpecial(TextToSpeech$8.class, "$$robo$$android_speech_tts_TextToSpeech_8$run", runBodyType(), TextToSpeech$8.class), null);
            } catch (ReflectiveOperationException exception) {
                cell = Linkage$.keep(4, null, Linkage$.failure(exception));
            } catch (LinkageError exception) {
                cell = Linkage$.keep(4, null, exception);
            }
        }
        return ((MethodHandle) cell.get());
    }

    private static MethodType runBodyType() {
        Class<?> parameters[] = {ITextToSpeechService.class};
        return (MethodType.methodType(Integer.class, parameters));
    }

    private static java.lang.Object invokeInitializing(TextToSpeech$8 textToSpeech$8) {
        // Slot 5 holds the initializing site. It uses bootstrapInit and no body handle, and its
        // target returns the object for __robo_data__.
        Linkage$ cell = Linkage$.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage$.keep(5, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError exception) {
                cell = Linkage$.keep(5, null, exception);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) cell.get()).getTarget().invokeExact(textToSpeech$8);
        } catch (Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Slot 6 holds the handle to InvokeDynamicSupport.bootstrapInit, looked up with the
        // three-parameter initBootstrapType.
        Linkage$ cell = Linkage$.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                cell = Linkage$.keep(6, null, Linkage$.failure(exception));
            } catch (LinkageError exception) {
                cell = Linkage$.keep(6, null, exception);
            }
        }
        return ((MethodHandle) cell.get());
    }

    private static MethodType initBootstrapType() {
        Class<?> parameters[] = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return (MethodType.methodType(CallSite.class, parameters));
    }

    private static MethodType initType() {
        Class<?> parameters[] = {TextToSpeech$8.class};
        return (MethodType.methodType(Object.class, parameters));
    }


    /**
     * Each entry in cells is either a resolved value or the LinkageError that resolving it
     * produced. A null entry means nothing has been stored yet.
     */
    private final static class Linkage$ {
        final static AtomicReferenceArray<Linkage$> cells;
        final java.lang.Object value;
        final java.lang.LinkageError error;

        static {
            // One slot per lookup in the outer class, indices 0 to 6.
            cells = new AtomicReferenceArray<>(7);
        }

        Linkage$(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Returns the winning value after a race.
         */
        static Linkage$ keep(int i, java.lang.Object value, java.lang.LinkageError exception) {
            // Writes only into an empty slot. When two threads race on the same slot, the later
            // caller's value or error is discarded in favour of the stored one.
            cells.compareAndSet(i, null, new Linkage$(value, exception));
            return cells.get(i);
        }

        java.lang.Object get() {
            // A stored error is thrown on every call, so a failed slot is never resolved again.
            if (error != null) throw error;
            return value;
        }

        /**
         * arguments is (lookup, name, type[, handle]). The returned site's target must have
         * exactly the type at index 2; otherwise WrongMethodTypeException is raised and then
         * wrapped in BootstrapMethodError.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                java.lang.Object target = bootstrap.invokeWithArguments(arguments);
                if (!(target instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();
                if (!((java.lang.invoke.CallSite) target).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return target;
            } catch (java.lang.Error error) {
                // Errors pass through unchanged. Other throwables are wrapped.
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        /**
         * Resolves a constant: the bootstrap must take at least two parameters with a Lookup
         * first. Its result is cast through identity on the class at arguments[2], and any
         * non-Error failure becomes BootstrapMethodError.
         */
        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException exception) {
            // A cause that is already a LinkageError is returned as it is.
            if (exception.getCause() instanceof java.lang.LinkageError) return ((java.lang.LinkageError) exception.getCause());
            java.lang.LinkageError failure = new java.lang.IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof java.lang.IllegalAccessException) failure = new IllegalAccessError(exception.getMessage());
            if (exception instanceof java.lang.NoSuchMethodException) failure = new java.lang.NoSuchMethodError(exception.getMessage());
            if (exception instanceof java.lang.NoSuchFieldException) failure = new java.lang.NoSuchFieldError(exception.getMessage());
            // Example: an IllegalAccessException without a cause yields an IllegalAccessError with
            // the same message, caused by that exception. Types not listed above become
            // IncompatibleClassChangeError.
            failure.initCause(exception.getCause() == null ? exception : exception.getCause());
            return failure;
        }

        // Rethrows any throwable without declaring it.
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable exception) throws T { throw (T) exception; }
    }
}
