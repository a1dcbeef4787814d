/*
 * A Handler bound to a given Looper that delivers queued sensor events to a listener. Each
 * message's obj is a SensorEvent. The handler updates per-sensor accuracy or first-event state
 * kept in the ListenerDelegate and calls the listener's onAccuracyChanged when required. It then
 * calls onSensorChanged and returns the event to SystemSensorManager.sPool. Both the constructor
 * body and handleMessage run through call sites linked by Robolectric's
 * InvokeDynamicSupport.bootstrap, each handed a direct handle to its private body, while
 * __robo_data__ comes from an "initializing" site built by bootstrapInit. Linkage caches each site
 * and handle, or its resolution error, in seven slots.
 */
package android.hardware;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SystemSensorManager$ListenerDelegate$1 extends Handler implements ShadowedObject {
  public Object __robo_data__;
  /**
   * Source of the accuracy map, first-event map and listener that the message body reads and
   * updates; null until the constructor body runs.
   */
  android.hardware.SystemSensorManager.ListenerDelegate listenerDelegate;

  /**
   * Stored by the constructor body but not read by the message body.
   */
  android.hardware.SystemSensorManager sensorManager;

  /**
   * Stores only the delegate and manager; the looper is consumed by super(looper) in the public
   * constructor.
   */
  private void $$robo$$android_hardware_SystemSensorManager_ListenerDelegate_1$__constructor__(android.hardware.SystemSensorManager.ListenerDelegate delegate, Looper looper, android.hardware.SystemSensorManager manager) {
    this.listenerDelegate = delegate;
    this.sensorManager = manager;
  }

  public SystemSensorManager$ListenerDelegate$1(android.hardware.SystemSensorManager.ListenerDelegate delegate, Looper looper, android.hardware.SystemSensorManager manager) {
    // The Handler is bound to the looper before instance data and the constructor call site run.
    super(looper);
    $$robo$init();
    constructorSite(this, delegate, looper, manager);
  }

  private void __constructor__(final android.hardware.SystemSensorManager.ListenerDelegate delegate, final Looper looper, final android.hardware.SystemSensorManager manager) {
    $$robo$$android_hardware_SystemSensorManager_ListenerDelegate_1$__constructor__(delegate, looper, manager);
  }

  /**
   * Every dispatched message goes through handleMessageSite rather than calling the body directly.
   */
  @Override
  public void handleMessage(final Message message) {
    handleMessageSite(this, message);
  }

  private final void $$robo$$android_hardware_SystemSensorManager_ListenerDelegate_1$handleMessage(final Message message) {
    // The body expects message.obj to be a SensorEvent with a non-null sensor. Any other object
    // fails the cast with ClassCastException, and a null sensor throws NullPointerException. The
    // handle keys both per-sensor maps.
    SensorEvent event = (SensorEvent)message.obj;
    int handle = event.sensor.getHandle();
    switch (event.sensor.getType()) {
    case 2:
    case 3: {
      // These sensor types report their own accuracy; notify only when it changes.
      int accuracy = this.listenerDelegate.mSensorAccuracies.get(handle);
      // A negative accuracy is ignored. E.g. stored 1, event accuracy 3: 3 is stored and the
      // listener is told once. A following event with 3 brings no call, and an event with -1
      // changes nothing.
      if ((event.accuracy >= 0) && (accuracy != event.accuracy)) {
        this.listenerDelegate.mSensorAccuracies.put(handle, event.accuracy);
        this.listenerDelegate.mSensorEventListener.onAccuracyChanged(event.sensor, event.accuracy);
      }
      break;
    }
    default:
      // For all other sensor types, only the first event per handle triggers onAccuracyChanged,
      // always with the fixed value 3, and the handle is then marked. E.g. two events on handle 5
      // give one accuracy call.
      if (!this.listenerDelegate.mFirstEvent.get(handle)) {
        this.listenerDelegate.mFirstEvent.put(handle, true);
        this.listenerDelegate.mSensorEventListener.onAccuracyChanged(event.sensor, 3);
      }
      break;
    }
    // Every event reaches onSensorChanged whichever branch ran. The event goes back to the pool
    // only after the listener returns, so the listener must not rely on it after this call.
    this.listenerDelegate.mSensorEventListener.onSensorChanged(event);
    android.hardware.SystemSensorManager.sPool.returnToPool(event);
  }

  /**
   * Only sets up instance data. The delegate and manager stay null, and the implicit super() uses
   * Handler's no-argument constructor.
   */
  public SystemSensorManager$ListenerDelegate$1() {
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // The null check keeps init idempotent across repeated calls.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links the constructor site into cell 0 on first use and reuses it afterwards. A linking error
   * is cached, so later constructions rethrow it, and the exact type is (instance, delegate,
   * looper, manager)void.
   */
  private static void constructorSite(final SystemSensorManager$ListenerDelegate$1 instance, final android.hardware.SystemSensorManager.ListenerDelegate delegate, final Looper looper, final android.hardware.SystemSensorManager manager) {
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
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, delegate, looper, manager);
    } catch (final Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 holds the one bootstrap handle that both the constructor site and the handleMessage
   * site use.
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

  /**
   * Receiver-first type that the bootstrap's returned target must match exactly, or site rejects
   * it.
   */
  private static MethodType constructorType() {
    return MethodType.methodType(
        void.class,
        new Class<?>[] {
            SystemSensorManager$ListenerDelegate$1.class,
            android.hardware.SystemSensorManager.ListenerDelegate.class,
            Looper.class,
            android.hardware.SystemSensorManager.class
        }
    );
  }

  /**
   * findSpecial with this class as caller gives a direct handle on the private constructor body,
   * cached in cell 2.
   */
  private static MethodHandle constructorImpl() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            2,
            MethodHandles.lookup()
                .findSpecial(
                    SystemSensorManager$ListenerDelegate$1.class,
                    "$$robo$$android_hardware_SystemSensorManager_ListenerDelegate_1$__constructor__",
                    constructorImplType(),
                    SystemSensorManager$ListenerDelegate$1.class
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
            android.hardware.SystemSensorManager.ListenerDelegate.class,
            Looper.class,
            android.hardware.SystemSensorManager.class
        }
    );
  }

  /**
   * Links the handleMessage site into cell 3. If linking fails, the cached error is rethrown for
   * every later message, so no message reaches the listener.
   */
  private static void handleMessageSite(final SystemSensorManager$ListenerDelegate$1 instance, final Message message) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            3,
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "handleMessage",
                handleMessageType(),
                handleMessageImpl()
            ),
            null
        );
      } catch (final LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, message);
    } catch (final Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType handleMessageType() {
    return MethodType.methodType(
        void.class,
        new Class<?>[] {
            SystemSensorManager$ListenerDelegate$1.class,
            Message.class
        }
    );
  }

  /**
   * Cell 4 holds a direct handle on the private message body; its receiver-first type matches
   * handleMessageType.
   */
  private static MethodHandle handleMessageImpl() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            4,
            MethodHandles.lookup()
                .findSpecial(
                    SystemSensorManager$ListenerDelegate$1.class,
                    "$$robo$$android_hardware_SystemSensorManager_ListenerDelegate_1$handleMessage",
                    handleMessageImplType(),
                    SystemSensorManager$ListenerDelegate$1.class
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

  private static MethodType handleMessageImplType() {
    return MethodType.methodType(
        void.class,
        new Class<?>[] {
            Message.class
        }
    );
  }

  /**
   * Cell 5 holds the init site; its target maps the instance to the object kept in __robo_data__.
   */
  private static Object initSite(final SystemSensorManager$ListenerDelegate$1 instance) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            5,
            Linkage.site(
                initBootstrap(),
                MethodHandles.lookup(),
                "initializing",
                initType()
            ),
            null
        );
      } catch (final LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (final Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 6 holds the bootstrapInit handle, which takes lookup, name and type but no implementation
   * handle.
   */
  private static MethodHandle initBootstrap() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            6,
            MethodHandles.lookup()
                .findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrapInit",
                    bootstrapInitType()
                ),
            null
        );
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(6, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        linked = Linkage.keep(6, null, thrown);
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
            SystemSensorManager$ListenerDelegate$1.class
        }
    );
  }

  // Caches each resolved call site or method handle (or its linkage error) in its own cell.
  private static final class Linkage {
    /**
     * Fixed indices: 0 constructor site, 1 bootstrap, 2 constructor body, 3 handleMessage site, 4
     * message body, 5 init site, 6 init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;

    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first non-null entry stored in a cell survives; every caller gets back whatever
     * entry the cell holds afterwards.
     */
    static Linkage keep(final int index, final Object value, final LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A cached error is thrown again on each access instead of retrying resolution.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Checks that the bootstrap returned a CallSite whose target type equals args[2]. Errors
     * propagate as they are, and any other throwable becomes a BootstrapMethodError.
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
     * Reuses a LinkageError cause if there is one. Otherwise the reflective exception type is
     * mapped to the matching linkage error, with IncompatibleClassChangeError as fallback and the
     * original cause, or the exception itself, attached.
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
     * Rethrows any throwable unchecked; the RuntimeException return type only lets callers write
     * throw pass(...).
     */
    static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
