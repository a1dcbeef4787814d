/*
 * Reads the speech service's current language as a TextToSpeech.Action whose result is a Locale.
 * run builds the Locale only when the service returns exactly three strings, and returns null
 * otherwise. Construction and run both go through CallSites produced by
 * InvokeDynamicSupport.bootstrap, which is given handles to the private bodies. __robo_data__
 * comes from a separate site built by bootstrapInit. The nested Linkage$ holds each resolved
 * handle, site or linking error in seven atomic slots, keeping the first entry stored in each.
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
 * run returns a Locale rather than an Integer, so runType, runBodyType and the cast in invokeRun
 * all use Locale.class.
 */
public class TextToSpeech$9 implements TextToSpeech.Action<java.util.Locale>, ShadowedObject {
    /**
     * Object obtained from the initializing call site and exposed through $$robo$getData.
     */
    public java.lang.Object __robo_data__;
    android.speech.tts.TextToSpeech tts;

    private void $$robo$$android_speech_tts_TextToSpeech_9$__constructor__(android.speech.tts.TextToSpeech textToSpeech) {
        tts = textToSpeech;
    }

    private final java.util.Locale $$robo$$android_speech_tts_TextToSpeech_9$run(android.speech.tts.ITextToSpeechService iTextToSpeechService) throws android.os.RemoteException {
        String[] locStrings = iTextToSpeechService.getLanguage();
        // The array is read as (language, country, variant). A null array, or one of any other
        // length, yields null rather than a partial Locale.
        if (locStrings == null || locStrings.length != 3) {
            return null;
        }
        // The strings are passed through as received, so codes like "eng" and "USA" stay
        // three-letter codes in the result. A null element makes the Locale constructor throw
        // NullPointerException.
        return new Locale(locStrings[0], locStrings[1], locStrings[2]);
    }

    private void __constructor__(TextToSpeech textToSpeech) {
        $$robo$$android_speech_tts_TextToSpeech_9$__constructor__(textToSpeech);
    }

    public TextToSpeech$9(TextToSpeech textToSpeech) {
        // Sets __robo_data__ before invokeConstructor assigns tts.
        $$robo$init();
        invokeConstructor(this, textToSpeech);
    }

    @java.lang.Override
    public java.util.Locale run(android.speech.tts.ITextToSpeechService iTextToSpeechService) throws android.os.RemoteException {
        // Returns the Locale, possibly null, that the run site's target produces for this instance
        // and the service.
        return invokeRun(this, iTextToSpeechService);
    }

    /**
     * Only __robo_data__ is set; tts stays null.
     */
    public TextToSpeech$9() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // A non-null value is kept. A null result from the site lets a later call try again.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void invokeConstructor(TextToSpeech$9 textToSpeech$9, TextToSpeech textToSpeech) {
        // Slot 0 holds the constructor site, built from the bootstrap handle, the name
        // "__constructor__", constructorType and the body handle. A LinkageError during that build
        // is stored, and every later construction rethrows it.
        Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError exception) {
                cell = Linkage$.keep(0, null, exception);
            }
        }
        // invokeExact needs the static types (TextToSpeech$9, TextToSpeech) and a void result,
        // matching constructorType.
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(textToSpeech$9, textToSpeech);
        } catch (Throwable throwable) {
            // The target's throwable is rethrown without wrapping. pass is typed to return
            // RuntimeException only so this line can be a throw.
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by the constructor
        // site and the run site.
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                // failure maps the reflective exception to a LinkageError. For example,
                // NoSuchMethodException becomes NoSuchMethodError, and get() then throws it.
                cell = Linkage$.keep(1, null, Linkage$.failure(exception));
            } catch (LinkageError exception) {
                cell = Linkage$.keep(1, null, exception);
            }
        }
        return ((MethodHandle) cell.get());
    }

    private static MethodType bootstrapType() {
        // Lookup, site name, site type and body handle, the order used by site().
        Class<?> parameters[] = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return (MethodType.methodType(CallSite.class, parameters));
    }

    private static MethodType constructorType() {
        Class<?> parameters[] = {TextToSpeech$9.class, TextToSpeech.class};
        return (MethodType.methodType(Void.TYPE, parameters));
    }

    private static MethodHandle constructorHandle() {
        // Slot 2 holds the handle to the private body that assigns tts.
        Linkage$ cell = Linkage$.cells.get(2);
        if (cell == null) {
            try {
                // findSpecial prefixes the receiver to constructorBodyType's single parameter, which gives
                // constructorType.
                cell = Linkage$.keep(2, MethodHandles.lookup().findSpecial(TextToSpeech$9.class, "$$robo$$android_speech_tts_TextToSpeech_9$__constructor__", constructorBodyType(), TextToSpeech$9.class), null);
            } catch (ReflectiveOperationException exception) {
                cell = Linkage$.keep(2, null, Linkage$.failure(exception));
            } catch (LinkageError exception) {
                cell = Linkage$.keep(2, null, exception);
            }
        }
        return ((MethodHandle) cell.get());
    }

    private static MethodType constructorBodyType() {
        Class<?> parameters[] = {TextToSpeech.class};
        return (MethodType.methodType(Void.TYPE, parameters));
    }

    private static java.util.Locale invokeRun(TextToSpeech$9 textToSpeech$9, android.speech.tts.ITextToSpeechService iTextToSpeechService) {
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
            // The Locale cast is part of the exact call type and must match the return type of
            // runType.
            return (java.util.Locale) ((CallSite) cell.get()).getTarget().invokeExact(textToSpeech$9, iTextToSpeechService);
        } catch (Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }

    private static MethodType runType() {
        Class<?> parameters[] = {TextToSpeech$9.class, ITextToSpeechService.class};
        return (MethodType.methodType(Locale.class, parameters));
    }

    private static MethodHandle runHandle() {
        // Slot 4 holds the handle to the private run body. findSpecial turns runBodyType
        // (ITextToSpeechService)Locale into (TextToSpeech$9, ITextToSpeechService)Locale, equal to
        // runType.
        Linkage$ cell = Linkage$.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage$.keep(4, MethodHandles.lookup().findSpecial(TextToSpeech$9.class, "$$robo$$android_speech_tts_TextToSpeech_9$run", runBodyType(), TextToSpeech$9.class), null);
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
        return (MethodType.methodType(Locale.class, parameters));
    }

    private static java.lang.Object invokeInitializing(TextToSpeech$9 textToSpeech$9) {
        // Slot 5 holds the initializing site. bootstrapInit builds it without a body handle, and
        // its target returns the object for __robo_data__.
        Linkage$ cell = Linkage$.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage$.keep(5, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError exception) {
                cell = Linkage$.keep(5, null, exception);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) cell.get()).getTarget().invokeExact(textToSpeech$9);
        } catch (Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Slot 6 holds the handle to InvokeDynamicSupport.bootstrapInit.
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
        Class<?> parameters[] = {TextToSpeech$9.class};
        return (MethodType.methodType(Object.class, parameters));
    }


    /**
     * Each entry in cells holds a resolved value or the LinkageError raised while resolving it. A
     * null entry means the slot is still empty.
     */
    private final static class Linkage$ {
        final static AtomicReferenceArray<Linkage$> cells;
        final java.lang.Object value;
        final java.lang.LinkageError error;

        static {
            // Seven slots, indices 0 to 6, one for each lookup above.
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
            // Only an empty slot is written. A caller that loses a race discards its own result
            // and returns the stored one.
            cells.compareAndSet(i, null, new Linkage$(value, exception));
            return cells.get(i);
        }

        java.lang.Object get() {
            // A stored error is rethrown on every call, so that slot never resolves.
            if (error != null) throw error;
            return value;
        }

        /**
         * arguments is (lookup, name, type[, handle]). A target whose type differs from index 2,
         * for example a run target not typed (TextToSpeech$9, ITextToSpeechService)Locale, raises
         * WrongMethodTypeException, which the second catch wraps in BootstrapMethodError.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                java.lang.Object target = bootstrap.invokeWithArguments(arguments);
                if (!(target instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();
                if (!((java.lang.invoke.CallSite) target).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return target;
            } catch (java.lang.Error error) {
                // Errors such as LinkageError propagate unchanged. Only other throwables are
                // wrapped.
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns a constant rather than a call site, after checking that the bootstrap takes at
         * least two parameters with a Lookup first. The result is cast through identity on the
         * class at arguments[2], and a non-Error failure becomes BootstrapMethodError.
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
            // A LinkageError cause is returned directly.
            if (exception.getCause() instanceof java.lang.LinkageError) return ((java.lang.LinkageError) exception.getCause());
            java.lang.LinkageError failure = new java.lang.IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof java.lang.IllegalAccessException) failure = new IllegalAccessError(exception.getMessage());
            if (exception instanceof java.lang.NoSuchMethodException) failure = new java.lang.NoSuchMethodError(exception.getMessage());
            if (exception instanceof java.lang.NoSuchFieldException) failure = new java.lang.NoSuchFieldError(exception.getMessage());
            // Example: a NoSuchMethodException without a cause yields a NoSuchMethodError with the
            // same message, caused by that exception. Types not listed above become
            // IncompatibleClassChangeError.
            failure.initCause(exception.getCause() == null ? exception : exception.getCause());
            return failure;
        }

        // Rethrows any throwable without declaring it.
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable exception) throws T { throw (T) exception; }
    }
}
