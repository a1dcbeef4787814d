/*
 * Reacts to sync adapter services being added, changed or removed by asking the owning SyncManager
 * to schedule syncs for the affected authority. Construction, per-instance setup and the
 * onServiceChanged callback are all dispatched through call sites bootstrapped by Robolectric's
 * InvokeDynamicSupport. The public constructor fills __robo_data__ through the "initializing" call
 * site, then links "__constructor__" to the private body that stores the SyncManager.
 * onServiceChanged links the same way to the private method holding the scheduling decision. The
 * nested Linkage class caches each resolved handle, call site or link error in a static seven-cell
 * array, so each cell resolves at most once.
 */
package android.content;

import android.content.pm.RegisteredServicesCacheListener;
import android.os.UserHandle;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SyncManager$9 implements RegisteredServicesCacheListener<SyncAdapterType>, ShadowedObject {
    /**
     * Holds whatever the "initializing" call site returned, and $$robo$getData hands it out.
     * Because $$robo$init writes it only while null, the first value stays.
     */
    public Object __robo_data__;
    /**
     * Target of the scheduleSync calls. Only the constructor call site's default target assigns
     * it, so the no-argument constructor leaves it null.
     */
    SyncManager syncManager;

    private void __constructor__(SyncManager syncManager) {
        $$robo$$android_content_SyncManager_9$__constructor__(syncManager);
    }

    /**
     * findSpecial in constructorHandle binds this method, which becomes the default target of
     * "__constructor__". The receiver arrives as the handle's first argument.
     */
    private void $$robo$$android_content_SyncManager_9$__constructor__(SyncManager syncManager) {
        this.syncManager = syncManager;
    }

    public SyncManager$9(SyncManager syncManager) {
        // Setup runs before the SyncManager is stored, so __robo_data__ is set first.
        $$robo$init();
        invokeConstructor(this, syncManager);
    }

    @Override // android.content.pm.RegisteredServicesCacheListener
    public void onServiceChanged(SyncAdapterType type, int userId, boolean removed) {
        // Dispatch goes through the call site cached in cell 3 rather than straight to the private
        // body.
        invokeOnServiceChanged(this, type, userId, removed);
    }

    private final void $$robo$$android_content_SyncManager_9$onServiceChanged(SyncAdapterType type, int userId, boolean removed) {
        // A removal schedules nothing. Only an added or changed adapter calls scheduleSync for its
        // authority, with a null account, every user, null extras, 0L and false.
        if (!removed) {
            this.syncManager.scheduleSync(null, UserHandle.USER_ALL, type.authority, null, 0L, false);
        }
    }

    public SyncManager$9() {
        // Only per-instance setup runs here; syncManager is not assigned.
        $$robo$init();
    }

    protected void $$robo$init() {
        // A second call keeps the existing value instead of invoking the call site again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * The first call reads an empty cell 0 and bootstraps "__constructor__" with constructorType
     * as the required type. A LinkageError during linking is cached in the cell, so later calls
     * rethrow it instead of retrying.
     */
    private static void invokeConstructor(SyncManager$9 receiver, SyncManager syncManager) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact requires the exact static types (SyncManager$9, SyncManager)void. Throwables
        // from the target leave unchanged through pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, syncManager);
        } catch (Throwable e2) {
            throw Linkage.pass(e2);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap once into cell 1 for both call sites. failure turns
     * reflective exceptions into LinkageErrors that the cell can hold.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(1, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Out-of-order assignment still yields (Lookup, String, MethodType, MethodHandle)CallSite,
        // the order in which site supplies lookup, name, expected type and default target.
        Class[] clsArr = new Class[4];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[3] = MethodHandle.class;
        clsArr[2] = MethodType.class;
        clsArr[1] = String.class;
        return MethodType.methodType(CallSite.class, clsArr);
    }

    private static MethodType constructorType() {
        // The receiver comes first, then the SyncManager, returning void; site compares the
        // bootstrapped target with this type.
        Class[] clsArr = new Class[2];
        clsArr[0] = SyncManager$9.class;
        clsArr[1] = SyncManager.class;
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // Using SyncManager$9 as the special caller reaches the private method without
                // virtual dispatch and prepends the receiver, giving (SyncManager$9,
                // SyncManager)void. A successful lookup is returned immediately.
                Linkage keep = Linkage.keep(2, MethodHandles.lookup().findSpecial(SyncManager$9.class, "$$robo$$android_content_SyncManager_9$__constructor__", constructorTargetType(), SyncManager$9.class), null);
                linkage = keep;
                return (MethodHandle) keep.get();
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(2, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorTargetType() {
        // Only the private body's parameter is listed; findSpecial supplies the receiver.
        Class[] clsArr = new Class[1];
        clsArr[0] = SyncManager.class;
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    /**
     * Same linking scheme as invokeConstructor, with cell 3 for the call site and cell 4 for its
     * target. userId and removed stay primitives to match Integer.TYPE and Boolean.TYPE.
     */
    private static void invokeOnServiceChanged(SyncManager$9 receiver, SyncAdapterType syncAdapterType, int userId, boolean removed) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onServiceChanged", onServiceChangedType(), onServiceChangedHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, syncAdapterType, userId, removed);
        } catch (Throwable e2) {
            throw Linkage.pass(e2);
        }
    }

    private static MethodType onServiceChangedType() {
        // Gives (SyncManager$9, SyncAdapterType, int, boolean)void, the exact type invokeExact is
        // called with.
        Class[] clsArr = new Class[4];
        clsArr[0] = SyncManager$9.class;
        clsArr[1] = SyncAdapterType.class;
        clsArr[2] = Integer.TYPE;
        clsArr[3] = Boolean.TYPE;
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    private static MethodHandle onServiceChangedHandle() {
        // After findSpecial adds the receiver, this handle's type equals onServiceChangedType.
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                Linkage keep = Linkage.keep(4, MethodHandles.lookup().findSpecial(SyncManager$9.class, "$$robo$$android_content_SyncManager_9$onServiceChanged", onServiceChangedImplType(), SyncManager$9.class), null);
                linkage = keep;
                return (MethodHandle) keep.get();
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(4, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType onServiceChangedImplType() {
        Class[] clsArr = new Class[3];
        clsArr[0] = SyncAdapterType.class;
        clsArr[1] = Integer.TYPE;
        clsArr[2] = Boolean.TYPE;
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    private static Object invokeInitializing(SyncManager$9 receiver) {
        // Links an "initializing" call site of type (SyncManager$9)Object through bootstrapInit,
        // which takes no target handle. Cell 6 holds that bootstrap and cell 5 the call site. The
        // result becomes __robo_data__.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                MethodHandle initHandle = initHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType initType = initType();
                linkage = Linkage.keep(5, Linkage.site(initHandle, lookup, "initializing", initType), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            return ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable e2) {
            throw Linkage.pass(e2);
        }
    }

    private static MethodHandle initHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(6, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        // Three parameters, (Lookup, String, MethodType)CallSite, because no default target is
        // passed in this path.
        Class[] clsArr = new Class[3];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[2] = MethodType.class;
        clsArr[1] = String.class;
        return MethodType.methodType(CallSite.class, clsArr);
    }

    private static MethodType initType() {
        Class[] clsArr = new Class[1];
        clsArr[0] = SyncManager$9.class;
        return MethodType.methodType(Object.class, clsArr);
    }

    // Lazily resolved call sites and method handles, one cell per index; a link failure is cached and rethrown.
    private static final class Linkage {
        /**
         * Cell indexes: 0 constructor call site, 1 bootstrap, 2 constructor target, 3
         * onServiceChanged call site, 4 its target, 5 initializing call site, 6 bootstrapInit. The
         * array is static, so all instances share it.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        /**
         * Non-null only when linking failed; value is then null.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // If several threads store into one cell, only the first compareAndSet succeeds. Every
            // caller returns that stored entry, so all see one handle or one error.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // The cached error is rethrown each time; the lookup is never attempted again.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Expects lookup, name and expected MethodType, then extras; args[2] is the type the
         * target must match. Errors propagate as they are, while a wrong result type or type
         * mismatch is a RuntimeException and ends up wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object target = bootstrap.invokeWithArguments(args);
                if (target instanceof CallSite) {
                    if (((CallSite) target).getTarget().type().equals(args[2])) {
                        return target;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Accepts only a bootstrap of two or more parameters with a Lookup first. The
                // bootstrap result is then cast to the class in args[2] through an identity
                // handle.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        /**
         * Returns a LinkageError cause directly. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and any other kind to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflective.getMessage());
            }
            // The new error's cause is the reflective exception's own cause when it has one, or
            // else the exception itself.
            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            // Erasure turns the cast to T into a no-op, so the original throwable escapes without
            // a checked declaration. The RuntimeException return type lets callers write throw
            // pass(e).
            throw (T) error;
        }
    }
}
