/*
 * Serves as the service connection for a screenshot request. Once connected, it checks under the
 * window manager's screenshot lock that it is still the current connection. It then sends the
 * service a request carrying status bar and navigation bar visibility, plus a reply Messenger
 * wrapping a PhoneWindowManager$12$1 handler on the manager's handler looper; that handler tears
 * the connection down when the service answers. Construction, onServiceConnected and
 * onServiceDisconnected each forward through call sites linked once by InvokeDynamicSupport.
 * Resolved handles, sites and failures are cached per class in the nested Linkage array of nine
 * cells.
 */
package com.android.internal.policy.impl;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PhoneWindowManager$12 implements ServiceConnection, ShadowedObject {
    /**
     * Per-instance data from the initializing call site, filled once by $$robo$init.
     */
    public Object __robo_data__;
    /**
     * Supplies the screenshot lock, current connection, handler, both bars and the looper;
     * assigned only by the constructor body.
     */
    PhoneWindowManager windowManager;

    /**
     * Links cell 0 on first use from the bootstrap handle in cell 1 and the body handle in cell 2.
     * A LinkageError from any of them is cached in cell 0 and rethrown on each later construction.
     */
    private static void callConstructor(PhoneWindowManager$12 connection, PhoneWindowManager manager) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        // Arguments must match constructorType exactly for invokeExact; exceptions from the body
        // leave unchanged via pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(connection, manager);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 is shared by all three method call sites here; Linkage.failure converts reflective
     * failures before they are cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches the argument order given to Linkage.site: lookup, name, call-site type, target
     * handle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[4];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        parameterTypes[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    /**
     * Receiver first, then the manager; a site whose target type differs from this is rejected by
     * Linkage.site.
     */
    private static MethodType constructorType() {
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = PhoneWindowManager$12.class;
        parameterTypes[1] = PhoneWindowManager.class;
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * findSpecial with this class as caller binds the private body directly. The handle takes the
     * receiver as an extra leading argument, which is why superConstructorType omits it.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(PhoneWindowManager$12.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_12$__constructor__", superConstructorType(), PhoneWindowManager$12.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType superConstructorType() {
        return MethodType.methodType(Void.TYPE, PhoneWindowManager.class);
    }

    private void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_12$__constructor__(PhoneWindowManager phoneWindowManager) {
        this.windowManager = phoneWindowManager;
    }

    private void __constructor__(PhoneWindowManager phoneWindowManager) {
        $$robo$$com_android_internal_policy_impl_PhoneWindowManager_12$__constructor__(phoneWindowManager);
    }

    /**
     * Same scheme as callConstructor, with cell 3 for the site and cell 4 for the body handle.
     */
    private static void callOnServiceConnected(PhoneWindowManager$12 connection, ComponentName componentName, IBinder iBinder) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onServiceConnected", onServiceConnectedType(), onServiceConnectedHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(connection, componentName, iBinder);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onServiceConnectedType() {
        return MethodType.methodType(Void.TYPE, PhoneWindowManager$12.class, ComponentName.class, IBinder.class);
    }

    private static MethodHandle onServiceConnectedHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(PhoneWindowManager$12.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_12$onServiceConnected", superOnServiceConnectedType(), PhoneWindowManager$12.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType superOnServiceConnectedType() {
        return MethodType.methodType(Void.TYPE, ComponentName.class, IBinder.class);
    }

    /**
     * The identity check drops callbacks from a connection the manager has already replaced or
     * cleared, so only the current request gets a message.
     */
    private final void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_12$onServiceConnected(ComponentName name, IBinder service) {
        synchronized (this.windowManager.mScreenshotLock) {
            if (this.windowManager.mScreenshotConnection != this) {
                return;
            }
            Messenger messenger = new Messenger(service);
            // what is 1 and no target Handler is given; the message travels only through
            // messenger.send.
            Message msg = Message.obtain(null, 1);
            final ServiceConnection myConn = this;
            // The reply handler runs on mHandler's looper and holds this connection as myConn.
            // When the service answers, it can confirm the connection is still current before
            // unbinding.
            Handler h = new PhoneWindowManager$12$1(this, this.windowManager.mHandler.getLooper(), myConn);
            msg.replyTo = new Messenger(h);
            // Both flags default to 0 and become 1 only for a bar that exists and is visible.
            // Example: status bar present and visible, navigation bar null gives arg1 = 1, arg2 =
            // 0.
            msg.arg2 = 0;
            msg.arg1 = 0;
            if (this.windowManager.mStatusBar != null && this.windowManager.mStatusBar.isVisibleLw()) {
                msg.arg1 = 1;
            }
            if (this.windowManager.mNavigationBar != null && this.windowManager.mNavigationBar.isVisibleLw()) {
                msg.arg2 = 1;
            }
            // The send happens while the lock is still held, so the current-connection check and
            // the send cannot interleave with the reply handler's cleanup, which takes the same
            // lock.
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Cells 5 and 6 hold the site and the body handle.
     */
    private static void callOnServiceDisconnected(PhoneWindowManager$12 connection, ComponentName componentName) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onServiceDisconnected", onServiceDisconnectedType(), onServiceDisconnectedHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(connection, componentName);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onServiceDisconnectedType() {
        return MethodType.methodType(Void.TYPE, PhoneWindowManager$12.class, ComponentName.class);
    }

    private static MethodHandle onServiceDisconnectedHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(PhoneWindowManager$12.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_12$onServiceDisconnected", superOnServiceDisconnectedType(), PhoneWindowManager$12.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType superOnServiceDisconnectedType() {
        return MethodType.methodType(Void.TYPE, ComponentName.class);
    }

    /**
     * Takes no action; mScreenshotConnection and mScreenshotTimeout are left as they are.
     */
    private final void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_12$onServiceDisconnected(ComponentName name) {
    }

    /**
     * Per-instance data is set before the constructor body stores the manager through the call
     * site.
     */
    public PhoneWindowManager$12(PhoneWindowManager phoneWindowManager) {
        $$robo$init();
        callConstructor(this, phoneWindowManager);
    }

    @Override
    public void onServiceConnected(ComponentName component, IBinder service) {
        callOnServiceConnected(this, component, service);
    }

    @Override
    public void onServiceDisconnected(ComponentName component) {
        callOnServiceDisconnected(this, component);
    }

    /**
     * Only sets up per-instance data. windowManager stays null, yet the onServiceConnected body
     * reads it at once.
     */
    public PhoneWindowManager$12() {
        $$robo$init();
    }

    /**
     * The null check keeps initialization to a single call per instance.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 7 holds the initializing site and cell 8 the bootstrapInit handle. No target handle is
     * passed, so bootstrapInit gets only lookup, name and type.
     */
    private static Object callInitializing(PhoneWindowManager$12 connection) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(connection);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameterTypes = new Class<?>[3];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, PhoneWindowManager$12.class);
    }

    /**
     * Nine cells, one per lookup in this class (indices 0 to 8). keep stores only into an empty
     * cell and returns what is there, so concurrent first calls all use the same winner.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new Linkage(value, error));
            return cells.get(idx);
        }

        /**
         * A stored error is thrown again, the same instance each time, so a failed link is never
         * retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arg[2] is the expected call-site type. A non-CallSite result or a mismatched target type
         * becomes ClassCastException or WrongMethodTypeException, which the Throwable catch wraps
         * in BootstrapMethodError. Errors, including those raised by the bootstrap, pass through.
         */
        static Object site(MethodHandle bootstrap, Object... arg) {
            try {
                Object ret = bootstrap.invokeWithArguments(arg);
                if (ret instanceof CallSite) {
                    if (((CallSite) ret).getTarget().type().equals(arg[2])) {
                        return ret;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Rejects a bootstrap that takes fewer than two parameters or whose first is not Lookup.
         * The result is adapted to the class in arg[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... arg) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arg[2]).invoke(bootstrap.invokeWithArguments(arg));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Example: an IllegalAccessException without a cause becomes an IllegalAccessError caused
         * by it. A NoSuchFieldException whose cause is a LinkageError returns that cause
         * unchanged.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError cfe = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                cfe = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                cfe = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                cfe = new NoSuchFieldError(e.getMessage());
            }
            cfe.initCause(e.getCause() == null ? e : e.getCause());
            return cfe;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // Because the cast is unchecked, the throwable is thrown exactly as received. The
            // declared RuntimeException return only serves callers writing throw pass(e).
            throw (T) e;
        }
    }
}
