/*
 * A Runnable that starts a soft access point with a stored WifiConfiguration on the state
 * machine's interface, then reports the outcome to that WifiStateMachine. If the first start
 * throws, it logs the exception, stops the access point and starts it once more.
 * CMD_START_AP_SUCCESS is sent when either start succeeds, and CMD_START_AP_FAILURE when the retry
 * fails. Construction and run reach their private $$robo$$ bodies only through call sites from
 * InvokeDynamicSupport.bootstrap, which the nested Linkage class links once into seven static
 * cells. Each constructor first runs $$robo$init to fill __robo_data__.
 */
package android.net.wifi;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class WifiStateMachine$6 implements Runnable, ShadowedObject {
    /**
     * Configuration passed to both startAccessPoint calls; set only by the two-argument
     * constructor body.
     */
    WifiConfiguration config;
    WifiStateMachine stateMachine;

    /**
     * Reached only through the cell 0 call site, which supplies the task as the handle's first
     * argument.
     */
    private void $$robo$$android_net_wifi_WifiStateMachine_6$__constructor__(WifiStateMachine machine, WifiConfiguration configuration) {
        stateMachine = machine;
        config = configuration;
    }

    private final void $$robo$$android_net_wifi_WifiStateMachine_6$run() {
        try {
            // mNwService and mInterfaceName are read from the state machine at run time, not
            // copied at construction.
            this.stateMachine.mNwService.startAccessPoint(this.config, this.stateMachine.mInterfaceName);
        } catch (Exception e) {
            this.stateMachine.loge("Exception in softap start " + e);
            try {
                // The retry stops the access point before starting it again. If stopAccessPoint
                // itself throws, the second start is skipped and the failure path below runs.
                this.stateMachine.mNwService.stopAccessPoint(this.stateMachine.mInterfaceName);
                this.stateMachine.mNwService.startAccessPoint(this.config, this.stateMachine.mInterfaceName);
            } catch (Exception ee) {
                this.stateMachine.loge("Exception in softap re-start " + ee);
                // CMD_START_AP_FAILURE is sent only when the retry also fails. The early return
                // keeps CMD_START_AP_SUCCESS from being sent as well.
                this.stateMachine.sendMessage(WifiStateMachine.CMD_START_AP_FAILURE);
                return;
            }
        }
        // Reached after a first start that succeeded, or after a retry that succeeded. For
        // example, a first start that throws followed by a clean stop and restart logs one line
        // and then sends CMD_START_AP_SUCCESS.
        this.stateMachine.sendMessage(WifiStateMachine.CMD_START_AP_SUCCESS);
    }

    private void __constructor__(WifiStateMachine machine, WifiConfiguration configuration) {
        $$robo$$android_net_wifi_WifiStateMachine_6$__constructor__(machine, configuration);
    }

    /**
     * $$robo$init runs before invokeConstructor, so __robo_data__ is set before the fields are
     * assigned.
     */
    public WifiStateMachine$6(WifiStateMachine machine, WifiConfiguration configuration) {
        $$robo$init();
        invokeConstructor(this, machine, configuration);
    }

    @Override // java.lang.Runnable
    public void run() {
        // Runs the body through the cell 3 call site; anything thrown outside the body's own
        // catches reaches the caller unchanged through Linkage.pass.
        invokeNoChecks(this);
    }

    /**
     * Only the initializing step runs, so config and stateMachine both stay null.
     */
    public WifiStateMachine$6() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The initializing site runs only while __robo_data__ is null, so a non-null result is
        // computed once per task.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    public Object __robo_data__;

    /**
     * On first use links cell 0 from the bootstrap handle, the lookup, "__constructor__",
     * constructorType() and the body handle. It then invokes the target with exactly (task,
     * machine, configuration).
     */
    private static void invokeConstructor(WifiStateMachine$6 task, WifiStateMachine machine, WifiConfiguration configuration) {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(0);
        if (linkage == null) {
            try {
                // Threads that link together may each build a site, but keep returns the first one
                // stored to all of them.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                // A cached LinkageError is rethrown on every later construction; linking is not
                // tried again.
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(task, machine, configuration);
        } catch (Throwable thrown) {
            // pass always throws; the outer throw just keeps the catch block from falling through.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the static InvokeDynamicSupport.bootstrap handle used to link both the
     * constructor site and the run site.
     */
    private static MethodHandle bootstrapHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // failure maps the lookup exception to a LinkageError, which cell 1 then keeps.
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
     * Task, machine, configuration: the exact type the bootstrapped target must have, or site
     * throws.
     */
    private static MethodType constructorType() {
        Class[] parameters = new Class[3];
        parameters[0] = WifiStateMachine$6.class;
        parameters[1] = WifiStateMachine.class;
        parameters[2] = WifiConfiguration.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(2);
        if (linkage == null) {
            try {
                // findSpecial from this class gives a non-virtual handle to the private body. Its
                // type is constructorTargetType with WifiStateMachine$6 prepended, equal to
                // constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(WifiStateMachine$6.class, "$$robo$$android_net_wifi_WifiStateMachine_6$__constructor__", constructorTargetType(), WifiStateMachine$6.class), null);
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
        parameters[0] = WifiStateMachine.class;
        parameters[1] = WifiConfiguration.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Links cell 3 from "run", runType and the cell 4 body handle, then invokes it with the task
     * alone.
     */
    private static void invokeNoChecks(WifiStateMachine$6 task) {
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
        parameters[0] = WifiStateMachine$6.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle runHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(WifiStateMachine$6.class, "$$robo$$android_net_wifi_WifiStateMachine_6$run", runTargetType(), WifiStateMachine$6.class), null);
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
     * Cell 5 is linked with the bootstrapInit handle from cell 6 and no target handle. The Object
     * its target returns for the task becomes __robo_data__.
     */
    private static Object invokeInitializing(WifiStateMachine$6 task) {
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
        parameters[0] = WifiStateMachine$6.class;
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
         * Every stored Linkage has either a non-null error that get throws, or a null error with
         * the linked value that get returns.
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
         * Only the first Linkage stored into an empty cell stays; reading the cell back gives
         * later racers that first result.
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
         * Arguments are lookup, name, MethodType and, for the constructor and run sites, a target
         * handle, so args[2] is the type checked. A non-CallSite result or a mismatched target
         * fails before anything is cached.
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
         * Demands a bootstrap with at least two parameters and a Lookup first. It invokes the
         * bootstrap with all objects and converts the result to the Class in objects[2] with an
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
         * A LinkageError cause is passed straight back. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their matching errors, and
         * anything else maps to IncompatibleClassChangeError, keeping the message.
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
            // With no cause of its own, the exception becomes the cause; a plain
            // IllegalAccessException thus yields an IllegalAccessError caused by it.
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
