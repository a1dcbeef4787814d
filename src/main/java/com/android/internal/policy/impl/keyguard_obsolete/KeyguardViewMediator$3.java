/*
 * Runs the mediator's message loop. handleMessage switches on msg.what and calls the matching
 * KeyguardViewMediator method, unpacking arg1 as an int or as a nonzero-means-true flag and obj as
 * a KeyguardViewManager.ShowListener. handleMessage reaches its private body only through
 * invokeHandleMessage, which on first use links a CallSite from InvokeDynamicSupport.bootstrap
 * with a findSpecial handle to that body and then calls the site's target. Seven Linkage$ slots
 * cache those sites, handles and any link errors for all instances.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

import android.os.Handler;
import android.os.Message;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class KeyguardViewMediator$3 extends Handler implements ShadowedObject {
    /**
     * Ignores async and stores only the mediator. The flag takes effect only through super(async)
     * in the public constructor.
     */
    private void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_3$__constructor__(KeyguardViewMediator mediator, boolean async) {
        this.mediator = mediator;
    }
    
    private final void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_3$handleMessage(Message msg) {
        // Every case hands off and ends the method, and an unknown what is ignored. Using return
        // or break makes no difference, since nothing follows the switch.
        switch (msg.what) {
        case KeyguardViewMediator.TIMEOUT:
        // arg1 goes to handleTimeout as is, with no range check.
        this.mediator.handleTimeout(msg.arg1);
        return;
        
        case KeyguardViewMediator.SHOW:
        this.mediator.handleShow();
        return;
        
        case KeyguardViewMediator.HIDE:
        this.mediator.handleHide();
        return;
        
        case KeyguardViewMediator.RESET:
        this.mediator.handleReset();
        return;
        
        case KeyguardViewMediator.VERIFY_UNLOCK:
        this.mediator.handleVerifyUnlock();
        return;
        
        case KeyguardViewMediator.NOTIFY_SCREEN_OFF:
        this.mediator.handleNotifyScreenOff();
        return;
        
        case KeyguardViewMediator.NOTIFY_SCREEN_ON:
        // A null obj passes through as null, and any object that is not a ShowListener throws
        // ClassCastException here.
        this.mediator.handleNotifyScreenOn((KeyguardViewManager.ShowListener) (msg.obj));
        return;
        
        case KeyguardViewMediator.WAKE_WHEN_READY:
        // arg1 is passed as a plain int, unlike the cases that turn it into a boolean.
        this.mediator.handleWakeWhenReady(msg.arg1);
        return;
        
        case KeyguardViewMediator.KEYGUARD_DONE:
        // The != 0 test turns arg1 into a boolean, so 1 and -1 both give true and only 0 gives
        // false.
        this.mediator.handleKeyguardDone(msg.arg1 != 0);
        return;
        
        case KeyguardViewMediator.KEYGUARD_DONE_DRAWING:
        this.mediator.handleKeyguardDoneDrawing();
        return;
        
        case KeyguardViewMediator.DISMISS:
        // Calls keyguardDone rather than a handle method and always passes true, whatever arg1
        // holds.
        this.mediator.keyguardDone(true);
        return;
        
        case KeyguardViewMediator.SET_HIDDEN:
        // Uses the same nonzero test on arg1 as KEYGUARD_DONE.
        this.mediator.handleSetHidden(msg.arg1 != 0);
        break;
        
        case KeyguardViewMediator.SYSTEM_READY:
        // Only SYSTEM_READY takes the mediator lock here; the other codes call the mediator without it.
        synchronized (this.mediator) {
            this.mediator.doKeyguardLocked();
            break;
        }
        
        default:
            break;
        }
    }
    
    private void __constructor__(KeyguardViewMediator mediator, boolean async) {
        $$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_3$__constructor__(mediator,async);
    }
    
    /**
     * super(async) must come first, so the Handler is built before $$robo$init runs and before the
     * body stores mediator.
     */
    public KeyguardViewMediator$3(KeyguardViewMediator mediator, boolean async) {
        super(async);
        $$robo$init();
        invokeConstructor(this,mediator,async);
    }
    
    /**
     * Forwards the message to invokeHandleMessage without reading it; msg.what is examined only in
     * the private body.
     */
    public void handleMessage(Message message) {
        invokeHandleMessage(this,message);
    }
    
    /**
     * Leaves mediator null, while every case of the message body except the default dereferences
     * it, so mediator must be set before such a message is handled.
     */
    public KeyguardViewMediator$3() {
        $$robo$init();
    }
    
    /**
     * Later calls keep the first non-null value; a null result from the init site is requested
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
     * Read on each message that the switch dispatches.
     */
    KeyguardViewMediator mediator;
    /**
     * Links on first use into slot 0; invokeExact needs the exact (receiver, KeyguardViewMediator,
     * boolean) types of constructorType.
     */
    private static void invokeConstructor(KeyguardViewMediator$3 instance,KeyguardViewMediator mediator,boolean async) {
        // Slot 0 holds the constructor's CallSite or the LinkageError from linking it.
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
        // async must remain a primitive boolean to match Boolean.TYPE in constructorType; a boxed
        // Boolean would fail invokeExact.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance,mediator,async);
        } catch (
        Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }
    
    /**
     * Slot 1 caches InvokeDynamicSupport.bootstrap for the constructor site and the handleMessage
     * site.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
            linked = Linkage$.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()),null);
            } catch (
            ReflectiveOperationException exception) {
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
     * The receiver, then the mediator, then a primitive boolean, returning void.
     */
    private static MethodType constructorType() {
        Class[] parameterTypes = new Class[3];
        parameterTypes[0] = KeyguardViewMediator$3.class;
        parameterTypes[1] = KeyguardViewMediator.class;
        parameterTypes[2] = Boolean.TYPE;
        return MethodType.methodType(Void.TYPE,parameterTypes);
    }
    
    private static MethodHandle constructorHandle() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
            // findSpecial prepends the receiver: constructorBodyType (KeyguardViewMediator, boolean)void
            // becomes (KeyguardViewMediator$3, KeyguardViewMediator, boolean)void, matching
            // constructorType.
            linked = Linkage$.keep(2,MethodHandles.lookup().findSpecial(KeyguardViewMediator$3.class,"$$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_3$__constructor__",constructorBodyType(),KeyguardViewMediator$3.class),null);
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
        Class[] parameterTypes = new Class[2];
        parameterTypes[0] = KeyguardViewMediator.class;
        parameterTypes[1] = Boolean.TYPE;
        return MethodType.methodType(Void.TYPE,parameterTypes);
    }
    
    /**
     * Uses slots 3 and 4. message must keep the static type Message for invokeExact to match
     * handleMessageType.
     */
    private static void invokeHandleMessage(KeyguardViewMediator$3 instance,Message message) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
            linked = Linkage$.keep(3,Linkage$.site(bootstrapHandle(),MethodHandles.lookup(),"handleMessage",handleMessageType(),handleMessageHandle()),null);
            } catch (
            LinkageError exception) {
            linked = Linkage$.keep(3,null,exception);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance,message);
        } catch (
        Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }
    
    /**
     * Must equal handleMessageBodyType with the receiver prepended, or site rejects the
     * bootstrap's target.
     */
    private static MethodType handleMessageType() {
        Class[] parameterTypes = new Class[2];
        parameterTypes[0] = KeyguardViewMediator$3.class;
        parameterTypes[1] = Message.class;
        return MethodType.methodType(Void.TYPE,parameterTypes);
    }
    
    private static MethodHandle handleMessageHandle() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
            linked = Linkage$.keep(4,MethodHandles.lookup().findSpecial(KeyguardViewMediator$3.class,"$$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_3$handleMessage",handleMessageBodyType(),KeyguardViewMediator$3.class),null);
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
    
    private static MethodType handleMessageBodyType() {
        Class[] parameterTypes = new Class[1];
        parameterTypes[0] = Message.class;
        return MethodType.methodType(Void.TYPE,parameterTypes);
    }
    
    /**
     * Uses slot 5 and links through bootstrapInit with no body handle; the target's return value
     * becomes __robo_data__.
     */
    private static Object invokeInitializing(KeyguardViewMediator$3 instance) {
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
    
    /**
     * Receiver in, Object out, matching the cast in invokeInitializing.
     */
    private static MethodType initType() {
        Class[] parameterTypes = new Class[1];
        parameterTypes[0] = KeyguardViewMediator$3.class;
        return MethodType.methodType(Object.class,parameterTypes);
    }
    
    // Lazily linked call sites and method handles, one slot each; a failed link is kept and rethrown.
    private static final class Linkage$ {
        /**
         * Indices 0 to 6 are used above; any added linked method needs a new index and a larger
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
         * Only the first stored entry is kept, so every caller gets the same site or the same
         * error, and a kept error is not retried.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }
        
        /**
         * Rethrows the same kept error on every call after a failed link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        /**
         * Rejects a result that is not a CallSite, or whose target type differs from arguments[2],
         * the requested MethodType.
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
                // which the callers catch as a LinkageError.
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
         * Returns a LinkageError cause directly. Otherwise it maps the three checked reflective
         * types to their Error forms and falls back to IncompatibleClassChangeError.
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
            // The cause is the original's cause when present, and the exception itself otherwise.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        
        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Always throws; the declared return type only lets callers write throw pass(t).
            throw (T) thrown;
        }
    }
    
}
