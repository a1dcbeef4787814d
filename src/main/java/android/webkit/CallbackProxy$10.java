/*
 * Cancels a JavaScript dialog result when a button of the dialog is clicked, routing both
 * construction and onClick through method-handle call sites instead of calling the bodies
 * directly. Each public entry point first gets a CallSite from Robolectric's InvokeDynamicSupport,
 * handing it a direct handle to the private body, and then invokes the target that call site
 * holds. Bootstrap handles, body handles and call sites are built lazily on first use and cached
 * in the shared Linkage cells, along with any LinkageError met while building them. Each
 * instance's data object comes from a separate init call site before the constructor body runs.
 */
package android.webkit;

import android.content.DialogInterface;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Keeps the proxy and result it was built with; the onClick body reads only res.
 */
public class CallbackProxy$10 implements DialogInterface.OnClickListener, ShadowedObject {
    /**
     * Per-instance data from the init call site; written once by $$robo$init and handed out by
     * $$robo$getData.
     */
    public Object __robo_data__;
    JsResult res;
    CallbackProxy outer;

    /**
     * Constructor body, reached through the handle in cell 2; both arguments are stored without
     * null checks.
     */
    private void $$robo$$android_webkit_CallbackProxy_10$__constructor__(CallbackProxy proxy, JsResult result) {
        this.outer = proxy;
        this.res = result;
    }

    /**
     * onClick body: neither dialog nor which is read, so a click on any button cancels res.
     */
    private final void $$robo$$android_webkit_CallbackProxy_10$onClick(DialogInterface dialog, int which) {
        this.res.cancel();
    }

    /**
     * Calls the constructor body directly, skipping the call site.
     */
    private void __constructor__(CallbackProxy proxy, JsResult result) {
        $$robo$$android_webkit_CallbackProxy_10$__constructor__(proxy, result);
    }

    /**
     * $$robo$init must run before constructorSite so the instance already carries its data object
     * when the call site's target sees it.
     */
    public CallbackProxy$10(CallbackProxy proxy, JsResult jsResult) {
        $$robo$init();
        constructorSite(this, proxy, jsResult);
    }

    /**
     * Forwards to the call site in cell 3 rather than to the body.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        onClickSite(this, dialog, which);
    }

    /**
     * Sets up only the data object; outer and res stay null.
     */
    public CallbackProxy$10() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Only the first call asks initSite; later calls keep the existing data object.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    /**
     * Returns the stored data object as is, null if initSite produced null.
     */
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * On first use links cell 0: the bootstrap receives the lookup, the name "__constructor__",
     * the expected type and the body handle, and Linkage.site checks what comes back. A link
     * failure is cached in cell 0 as well, so every later construction rethrows the same error.
     */
    private static void constructorSite(CallbackProxy$10 instance, CallbackProxy proxy, JsResult result) {
        Linkage callSite = Linkage.cells.get(0);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(0, Linkage.site(CallbackProxy$10.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", CallbackProxy$10.constructorType(), CallbackProxy$10.constructorHandle()), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(instance, proxy, result);
        } catch (Error error2) {
            // Errors, including a cached LinkageError thrown by get(), pass through unchanged.
            throw error2;
        } catch (Throwable throwable) {
            // invokeExact is declared to throw Throwable; pass rethrows checked exceptions from
            // the target as they are, without wrapping.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1, which both the constructor and
     * onClick call sites read.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage handle = Linkage.cells.get(1);
        if (handle == null) {
            try {
                handle = Linkage.keep(1, MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrap",
                        CallbackProxy$10.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are mapped to the matching LinkageError, so callers see only
                // Errors.
                handle = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError err) {
                handle = Linkage.keep(1, null, err);
            }
        }
        // Throws the cached error if resolution ever failed.
        return (MethodHandle) handle.get();
    }

    /**
     * Bootstrap signature: lookup, name, call-site type and body handle in, CallSite out.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                CallSite.class,
                new Class<?>[] {
                        MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class,
                        MethodHandle.class});
    }

    /**
     * Target type of the constructor call site, the receiver then both constructor arguments;
     * site() rejects a target of any other type.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(void.class,
                new Class<?>[]{
                        CallbackProxy$10.class,
                        CallbackProxy.class,
                        JsResult.class
                });
    }

    /**
     * findSpecial returns a non-virtual handle to the private body with the receiver prepended,
     * turning (CallbackProxy, JsResult)void into (CallbackProxy$10, CallbackProxy, JsResult)void,
     * which equals constructorType().
     */
    private static MethodHandle constructorHandle() {
        Linkage handle = Linkage.cells.get(2);
        if (handle == null) {
            try {
                handle = Linkage.keep(2, MethodHandles.lookup().findSpecial(
                        CallbackProxy$10.class,
                        "$$robo$$android_webkit_CallbackProxy_10$__constructor__",
                        CallbackProxy$10.constructorBodyType(),
                        CallbackProxy$10.class), null);
            } catch (ReflectiveOperationException e) {
                handle = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError err) {
                handle = Linkage.keep(2, null, err);
            }
        }
        return (MethodHandle) handle.get();
    }

    /**
     * Body type without the receiver, which findSpecial adds.
     */
    private static MethodType constructorBodyType() {
        return MethodType.methodType(void.class,
                new Class<?>[]{
                        CallbackProxy.class,
                        JsResult.class
                });
    }

    /**
     * Same lazy linking as constructorSite, with cell 3 for the call site, cell 4 for the body
     * handle and the name "onClick".
     */
    private static void onClickSite(CallbackProxy$10 instance, DialogInterface dialog, int which) {
        Linkage callSite = Linkage.cells.get(3);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(3, Linkage.site(CallbackProxy$10.bootstrapHandle(), MethodHandles.lookup(), "onClick", CallbackProxy$10.onClickType(), CallbackProxy$10.onClickHandle()), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(3, null, error);
            }
        }
        // invokeExact matches on static types. which must stay an int; a boxed Integer would
        // not match onClickType().
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(instance, dialog, which);
        } catch (Error error2) {
            throw error2;
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Receiver, dialog and button index, returning void; onClickHandle() yields exactly this type.
     */
    private static MethodType onClickType() {
        return MethodType.methodType(void.class,
                new Class<?>[]{
                        CallbackProxy$10.class,
                        DialogInterface.class,
                        int.class
                });
    }

    /**
     * Caches in cell 4 a handle to the private onClick body; with the receiver prepended its type
     * equals onClickType().
     */
    private static MethodHandle onClickHandle() {
        Linkage handle = Linkage.cells.get(4);
        if (handle == null) {
            try {
                handle = Linkage.keep(4, MethodHandles.lookup().findSpecial(
                        CallbackProxy$10.class,
                        "$$robo$$android_webkit_CallbackProxy_10$onClick",
                        CallbackProxy$10.onClickBodyType(),
                        CallbackProxy$10.class), null);
            } catch (ReflectiveOperationException e) {
                handle = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError err) {
                handle = Linkage.keep(4, null, err);
            }
        }
        return (MethodHandle) handle.get();
    }

    /**
     * Body type without the receiver; the int stays primitive here as well.
     */
    private static MethodType onClickBodyType() {
        return MethodType.methodType(void.class,
                new Class<?>[]{DialogInterface.class, int.class});
    }

    /**
     * Links cell 5 through bootstrapInit with only the lookup, the name "initializing" and the
     * type, passing no body handle. The target receives the instance and its result becomes
     * __robo_data__.
     */
    private static Object initSite(CallbackProxy$10 instance) {
        Linkage callSite = Linkage.cells.get(5);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(5, Linkage.site(CallbackProxy$10.initBootstrapHandle(), MethodHandles.lookup(), "initializing", CallbackProxy$10.initType()), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(5, null, error);
            }
        }
        try {
            // Casting to Object makes the call's static return type match initType(), as
            // invokeExact requires.
            return (Object) ((CallSite) callSite.get()).getTarget().invokeExact(instance);
        } catch (Error err) {
            throw err;
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    /**
     * Cell 6 holds bootstrapInit apart from cell 1 because its signature has no MethodHandle
     * parameter.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage handle = Linkage.cells.get(6);
        if (handle == null) {
            try {
                handle = Linkage.keep(6, MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        CallbackProxy$10.initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                handle = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError err) {
                handle = Linkage.keep(6, null, err);
            }
        }
        return (MethodHandle) handle.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(
                CallSite.class,
                new Class<?>[]{
                        MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class});
    }

    /**
     * Init target type: the instance in, the data object out.
     */
    private static MethodType initType() {
        return MethodType.methodType(Object.class,
                new Class<?>[]{CallbackProxy$10.class});
    }

    /**
     * Write-once store for all that this class links; each cell holds a value or the LinkageError
     * met while producing it.
     */
    private static final class Linkage {
        /**
         * Seven cells: 0 constructor site, 1 bootstrap, 2 constructor body, 3 onClick site, 4
         * onClick body, 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first Linkage stored in a cell sticks; a thread that loses the race
            // discards its own and returns the winner's, so every thread sees the same value.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on each call, so a failed link is never attempted again.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap and checks its result; args[2] holds the requested MethodType, for
         * example onClickType() for cell 3.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object callSite = boot.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                // A target whose type differs, say one taking Integer instead of int, is rejected
                // here instead of failing later in invokeExact.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                // Non-Error throwables, including the ClassCastException for a non-CallSite or
                // null result, become BootstrapMethodError; Errors are rethrown as they are.
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Runs a bootstrap that returns a plain value, after checking it takes a Lookup first and
         * at least two parameters.
         */
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2
                        || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object constant = boot.invokeWithArguments(args);
                // Invoking identity for the class in args[2] converts the value to that class; a
                // failed conversion surfaces as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(constant);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective lookup exception to the LinkageError that linking would raise.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned without change.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            // IncompatibleClassChangeError is the fallback; the checks below replace it with a
            // closer subclass, for example IllegalAccessException becomes IllegalAccessError.
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }

            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * T is inferred per call, so the unchecked cast throws any Throwable with no throws
         * clause; the RuntimeException return type exists only so callers can write throw
         * Linkage.pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
