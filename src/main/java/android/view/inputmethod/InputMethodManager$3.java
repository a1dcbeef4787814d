/*
 * Implements a Runnable that calls startInputInner(null, 0, 0, 0) on its owning
 * InputMethodManager, with the constructor and run routed through lazily linked call sites instead
 * of direct calls. On first use, constructSite and runSite each bootstrap a CallSite through
 * InvokeDynamicSupport.bootstrap, passing a findSpecial handle to the private $$robo$$ body, and
 * then invoke its target exactly. The seven slots of Linkage.cells, shared by all instances, cache
 * these sites, the handles and any linkage error.
 */
package android.view.inputmethod;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class InputMethodManager$3 implements Runnable, ShadowedObject {
    /**
     * Holds the initializing site's result. $$robo$init assigns it once, and $$robo$getData reads
     * it.
     */
    public Object __robo_data__;
    /**
     * Set only by the private constructor body. It is null for instances made with the no-argument
     * constructor.
     */
    InputMethodManager manager;

    private void $$robo$$android_view_inputmethod_InputMethodManager_3$__constructor__(InputMethodManager manager) {
        this.manager = manager;
    }

    /**
     * Real run body. It calls the manager's startInputInner with a null first argument and zeros
     * for the rest, so manager must be non-null here.
     */
    private final void $$robo$$android_view_inputmethod_InputMethodManager_3$run() {
        this.manager.startInputInner(null, 0, 0, 0);
    }

    private void __constructor__(InputMethodManager manager) {
        $$robo$$android_view_inputmethod_InputMethodManager_3$__constructor__(manager);
    }

    /**
     * Fills __robo_data__ first and then runs the constructor body through the slot 0 site, so the
     * data is already set when the body runs.
     */
    public InputMethodManager$3(InputMethodManager manager) {
        $$robo$init();
        constructSite(this, manager);
    }

    @Override // java.lang.Runnable
    public void run() {
        runSite(this);
    }

    public InputMethodManager$3() {
        $$robo$init();
    }

    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initializingSite(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * On first use, links slot 0 from the bootstrap, the name "__constructor__", the site type and
     * the handle from slot 2. Both a site and a failure are cached, so a link error is rethrown on
     * every later construction.
     */
    private static void constructSite(InputMethodManager$3 receiver, InputMethodManager manager) {
        Linkage data = Linkage.cells.get(0);
        // Racing threads may each bootstrap, but keep stores only the first result and returns
        // that same entry to all of them.
        if (data == null) {
            try {
                data = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                data = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) data.get()).getTarget().invokeExact(receiver, manager);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 1 caches InvokeDynamicSupport.bootstrap for both the constructor and run sites. A
     * reflective failure is cached as the LinkageError returned by Linkage.failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage data = Linkage.cells.get(1);
        if (data == null) {
            try {
                data = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                data = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                data = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) data.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    /**
     * The target type with the receiver prepended: (InputMethodManager)void becomes
     * (InputMethodManager$3, InputMethodManager)void. This is the type findSpecial yields and the
     * type Linkage.site checks.
     */
    private static MethodType constructorType() {
        Class<?>[] parameterTypes = {InputMethodManager$3.class, InputMethodManager.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    private static MethodHandle constructorHandle() {
        Linkage data = Linkage.cells.get(2);
        if (data == null) {
            try {
                // findSpecial with this class as the caller reaches the private body directly and
                // takes the receiver as its first parameter.
                data = Linkage.keep(2, MethodHandles.lookup().findSpecial(InputMethodManager$3.class, "$$robo$$android_view_inputmethod_InputMethodManager_3$__constructor__", constructorTargetType(), InputMethodManager$3.class), null);
            } catch (ReflectiveOperationException e) {
                data = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                data = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) data.get();
    }

    private static MethodType constructorTargetType() {
        Class<?>[] parameterTypes = {InputMethodManager.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Same pattern for run: the site is in slot 3 and the private-body handle in slot 4. The
     * target is invoked with just the receiver.
     */
    private static void runSite(InputMethodManager$3 receiver) {
        Linkage data = Linkage.cells.get(3);
        if (data == null) {
            try {
                data = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
            } catch (LinkageError e) {
                data = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) data.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType runType() {
        Class<?>[] parameterTypes = {InputMethodManager$3.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    private static MethodHandle runHandle() {
        Linkage data = Linkage.cells.get(4);
        if (data == null) {
            try {
                data = Linkage.keep(4, MethodHandles.lookup().findSpecial(InputMethodManager$3.class, "$$robo$$android_view_inputmethod_InputMethodManager_3$run", runTargetType(), InputMethodManager$3.class), null);
            } catch (ReflectiveOperationException e) {
                data = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                data = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) data.get();
    }

    private static MethodType runTargetType() {
        Class<?>[] parameterTypes = new Class[0];
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Supplies __robo_data__ through slot 5 and bootstrapInit. No handle is passed because no
     * private body is linked.
     */
    private static Object initializingSite(InputMethodManager$3 receiver) {
        Linkage data = Linkage.cells.get(5);
        if (data == null) {
            try {
                data = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError e) {
                data = Linkage.keep(5, null, e);
            }
        }
        try {
            // The (Object) cast makes the invokeExact type (InputMethodManager$3)Object, which
            // equals initializingType.
            return (Object) ((CallSite) data.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage data = Linkage.cells.get(6);
        if (data == null) {
            try {
                data = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                data = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                data = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) data.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodType initializingType() {
        Class<?>[] parameterTypes = {InputMethodManager$3.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Lazy per-class link cache. Every call to keep passes either a value or an error, never both.
     */
    private static final class Linkage {
        /**
         * Seven slots: 0 and 2 for the constructor, 1 for the shared bootstrap, 3–4 for run and
         * 5–6 for initialization.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * A cached error is thrown on each access, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Checks the bootstrap result. args[2] is the requested MethodType, since args[0] is the
         * lookup and args[1] the name. A result that is not a CallSite, or a target of another
         * type, is rejected.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error rethrown) {
                throw rethrown;
            } catch (Throwable t) {
                // Errors escape as they are. Other throwables, including the ClassCastException
                // and WrongMethodTypeException above, become a BootstrapMethodError.
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error rethrown) {
                throw rethrown;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. An existing LinkageError cause is returned
         * directly, the three specific exceptions get their matching Error, and anything else gets
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            // For example, an IllegalAccessException without a cause yields an IllegalAccessError
            // whose cause is that exception.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Throws t unchecked through the erased cast. The RuntimeException return type only lets
         * callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
