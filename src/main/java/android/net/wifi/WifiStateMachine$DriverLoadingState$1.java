/*
 * A Runnable built from a DriverLoadingState and a Message. When run, it holds the state machine's
 * wake lock while WifiNative.loadDriver runs and reports the result with CMD_LOAD_DRIVER_SUCCESS
 * or CMD_LOAD_DRIVER_FAILURE. The message's arg1 chooses whether the Wi-Fi state or the access
 * point state is set before the load and on failure. Construction and run enter their private
 * $$robo$$ bodies only through call sites from InvokeDynamicSupport.bootstrap, linked once into
 * seven static Linkage cells, and each constructor runs $$robo$init first to set __robo_data__.
 */
package android.net.wifi;

import android.os.Message;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class WifiStateMachine$DriverLoadingState$1 implements Runnable, ShadowedObject {
    /**
     * Its stateMachine field gives the task the wake lock and the setters it uses; it is set only
     * by the constructor body.
     */
    WifiStateMachine.DriverLoadingState driverLoadingState;
    /**
     * Only arg1 is read, once before the load and once after a failure.
     */
    Message message;

    /**
     * Run through the cell 0 call site, with the task supplied as the handle's first argument.
     */
    private void $$robo$$android_net_wifi_WifiStateMachine_DriverLoadingState_1$__constructor__(WifiStateMachine.DriverLoadingState state, Message message) {
        driverLoadingState = state;
        this.message = message;
    }

    private final void $$robo$$android_net_wifi_WifiStateMachine_DriverLoadingState_1$run() {
        // The wake lock is held from before the state change until after the result message is
        // sent.
        driverLoadingState.stateMachine.mWakeLock.acquire();
        int request = message.arg1;
        // An arg1 of 2 sets the Wi-Fi state to 2 and an arg1 of 12 sets the access point state to
        // 12 before loading. Any other value changes neither state.
        if (request == 2) {
            driverLoadingState.stateMachine.setWifiState(2);
        } else if (request == 12) {
            driverLoadingState.stateMachine.setWifiApState(12);
        }
        // On success only CMD_LOAD_DRIVER_SUCCESS is sent. The state set above is left for the
        // receiver of that message to advance.
        if (WifiNative.loadDriver()) {
            driverLoadingState.stateMachine.sendMessage(WifiStateMachine.CMD_LOAD_DRIVER_SUCCESS);
        } else {
            driverLoadingState.stateMachine.loge("Failed to load driver!");
            // On failure the same arg1 picks the follow-up: 2 leads to setWifiState(4) and 12 to
            // setWifiApState(14). Other values send only the failure message.
            int failedRequest = message.arg1;
            if (failedRequest == 2) {
                driverLoadingState.stateMachine.setWifiState(4);
            } else if (failedRequest == 12) {
                driverLoadingState.stateMachine.setWifiApState(14);
            }
            driverLoadingState.stateMachine.sendMessage(WifiStateMachine.CMD_LOAD_DRIVER_FAILURE);
        }
        driverLoadingState.stateMachine.mWakeLock.release();
    }

    private void __constructor__(WifiStateMachine.DriverLoadingState state, Message message) {
        $$robo$$android_net_wifi_WifiStateMachine_DriverLoadingState_1$__constructor__(state, message);
    }

    /**
     * $$robo$init first, so __robo_data__ is set before the body stores state and message.
     */
    public WifiStateMachine$DriverLoadingState$1(WifiStateMachine.DriverLoadingState state, Message message) {
        $$robo$init();
        invokeConstructor(this, state, message);
    }

    @Override // java.lang.Runnable
    public void run() {
        // Runs the body through the cell 3 call site; anything thrown, including from loadDriver,
        // reaches the caller unchanged through Linkage.pass.
        invokeNoChecks(this);
    }

    /**
     * Runs only $$robo$init, leaving both fields null.
     */
    public WifiStateMachine$DriverLoadingState$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The initializing site runs only while __robo_data__ is null, so a non-null result is
        // kept for the task.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    public Object __robo_data__;

    /**
     * The first call links cell 0 from the bootstrap handle, the lookup, "__constructor__",
     * constructorType() and the body handle. The site's target is then invoked with exactly (task,
     * state, message).
     */
    private static void invokeConstructor(WifiStateMachine$DriverLoadingState$1 task, WifiStateMachine.DriverLoadingState state, Message message) {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(0);
        if (linkage == null) {
            try {
                // Racing first calls may each build a site, but keep returns whichever was stored
                // first, so all callers share one.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                // The cached error is rethrown by every later construction without relinking.
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(task, state, message);
        } catch (Throwable thrown) {
            // pass always throws; the outer throw only keeps the catch block from falling through.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the static InvokeDynamicSupport.bootstrap handle, used by both the constructor
     * site and the run site.
     */
    private static MethodHandle bootstrapHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // The lookup exception becomes the matching LinkageError through failure and stays
                // in cell 1.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The bootstrapped target must have exactly this type, with the task first, or site throws.
     */
    private static MethodType constructorType() {
        Class[] parameters = new Class[3];
        parameters[0] = WifiStateMachine$DriverLoadingState$1.class;
        parameters[1] = WifiStateMachine.DriverLoadingState.class;
        parameters[2] = Message.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(2);
        if (linkage == null) {
            try {
                // findSpecial from this class gives a non-virtual handle to the private body. It
                // is typed as constructorTargetType with the task type prepended, matching
                // constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(WifiStateMachine$DriverLoadingState$1.class, "$$robo$$android_net_wifi_WifiStateMachine_DriverLoadingState_1$__constructor__", constructorTargetType(), WifiStateMachine$DriverLoadingState$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorTargetType() {
        Class[] parameters = new Class[2];
        parameters[0] = WifiStateMachine.DriverLoadingState.class;
        parameters[1] = Message.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Links cell 3 from "run", runType and the cell 4 body handle, then invokes it with the task
     * alone.
     */
    private static void invokeNoChecks(WifiStateMachine$DriverLoadingState$1 task) {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(task);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runType() {
        Class[] parameters = new Class[1];
        parameters[0] = WifiStateMachine$DriverLoadingState$1.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle runHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(WifiStateMachine$DriverLoadingState$1.class, "$$robo$$android_net_wifi_WifiStateMachine_DriverLoadingState_1$run", runTargetType(), WifiStateMachine$DriverLoadingState$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType runTargetType() {
        Class[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 5 is linked through the cell 6 bootstrapInit handle with no target handle. The Object
     * returned for the task becomes __robo_data__.
     */
    private static Object invokeInitializing(WifiStateMachine$DriverLoadingState$1 task) {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(task);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class[] parameters = new Class[1];
        parameters[0] = WifiStateMachine$DriverLoadingState$1.class;
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown on every use.
    private static final class Linkage {
        /**
         * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 run site, 4
         * run body, 5 initializing site, 6 bootstrapInit handle; null means not linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells;
        /**
         * In every stored Linkage either error is non-null and get throws it, or error is null and
         * value is the linked site or handle.
         */
        final LinkageError error;
        final Object value;

        static {
            AtomicReferenceArray<Linkage> atomicReferenceArray = new AtomicReferenceArray<>(7);
            cells = atomicReferenceArray;
        }

        Linkage(Object linked, LinkageError error) {
            this.value = linked;
            this.error = error;
        }

        /**
         * The cell keeps the first Linkage written into it while empty, and reading it back gives
         * every caller that same outcome.
         */
        static Linkage keep(int cell, Object linked, LinkageError error) {
            Linkage linkage = new Linkage(linked, error);
            cells.compareAndSet(cell, null, linkage);
            return cells.get(cell);
        }

        Object get() {
            LinkageError linkageError = this.error;
            if (linkageError != null) {
                throw linkageError;
            }
            return this.value;
        }

        /**
         * args[2] is the MethodType, since args are lookup, name, type and, for the constructor
         * and run sites, a target handle. The bootstrap must return a CallSite whose target has
         * exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object bootstrapped = bootstrap.invokeWithArguments(args);
                if (!(bootstrapped instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) bootstrapped).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return bootstrapped;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires at least two bootstrap parameters with a Lookup first, then converts the
         * bootstrap's result to the Class in objects[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... objects) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class) objects[2]);
                return identity.invoke(bootstrap.invokeWithArguments(objects));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * An existing LinkageError cause is returned. Otherwise the exception's type selects
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, for any other type,
         * IncompatibleClassChangeError, each keeping the message.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(exception.getMessage());
            }
            // A NoSuchMethodException without a cause, for instance, becomes a NoSuchMethodError
            // caused by that exception.
            Throwable errorCause = exception.getCause();
            if (errorCause == null) {
                errorCause = exception;
            }
            linkageError.initCause(errorCause);
            return linkageError;
        }

        // Rethrows any throwable unchanged without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
