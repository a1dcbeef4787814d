/*
 * Cancels a JavaScript dialog result when the dialog it listens to is cancelled, but never calls
 * its own constructor or onCancel bodies directly. Each public entry point first gets a CallSite
 * from Robolectric's InvokeDynamicSupport, passing it a direct handle to the matching private
 * body, and then invokes whatever target that call site holds. Call sites, bootstrap handles and
 * body handles are built lazily on first use and cached in the shared Linkage cells, together with
 * any LinkageError met while building them. The per-instance data object comes from a separate
 * init call site and is set before any constructor body runs.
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
 * Holds the proxy and result it was built with; the onCancel body reads only res.
 */
public class CallbackProxy$1 implements DialogInterface.OnCancelListener, ShadowedObject {
    /**
     * Per-instance data from the init call site; set once by $$robo$init and handed out by
     * $$robo$getData.
     */
    public Object __robo_data__;
    JsResult res;
    CallbackProxy outer;

    /**
     * Constructor body, reached through the handle in cell 2; it stores both arguments without
     * checking them for null.
     */
    private void $$robo$$android_webkit_CallbackProxy_1$__constructor__(CallbackProxy proxy, JsResult result) {
        this.outer = proxy;
        this.res = result;
    }

    /**
     * onCancel body: the dialog argument is not read, so any cancel of the listened dialog cancels
     * res.
     */
    private final void $$robo$$android_webkit_CallbackProxy_1$onCancel(DialogInterface dialog) {
        this.res.cancel();
    }

    /**
     * Runs the constructor body directly, without going through any call site.
     */
    private void __constructor__(CallbackProxy proxy, JsResult result) {
        $$robo$$android_webkit_CallbackProxy_1$__constructor__(proxy, result);
    }

    /**
     * Order matters: $$robo$init runs first, so __robo_data__ is already set when the call site's
     * target receives the new instance.
     */
    public CallbackProxy$1(CallbackProxy proxy, JsResult jsResult) {
        $$robo$init();
        constructorSite(this, proxy, jsResult);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        onCancelSite(this, dialog);
    }

    /**
     * Only sets up the data object; outer and res stay null.
     */
    public CallbackProxy$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check keeps the first data object; a repeated call leaves it in place rather
        // than asking initSite again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    /**
     * Returns the stored data object unchanged, null if initSite produced null.
     */
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Links cell 0 on first use: the bootstrap gets the lookup, the name "__constructor__", the
     * expected type and the body handle, and Linkage.site checks the returned CallSite. A link
     * failure is stored in cell 0 too, so every later construction rethrows that same error
     * without retrying.
     */
    private static void constructorSite(CallbackProxy$1 instance, CallbackProxy proxy, JsResult result) {
        Linkage callSite = Linkage.cells.get(0);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(0, Linkage.site(CallbackProxy$1.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", CallbackProxy$1.constructorType(), CallbackProxy$1.constructorHandle()), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(0, null, error);
            }
        }
        // invokeExact matches on static types, so the parameters have exactly the types
        // in constructorType().
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(instance, proxy, result);
        } catch (Error error2) {
            // Errors, including a cached LinkageError thrown by get(), propagate unchanged.
            throw error2;
        } catch (Throwable throwable) {
            // invokeExact declares Throwable; pass rethrows checked exceptions from the target as
            // they are, without wrapping them.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once and caches it in cell 1, where both the
     * constructor and onCancel call sites read it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage handle = Linkage.cells.get(1);
        if (handle == null) {
            try {
                handle = Linkage.keep(1, MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrap",
                        CallbackProxy$1.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures become the matching LinkageError, so callers of this
                // method only ever see an Error.
                handle = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError err) {
                handle = Linkage.keep(1, null, err);
            }
        }
        // Throws the cached error if resolution failed, whether on this call or an earlier one.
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
     * Type of the call site target, the receiver followed by the constructor's two arguments;
     * site() requires the target to have exactly this type.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(void.class,
                new Class<?>[]{
                        CallbackProxy$1.class,
                        CallbackProxy.class,
                        JsResult.class
                });
    }

    /**
     * findSpecial yields a non-virtual handle to the private body and prepends the receiver, so
     * (CallbackProxy, JsResult)void becomes (CallbackProxy$1, CallbackProxy, JsResult)void, equal
     * to constructorType().
     */
    private static MethodHandle constructorHandle() {
        Linkage handle = Linkage.cells.get(2);
        if (handle == null) {
            try {
                handle = Linkage.keep(2, MethodHandles.lookup().findSpecial(
                        CallbackProxy$1.class,
                        "$$robo$$android_webkit_CallbackProxy_1$__constructor__",
                        CallbackProxy$1.constructorBodyType(),
                        CallbackProxy$1.class), null);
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
     * Same lazy linking as constructorSite, using cell 3 for the call site, cell 4 for the body
     * handle and the name "onCancel".
     */
    private static void onCancelSite(CallbackProxy$1 instance, DialogInterface dialog) {
        Linkage callSite = Linkage.cells.get(3);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(3, Linkage.site(CallbackProxy$1.bootstrapHandle(), MethodHandles.lookup(), "onCancel", CallbackProxy$1.onCancelType(), CallbackProxy$1.onCancelHandle()), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(instance, dialog);
        } catch (Error error2) {
            throw error2;
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Receiver plus the DialogInterface argument, returning void; onCancelHandle() produces
     * exactly this type.
     */
    private static MethodType onCancelType() {
        return MethodType.methodType(void.class,
                new Class<?>[]{
                        CallbackProxy$1.class,
                        DialogInterface.class
                });
    }

    /**
     * Caches in cell 4 a handle to the private onCancel body; with the receiver prepended its type
     * equals onCancelType().
     */
    private static MethodHandle onCancelHandle() {
        Linkage handle = Linkage.cells.get(4);
        if (handle == null) {
            try {
                handle = Linkage.keep(4, MethodHandles.lookup().findSpecial(
                        CallbackProxy$1.class,
                        "$$robo$$android_webkit_CallbackProxy_1$onCancel",
                        CallbackProxy$1.onCancelBodyType(),
                        CallbackProxy$1.class), null);
            } catch (ReflectiveOperationException e) {
                handle = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError err) {
                handle = Linkage.keep(4, null, err);
            }
        }
        return (MethodHandle) handle.get();
    }

    private static MethodType onCancelBodyType() {
        return MethodType.methodType(void.class,
                new Class<?>[]{DialogInterface.class});
    }

    /**
     * Links cell 5 through bootstrapInit with only the lookup, the name "initializing" and the
     * type; no body handle is passed. The target takes the instance and its result becomes
     * __robo_data__.
     */
    private static Object initSite(CallbackProxy$1 instance) {
        Linkage callSite = Linkage.cells.get(5);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(5, Linkage.site(CallbackProxy$1.initBootstrapHandle(), MethodHandles.lookup(), "initializing", CallbackProxy$1.initType()), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(5, null, error);
            }
        }
        try {
            // The cast to Object keeps the call's static return type equal to initType(), which
            // invokeExact needs.
            return (Object) ((CallSite) callSite.get()).getTarget().invokeExact(instance);
        } catch (Error err) {
            throw err;
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    /**
     * Cell 6 holds bootstrapInit, kept apart from cell 1 because its signature lacks the
     * MethodHandle parameter.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage handle = Linkage.cells.get(6);
        if (handle == null) {
            try {
                handle = Linkage.keep(6, MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        CallbackProxy$1.initBootstrapType()), null);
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
                new Class<?>[]{CallbackProxy$1.class});
    }

    /**
     * Write-once store for everything this class links; each cell holds either a value or the
     * LinkageError met while producing it.
     */
    private static final class Linkage {
        /**
         * Seven cells: 0 constructor site, 1 bootstrap, 2 constructor body, 3 onCancel site, 4
         * onCancel body, 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first Linkage stored in a cell wins; a thread that loses the race drops its own and
         * returns the winner's, so all threads share one value per cell.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap with args and checks its result; args[2] is the requested MethodType,
         * for example constructorType() for cell 0.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object callSite = boot.invokeWithArguments(args);
                // Any result that is not a CallSite, null included, fails here.
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                // The target type must equal the requested type exactly, or the later invokeExact
                // could not match it.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                // Non-Error throwables, such as the ClassCastException and
                // WrongMethodTypeException above, are wrapped in BootstrapMethodError; Errors pass
                // through as they are.
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Runs a bootstrap that yields a plain value instead of a CallSite, after checking it
         * takes a Lookup first and at least one more argument.
         */
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2
                        || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object constant = boot.invokeWithArguments(args);
                // Passing the value through identity for the class in args[2] converts it to that
                // class; a failed conversion ends as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(constant);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Turns a reflective lookup exception into the LinkageError that linking would raise.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as it is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            // Defaults to IncompatibleClassChangeError; the checks below choose a closer subclass,
            // for example NoSuchMethodException becomes NoSuchMethodError.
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

            // The new error's cause is the exception's own cause when present, otherwise the
            // exception itself; a NoSuchMethodException with no cause becomes the cause of its
            // NoSuchMethodError.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * T is inferred at each call, so the unchecked cast lets any Throwable leave without a
         * throws clause; the RuntimeException return type only lets callers write throw
         * Linkage.pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
