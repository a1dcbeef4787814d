/*
 * Runnable that keeps requesting redraws of its view root while render profiling is enabled. Each
 * pass posts a ViewRootImpl$1$1 to the attach info's handler and then sleeps 15 ms. The
 * constructors and run reach their private $$robo$$ bodies only through static dispatch methods,
 * which link a call site on first use with InvokeDynamicSupport and then invoke its target. Linked
 * sites, looked-up handles and any link errors live in the class-wide Linkage table of seven
 * slots, and each slot is filled at most once.
 */
package android.view;

import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ViewRootImpl$1 implements Runnable, ShadowedObject {

    /**
     * View root polled on every loop pass; its mRenderProfilingEnabled flag ends the loop, and its
     * handler receives the posts.
     */
    ViewRootImpl viewRoot;

    /**
     * Constructor body bound in slot 2; it stores the view root and nothing else.
     */
    private void $$robo$$android_view_ViewRootImpl_1$__constructor__(ViewRootImpl viewRoot) {
        this.viewRoot = viewRoot;
    }

    /**
     * Body bound in slot 4. The flag is tested before each post, so if profiling is already off,
     * nothing is posted. Each pass gives the handler a fresh ViewRootImpl$1$1 holding this object,
     * whose run marks the root's full area dirty and schedules a traversal. Roughly 150 ms of
     * enabled profiling posts about ten of them.
     */
    private final void $$robo$$android_view_ViewRootImpl_1$run() {
        Log.d("ViewRootImpl", "Starting profiling thread");
        while (viewRoot.mRenderProfilingEnabled) {
            viewRoot.mAttachInfo.mHandler.post(new ViewRootImpl$1$1(this));
            try {
                // The 15 ms pause caps the rate at about 66 posts per second, since each pass
                // sleeps at least that long.
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Log.d("ViewRootImpl", "Exiting profiling thread");
            }
        }
    }

    private void __constructor__(ViewRootImpl viewRoot) {
        $$robo$$android_view_ViewRootImpl_1$__constructor__(viewRoot);
    }

    /**
     * Obtains the data object before the constructor site runs, so __robo_data__ is set before the
     * constructor body can run.
     */
    public ViewRootImpl$1(ViewRootImpl viewRoot) {
        $$robo$init();
        dispatchConstructor(this, viewRoot);
    }

    @Override
    public void run() {
        // run returns only when the linked body does, so with the shown body the calling thread
        // stays in the loop while profiling is enabled.
        dispatchRun(this);
    }

    /**
     * Data object filled by the initializing call site and exposed through $$robo$getData.
     */
    public Object __robo_data__;

    /**
     * Only initializes the data; viewRoot is left unset.
     */
    public ViewRootImpl$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The guard keeps the first non-null data object; after a null result, the next call
        // requests it again.
        if (__robo_data__ == null) {
            __robo_data__ = dispatchInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /* invokedynamic dispatch */
    private static void dispatchConstructor(ViewRootImpl$1 _self, ViewRootImpl viewRoot) {
        // Slot 0 holds the linked constructor site, or the error that linking it raised.
        Linkage linkage = android.view.ViewRootImpl$1.Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Links on first use with the name __constructor__ and the type (ViewRootImpl$1,
                // ViewRootImpl)void, passing the handle of the private constructor body as the
                // extra bootstrap argument.
                linkage = Linkage.keep(0, Linkage.site(android.view.ViewRootImpl$1.bootstrapHandle(),
                                MethodHandles.lookup(), "__constructor__", android.view.ViewRootImpl$1.constructorSiteType(),
                                android.view.ViewRootImpl$1.constructorImplHandle()), null);
            } catch (LinkageError error) {
                // Lookup errors from bootstrapHandle or constructorImplHandle surface from their
                // get calls inside this try. They are therefore cached in slot 0 too, and the link
                // is never retried.
                linkage = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the exact static types (ViewRootImpl$1, ViewRootImpl) and a void call,
        // which is the type site checked the target against.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(_self, viewRoot);
        } catch (Throwable thrown) {
            // pass rethrows checked or unchecked throwables from the target as they are.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the static bootstrap method handle shared by the constructor and run sites; one
     * failed lookup makes both fail with the same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrap", android.view.ViewRootImpl$1.bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Four parameters returning CallSite, matching the lookup, name, type and implementation
     * handle the dispatch methods pass.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] args = new Class<?>[] {android.view.ViewRootImpl$1.class, ViewRootImpl.class};
        return MethodType.methodType(void.class, args);
    }

    /**
     * findSpecial binds the private constructor body for exact, non-virtual calls. With the
     * receiver prepended, its type becomes (ViewRootImpl$1, ViewRootImpl)void, equal to
     * constructorSiteType, so it can satisfy the site's type check.
     */
    private static MethodHandle constructorImplHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.view.ViewRootImpl$1.class,
                        "$$robo$$android_view_ViewRootImpl_1$__constructor__", android.view.ViewRootImpl$1.constructorImplType(),
                        android.view.ViewRootImpl$1.class), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(2, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] args = new Class<?>[] {ViewRootImpl.class};
        return MethodType.methodType(void.class, args);
    }

    /* invokedynamic dispatch */
    private static void dispatchRun(ViewRootImpl$1 _self) {
        // Slot 3 holds the run site, linked with the name run and the type (ViewRootImpl$1)void.
        Linkage linkage = android.view.ViewRootImpl$1.Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(android.view.ViewRootImpl$1.bootstrapHandle(),
                                MethodHandles.lookup(), "run", android.view.ViewRootImpl$1.runSiteType(),
                                android.view.ViewRootImpl$1.runImplHandle()), null);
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
        Class<?>[] args = new Class<?>[] {android.view.ViewRootImpl$1.class};
        return MethodType.methodType(void.class, args);
    }

    /**
     * Slot 4 binds the private run body; its empty parameter list gains the receiver, matching
     * runSiteType.
     */
    private static MethodHandle runImplHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup()
                        .findSpecial(android.view.ViewRootImpl$1.class,
                                "$$robo$$android_view_ViewRootImpl_1$run", android.view.ViewRootImpl$1.runImplType(),
                                android.view.ViewRootImpl$1.class), null);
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
    private static Object dispatchInitializing(ViewRootImpl$1 _self) {
        // Slot 5 holds the initializing site, bootstrapped by bootstrapInit with only lookup, name
        // and type.
        Linkage linkage = android.view.ViewRootImpl$1.Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(android.view.ViewRootImpl$1.initBootstrapHandle(),
                                MethodHandles.lookup(), "initializing", android.view.ViewRootImpl$1.initSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            // Casting to Object keeps the symbolic return type equal to initSiteType's, which
            // invokeExact requires.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(_self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 6 caches the bootstrapInit handle, which only dispatchInitializing uses.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrapInit", android.view.ViewRootImpl$1.initBootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(6, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Three parameters, one fewer than bootstrapType, matching the three arguments the
     * initializing site passes. A count mismatch would make invokeWithArguments throw, which site
     * reports as a BootstrapMethodError.
     */
    private static MethodType initBootstrapType() {
        Class<?>[] args = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType initSiteType() {
        Class<?>[] args = new Class<?>[] {android.view.ViewRootImpl$1.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Caches each linked call site or method handle, or the error raised while linking it.
     */
    private static final class Linkage {
        /**
         * Slots by index: constructor site, bootstrap, constructor body, run site, run body,
         * initializing site, init bootstrap. Entries only go from null to set.
         */
        private static final AtomicReferenceArray<Linkage> cells
                = new AtomicReferenceArray<>(7);

        private final Object value;

        /**
         * Non-null when linking failed; get then throws it instead of returning value.
         */
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only an empty slot is written, and the reread returns whichever entry won, so racing
         * threads agree on one result.
         */
        private static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is rethrown on each call as the same object, never a fresh one.
         */
        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[0] is the lookup, args[1] the name and args[2] the MethodType the target must
         * equal. A non-CallSite result or a target of another type throws. Any non-Error throwable
         * is wrapped as a BootstrapMethodError, so dispatch methods can cache it as a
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
         * Picks the LinkageError that mirrors the reflective failure. An IllegalAccessException,
         * for example, becomes an IllegalAccessError with the same message. A cause that is
         * already a LinkageError is used directly.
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
            // Chains the underlying cause if there is one, otherwise the exception itself, so the
            // reflective failure remains visible in the stack trace.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The erased cast to T lets a checked throwable escape undeclared; the declared
         * RuntimeException result is never produced.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
