/*
 * Runs a TextView's text-services locale update as a Runnable, but only when the view's
 * mCurrentTextServicesLocaleLock can be taken at once; otherwise the run does nothing. The
 * constructor and run reach their bodies indirectly. Each builds a call site with
 * InvokeDynamicSupport.bootstrap, passing a findSpecial handle on the private $$robo$$ method
 * holding the body, then invokes the site's target. Construction first fills __robo_data__ through
 * an "initializing" site from bootstrapInit. Linkage caches every resolved handle, site or
 * LinkageError in seven cells, keeping whichever result is stored first.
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

public class TextView$3
    implements Runnable, ShadowedObject {
  
  
  // Lazily linked call sites and method handles, one cell each.
private static final class Linkage {
  /**
   * Cell 0 is the constructor site, 1 the bootstrap handle, 2 the constructor body handle, 3 the
   * run site, 4 the run body handle, 5 the initializing site and 6 the bootstrapInit handle.
   */
  static final AtomicReferenceArray<Linkage> cells;
  static {
    cells = new AtomicReferenceArray<Linkage>(7);
  }
  
  final Object value;
  final LinkageError error;
  
  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }
  
  
  static Linkage keep(int idx, Object value, LinkageError error) {
    // Only an empty cell is written, so concurrent resolvers all end up with the first entry. A
    // later result, success or error, is discarded.
    cells.compareAndSet(idx, null, new Linkage(value, error));
    return cells.get(idx);
  }
  
  
  Object get() {
    if (null != error) {
      // Errors are cached like values, so one failed lookup fails every later use.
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
      // args[2] is the MethodType later used with invokeExact. A target of another type fails
      // linking here, wrapped in BootstrapMethodError like any non-Error throwable.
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
  
  
  /**
   * Checks that the bootstrap takes Lookup first and at least two parameters, then converts its
   * result through an identity handle of class args[2]. A result that cannot become that class
   * fails as BootstrapMethodError.
   */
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
   * A cause that is already a LinkageError wins. Otherwise the exception kind picks the error:
   * NoSuchFieldException with message m yields NoSuchFieldError m, with the exception as cause.
   * Kinds not listed become IncompatibleClassChangeError.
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
    // The unchecked cast is erased, so the original throwable is thrown unchanged. The return type
    // exists only so callers can write throw pass(t).
    throw (T) throwable;
  }
}
  
  
  public Object __robo_data__;
  
  
  /**
   * Set by the constructor body through the call site. It is null after the no-argument
   * constructor, and the run body dereferences it.
   */
  TextView textView;
  
  
  private void $$robo$$android_widget_TextView_3$__constructor__(TextView textView) {
    this.textView = textView;
  }
  
  
  private final void $$robo$$android_widget_TextView_3$run() {
    // When tryLock returns false, this run skips the update entirely instead of waiting for the
    // lock.
    if (this.textView.mCurrentTextServicesLocaleLock.tryLock()) {
      try {
        this.textView.updateTextServicesLocaleLocked();
      } finally {
        this.textView.mCurrentTextServicesLocaleLock.unlock();
      }
    }
  }
  
  
  private void __constructor__(TextView textView) {
    $$robo$$android_widget_TextView_3$__constructor__(textView);
  }
  
  
  public TextView$3(TextView textView) {
    // $$robo$init must precede constructLink so the shadow data is in place before the constructor
    // body runs.
    this.$$robo$init();
    TextView$3.constructLink(this, textView);
  }
  
  
  @Override
  public void run() {
    // What runs is the target of cell 3's call site, which was built with the run body handle from
    // cell 4.
    TextView$3.runLink(this);
  }
  
  
  protected void $$robo$init() {
    if (null == __robo_data__) {
      __robo_data__ = initializeData(this);
    }
  }
  
  
  public Object $$robo$getData() {
    return this.__robo_data__;
  }
  
  
  public TextView$3() {
    // Only the shadow data is set; textView stays null.
    this.$$robo$init();
  }
  
  
  private static Object initializeData(TextView$3 __robo_instance__) {
    Object initResult;
    Linkage initLink = Linkage.cells.get(5);
    if (null == initLink) {
      try {
        // bootstrapInitHandle is evaluated before site, so its lookup error is also caught below
        // and cached in cell 5.
        initLink = Linkage.keep(5, Linkage.site(TextView$3.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", TextView$3.initializeType()), null);
      }
      catch (LinkageError error) {
        initLink = Linkage.keep(5, null, error);
      }
    }
    try {
      // invokeExact requires exactly (TextView$3)Object, as checked against initializeType when
      // the site was built.
      initResult = ((CallSite) initLink.get()).getTarget().invokeExact(__robo_instance__);
    }
    catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
    return initResult;
  }
  
  
  private static MethodHandle constructorHandle() {
    Linkage link = Linkage.cells.get(2);
    if (null == link) {
      try {
        // findSpecial with TextView$3 as caller binds the private body and prepends the receiver,
        // turning constructorImplType (TextView)void into (TextView$3, TextView)void, which equals
        // constructorType.
        link = Linkage.keep(2, MethodHandles.lookup().findSpecial(TextView$3.class, "$$robo$$android_widget_TextView_3$__constructor__", TextView$3.constructorImplType(), TextView$3.class), null);
      }
      catch (ReflectiveOperationException exc) {
        link = Linkage.keep(2, null, Linkage.failure(exc));
      }
      catch (LinkageError error) {
        link = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) link.get();
  }
  
  
  private static MethodHandle runHandle() {
    Linkage link = Linkage.cells.get(4);
    if (null == link) {
      try {
        // With the receiver prepended, runImplType ()void becomes (TextView$3)void, matching
        // runType.
        link = Linkage.keep(4, MethodHandles.lookup().findSpecial(TextView$3.class, "$$robo$$android_widget_TextView_3$run", TextView$3.runImplType(), TextView$3.class), null);
      }
      catch (ReflectiveOperationException exc) {
        link = Linkage.keep(4, null, Linkage.failure(exc));
      }
      catch (LinkageError error) {
        link = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) link.get();
  }
  
  
  private static MethodHandle bootstrapInitHandle() {
    Linkage link = Linkage.cells.get(6);
    if (null == link) {
      try {
        link = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", TextView$3.bootstrapInitType()), null);
      }
      catch (ReflectiveOperationException exc) {
        link = Linkage.keep(6, null, Linkage.failure(exc));
      }
      catch (LinkageError error) {
        link = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) link.get();
  }
  
  
  private static void constructLink(TextView$3 __robo_instance__, TextView textView) {
    Linkage constructLink = Linkage.cells.get(0);
    if (null == constructLink) {
      try {
        // bootstrapHandle and constructorHandle run as arguments first. If either throws
        // LinkageError, that error is cached in cell 0 too, and every later construction rethrows
        // it.
        constructLink = Linkage.keep(0, Linkage.site(TextView$3.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", TextView$3.constructorType(), TextView$3.constructorHandle()), null);
      }
      catch (LinkageError error) {
        constructLink = Linkage.keep(0, null, error);
      }
    }
    // The argument types (TextView$3, TextView) and the void result must match constructorType
    // exactly for invokeExact.
    try {
      ((CallSite) constructLink.get()).getTarget().invokeExact(__robo_instance__, textView);
    }
    catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }
  
  
  private static void runLink(TextView$3 __robo_instance__) {
    Linkage runLink = Linkage.cells.get(3);
    if (null == runLink) {
      try {
        // The run site shares the bootstrap handle in cell 1 with the constructor site, so a
        // failure there breaks both.
        runLink = Linkage.keep(3, Linkage.site(TextView$3.bootstrapHandle(), MethodHandles.lookup(), "run", TextView$3.runType(), TextView$3.runHandle()), null);
      }
      catch (LinkageError error) {
        runLink = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) runLink.get()).getTarget().invokeExact(__robo_instance__);
    }
    catch (Throwable throwable) {
      // Checked exceptions from the target pass through pass unwrapped.
      throw Linkage.pass(throwable);
    }
  }
  
  
  private static MethodType initializeType() {
    Class<?>[] params = {TextView$3.class};
    return MethodType.methodType(Object.class, params);
  }
  
  
  private static MethodHandle bootstrapHandle() {
    Linkage link = Linkage.cells.get(1);
    if (null == link) {
      try {
        link = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", TextView$3.bootstrapType()), null);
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
  
  
  private static MethodType constructorType() {
    Class<?>[] params = {TextView$3.class, TextView.class};
    return MethodType.methodType(void.class, params);
  }
  
  
  private static MethodType bootstrapType() {
    // Unlike bootstrapInitType, this has a trailing MethodHandle parameter for the body handle
    // each site passes after its type.
    Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, params);
  }
  
  
  private static MethodType constructorImplType() {
    Class<?>[] params = {TextView.class};
    return MethodType.methodType(void.class, params);
  }
  
  
  private static MethodType runImplType() {
    Class<?>[] params = {};
    return MethodType.methodType(void.class, params);
  }
  
  
  private static MethodType runType() {
    Class<?>[] params = {TextView$3.class};
    return MethodType.methodType(void.class, params);
  }

}
