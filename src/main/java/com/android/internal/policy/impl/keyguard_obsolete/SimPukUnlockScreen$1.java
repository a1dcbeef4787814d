/*
 * Wraps the SIM PUK check callback so that its constructor body and its onSimLockChangedResponse
 * body run through Robolectric call sites instead of being called directly. The public constructor
 * first calls the enclosing screen's CheckSimPuk constructor. It then fills __robo_data__ through
 * an "initializing" call site and finally dispatches to the private constructor body.
 * onSimLockChangedResponse dispatches the same way, to a private body that posts a
 * SimPukUnlockScreen$1$1 runnable onto the screen's PIN text view. Method handles and call sites
 * are built on first use and cached in the static Linkage.cells, which all instances share, and a
 * failed link is cached and rethrown in the same way.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SimPukUnlockScreen$1 extends SimPukUnlockScreen.CheckSimPuk implements ShadowedObject
{

    /**
     * Constructor body reached through the "__constructor__" call site. It takes the public
     * constructor's arguments so that its type matches constructorTargetType, and it only records
     * the enclosing screen.
     */
    private void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_SimPukUnlockScreen_1$__constructor__(SimPukUnlockScreen screen, String puk, String pin)
    {
        // The response body reads mPinText through this$0, so the screen must be stored here.
        this$0 = screen;
    }

    /**
     * Response body reached through the "onSimLockChangedResponse" call site once linkResponse has
     * linked it.
     */
    private final void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_SimPukUnlockScreen_1$onSimLockChangedResponse(final boolean success)
    {
        // View.post puts the runnable on the view's message queue, so success is handled later on
        // that view's thread rather than inside this callback.
        this$0.mPinText.post(new SimPukUnlockScreen$1$1(this, success));
    }

    /**
     * Runs the constructor body directly, bypassing linkConstructor and its cached call site.
     */
    private void __constructor__(SimPukUnlockScreen screen, String puk, String pin)
    {
        $$robo$$com_android_internal_policy_impl_keyguard_obsolete_SimPukUnlockScreen_1$__constructor__(screen, puk, pin);
    }

    @Override
    void onSimLockChangedResponse(boolean success)
    {
        // Every response goes through linkResponse, so the first call here also links the call
        // site in cell 3.
        linkResponse(this, success);
    }

    public SimPukUnlockScreen$1(SimPukUnlockScreen screen, String puk, String pin)
    {
        // CheckSimPuk needs an enclosing SimPukUnlockScreen, so its constructor is called
        // qualified by screen, and Java requires this call to come first.
        screen.super(puk, pin);
        // Fills __robo_data__ before the constructor body is dispatched, so the data is already
        // set when that body runs.
        $$robo$init();
        linkConstructor(this, screen, puk, pin);
    }

    @Override
    protected void $$robo$init(){
		// The null check keeps a second call from replacing data that is already set.
		if(__robo_data__ == null){
			__robo_data__ = linkInit(this);
		}
	}
    
    @Override
	public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Holds what the "initializing" call site returned for this instance, and stays null until
     * $$robo$init runs.
     */
    public Object __robo_data__;
    
    /**
     * Type of the private constructor body without its receiver, (SimPukUnlockScreen, String,
     * String) returning void, which is the form findSpecial expects.
     */
    private static MethodType constructorTargetType() {
        Class params[] = new Class[3];
        params[0] = SimPukUnlockScreen.class;
        params[1] = String.class;
        params[2] = String.class;
        return MethodType.methodType(Void.TYPE, params);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = (Linkage)Linkage.cells.get(2);
        if(linkage == null) {
            try {
                // findSpecial with this class as caller binds the private method without virtual
                // dispatch and prepends the receiver. The handle's type therefore becomes
                // (SimPukUnlockScreen$1, SimPukUnlockScreen, String, String)void, equal to
                // constructorType, which makeCallSite checks.
                MethodHandle methodhandle = MethodHandles.lookup().findSpecial(SimPukUnlockScreen$1.class, "$$robo$$com_android_internal_policy_impl_keyguard_obsolete_SimPukUnlockScreen_1$__constructor__", constructorTargetType(), SimPukUnlockScreen$1.class);
                linkage = Linkage.keep(2, methodhandle, null);
            } catch(ReflectiveOperationException exception) {
                // failure turns the reflective exception into a LinkageError, so it can be cached
                // and rethrown by get on every later call.
                linkage = Linkage.keep(2, null, Linkage.failure(exception));
            } catch(LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    // Calls go through a call site that Robolectric's InvokeDynamicSupport links once and caches.
    private static void linkConstructor(SimPukUnlockScreen$1 instance, SimPukUnlockScreen screen, String puk, String pin) {
        // Cell 0 holds the constructor call site, so only the first instance pays for the
        // bootstrap.
        Linkage linkage = (Linkage)Linkage.cells.get(0);
        if(linkage == null) {
            try {
                // Passes lookup, name, call-site type and target handle, the four arguments
                // bootstrapType describes.
                Object callsite = Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle());
                linkage = Linkage.keep(0, callsite, null);
            } catch(LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // get rethrows a cached link failure here. invokeExact needs the static argument types to
        // equal constructorType exactly, or it throws WrongMethodTypeException.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, screen, puk, pin);
        } catch(Throwable throwable) {
            // pass rethrows the throwable unchanged, checked or not, so an exception from the
            // constructor body reaches the caller as it was thrown.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Call-site type for the response, the receiver plus the boolean, which is what the
     * responseHandle handle has once findSpecial prepends the receiver.
     */
    private static MethodType linkResponseType() {
        Class params[] = new Class[2];
        params[0] = SimPukUnlockScreen$1.class;
        params[1] = Boolean.TYPE;
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * Same caching pattern as constructorHandle, using cell 4 for the private response body.
     */
    private static MethodHandle responseHandle() {
        Linkage linkage = (Linkage)Linkage.cells.get(4);
        if(linkage == null) {
            try {
                MethodHandle methodhandle = MethodHandles.lookup().findSpecial(SimPukUnlockScreen$1.class, "$$robo$$com_android_internal_policy_impl_keyguard_obsolete_SimPukUnlockScreen_1$onSimLockChangedResponse", responseTargetType(), SimPukUnlockScreen$1.class);
                linkage = Linkage.keep(4, methodhandle, null);
            } catch(ReflectiveOperationException exception) {
                linkage = Linkage.keep(4, null, Linkage.failure(exception));
            } catch(LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static void linkResponse(SimPukUnlockScreen$1 instance, boolean success) {
        // Cell 3 holds the response call site; it shares the bootstrap handle in cell 1 with the
        // constructor link.
        Linkage linkage = (Linkage)Linkage.cells.get(3);
        if(linkage == null) {
            try {
                Object callsite = Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "onSimLockChangedResponse", linkResponseType(), responseHandle());
                linkage = Linkage.keep(3, callsite, null);
            } catch(LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, success);
        } catch(Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrap once; both the constructor and response call sites use
     * the handle cached in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = (Linkage)Linkage.cells.get(1);
        if(linkage == null) {
            try {
                MethodHandle methodhandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
                linkage = Linkage.keep(1, methodhandle, null);
            } catch(ReflectiveOperationException exception) {
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            } catch(LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * The response body's own type, (boolean)void, without the receiver.
     */
    private static MethodType responseTargetType() {
        Class params[] = new Class[1];
        params[0] = Boolean.TYPE;
        return MethodType.methodType(Void.TYPE, params);
    }

    private static MethodType constructorType() {
        Class params[] = new Class[4];
        params[0] = SimPukUnlockScreen$1.class;
        params[1] = SimPukUnlockScreen.class;
        params[2] = String.class;
        params[3] = String.class;
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * Bootstrap signature (Lookup, String, MethodType, MethodHandle) returning CallSite, matching
     * the four arguments makeCallSite passes for the constructor and response links.
     */
    private static MethodType bootstrapType() {
        Class params[] = new Class[4];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        params[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, params);
    }

    /**
     * Unlike the other two links, the init call site gets no target handle and returns an Object,
     * which becomes __robo_data__.
     */
    private static Object linkInit(SimPukUnlockScreen$1 instance) {
        Linkage linkage = (Linkage)Linkage.cells.get(5);
        if(linkage == null) {
            try {
                Object callsite = Linkage.makeCallSite(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType());
                linkage = Linkage.keep(5, callsite, null);
            } catch(LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            // The (Object) cast makes the call's static return type Object, which invokeExact
            // needs in order to match initType.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch(Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrapInit once and caches it in cell 6; its signature has no
     * handle parameter.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = (Linkage)Linkage.cells.get(6);
        if(linkage == null) {
            try {
                MethodHandle methodhandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
                linkage = Linkage.keep(6, methodhandle, null);
            } catch(ReflectiveOperationException exception) {
                linkage = Linkage.keep(6, null, Linkage.failure(exception));
            } catch(LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class params[] = new Class[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType initType() {
        Class params[] = new Class[1];
        params[0] = SimPukUnlockScreen$1.class;
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Cached outcome of one link step, holding either the linked value or the LinkageError it
     * failed with.
     */
    private static final class Linkage {

        static Object makeCallSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callsite = bootstrap.invokeWithArguments(arguments);
                if(!(callsite instanceof CallSite))
                    throw new ClassCastException();
                // arguments[2] is the requested MethodType. A target of any other type would make
                // the later invokeExact fail, so it is rejected here.
                if(!((CallSite)callsite).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return callsite;
            }
            catch(Error error) { throw error; }
            catch(Throwable throwable) { throw new BootstrapMethodError(throwable); }
        }

        /**
         * compareAndSet only fills an empty slot. If two threads link at once, the first stored
         * Linkage wins and both return it, and no later keep overwrites a success or a failure.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            Linkage linkage = (Linkage)cells.get(cell);
            return linkage;
        }

        Object get() {
            if(error != null)
                throw error;
            else
                return value;
        }

        /**
         * Runs a bootstrap whose first parameter must be a Lookup and which takes at least two
         * parameters. It passes the result through MethodHandles.identity for the class in
         * arguments[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch(Error error) { throw error; }
            catch(Throwable throwable) { throw new BootstrapMethodError(throwable); }
        }

        /**
         * The unchecked cast to T lets a checked throwable leave without being declared. The
         * RuntimeException return type only lets callers write throw pass(t); the method never
         * returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        /**
         * Reuses a LinkageError cause as it is; otherwise it picks the matching error. For
         * example, NoSuchMethodException becomes NoSuchMethodError, and any other exception
         * becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if(exception.getCause() instanceof LinkageError)
                return (LinkageError)exception.getCause();
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(exception.getMessage());
            if(exception instanceof IllegalAccessException)
                error = new IllegalAccessError(exception.getMessage());
            if(exception instanceof NoSuchMethodException)
                error = new NoSuchMethodError(exception.getMessage());
            if(exception instanceof NoSuchFieldException)
                error = new NoSuchFieldError(exception.getMessage());
            // Keeps the deepest available cause, falling back to the exception itself when it has
            // none.
            error.initCause(exception.getCause() != null ? exception.getCause() : exception);
            return error;
        }

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Slots 0 to 6 hold the constructor call site, bootstrap handle, constructor handle,
         * response call site, response handle, init call site and init bootstrap handle.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(7);

        final Object value;
        final LinkageError error;
    }
}
