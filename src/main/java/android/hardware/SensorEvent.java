/*
 * SensorEvent holds one sensor reading: a float array of values plus the accuracy, sensor and
 * timestamp fields. Each constructor first runs $$robo$init, which fills __robo_data__ once
 * through an "initializing" call site bootstrapped by Robolectric's
 * InvokeDynamicSupport.bootstrapInit. The int constructor then dispatches through a
 * "__constructor__" call site. The bootstrap for that site receives a direct handle to the private
 * body that allocates values, so whatever target it returns decides whether that body runs. Every
 * call site and handle is resolved lazily and cached in a slot of the nested Linkage table,
 * whether it resolved or failed.
 */
package android.hardware;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SensorEvent implements ShadowedObject {
  public Object __robo_data__;
  public float[] values;
  /**
   * Allocates a zero-filled array of the requested length, e.g. size 3 gives {0, 0, 0}; a negative
   * size throws NegativeArraySizeException.
   */
  private void $$robo$$android_hardware_SensorEvent$__constructor__(int size) {
    values = new float[size];
  }

  private void __constructor__(final int size) {
    $$robo$$android_hardware_SensorEvent$__constructor__(size);
  }

  public SensorEvent(final int size) {
    // Instance data is set up before the constructor call site runs, so its target already sees
    // __robo_data__ in place.
    $$robo$init();
    constructorSite(this, size);
  }

  /**
   * Only sets up instance data; values stays null.
   */
  public SensorEvent() {
    $$robo$init();
  }

  protected void $$robo$init() {
    // The null check makes init idempotent: a repeated call keeps the first data object.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  public int accuracy;

  public Sensor sensor;

  public long timestamp;

  /**
   * The first call links the site into cell 0 and later calls reuse it. A LinkageError thrown
   * while linking is cached too, so every later call rethrows it without retrying. Threads racing
   * on the first call may each build a site, but keep stores only one and all of them use it.
   */
  private static void constructorSite(final SensorEvent instance, final int size) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            0,
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "__constructor__",
                constructorType(),
                constructorImpl()
            ),
            null
        );
      } catch (final LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact demands the exact (SensorEvent, int)void type, which site already checked
    // against constructorType; pass rethrows any throwable unchanged, checked ones included.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
    } catch (final Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Resolves the static InvokeDynamicSupport.bootstrap handle once into cell 1; a reflective
   * lookup failure is turned into a LinkageError by failure and cached like any other error.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            1,
            MethodHandles.lookup()
                .findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrap",
                    bootstrapType()
                ),
            null
        );
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(1, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        linked = Linkage.keep(1, null, thrown);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Bootstrap signature: lookup, site name, site type, and one extra handle carrying the
   * implementation body.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            MethodHandle.class,
        }
    );
  }

  private static MethodType constructorType() {
    return MethodType.methodType(
        void.class,
        new Class<?>[] {
            SensorEvent.class,
            int.class
        }
    );
  }

  /**
   * findSpecial with SensorEvent as caller yields a handle that calls the private body directly.
   * Its type is (SensorEvent, int)void, receiver first, matching constructorType.
   */
  private static MethodHandle constructorImpl() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            2,
            MethodHandles.lookup()
                .findSpecial(
                    SensorEvent.class,
                    "$$robo$$android_hardware_SensorEvent$__constructor__",
                    constructorImplType(),
                    SensorEvent.class
                ),
            null
        );
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(2, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        linked = Linkage.keep(2, null, thrown);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorImplType() {
    return MethodType.methodType(
        void.class,
        new Class<?>[] {
            int.class
        }
    );
  }

  /**
   * Same caching pattern in cell 3, but this bootstrap takes no implementation handle; the site's
   * target maps the instance to the object kept in __robo_data__.
   */
  private static Object initSite(final SensorEvent instance) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            3,
            Linkage.site(
                initBootstrap(),
                MethodHandles.lookup(),
                "initializing",
                initType()
            ),
            null
        );
      } catch (final LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (final Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrap() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            4,
            MethodHandles.lookup()
                .findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrapInit",
                    bootstrapInitType()
                ),
            null
        );
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(4, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        linked = Linkage.keep(4, null, thrown);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        }
    );
  }

  private static MethodType initType() {
    return MethodType.methodType(
        Object.class,
        new Class<?>[] {
            SensorEvent.class
        }
    );
  }

  // Caches each resolved call site or method handle (or its linkage error) in its own cell.
  private static final class Linkage {
    /**
     * Cell indices are fixed: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
     * init site, 4 init bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

    final Object value;

    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet from null means the first stored entry wins; a thread that loses the race gets
     * the winner's entry back.
     */
    static Linkage keep(final int index, final Object value, final LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A cached failure is rethrown on every access, never cleared.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args[2] is the expected MethodType. A non-CallSite result or a target of any other type is
     * rejected; Errors pass through, and any other throwable is wrapped in BootstrapMethodError.
     */
    static Object site(final MethodHandle bootstrap, final Object... args) {
      try {
        var result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error thrown) {
        throw thrown;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(final MethodHandle bootstrap, final Object... args) {
      try {
        if (
            bootstrap.type().parameterCount() < 2 ||
            bootstrap.type().parameterType(0) != MethodHandles.Lookup.class
        ) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error thrown) {
        throw thrown;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A cause that is already a LinkageError is reused. Otherwise IllegalAccessException becomes
     * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException
     * becomes NoSuchFieldError, and anything else becomes IncompatibleClassChangeError. The cause
     * is the original cause, or the exception itself when it has none.
     */
    static LinkageError failure(final ReflectiveOperationException thrown) {
      LinkageError error;
      if (thrown.getCause() instanceof LinkageError) {
        error = (LinkageError) thrown.getCause();
      } else {
        error = new IncompatibleClassChangeError(thrown.getMessage());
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
      }
      return error;
    }

    /**
     * The unchecked cast to T lets a checked throwable escape undeclared; the RuntimeException
     * return type lets callers write throw in front so the branch visibly ends.
     */
    static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
