/*
 * Calls startScan(false) on the WifiStateMachine it was built with each time it gets a broadcast,
 * and never reads the intent's action or extras. The public constructor and onReceive do no work
 * themselves. Each passes its arguments to a call site that InvokeDynamicSupport.bootstrap builds
 * around a handle to the matching private $$robo$$ method. The nested Linkage class links those
 * sites and handles lazily into seven static cells. Both constructors call $$robo$init first,
 * which fills __robo_data__ through a separate initializing call site, so that value is set before
 * the constructor body runs.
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

public class WifiStateMachine$2 extends BroadcastReceiver implements ShadowedObject {
    /**
     * Set only by the constructor body below; an instance made with the no-argument constructor
     * keeps it null.
     */
    WifiStateMachine stateMachine;

    /**
     * Constructor body, reached through the cell 0 call site, where the constructorHandle handle
     * binds this private method to the receiver passed first.
     */
    private void $$robo$$android_net_wifi_WifiStateMachine_2$__constructor__(WifiStateMachine machine) {
        stateMachine = machine;
    }

    /**
     * Receiver body; context and intent are taken only so the signature matches
     * onReceiveTargetType, and a scan request goes out for every delivered broadcast.
     */
    private final void $$robo$$android_net_wifi_WifiStateMachine_2$onReceive(Context context, Intent intent) {
        this.stateMachine.startScan(false);
    }

    private void __constructor__(WifiStateMachine machine) {
        $$robo$$android_net_wifi_WifiStateMachine_2$__constructor__(machine);
    }

    /**
     * $$robo$init comes first so __robo_data__ is set before invokeConstructor runs the body that
     * stores machine.
     */
    public WifiStateMachine$2(WifiStateMachine machine) {
        $$robo$init();
        invokeConstructor(this, machine);
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        // Dispatches through the cell 3 call site; anything the body throws reaches the caller
        // unchanged because invokeNoChecks rethrows it with Linkage.pass.
        invokeNoChecks(this, context, intent);
    }

    /**
     * Only $$robo$init runs here; the constructor call site is not touched, so stateMachine stays
     * null.
     */
    public WifiStateMachine$2() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The initializing site runs again only while the stored value is still null, so a
        // non-null result is kept for the life of the instance.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Holds what the initializing call site returned for this instance, as handed out by
     * $$robo$getData.
     */
    public Object __robo_data__;

    /**
     * On first use links cell 0 by passing the lookup, the name "__constructor__",
     * constructorType() and the body handle to the cell 1 bootstrap handle, then invokes the
     * site's target with exactly (receiver, machine).
     */
    private static void invokeConstructor(WifiStateMachine$2 receiver, WifiStateMachine machine) {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(0);
        if (linkage == null) {
            try {
                // If two threads link at once both may build a site, but keep stores only the
                // first and returns it, so every caller uses the same one.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                // The error is cached in the cell, so every later construction throws this same
                // LinkageError rather than trying to link again.
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, machine);
        } catch (Throwable thrown) {
            // pass always throws, so the outer throw never runs; it only lets the language see
            // that this catch block cannot fall through.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the static InvokeDynamicSupport.bootstrap handle; the constructor site and the
     * onReceive site both ask for it, and the first request links it.
     */
    private static MethodHandle bootstrapHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // failure turns a lookup exception into the matching LinkageError, which is then
                // cached like any other linkage error.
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
     * The site type includes the receiver as its first parameter; site compares the bootstrapped
     * target against this exact type.
     */
    private static MethodType constructorType() {
        Class[] parameters = new Class[2];
        parameters[0] = WifiStateMachine$2.class;
        parameters[1] = WifiStateMachine.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as caller gives a non-virtual handle to the private
                // body, typed as constructorTargetType with the receiver prepended, so
                // (WifiStateMachine$2, WifiStateMachine)void, the same as constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(WifiStateMachine$2.class, "$$robo$$android_net_wifi_WifiStateMachine_2$__constructor__", constructorTargetType(), WifiStateMachine$2.class), null);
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
     * Same linking pattern as invokeConstructor, on cell 3 with the name "onReceive" and the
     * onReceive body handle from cell 4, called with (receiver, context, intent).
     */
    private static void invokeNoChecks(WifiStateMachine$2 receiver, Context context, Intent intent) {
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
        parameters[0] = WifiStateMachine$2.class;
        parameters[1] = Context.class;
        parameters[2] = Intent.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle onReceiveHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(WifiStateMachine$2.class, "$$robo$$android_net_wifi_WifiStateMachine_2$onReceive", onReceiveTargetType(), WifiStateMachine$2.class), null);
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
     * Uses cell 5 and the three-argument bootstrapInit handle from cell 6. No target handle is
     * passed, and the Object the site's target returns for the receiver is what $$robo$init
     * stores.
     */
    private static Object invokeInitializing(WifiStateMachine$2 receiver) {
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
        parameters[0] = WifiStateMachine$2.class;
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown on every use.
    private static final class Linkage {
        /**
         * Indexed as the methods above use it: 0 constructor site, 1 bootstrap handle, 2
         * constructor body handle, 3 onReceive site, 4 onReceive body handle, 5 initializing site,
         * 6 bootstrapInit handle; null means not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells;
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
         * Stores the new Linkage only if the cell is still empty and then reads the cell back, so
         * a caller that loses the race gets the earlier success or failure instead of its own.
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
         * args come in the order lookup, name, type and, for the constructor and onReceive sites,
         * a target handle, so args[2] is the required MethodType. A non-CallSite result or a
         * target of another type is rejected before anything is cached.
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
         * Requires a bootstrap with at least two parameters and a Lookup first, calls it with all
         * objects, and converts the result to the Class in objects[2] through an identity handle.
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
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and any other exception to IncompatibleClassChangeError, each keeping
         * the message.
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
            // For example, a NoSuchMethodException with no cause yields a NoSuchMethodError whose
            // cause is that exception itself.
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
