/*
 * Reacts to keyguard update events for one LockPatternKeyguardView: battery, clock visibility,
 * phone state and user switches stop or hide its biometric unlock, change its system UI visibility
 * bits, or rebuild its screen. Neither the public callbacks nor the one-argument constructor run
 * their logic directly; each calls a static site helper that, on first use, asks Robolectric's
 * InvokeDynamicSupport to bootstrap a CallSite around the matching private $$robo$$ body, then
 * invokes that site's target. Built sites, handles and any linkage failures are cached in the
 * static Linkage.cells array that every instance shares, so bootstrapping happens at most once per
 * slot. Each constructor runs $$robo$init first, so __robo_data__ is set before any body runs.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Listens for update-monitor callbacks and exposes per-instance Robolectric data through
 * ShadowedObject.
 */
public class LockPatternKeyguardView$4 extends KeyguardUpdateMonitorCallback implements ShadowedObject {
    /**
     * Assigned once by $$robo$init from the initializing call site and returned unchanged by
     * $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * The view every handler reads and writes; only the one-argument constructor path assigns it,
     * so after the no-argument constructor it stays null.
     */
    LockPatternKeyguardView keyguardView;

    /**
     * Reached only as the target of the call site built in constructorSite, after $$robo$init has
     * already run.
     */
    private void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_LockPatternKeyguardView_4$__constructor__(LockPatternKeyguardView lockPatternKeyguardView) {
        this.keyguardView = lockPatternKeyguardView;
    }

    /**
     * Acts only when a biometric unlock exists, the plug state differs from the last recorded one
     * and the unlock is not running; e.g. mPluggedIn false, report plugged in, unlock idle: stop,
     * hide, suppress, then mPluggedIn becomes true, and a repeat of the same report changes
     * nothing.
     */
    private final void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_LockPatternKeyguardView_4$onRefreshBatteryInfo(KeyguardUpdateMonitor.BatteryStatus batteryStatus) {
        boolean isPluggedIn = batteryStatus.isPluggedIn();
        // The null check comes first, so isRunning is never called on a missing unlock.
        if (this.keyguardView.mBiometricUnlock != null && this.keyguardView.mPluggedIn != isPluggedIn && !this.keyguardView.mBiometricUnlock.isRunning()) {
            this.keyguardView.mBiometricUnlock.stop();
            this.keyguardView.mBiometricUnlock.hide();
            this.keyguardView.mSuppressBiometricUnlock = true;
        }
        // Recorded after the comparison and even with no biometric unlock, so the next report is
        // compared against the latest state.
        this.keyguardView.mPluggedIn = isPluggedIn;
    }

    /**
     * Rebuilds the view's system UI visibility from its current value, changing only the
     * clock-disable bit.
     */
    private final void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_LockPatternKeyguardView_4$onClockVisibilityChanged() {
        // Clear the clock visibility flag (0x800000), then set it again if the clock is visible.
        int systemUiVisibility = this.keyguardView.getSystemUiVisibility() & ~KeyguardViewMediator.STATUS_BAR_DISABLE_CLOCK;
        // Only that bit is cleared, so every other visibility bit is kept.
        if (this.keyguardView.mUpdateMonitor.isClockVisible()) {
            // For example, if the current value is that flag plus bit 0x1, clearing leaves 0x1 and
            // the flag is added back only when isClockVisible returns true.
            systemUiVisibility |= KeyguardViewMediator.STATUS_BAR_DISABLE_CLOCK;
        }
        // Logs this callback object, not the view, at verbose level.
        Log.v("LockPatternKeyguardView", "Set visibility on " + this + " to " + systemUiVisibility);
        this.keyguardView.setSystemUiVisibility(systemUiVisibility);
    }

    /**
     * Only a phoneState of exactly 1 has any effect; every other value is ignored.
     */
    private final void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_LockPatternKeyguardView_4$onPhoneStateChanged(int phoneState) {
        if (this.keyguardView.mBiometricUnlock != null && phoneState == 1) {
            // Unlike the battery handler, this marks suppression before stopping and does not
            // check isRunning, so a running unlock is stopped too.
            this.keyguardView.mSuppressBiometricUnlock = true;
            this.keyguardView.mBiometricUnlock.stop();
            this.keyguardView.mBiometricUnlock.hide();
        }
    }

    /**
     * Stops the biometric unlock without hiding it, then switches the lock pattern user and
     * rebuilds the screen.
     */
    private final void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_LockPatternKeyguardView_4$onUserSwitched(int userId) {
        if (this.keyguardView.mBiometricUnlock != null) {
            this.keyguardView.mBiometricUnlock.stop();
        }
        this.keyguardView.mLockPatternUtils.setCurrentUser(userId);
        // getInitialMode runs only after setCurrentUser, so it is evaluated with userId already
        // set.
        this.keyguardView.updateScreen(this.keyguardView.getInitialMode(), true);
    }

    /**
     * Forwards straight to the private constructor body, without a call site.
     */
    private void __constructor__(LockPatternKeyguardView lockPatternKeyguardView) {
        $$robo$$com_android_internal_policy_impl_keyguard_obsolete_LockPatternKeyguardView_4$__constructor__(lockPatternKeyguardView);
    }

    /**
     * Data is initialised before constructorSite runs the body that stores the view.
     */
    public LockPatternKeyguardView$4(LockPatternKeyguardView lockPatternKeyguardView) {
        this.$$robo$init();
        constructorSite(this, lockPatternKeyguardView);
    }

    /**
     * Each override only routes through its static site, so the behaviour is whatever target the
     * bootstrap put in that site.
     */
    @Override
    public void onRefreshBatteryInfo(KeyguardUpdateMonitor.BatteryStatus batteryStatus) {
        onRefreshBatteryInfoSite(this, batteryStatus);
    }

    @Override
    public void onClockVisibilityChanged() {
        clockVisibilitySite(this);
    }

    @Override
    public void onPhoneStateChanged(int phoneState) {
        phoneStateSite(this, phoneState);
    }

    @Override
    public void onUserSwitched(int userId) {
        userSwitchedSite(this, userId);
    }

    /**
     * Initialises only the Robolectric data; no view is stored, so the handlers would have no
     * keyguardView to use.
     */
    public LockPatternKeyguardView$4() {
        this.$$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Only the first call assigns; later calls keep the existing object.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initializingSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Reads slot 0 and, if it is empty, bootstraps a site; a LinkageError is cached in the slot,
     * so every later call rethrows the same error from get.
     */
    private static void constructorSite(LockPatternKeyguardView$4 lockPatternKeyguardView$4, LockPatternKeyguardView lockPatternKeyguardView) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // site calls bootstrap(lookup, name, type, handle) and accepts the result only if
                // its target type equals constructorType.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(lockPatternKeyguardView$4, lockPatternKeyguardView);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle, shared by the constructor and all four callback sites;
     * reflective failures become LinkageErrors through failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap(Lookup, String, MethodType, MethodHandle) returning CallSite.
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class});
    }

    private static MethodType constructorType() {
        // The site type puts the receiver first as an explicit parameter, because the site is
        // invoked from a static method.
        return MethodType.methodType(Void.TYPE, new Class[]{LockPatternKeyguardView$4.class, LockPatternKeyguardView.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as caller binds the private body without virtual
                // dispatch and prepends the receiver, giving (LockPatternKeyguardView$4,
                // LockPatternKeyguardView)void to match constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(LockPatternKeyguardView$4.class, "$$robo$$com_android_internal_policy_impl_keyguard_obsolete_LockPatternKeyguardView_4$__constructor__", constructorBodyType(), LockPatternKeyguardView$4.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorBodyType() {
        // Lists only the body's own parameter; findSpecial adds the receiver.
        return MethodType.methodType(Void.TYPE, new Class[]{LockPatternKeyguardView.class});
    }

    /**
     * Uses the same pattern as constructorSite, with slot 3 for the site and slot 4 for its
     * handle.
     */
    private static void onRefreshBatteryInfoSite(LockPatternKeyguardView$4 lockPatternKeyguardView$4, KeyguardUpdateMonitor.BatteryStatus batteryStatus) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onRefreshBatteryInfo", batteryInfoSiteType(), batteryInfoHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(lockPatternKeyguardView$4, batteryStatus);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType batteryInfoSiteType() {
        return MethodType.methodType(Void.TYPE, new Class[]{LockPatternKeyguardView$4.class, KeyguardUpdateMonitor.BatteryStatus.class});
    }

    private static MethodHandle batteryInfoHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(LockPatternKeyguardView$4.class, "$$robo$$com_android_internal_policy_impl_keyguard_obsolete_LockPatternKeyguardView_4$onRefreshBatteryInfo", batteryInfoBodyType(), LockPatternKeyguardView$4.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType batteryInfoBodyType() {
        return MethodType.methodType(Void.TYPE, new Class[]{KeyguardUpdateMonitor.BatteryStatus.class});
    }

    /**
     * Slots 5 and 6 hold the clock site and handle; the site type is the receiver alone.
     */
    private static void clockVisibilitySite(LockPatternKeyguardView$4 lockPatternKeyguardView$4) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onClockVisibilityChanged", clockVisibilitySiteType(), clockVisibilityHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(lockPatternKeyguardView$4);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType clockVisibilitySiteType() {
        return MethodType.methodType(Void.TYPE, new Class[]{LockPatternKeyguardView$4.class});
    }

    private static MethodHandle clockVisibilityHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(LockPatternKeyguardView$4.class, "$$robo$$com_android_internal_policy_impl_keyguard_obsolete_LockPatternKeyguardView_4$onClockVisibilityChanged", clockVisibilityBodyType(), LockPatternKeyguardView$4.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType clockVisibilityBodyType() {
        // No parameters, because onClockVisibilityChanged takes none besides the receiver.
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    /**
     * Slots 7 and 8 hold the phone-state site and handle.
     */
    private static void phoneStateSite(LockPatternKeyguardView$4 lockPatternKeyguardView$4, int phoneState) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onPhoneStateChanged", instanceAndIntSiteType(), phoneStateHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(lockPatternKeyguardView$4, phoneState);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType instanceAndIntSiteType() {
        // Shared by the phone-state and user-switch sites, as both take the receiver plus one int.
        return MethodType.methodType(Void.TYPE, new Class[]{LockPatternKeyguardView$4.class, Integer.TYPE});
    }

    private static MethodHandle phoneStateHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findSpecial(LockPatternKeyguardView$4.class, "$$robo$$com_android_internal_policy_impl_keyguard_obsolete_LockPatternKeyguardView_4$onPhoneStateChanged", intBodyType(), LockPatternKeyguardView$4.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType intBodyType() {
        // Shared by both int-taking bodies; the receiver is added by findSpecial.
        return MethodType.methodType(Void.TYPE, new Class[]{Integer.TYPE});
    }

    /**
     * Slots 9 and 10 hold the user-switch site and handle.
     */
    private static void userSwitchedSite(LockPatternKeyguardView$4 lockPatternKeyguardView$4, int userId) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onUserSwitched", instanceAndIntSiteType(), userSwitchedHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(9, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(lockPatternKeyguardView$4, userId);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle userSwitchedHandle() {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, MethodHandles.lookup().findSpecial(LockPatternKeyguardView$4.class, "$$robo$$com_android_internal_policy_impl_keyguard_obsolete_LockPatternKeyguardView_4$onUserSwitched", intBodyType(), LockPatternKeyguardView$4.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(10, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Bootstraps through bootstrapInit with only lookup, name and type, and no body handle, and
     * returns the object that becomes __robo_data__.
     */
    private static Object initializingSite(LockPatternKeyguardView$4 lockPatternKeyguardView$4) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.site(initializingHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(11, null, error);
            }
        }
        try {
            // The (Object) cast makes the invocation return Object, so invokeExact matches
            // initializingType exactly.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(lockPatternKeyguardView$4);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 12 holds the bootstrapInit handle, used only by the initializing site.
     */
    private static MethodHandle initializingHandle() {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(12, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        // Matches bootstrapInit(Lookup, String, MethodType) returning CallSite.
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class[]{LockPatternKeyguardView$4.class});
    }

    /**
     * Holds either a linked value or the LinkageError that occurred while linking it, never
     * replaced once stored.
     */
    private static final class Linkage {
        /**
         * Thirteen slots, 0 to 12, each fixed to one site, handle or bootstrap handle used by the
         * methods above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static Linkage keep(int cell, Object value, LinkageError linkageError) {
            // compareAndSet installs only into an empty slot, so when two threads link the same
            // slot at once both build a value but both return the first one stored.
            cells.compareAndSet(cell, null, new Linkage(value, linkageError));
            return cells.get(cell);
        }

        Object get() {
            LinkageError linkageError = this.error;
            if (linkageError == null) {
                return this.value;
            }
            // A cached failure is thrown again on every call, so linking is never retried.
            throw linkageError;
        }

        /**
         * Requires the bootstrap to return a CallSite whose target type equals arguments[2], the
         * requested type; Errors pass through unchanged.
         */
        static Object site(MethodHandle methodHandle, Object... arguments) {
            try {
                Object made = methodHandle.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    if (((CallSite) made).getTarget().type().equals(arguments[2])) {
                        return made;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                // The ClassCastException and WrongMethodTypeException thrown above are not Errors,
                // so they also arrive here and are wrapped in BootstrapMethodError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... arguments) {
            try {
                if (methodHandle.type().parameterCount() >= 2) {
                    if (methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                        return MethodHandles.identity((Class) arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
                    }
                    throw new BootstrapMethodError();
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is; otherwise the exception type
         * picks the error, e.g. a causeless NoSuchMethodException becomes a NoSuchMethodError
         * whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            // Used only when none of the specific exception types below match.
            LinkageError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            } else {
                linkageError = incompatibleClassChangeError;
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the original's cause when there is one, otherwise the exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        // Rethrows any throwable without declaring it as checked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The declared return type lets callers write throw Linkage.pass(...), so the compiler
            // sees the throw; the method itself never returns.
            throw (T) thrown;
        }
    }
}
