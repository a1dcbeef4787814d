/*
 * Provides an abstract animation base class whose public operations each run through a lazily
 * linked call site rather than calling their bodies directly. Each public method hands its
 * arguments to a static invoke helper. On first use that helper builds a CallSite from
 * Robolectric's InvokeDynamicSupport bootstrap, passing a findSpecial handle to the matching
 * private body, and then calls the site's target with invokeExact. Sites, handles and linkage
 * errors are cached in Linkage$.cells, slots 0 to 28, and shared by all instances. The only
 * per-instance state is the listener list and __robo_data__, which $$robo$init fills before the
 * constructor body runs.
 */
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
 * Abstract because start delay, duration, interpolator and running state are left to subclasses;
 * the isStarted body answers through the subclass's isRunning.
 */
public abstract class Animator implements Cloneable, ShadowedObject {
    /**
     * Per-instance value returned by the initializing call site; $$robo$init sets it while it is
     * still null, and $$robo$getData hands it out.
     */
    public java.lang.Object __robo_data__;
    /**
     * $$robo$init runs first, so __robo_data__ is already filled when invokeConstructor runs the constructor
     * body through its call site.
     */
    public Animator() {
        $$robo$init();
        // The cell-0 site target receives the new instance as its only argument, matching the
        // (Animator)void site type.
        invokeConstructor(this);
    }

    /**
     * Listener type held in mListeners; within this class listeners are only added, removed,
     * copied on clone and returned, never called.
     */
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

    /**
     * The isStarted body returns this value, so a subclass defines both running and started state
     * through this one method.
     */
    public abstract boolean isRunning();

    /**
     * Null whenever no listener is held: created by the first addListener, reset to null by
     * removeListener once it empties and by removeAllListeners; getListeners returns this list
     * object itself, so callers see later changes.
     */
    ArrayList<AnimatorListener> mListeners;

    private void $$robo$$android_animation_Animator$__constructor__() {
        // Begins with no list; the add path creates one only when first needed, so an animator
        // that never gets listeners allocates none.
        mListeners = null;
    }

    /**
     * Empty body; calling start through its site leaves every field of this class unchanged.
     */
    private final void $$robo$$android_animation_Animator$start() {
        // no-op
    }

    private final void $$robo$$android_animation_Animator$cancel() {
        // no-op
    }

    private final void $$robo$$android_animation_Animator$end() {
        // no-op
    }

    private final boolean $$robo$$android_animation_Animator$isStarted() {
        // A virtual call, so the subclass's isRunning decides the answer even though the body
        // itself is bound with findSpecial.
        return isRunning();
    }

    private final void $$robo$$android_animation_Animator$addListener(AnimatorListener listener) {
        // Lazy creation keeps the rule that an animator with no listeners holds null rather than
        // an empty list.
        if (mListeners == null) {
            mListeners = new ArrayList<AnimatorListener>();
        }
        // Duplicates and null are both accepted: adding listener A twice stores two entries, and
        // one removeListener(A) drops only one of them.
        mListeners.add(listener);
    }

    private final void $$robo$$android_animation_Animator$removeListener(AnimatorListener listener) {
        // Nothing was ever registered, or everything was removed, so there is nothing to drop.
        if (mListeners == null) {
            return;
        }
        // ArrayList.remove(Object) removes only the first element equal to the argument and does
        // nothing when it is absent.
        mListeners.remove(listener);
        // Resets an emptied list to null, e.g. add A then remove A leaves mListeners null, so
        // getListeners reports null rather than an empty list.
        if (mListeners.size() == 0) {
            mListeners = null;
        }
    }

    private final ArrayList<AnimatorListener> $$robo$$android_animation_Animator$getListeners() {
        // May return null, and returns the live list rather than a copy.
        return mListeners;
    }

    private final void $$robo$$android_animation_Animator$removeAllListeners() {
        // clear runs before the reset so that a caller still holding the list from getListeners
        // also sees it empty.
        if (mListeners != null) {
            mListeners.clear();
            mListeners = null;
        }
    }

    private final Animator $$robo$$android_animation_Animator$clone() {
        try {
            // Object.clone copies fields shallowly, so at this point the copy still shares this
            // animator's listener list.
            final Animator anim = (Animator) super.clone();
            if (mListeners != null) {
                final ArrayList<AnimatorListener> oldListeners = mListeners;
                // A fresh list with the same listener references, so adding to or removing from
                // one animator leaves the other's list alone; the listener objects themselves stay
                // shared.
                anim.mListeners = new ArrayList<AnimatorListener>();
                int numListeners = oldListeners.size();
                for (int i = 0; i < numListeners; ++i) {
                    anim.mListeners.add(oldListeners.get(i));
                }
            }
            return anim;
        } catch (CloneNotSupportedException e) {
            // Animator implements Cloneable, so Object.clone cannot throw here; reaching this
            // branch would break that rule, hence an AssertionError.
            throw new AssertionError();
        }
    }

    private final void $$robo$$android_animation_Animator$setupStartValues() {
        // No-op
    }

    private final void $$robo$$android_animation_Animator$setupEndValues() {
        // No-op
    }

    /**
     * The target is ignored; no field stores it.
     */
    private final void $$robo$$android_animation_Animator$setTarget(Object target) {
        // No-op
    }

    /**
     * Runs the private constructor body directly, without going through invokeConstructor.
     */
    private void __constructor__() {
        $$robo$$android_animation_Animator$__constructor__();
    }

    public void start() {
        // Each public method passes this, and any argument, to a static helper that owns one call
        // site; invokeConstructor shows the linking steps every helper follows.
        invokeStart(this);
    }

    public void cancel() {
        invokeCancel(this);
    }

    public void end() {
        invokeEnd(this);
    }

    public boolean isStarted() {
        return invokeIsStarted(this);
    }

    public void addListener(android.animation.Animator.AnimatorListener listener) {
        invokeAddListener(this, listener);
    }

    public void removeListener(android.animation.Animator.AnimatorListener listener) {
        invokeRemoveListener(this, listener);
    }

    /**
     * The raw ArrayList returned by invokeGetListeners is passed on as a typed list, hence the unchecked
     * suppression.
     */
    @SuppressWarnings("unchecked")
    public java.util.ArrayList<android.animation.Animator.AnimatorListener> getListeners() {
        // Null is passed straight through when no listener is registered.
        return invokeGetListeners(this);
    }

    public void removeAllListeners() {
        invokeRemoveAllListeners(this);
    }

    @Override
    public android.animation.Animator clone() {
        // Returns whatever the clone site's target produces, typed Animator by the site's type.
        return invokeClone(this);
    }

    public void setupStartValues() {
        invokeSetupStartValues(this);
    }

    public void setupEndValues() {
        invokeSetupEndValues(this);
    }

    public void setTarget(Object target) {
        invokeSetTarget(this, target);
    }

    /**
     * The null check makes repeated calls keep the first value instead of querying the
     * initializing site again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }

    }

    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On the first call, cell 0 is linked through the shared bootstrap under the name
     * "__constructor__" with type (Animator)void, and constructorHandle is passed as the extra argument. A
     * LinkageError is cached too, so every later call rethrows it instead of relinking.
     * invokeExact needs the target type to match voidNoArgsType exactly. Linkage$.site checks that at link
     * time.
     */
    private static void invokeConstructor(Animator animator) {
        // A plain read is enough: a non-null slot is never replaced, because keep only writes into
        // an empty slot.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError here can come from bootstrapHandle, constructorHandle or site,
                // e.g. a cached NoSuchMethodError from cell 2; each case ends up cached in cell 0.
                linked = Linkage$.keep(0,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", voidNoArgsType(), constructorHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        // get rethrows a cached linkage error; anything the target throws, checked or not, leaves
        // unchanged through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(animator);
        } catch (Throwable thrown) {
            // pass always throws itself; the throw keyword only tells the compiler that control
            // ends here.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * The bootstrap shared by all site methods except invokeInitializing. Its type, from bootstrapType, is (Lookup,
     * String, MethodType, MethodHandle) CallSite, matching the four arguments each site method
     * passes.
     */
    private static MethodHandle bootstrapHandle() {
        // Cell 1 is shared by every site helper except invokeInitializing, so the findStatic
        // lookup runs once for the whole class.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // findStatic reports failures as checked exceptions; failure turns them into the
                // matching LinkageError so they are cached like any other link failure.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Parameter order must be Lookup, name, type, then the body handle, the same order site
        // receives its arguments in.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Site type for the seven receiver-only void calls: the constructor, start, cancel, end,
     * removeAllListeners, setupStartValues and setupEndValues.
     */
    private static MethodType voidNoArgsType() {
        Class<?>[] parameters = {Animator.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with Animator as the caller binds straight to Animator's private body, with no
     * virtual dispatch. Its voidNoArgsBodyType leaves out the receiver, but the returned handle takes it
     * first, giving (Animator)void.
     */
    private static MethodHandle constructorHandle() {
        // Cell 2 holds the constructor body handle; cell 0 holds the site built from it.
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$__constructor__", voidNoArgsBodyType(),
                        Animator.class), null);
            } catch (ReflectiveOperationException error) {
                // A missing or inaccessible body method becomes NoSuchMethodError or
                // IllegalAccessError, stored so every later lookup rethrows it.
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType voidNoArgsBodyType() {
        // Body type without the receiver, used for six void bodies; findSpecial adds Animator in
        // front, giving exactly voidNoArgsType.
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static void invokeStart(Animator animator) {
        // Site in cell 3 and its body handle in cell 4; later pairs continue the same way, cancel
        // 5 and 6 up to setTarget 25 and 26.
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "start", voidNoArgsType(), startHandle()), null);
            } catch (LinkageError error) {
                // Caching the error means a failed start link is never retried; each later start
                // rethrows the same error.
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(animator);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle startHandle() {
        // lookup() here is Animator's own, which is what gives findSpecial access to the private
        // body.
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$start", voidNoArgsBodyType(),
                        Animator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static void invokeCancel(Animator animator) {
        // Same pattern as invokeStart, using cells 5 and 6.
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "cancel", voidNoArgsType(), cancelHandle()), null);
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

    private static MethodHandle cancelHandle() {
        // Bound with Animator as the special caller, so a subclass cannot redirect this handle to
        // another method.
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$cancel", voidNoArgsBodyType(),
                        Animator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static void invokeEnd(Animator animator) {
        // Site in cell 7, its body handle in cell 8.
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "end", voidNoArgsType(), endHandle()), null);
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

    private static MethodHandle endHandle() {
        // Failures map through failure and are kept in cell 8.
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$end", voidNoArgsBodyType(), Animator.class),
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
     * Same pattern as invokeConstructor, but the result is cast to boolean. The cast in front of invokeExact
     * is part of the exact call type.
     */
    private static boolean invokeIsStarted(Animator animator) {
        // Site in cell 9, body handle in cell 10.
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "isStarted", isStartedType(), isStartedHandle()), null);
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

    private static MethodType isStartedType() {
        // site compares the target's type against this one, so a target returning anything but
        // boolean is rejected at link time, wrapped as BootstrapMethodError.
        Class<?>[] parameters = {Animator.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static MethodHandle isStartedHandle() {
        // Bound with isStartedBodyType, which findSpecial turns into (Animator)boolean to match
        // isStartedType.
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$isStarted", isStartedBodyType(),
                        Animator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(10, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType isStartedBodyType() {
        Class<?>[] parameters = {};
        // The receiver is left out here; findSpecial supplies it.
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Two-argument variant: the call site type, from listenerArgType, is (Animator, AnimatorListener)void.
     */
    private static void invokeAddListener(Animator animator, AnimatorListener listener) {
        // Site in cell 11, body handle in cell 12; the listener is passed on unchanged, null
        // included.
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "addListener", listenerArgType(), addListenerHandle()), null);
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

    private static MethodType listenerArgType() {
        // Shared by the addListener and removeListener sites.
        Class<?>[] parameters = {Animator.class, AnimatorListener.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle addListenerHandle() {
        // Cell 12 caches the addListener body handle for all instances.
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$addListener", listenerArgBodyType(),
                        Animator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(12, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType listenerArgBodyType() {
        // With the receiver added by findSpecial this becomes listenerArgType exactly.
        Class<?>[] parameters = {AnimatorListener.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void invokeRemoveListener(Animator animator, AnimatorListener listener) {
        // Site in cell 13, body handle in cell 14, sharing listenerArgType with addListener.
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "removeListener", listenerArgType(), removeListenerHandle()), null);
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

    private static MethodHandle removeListenerHandle() {
        // A lookup failure is converted to a LinkageError and stored in cell 14.
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$removeListener", listenerArgBodyType(),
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
     * A raw ArrayList is used because invokeExact matches the erased return type from getListenersType.
     */
    private static ArrayList invokeGetListeners(Animator animator) {
        // Site in cell 15, body handle in cell 16.
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "getListeners", getListenersType(), getListenersHandle()), null);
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

    private static MethodType getListenersType() {
        // MethodType holds only erased classes, so the return type is plain ArrayList with no
        // element type.
        Class<?>[] parameters = {Animator.class};
        return MethodType.methodType(ArrayList.class, parameters);
    }

    private static MethodHandle getListenersHandle() {
        // The handle returns the live list field, so the site result is the same object, not a
        // copy.
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$getListeners", getListenersBodyType(),
                        Animator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(16, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getListenersBodyType() {
        // Erased return type, matching getListenersType once findSpecial adds the receiver.
        Class<?>[] parameters = {};
        return MethodType.methodType(ArrayList.class, parameters);
    }

    private static void invokeRemoveAllListeners(Animator animator) {
        // Site in cell 17, body handle in cell 18.
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "removeAllListeners", voidNoArgsType(), removeAllListenersHandle()),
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

    private static MethodHandle removeAllListenersHandle() {
        // Bound to the body that clears the list before dropping it.
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$removeAllListeners", voidNoArgsBodyType(),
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
     * The clone site returns Animator, so cloneType and the cast must both say Animator, not Object.
     */
    private static Animator invokeClone(Animator animator) {
        // Site in cell 19, body handle in cell 20.
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "clone", cloneType(), cloneHandle()), null);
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

    private static MethodType cloneType() {
        // The return type stays Animator so it matches the body's declared result.
        Class<?>[] parameters = {Animator.class};
        return MethodType.methodType(Animator.class, parameters);
    }

    private static MethodHandle cloneHandle() {
        // findSpecial targets the private clone body, not Object.clone, because the name and body
        // type pick that method.
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$clone", cloneBodyType(),
                        Animator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(20, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(20, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType cloneBodyType() {
        // No parameters besides the receiver findSpecial adds, giving (Animator)Animator.
        Class<?>[] parameters = {};
        return MethodType.methodType(Animator.class, parameters);
    }

    private static void invokeSetupStartValues(Animator animator) {
        // Site in cell 21, body handle in cell 22.
        Linkage$ linked = Linkage$.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage$.keep(21,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "setupStartValues", voidNoArgsType(), setupStartValuesHandle()),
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

    private static MethodHandle setupStartValuesHandle() {
        // Cell 22 caches the setupStartValues body handle.
        Linkage$ linked = Linkage$.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage$.keep(22,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$setupStartValues", voidNoArgsBodyType(),
                        Animator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(22, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(22, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static void invokeSetupEndValues(Animator animator) {
        // Site in cell 23, body handle in cell 24.
        Linkage$ linked = Linkage$.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage$.keep(23,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "setupEndValues", voidNoArgsType(), setupEndValuesHandle()),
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

    private static MethodHandle setupEndValuesHandle() {
        // Cell 24 caches the setupEndValues body handle.
        Linkage$ linked = Linkage$.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage$.keep(24,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$setupEndValues", voidNoArgsBodyType(),
                        Animator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(24, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(24, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static void invokeSetTarget(Animator animator, Object target) {
        // Site in cell 25, body handle in cell 26; the target object is passed on as a plain
        // Object.
        Linkage$ linked = Linkage$.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage$.keep(25,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "setTarget", setTargetType(), setTargetHandle()), null);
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

    private static MethodType setTargetType() {
        // Object parameter, so any target type, null included, passes the exact type check.
        Class<?>[] parameters = {Animator.class, Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle setTargetHandle() {
        // Cell 26 caches the setTarget body handle.
        Linkage$ linked = Linkage$.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage$.keep(26,
                        MethodHandles.lookup()
                        .findSpecial(Animator.class, "$$robo$$android_animation_Animator$setTarget", setTargetBodyType(),
                        Animator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(26, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(26, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType setTargetBodyType() {
        // A single Object parameter; findSpecial adds the receiver to give setTargetType.
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object invokeInitializing(Animator animator) {
        // Cell 27 is linked with only three bootstrap arguments and no body handle, because
        // bootstrapInit takes none; the target's result becomes __robo_data__.
        Linkage$ linked = Linkage$.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage$.keep(27,
                        Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(27, null, error);
            }
        }
        try {
            // The (Object) cast fixes the exact return type to initType's Object.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(animator);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * The bootstrapInit type, from initBootstrapType, is (Lookup, String, MethodType) CallSite, one
     * parameter fewer than the shared bootstrap.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(28);
        if (linked == null) {
            try {
                // Cell 28 is used only by invokeInitializing.
                linked = Linkage$.keep(28,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(28, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(28, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        // Three parameters, with no trailing MethodHandle.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        // The site takes the instance and returns the value stored in __robo_data__.
        Class<?>[] parameters = {Animator.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Links each call site or method handle once and caches it, or the linkage error, in its own cell.
    private static final class Linkage$ {
        /**
         * 29 slots, indexes 0 to 28, one for each site or handle; each slot is written at most
         * once, so a link failure is never retried.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(29);
        /**
         * Each caller of keep passes either a value with a null error or a null value with an
         * error.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // If two threads link one slot at the same time, only the first stored entry is kept;
            // the other's result is dropped and the winner's is returned, so all callers use one
            // site.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failed slot rethrows the same LinkageError instance on every call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are Lookup, name, MethodType and, for most sites, the body handle, in
                // that order, as the bootstrap expects.
                Object made = bootstrap.invokeWithArguments(arguments);
                // A non-CallSite result throws ClassCastException, which the catch below wraps as
                // BootstrapMethodError.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested site type; a mismatched target would make the
                // later invokeExact fail, so the mismatch is reported now, also wrapped.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already held as the cause is returned as it is, with no new wrapper.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Default for other reflective failures; the checks below replace it for three
            // specific exception kinds, e.g. a NoSuchMethodException becomes NoSuchMethodError
            // with the same message.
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
            // Keeps the underlying cause when there is one, otherwise the reflective exception
            // itself, so the stack trace points at the real failure.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without wrapping it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so a checked exception escapes methods that do not declare
            // it; the RuntimeException return type lets callers write throw pass(thrown).
            throw (T) thrown;
        }
    }
}
