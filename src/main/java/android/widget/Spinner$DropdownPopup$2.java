/*
 * Closes a Spinner dropdown popup from a global-layout callback once the popup's this$0 is no
 * longer visible to the user. The public constructor and onGlobalLayout do not run their bodies
 * directly. Each builds a call site with InvokeDynamicSupport.bootstrap, passing a findSpecial
 * handle on the private $$robo$$ method that holds the body, and invokes that site's target. The
 * constructor first fills __robo_data__ through a second call site, built by bootstrapInit, so the
 * data exists before popup is handed on. Linkage keeps all seven handles and sites, or their
 * LinkageErrors, and reuses the first stored outcome.
 */
package android.widget;

import android.view.ViewTreeObserver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Spinner$DropdownPopup$2
    implements ViewTreeObserver.OnGlobalLayoutListener, ShadowedObject {
  
  
  // Lazily linked call sites and method handles, one cell each.
private static final class Linkage {
  /**
   * Cell layout: 0 is the constructor site, 1 the bootstrap handle, 2 the constructor body handle,
   * 3 the onGlobalLayout site, 4 the onGlobalLayout body handle, 5 the initializing site and 6 the
   * bootstrapInit handle.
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
    // compareAndSet stores only into an empty cell, so racing threads all return the first entry
    // written. A cell is never overwritten afterwards, whether it holds a value or an error.
    cells.compareAndSet(idx, null, new Linkage(value, error));
    return cells.get(idx);
  }
  
  
  Object get() {
    if (null != error) {
      // A link that failed once fails with the same error on every later call.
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
      // args[2] is the site type the caller will use with invokeExact. Checking it here means a
      // mismatch surfaces as BootstrapMethodError when linking, not on each call.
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
   * Resolves a constant rather than a call site. The bootstrap must take at least two parameters
   * with Lookup first, and its result is passed through an identity handle of class args[2]. A
   * value that cannot be converted to that class therefore fails, wrapped in BootstrapMethodError.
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
   * Example: an IllegalAccessException with message m becomes an IllegalAccessError with message m
   * and the exception as its cause. A cause that is already a LinkageError is returned itself, and
   * unmatched kinds become IncompatibleClassChangeError.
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
    // The erased cast lets any checked throwable escape undeclared. Callers write throw pass(t)
    // only to satisfy the compiler, since nothing is returned.
    throw (T) throwable;
  }
}
  
  
  public Object __robo_data__;
  
  
  /**
   * Assigned only by the constructor body reached through the call site. It stays null after the
   * no-argument constructor, and onGlobalLayout's body dereferences it.
   */
  Spinner.DropdownPopup popup;
  
  
  private void $$robo$$android_widget_Spinner_DropdownPopup_2$__constructor__(Spinner.DropdownPopup popup) {
    this.popup = popup;
  }
  
  
  private final void $$robo$$android_widget_Spinner_DropdownPopup_2$onGlobalLayout() {
    // When the check shows the popup's this$0 is still visible to the user, the callback leaves
    // the popup open.
    if (!popup.this$0.isVisibleToUser()) {
      popup.dismiss();
    }
  }
  
  
  private void __constructor__(Spinner.DropdownPopup popup) {
    $$robo$$android_widget_Spinner_DropdownPopup_2$__constructor__(popup);
  }
  
  
  public Spinner$DropdownPopup$2(Spinner.DropdownPopup popup) {
    // $$robo$init runs first so the shadow data exists before constructLink hands the instance to
    // the constructor call site.
    this.$$robo$init();
    Spinner$DropdownPopup$2.constructLink(this, popup);
  }
  
  
  @Override
  public void onGlobalLayout() {
    // The work done is whatever cell 3's call site target does; the site was built with the body
    // handle from cell 4.
    Spinner$DropdownPopup$2.onGlobalLayoutLink(this);
  }
  
  
  protected void $$robo$init() {
    if (null == __robo_data__) {
      __robo_data__ = initializeData(this);
    }
  }
  
  
  public Object $$robo$getData() {
    return this.__robo_data__;
  }
  
  
  public Spinner$DropdownPopup$2() {
    // Only the shadow data is set here; popup stays null.
    this.$$robo$init();
  }
  
  
  private static void constructLink(Spinner$DropdownPopup$2 __robo_instance__, Spinner.DropdownPopup popup) {
    Linkage constructLink = Linkage.cells.get(0);
    if (null == constructLink) {
      try {
        // bootstrapHandle and constructorHandle run as arguments before site. A LinkageError from
        // either lookup is therefore also caught here and cached in cell 0, making every later
        // construction fail the same way.
        constructLink = Linkage.keep(0, Linkage.site(Spinner$DropdownPopup$2.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", Spinner$DropdownPopup$2.constructorType(), Spinner$DropdownPopup$2.constructorHandle()), null);
      }
      catch (LinkageError error) {
        constructLink = Linkage.keep(0, null, error);
      }
    }
    // The static argument types (Spinner$DropdownPopup$2, Spinner.DropdownPopup) and the void
    // result must equal constructorType exactly, or invokeExact throws.
    try {
      ((CallSite) constructLink.get()).getTarget().invokeExact(__robo_instance__, popup);
    }
    catch (Throwable throwable) {
      // Checked throwables from the target leave unwrapped through pass.
      throw Linkage.pass(throwable);
    }
  }
  
  
  private static MethodHandle bootstrapHandle() {
    Linkage link = Linkage.cells.get(1);
    if (null == link) {
      try {
        link = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", Spinner$DropdownPopup$2.bootstrapType()), null);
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
  
  
  private static MethodHandle constructorHandle() {
    Linkage link = Linkage.cells.get(2);
    if (null == link) {
      try {
        // Using this class as the special caller lets findSpecial bind the private body with
        // invokespecial semantics. The handle takes the receiver first, so its type
        // (Spinner$DropdownPopup$2, Spinner.DropdownPopup)void equals constructorType.
        link = Linkage.keep(2, MethodHandles.lookup().findSpecial(Spinner$DropdownPopup$2.class, "$$robo$$android_widget_Spinner_DropdownPopup_2$__constructor__", Spinner$DropdownPopup$2.constructorImplType(), Spinner$DropdownPopup$2.class), null);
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
  
  
  private static void onGlobalLayoutLink(Spinner$DropdownPopup$2 __robo_instance__) {
    Linkage layoutLink = Linkage.cells.get(3);
    if (null == layoutLink) {
      try {
        layoutLink = Linkage.keep(3, Linkage.site(Spinner$DropdownPopup$2.bootstrapHandle(), MethodHandles.lookup(), "onGlobalLayout", Spinner$DropdownPopup$2.onGlobalLayoutType(), Spinner$DropdownPopup$2.onGlobalLayoutHandle()), null);
      }
      catch (LinkageError error) {
        layoutLink = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) layoutLink.get()).getTarget().invokeExact(__robo_instance__);
    }
    catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }
  
  
  private static Object initializeData(Spinner$DropdownPopup$2 __robo_instance__) {
    Object initResult;
    Linkage initLink = Linkage.cells.get(5);
    if (null == initLink) {
      try {
        // Builds the "initializing" site in cell 5 from the bootstrapInit handle in cell 6. A
        // failure from either is cached in cell 5.
        initLink = Linkage.keep(5, Linkage.site(Spinner$DropdownPopup$2.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", Spinner$DropdownPopup$2.initializeType()), null);
      }
      catch (LinkageError error) {
        initLink = Linkage.keep(5, null, error);
      }
    }
    try {
      // The exact type is (Spinner$DropdownPopup$2)Object, as given by initializeType.
      initResult = ((CallSite) initLink.get()).getTarget().invokeExact(__robo_instance__);
    }
    catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
    return initResult;
  }
  
  
  private static MethodHandle onGlobalLayoutHandle() {
    Linkage link = Linkage.cells.get(4);
    if (null == link) {
      try {
        // With the receiver prepended by findSpecial, the empty onGlobalLayoutImplType becomes
        // (Spinner$DropdownPopup$2)void, the same as onGlobalLayoutType.
        link = Linkage.keep(4, MethodHandles.lookup().findSpecial(Spinner$DropdownPopup$2.class, "$$robo$$android_widget_Spinner_DropdownPopup_2$onGlobalLayout", Spinner$DropdownPopup$2.onGlobalLayoutImplType(), Spinner$DropdownPopup$2.class), null);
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
        link = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", Spinner$DropdownPopup$2.bootstrapInitType()), null);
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
  
  
  private static MethodType constructorType() {
    // The receiver is listed here explicitly, whereas constructorImplType omits it because
    // findSpecial prepends it.
    Class<?>[] params = {Spinner$DropdownPopup$2.class, Spinner.DropdownPopup.class};
    return MethodType.methodType(void.class, params);
  }
  
  
  private static MethodType constructorImplType() {
    Class<?>[] params = {Spinner.DropdownPopup.class};
    return MethodType.methodType(void.class, params);
  }
  
  
  private static MethodType onGlobalLayoutType() {
    Class<?>[] params = {Spinner$DropdownPopup$2.class};
    return MethodType.methodType(void.class, params);
  }
  
  
  private static MethodType onGlobalLayoutImplType() {
    Class<?>[] params = {};
    return MethodType.methodType(void.class, params);
  }
  
  
  private static MethodType bootstrapInitType() {
    Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, params);
  }
  
  
  private static MethodType initializeType() {
    Class<?>[] params = {Spinner$DropdownPopup$2.class};
    return MethodType.methodType(Object.class, params);
  }
  
  
  private static MethodType bootstrapType() {
    // Unlike bootstrapInitType, this has a fourth MethodHandle parameter, which receives the body
    // handle each site call passes after the type.
    Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, params);
  }

}
