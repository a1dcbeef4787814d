package android.animation;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InstrumentedInterface;
import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Abstract animator whose public methods each forward to a lazily linked call site. The private
 * $$robo$$ methods hold the bodies those call sites are bootstrapped with. __robo_data__ holds the
 * per-instance object returned by the "initializing" site.
 */
public abstract class Animator implements Cloneable, ShadowedObject {
    public java.lang.Object __robo_data__;
    /**
     * $$robo$init runs first, so __robo_data__ is already filled when site$0 runs the constructor
     * body through its call site.
     */
    public Animator() {
        $$robo$init();
        site$0(this);
    }

    public interface AnimatorListener extends InstrumentedInterface {

        void onAnimationStart(Animator animation);
        void onAnimationEnd(Animator animation);
        void onAnimationCancel(Animator animation);
        void onAnimationRepeat(Animator animation);
    }

    public abstract long getStartDelay();

    public abstract void setStartDelay(long startDelay);

    public abstract android.animation.Animator setDuration(long duration);

    public abstract long getDuration();

    public abstract void setInterpolator(TimeInterpolator interpolator);

    public abstract boolean isRunning();

    ArrayList<AnimatorListener> mListeners;

    /**
     * Constructor body: no listener list exists until the first addListener.
     */
    private void $$robo$$android_animation_Animator$__constructor__() {
        mListeners = null;
    }

    private final void $$robo$$android_animation_Animator$start() {
        // no-op
    }

    private final void $$robo$$android_animation_Animator$cancel() {
        // no-op
    }

    private final void $$robo$$android_animation_Animator$end() {
        // no-op
    }

    /**
     * Started is the same as running here; subclasses decide through isRunning.
     */
    private final boolean $$robo$$android_animation_Animator$isStarted() {
        return isRunning();
    }

    /**
     * Creates the list on first use. Nothing stops duplicates or null: adding the same listener
     * twice stores it twice.
     */
    private final void $$robo$$android_animation_Animator$addListener(AnimatorListener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<AnimatorListener>();
        }
        mListeners.add(listener);
    }

    /**
     * Removes only the first equal entry. Once the list is empty it is dropped back to null, so a
     * null list is the only "no listeners" state that getListeners shows.
     */
    private final void $$robo$$android_animation_Animator$removeListener(AnimatorListener listener) {
        if (mListeners == null) {
            return;
        }
        mListeners.remove(listener);
        if (mListeners.size() == 0) {
            mListeners = null;
        }
    }

    /**
     * Returns the animator's own list, not a copy, or null when there are no listeners. Callers
     * that change it change this animator.
     */
    private final ArrayList<AnimatorListener> $$robo$$android_animation_Animator$getListeners() {
        return mListeners;
    }

    /**
     * The list is cleared before it is dropped, so any caller still holding it from getListeners
     * also sees it empty.
     */
    private final void $$robo$$android_animation_Animator$removeAllListeners() {
        if (mListeners != null) {
            mListeners.clear();
            mListeners = null;
        }
    }

    /**
     * Object.clone copies every field shallowly, including __robo_data__. Only the listener list
     * is replaced, so adding to or removing from the clone leaves the original alone. The listener
     * objects themselves are shared by both.
     */
    private final Animator $$robo$$android_animation_Animator$clone() {
        try {
            final Animator anim = (Animator) super.clone();
            if (mListeners != null) {
                final ArrayList<AnimatorListener> oldListeners = mListeners;
                anim.mListeners = new ArrayList<AnimatorListener>();
                int numListeners = oldListeners.size();
                for (int i = 0; i < numListeners; ++i) {
                    anim.mListeners.add(oldListeners.get(i));
                }
            }
            return anim;
        } catch (CloneNotSupportedException e) {
            // Animator implements Cloneable, so Object.clone is not expected to throw here.
            throw new AssertionError();
        }
    }

    private final void $$robo$$android_animation_Animator$setupStartValues() {
        // No-op
    }

    private final void $$robo$$android_animation_Animator$setupEndValues() {
        // No-op
    }

    private final void $$robo$$android_animation_Animator$setTarget(Object target) {
        // No-op
    }

    /**
     * Runs the private constructor body directly, without going through site$0.
     */
    private void __constructor__() {
        $$robo$$android_animation_Animator$__constructor__();
    }

    /**
     * Each public method only forwards to its site method. What actually runs is the current
     * target of the call site linked there, not necessarily the private body.
     */
    public void start() {
        site$1(this);
    }

    public void cancel() {
        site$2(this);
    }

    public void end() {
        site$3(this);
    }

    public boolean isStarted() {
        return site$4(this);
    }

    public void addListener(android.animation.Animator.AnimatorListener listener) {
        site$5(this, listener);
    }

    public void removeListener(android.animation.Animator.AnimatorListener listener) {
        site$6(this, listener);
    }

    /**
     * The raw ArrayList returned by site$7 is passed on as a typed list, hence the unchecked
     * suppression.
     */
    @SuppressWarnings("unchecked")
    public java.util.ArrayList<android.animation.Animator.AnimatorListener> getListeners() {
        return site$7(this);
    }

    public void removeAllListeners() {
        site$8(this);
    }

    @Override
    public android.animation.Animator clone() {
        return site$9(this);
    }

    public void setupStartValues() {
        site$10(this);
    }

    public void setupEndValues() {
        site$11(this);
    }

    public void setTarget(Object target) {
        site$12(this, target);
    }

    /**
     * Fills __robo_data__ only while it is null, so a second call keeps the existing object.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = site$13(this);
        }

    }

    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On the first call, cell 0 is linked through the shared bootstrap under the name
     * "__constructor__" with type (Animator)void, and handle$1 is passed as the extra argument. A
     * LinkageError is cached too, so every later call rethrows it instead of relinking.
     * invokeExact needs the target type to match type$1 exactly. Linkage$.site checks that at link
     * time.
     */
    private static void site$0(Animator animator) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(animator);
        } catch (Throwable thrown) {
            // Anything the target throws, checked or not, reaches the caller unwrapped.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * The bootstrap shared by all site methods except site$13. Its type, from type$0, is (Lookup,
     * String, MethodType, MethodHandle) CallSite, matching the four arguments each site method
     * passes.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the LinkageError subtype that normal
                // linking would throw. That error is then cached like any other.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Call site type for no-argument void methods: the receiver is the only parameter.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {Animator.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with Animator as the caller binds straight to Animator's private body, with no
     * virtual dispatch. Its type$2 leaves out the receiver, but the returned handle takes it
     * first, giving (Animator)void.
     */
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$__constructor__", type$2(),
                        Animator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Method type of a void body with no parameters. The receiver is added by findSpecial.
     */
    private static MethodType type$2() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static void site$1(Animator animator) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "start", type$1(), handle$2()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(animator);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$start", type$2(),
                        Animator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static void site$2(Animator animator) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "cancel", type$1(), handle$3()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(animator);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$cancel", type$2(),
                        Animator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static void site$3(Animator animator) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "end", type$1(), handle$4()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(animator);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$4() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$end", type$2(), Animator.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(8, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same pattern as site$0, but the result is cast to boolean. The cast in front of invokeExact
     * is part of the exact call type.
     */
    private static boolean site$4(Animator animator) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "isStarted", type$3(), handle$5()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(animator);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {Animator.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static MethodHandle handle$5() {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$isStarted", type$4(),
                        Animator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(10, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Two-argument variant: the call site type, from type$5, is (Animator, AnimatorListener)void.
     */
    private static void site$5(Animator animator, AnimatorListener listener) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "addListener", type$5(), handle$6()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(animator, listener);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {Animator.class, AnimatorListener.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$6() {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$addListener", type$6(),
                        Animator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(12, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {AnimatorListener.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void site$6(Animator animator, AnimatorListener listener) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "removeListener", type$5(), handle$7()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(animator, listener);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$7() {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$removeListener", type$6(),
                        Animator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(14, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * A raw ArrayList is used because invokeExact matches the erased return type from type$7.
     */
    private static ArrayList site$7(Animator animator) {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "getListeners", type$7(), handle$8()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }
        try {
            return (ArrayList) ((CallSite) linked.get()).getTarget().invokeExact(animator);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$7() {
        Class<?>[] parameters = {Animator.class};
        return MethodType.methodType(ArrayList.class, parameters);
    }

    private static MethodHandle handle$8() {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$getListeners", type$8(),
                        Animator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(16, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$8() {
        Class<?>[] parameters = {};
        return MethodType.methodType(ArrayList.class, parameters);
    }

    private static void site$8(Animator animator) {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "removeAllListeners", type$1(), handle$9()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(animator);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$9() {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$removeAllListeners", type$2(),
                        Animator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(18, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The clone site returns Animator, so type$9 and the cast must both say Animator, not Object.
     */
    private static Animator site$9(Animator animator) {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "clone", type$9(), handle$10()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(19, null, error);
            }
        }
        try {
            return (Animator) ((CallSite) linked.get()).getTarget().invokeExact(animator);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$9() {
        Class<?>[] parameters = {Animator.class};
        return MethodType.methodType(Animator.class, parameters);
    }

    private static MethodHandle handle$10() {
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$clone", type$10(),
                        Animator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(20, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(20, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$10() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Animator.class, parameters);
    }

    private static void site$10(Animator animator) {
        Linkage$ linked = Linkage$.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage$.keep(21,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "setupStartValues", type$1(), handle$11()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(21, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(animator);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$11() {
        Linkage$ linked = Linkage$.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage$.keep(22,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$setupStartValues", type$2(),
                        Animator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(22, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(22, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static void site$11(Animator animator) {
        Linkage$ linked = Linkage$.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage$.keep(23,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "setupEndValues", type$1(), handle$12()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(23, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(animator);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$12() {
        Linkage$ linked = Linkage$.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage$.keep(24,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$setupEndValues", type$2(),
                        Animator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(24, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(24, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static void site$12(Animator animator, Object target) {
        Linkage$ linked = Linkage$.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage$.keep(25,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "setTarget", type$11(), handle$13()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(25, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(animator, target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$11() {
        Class<?>[] parameters = {Animator.class, Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$13() {
        Linkage$ linked = Linkage$.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage$.keep(26,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$setTarget", type$12(),
                        Animator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(26, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(26, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$12() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Links with a different bootstrap, bootstrapInit. It takes no method handle argument and is
     * called under the name "initializing". The call site must have type (Animator)Object.
     */
    private static Object site$13(Animator animator) {
        Linkage$ linked = Linkage$.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage$.keep(27,
                        Linkage$.site(handle$14(), MethodHandles.lookup(), "initializing", type$14()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(27, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(animator);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * The bootstrapInit type, from type$13, is (Lookup, String, MethodType) CallSite, one
     * parameter fewer than the shared bootstrap.
     */
    private static MethodHandle handle$14() {
        Linkage$ linked = Linkage$.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage$.keep(28,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$13()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(28, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(28, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$13() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$14() {
        Class<?>[] parameters = {Animator.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Links each call site or method handle once and caches it, or the linkage error, in its own cell.
    private static final class Linkage$ {
        /**
         * 29 cells, indices 0 to 28. Each site or handle method owns exactly one index. Two
         * methods sharing one would get each other's cached value.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(29);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * First writer wins. If two threads link the same cell at once, the loser drops its own
         * result and returns the winner's. So every caller of one cell sees the same call site,
         * handle or error.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call. A link failure therefore surfaces at each use,
         * not only the first.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the MethodType passed after lookup and name. The linked target must have
         * exactly that type, because the callers use invokeExact. A wrong type is reported here,
         * while linking. Errors pass through unchanged, and other throwables are wrapped in
         * BootstrapMethodError.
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
         * For bootstraps producing a value rather than a call site. The bootstrap must take at
         * least two parameters with Lookup first. arguments[2] must be a Class, and passing the
         * result through that class's identity handle converts it to that type or fails.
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
         * A LinkageError cause is returned as is. Otherwise the exception maps to a LinkageError:
         * IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. The new error's cause is the exception's own cause when
         * there is one, otherwise the exception itself.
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

        // Rethrows any throwable without wrapping it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
