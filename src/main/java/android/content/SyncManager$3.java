/*
 * Broadcast receiver that asks the owning SyncManager to schedule a sync for UserHandle.USER_ALL,
 * but only while the connectivity manager reports background data as enabled. The constructor and
 * onReceive are dispatched through call sites linked by Robolectric's
 * InvokeDynamicSupport.bootstrap, each given the matching private $$robo$$ body as a handle.
 * __robo_data__ is filled once by $$robo$init through a separate "initializing" site before the
 * constructor site runs. Links live in the static Linkage.cells, seven slots indexed as the
 * methods below use them, and each slot keeps either a result or the LinkageError that linking
 * raised.
 */
package android.content;

import android.os.Bundle;
import android.os.UserHandle;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SyncManager$3 extends BroadcastReceiver implements ShadowedObject {
    /**
     * Stays null until the "initializing" call site returns; read back unchanged by
     * $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Owner whose connectivity manager and scheduleSync are used; only the constructor call site
     * assigns it.
     */
    SyncManager syncManager;

    private void $$robo$$android_content_SyncManager_3$__constructor__(SyncManager syncManager) {
        this.syncManager = syncManager;
    }

    /**
     * context and intent are not read; whether to sync depends only on the background data
     * setting.
     */
    private final void $$robo$$android_content_SyncManager_3$onReceive(Context context, Intent intent) {
        if (this.syncManager.getConnectivityManager().getBackgroundDataSetting()) {
            // A new empty Bundle is built on each broadcast, so no extras are carried between
            // calls.
            this.syncManager.scheduleSync(null, UserHandle.USER_ALL, null, new Bundle(), 0L, false);
        }
    }

    private void __constructor__(SyncManager syncManager) {
        $$robo$$android_content_SyncManager_3$__constructor__(syncManager);
    }

    /**
     * Initializes __robo_data__ first, then routes the SyncManager argument through call site 0 to
     * the private body.
     */
    public SyncManager$3(SyncManager syncManager) {
        $$robo$init();
        invokeConstructor(this, syncManager);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        invokeOnReceive(this, context, intent);
    }

    /**
     * Leaves syncManager null; only $$robo$init runs.
     */
    public SyncManager$3() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check makes repeated calls harmless, since the data is created only once.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Reads cell 0 and links it only when empty; a stored error is rethrown by get on every call.
     */
    private static void invokeConstructor(SyncManager$3 syncManager$3, SyncManager syncManager) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // bootstrapHandle and constructorHandle run before site, so a LinkageError from
                // cell 1 or 2 lands here and is copied into cell 0.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // The exact static types (SyncManager$3, SyncManager)void must match constructorType, as
        // invokeExact requires.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(syncManager$3, syncManager);
        } catch (Throwable th) {
            // Exceptions from the body leave unchanged through pass, without wrapping.
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Looks up the static bootstrap with the four-parameter type from bootstrapType;
                // cell 1 serves both call sites.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A reflective failure is stored as the LinkageError built by failure.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] clsArr = new Class[4];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        clsArr[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, clsArr);
    }

    /**
     * The receiver leads the parameter list because the site's target takes the instance
     * explicitly.
     */
    private static MethodType constructorType() {
        Class[] clsArr = new Class[2];
        clsArr[0] = SyncManager$3.class;
        clsArr[1] = SyncManager.class;
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial adds the receiver type to constructorImplType's (SyncManager)void,
                // giving (SyncManager$3, SyncManager)void, which site then checks against
                // constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SyncManager$3.class, "$$robo$$android_content_SyncManager_3$__constructor__", constructorImplType(), SyncManager$3.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(Void.TYPE, new Class[]{SyncManager.class});
    }

    /**
     * Links cells 3 and 4 on first use, just as invokeConstructor links 0 and 2.
     */
    private static void invokeOnReceive(SyncManager$3 syncManager$3, Context context, Intent intent) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onReceive", onReceiveType(), onReceiveHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(syncManager$3, context, intent);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType onReceiveType() {
        Class[] clsArr = new Class[3];
        clsArr[0] = SyncManager$3.class;
        clsArr[1] = Context.class;
        clsArr[2] = Intent.class;
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    private static MethodHandle onReceiveHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SyncManager$3.class, "$$robo$$android_content_SyncManager_3$onReceive", onReceiveImplType(), SyncManager$3.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onReceiveImplType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Context.class, Intent.class});
    }

    /**
     * The init site is built without an implementation handle, so its bootstrap is the
     * three-parameter bootstrapInit from cell 6.
     */
    private static Object invokeInitializing(SyncManager$3 syncManager$3) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The result becomes __robo_data__ through $$robo$init.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(syncManager$3);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class[] clsArr = new Class[3];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, clsArr);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class[]{SyncManager$3.class});
    }

    // Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown on use.
    private static final class Linkage {
        /**
         * Static, so every instance reuses the same seven links once one is stored.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first stored Linkage survives; later keep calls for that cell return it and
            // drop their own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The type check compares the site's target type with arguments[2], the MethodType passed
         * after lookup and name.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects a bootstrap handle with fewer than two parameters or without Lookup first,
         * before invoking it.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The cause given to the new error is the underlying cause when there is one, otherwise
         * the reflective exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Erasure makes the cast unchecked, so the original throwable is thrown as is.
            throw (T) thrown;
        }
    }
}
