/*
 * Broadcast receiver that, whenever it receives an intent, calls onBootCompleted on the owning
 * SyncManager's mSyncHandler. Neither the constructor nor onReceive runs its body directly: each
 * goes through a call site built by Robolectric's InvokeDynamicSupport.bootstrap, which is handed
 * the private $$robo$$ method handle as its extra argument. Call sites and handles are linked
 * lazily and cached in Linkage.cells by index: 0 constructor site, 1 bootstrap handle, 2
 * constructor handle, 3 onReceive site, 4 onReceive handle, 5 init site, 6 init bootstrap handle.
 * Both constructors fill __robo_data__ through $$robo$init before anything else runs.
 */
package android.content;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SyncManager$2 extends BroadcastReceiver implements ShadowedObject {
    /**
     * Null until $$robo$init stores the result of the "initializing" call site; $$robo$getData
     * returns it as is.
     */
    public Object __robo_data__;
    /**
     * Set only through the constructor call site, so the no-argument constructor leaves it null
     * and onReceive then has no owner to reach.
     */
    SyncManager syncManager;

    /**
     * Real constructor body, reached only through the handle cached in cell 2.
     */
    private void $$robo$$android_content_SyncManager_2$__constructor__(SyncManager syncManager) {
        this.syncManager = syncManager;
    }

    /**
     * Ignores both context and intent; every delivered broadcast triggers the same call.
     */
    private final void $$robo$$android_content_SyncManager_2$onReceive(Context context, Intent intent) {
        this.syncManager.mSyncHandler.onBootCompleted();
    }

    private void __constructor__(SyncManager syncManager) {
        $$robo$$android_content_SyncManager_2$__constructor__(syncManager);
    }

    /**
     * $$robo$init runs first, so __robo_data__ is already set when the constructor call site is
     * invoked.
     */
    public SyncManager$2(SyncManager syncManager) {
        $$robo$init();
        invokeConstructor(this, syncManager);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        invokeOnReceive(this, context, intent);
    }

    public SyncManager$2() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * The first call links cell 0 and every later call reuses it, so the bootstrap runs at most
     * once per stored result.
     */
    private static void invokeConstructor(SyncManager$2 syncManager$2, SyncManager syncManager) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Linkage.site treats arguments[2] as the expected target type, so constructorType
                // must stay third after the lookup and the name.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError error) {
                // Any LinkageError is stored, including one rethrown from cell 1 or cell 2, so
                // later calls fail with that same error and never relink.
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the static argument types (SyncManager$2, SyncManager) and the void
        // return to match the target type exactly, and Linkage.site checked that type.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(syncManager$2, syncManager);
        } catch (Throwable th) {
            // pass never returns and rethrows the throwable unchanged; the throw keyword only ends
            // the path.
            throw Linkage.pass(th);
        }
    }

    /**
     * One bootstrap handle of type (Lookup, String, MethodType, MethodHandle)CallSite, shared by
     * the constructor and onReceive sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Turns a reflective failure into a LinkageError, for example
                // NoSuchMethodException into NoSuchMethodError, so it can be kept in the cell.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the stored error on each call when linking failed.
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
     * The call-site type puts the receiver first because the site is invoked statically with the
     * instance as an argument.
     */
    private static MethodType constructorType() {
        Class[] clsArr = new Class[2];
        clsArr[0] = SyncManager$2.class;
        clsArr[1] = SyncManager.class;
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    /**
     * findSpecial with this class as caller binds the private body without virtual dispatch and
     * prepends the receiver: (SyncManager)void becomes (SyncManager$2, SyncManager)void, which
     * equals constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SyncManager$2.class, "$$robo$$android_content_SyncManager_2$__constructor__", constructorImplType(), SyncManager$2.class), null);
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

    private static void invokeOnReceive(SyncManager$2 syncManager$2, Context context, Intent intent) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // Same pattern as the constructor, using cells 3 and 4, with the target type
                // (SyncManager$2, Context, Intent)void.
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onReceive", onReceiveType(), onReceiveHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(syncManager$2, context, intent);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType onReceiveType() {
        Class[] clsArr = new Class[3];
        clsArr[0] = SyncManager$2.class;
        clsArr[1] = Context.class;
        clsArr[2] = Intent.class;
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    private static MethodHandle onReceiveHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SyncManager$2.class, "$$robo$$android_content_SyncManager_2$onReceive", onReceiveImplType(), SyncManager$2.class), null);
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
     * Unlike the other two sites, the init site gets no implementation handle, only lookup, name
     * and type, which matches initBootstrapType.
     */
    private static Object invokeInitializing(SyncManager$2 syncManager$2) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The (Object) cast keeps the invokeExact return type equal to the Object in initType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(syncManager$2);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Cell 6 holds bootstrapInit, which takes three parameters because it receives no method
     * handle.
     */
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
        return MethodType.methodType(Object.class, new Class[]{SyncManager$2.class});
    }

    // Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown on use.
    private static final class Linkage {
        /**
         * Seven slots, one per index used above. The array is static, so every instance shares the
         * links, and each slot is written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so racing threads agree on one result; the
         * caller gets the stored one, which may be another thread's value or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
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
         * Rejects a bootstrap result that is not a CallSite, or whose target type differs from
         * arguments[2]. Errors pass through as they are; anything else is wrapped in
         * BootstrapMethodError, a LinkageError that callers store.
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
         * Requires at least two bootstrap parameters with Lookup first, then passes the bootstrap
         * result through an identity handle of class arguments[2] to convert it to that type.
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
         * A LinkageError cause is returned directly. Otherwise the three subtypes checked are
         * unrelated siblings, so at most one replaces the default IncompatibleClassChangeError; an
         * IllegalAccessException with no cause becomes an IllegalAccessError caused by itself.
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
            // The cast to T is erased, so checked throwables leave without being wrapped or
            // declared.
            throw (T) thrown;
        }
    }
}
