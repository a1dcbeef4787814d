/*
 * Receives keyguard update callbacks and turns them into actions on one KeyguardViewMediator. User
 * switch and removal go to its mLockPatternUtils; phone and SIM changes choose between
 * doKeyguardLocked and resetStateLocked while holding the mediator's monitor; clock visibility and
 * provisioning call the status bar and broadcast paths. Each public callback reaches its private
 * body only through a static invoke method, which on first use links a CallSite from
 * InvokeDynamicSupport.bootstrap, given a findSpecial handle to that body, and then calls the
 * site's target. The linked sites and handles, and any LinkageError met while linking them, sit in
 * the 17 fixed slots of Linkage$.cells, which every instance shares.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

import android.os.UserHandle;

import com.android.internal.telephony.IccCardConstants;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class KeyguardViewMediator$1 extends KeyguardUpdateMonitorCallback implements ShadowedObject {
    /**
     * Only stores the mediator. Every other body reads mediator fields through this reference, so
     * this must run before any callback does.
     */
    private void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_1$__constructor__(KeyguardViewMediator mediator) {
        this.mediator = mediator;
    }
    
    /**
     * setCurrentUser runs before the mediator's monitor is taken and outside it. Only
     * resetStateLocked runs while holding the monitor, so the reset always comes after the user
     * change.
     */
    private final void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_1$onUserSwitched(int userId) {
        this.mediator.mLockPatternUtils.setCurrentUser(userId);
        synchronized (this.mediator) {
            this.mediator.resetStateLocked();
        }
    }
    
    /**
     * Only forwards the removed id to mLockPatternUtils. No lock is taken and the keyguard state
     * is not reset.
     */
    private final void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_1$onUserRemoved(int userId) {
        this.mediator.mLockPatternUtils.removeUser(userId);
    }
    
    /**
     * All three conditions must hold. With mExternallyEnabled false nothing happens, even for
     * phoneState 0 with the screen off.
     */
    private final void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_1$onPhoneStateChanged(int phoneState) {
        // The fields are read under the same mediator monitor that the SIM callback, the broadcast
        // receiver and the message handler take, so the test and doKeyguardLocked run as one step.
        synchronized (this.mediator) {
            // call ended (idle) while the screen is off: make sure the keyguard is showing
            if (0 == phoneState && !this.mediator.mScreenOn && this.mediator.mExternallyEnabled) {
                this.mediator.doKeyguardLocked();
            }
        }
    }
    
    /**
     * Calls adjustStatusBarLocked directly on the callback's thread; there is no synchronized
     * block here.
     */
    private final void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_1$onClockVisibilityChanged() {
        this.mediator.adjustStatusBarLocked();
    }
    
    /**
     * Sends the mediator's stored mUserPresentIntent to all users through UserHandle.ALL each time
     * this fires, with no lock and no check first.
     */
    private final void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_1$onDeviceProvisioned() {
        this.mediator.mContext.sendBroadcastAsUser(this.mediator.mUserPresentIntent, UserHandle.ALL);
    }
    
    /**
     * The case chosen is the number that KeyguardViewMediator$4's switch map holds for simState's
     * ordinal, not the ordinal itself. A null simState throws NullPointerException at ordinal()
     * before any lock is taken, and a map entry that matches no case falls to default and does
     * nothing.
     */
    private final void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_1$onSimStateChanged(final IccCardConstants.State simState) {
        switch (KeyguardViewMediator$4.$SwitchMap$com$android$internal$telephony$IccCardConstants$State[simState.ordinal()]) {
        // Cases 1 and 2 act only while isDeviceProvisioned is false; once it returns true these
        // states do nothing.
        case 1:
        case 2:
        synchronized (this.mediator) {
            if (!this.mediator.mUpdateMonitor.isDeviceProvisioned()) {
                // Calls doKeyguardLocked when isShowing is false and resetStateLocked when it is
                // true. The later cases reuse this same choice.
                if (!this.mediator.isShowing()) {
                    this.mediator.doKeyguardLocked();
                } else {
                    this.mediator.resetStateLocked();
                }
            }
            // A break inside the synchronized block releases the monitor as it leaves the block
            // and then leaves the switch.
            break;
        }
        
        // Cases 3 and 4 make the same show-or-reset choice as 1 and 2, but without the
        // provisioning check.
        case 3:
        case 4:
        synchronized (this.mediator) {
            if (!this.mediator.isShowing()) {
                this.mediator.doKeyguardLocked();
            } else {
                this.mediator.resetStateLocked();
            }
            break;
        }
        
        // Case 5 has its own label and block but runs exactly the logic of cases 3 and 4.
        case 5:
        synchronized (this.mediator) {
            if (!this.mediator.isShowing()) {
                this.mediator.doKeyguardLocked();
            } else {
                this.mediator.resetStateLocked();
            }
            break;
        }
        
        // Case 6 only resets a keyguard that is already showing and never calls doKeyguardLocked,
        // so a hidden keyguard stays hidden.
        case 6:
        synchronized (this.mediator) {
            if (this.mediator.isShowing()) {
                this.mediator.resetStateLocked();
            }
            break;
        }
        
        default:
            break;
        }
    }
    
    private void __constructor__(KeyguardViewMediator mediator) {
        $$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_1$__constructor__(mediator);
    }
    
    /**
     * Runs $$robo$init first, so __robo_data__ is set before the constructor body runs. The body
     * is reached through invokeConstructor rather than by assigning mediator here.
     */
    public KeyguardViewMediator$1(KeyguardViewMediator mediator) {
        $$robo$init();
        invokeConstructor(this,mediator);
    }
    
    /**
     * Each public callback only hands the receiver and its arguments to a static invoke method.
     * The private body runs only if the linked call site's target calls it.
     */
    public void onUserSwitched(int userId) {
        invokeOnUserSwitched(this,userId);
    }
    
    public void onUserRemoved(int userId) {
        invokeOnUserRemoved(this,userId);
    }
    
    /**
     * Package-private, unlike the other callbacks, so only code in this package can call it
     * directly.
     */
    void onPhoneStateChanged(int phoneState) {
        invokeOnPhoneStateChanged(this,phoneState);
    }
    
    public void onClockVisibilityChanged() {
        invokeOnClockVisibilityChanged(this);
    }
    
    public void onDeviceProvisioned() {
        invokeOnDeviceProvisioned(this);
    }
    
    public void onSimStateChanged(IccCardConstants.State simState) {
        invokeOnSimStateChanged(this,simState);
    }
    
    /**
     * Sets __robo_data__ but never mediator, which stays null. Every callback body dereferences
     * mediator, so an instance built here needs mediator assigned before any callback runs.
     */
    public KeyguardViewMediator$1() {
        $$robo$init();
    }
    
    /**
     * The null check keeps the first non-null value on later calls. If the init site returns null,
     * the next call invokes it again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }
    
    public Object $$robo$getData() {
        return __robo_data__;
    }
    
    /**
     * Holds whatever the init call site returned for this instance. It has no initializer, so
     * nothing overwrites the value set during construction.
     */
    public Object __robo_data__;
    /**
     * Set only by the private constructor body and read by every callback body.
     */
    KeyguardViewMediator mediator;
    /**
     * Links on first use into cells slot 0, then calls the target with invokeExact, whose argument
     * types must match constructorType exactly.
     */
    private static void invokeConstructor(KeyguardViewMediator$1 instance,KeyguardViewMediator mediator) {
        // Slot 0 holds either the linked CallSite or the LinkageError from linking it. A null slot
        // means no call has linked it yet.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
            // Bootstrap arguments are lookup, name, call site type and body handle; site() checks
            // the resulting target type against constructorType.
            linked = Linkage$.keep(0,Linkage$.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle()),null);
            } catch (
            LinkageError exception) {
            // site turns any non-Error throwable into BootstrapMethodError, a LinkageError, so a
            // bootstrap failure lands here and is kept. Any other Error escapes without being
            // stored, and the next call tries to link again.
            linked = Linkage$.keep(0,null,exception);
            }
        }
        // linked.get() sits inside the try, so a kept LinkageError reaches pass like any throwable
        // from the body. pass rethrows it unwrapped, so checked exceptions keep their original
        // type.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance,mediator);
        } catch (
        Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }
    
    /**
     * Looks up the static InvokeDynamicSupport.bootstrap once and caches it in slot 1. Every
     * non-init call site in this class shares that slot.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
            linked = Linkage$.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()),null);
            } catch (
            ReflectiveOperationException exception) {
            // findStatic reports a missing method or a lack of access as a
            // ReflectiveOperationException. failure turns it into the matching LinkageError so the
            // slot can keep it like any other link error.
            linked = Linkage$.keep(1,null,Linkage$.failure(exception));
            } catch (
            LinkageError exception) {
            linked = Linkage$.keep(1,null,exception);
            }
        }
        // After a failed lookup this throws the kept error on every call. Callers that are linking
        // a site catch it as a LinkageError and store it in their own slot too.
        return (MethodHandle) linked.get();
    }
    
    /**
     * Lookup, name, call site type and body handle, in the same order that the invoke methods pass
     * them to site.
     */
    private static MethodType bootstrapType() {
        Class[] parameterTypes = new Class[4];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        parameterTypes[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class,parameterTypes);
    }
    
    /**
     * The receiver comes first, then the mediator, returning void; site compares the bootstrap's
     * target against this type.
     */
    private static MethodType constructorType() {
        Class[] parameterTypes = new Class[2];
        parameterTypes[0] = KeyguardViewMediator$1.class;
        parameterTypes[1] = KeyguardViewMediator.class;
        return MethodType.methodType(Void.TYPE,parameterTypes);
    }
    
    private static MethodHandle constructorHandle() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
            // findSpecial with this class as caller binds exactly this private body with no
            // virtual dispatch and prepends the receiver: constructorBodyType (KeyguardViewMediator)void
            // becomes (KeyguardViewMediator$1, KeyguardViewMediator)void, matching constructorType.
            linked = Linkage$.keep(2,MethodHandles.lookup().findSpecial(KeyguardViewMediator$1.class,"$$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_1$__constructor__",constructorBodyType(),KeyguardViewMediator$1.class),null);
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
     * Same link-then-call pattern as invokeConstructor. It uses slot 3 for the call site and,
     * through onUserSwitchedHandle, slot 4 for the body handle.
     */
    private static void invokeOnUserSwitched(KeyguardViewMediator$1 instance,int userId) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
            linked = Linkage$.keep(3,Linkage$.site(bootstrapHandle(),MethodHandles.lookup(),"onUserSwitched",intArgType(),onUserSwitchedHandle()),null);
            } catch (
            LinkageError exception) {
            linked = Linkage$.keep(3,null,exception);
            }
        }
        // userId must stay a primitive int here. Boxing it would change the call type away from
        // intArgType, and invokeExact would throw WrongMethodTypeException.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance,userId);
        } catch (
        Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }
    
    /**
     * The shared call type (receiver, int)void for onUserSwitched, onUserRemoved and
     * onPhoneStateChanged. Editing it changes all three sites and the check that site makes on
     * each.
     */
    private static MethodType intArgType() {
        Class[] parameterTypes = new Class[2];
        parameterTypes[0] = KeyguardViewMediator$1.class;
        parameterTypes[1] = Integer.TYPE;
        return MethodType.methodType(Void.TYPE,parameterTypes);
    }
    
    /**
     * findSpecial binds this class's private onUserSwitched body with no override lookup. If the
     * method is missing, NoSuchMethodException comes back through failure as a NoSuchMethodError.
     */
    private static MethodHandle onUserSwitchedHandle() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
            linked = Linkage$.keep(4,MethodHandles.lookup().findSpecial(KeyguardViewMediator$1.class,"$$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_1$onUserSwitched",intArgBodyType(),KeyguardViewMediator$1.class),null);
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
     * Receiver-less form of intArgType; findSpecial adds the receiver back.
     */
    private static MethodType intArgBodyType() {
        Class[] parameterTypes = new Class[1];
        parameterTypes[0] = Integer.TYPE;
        return MethodType.methodType(Void.TYPE,parameterTypes);
    }
    
    /**
     * Uses slots 5 and 6 and reuses intArgType and intArgBodyType, because onUserRemoved has the
     * same int signature.
     */
    private static void invokeOnUserRemoved(KeyguardViewMediator$1 instance,int userId) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
            linked = Linkage$.keep(5,Linkage$.site(bootstrapHandle(),MethodHandles.lookup(),"onUserRemoved",intArgType(),onUserRemovedHandle()),null);
            } catch (
            LinkageError exception) {
            linked = Linkage$.keep(5,null,exception);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance,userId);
        } catch (
        Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }
    
    private static MethodHandle onUserRemovedHandle() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
            linked = Linkage$.keep(6,MethodHandles.lookup().findSpecial(KeyguardViewMediator$1.class,"$$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_1$onUserRemoved",intArgBodyType(),KeyguardViewMediator$1.class),null);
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
    
    /**
     * Uses slots 7 and 8. phoneState goes through as a raw int, so any value reaches the body,
     * where only 0 can trigger doKeyguardLocked.
     */
    private static void invokeOnPhoneStateChanged(KeyguardViewMediator$1 instance,int phoneState) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
            linked = Linkage$.keep(7,Linkage$.site(bootstrapHandle(),MethodHandles.lookup(),"onPhoneStateChanged",intArgType(),onPhoneStateChangedHandle()),null);
            } catch (
            LinkageError exception) {
            linked = Linkage$.keep(7,null,exception);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance,phoneState);
        } catch (
        Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }
    
    private static MethodHandle onPhoneStateChangedHandle() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
            linked = Linkage$.keep(8,MethodHandles.lookup().findSpecial(KeyguardViewMediator$1.class,"$$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_1$onPhoneStateChanged",intArgBodyType(),KeyguardViewMediator$1.class),null);
            } catch (
            ReflectiveOperationException exception) {
            linked = Linkage$.keep(8,null,Linkage$.failure(exception));
            } catch (
            LinkageError exception) {
            linked = Linkage$.keep(8,null,exception);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    /**
     * Uses slots 9 and 10; the target takes the receiver alone.
     */
    private static void invokeOnClockVisibilityChanged(KeyguardViewMediator$1 instance) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
            linked = Linkage$.keep(9,Linkage$.site(bootstrapHandle(),MethodHandles.lookup(),"onClockVisibilityChanged",voidNoArgsType(),onClockVisibilityChangedHandle()),null);
            } catch (
            LinkageError exception) {
            linked = Linkage$.keep(9,null,exception);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance);
        } catch (
        Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }
    
    /**
     * Shared by onClockVisibilityChanged and onDeviceProvisioned: the receiver alone, returning
     * void.
     */
    private static MethodType voidNoArgsType() {
        Class[] parameterTypes = new Class[1];
        parameterTypes[0] = KeyguardViewMediator$1.class;
        return MethodType.methodType(Void.TYPE,parameterTypes);
    }
    
    private static MethodHandle onClockVisibilityChangedHandle() {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
            linked = Linkage$.keep(10,MethodHandles.lookup().findSpecial(KeyguardViewMediator$1.class,"$$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_1$onClockVisibilityChanged",voidNoArgsBodyType(),KeyguardViewMediator$1.class),null);
            } catch (
            ReflectiveOperationException exception) {
            linked = Linkage$.keep(10,null,Linkage$.failure(exception));
            } catch (
            LinkageError exception) {
            linked = Linkage$.keep(10,null,exception);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    /**
     * No parameters; findSpecial adds the receiver, giving voidNoArgsType.
     */
    private static MethodType voidNoArgsBodyType() {
        Class[] parameterTypes = new Class[0];
        return MethodType.methodType(Void.TYPE,parameterTypes);
    }
    
    /**
     * Uses slots 11 and 12, with the same type pair as onClockVisibilityChanged.
     */
    private static void invokeOnDeviceProvisioned(KeyguardViewMediator$1 instance) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
            linked = Linkage$.keep(11,Linkage$.site(bootstrapHandle(),MethodHandles.lookup(),"onDeviceProvisioned",voidNoArgsType(),onDeviceProvisionedHandle()),null);
            } catch (
            LinkageError exception) {
            linked = Linkage$.keep(11,null,exception);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance);
        } catch (
        Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }
    
    private static MethodHandle onDeviceProvisionedHandle() {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
            linked = Linkage$.keep(12,MethodHandles.lookup().findSpecial(KeyguardViewMediator$1.class,"$$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_1$onDeviceProvisioned",voidNoArgsBodyType(),KeyguardViewMediator$1.class),null);
            } catch (
            ReflectiveOperationException exception) {
            linked = Linkage$.keep(12,null,Linkage$.failure(exception));
            } catch (
            LinkageError exception) {
            linked = Linkage$.keep(12,null,exception);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    /**
     * Uses slots 13 and 14, with its own type pair because its argument is an
     * IccCardConstants.State.
     */
    private static void invokeOnSimStateChanged(KeyguardViewMediator$1 instance,IccCardConstants.State simState) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
            linked = Linkage$.keep(13,Linkage$.site(bootstrapHandle(),MethodHandles.lookup(),"onSimStateChanged",onSimStateChangedType(),onSimStateChangedHandle()),null);
            } catch (
            LinkageError exception) {
            linked = Linkage$.keep(13,null,exception);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance,simState);
        } catch (
        Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }
    
    private static MethodType onSimStateChangedType() {
        Class[] parameterTypes = new Class[2];
        parameterTypes[0] = KeyguardViewMediator$1.class;
        parameterTypes[1] = IccCardConstants.State.class;
        return MethodType.methodType(Void.TYPE,parameterTypes);
    }
    
    private static MethodHandle onSimStateChangedHandle() {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
            linked = Linkage$.keep(14,MethodHandles.lookup().findSpecial(KeyguardViewMediator$1.class,"$$robo$$com_android_internal_policy_impl_keyguard_obsolete_KeyguardViewMediator_1$onSimStateChanged",onSimStateChangedBodyType(),KeyguardViewMediator$1.class),null);
            } catch (
            ReflectiveOperationException exception) {
            linked = Linkage$.keep(14,null,Linkage$.failure(exception));
            } catch (
            LinkageError exception) {
            linked = Linkage$.keep(14,null,exception);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType onSimStateChangedBodyType() {
        Class[] parameterTypes = new Class[1];
        parameterTypes[0] = IccCardConstants.State.class;
        return MethodType.methodType(Void.TYPE,parameterTypes);
    }
    
    /**
     * Uses slot 15 and links through bootstrapInit with only lookup, name and initType, so no body
     * handle is given. Whatever the target returns becomes __robo_data__.
     */
    private static Object invokeInitializing(KeyguardViewMediator$1 instance) {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
            linked = Linkage$.keep(15,Linkage$.site(initBootstrapHandle(),MethodHandles.lookup(),"initializing",initType()),null);
            } catch (
            LinkageError exception) {
            linked = Linkage$.keep(15,null,exception);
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
     * Caches InvokeDynamicSupport.bootstrapInit in slot 16, the last index of the 17-slot array.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
            linked = Linkage$.keep(16,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",initBootstrapType()),null);
            } catch (
            ReflectiveOperationException exception) {
            linked = Linkage$.keep(16,null,Linkage$.failure(exception));
            } catch (
            LinkageError exception) {
            linked = Linkage$.keep(16,null,exception);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    /**
     * Has one parameter fewer than bootstrapType, matching the three arguments that
     * invokeInitializing passes to site.
     */
    private static MethodType initBootstrapType() {
        Class[] parameterTypes = new Class[3];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        return MethodType.methodType(CallSite.class,parameterTypes);
    }
    
    /**
     * Takes the receiver and returns Object; it is the only call type in this class that returns a
     * value.
     */
    private static MethodType initType() {
        Class[] parameterTypes = new Class[1];
        parameterTypes[0] = KeyguardViewMediator$1.class;
        return MethodType.methodType(Object.class,parameterTypes);
    }
    
    // Lazily linked call sites and method handles, one slot each; a failed link is kept and rethrown.
    private static final class Linkage$ {
        /**
         * Holds one slot per cached item, with indices 0 to 16 in use above. A newly linked method
         * needs its own index and a larger array; an index outside 0 to 16 makes get throw
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(17);
        /**
         * Only one of value and error is used. keep is called with a null error after a success
         * and with a null value after a failure.
         */
        final Object value;
        final LinkageError error;
        
        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet from null lets the first stored result win. A thread that loses the race
         * returns the winner's entry, so all callers see the same site or the same error, and a
         * kept error is never replaced or retried.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }
        
        /**
         * Throws the same kept error instance each time, so a failed link fails the same way on
         * every later call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        /**
         * The arguments are lookup, name, type and, for body sites, the handle, so arguments[2] is
         * the expected MethodType. A result that is not a CallSite, or whose target type differs,
         * is rejected before it can be cached.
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
                // Errors pass through unchanged, so a LinkageError from the bootstrap reaches the
                // caller's catch and is kept. Checked and runtime exceptions are wrapped in
                // BootstrapMethodError instead.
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
         * A cause that is already a LinkageError is returned as is. Otherwise the error starts as
         * IncompatibleClassChangeError and is replaced for the three exception types below, which
         * never overlap; for example, a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError with the same message.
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
            // The cause is the exception's own cause when it has one, and otherwise the exception
            // itself, so the root failure stays reachable.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        
        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The RuntimeException return type only lets callers write throw pass(t) so the
            // compiler sees the branch end. The method always throws and never returns.
            throw (T) thrown;
        }
    }
    
}
