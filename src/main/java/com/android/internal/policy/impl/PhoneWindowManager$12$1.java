/*
 * Handles the reply to a screenshot request. When any message arrives, it checks under the owning
 * window manager's screenshot lock whether the connection that made the request is still the
 * current one, and if so it unbinds it, clears it and cancels the pending timeout. The constructor
 * and handleMessage do not run their bodies directly. Each forwards to a call site that
 * InvokeDynamicSupport.bootstrap builds once from a handle to a private body method, and each
 * instance first gets per-object data from InvokeDynamicSupport.bootstrapInit. The nested Linkage
 * class caches every resolved handle, call site or link failure in a shared atomic array, so each
 * lookup happens once per class.
 */
package com.android.internal.policy.impl;

import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PhoneWindowManager$12$1 extends Handler implements ShadowedObject {
    /**
     * Per-instance data returned by the initializing call site; set once by $$robo$init and
     * returned by $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Compared by identity with the manager's current screenshot connection to decide whether a
     * reply still applies.
     */
    ServiceConnection myConn;
    PhoneWindowManager$12 owner;

    /**
     * Links cell 0 on first use by calling bootstrap with this class's lookup, the name
     * __constructor__, the call-site type and the private body handle. A LinkageError from any
     * step, including one already cached for the bootstrap handle, is stored in cell 0, so every
     * later construction fails the same way without retrying.
     */
    private static void callConstructor(PhoneWindowManager$12$1 handler, PhoneWindowManager$12 connection, Looper looper, ServiceConnection myConnection) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the static argument types to match constructorType exactly; any
        // throwable from the body is rethrown unchanged through pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(handler, connection, looper, myConnection);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the static bootstrap method shared by the constructor and handleMessage sites;
     * reflective lookup failures become the matching LinkageError before caching.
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
     * Order must match the arguments Linkage.site passes: lookup, name, call-site type, target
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
     * The receiver comes first, so this has one more parameter than superConstructorType;
     * Linkage.site rejects a site whose target type differs from it.
     */
    private static MethodType constructorType() {
        Class<?>[] parameterTypes = new Class<?>[4];
        parameterTypes[0] = PhoneWindowManager$12$1.class;
        parameterTypes[1] = PhoneWindowManager$12.class;
        parameterTypes[2] = Looper.class;
        parameterTypes[3] = ServiceConnection.class;
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * findSpecial with this class as caller binds the private body without virtual dispatch; the
     * handle takes the receiver as a leading argument.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(PhoneWindowManager$12$1.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_12_1$__constructor__", superConstructorType(), PhoneWindowManager$12$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType superConstructorType() {
        Class<?>[] parameterTypes = new Class<?>[3];
        parameterTypes[0] = PhoneWindowManager$12.class;
        parameterTypes[1] = Looper.class;
        parameterTypes[2] = ServiceConnection.class;
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * The looper is not kept; it already reached Handler through super(looper).
     */
    private void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_12_1$__constructor__(PhoneWindowManager$12 connection, Looper looper, ServiceConnection myConnection) {
        this.owner = connection;
        this.myConn = myConnection;
    }

    private void __constructor__(PhoneWindowManager$12 connection, Looper looper, ServiceConnection myConnection) {
        $$robo$$com_android_internal_policy_impl_PhoneWindowManager_12_1$__constructor__(connection, looper, myConnection);
    }

    /**
     * Same scheme as callConstructor, with cell 3 for the site and cell 4 for the body handle.
     */
    private static void callHandleMessage(PhoneWindowManager$12$1 handler, Message message) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "handleMessage", handleMessageType(), handleMessageHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(handler, message);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType handleMessageType() {
        return MethodType.methodType(Void.TYPE, PhoneWindowManager$12$1.class, Message.class);
    }

    private static MethodHandle handleMessageHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(PhoneWindowManager$12$1.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_12_1$handleMessage", superHandleMessageType(), PhoneWindowManager$12$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType superHandleMessageType() {
        return MethodType.methodType(Void.TYPE, Message.class);
    }

    /**
     * The message contents are ignored. The identity check makes late replies harmless: if the
     * manager has moved to another connection or already cleared it to null, nothing is unbound.
     * Unbinding, clearing and removing the timeout all happen under mScreenshotLock.
     */
    private final void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_12_1$handleMessage(Message message) {
        synchronized (this.owner.windowManager.mScreenshotLock) {
            if (this.owner.windowManager.mScreenshotConnection == this.myConn) {
                this.owner.windowManager.mContext.unbindService(this.owner.windowManager.mScreenshotConnection);
                this.owner.windowManager.mScreenshotConnection = null;
                this.owner.windowManager.mHandler.removeCallbacks(this.owner.windowManager.mScreenshotTimeout);
            }
        }
    }

    /**
     * Per-instance data is set up before the constructor body is dispatched.
     */
    public PhoneWindowManager$12$1(PhoneWindowManager$12 connection, Looper looper, ServiceConnection myConnection) {
        super(looper);
        $$robo$init();
        callConstructor(this, connection, looper, myConnection);
    }

    @Override
    public void handleMessage(Message message) {
        callHandleMessage(this, message);
    }

    /**
     * owner and myConn stay null here, and the handleMessage body dereferences owner.
     */
    public PhoneWindowManager$12$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Skips the call once data is set, so repeated calls do not reinitialize.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cells 5 and 6. No target handle is passed, so bootstrapInit receives only lookup, name and
     * type.
     */
    private static Object callInitializing(PhoneWindowManager$12$1 handler) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(handler);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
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
        return MethodType.methodType(Object.class, PhoneWindowManager$12$1.class);
    }

    /**
     * Each of the seven cells is written at most once. keep's compareAndSet lets the first value
     * win, and every caller returns whatever is stored, so racing threads share one handle or one
     * error.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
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
         * A cached failure is rethrown as the same LinkageError instance on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arg is (lookup, name, type[, target]), so arg[2] is the expected MethodType. A
         * non-CallSite result or a mismatched target type raises ClassCastException or
         * WrongMethodTypeException. The second catch wraps these in BootstrapMethodError, while
         * Errors pass through unwrapped.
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
         * Requires a bootstrap taking at least two parameters with Lookup first. The result is
         * passed through an identity handle for the class in arg[2], which adapts it to that type
         * or fails.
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
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError caused by
         * that exception. One whose cause is already a LinkageError yields that cause itself, and
         * any other case falls back to IncompatibleClassChangeError.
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
            // The cast to T is unchecked, so the throwable escapes as is. The RuntimeException
            // return type only lets callers write throw pass(e) so flow analysis sees the branch
            // end.
            throw (T) e;
        }
    }
}
