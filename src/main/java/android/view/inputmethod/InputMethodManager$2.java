/*
 * Implements the input-method callback stub owned by an InputMethodManager, and no public entry
 * point runs its body directly. Each constructor and callback calls a static *Site helper. On
 * first use, that helper asks InvokeDynamicSupport.bootstrap for a CallSite, passing a findSpecial
 * handle to the matching private $$robo$$ body, and then invokes the site's target exactly.
 * Handles, sites and any linkage failure are cached per slot in Linkage.cells, which every
 * instance shares.
 */
package android.view.inputmethod;

import com.android.internal.view.IInputMethodCallback;
import com.android.internal.view.IInputMethodSession;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class InputMethodManager$2 extends IInputMethodCallback.Stub implements ShadowedObject {
    /**
     * Per-instance value produced by the initializing call site and returned by $$robo$getData. It
     * stays null until $$robo$init first runs.
     */
    public Object __robo_data__;
    InputMethodManager manager;

    /**
     * Real constructor body, reached only through the site in slot 0, which is linked with the
     * handle cached in slot 2.
     */
    private void $$robo$$android_view_inputmethod_InputMethodManager_2$__constructor__(InputMethodManager manager) {
        this.manager = manager;
    }

    private final void $$robo$$android_view_inputmethod_InputMethodManager_2$finishedEvent(int seq, boolean handled) {
        this.manager.finishedEvent(seq, handled);
    }

    /**
     * Real sessionCreated body, linked through slots 5 and 6. It ignores the session.
     */
    private final void $$robo$$android_view_inputmethod_InputMethodManager_2$sessionCreated(IInputMethodSession session) {
    }

    private void __constructor__(InputMethodManager manager) {
        $$robo$$android_view_inputmethod_InputMethodManager_2$__constructor__(manager);
    }

    /**
     * Initializes __robo_data__ before the constructor site runs, so the receiver already carries
     * its data when the body stores manager.
     */
    public InputMethodManager$2(InputMethodManager manager) {
        $$robo$init();
        constructSite(this, manager);
    }

    /**
     * Delegates to finishedEventSite. Because the target is called with invokeExact, it must have
     * exactly the type (InputMethodManager$2, int, boolean)void.
     */
    @Override // com.android.internal.view.IInputMethodCallback
    public void finishedEvent(int seq, boolean handled) {
        finishedEventSite(this, seq, handled);
    }

    @Override // com.android.internal.view.IInputMethodCallback
    public void sessionCreated(IInputMethodSession session) {
        sessionCreatedSite(this, session);
    }

    /**
     * Only initializes __robo_data__. No constructor site is invoked, so manager stays null.
     */
    public InputMethodManager$2() {
        $$robo$init();
    }

    @Override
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
     * Links slot 0 at most once. The bootstrap receives the lookup, the name "__constructor__",
     * the site type and the handle to the private body, and later calls reuse the cached site.
     */
    private static void constructSite(InputMethodManager$2 receiver, InputMethodManager manager) {
        Linkage data = Linkage.cells.get(0);
        // Two threads can both see null and both bootstrap. keep lets only the first stored entry
        // win and returns that entry to both threads.
        if (data == null) {
            try {
                data = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            } catch (LinkageError e) {
                // A failed link is cached as well, so every later construction rethrows the same
                // error from data.get() instead of bootstrapping again.
                data = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) data.get()).getTarget().invokeExact(receiver, manager);
        } catch (Throwable t) {
            // pass rethrows t as it is, so exceptions from the body reach the caller unwrapped,
            // checked ones included.
            throw Linkage.pass(t);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap once per class. A lookup failure is cached too,
     * converted by Linkage.failure.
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
     * The receiver is prepended to constructorTargetType, so (InputMethodManager)void becomes
     * (InputMethodManager$2, InputMethodManager)void. That is the type of the findSpecial handle
     * and the type Linkage.site checks the target against.
     */
    private static MethodType constructorType() {
        Class<?>[] parameterTypes = {InputMethodManager$2.class, InputMethodManager.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    private static MethodHandle constructorHandle() {
        Linkage data = Linkage.cells.get(2);
        if (data == null) {
            try {
                // findSpecial with this class as the special caller binds the private method
                // without virtual dispatch. The resulting handle takes the receiver as its first
                // parameter.
                data = Linkage.keep(2, MethodHandles.lookup().findSpecial(InputMethodManager$2.class, "$$robo$$android_view_inputmethod_InputMethodManager_2$__constructor__", constructorTargetType(), InputMethodManager$2.class), null);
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

    private static void finishedEventSite(InputMethodManager$2 receiver, int seq, boolean handled) {
        Linkage data = Linkage.cells.get(3);
        if (data == null) {
            try {
                data = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "finishedEvent", finishedEventType(), finishedEventHandle()), null);
            } catch (LinkageError e) {
                data = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) data.get()).getTarget().invokeExact(receiver, seq, handled);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Receiver, int and boolean, returning void. This must equal the types passed to invokeExact
     * in finishedEventSite, or the call throws WrongMethodTypeException.
     */
    private static MethodType finishedEventType() {
        Class<?>[] parameterTypes = {InputMethodManager$2.class, Integer.TYPE, Boolean.TYPE};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    private static MethodHandle finishedEventHandle() {
        Linkage data = Linkage.cells.get(4);
        if (data == null) {
            try {
                data = Linkage.keep(4, MethodHandles.lookup().findSpecial(InputMethodManager$2.class, "$$robo$$android_view_inputmethod_InputMethodManager_2$finishedEvent", finishedEventTargetType(), InputMethodManager$2.class), null);
            } catch (ReflectiveOperationException e) {
                data = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                data = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) data.get();
    }

    private static MethodType finishedEventTargetType() {
        Class<?>[] parameterTypes = {Integer.TYPE, Boolean.TYPE};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    private static void sessionCreatedSite(InputMethodManager$2 receiver, IInputMethodSession session) {
        Linkage data = Linkage.cells.get(5);
        if (data == null) {
            try {
                data = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "sessionCreated", sessionCreatedType(), sessionCreatedHandle()), null);
            } catch (LinkageError e) {
                data = Linkage.keep(5, null, e);
            }
        }
        try {
            ((CallSite) data.get()).getTarget().invokeExact(receiver, session);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType sessionCreatedType() {
        Class<?>[] parameterTypes = {InputMethodManager$2.class, IInputMethodSession.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    private static MethodHandle sessionCreatedHandle() {
        Linkage data = Linkage.cells.get(6);
        if (data == null) {
            try {
                data = Linkage.keep(6, MethodHandles.lookup().findSpecial(InputMethodManager$2.class, "$$robo$$android_view_inputmethod_InputMethodManager_2$sessionCreated", sessionCreatedTargetType(), InputMethodManager$2.class), null);
            } catch (ReflectiveOperationException e) {
                data = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                data = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) data.get();
    }

    private static MethodType sessionCreatedTargetType() {
        Class<?>[] parameterTypes = {IInputMethodSession.class};
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Produces the value stored in __robo_data__. It uses slot 7 and the three-argument
     * bootstrapInit, so no handle to a private body is passed.
     */
    private static Object initializingSite(InputMethodManager$2 receiver) {
        Linkage data = Linkage.cells.get(7);
        if (data == null) {
            try {
                data = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError e) {
                data = Linkage.keep(7, null, e);
            }
        }
        try {
            return (Object) ((CallSite) data.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage data = Linkage.cells.get(8);
        if (data == null) {
            try {
                data = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                data = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                data = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) data.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodType initializingType() {
        Class<?>[] parameterTypes = {InputMethodManager$2.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Per-class link cache. Every call to keep passes either a resolved value or the LinkageError
     * from resolving it, with the other left null.
     */
    private static final class Linkage {
        /**
         * Nine slots: 0 and 2 for the constructor, 1 for the bootstrap handle shared by the sites
         * in 0, 3 and 5, 3–4 for finishedEvent, 5–6 for sessionCreated and 7–8 for initialization.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet writes only into an empty slot. Reading the slot back returns the
            // winner, so all callers agree even when a later attempt produced a different value or
            // error.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap handle and validates its result. args[0] is the lookup, args[1] the
         * name and args[2] the expected MethodType. A result that is not a CallSite, or a target
         * of any other type, is rejected.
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
                // Errors pass through unchanged. Anything else, including the ClassCastException
                // and WrongMethodTypeException thrown above, is wrapped in a BootstrapMethodError,
                // which callers then cache.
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
         * Maps a reflective lookup exception to a LinkageError. A LinkageError cause is returned
         * as it is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException each get their matching Error, and any other exception gets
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
            // For example, a NoSuchMethodException with no cause yields a NoSuchMethodError whose
            // cause is that exception itself.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Throws t unchanged through the erased generic cast, so checked exceptions are not
         * wrapped. The RuntimeException return type only lets callers write throw pass(t); the
         * method never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
