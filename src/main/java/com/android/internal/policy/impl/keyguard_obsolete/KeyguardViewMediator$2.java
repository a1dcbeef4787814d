/*
 * Acts on the mediator's delayed keyguard broadcast. When an intent with DELAYED_KEYGUARD_ACTION
 * arrives and its "seq" extra equals the mediator's mDelayedShowingSequence, it sets
 * mSuppressNextLockSound and calls doKeyguardLocked under the mediator's monitor. onReceive
 * reaches that body only through invokeOnReceive, which on first use links a CallSite from
 * InvokeDynamicSupport.bootstrap with a findSpecial handle to the private body and then invokes
 * the site's target. The linked sites, handles and link errors are kept in the seven slots of a
 * private Linkage$ that all instances share.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class KeyguardViewMediator$2 extends BroadcastReceiver implements ShadowedObject {
    /**
     * Stores the mediator that the receive body reads; no other code in this class assigns it.
     */
    private void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_2$__constructor__(KeyguardViewMediator mediator) {
        this.mediator = mediator;
    }
    
    /**
     * Any action other than DELAYED_KEYGUARD_ACTION is ignored. Because getAction() is only the
     * argument of equals, an intent with a null action falls through without throwing.
     */
    private final void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_2$onReceive(Context context, Intent intent) {
        if (KeyguardViewMediator.DELAYED_KEYGUARD_ACTION.equals(intent.getAction())) {
            // A missing "seq" extra reads as 0, so such an intent matches only while
            // mDelayedShowingSequence is 0. For example, once the field has moved from 5 to 6, an
            // intent carrying 5 does nothing.
            final int sequence = intent.getIntExtra("seq", 0);
            synchronized (this.mediator) {
                // only act on the most recently scheduled delayed lock
                if (this.mediator.mDelayedShowingSequence == sequence) {
                    // Set inside the same lock and before doKeyguardLocked, so the flag is already
                    // true when that call runs.
                    this.mediator.mSuppressNextLockSound = true;
                    this.mediator.doKeyguardLocked();
                }
            }
        }
    }
    
    private void __constructor__(KeyguardViewMediator mediator) {
        $$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_2$__constructor__(mediator);
    }
    
    /**
     * $$robo$init runs before the body, so __robo_data__ exists before mediator is stored through
     * invokeConstructor.
     */
    public KeyguardViewMediator$2(KeyguardViewMediator mediator) {
        $$robo$init();
        invokeConstructor(this,mediator);
    }
    
    /**
     * context is passed through unchanged, although the body never reads it.
     */
    public void onReceive(Context context, Intent intent) {
        invokeOnReceive(this,context,intent);
    }
    
    /**
     * Leaves mediator null. The receive body dereferences mediator once the action matches, so
     * mediator must be set before such a broadcast arrives.
     */
    public KeyguardViewMediator$2() {
        $$robo$init();
    }
    
    /**
     * Later calls keep the first non-null value. A null result from the init site is requested
     * again on the next call.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }
    
    public Object $$robo$getData() {
        return __robo_data__;
    }
    
    public Object __robo_data__;
    /**
     * Read by the receive body on every matching broadcast.
     */
    KeyguardViewMediator mediator;
    /**
     * Links on first use into slot 0, then calls with invokeExact; argument types must match
     * constructorType exactly.
     */
    private static void invokeConstructor(KeyguardViewMediator$2 instance,KeyguardViewMediator mediator) {
        // Slot 0 holds the constructor's CallSite or the error from linking it; a null slot means
        // it has not been linked yet.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
            linked = Linkage$.keep(0,Linkage$.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle()),null);
            } catch (
            LinkageError exception) {
            // site wraps non-Error failures as BootstrapMethodError, a LinkageError, so they are
            // kept here. Other Errors escape uncached, and the next call retries.
            linked = Linkage$.keep(0,null,exception);
            }
        }
        // get() is inside the try, so a kept error reaches pass unchanged, as does any throwable
        // from the body.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance,mediator);
        } catch (
        Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }
    
    /**
     * Slot 1 caches InvokeDynamicSupport.bootstrap for both the constructor site and the onReceive
     * site.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
            linked = Linkage$.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()),null);
            } catch (
            ReflectiveOperationException exception) {
            // failure maps findStatic's reflective exception to the matching LinkageError so it
            // can be stored in the slot.
            linked = Linkage$.keep(1,null,Linkage$.failure(exception));
            } catch (
            LinkageError exception) {
            linked = Linkage$.keep(1,null,exception);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType bootstrapType() {
        Class[] parameterTypes = new Class[4];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        parameterTypes[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class,parameterTypes);
    }
    
    /**
     * Receiver first, then the mediator, returning void; site checks the bootstrap's target
     * against this type.
     */
    private static MethodType constructorType() {
        Class[] parameterTypes = new Class[2];
        parameterTypes[0] = KeyguardViewMediator$2.class;
        parameterTypes[1] = KeyguardViewMediator.class;
        return MethodType.methodType(Void.TYPE,parameterTypes);
    }
    
    private static MethodHandle constructorHandle() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
            // findSpecial prepends the receiver: constructorBodyType (KeyguardViewMediator)void becomes
            // (KeyguardViewMediator$2, KeyguardViewMediator)void, matching constructorType.
            linked = Linkage$.keep(2,MethodHandles.lookup().findSpecial(KeyguardViewMediator$2.class,"$$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_2$__constructor__",constructorBodyType(),KeyguardViewMediator$2.class),null);
            } catch (
            ReflectiveOperationException exception) {
            linked = Linkage$.keep(2,null,Linkage$.failure(exception));
            } catch (
            LinkageError exception) {
            linked = Linkage$.keep(2,null,exception);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType constructorBodyType() {
        Class[] parameterTypes = new Class[1];
        parameterTypes[0] = KeyguardViewMediator.class;
        return MethodType.methodType(Void.TYPE,parameterTypes);
    }
    
    /**
     * Uses slots 3 and 4. context and intent must keep the static types Context and Intent so that
     * invokeExact matches onReceiveType.
     */
    private static void invokeOnReceive(KeyguardViewMediator$2 instance,Context context,Intent intent) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
            linked = Linkage$.keep(3,Linkage$.site(bootstrapHandle(),MethodHandles.lookup(),"onReceive",onReceiveType(),onReceiveHandle()),null);
            } catch (
            LinkageError exception) {
            linked = Linkage$.keep(3,null,exception);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance,context,intent);
        } catch (
        Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }
    
    /**
     * The argument order here must match onReceiveBodyType with the receiver added in front, or
     * the type check in site fails.
     */
    private static MethodType onReceiveType() {
        Class[] parameterTypes = new Class[3];
        parameterTypes[0] = KeyguardViewMediator$2.class;
        parameterTypes[1] = Context.class;
        parameterTypes[2] = Intent.class;
        return MethodType.methodType(Void.TYPE,parameterTypes);
    }
    
    private static MethodHandle onReceiveHandle() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
            linked = Linkage$.keep(4,MethodHandles.lookup().findSpecial(KeyguardViewMediator$2.class,"$$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_2$onReceive",onReceiveBodyType(),KeyguardViewMediator$2.class),null);
            } catch (
            ReflectiveOperationException exception) {
            linked = Linkage$.keep(4,null,Linkage$.failure(exception));
            } catch (
            LinkageError exception) {
            linked = Linkage$.keep(4,null,exception);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    /**
     * Receiver-less form of onReceiveType; findSpecial adds the receiver back.
     */
    private static MethodType onReceiveBodyType() {
        Class[] parameterTypes = new Class[2];
        parameterTypes[0] = Context.class;
        parameterTypes[1] = Intent.class;
        return MethodType.methodType(Void.TYPE,parameterTypes);
    }
    
    /**
     * Uses slot 5 and links through bootstrapInit with no body handle; the target's return value
     * becomes __robo_data__.
     */
    private static Object invokeInitializing(KeyguardViewMediator$2 instance) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
            linked = Linkage$.keep(5,Linkage$.site(initBootstrapHandle(),MethodHandles.lookup(),"initializing",initType()),null);
            } catch (
            LinkageError exception) {
            linked = Linkage$.keep(5,null,exception);
            }
        }
        try {
            // The (Object) cast makes the invokeExact return type match initType.
            return (Object) ((CallSite)linked.get()).getTarget().invokeExact(instance);
        } catch (
        Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }
    
    /**
     * Slot 6, the last index of the seven-slot array, caches bootstrapInit.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
            linked = Linkage$.keep(6,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",initBootstrapType()),null);
            } catch (
            ReflectiveOperationException exception) {
            linked = Linkage$.keep(6,null,Linkage$.failure(exception));
            } catch (
            LinkageError exception) {
            linked = Linkage$.keep(6,null,exception);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType initBootstrapType() {
        Class[] parameterTypes = new Class[3];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        return MethodType.methodType(CallSite.class,parameterTypes);
    }
    
    private static MethodType initType() {
        Class[] parameterTypes = new Class[1];
        parameterTypes[0] = KeyguardViewMediator$2.class;
        return MethodType.methodType(Object.class,parameterTypes);
    }
    
    // Lazily linked call sites and method handles, one slot each; a failed link is kept and rethrown.
    private static final class Linkage$ {
        /**
         * Indices 0 to 6 are used above; a new linked method needs its own index and a larger
         * array.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * The first stored entry wins, so racing threads all return the same site or the same
         * error, and a kept error is never retried.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }
        
        /**
         * Throws the same error instance on every call after a failed link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        /**
         * arguments[2] is the MethodType passed by the invoke methods. A non-CallSite result or a
         * mismatched target type is rejected before caching.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged; any other throwable becomes BootstrapMethodError,
                // which callers catch as a LinkageError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        /**
         * A LinkageError cause is returned directly. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error forms, and any other
         * type maps to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original's cause when present, and the original exception
            // otherwise.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        
        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Always throws; the return type only lets callers write throw pass(t).
            throw (T) thrown;
        }
    }
    
}
