/*
 * Maps ordinals of DctConstants.State and DctConstants.Activity to small case numbers held in two
 * static int tables. __staticInitializer__ fills these tables, while the static block only reports
 * to RobolectricInternals that the class is initializing. Each instance gets its own data from an
 * init call site, linked once through InvokeDynamicSupport.bootstrapInit and cached in a two-slot
 * Linkage array.
 */
package com.android.internal.telephony.cdma;

import com.android.internal.telephony.DctConstants;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CDMAPhone$2 implements ShadowedObject {
    public Object __robo_data__;
    /**
     * Indexed by Activity ordinal; DATAIN through DORMANT hold 1 to 4, and any other slot holds 0.
     */
    static int[] $SwitchMap$com$android$internal$telephony$DctConstants$Activity;
    /**
     * Indexed by State ordinal; the seven listed states hold 1 to 7 in the order set below, and
     * other slots hold 0.
     */
    static int[] $SwitchMap$com$android$internal$telephony$DctConstants$State;

    static {
        // A checked Exception from classInitializing is wrapped in ExceptionInInitializerError,
        // which fails class initialization, so later uses of the class get NoClassDefFoundError.
        try { RobolectricInternals.classInitializing(CDMAPhone$2.class); } catch (Exception e) { throw new ExceptionInInitializerError(e); }
    }

    // Enum switch tables; constants missing at runtime are skipped.
    static void __staticInitializer__() {
        // Sized by values().length so every ordinal is a valid index; for example, whatever
        // ordinal FAILED has, that slot receives 1, and CONNECTED's slot receives 3.
        $SwitchMap$com$android$internal$telephony$DctConstants$State = new int[DctConstants.State.values().length];
        try {
            $SwitchMap$com$android$internal$telephony$DctConstants$State[DctConstants.State.FAILED.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$android$internal$telephony$DctConstants$State[DctConstants.State.IDLE.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$android$internal$telephony$DctConstants$State[DctConstants.State.CONNECTED.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$android$internal$telephony$DctConstants$State[DctConstants.State.DISCONNECTING.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$android$internal$telephony$DctConstants$State[DctConstants.State.INITING.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$android$internal$telephony$DctConstants$State[DctConstants.State.CONNECTING.ordinal()] = 6;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$android$internal$telephony$DctConstants$State[DctConstants.State.SCANNING.ordinal()] = 7;
        } catch (NoSuchFieldError ex) {}
        // Same pattern for Activity; each listed constant gets a distinct number, so no two mapped
        // ordinals share a case.
        $SwitchMap$com$android$internal$telephony$DctConstants$Activity = new int[DctConstants.Activity.values().length];
        try {
            $SwitchMap$com$android$internal$telephony$DctConstants$Activity[DctConstants.Activity.DATAIN.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$android$internal$telephony$DctConstants$Activity[DctConstants.Activity.DATAOUT.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$android$internal$telephony$DctConstants$Activity[DctConstants.Activity.DATAINANDOUT.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$android$internal$telephony$DctConstants$Activity[DctConstants.Activity.DORMANT.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}
    }

    /**
     * Only runs init; the object carries no other constructor state.
     */
    public CDMAPhone$2() {
        $$robo$init();
    }

    /**
     * Calls invokeInit only while __robo_data__ is null, so the first result is kept.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 caches the init CallSite; for invokeExact to succeed, the target must take exactly a
     * CDMAPhone$2 and return Object. Any throwable from it propagates unwrapped via Linkage.pass.
     */
    private static Object invokeInit(CDMAPhone$2 target) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError while linking is cached in slot 0 and rethrown by get on this and
                // every later call.
                linked = Linkage.keep(0, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError err) {
                linked = Linkage.keep(0, null, err);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1 caches the bootstrapInit handle; reflective lookup failures become a LinkageError
     * through Linkage.failure.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException re) {
                linked = Linkage.keep(1, null, Linkage.failure(re));
            } catch (LinkageError err) {
                linked = Linkage.keep(1, null, err);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Must match bootstrapInit's signature exactly for findStatic: (Lookup, String,
     * MethodType)CallSite.
     */
    private static MethodType initBootstrapType() {
        Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType initType() {
        Class<?>[] ptypes = {CDMAPhone$2.class};
        return MethodType.methodType(Object.class, ptypes);
    }

    // Lazily linked call sites and method handles, cached per index; link failures are cached too.
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        /**
         * Two slots: 0 for the init site, 1 for the bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Under a race, compareAndSet keeps only the first entry written; other threads discard
         * their own entry and return the stored one.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Checks that the bootstrap returned a CallSite whose target type equals args[2], the
         * requested site type; failures other than Errors are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object ret = bootstrap.invokeWithArguments(args);
                if (!(ret instanceof CallSite)) {
                    throw new ClassCastException();
                }
                Object expect = args[2];
                MethodType was = ((CallSite)ret).getTarget().type();
                if (!was.equals(expect)) {
                    throw new WrongMethodTypeException();
                }
                return ret;
            } catch (Error err) {
                throw err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Rejects bootstraps without a leading Lookup parameter, then adapts the result to the
         * class in args[2] via an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object ret = bootstrap.invokeWithArguments(args);
                MethodHandle getter = MethodHandles.identity((Class<?>)args[2]);
                return getter.invoke(ret);
            } catch (Error err) {
                throw err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Reuses a LinkageError cause when present; otherwise picks IllegalAccessError,
         * NoSuchMethodError, NoSuchFieldError or IncompatibleClassChangeError by exception type,
         * keeping the underlying cause.
         */
        static LinkageError failure(ReflectiveOperationException re) {
            LinkageError le;
            if (re.getCause() instanceof LinkageError) {
                return (LinkageError)re.getCause();
            }
            le = new IncompatibleClassChangeError(re.getMessage());
            if (re instanceof IllegalAccessException) {
                le = new IllegalAccessError(re.getMessage());
            }
            if (re instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(re.getMessage());
            }
            if (re instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(re.getMessage());
            }
            le.initCause(re.getCause() == null ? re : re.getCause());
            return le;
        }

        /**
         * Rethrows e as it is, checked or not, because T is erased; declared to return
         * RuntimeException only so callers can write throw.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

}
