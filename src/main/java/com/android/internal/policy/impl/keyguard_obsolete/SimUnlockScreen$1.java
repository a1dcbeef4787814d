/*
 * Wraps the SIM PIN check callback so that its constructor body and its onSimLockChangedResponse
 * body run through Robolectric call sites instead of being called directly. Construction first
 * calls the enclosing screen's CheckSimPin constructor. It then sets __robo_data__ through an
 * "initializing" call site and finally dispatches to the private constructor body, which records
 * the screen. Responses dispatch the same way, to a private body that posts a SimUnlockScreen$1$1
 * runnable onto the screen's PIN text view. Handles and call sites are linked on first use and
 * cached in the static Linkage.cells shared by all instances, and failures are cached and rethrown
 * the same way.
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

public class SimUnlockScreen$1 extends SimUnlockScreen.CheckSimPin implements ShadowedObject
{

    /**
     * Constructor body behind the "__constructor__" call site. Its parameters mirror the public
     * constructor so that its type equals constructorTargetType, and it only stores the enclosing
     * screen.
     */
    private void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_SimUnlockScreen_1$__constructor__(SimUnlockScreen screen, String pin)
    {
        // Needed by the response body, which reaches mPinText through this$0.
        this$0 = screen;
    }

    /**
     * Response body behind the "onSimLockChangedResponse" call site.
     */
    private final void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_SimUnlockScreen_1$onSimLockChangedResponse(final boolean success)
    {
        // The runnable goes onto the view's message queue through View.post, so the result is
        // handled later on that view's thread, not inside this callback.
        this$0.mPinText.post(new SimUnlockScreen$1$1(this, success));
    }

    /**
     * Calls the constructor body directly, without the call site that linkConstructor caches.
     */
    private void __constructor__(SimUnlockScreen screen, String pin)
    {
        $$robo$$com_android_internal_policy_impl_keyguard_obsolete_SimUnlockScreen_1$__constructor__(screen, pin);
    }

    @Override
    void onSimLockChangedResponse(boolean success)
    {
        // Each response is routed through linkResponse, which links cell 3 on its first call.
        linkResponse(this, success);
    }

    public SimUnlockScreen$1(SimUnlockScreen screen, String pin)
    {
        // CheckSimPin is an inner class of SimUnlockScreen, so its constructor is invoked
        // qualified by screen, and Java requires this call first.
        screen.super(pin);
        // Runs before linkConstructor, so __robo_data__ is set by the time the constructor body is
        // dispatched.
        $$robo$init();
        linkConstructor(this, screen, pin);
    }

    @Override
    protected void $$robo$init(){
		// Guarded by null so repeated calls keep the first data object.
		if(__robo_data__ == null){
			__robo_data__ = linkInit(this);
		}
	}
    
    @Override
	public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Result of the "initializing" call site for this instance; null before $$robo$init.
     */
    public Object __robo_data__;
    
    /**
     * The private constructor body's type without its receiver, (SimUnlockScreen, String)
     * returning void, as findSpecial takes it.
     */
    private static MethodType constructorTargetType() {
        Class params[] = new Class[2];
        params[0] = SimUnlockScreen.class;
        params[1] = String.class;
        return MethodType.methodType(Void.TYPE, params);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = (Linkage)Linkage.cells.get(2);
        if(linkage == null) {
            try {
                // findSpecial with this class as the special caller binds the private method
                // directly and prepends the receiver, giving (SimUnlockScreen$1, SimUnlockScreen,
                // String)void, the same as constructorType.
                MethodHandle methodhandle = MethodHandles.lookup().findSpecial(SimUnlockScreen$1.class, "$$robo$$com_android_internal_policy_impl_keyguard_obsolete_SimUnlockScreen_1$__constructor__", constructorTargetType(), SimUnlockScreen$1.class);
                linkage = Linkage.keep(2, methodhandle, null);
            } catch(ReflectiveOperationException exception) {
                // Converted to a LinkageError so the failure can be stored in the cell and
                // rethrown by get.
                linkage = Linkage.keep(2, null, Linkage.failure(exception));
            } catch(LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    // Calls go through a call site that Robolectric's InvokeDynamicSupport links once and caches.
    private static void linkConstructor(SimUnlockScreen$1 instance, SimUnlockScreen screen, String pin) {
        // Cell 0 caches the constructor call site across all instances.
        Linkage linkage = (Linkage)Linkage.cells.get(0);
        if(linkage == null) {
            try {
                // The four bootstrap arguments are lookup, name, call-site type and target handle,
                // in the order bootstrapType lists.
                Object callsite = Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle());
                linkage = Linkage.keep(0, callsite, null);
            } catch(LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // A cached link failure is rethrown by get. The call's static types (SimUnlockScreen$1,
        // SimUnlockScreen, String)void must equal constructorType exactly for invokeExact to
        // proceed.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, screen, pin);
        } catch(Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Call-site type for the response, the receiver followed by the boolean, matching the handle
     * responseHandle builds.
     */
    private static MethodType linkResponseType() {
        Class params[] = new Class[2];
        params[0] = SimUnlockScreen$1.class;
        params[1] = Boolean.TYPE;
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * Caches the handle to the private response body in cell 4, following the constructorHandle
     * pattern.
     */
    private static MethodHandle responseHandle() {
        Linkage linkage = (Linkage)Linkage.cells.get(4);
        if(linkage == null) {
            try {
                MethodHandle methodhandle = MethodHandles.lookup().findSpecial(SimUnlockScreen$1.class, "$$robo$$com_android_internal_policy_impl_keyguard_obsolete_SimUnlockScreen_1$onSimLockChangedResponse", responseTargetType(), SimUnlockScreen$1.class);
                linkage = Linkage.keep(4, methodhandle, null);
            } catch(ReflectiveOperationException exception) {
                linkage = Linkage.keep(4, null, Linkage.failure(exception));
            } catch(LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static void linkResponse(SimUnlockScreen$1 instance, boolean success) {
        // Cell 3 caches the response call site; bootstrapping reuses the cell 1 handle.
        Linkage linkage = (Linkage)Linkage.cells.get(3);
        if(linkage == null) {
            try {
                Object callsite = Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "onSimLockChangedResponse", linkResponseType(), responseHandle());
                linkage = Linkage.keep(3, callsite, null);
            } catch(LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        // If either link step failed, each call rethrows that same cached error here.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, success);
        } catch(Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap once for both the constructor and response links,
     * caching it in cell 1.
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
     * (boolean)void, the response body's type before findSpecial adds the receiver.
     */
    private static MethodType responseTargetType() {
        Class params[] = new Class[1];
        params[0] = Boolean.TYPE;
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * Full constructor call-site type: receiver, enclosing screen and pin, returning void.
     */
    private static MethodType constructorType() {
        Class params[] = new Class[3];
        params[0] = SimUnlockScreen$1.class;
        params[1] = SimUnlockScreen.class;
        params[2] = String.class;
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * Describes InvokeDynamicSupport.bootstrap as (Lookup, String, MethodType,
     * MethodHandle)CallSite.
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
     * The init link passes no target handle; its call site maps an instance to the Object stored
     * in __robo_data__.
     */
    private static Object linkInit(SimUnlockScreen$1 instance) {
        Linkage linkage = (Linkage)Linkage.cells.get(5);
        if(linkage == null) {
            try {
                // Three bootstrap arguments here, matching initBootstrapType rather than
                // bootstrapType.
                Object callsite = Linkage.makeCallSite(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType());
                linkage = Linkage.keep(5, callsite, null);
            } catch(LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            // The (Object) cast gives the call the static return type Object that initType
            // requires for invokeExact.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch(Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrapInit once and caches it in cell 6.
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

    /**
     * (SimUnlockScreen$1)Object, one instance in and its data object out.
     */
    private static MethodType initType() {
        Class params[] = new Class[1];
        params[0] = SimUnlockScreen$1.class;
        return MethodType.methodType(Object.class, params);
    }

    /**
     * One cached link result, holding either a linked value or the error it failed with; instances
     * are shared through cells.
     */
    private static final class Linkage {

        static Object makeCallSite(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                // The bootstrap returns an Object, so the result's class and type are checked
                // before use.
                Object callsite = bootstrap.invokeWithArguments(arguments);
                if (!(callsite instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                // arguments[2] is the call-site MethodType. A target of another type would break
                // the later invokeExact, so the mismatch is reported now.
                if (!((CallSite)callsite).getTarget().type().equals(arguments[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return callsite;
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable throwable)
            {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Linkage keep(int cell, Object value, LinkageError error)
        {
            // Only an empty slot is filled, so when threads race the first Linkage stored is the
            // one every caller gets back.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage)cells.get(cell);
        }

        /**
         * Returns the linked value, or throws the stored LinkageError on each call.
         */
        Object get()
        {
            if (error != null)
            {
                throw error;
            } else
            {
                return value;
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. It runs the bootstrap and casts the result to the class in arguments[2]
         * through MethodHandles.identity.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable throwable)
            {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Uses an unchecked cast so any throwable escapes undeclared. The declared return type
         * only serves the throw pass(t) form, and the method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T
        {
            throw (T) throwable;
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as it is;
         * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and anything else
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception)
        {
            if (exception.getCause() instanceof LinkageError)
            {
                return (LinkageError)exception.getCause();
            }
            LinkageError linkageerror = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException)
            {
                linkageerror = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException)
            {
                linkageerror = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException)
            {
                linkageerror = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the exception's own cause when present, otherwise the exception itself.
            linkageerror.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkageerror;
        }

        private Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * Seven slots: 0 constructor call site, 1 bootstrap handle, 2 constructor handle, 3
         * response call site, 4 response handle, 5 init call site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;

    }
}
