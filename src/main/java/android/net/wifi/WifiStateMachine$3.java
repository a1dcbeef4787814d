/*
 * Passes screen power broadcasts to the WifiStateMachine it was built with. An intent whose action
 * is android.intent.action.SCREEN_ON calls handleScreenStateChanged(true), SCREEN_OFF calls it
 * with false, and any other action does nothing. The constructor and onReceive run their private
 * $$robo$$ bodies only through call sites that InvokeDynamicSupport.bootstrap returns, linked once
 * into the static Linkage.cells array and reused after that. Each constructor first runs
 * $$robo$init, which stores the initializing site's result in __robo_data__ before any body code
 * runs.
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

public class WifiStateMachine$3 extends BroadcastReceiver implements ShadowedObject {
    /**
     * Filled in by the constructor body; it stays null for an instance built with the no-argument
     * constructor.
     */
    WifiStateMachine stateMachine;

    /**
     * Reached only through the cell 0 call site, which binds this private method to the receiver
     * given as the first argument.
     */
    private void $$robo$$android_net_wifi_WifiStateMachine_3$__constructor__(WifiStateMachine machine) {
        stateMachine = machine;
    }

    /**
     * The action is matched case-sensitively against the two exact strings, and an intent with
     * neither action returns without touching stateMachine.
     */
    private final void $$robo$$android_net_wifi_WifiStateMachine_3$onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("android.intent.action.SCREEN_ON")) {
            this.stateMachine.handleScreenStateChanged(true);
        } else if (action.equals("android.intent.action.SCREEN_OFF")) {
            this.stateMachine.handleScreenStateChanged(false);
        }
    }

    private void __constructor__(WifiStateMachine machine) {
        $$robo$$android_net_wifi_WifiStateMachine_3$__constructor__(machine);
    }

    /**
     * Calling $$robo$init before invokeConstructor means __robo_data__ is already set when the
     * body stores machine.
     */
    public WifiStateMachine$3(WifiStateMachine machine) {
        $$robo$init();
        invokeConstructor(this, machine);
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        // Goes through the cell 3 call site; exceptions from the body reach the broadcast caller
        // unchanged through Linkage.pass.
        invokeNoChecks(this, context, intent);
    }

    /**
     * Runs only the initializing step, so stateMachine is left null.
     */
    public WifiStateMachine$3() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // A non-null result is kept, so the initializing site runs at most once per instance
        // unless it returns null.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Whatever the initializing site returned for this object; $$robo$getData returns it.
     */
    public Object __robo_data__;

    /**
     * Cell 0 is linked on first call from the bootstrap handle, the lookup, the name
     * "__constructor__", constructorType() and the body handle. Its target is then called with
     * (receiver, machine), which must match that type exactly.
     */
    private static void invokeConstructor(WifiStateMachine$3 receiver, WifiStateMachine machine) {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(0);
        if (linkage == null) {
            try {
                // Concurrent first calls may each build a site, but keep keeps only the first
                // stored one and hands that back to all of them.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                // Caching the error makes every later construction fail with the same LinkageError
                // without a new link attempt.
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, machine);
        } catch (Throwable thrown) {
            // pass always throws; the outer throw exists only so the catch block cannot fall
            // through.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 is shared by the constructor and onReceive sites; it holds the static
     * InvokeDynamicSupport.bootstrap handle typed by bootstrapType.
     */
    private static MethodHandle bootstrapHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Lookup exceptions are turned into the matching LinkageError and cached, so a
                // missing bootstrap method fails the same way each time.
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
     * Receiver first, then machine; site rejects a bootstrapped target whose type differs from
     * this.
     */
    private static MethodType constructorType() {
        Class[] parameters = new Class[2];
        parameters[0] = WifiStateMachine$3.class;
        parameters[1] = WifiStateMachine.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as caller gives a non-virtual handle to the private
                // body. Its type is constructorTargetType with the receiver added in front, which
                // equals constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(WifiStateMachine$3.class, "$$robo$$android_net_wifi_WifiStateMachine_3$__constructor__", constructorTargetType(), WifiStateMachine$3.class), null);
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
     * Links cell 3 from the name "onReceive", onReceiveType and the cell 4 body handle, then calls
     * it with (receiver, context, intent).
     */
    private static void invokeNoChecks(WifiStateMachine$3 receiver, Context context, Intent intent) {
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
        parameters[0] = WifiStateMachine$3.class;
        parameters[1] = Context.class;
        parameters[2] = Intent.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle onReceiveHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(WifiStateMachine$3.class, "$$robo$$android_net_wifi_WifiStateMachine_3$onReceive", onReceiveTargetType(), WifiStateMachine$3.class), null);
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
     * Cell 5 is linked from the three-argument bootstrapInit handle in cell 6 with no target
     * handle. The Object returned for the receiver becomes __robo_data__.
     */
    private static Object invokeInitializing(WifiStateMachine$3 receiver) {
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
        parameters[0] = WifiStateMachine$3.class;
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown on every use.
    private static final class Linkage {
        /**
         * Seven slots: 0 and 3 are the constructor and onReceive sites, 2 and 4 their body
         * handles, 1 and 6 the two bootstrap handles, 5 the initializing site; an empty slot has
         * not been linked.
         */
        static final AtomicReferenceArray<Linkage> cells;
        /**
         * For each stored Linkage exactly one case holds: error is set and get throws it, or error
         * is null and value is the linked object.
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
         * compareAndSet succeeds only on an empty cell, and the read that follows returns
         * whichever Linkage won, whether it holds a success or a failure.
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
         * args[2] is the MethodType, since args arrive as lookup, name, type and, for the
         * constructor and onReceive sites, the target handle. The result must be a CallSite whose
         * target has exactly that type.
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
         * The bootstrap must take at least two parameters with a Lookup first. Its result, called
         * with all objects, is converted to the Class in objects[2] by an identity handle.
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
         * A LinkageError cause is returned directly. Otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for any other, and the message is kept.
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
            // The new error's cause is the exception's own cause if present, else the exception,
            // so an IllegalAccessException with no cause becomes an IllegalAccessError caused by
            // it.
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
