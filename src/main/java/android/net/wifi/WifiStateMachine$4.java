/*
 * Instances are built with a WifiStateMachine, and for each received intent they hand it a
 * CMD_DELAYED_STOP_DRIVER message carrying the intent's DelayedStopCounter extra. Construction and
 * delivery enter the private $$robo$$ bodies only through call sites produced by
 * InvokeDynamicSupport.bootstrap. The nested Linkage class links and caches these sites in seven
 * static cells. Every constructor first runs $$robo$init, so __robo_data__ holds the initializing
 * site's result before the constructor body runs.
 */
package android.net.wifi;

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

/**
 * Receiver that turns a broadcast into CMD_DELAYED_STOP_DRIVER for its WifiStateMachine. Its entry
 * points run through linked call sites.
 */
public class WifiStateMachine$4 extends BroadcastReceiver implements ShadowedObject {
    /**
     * Assigned only by the constructor body; the no-argument constructor leaves it null.
     */
    WifiStateMachine stateMachine;

    /**
     * Private body run through the cell 0 call site, with the receiver supplied as the first
     * argument to the handle.
     */
    private void $$robo$$android_net_wifi_WifiStateMachine_4$__constructor__(WifiStateMachine machine) {
        stateMachine = machine;
    }

    private final void $$robo$$android_net_wifi_WifiStateMachine_4$onReceive(Context context, Intent intent) {
        // getIntExtra returns the default 0 when the extra is absent. An extra of 7 produces
        // obtainMessage(CMD_DELAYED_STOP_DRIVER, 7, 0), and arg2 is 0 in every case.
        int counter = intent.getIntExtra("DelayedStopCounter", 0);
        // The counter is only copied into the message here. Any comparison against it happens
        // wherever CMD_DELAYED_STOP_DRIVER is handled.
        this.stateMachine.sendMessage(this.stateMachine.obtainMessage(WifiStateMachine.CMD_DELAYED_STOP_DRIVER, counter, 0));
    }

    private void __constructor__(WifiStateMachine machine) {
        $$robo$$android_net_wifi_WifiStateMachine_4$__constructor__(machine);
    }

    /**
     * $$robo$init runs before invokeConstructor, so __robo_data__ is set before machine is stored.
     */
    public WifiStateMachine$4(WifiStateMachine machine) {
        $$robo$init();
        invokeConstructor(this, machine);
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        // Routed through the cell 3 call site; exceptions from the body reach the caller unchanged
        // through Linkage.pass.
        invokeNoChecks(this, context, intent);
    }

    /**
     * Runs only $$robo$init; the constructor site is never invoked here, so stateMachine is null.
     */
    public WifiStateMachine$4() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Once the initializing site returns non-null the value is kept, and the site is not
        // called again for this instance.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Result of the initializing site for this instance, returned by $$robo$getData.
     */
    public Object __robo_data__;

    /**
     * The first call links cell 0 from the bootstrap handle, the lookup, "__constructor__",
     * constructorType() and the body handle. Every call then runs the site's target with exactly
     * (receiver, machine).
     */
    private static void invokeConstructor(WifiStateMachine$4 receiver, WifiStateMachine machine) {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(0);
        if (linkage == null) {
            try {
                // A racing thread may build its own site, but keep returns whichever was stored
                // first, so all callers share it.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                // The cached error makes each later construction rethrow the same LinkageError
                // without relinking.
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, machine);
        } catch (Throwable thrown) {
            // pass never returns; the outer throw only marks the end of the catch block for the
            // language.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the static InvokeDynamicSupport.bootstrap handle, needed by both the
     * constructor site and the onReceive site.
     */
    private static MethodHandle bootstrapHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Lookup exceptions are converted by failure into the matching LinkageError and
                // cached in cell 1.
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
     * Includes the receiver type first; the bootstrapped target must equal this type or site
     * throws.
     */
    private static MethodType constructorType() {
        Class[] parameters = new Class[2];
        parameters[0] = WifiStateMachine$4.class;
        parameters[1] = WifiStateMachine.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(2);
        if (linkage == null) {
            try {
                // findSpecial from this class returns a non-virtual handle to the private body.
                // Its type is constructorTargetType with WifiStateMachine$4 prepended, matching
                // constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(WifiStateMachine$4.class, "$$robo$$android_net_wifi_WifiStateMachine_4$__constructor__", constructorTargetType(), WifiStateMachine$4.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorTargetType() {
        Class[] parameters = new Class[1];
        parameters[0] = WifiStateMachine.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Same lazy linking on cell 3 using "onReceive", onReceiveType and the cell 4 body handle,
     * invoked with (receiver, context, intent).
     */
    private static void invokeNoChecks(WifiStateMachine$4 receiver, Context context, Intent intent) {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onReceive", onReceiveType(), onReceiveHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, context, intent);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onReceiveType() {
        Class[] parameters = new Class[3];
        parameters[0] = WifiStateMachine$4.class;
        parameters[1] = Context.class;
        parameters[2] = Intent.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle onReceiveHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(WifiStateMachine$4.class, "$$robo$$android_net_wifi_WifiStateMachine_4$onReceive", onReceiveTargetType(), WifiStateMachine$4.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType onReceiveTargetType() {
        Class[] parameters = new Class[2];
        parameters[0] = Context.class;
        parameters[1] = Intent.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 5 is linked through the bootstrapInit handle in cell 6, with no target handle. The
     * Object its target returns for the receiver is what $$robo$init stores.
     */
    private static Object invokeInitializing(WifiStateMachine$4 receiver) {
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
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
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
        parameters[0] = WifiStateMachine$4.class;
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown on every use.
    private static final class Linkage {
        /**
         * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 onReceive
         * site, 4 onReceive body, 5 initializing site, 6 bootstrapInit handle; null means still
         * unlinked.
         */
        static final AtomicReferenceArray<Linkage> cells;
        /**
         * Each Linkage the invoke methods store has either a non-null error, which get throws, or
         * a null error and a value that get returns.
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
         * The cell is written only while empty, and reading it back hands a losing caller the
         * first stored outcome in place of its own.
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
         * Arguments are lookup, name, MethodType and, for the constructor and onReceive sites, the
         * target handle, so args[2] is the expected type. A result that is not a CallSite, or one
         * whose target type differs, fails before caching.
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
         * Rejects a bootstrap with fewer than two parameters or without a Lookup first. Otherwise
         * it converts the bootstrap's result to the Class in objects[2] through an identity
         * handle.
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
         * A cause that is already a LinkageError is returned. Otherwise the three known exception
         * types map to IllegalAccessError, NoSuchMethodError and NoSuchFieldError, and anything
         * else maps to IncompatibleClassChangeError, with the message copied.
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
            // A NoSuchFieldException without a cause, for example, becomes a NoSuchFieldError
            // whose cause is that exception.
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
