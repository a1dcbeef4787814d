/*
 * Wraps a request to synthesize text into a file as a TextToSpeech.Action. run calls
 * ITextToSpeechService.synthesizeToFile with four arguments: the caller identity taken from tts,
 * the text, the file name, and the value tts.getParams returns for params. It returns the
 * service's code. Construction and run are both routed through CallSites created by
 * InvokeDynamicSupport.bootstrap from handles to the private bodies. __robo_data__ comes from a
 * site made by bootstrapInit. The nested Linkage$ keeps every resolved handle, site or linking
 * error in seven atomic slots, and the first stored entry wins.
 */
package android.speech.tts;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Stores the request fields and reads them only when run executes. The HashMap is kept by
 * reference, so changes made to it before run are seen by run.
 */
public class TextToSpeech$11 implements TextToSpeech.Action<Integer>, ShadowedObject {
    /**
     * Object supplied by the initializing call site. $$robo$getData returns it.
     */
    public java.lang.Object __robo_data__;
    java.lang.String text;
    java.lang.String filename;
    java.util.HashMap params;
    android.speech.tts.TextToSpeech tts;

    private void $$robo$$android_speech_tts_TextToSpeech_11$__constructor__(android.speech.tts.TextToSpeech textToSpeech, java.lang.String text, java.lang.String filename, java.util.HashMap params) {
        tts = textToSpeech;
        this.text = text;
        this.filename = filename;
        this.params = params;
    }

    private final java.lang.Integer $$robo$$android_speech_tts_TextToSpeech_11$run(android.speech.tts.ITextToSpeechService iTextToSpeechService) throws android.os.RemoteException {
        // tts is dereferenced twice here, so run needs an instance built with a TextToSpeech. The
        // caller identity and the parameter bundle are both computed at run time, not at
        // construction.
        return iTextToSpeechService.synthesizeToFile(tts.getCallerIdentity(), text, filename, tts.getParams(params));
    }

    private void __constructor__(TextToSpeech textToSpeech, String text, String filename, HashMap params) {
        $$robo$$android_speech_tts_TextToSpeech_11$__constructor__(textToSpeech, text, filename, params);
    }

    /**
     * The four field values reach the private body only through the site built from
     * constructorHandle. The site's target receives (this, textToSpeech, text, filename, params).
     */
    public TextToSpeech$11(TextToSpeech textToSpeech, String text, String filename, HashMap params) {
        // Must come before invokeConstructor so __robo_data__ exists before any field is assigned.
        $$robo$init();
        invokeConstructor(this, textToSpeech, text, filename, params);
    }

    @java.lang.Override
    public java.lang.Integer run(android.speech.tts.ITextToSpeechService iTextToSpeechService) throws android.os.RemoteException {
        // Returns whatever Integer the run site's target produces for this instance and the
        // service.
        return invokeRun(this, iTextToSpeechService);
    }

    /**
     * Initializes only __robo_data__. text, filename, params and tts stay null.
     */
    public TextToSpeech$11() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Once the site returns a non-null object, later calls keep it. A null result lets the
        // next call try again.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void invokeConstructor(TextToSpeech$11 textToSpeech$11, TextToSpeech textToSpeech, String text, String filename, HashMap params) {
        // Slot 0 holds the constructor site. On first use it is built from the bootstrap handle,
        // the name "__constructor__", constructorType and the body handle. A LinkageError raised
        // while building it is stored in the slot, so every later construction throws that same
        // error.
        Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError exception) {
                cell = Linkage$.keep(0, null, exception);
            }
        }
        // invokeExact requires the static types to match constructorType exactly: (TextToSpeech$11,
        // TextToSpeech, String, String, HashMap)void. An argument declared as a plain Map would
        // not link.
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(textToSpeech$11, textToSpeech, text, filename, params);
        } catch (Throwable throwable) {
            // The target's throwable is rethrown as it is, so exceptions from the body are not
            // wrapped. pass only returns RuntimeException so this line can be written as a throw.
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
                // failure maps the reflective exception to the matching LinkageError. For example,
                // NoSuchMethodException becomes NoSuchMethodError, and get() then throws it on
                // each call.
                cell = Linkage$.keep(1, null, Linkage$.failure(exception));
            } catch (LinkageError exception) {
                cell = Linkage$.keep(1, null, exception);
            }
        }
        return ((MethodHandle) cell.get());
    }

    private static MethodType bootstrapType() {
        // The parameters are the lookup, the site name, the site type and the body handle, in the
        // same order that site() forwards its arguments.
        Class<?> parameters[] = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return (MethodType.methodType(CallSite.class, parameters));
    }

    private static MethodType constructorType() {
        Class<?> parameters[] = {TextToSpeech$11.class, TextToSpeech.class, String.class, String.class, HashMap.class};
        return (MethodType.methodType(Void.TYPE, parameters));
    }

    private static MethodHandle constructorHandle() {
        // Slot 2 holds the handle to the private body that stores the four fields.
        Linkage$ cell = Linkage$.cells.get(2);
        if (cell == null) {
            try {
                // findSpecial puts the receiver in front of constructorBodyType's four parameters, which yields
                // exactly constructorType.
                cell = Linkage$.keep(2, MethodHandles.lookup().findSpecial(TextToSpeech$11.class, "$$robo$$android_speech_tts_TextToSpeech_11$__constructor__", constructorBodyType(), TextToSpeech$11.class), null);
            } catch (ReflectiveOperationException exception) {
                cell = Linkage$.keep(2, null, Linkage$.failure(exception));
            } catch (LinkageError exception) {
                cell = Linkage$.keep(2, null, exception);
            }
        }
        return ((MethodHandle) cell.get());
    }

    private static MethodType constructorBodyType() {
        Class<?> parameters[] = {TextToSpeech.class, String.class, String.class, HashMap.class};
        return (MethodType.methodType(Void.TYPE, parameters));
    }

    private static java.lang.Integer invokeRun(TextToSpeech$11 textToSpeech$11, android.speech.tts.ITextToSpeechService iTextToSpeechService) {
        // Slot 3 holds the run site, built from the name "run", runType and runHandle.
        Linkage$ cell = Linkage$.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
            } catch (LinkageError exception) {
                cell = Linkage$.keep(3, null, exception);
            }
        }
        try {
            // The Integer cast forms part of the exact call type and must match the return type of
            // runType.
            return (java.lang.Integer) ((CallSite) cell.get()).getTarget().invokeExact(textToSpeech$11, iTextToSpeechService);
        } catch (Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }

    private static MethodType runType() {
        Class<?> parameters[] = {TextToSpeech$11.class, ITextToSpeechService.class};
        return (MethodType.methodType(Integer.class, parameters));
    }

    private static MethodHandle runHandle() {
        // Slot 4 holds the handle to the private run body. findSpecial turns runBodyType
        // (ITextToSpeechService)Integer into (TextToSpeech$11, ITextToSpeechService)Integer, which
        // matches runType.
        Linkage$ cell = Linkage$.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage$.keep(4, MethodHandles.lookup().findSpecial(TextToSpeech$11.class, "$$robo$$android_speech_tts_TextToSpeech_11$run", runBodyType(), TextToSpeech$11.class), null);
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

    private static java.lang.Object invokeInitializing(TextToSpeech$11 textToSpeech$11) {
        // Slot 5 holds the initializing site. Its target takes the bare instance and returns the
        // object stored in __robo_data__.
        Linkage$ cell = Linkage$.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage$.keep(5, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError exception) {
                cell = Linkage$.keep(5, null, exception);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) cell.get()).getTarget().invokeExact(textToSpeech$11);
        } catch (Throwable throwable) {
            throw Linkage$.<RuntimeException>pass(throwable);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Slot 6 holds the handle to InvokeDynamicSupport.bootstrapInit, found with the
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
        Class<?> parameters[] = {TextToSpeech$11.class};
        return (MethodType.methodType(Object.class, parameters));
    }


    /**
     * Each entry of cells holds either a resolved value or the LinkageError met while resolving
     * it. A null entry means the slot has not been filled yet.
     */
    private final static class Linkage$ {
        final static AtomicReferenceArray<Linkage$> cells;
        final java.lang.Object value;
        final java.lang.LinkageError error;

        static {
            // Indices 0 to 6 match the seven lookups of the outer class.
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
            // The store succeeds only into an empty slot. A caller that loses a race drops its own
            // result and receives the entry that is already there.
            cells.compareAndSet(i, null, new Linkage$(value, exception));
            return cells.get(i);
        }

        java.lang.Object get() {
            // A stored error is rethrown every time, so resolution is never retried for that slot.
            if (error != null) throw error;
            return value;
        }

        /**
         * arguments is (lookup, name, type[, handle]), and index 2 is the MethodType the target
         * must have. Example: a bootstrap whose target for "run" is not (TextToSpeech$11,
         * ITextToSpeechService)Integer triggers WrongMethodTypeException, which the second catch
         * wraps in BootstrapMethodError.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                java.lang.Object target = bootstrap.invokeWithArguments(arguments);
                if (!(target instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();
                if (!((java.lang.invoke.CallSite) target).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return target;
            } catch (java.lang.Error error) {
                // Errors from the bootstrap, LinkageErrors among them, propagate unchanged. Only
                // other throwables are wrapped.
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        /**
         * Produces a constant instead of a call site. The bootstrap must take at least two
         * parameters with a Lookup first. Its result is passed through identity on the class at
         * arguments[2], which casts it to that class, and a failure is wrapped in
         * BootstrapMethodError.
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
            // Returns a LinkageError cause directly instead of wrapping it.
            if (exception.getCause() instanceof java.lang.LinkageError) return ((java.lang.LinkageError) exception.getCause());
            java.lang.LinkageError failure = new java.lang.IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof java.lang.IllegalAccessException) failure = new IllegalAccessError(exception.getMessage());
            if (exception instanceof java.lang.NoSuchMethodException) failure = new java.lang.NoSuchMethodError(exception.getMessage());
            if (exception instanceof java.lang.NoSuchFieldException) failure = new java.lang.NoSuchFieldError(exception.getMessage());
            // Example: a NoSuchFieldException without a cause becomes a NoSuchFieldError with the
            // same message and the exception as its cause. Types not listed above fall back to
            // IncompatibleClassChangeError.
            failure.initCause(exception.getCause() == null ? exception : exception.getCause());
            return failure;
        }

        // Rethrows any throwable without declaring it.
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable exception) throws T { throw (T) exception; }
    }
}
