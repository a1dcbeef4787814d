/*
 * Implements a dialog click listener that confirms a JsResult. Its public constructors and onClick
 * reach their bodies through call sites linked by Robolectric's InvokeDynamicSupport. Each
 * constructor first calls $$robo$init, which fills __robo_data__ from the "initializing" call
 * site. The two-argument constructor then runs constructorSite, whose target wraps the private
 * body that stores the proxy and result. onClick goes through onClickSite to a target wrapping the
 * private body that calls res.confirm(). Linkage$ caches each resolved handle, call site or
 * linkage error in one of seven shared cells, so later calls reuse the first stored outcome,
 * failures included.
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
 * Only the two-argument constructor stores the JsResult that onClick confirms, so listeners meant
 * for use are built through that path.
 */
public class CallbackProxy$11 implements DialogInterface.OnClickListener, ShadowedObject {
    JsResult res;
    CallbackProxy callbackProxy;

    /**
     * Calls the body directly, without going through constructorSite and its linked call site.
     */
    private void __constructor__(CallbackProxy proxy, JsResult result) {
        $$robo$$android_webkit_CallbackProxy_11$__constructor__(proxy, result);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Runs whatever target InvokeDynamicSupport.bootstrap linked for the onClick body handle.
        // The first call on any instance links the site for the whole class.
        onClickSite(this, dialog, which);
    }

    private void $$robo$$android_webkit_CallbackProxy_11$__constructor__(CallbackProxy proxy, JsResult result) {
        callbackProxy = proxy;
        res = result;
    }

    /**
     * Neither dialog nor which is read, so every button that reaches this listener confirms the
     * same result.
     */
    private final void $$robo$$android_webkit_CallbackProxy_11$onClick(DialogInterface dialog, int which) {
        res.confirm();
    }

    /**
     * Holds the object returned by the "initializing" call site. $$robo$init writes it only while
     * it is null, so each instance is initialized once.
     */
    public Object __robo_data__;

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Runs only the init step and no constructor body, so res and callbackProxy stay null.
     */
    public CallbackProxy$11() {
        $$robo$init();   
    }

    /**
     * Each cell is filled by keep with either a resolved value or the LinkageError raised while
     * resolving it; the callers in this class never set both.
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
         * A stored failure is rethrown on every later call, so a cell whose linkage failed once
         * keeps failing the same way without retrying.
         */
        Object get() {
            if (this.error != null) throw this.error;

            return this.value;
        }
        /**
         * The first entry stored for an index wins, and a thread that loses the race gets the
         * winner's entry back. For example, if two threads link cell 3 at once, both build call
         * sites but both then use the one stored first.
         */
        static Linkage$ keep(int index, Object value, LinkageError error) {
            Linkage$.$$robo$cachedLinkageErrors.compareAndSet(index, null, new Linkage$(value, error));

            return Linkage$.$$robo$cachedLinkageErrors.get(index);
        }

        /**
         * Calls the bootstrap handle with the lookup, name, type and, when present, body handle.
         * It then checks that the result is a CallSite whose target type equals arguments[2], the
         * type the caller passed. Errors pass through unchanged. Any other throwable, including
         * the ClassCastException and WrongMethodTypeException thrown here, is wrapped in
         * BootstrapMethodError, a LinkageError that the site methods then cache.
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
         * Maps a reflective lookup failure to the matching LinkageError, and a LinkageError cause
         * is returned as is. For example, a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError whose cause is that exception. Any type not named below becomes an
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
         * The cast to T is unchecked and erased, so the throwable leaves unchanged and unwrapped,
         * whether it is checked or not. The RuntimeException return type only lets callers write
         * throw pass(th); this method never returns.
         */
        @SuppressWarnings({"unchecked","rawtypes"})
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Must match the parameter and return types of InvokeDynamicSupport.bootstrap exactly. On a
     * mismatch findStatic fails, and cell 1 then keeps a NoSuchMethodError.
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
     * Type of the init call site: it takes the instance and returns the data stored in
     * __robo_data__.
     */
    private static java.lang.invoke.MethodType initType() {
        final Class<?>[] ptypes = new Class<?>[] {
            /*  0 */ CallbackProxy$11.class
        };

        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * Same as bootstrapType but without the body handle.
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
     * Parameters of the private onClick body without its receiver, which findSpecial prepends.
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
            /*  0 */ CallbackProxy$11.class,
            /*  1 */ DialogInterface.class,
            /*  2 */ Integer.TYPE
        };

        return MethodType.methodType(Void.TYPE, ptypes);
    }

    /**
     * Body parameters without the receiver. findSpecial adds the receiver, which yields
     * constructorType.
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
            /*  0 */ CallbackProxy$11.class,
            /*  1 */ CallbackProxy.class,
            /*  2 */ JsResult.class
        };

        return MethodType.methodType(Void.TYPE, ptypes);
    }

    /**
     * Cell 6 caches the handle of InvokeDynamicSupport.bootstrapInit, which only initSite uses.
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
                // findSpecial with this class as caller binds the private body without virtual
                // dispatch. The handle's type is onClickBodyType with the receiver prepended, which
                // equals onClickType.
                linkage$ = Linkage$.keep(4, MethodHandles.lookup().findSpecial(CallbackProxy$11.class, "$$robo$$android_webkit_CallbackProxy_11$onClick", onClickBodyType(), CallbackProxy$11.class), null);
            } catch (ReflectiveOperationException ex) {
                linkage$ = Linkage$.keep(4, null, Linkage$.failure(ex));
            } catch (LinkageError err) {
                linkage$ = Linkage$.keep(4, null, err);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage$.get();
    }

    /**
     * Cell 2 caches a handle on the private constructor body, which constructorSite hands to the
     * bootstrap.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage$ linkage$ = Linkage$.$$robo$cachedLinkageErrors.get(2);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(2, MethodHandles.lookup().findSpecial(CallbackProxy$11.class, "$$robo$$android_webkit_CallbackProxy_11$__constructor__", constructorBodyType(), CallbackProxy$11.class), null);
            } catch (ReflectiveOperationException ex) {
                linkage$ = Linkage$.keep(2, null, Linkage$.failure(ex));
            } catch (LinkageError err) {
                linkage$ = Linkage$.keep(2, null, err);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage$.get();
    }

    /**
     * Cell 1 caches the bootstrap handle shared by onClickSite and constructorSite.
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
     * The null check lets the constructors call this without replacing data that is already set.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    /**
     * Cell 5 holds the init call site. Only LinkageError is caught because site already turns any
     * non-Error failure into BootstrapMethodError. Any other Error propagates and leaves the cell
     * empty, so the next call tries again.
     */
    private static Object initSite(CallbackProxy$11 caller) {
        Linkage$ linkage$ = Linkage$.$$robo$cachedLinkageErrors.get(5);
        if (linkage$ == null) {
            try {
                // The target must have type initType, (CallbackProxy$11)Object, to match
                // invokeExact below. The Object cast there is part of that exact signature.
                linkage$ = Linkage$.keep(5, Linkage$.site(CallbackProxy$11.initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError err) {
                linkage$ = Linkage$.keep(5, null, err);
            }
        }
        try {
            // pass rethrows whatever the target throws, without wrapping it.
            return (Object) ((CallSite) linkage$.get()).getTarget().invokeExact(caller);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    /**
     * Cell 3 holds the onClick call site, linked on first use from the bootstrap handle and the
     * onClick body handle.
     */
    private static void onClickSite(CallbackProxy$11 caller, DialogInterface dialog, int which) {
        Linkage$ linkage$ = Linkage$.$$robo$cachedLinkageErrors.get(3);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(3, Linkage$.site(CallbackProxy$11.bootstrapHandle(), MethodHandles.lookup(), "onClick", onClickType(), CallbackProxy$11.onClickHandle()), null);
            } catch (LinkageError err) {
                linkage$ = Linkage$.keep(3, null, err);
            }
        }
        // invokeExact needs the static argument types to equal onClickType exactly. Changing a
        // parameter here without changing onClickType throws WrongMethodTypeException.
        try {
            ((CallSite) linkage$.get()).getTarget().invokeExact(caller, dialog, which);
        } catch (Throwable th) {
            throw Linkage$.pass(th);
        }
    }

    public CallbackProxy$11(CallbackProxy proxy, JsResult result) {
        // Must run before constructorSite so the instance data exists before the constructor body
        // runs.
        $$robo$init();   
        constructorSite(this,proxy,result);
    }
    /**
     * Cell 0 holds the constructor call site, linked from the bootstrap handle and the constructor
     * body handle. Its target receives the new instance as its first argument.
     */
    private static void constructorSite(CallbackProxy$11 caller, CallbackProxy proxy, JsResult result) {
        Linkage$ linkage$ = Linkage$.$$robo$cachedLinkageErrors.get(0);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(0, Linkage$.site(CallbackProxy$11.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), CallbackProxy$11.constructorHandle()), null);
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
