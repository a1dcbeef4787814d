/*
 * Runnable that, when run, sets the dirty rectangle of the view root reached through its outer
 * ViewRootImpl$1 to the root's full width and height, then schedules a traversal. The public
 * constructors and run do no work themselves. Each calls a static dispatch method that links a
 * call site once through InvokeDynamicSupport, handing it the handle of the matching private
 * $$robo$$ body, and then invokes the site's current target. Linked sites, looked-up handles and
 * link errors sit in the nested Linkage table, which all instances share and which fills each slot
 * at most once. Each instance also asks an initializing call site for its data object before any
 * constructor dispatch.
 */
package android.view;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ViewRootImpl$1$1 implements Runnable, ShadowedObject {

    /**
     * Outer runnable whose viewRoot is read on every run; the constructor body stores it, while
     * the no-argument constructor leaves it unset.
     */
    ViewRootImpl$1 outer;

    /**
     * Constructor body bound through slot 2 and reached via the call site in slot 0; it only
     * records the outer reference.
     */
    private void $$robo$$android_view_ViewRootImpl_1_1$__constructor__(ViewRootImpl$1 outer) {
        this.outer = outer;
    }

    /**
     * Body bound through slot 4. Rect.set takes left, top, right, bottom, so a 1080 by 1920 root
     * gets a dirty area of 0,0,1080,1920. Filling it before scheduleTraversals means the whole
     * area is already marked when the traversal is requested.
     */
    private final void $$robo$$android_view_ViewRootImpl_1_1$run() {
        outer.viewRoot.mDirty.set(0, 0, outer.viewRoot.mWidth, outer.viewRoot.mHeight);
        outer.viewRoot.scheduleTraversals();
    }

    private void __constructor__(ViewRootImpl$1 outer) {
        $$robo$$android_view_ViewRootImpl_1_1$__constructor__(outer);
    }

    /**
     * Data initialization comes first, so __robo_data__ exists before the constructor call site is
     * linked or invoked.
     */
    public ViewRootImpl$1$1(ViewRootImpl$1 outer) {
        $$robo$init();
        dispatchConstructor(this, outer);
    }

    @Override
    public void run() {
        // Delegates to the site in slot 3; a failed link shows up here as the cached LinkageError,
        // on this and every later call.
        dispatchRun(this);
    }

    /**
     * Per-instance data object produced by the initializing call site; it is public and is the
     * value $$robo$getData returns.
     */
    public Object __robo_data__;

    /**
     * Runs only the data initialization; no outer reference is stored.
     */
    public ViewRootImpl$1$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Asks the call site only while no data is stored. A non-null result is therefore kept for
        // the life of the object, while a null result lets the next call ask again.
        if (__robo_data__ == null) {
            __robo_data__ = dispatchInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /* invokedynamic dispatch */
    private static void dispatchConstructor(ViewRootImpl$1$1 _self, ViewRootImpl$1 _non_static_outer) {
        // Slot 0 caches the linked constructor site or the error from linking it; null means it
        // has not been linked yet.
        Linkage linkage = android.view.ViewRootImpl$1$1.Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // First use links the site. The bootstrap receives a lookup in this class, the
                // name __constructor__, the type (ViewRootImpl$1$1, ViewRootImpl$1)void and the
                // handle of the private constructor body. If two threads race, keep stores only
                // the first entry and both use it.
                linkage = Linkage.keep(0, Linkage.site(android.view.ViewRootImpl$1$1.bootstrapHandle(),
                                MethodHandles.lookup(), "__constructor__", android.view.ViewRootImpl$1$1.constructorSiteType(),
                                android.view.ViewRootImpl$1$1.constructorImplHandle()), null);
            } catch (LinkageError error) {
                // LinkageErrors thrown while fetching the bootstrap or body handle, or thrown by
                // site itself, are cached, so later calls rethrow the same error without retrying
                // the link.
                linkage = Linkage.keep(0, null, error);
            }
        }
        // get throws a cached error before any call is made. getTarget is read on each call, so if
        // the site's target changes later, calls follow it. invokeExact demands the exact site
        // type, which site already compared with the target.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(_self, _non_static_outer);
        } catch (Throwable thrown) {
            // Rethrows what the target threw unchanged, checked exceptions included, so callers
            // see the body's own exceptions.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up the static bootstrap method once into slot 1. A reflective failure is turned into a
     * LinkageError by failure and cached just as a success would be.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrap", android.view.ViewRootImpl$1$1.bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The three standard bootstrap parameters plus one MethodHandle for the implementation,
     * returning CallSite; this matches the four arguments the dispatch methods pass after the
     * bootstrap handle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] args = new Class<?>[] {android.view.ViewRootImpl$1$1.class, android.view.ViewRootImpl$1.class};
        return MethodType.methodType(void.class, args);
    }

    /**
     * findSpecial with this class as the special caller binds the private body without virtual
     * dispatch and prepends the receiver. The (ViewRootImpl$1)void shape from constructorImplType
     * therefore becomes (ViewRootImpl$1$1, ViewRootImpl$1)void, equal to constructorSiteType.
     */
    private static MethodHandle constructorImplHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.view.ViewRootImpl$1$1.class,
                        "$$robo$$android_view_ViewRootImpl_1_1$__constructor__",
                        android.view.ViewRootImpl$1$1.constructorImplType(), android.view.ViewRootImpl$1$1.class), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(2, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] args = new Class<?>[] {android.view.ViewRootImpl$1.class};
        return MethodType.methodType(void.class, args);
    }

    /* invokedynamic dispatch */
    private static void dispatchRun(ViewRootImpl$1$1 _self) {
        // Links the run site into slot 3 the same way as the constructor path, with the name run
        // and the type (ViewRootImpl$1$1)void.
        Linkage linkage = android.view.ViewRootImpl$1$1.Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(android.view.ViewRootImpl$1$1.bootstrapHandle(),
                                MethodHandles.lookup(), "run", android.view.ViewRootImpl$1$1.runSiteType(),
                                android.view.ViewRootImpl$1$1.runImplHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(_self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runSiteType() {
        Class<?>[] args = new Class<?>[] {android.view.ViewRootImpl$1$1.class};
        return MethodType.methodType(void.class, args);
    }

    /**
     * Binds the private run body into slot 4; the empty parameter list from runImplType gains the
     * receiver, giving (ViewRootImpl$1$1)void to match runSiteType.
     */
    private static MethodHandle runImplHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup()
                        .findSpecial(android.view.ViewRootImpl$1$1.class,
                                "$$robo$$android_view_ViewRootImpl_1_1$run", android.view.ViewRootImpl$1$1.runImplType(),
                                android.view.ViewRootImpl$1$1.class), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(4, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType runImplType() {
        Class<?>[] args = new Class<?>[0];
        return MethodType.methodType(void.class, args);
    }

    /* invokedynamic dispatch */
    private static Object dispatchInitializing(ViewRootImpl$1$1 _self) {
        // The initializing site in slot 5 uses bootstrapInit instead and passes only lookup, name
        // and type, with no implementation handle.
        Linkage linkage = android.view.ViewRootImpl$1$1.Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(android.view.ViewRootImpl$1$1.initBootstrapHandle(),
                                MethodHandles.lookup(), "initializing", android.view.ViewRootImpl$1$1.initSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            // The (Object) cast fixes the call's symbolic return type to Object, as invokeExact
            // needs to match initSiteType exactly.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(_self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches the bootstrapInit handle in slot 6, typed by initBootstrapType; a lookup failure
     * becomes a cached LinkageError.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrapInit", android.view.ViewRootImpl$1$1.initBootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(6, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] args = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType initSiteType() {
        Class<?>[] args = new Class<?>[] {android.view.ViewRootImpl$1$1.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Caches each linked call site or method handle, or the error raised while linking it.
     */
    private static final class Linkage {
        /**
         * Seven slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 run site, 4 run
         * body, 5 initializing site, 6 init bootstrap. keep writes a slot only while it is null,
         * so each slot is set at most once.
         */
        private static final AtomicReferenceArray<Linkage> cells
                = new AtomicReferenceArray<>(7);

        /**
         * Linked object when error is null; null when the entry records a failure.
         */
        private final Object value;

        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null followed by a reread means a thread that lost the race discards
         * its own entry and returns the winner's, whether that entry is a success or an error.
         */
        private static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the very same cached error object on every call, so a failed link fails the
         * same way each time.
         */
        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args holds lookup, name, site type and any extra arguments, so args[2] is the requested
         * MethodType. The bootstrap result must be a CallSite whose target has exactly that type.
         * Otherwise the ClassCastException or WrongMethodTypeException, like any other non-Error
         * throwable from the bootstrap, becomes a BootstrapMethodError, which callers catch as a
         * LinkageError.
         */
        private static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Converts a reflective lookup failure into a LinkageError. A cause that already is one is
         * returned unchanged. Otherwise IllegalAccessException maps to IllegalAccessError,
         * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
         * and anything else to IncompatibleClassChangeError. For example, a NoSuchMethodException
         * without a cause yields a NoSuchMethodError with its message and the exception itself as
         * cause.
         */
        private static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Throws any Throwable through an unchecked cast to T, so checked exceptions need no
         * declaration. It never returns; the RuntimeException return type only lets callers write
         * throw pass(...) to end the branch.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
