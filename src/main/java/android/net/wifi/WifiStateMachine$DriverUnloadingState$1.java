/*
 * A Runnable built from a DriverUnloadingState and a Message. When run, it holds the state
 * machine's wake lock while WifiNative.unloadDriver runs, sends CMD_UNLOAD_DRIVER_SUCCESS or
 * CMD_UNLOAD_DRIVER_FAILURE, and then sets the Wi-Fi or access point state chosen by the message's
 * arg1. Construction and run reach their private $$robo$$ bodies only through call sites from
 * InvokeDynamicSupport.bootstrap, linked once into seven static Linkage cells. Each constructor
 * runs $$robo$init first so __robo_data__ is set before the body.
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

public class WifiStateMachine$DriverUnloadingState$1 implements Runnable, ShadowedObject {
    /**
     * Its stateMachine field supplies the wake lock, the messages and the state setters; it is
     * assigned only by the constructor body.
     */
    WifiStateMachine.DriverUnloadingState driverUnloadingState;
    /**
     * Only arg1 is read; it selects which state is set after the unload.
     */
    Message message;

    /**
     * Reached through the cell 0 call site, with the task given as the handle's first argument.
     */
    private void $$robo$$android_net_wifi_WifiStateMachine_DriverUnloadingState_1$__constructor__(WifiStateMachine.DriverUnloadingState state, Message message) {
        driverUnloadingState = state;
        this.message = message;
    }

    private final void $$robo$$android_net_wifi_WifiStateMachine_DriverUnloadingState_1$run() {
        // The wake lock is taken before the unload and released only after the message and the
        // state update.
        driverUnloadingState.stateMachine.mWakeLock.acquire();
        if (WifiNative.unloadDriver()) {
            // The result message is sent before the state is set, the reverse of the order used
            // when loading.
            driverUnloadingState.stateMachine.sendMessage(WifiStateMachine.CMD_UNLOAD_DRIVER_SUCCESS);
            int request = message.arg1;
            // On success arg1 is copied into a state: 1 or 4 goes to setWifiState and 11 or 14 to
            // setWifiApState. For example, arg1 11 gives setWifiApState(11), and any other value
            // changes neither state.
            if (request != 1 && request != 4) {
                if (request == 11 || request == 14) {
                    driverUnloadingState.stateMachine.setWifiApState(message.arg1);
                }
            } else {
                driverUnloadingState.stateMachine.setWifiState(message.arg1);
            }
        } else {
            driverUnloadingState.stateMachine.loge("Failed to unload driver!");
            driverUnloadingState.stateMachine.sendMessage(WifiStateMachine.CMD_UNLOAD_DRIVER_FAILURE);
            // On failure the value is fixed instead of copied. An arg1 of 1 or 4 sets the Wi-Fi
            // state to 4, 11 or 14 sets the access point state to 14, and other values change
            // neither.
            int request = message.arg1;
            if (request == 1 || request == 4) {
                driverUnloadingState.stateMachine.setWifiState(4);
            } else if (request == 11 || request == 14) {
                driverUnloadingState.stateMachine.setWifiApState(14);
            }
        }
        driverUnloadingState.stateMachine.mWakeLock.release();
    }

    private void __constructor__(WifiStateMachine.DriverUnloadingState state, Message message) {
        $$robo$$android_net_wifi_WifiStateMachine_DriverUnloadingState_1$__constructor__(state, message);
    }

    /**
     * $$robo$init runs before invokeConstructor, so __robo_data__ is set before the fields are
     * stored.
     */
    public WifiStateMachine$DriverUnloadingState$1(WifiStateMachine.DriverUnloadingState state, Message message) {
        $$robo$init();
        invokeConstructor(this, state, message);
    }

    @Override // java.lang.Runnable
    public void run() {
        // Runs the body through the cell 3 call site; anything thrown, including from
        // unloadDriver, reaches the caller unchanged through Linkage.pass.
        invokeNoChecks(this);
    }

    /**
     * Runs only the initializing step, leaving both fields null.
     */
    public WifiStateMachine$DriverUnloadingState$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The initializing site is called again only while __robo_data__ is null, so a non-null
        // result is kept.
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
     * constructorType() and the body handle. Its target is then invoked with exactly (task, state,
     * message).
     */
    private static void invokeConstructor(WifiStateMachine$DriverUnloadingState$1 task, WifiStateMachine.DriverUnloadingState state, Message message) {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(0);
        if (linkage == null) {
            try {
                // Concurrent first calls may each build a site, but keep returns the one stored
                // first to every caller.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                // Keeping the error means each later construction rethrows it instead of
                // relinking.
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(task, state, message);
        } catch (Throwable thrown) {
            // pass always throws; the outer throw only keeps this catch block from falling
            // through.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the static InvokeDynamicSupport.bootstrap handle, needed to link both the
     * constructor site and the run site.
     */
    private static MethodHandle bootstrapHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // failure turns the lookup exception into the matching LinkageError, which cell 1
                // keeps.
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
     * Task, state, message: the exact type site requires of the bootstrapped target.
     */
    private static MethodType constructorType() {
        Class[] parameters = new Class[3];
        parameters[0] = WifiStateMachine$DriverUnloadingState$1.class;
        parameters[1] = WifiStateMachine.DriverUnloadingState.class;
        parameters[2] = Message.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(2);
        if (linkage == null) {
            try {
                // findSpecial from this class returns a non-virtual handle to the private body.
                // Its type is constructorTargetType with the task type in front, equal to
                // constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(WifiStateMachine$DriverUnloadingState$1.class, "$$robo$$android_net_wifi_WifiStateMachine_DriverUnloadingState_1$__constructor__", constructorTargetType(), WifiStateMachine$DriverUnloadingState$1.class), null);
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
        parameters[0] = WifiStateMachine.DriverUnloadingState.class;
        parameters[1] = Message.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Links cell 3 from "run", runType and the cell 4 body handle, and invokes it with the task
     * alone.
     */
    private static void invokeNoChecks(WifiStateMachine$DriverUnloadingState$1 task) {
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
        parameters[0] = WifiStateMachine$DriverUnloadingState$1.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle runHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(WifiStateMachine$DriverUnloadingState$1.class, "$$robo$$android_net_wifi_WifiStateMachine_DriverUnloadingState_1$run", runTargetType(), WifiStateMachine$DriverUnloadingState$1.class), null);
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
     * Cell 5 is linked from the cell 6 bootstrapInit handle with no target handle. The Object its
     * target returns for the task becomes __robo_data__.
     */
    private static Object invokeInitializing(WifiStateMachine$DriverUnloadingState$1 task) {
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
        parameters[0] = WifiStateMachine$DriverUnloadingState$1.class;
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown on every use.
    private static final class Linkage {
        /**
         * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 run site, 4
         * run body, 5 initializing site, 6 bootstrapInit handle; an empty slot is unlinked.
         */
        static final AtomicReferenceArray<Linkage> cells;
        /**
         * A stored Linkage carries either a non-null error that get throws, or a null error plus
         * the value get returns.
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
         * Only the first Linkage written into an empty cell is kept; reading the cell back gives
         * later racers that result instead of their own.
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
         * Args are lookup, name, MethodType and, for the constructor and run sites, a target
         * handle, so args[2] is the type to match. A non-CallSite result or a target of a
         * different type fails before caching.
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
         * Needs a bootstrap of at least two parameters with a Lookup first. It invokes the
         * bootstrap with all objects and converts the result to the Class in objects[2] through an
         * identity handle.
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
         * A LinkageError cause is handed back directly. Otherwise the three known exception types
         * map to IllegalAccessError, NoSuchMethodError and NoSuchFieldError, any other type maps
         * to IncompatibleClassChangeError, and the message is kept.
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
            // When the exception has no cause it becomes the cause itself, so a bare
            // NoSuchFieldException yields a NoSuchFieldError caused by it.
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
