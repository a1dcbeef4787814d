/*
 * Wraps an InputChannel and routes the one-argument constructor, getInputChannel and per-object
 * setup through java.lang.invoke call sites obtained from Robolectric's InvokeDynamicSupport, not
 * through direct calls to the private bodies. Each public entry point calls a static link method.
 * On first use that method builds a CallSite, caches it in a slot of Linkage.cells, and then
 * invokes the site's target with the receiver as the first argument. The bootstrap and body method
 * handles are cached in their own slots the same way, so a lookup or bootstrap failure is stored
 * and rethrown on every later call. Construction runs $$robo$init before the constructor step, so
 * __robo_data__ is filled first.
 */
package android.view;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InstrumentedInterface;
import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")

public class InputQueue implements ShadowedObject {
  /**
   * Within this class only the one-argument constructor body assigns it, so the no-argument
   * constructor leaves it null.
   */
  InputChannel mChannel;

    public interface Callback extends InstrumentedInterface {
        public abstract void onInputQueueCreated(InputQueue queue);
        public abstract void onInputQueueDestroyed(InputQueue queue);
    }

    /**
     * Body of the one-argument constructor. Its handle, from constructorHandle, is the last
     * argument passed to the bootstrap in linkConstructor.
     */
    private void $$robo$$android_view_InputQueue$__constructor__(InputChannel channel) {
        mChannel = channel;
    }

    private final InputChannel $$robo$$android_view_InputQueue$getInputChannel() {
         return mChannel;
    }

    private void __constructor__(InputChannel channel) {
        $$robo$$android_view_InputQueue$__constructor__(channel);
    }

  /**
   * Fills __robo_data__ first and then runs the constructor step through the linked site, so the
   * per-object data is in place before that step runs.
   */
  public InputQueue(    InputChannel channel) {
    $$robo$init();
    linkConstructor(this,channel);
  }

  public InputChannel getInputChannel() {
    return linkGetInputChannel(this);
  }

  /**
   * Only sets up __robo_data__. No constructor step is linked here, so mChannel is not assigned.
   */
  public InputQueue() {
    $$robo$init();
  }

  /**
   * The null check limits setup to once per object. The value comes from the site cached in slot
   * 5.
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
   * One cached outcome of a link step: either the resolved value or the LinkageError that
   * resolving it threw, and a failed step is never retried. The link methods below use fixed slots
   * 0 through 6 of cells, matching its size of 7.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * Stores a result only if the slot is still empty, then returns whatever the slot holds. When
     * two threads link at once, both end up with the first stored Linkage and the other result is
     * dropped.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    /**
     * Rethrows a cached failure on every call, so a link that failed once keeps failing with the
     * same error object.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }
    /**
     * Calls the bootstrap with args (lookup, name, expected type and any handles). The result is
     * accepted only if it is a CallSite whose target type equals args[2]. An Error passes through
     * unchanged, and any other Throwable, including the two exceptions thrown here, becomes a
     * BootstrapMethodError.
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
     * Maps a lookup exception to a LinkageError. A LinkageError cause is returned as is. Otherwise
     * the mapping is IllegalAccessException to IllegalAccessError, NoSuchMethodException to
     * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
     * IncompatibleClassChangeError. For example, a NoSuchMethodException with no cause yields a
     * NoSuchMethodError whose cause is that exception.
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
     * Throws t unchecked because the cast to T is erased. The RuntimeException return type only
     * lets callers write throw pass(t); the method never returns normally.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
  }

  /**
   * bootstrapHandle and constructorHandle run inside the try, so a failure in either one is also
   * cached in slot 0 and rethrown on later calls.
   */
  private static void linkConstructor(InputQueue receiver, InputChannel channel) {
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
    // invokeExact needs the static argument types to match constructorType exactly, (InputQueue,
    // InputChannel) returning void. Anything the target throws is rethrown unchanged via pass.
    try {
      ((CallSite) l.get()).getTarget().invokeExact(receiver, channel);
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

  /**
   * Signature the bootstrap method must have: Lookup, name, expected site type and the body
   * handle, returning CallSite.
   */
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
        InputQueue.class,
        InputChannel.class,
    };
    return MethodType.methodType(void.class, params);
  }

  /**
   * findSpecial with InputQueue as the special caller binds the private body without virtual
   * dispatch. The handle takes the receiver first, so its type is (InputQueue, InputChannel)void,
   * which matches constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage l = Linkage.cells.get(2);
    if (l == null) {
      try {
        l = Linkage.keep(2, MethodHandles.lookup().findSpecial(
            InputQueue.class,
            "$$robo$$android_view_InputQueue$__constructor__", constructorBodyType(),
            InputQueue.class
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
        InputChannel.class,
    };
    return MethodType.methodType(void.class, params);
  }

  private static InputChannel linkGetInputChannel(InputQueue receiver) {
    Linkage l = Linkage.cells.get(3);
    if (l == null) {
      try {
        l = Linkage.keep(3, Linkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "getInputChannel", getInputChannelSiteType(),
            getInputChannelHandle()
        ), null);
      } catch (LinkageError e) {
        l = Linkage.keep(3, null, e);
      }
    }
    try {
      // The cast to InputChannel makes the call match getInputChannelSiteType, which invokeExact
      // requires.
      return (InputChannel) ((CallSite) l.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType getInputChannelSiteType() {
    Class<?>[] params = {
        InputQueue.class,
    };
    return MethodType.methodType(InputChannel.class, params);
  }

  private static MethodHandle getInputChannelHandle() {
    Linkage l = Linkage.cells.get(4);
    if (l == null) {
      try {
        l = Linkage.keep(4, MethodHandles.lookup().findSpecial(
            InputQueue.class,
            "$$robo$$android_view_InputQueue$getInputChannel", noArgInputChannelType(),
            InputQueue.class
        ), null);
      } catch (ReflectiveOperationException e) {
        l = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        l = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) l.get();
  }

  private static MethodType noArgInputChannelType() {
    Class<?>[] params = {};
    return MethodType.methodType(InputChannel.class, params);
  }

  /**
   * Linked with bootstrapInit, which receives only lookup, name and type and no body handle. The
   * site's result is the per-object data kept by $$robo$init.
   */
  private static Object linkInitializing(InputQueue receiver) {
    Linkage l = Linkage.cells.get(5);
    if (l == null) {
      try {
        l = Linkage.keep(5, Linkage.site(
            initBootstrapHandle(),
            MethodHandles.lookup(),
            "initializing", initSiteType()
        ), null);
      } catch (LinkageError e) {
        l = Linkage.keep(5, null, e);
      }
    }
    try {
      return (Object) ((CallSite) l.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage l = Linkage.cells.get(6);
    if (l == null) {
      try {
        l = Linkage.keep(6, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class,
            "bootstrapInit", initBootstrapType()
        ), null);
      } catch (ReflectiveOperationException e) {
        l = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        l = Linkage.keep(6, null, e);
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

  private static MethodType initSiteType() {
    Class<?>[] params = {
        InputQueue.class,
    };
    return MethodType.methodType(Object.class, params);
  }

  /**
   * Per-object data from the initializing site. It is null until $$robo$init runs and is read back
   * by $$robo$getData.
   */
  public java.lang.Object __robo_data__;
}
