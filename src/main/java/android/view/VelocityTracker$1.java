/*
 * Supplies the pool callbacks for VelocityTracker objects: newInstance builds a tracker,
 * onAcquired does nothing, and onReleased calls clear() on the tracker handed back. The three
 * callbacks, the constructor and the per-object setup each go to a static link method. On first
 * use that method builds a CallSite from Robolectric's InvokeDynamicSupport, caches it in a slot
 * of Linkage.cells, and invokes its target with this object as the first argument. The bootstrap
 * handles and private body handles are cached in further slots, and any link failure is cached and
 * rethrown on later calls. $$robo$init fills __robo_data__ before the constructor step is linked.
 */
package android.view;

import android.util.PoolableManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")

public class VelocityTracker$1 implements PoolableManager<VelocityTracker>, ShadowedObject {

    /**
     * Goes through the call site in slot 3. The body handle given to its bootstrap builds a
     * tracker from two null arguments.
     */
    @Override
    public VelocityTracker newInstance() {
      return linkNewInstance(this);
    }

    /**
     * Goes through the site in slot 5. The body handle given to its bootstrap is empty, so an
     * acquired tracker is left untouched.
     */
    @Override
    public void onAcquired(VelocityTracker element) {
      linkOnAcquired(this,element);
    }

    /**
     * Goes through the site in slot 7. The body handle given to its bootstrap calls clear() on
     * element, so a null element fails there with a NullPointerException.
     */
    @Override
    public void onReleased(VelocityTracker element) {
      linkOnReleased(this,element);
    }

    private void $$robo$$android_view_VelocityTracker_1$__constructor__() {
    }

    /**
     * Its handle, cached in slot 4, is passed to the bootstrap for newInstance. Each call creates
     * a new object, with no reuse.
     */
    private final VelocityTracker $$robo$$android_view_VelocityTracker_1$newInstance() {
         return new VelocityTracker(null, null);
    }

    private final void $$robo$$android_view_VelocityTracker_1$onAcquired(VelocityTracker element) {
         
    }

    /**
     * clear() is the only work done on release.
     */
    private final void $$robo$$android_view_VelocityTracker_1$onReleased(VelocityTracker element) {
         element.clear();
    }

    private void __constructor__() {
        $$robo$$android_view_VelocityTracker_1$__constructor__();
    }

  /**
   * Sets __robo_data__ before the constructor step so the data exists when that step runs. The
   * body linked for the step is empty.
   */
  public VelocityTracker$1() {
    $$robo$init();
    linkConstructor(this);
  }

  /**
   * The null check limits setup to once per object. The value comes from the initializing site
   * cached in slot 9.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Holds one link result per slot, either the resolved value or the LinkageError that resolving
   * it threw, and a failed step is never retried. Slot use: 0 constructor site, 1 bootstrap
   * handle, 2 constructor body, 3 and 4 the newInstance site and body, 5 and 6 onAcquired, 7 and 8
   * onReleased, 9 initializing site, 10 init bootstrap. That makes 11 slots.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * compareAndSet keeps the first stored result. A thread that loses a race discards its own
     * Linkage and returns the winner's, so every caller sees one CallSite or one error per slot.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    /**
     * A cached error is thrown again on every call, so a failed link keeps failing the same way
     * instead of being retried.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }
    /**
     * args[2] is the expected site type. For onAcquired it is (VelocityTracker$1,
     * VelocityTracker)void, so a site whose target returns Object is rejected. ClassCastException
     * and WrongMethodTypeException are not Errors, so the catch below wraps them in
     * BootstrapMethodError. Errors from the bootstrap itself pass through unchanged.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
        if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    /**
     * Maps a lookup exception to a LinkageError. A LinkageError cause is returned directly.
     * Otherwise the error type follows the exception type, with IncompatibleClassChangeError as
     * the fallback. For example, an IllegalAccessException whose cause is an IllegalStateException
     * yields an IllegalAccessError carrying that IllegalStateException as its cause.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError err = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
      err.initCause(e.getCause() == null ? e : e.getCause());
      return err;
    }
    /**
     * Throws any Throwable without a checked declaration because the cast to T is erased. The
     * RuntimeException return type only lets callers write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
  }

  /**
   * Links the name "__constructor__" with type (VelocityTracker$1)void. A LinkageError from any
   * helper called inside the try is cached in slot 0 as well.
   */
  private static void linkConstructor(VelocityTracker$1 receiver) {
    Linkage l = Linkage.cells.get(0);
    if (l == null) {
      try {
        l = Linkage.keep(0, Linkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "__constructor__", constructorType(),
            constructorHandle()
        ), null);
      } catch (LinkageError e) {
        l = Linkage.keep(0, null, e);
      }
    }
    // invokeExact requires the argument's static type to be exactly VelocityTracker$1, matching
    // constructorType. Whatever the target throws is rethrown unchanged.
    try {
      ((CallSite) l.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage l = Linkage.cells.get(1);
    if (l == null) {
      try {
        l = Linkage.keep(1, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class,
            "bootstrap", bootstrapType()
        ), null);
      } catch (ReflectiveOperationException e) {
        l = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        l = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) l.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] params = {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
    };
    return MethodType.methodType(CallSite.class, params);
  }

  private static MethodType constructorType() {
    Class<?>[] params = {
        VelocityTracker$1.class,
    };
    return MethodType.methodType(void.class, params);
  }

  private static MethodHandle constructorHandle() {
    Linkage l = Linkage.cells.get(2);
    if (l == null) {
      try {
        // findSpecial with this class as the special caller binds the private body without virtual
        // dispatch. The receiver is prepended, turning the ()void body type into
        // (VelocityTracker$1)void.
        l = Linkage.keep(2, MethodHandles.lookup().findSpecial(
            VelocityTracker$1.class,
            "$$robo$$android_view_VelocityTracker_1$__constructor__", constructorBodyType(),
            VelocityTracker$1.class
        ), null);
      } catch (ReflectiveOperationException e) {
        l = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        l = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) l.get();
  }

  private static MethodType constructorBodyType() {
    Class<?>[] params = {
    };
    return MethodType.methodType(void.class, params);
  }

  /**
   * Same pattern as linkConstructor, cached in slot 3, with site type
   * (VelocityTracker$1)VelocityTracker.
   */
  private static VelocityTracker linkNewInstance(VelocityTracker$1 receiver) {
    Linkage l = Linkage.cells.get(3);
    if (l == null) {
      try {
        l = Linkage.keep(3, Linkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "newInstance", newInstanceSiteType(),
            newInstanceHandle()
        ), null);
      } catch (LinkageError e) {
        l = Linkage.keep(3, null, e);
      }
    }
    try {
      // The cast to VelocityTracker keeps the call's return type equal to newInstanceSiteType, as
      // invokeExact demands.
      return (VelocityTracker) ((CallSite) l.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newInstanceSiteType() {
    Class<?>[] params = {
        VelocityTracker$1.class,
    };
    return MethodType.methodType(VelocityTracker.class, params);
  }

  private static MethodHandle newInstanceHandle() {
    Linkage l = Linkage.cells.get(4);
    if (l == null) {
      try {
        l = Linkage.keep(4, MethodHandles.lookup().findSpecial(
            VelocityTracker$1.class,
            "$$robo$$android_view_VelocityTracker_1$newInstance", newInstanceBodyType(),
            VelocityTracker$1.class
        ), null);
      } catch (ReflectiveOperationException e) {
        l = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        l = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) l.get();
  }

  private static MethodType newInstanceBodyType() {
    Class<?>[] params = {
    };
    return MethodType.methodType(VelocityTracker.class, params);
  }

  /**
   * onAcquired and onReleased share the site type from managerTrackerType but use separate slots
   * (5 and 7). Each therefore has its own CallSite and its own cached failure.
   */
  private static void linkOnAcquired(VelocityTracker$1 receiver, VelocityTracker tracker) {
    Linkage l = Linkage.cells.get(5);
    if (l == null) {
      try {
        l = Linkage.keep(5, Linkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "onAcquired", managerTrackerType(),
            onAcquiredHandle()
        ), null);
      } catch (LinkageError e) {
        l = Linkage.keep(5, null, e);
      }
    }
    try {
      ((CallSite) l.get()).getTarget().invokeExact(receiver, tracker);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Site type for both tracker callbacks: receiver and tracker, returning void.
   */
  private static MethodType managerTrackerType() {
    Class<?>[] params = {
        VelocityTracker$1.class,
        VelocityTracker.class,
    };
    return MethodType.methodType(void.class, params);
  }

  private static MethodHandle onAcquiredHandle() {
    Linkage l = Linkage.cells.get(6);
    if (l == null) {
      try {
        l = Linkage.keep(6, MethodHandles.lookup().findSpecial(
            VelocityTracker$1.class,
            "$$robo$$android_view_VelocityTracker_1$onAcquired", trackerVoidType(),
            VelocityTracker$1.class
        ), null);
      } catch (ReflectiveOperationException e) {
        l = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        l = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) l.get();
  }

  /**
   * Body type without the receiver. findSpecial adds the receiver, which gives the
   * managerTrackerType shape.
   */
  private static MethodType trackerVoidType() {
    Class<?>[] params = {
        VelocityTracker.class,
    };
    return MethodType.methodType(void.class, params);
  }

  private static void linkOnReleased(VelocityTracker$1 receiver, VelocityTracker tracker) {
    Linkage l = Linkage.cells.get(7);
    if (l == null) {
      try {
        l = Linkage.keep(7, Linkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "onReleased", managerTrackerType(),
            onReleasedHandle()
        ), null);
      } catch (LinkageError e) {
        l = Linkage.keep(7, null, e);
      }
    }
    try {
      ((CallSite) l.get()).getTarget().invokeExact(receiver, tracker);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle onReleasedHandle() {
    Linkage l = Linkage.cells.get(8);
    if (l == null) {
      try {
        l = Linkage.keep(8, MethodHandles.lookup().findSpecial(
            VelocityTracker$1.class,
            "$$robo$$android_view_VelocityTracker_1$onReleased", trackerVoidType(),
            VelocityTracker$1.class
        ), null);
      } catch (ReflectiveOperationException e) {
        l = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        l = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) l.get();
  }

  /**
   * Linked with bootstrapInit in slot 9, which receives only lookup, name and type and no body
   * handle. The value returned becomes __robo_data__.
   */
  private static Object linkInitializing(VelocityTracker$1 receiver) {
    Linkage l = Linkage.cells.get(9);
    if (l == null) {
      try {
        l = Linkage.keep(9, Linkage.site(
            initBootstrapHandle(),
            MethodHandles.lookup(),
            "initializing", initSiteType()
        ), null);
      } catch (LinkageError e) {
        l = Linkage.keep(9, null, e);
      }
    }
    try {
      return (Object) ((CallSite) l.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage l = Linkage.cells.get(10);
    if (l == null) {
      try {
        l = Linkage.keep(10, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class,
            "bootstrapInit", initBootstrapType()
        ), null);
      } catch (ReflectiveOperationException e) {
        l = Linkage.keep(10, null, Linkage.failure(e));
      } catch (LinkageError e) {
        l = Linkage.keep(10, null, e);
      }
    }
    return (MethodHandle) l.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] params = {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
    };
    return MethodType.methodType(CallSite.class, params);
  }

  /**
   * The initializing site takes only the receiver and returns Object, the type stored in
   * __robo_data__.
   */
  private static MethodType initSiteType() {
    Class<?>[] params = {
        VelocityTracker$1.class,
    };
    return MethodType.methodType(Object.class, params);
  }

  /**
   * Null until $$robo$init runs. After that it holds whatever the initializing site returned, read
   * back by $$robo$getData.
   */
  public java.lang.Object __robo_data__;
}
