/*
 * Defines a click listener whose click confirms a JsResult. Its constructors and onClick route
 * through call sites that Robolectric's InvokeDynamicSupport links. Both constructors begin with
 * $$robo$init, which asks the "initializing" call site for per-instance data and keeps it in
 * __robo_data__. The two-argument constructor then calls constructorSite, whose target wraps the
 * private body saving the proxy and result. onClick forwards to onClickSite, whose target wraps
 * the private body that calls res.confirm(). Linkage$ keeps every resolved handle, call site or
 * linkage error in one of seven shared cells, so the first stored outcome is reused afterwards.
 */
package android.webkit;

import android.content.DialogInterface;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * onClick confirms the JsResult stored by the two-argument constructor; that constructor is the
 * only place it is set.
 */
public class CallbackProxy$2 implements DialogInterface.OnClickListener, ShadowedObject {
    JsResult res;
    CallbackProxy callbackProxy;

    /**
     * Runs the body directly instead of going through constructorSite.
     */
    private void __constructor__(CallbackProxy proxy, JsResult result) {
        $$robo$$android_webkit_CallbackProxy_2$__constructor__(proxy, result);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The behaviour comes from the target that InvokeDynamicSupport.bootstrap linked for the
        // onClick body handle. The site is linked once per class, on the first click.
        onClickSite(this, dialog, which);
    }

    private void $$robo$$android_webkit_CallbackProxy_2$__constructor__(CallbackProxy proxy, JsResult result) {
        callbackProxy = proxy;
        res = result;
    }

    /**
     * dialog and which are ignored, so any button routed here confirms the result.
     */
    private final void $$robo$$android_webkit_CallbackProxy_2$onClick(DialogInterface dialog, int which) {
        res.confirm();
    }

    /**
     * Set from the "initializing" call site. $$robo$init only assigns it while it is null, which
     * makes initialization happen once per instance.
     */
    public Object __robo_data__;

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Performs just the init step. No body runs, so both fields remain null.
     */
    public CallbackProxy$2() {
        $$robo$init();
    }

    /**
     * A cell written by keep carries either a value or the LinkageError from resolving it, never
     * both as these callers use it.
     */
    private static final class Linkage$ {
        // One resolved call site, method handle or linkage error per cell.
        static final AtomicReferenceArray<Linkage$> $$robo$cachedLinkageErrors = new AtomicReferenceArray<>(7);

        final LinkageError error;
        final Object value;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Throws the cached error on each call, so a failed link is not retried and fails
         * identically every time.
         */
        Object get() {
            if (this.error != null) throw this.error;

            return this.value;
        }
        /**
         * compareAndSet from null means only the first entry for an index is kept, and every
         * caller gets that entry back. If two threads race on cell 0, each builds a call site, but
         * both continue with the one stored first.
         */
        static Linkage$ keep(int index, Object value, LinkageError error) {
            Linkage$.$$robo$cachedLinkageErrors.compareAndSet(index, null, new Linkage$(value, error));

            return Linkage$.$$robo$cachedLinkageErrors.get(index);
        }

        /**
         * Passes the lookup, name, type and optional body handle to the bootstrap handle. It then
         * requires a CallSite whose target type equals arguments[2], the MethodType supplied.
         * Errors are rethrown as they are. Other throwables, among them the ClassCastException and
         * WrongMethodTypeException raised here, become a BootstrapMethodError, which is a
         * LinkageError the callers cache.
         */
        static Object site(MethodHandle method, Object ... arguments) {
            try {
                final Object callSite = method.invokeWithArguments(arguments);
                if (!(callSite instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();

                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        static Object constant(MethodHandle method, Object ... arguments) {
            try {
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(method.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        /**
         * Converts a reflective lookup failure into a LinkageError, reusing a LinkageError cause
         * when there is one. For example, an IllegalAccessException with no cause turns into an
         * IllegalAccessError caused by that exception. Other exception types become an
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();

            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());

            error.initCause(exception.getCause() == null ? exception : exception.getCause());

            return error;
        }
        /**
         * Erasure removes the cast to T, so the throwable is thrown as it is, checked or
         * unchecked. The declared return exists only so callers can write throw pass(th); nothing
         * is ever returned.
         */
        @SuppressWarnings({"unchecked","rawtypes"})
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Has to equal the signature of InvokeDynamicSupport.bootstrap. Otherwise findStatic fails and
     * cell 1 caches a NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] ptypes = new Class<?>[]{
            /*  0 */ MethodHandles.Lookup.class,
            /*  1 */ String.class,
            /*  2 */ MethodType.class,
            /*  3 */ MethodHandle.class
        };

        return MethodType.methodType(CallSite.class, ptypes);
    }

    /**
     * Init call site type: it receives the instance and returns the object kept in __robo_data__.
     */
    private static java.lang.invoke.MethodType initType() {
        final Class<?>[] ptypes = new Class<?>[] {
            /*  0 */ CallbackProxy$2.class
        };

        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * Like bootstrapType but with no body handle.
     */
    private static java.lang.invoke.MethodType initBootstrapType() {
        final Class<?>[] ptypes = new Class<?>[] {
            /*  0 */ MethodHandles.Lookup.class,
            /*  1 */ String.class,
            /*  2 */ MethodType.class,
        };

        return MethodType.methodType(CallSite.class, ptypes);
    }

    /**
     * The onClick body's parameters, receiver excluded, because findSpecial supplies the receiver.
     */
    private static java.lang.invoke.MethodType onClickBodyType() {
        final Class<?>[] ptypes = new Class<?>[] {
            /*  0 */ DialogInterface.class,
            /*  1 */ Integer.TYPE
        };

        return MethodType.methodType(Void.TYPE, ptypes);
    }

    private static java.lang.invoke.MethodType onClickType() {
        final Class<?>[] ptypes = new Class<?>[] {
            /*  0 */ CallbackProxy$2.class,
            /*  1 */ DialogInterface.class,
            /*  2 */ Integer.TYPE
        };

        return MethodType.methodType(Void.TYPE, ptypes);
    }

    /**
     * The receiver is left out here; findSpecial adds it, which gives constructorType.
     */
    private static java.lang.invoke.MethodType constructorBodyType() {
        final Class<?>[] ptypes = new Class<?>[]{
            /*  0 */ CallbackProxy.class,
            /*  1 */ JsResult.class
        };

        return MethodType.methodType(Void.TYPE, ptypes);
    }

    private static java.lang.invoke.MethodType constructorType() {
        final Class<?>[] ptypes = new Class<?>[]{
            /*  0 */ CallbackProxy$2.class,
            /*  1 */ CallbackProxy.class,
            /*  2 */ JsResult.class
        };

        return MethodType.methodType(Void.TYPE, ptypes);
    }

    /**
     * Cell 6 stores the handle on InvokeDynamicSupport.bootstrapInit, needed only by initSite.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage$ linkage$ = Linkage$.$$robo$cachedLinkageErrors.get(6);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(6, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linkage$ = Linkage$.keep(6, null, Linkage$.failure(ex));
            } catch (LinkageError err) {
                linkage$ = Linkage$.keep(6, null, err);
            }
        }
        return (MethodHandle) linkage$.get();
    }

    private static java.lang.invoke.MethodHandle onClickHandle() {
        Linkage$ linkage$ = Linkage$.$$robo$cachedLinkageErrors.get(4);
        if (linkage$ == null) {
            try {
                // findSpecial with this class as caller binds the private body itself. The
                // handle's type gains the receiver in front, which gives onClickType.
                linkage$ = Linkage$.keep(4, MethodHandles.lookup().findSpecial(CallbackProxy$2.class, "$$robo$$android_webkit_CallbackProxy_2$onClick", onClickBodyType(), CallbackProxy$2.class), null);
            } catch (ReflectiveOperationException ex) {
                linkage$ = Linkage$.keep(4, null, Linkage$.failure(ex));
            } catch (LinkageError err) {
                linkage$ = Linkage$.keep(4, null, err);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage$.get();
    }

    /**
     * Cell 2 stores a handle on the private constructor body, passed by constructorSite to the
     * bootstrap.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage$ linkage$ = Linkage$.$$robo$cachedLinkageErrors.get(2);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(2, MethodHandles.lookup().findSpecial(CallbackProxy$2.class, "$$robo$$android_webkit_CallbackProxy_2$__constructor__", constructorBodyType(), CallbackProxy$2.class), null);
            } catch (ReflectiveOperationException ex) {
                linkage$ = Linkage$.keep(2, null, Linkage$.failure(ex));
            } catch (LinkageError err) {
                linkage$ = Linkage$.keep(2, null, err);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage$.get();
    }

    /**
     * Cell 1 stores the bootstrap handle used by both onClickSite and constructorSite.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage$ linkage$ = Linkage$.$$robo$cachedLinkageErrors.get(1);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(1, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linkage$ = Linkage$.keep(1, null, Linkage$.failure(ex));
            } catch (LinkageError err) {
                linkage$ = Linkage$.keep(1, null, err);
            }
        }
        return (MethodHandle) linkage$.get();
    }

    /**
     * Guarding on null keeps any existing data when a constructor calls this.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    /**
     * Cell 5 stores the init call site. Only LinkageError needs catching since site wraps
     * non-Error failures in BootstrapMethodError. Any other Error escapes without filling the
     * cell, so a later call retries.
     */
    private static Object initSite(CallbackProxy$2 caller) {
        Linkage$ linkage$ = Linkage$.$$robo$cachedLinkageErrors.get(5);
        if (linkage$ == null) {
            try {
                // initType is (CallbackProxy$2)Object and must equal the target type used by
                // invokeExact below, including its Object cast.
                linkage$ = Linkage$.keep(5, Linkage$.site(CallbackProxy$2.initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError err) {
                linkage$ = Linkage$.keep(5, null, err);
            }
        }
        try {
            // Any throwable from the target is rethrown unchanged through pass.
            return (Object) ((CallSite) linkage$.get()).getTarget().invokeExact(caller);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    /**
     * Cell 3 stores the onClick call site, linked the first time from the bootstrap handle plus
     * the onClick body handle.
     */
    private static void onClickSite(CallbackProxy$2 caller, DialogInterface dialog, int which) {
        Linkage$ linkage$ = Linkage$.$$robo$cachedLinkageErrors.get(3);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(3, Linkage$.site(CallbackProxy$2.bootstrapHandle(), MethodHandles.lookup(), "onClick", onClickType(), CallbackProxy$2.onClickHandle()), null);
            } catch (LinkageError err) {
                linkage$ = Linkage$.keep(3, null, err);
            }
        }
        // invokeExact checks argument types against onClickType exactly. Editing one without the
        // other throws WrongMethodTypeException.
        try {
            ((CallSite) linkage$.get()).getTarget().invokeExact(caller, dialog, which);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    public CallbackProxy$2(CallbackProxy proxy, JsResult result) {
        // Must run before constructorSite so the instance data is in place before the constructor
        // body.
        $$robo$init();   
        constructorSite(this,proxy,result);
    }
    /**
     * Cell 0 stores the constructor call site, built from the bootstrap handle plus the
     * constructor body handle. The target takes the new instance first, then the proxy and result.
     */
    private static void constructorSite(CallbackProxy$2 caller, CallbackProxy proxy, JsResult result) {
        Linkage$ linkage$ = Linkage$.$$robo$cachedLinkageErrors.get(0);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(0, Linkage$.site(CallbackProxy$2.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), CallbackProxy$2.constructorHandle()), null);
            } catch (LinkageError err) {
                linkage$ = Linkage$.keep(0, null, err);
            }
        }
        try {
            ((CallSite) linkage$.get()).getTarget().invokeExact(caller, proxy, result);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }


}
