/*
 * Gives each Spinner$1 instance a shadow data object, which is stored in __robo_data__ and read
 * back through $$robo$getData. The constructor calls $$robo$init, and that fills the data through
 * a call site. initializeData resolves InvokeDynamicSupport.bootstrapInit, uses it to build a call
 * site named "initializing", and invokes the site's target with the new instance. Linkage caches
 * the handle in cell 1 and the call site in cell 0, or the LinkageError hit while resolving
 * either, so later instances reuse the first stored outcome.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Spinner$1 implements ShadowedObject {
  
  
  // Lazily linked call sites and method handles, one cell each.
private static final class Linkage {
  /**
   * There are two cells: 0 holds the "initializing" call site and 1 holds the bootstrapInit
   * handle. A null cell means nothing has been stored yet.
   */
  static final AtomicReferenceArray<Linkage> cells;
  static {
    cells = new AtomicReferenceArray<Linkage>(2);
  }
  
  final Object value;
  final LinkageError error;
  
  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }
  
  
  static Linkage keep(int idx, Object value, LinkageError error) {
    // compareAndSet writes only into an empty cell. If two threads resolve the same index at once,
    // both get back whichever entry landed first, and a stored failure is never replaced by a
    // later success, nor the reverse.
    cells.compareAndSet(idx, null, new Linkage(value, error));
    return cells.get(idx);
  }
  
  
  Object get() {
    if (null != error) {
      // A cached failure is rethrown on each use instead of retrying the lookup.
      throw error;
    }
    return value;
  }
  
  
  static Object site(MethodHandle bootstrap, Object... args) {
    Object result;
    try {
      result = bootstrap.invokeWithArguments(args);
      if (!(result instanceof CallSite)) {
        throw new ClassCastException();
      }
      // args[2] is the MethodType the caller later passes to invokeExact, so a mismatch fails
      // here, once, when the site is built. This exception and the ClassCastException above are
      // both wrapped in BootstrapMethodError by the catch below, while Errors pass through as they
      // are.
      if (!((CallSite) result).getTarget().type().equals(args[2])) {
        throw new WrongMethodTypeException();
      }
    }
    catch (Error error) {
      throw error;
    }
    catch (Throwable throwable) {
      throw new BootstrapMethodError(throwable);
    }
    return result;
  }
  
  
  static Object constant(MethodHandle bootstrap, Object... args) {
    Object result;
    try {
      final MethodType type = bootstrap.type();
      if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      result = bootstrap.invokeWithArguments(args);
      result = MethodHandles.identity((Class<?>) args[2]).invoke(result);
    }
    catch (Error error) {
      throw error;
    }
    catch (Throwable throwable) {
      throw new BootstrapMethodError(throwable);
    }
    return result;
  }
  
  
  /**
   * Maps a failed reflective lookup to the matching LinkageError. For example, a
   * NoSuchMethodException with message m becomes a NoSuchMethodError with message m and that
   * exception as its cause. A cause that is already a LinkageError is returned as it is, and other
   * kinds fall back to IncompatibleClassChangeError.
   */
  static LinkageError failure(ReflectiveOperationException exc) {
    if (exc.getCause() instanceof LinkageError) {
      return (LinkageError) exc.getCause();
    }
    LinkageError error = new IncompatibleClassChangeError(exc.getMessage());
    if (exc instanceof IllegalAccessException) {
      error = new IllegalAccessError(exc.getMessage());
    }
    if (exc instanceof NoSuchMethodException) {
      error = new NoSuchMethodError(exc.getMessage());
    }
    if (exc instanceof NoSuchFieldException) {
      error = new NoSuchFieldError(exc.getMessage());
    }
    error.initCause(null == exc.getCause() ? exc : exc.getCause());
    return error;
  }
  
  
  // Rethrows any throwable without wrapping it.
  static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
    // The cast to T is unchecked and erased, so checked exceptions leave without a throws clause.
    // The RuntimeException return type only lets callers write throw pass(t); the method never
    // returns.
    throw (T) throwable;
  }
}
  
  public Object __robo_data__;
  
  public Spinner$1() {
    this.$$robo$init();
  }
  
  
  protected void $$robo$init() {
    // Only the first call fills the data, so a second call to $$robo$init keeps the existing
    // object.
    if (null == __robo_data__) {
      __robo_data__ = initializeData(this);
    }
  }
  
  
  public Object $$robo$getData() {
    return this.__robo_data__;
  }
  
  
  private static Object initializeData(Spinner$1 __robo_instance__) {
    Object initResult;
    Linkage initLink = Linkage.cells.get(0);
    if (null == initLink) {
      try {
        // bootstrapInitHandle is evaluated as an argument before site runs, so a lookup error from
        // cell 1 is also caught below and cached in cell 0.
        initLink = Linkage.keep(0, Linkage.site(Spinner$1.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", Spinner$1.initializeType()), null);
      }
      catch (LinkageError error) {
        initLink = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs exactly the type (Spinner$1)Object, which site already checked against
      // initializeType. Assigning to an Object variable keeps the call's return type Object.
      initResult = ((CallSite) initLink.get()).getTarget().invokeExact(__robo_instance__);
    }
    catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
    return initResult;
  }
  
  
  private static MethodHandle bootstrapInitHandle() {
    Linkage link = Linkage.cells.get(1);
    if (null == link) {
      try {
        link = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", Spinner$1.bootstrapInitType()), null);
      }
      catch (ReflectiveOperationException exc) {
        link = Linkage.keep(1, null, Linkage.failure(exc));
      }
      catch (LinkageError error) {
        link = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) link.get();
  }
  
  
  private static MethodType bootstrapInitType() {
    Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, params);
  }
  
  
  private static MethodType initializeType() {
    Class<?>[] params = {Spinner$1.class};
    return MethodType.methodType(Object.class, params);
  }
  
}
