/*
 * Wraps a language-availability query as a TextToSpeech.Action. run converts the stored locale
 * into its three-letter language, three-letter country and variant, passes them to
 * ITextToSpeechService.isLanguageAvailable, and returns the service's code unchanged. Neither the
 * constructor nor run calls its private body directly. Each call goes through a CallSite returned
 * by InvokeDynamicSupport.bootstrap, which is given a handle to that body. The per-instance
 * __robo_data__ comes from a third site built by bootstrapInit. The nested Linkage$ stores each
 * handle, site or linking failure in one of seven atomic slots, so later calls reuse whatever was
 * stored first.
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
 * Holds the TextToSpeech that owns the query and the locale to check. The query is built only when
 * run is called, not when the object is constructed.
 */
public class TextToSpeech$10 implements TextToSpeech.Action<Integer>, ShadowedObject {
    /**
     * Per-instance object returned by the initializing call site; $$robo$init fills it and
     * $$robo$getData returns it.
     */
    public java.lang.Object __robo_data__;
    java.util.Locale loc;
    android.speech.tts.TextToSpeech tts;

    private void $$robo$$android_speech_tts_TextToSpeech_10$__constructor__(android.speech.tts.TextToSpeech textToSpeech, java.util.Locale locale) {
        tts = textToSpeech;
        loc = locale;
    }

    /**
     * Example: for Locale.US the service receives "eng", "USA" and "" because that locale has no
     * variant. getISO3Language and getISO3Country throw MissingResourceException when no
     * three-letter code exists, and run does not catch it. loc must be non-null when run is
     * called.
     */
    private final java.lang.Integer $$robo$$android_speech_tts_TextToSpeech_10$run(android.speech.tts.ITextToSpeechService iTextToSpeechService) throws android.os.RemoteException {
        return iTextToSpeechService.isLanguageAvailable(loc.getISO3Language(), loc.getISO3Country(), loc.getVariant());
    }

    private void __constructor__(TextToSpeech textToSpeech, Locale locale) {
        $$robo$$android_speech_tts_TextToSpeech_10$__constructor__(textToSpeech, locale);
    }

    /**
     * The field assignments reach the call site as constructorHandle. Whatever target the site
     * holds receives (this, textToSpeech, locale).
     */
    public TextToSpeech$10(TextToSpeech textToSpeech, Locale locale) {
        // Runs before invokeConstructor, so __robo_data__ is set before the constructor body assigns tts and
        // loc.
        $$robo$init();
        invokeConstructor(this, textToSpeech, locale);
    }

    @java.lang.Override
    public java.lang.Integer run(android.speech.tts.ITextToSpeechService iTextToSpeechService) throws android.os.RemoteException {
        // Returns whatever the run site's target produces for (this, service).
        return invokeRun(this, iTextToSpeechService);
    }

    /**
     * Sets only __robo_data__. tts and loc keep their default null.
     */
    public TextToSpeech$10() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // A second call leaves a non-null value in place. Only a null result from the site makes
        // the next call ask again.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 holds the constructor site. On first use it fetches the bootstrap handle and passes
     * it the name "__constructor__", constructorType and the body handle. A LinkageError from any
     * of these steps is stored in slot 0, and every later construction rethrows it without
     * retrying.
     */
    private static void invokeConstructor(TextToSpeech$10 textToSpeech$10, TextToSpeech textToSpeech, Locale locale) {
        Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError exception) {
                cell = Linkage$.keep(0, null, exception);
            }
        }
        // invokeExact needs the static argument types to match constructorType exactly.
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(textToSpeech$10, textToSpeech, locale);
        } catch (Throwable throwable) {
            // pass rethrows the target's throwable as it is, so exceptions from the body arrive
            // unwrapped. The RuntimeException return type only lets this line be written as a
            // throw.
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }

    /**
     * Slot 1 holds the handle to InvokeDynamicSupport.bootstrap. Both the constructor site and the
     * run site use it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                // findStatic reports problems as ReflectiveOperationException. failure turns that
                // into the LinkageError that get() later throws; for example,
                // NoSuchMethodException becomes NoSuchMethodError.
                cell = Linkage$.keep(1, null, Linkage$.failure(exception));
            } catch (LinkageError exception) {
                cell = Linkage$.keep(1, null, exception);
            }
        }
        return ((MethodHandle) cell.get());
    }

    private static MethodType bootstrapType() {
        // The order is lookup, site name, site type and body handle, the same order in which
        // site() passes its arguments.
        Class<?> parameters[] = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return (MethodType.methodType(CallSite.class, parameters));
    }

    private static MethodType constructorType() {
        Class<?> parameters[] = {TextToSpeech$10.class, TextToSpeech.class, Locale.class};
        return (MethodType.methodType(Void.TYPE, parameters));
    }

    private static MethodHandle constructorHandle() {
        // Slot 2 holds the handle to the private body that assigns the fields.
        Linkage$ cell = Linkage$.cells.get(2);
        if (cell == null) {
            try {
                // findSpecial binds the private body without virtual dispatch and puts the
                // receiver first, so constructorBodyType (TextToSpeech, Locale)void becomes (TextToSpeech$10,
                // TextToSpeech, Locale)void, which equals constructorType.
                cell = Linkage$.keep(2, MethodHandles.lookup().findSpecial(TextToSpeech$10.class, "$$robo$$android_speech_tts_TextToSpeech_10$__constructor__", constructorBodyType(), TextToSpeech$10.class), null);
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

    private static java.lang.Integer invokeRun(TextToSpeech$10 textToSpeech$10, android.speech.tts.ITextToSpeechService iTextToSpeechService) {
        // Slot 3 holds the run site. It is built like the constructor site, but with the name
        // "run", runType and runHandle.
        Linkage$ cell = Linkage$.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
            } catch (LinkageError exception) {
                cell = Linkage$.keep(3, null, exception);
            }
        }
        try {
            // The cast to Integer is part of the exact call type and must match the return type of
            // runType.
            return (java.lang.Integer) ((CallSite) cell.get()).getTarget().invokeExact(textToSpeech$10, iTextToSpeechService);
        } catch (Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }

    private static MethodType runType() {
        Class<?> parameters[] = {TextToSpeech$10.class, ITextToSpeechService.class};
        return (MethodType.methodType(Integer.class, parameters));
    }

    private static MethodHandle runHandle() {
        // Slot 4 holds the handle to the private run body. findSpecial turns runBodyType
        // (ITextToSpeechService)Integer into (TextToSpeech$10, ITextToSpeechService)Integer, which
        // equals runType as site() requires.
        Linkage$ cell = Linkage$.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage$.keep(4, MethodHandles.lookup().findSpecial(TextToSpeech$10.class, "$$robo$$android_speech_tts_TextToSpeech_10$run", runBodyType(), TextToSpeech$10.class), null);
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

    private static java.lang.Object invokeInitializing(TextToSpeech$10 textToSpeech$10) {
        // Slot 5 holds the initializing site. Its target takes only the instance and returns the
        // object for __robo_data__.
        Linkage$ cell = Linkage$.cells.get(5);
        if (cell == null) {
            try {
                // The init site passes no extra handle, so it uses bootstrapInit with the
                // three-parameter initBootstrapType.
                cell = Linkage$.keep(5, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError exception) {
                cell = Linkage$.keep(5, null, exception);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) cell.get()).getTarget().invokeExact(textToSpeech$10);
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
        Class<?> parameters[] = {TextToSpeech$10.class};
        return (MethodType.methodType(Object.class, parameters));
    }


    /**
     * An entry in cells holds either a resolved value or the LinkageError raised while resolving
     * it. An empty slot means that nobody has stored a result yet.
     */
    private final static class Linkage$ {
        final static AtomicReferenceArray<Linkage$> cells;
        final java.lang.Object value;
        final java.lang.LinkageError error;

        static {
            // Seven slots, numbered 0 to 6, one for each handle or site that the outer class
            // resolves.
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
            // compareAndSet writes only into an empty slot. When two threads resolve the same
            // slot, the later caller discards its own value or error and gets back the one already
            // stored.
            cells.compareAndSet(i, null, new Linkage$(value, exception));
            return cells.get(i);
        }

        java.lang.Object get() {
            // A stored error is thrown again on every call, so one failed resolution stays failed
            // for the life of this class.
            if (error != null) throw error;
            return value;
        }

        /**
         * arguments is (lookup, name, type[, handle]), and index 2 is the expected MethodType.
         * Example: for the run site, a target whose type is not (TextToSpeech$10,
         * ITextToSpeechService)Integer raises WrongMethodTypeException, which is then wrapped in
         * BootstrapMethodError.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                java.lang.Object target = bootstrap.invokeWithArguments(arguments);
                if (!(target instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();
                if (!((java.lang.invoke.CallSite) target).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return target;
            } catch (java.lang.Error error) {
                // Errors, including LinkageErrors from the bootstrap, pass through unwrapped. Only
                // non-Error throwables, such as the two exceptions thrown above, become
                // BootstrapMethodError.
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        /**
         * Resolves a constant rather than a call site. It first checks that the bootstrap takes at
         * least two parameters and that the first is a Lookup. It then invokes the bootstrap and
         * passes the result through identity on the class at arguments[2], which casts the result
         * to that class. A failed cast is wrapped in BootstrapMethodError.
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
            // A cause that is already a LinkageError is returned as it is, with no new wrapper.
            if (exception.getCause() instanceof java.lang.LinkageError) return ((java.lang.LinkageError) exception.getCause());
            java.lang.LinkageError failure = new java.lang.IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof java.lang.IllegalAccessException) failure = new IllegalAccessError(exception.getMessage());
            if (exception instanceof java.lang.NoSuchMethodException) failure = new java.lang.NoSuchMethodError(exception.getMessage());
            if (exception instanceof java.lang.NoSuchFieldException) failure = new java.lang.NoSuchFieldError(exception.getMessage());
            // Example: an IllegalAccessException without a cause becomes an IllegalAccessError
            // with the same message, whose cause is the exception itself. Any type not listed
            // above becomes IncompatibleClassChangeError.
            failure.initCause(exception.getCause() == null ? exception : exception.getCause());
            return failure;
        }

        // Rethrows any throwable without declaring it.
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable exception) throws T { throw (T) exception; }
    }
}
