/*
 * Turns each sync request into a call to the owning SyncManager's scheduleSync. Construction,
 * per-instance setup and the onSyncRequest callback are not called directly; they go through call
 * sites that Robolectric's InvokeDynamicSupport bootstraps. The public constructor first fills
 * __robo_data__ through the "initializing" call site. It then links "__constructor__" to the
 * private body that stores the SyncManager. onSyncRequest links the same way to a private method
 * that calls scheduleSync. The nested Linkage class keeps every resolved handle, call site or link
 * error in one static array of seven cells, so each is resolved at most once per class and later
 * calls reuse it.
 */
package android.content;

import android.accounts.Account;
import android.os.Bundle;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SyncManager$8 implements SyncStorageEngine.OnSyncRequestListener, ShadowedObject {
    /**
     * Per-instance data returned by the "initializing" call site and exposed through
     * $$robo$getData. $$robo$init writes it only while it is still null.
     */
    public Object __robo_data__;
    /**
     * Receiver of every forwarded request. It is set only when the constructor call site reaches
     * the private constructor body, so the no-argument constructor leaves it null.
     */
    SyncManager syncManager;

    private void __constructor__(SyncManager syncManager) {
        $$robo$$android_content_SyncManager_8$__constructor__(syncManager);
    }

    /**
     * Default target of the "__constructor__" call site, resolved by findSpecial in
     * constructorHandle. The receiver is bound as the handle's first argument, so the SyncManager
     * is its only declared parameter.
     */
    private void $$robo$$android_content_SyncManager_8$__constructor__(SyncManager syncManager) {
        this.syncManager = syncManager;
    }

    public SyncManager$8(SyncManager syncManager) {
        // Setup comes first, so __robo_data__ is already filled before the call site stores the
        // SyncManager.
        $$robo$init();
        invokeConstructor(this, syncManager);
    }

    @Override // android.content.SyncStorageEngine.OnSyncRequestListener
    public void onSyncRequest(Account account, int userId, String authority, Bundle extras) {
        // The body is not called directly; whatever target the call site in cell 3 holds is what
        // runs.
        invokeOnSyncRequest(this, account, userId, authority, extras);
    }

    /**
     * Default behaviour behind the call site: passes the account, user id, authority and extras
     * straight to scheduleSync, with 0L and false as the final two arguments.
     */
    private final void $$robo$$android_content_SyncManager_8$onSyncRequest(Account account, int userId, String authority, Bundle extras) {
        this.syncManager.scheduleSync(account, userId, authority, extras, 0L, false);
    }

    public SyncManager$8() {
        // Runs only per-instance setup; no call site stores a SyncManager here.
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check keeps the first value, so a repeat call does not ask the call site again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * On first use this reads cell 0 and bootstraps a call site named "__constructor__" whose
     * target must have constructorType. A LinkageError raised while linking is stored in the cell
     * instead, so every later call rethrows that same error and does not retry.
     */
    private static void invokeConstructor(SyncManager$8 receiver, SyncManager syncManager) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the static argument and return types to equal the call site type
        // exactly: (SyncManager$8, SyncManager)void. Anything the target throws is rethrown
        // unchanged through pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, syncManager);
        } catch (Throwable e2) {
            throw Linkage.pass(e2);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once in cell 1, and both the constructor and
     * onSyncRequest call sites share it. Reflective failures become LinkageErrors through failure
     * so the cell can cache them.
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
        // The slots are filled out of order, but the result is (Lookup, String, MethodType,
        // MethodHandle)CallSite. That matches the argument order site passes: lookup, name,
        // expected type, then the default target.
        Class[] clsArr = new Class[4];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[3] = MethodHandle.class;
        clsArr[2] = MethodType.class;
        clsArr[1] = String.class;
        return MethodType.methodType(CallSite.class, clsArr);
    }

    private static MethodType constructorType() {
        // The receiver comes first and the SyncManager second, returning void; site checks the
        // bootstrapped target against exactly this type.
        Class[] clsArr = new Class[2];
        clsArr[0] = SyncManager$8.class;
        clsArr[1] = SyncManager.class;
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with SyncManager$8 as the caller binds the private method without
                // virtual dispatch, which prepends the receiver to give (SyncManager$8,
                // SyncManager)void. On success the cached value is returned at once.
                Linkage keep = Linkage.keep(2, MethodHandles.lookup().findSpecial(SyncManager$8.class, "$$robo$$android_content_SyncManager_8$__constructor__", constructorTargetType(), SyncManager$8.class), null);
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
        // Lists only the private body's own parameter; findSpecial adds the receiver.
        Class[] clsArr = new Class[1];
        clsArr[0] = SyncManager.class;
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    /**
     * Follows the same scheme as invokeConstructor, with cell 3 for the call site and cell 4 for
     * its default target. userId stays a primitive int to match Integer.TYPE in the call site
     * type.
     */
    private static void invokeOnSyncRequest(SyncManager$8 receiver, Account account, int userId, String authority, Bundle extras) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onSyncRequest", onSyncRequestType(), onSyncRequestHandle()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, account, userId, authority, extras);
        } catch (Throwable e2) {
            throw Linkage.pass(e2);
        }
    }

    private static MethodType onSyncRequestType() {
        // Slots 3 and 4 are set in reverse order, yet the type is (SyncManager$8, Account, int,
        // String, Bundle)void.
        Class[] clsArr = new Class[5];
        clsArr[0] = SyncManager$8.class;
        clsArr[1] = Account.class;
        clsArr[2] = Integer.TYPE;
        clsArr[4] = Bundle.class;
        clsArr[3] = String.class;
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    private static MethodHandle onSyncRequestHandle() {
        // Once findSpecial prepends the receiver, the handle's type equals onSyncRequestType.
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                Linkage keep = Linkage.keep(4, MethodHandles.lookup().findSpecial(SyncManager$8.class, "$$robo$$android_content_SyncManager_8$onSyncRequest", onSyncRequestImplType(), SyncManager$8.class), null);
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

    private static MethodType onSyncRequestImplType() {
        Class[] clsArr = new Class[4];
        clsArr[0] = Account.class;
        clsArr[1] = Integer.TYPE;
        clsArr[3] = Bundle.class;
        clsArr[2] = String.class;
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    private static Object invokeInitializing(SyncManager$8 receiver) {
        // Uses bootstrapInit, which takes no target handle, to build an "initializing" call site
        // of type (SyncManager$8)Object. Cell 6 caches that bootstrap and cell 5 caches the call
        // site. The returned object becomes __robo_data__.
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
        // (Lookup, String, MethodType)CallSite has one parameter fewer than bootstrapType because
        // no default target is passed.
        Class[] clsArr = new Class[3];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[2] = MethodType.class;
        clsArr[1] = String.class;
        return MethodType.methodType(CallSite.class, clsArr);
    }

    private static MethodType initType() {
        Class[] clsArr = new Class[1];
        clsArr[0] = SyncManager$8.class;
        return MethodType.methodType(Object.class, clsArr);
    }

    // Lazily resolved call sites and method handles, one cell per index; a link failure is cached and rethrown.
    private static final class Linkage {
        /**
         * Cell indexes: 0 constructor call site, 1 bootstrap, 2 constructor target, 3
         * onSyncRequest call site, 4 its target, 5 initializing call site, 6 bootstrapInit. The
         * array is static, so every instance of the class shares it.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        /**
         * Set only for a failed link; in that case value is null.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // When threads race, compareAndSet keeps whichever entry landed first, and each caller
            // gets that stored entry back. The losers' lookups are discarded, so every caller sees
            // the same handle or the same error.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure is thrown again on each use instead of repeating the lookup.
                throw this.error;
            }
            return this.value;
        }

        /**
         * args must be lookup, name and expected MethodType, followed by any extra arguments;
         * args[2] is compared with the target's type. A non-CallSite result or a type mismatch is
         * a RuntimeException, so it comes out wrapped in BootstrapMethodError, while Errors pass
         * through unchanged.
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
                // Needs a bootstrap with at least two parameters whose first is a Lookup. An
                // identity handle for the class in args[2] then casts the bootstrap result to that
                // type.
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
         * A LinkageError cause is returned as it is. Otherwise the exception kind picks the error,
         * for example NoSuchMethodException to NoSuchMethodError; kinds not listed become
         * IncompatibleClassChangeError.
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
            // The cause chain keeps the underlying cause when there is one, and otherwise the
            // reflective exception itself.
            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            // The cast to T is erased, so this throws the original object without a checked
            // declaration. The RuntimeException return type lets callers write throw pass(e).
            throw (T) error;
        }
    }
}
