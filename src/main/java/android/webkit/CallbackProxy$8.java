/*
 * Builds a dialog click listener that confirms a JsPromptResult with the text of an EditText,
 * routing its constructor and onClick through lazily linked call sites from Robolectric's
 * InvokeDynamicSupport. Construction runs $$robo$init first, which links and runs the init site
 * once per instance and keeps its result in __robo_data__. The constructor site then runs the
 * private body that stores the proxy, result and input. onClick links its own site to the private
 * body that reads the text and confirms. Linkage$ keeps each linked site, handle or linking error
 * in a shared per-class cell.
 */
package android.webkit;

import android.content.DialogInterface;
import android.widget.EditText;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CallbackProxy$8 implements DialogInterface.OnClickListener, ShadowedObject {
  /**
   * Reached only as the constructor call site's target; onClick later depends on res and text
   * being set here.
   */
  private void $$robo$$android_webkit_CallbackProxy_8$__constructor__(final CallbackProxy proxy, final JsPromptResult result, final EditText input) {
    outer = proxy;
    res = result;
    text = input;
  }
  JsPromptResult res;
  EditText text;
  CallbackProxy outer;
  /**
   * Reads the EditText at click time, so the confirmed string is whatever it holds when the button
   * is pressed, for any button.
   */
  private final void $$robo$$android_webkit_CallbackProxy_8$onClick(final DialogInterface dialog, final int whichButton) {
                        res.confirm(text.getText().toString());
                    }

  private void __constructor__(CallbackProxy proxy, JsPromptResult result, EditText input) {
    $$robo$$android_webkit_CallbackProxy_8$__constructor__(proxy, result, input);
  }

  public CallbackProxy$8(CallbackProxy proxy, JsPromptResult result, EditText input) {

    {
      // Runs before constructorSite, so __robo_data__ is set before the constructor call site is
      // linked or invoked.
      $$robo$init();
      constructorSite(this, proxy, result, input);
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    onClickSite(this, dialog, which);
  }
  /**
   * Only links and runs the init site; outer, res and text remain null.
   */
  public CallbackProxy$8() {

    {
      $$robo$init();
    }
  }

  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }

  }

  /**
   * Set by $$robo$init from the init call site and returned unchanged by $$robo$getData.
   */
  public Object __robo_data__;

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void constructorSite(final CallbackProxy$8 self, CallbackProxy proxy, JsPromptResult result, EditText input) {
    Linkage$ linkage = Linkage$.cells.get(0);
    if (linkage == null) {
      try {
        // The bootstrap gets the lookup, "__constructor__", constructorType and the private body
        // handle; site insists the returned target has exactly constructorType.
        linkage = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      } catch (LinkageError e) {
        // A cached error makes every later construction throw the same LinkageError without
        // another link attempt.
        linkage = Linkage$.keep(0, null, e);
      }
    }
    // The four static argument types and the void return must equal the target type, since
    // invokeExact does no conversion.
    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(self, proxy, result, input);
    } catch(Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage$ linkage = Linkage$.cells.get(1);
    if (linkage == null) {
      try {
        // The bootstrap handle in cell 1 is looked up once and reused by both the constructor and
        // onClick links.
        linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage$.keep(1, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage$.keep(1, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class);
  }

  private static MethodType constructorType() {
    // The leading CallbackProxy$8 is the receiver. findSpecial on the private method of
    // constructorBodyType yields (CallbackProxy$8, CallbackProxy, JsPromptResult, EditText)void, the
    // type the site check compares against.
    return MethodType.methodType(void.class, CallbackProxy$8.class, CallbackProxy.class, JsPromptResult.class, EditText.class);
  }

  private static MethodHandle constructorHandle() {
    Linkage$ linkage = Linkage$.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial binds the private constructor body directly and adds CallbackProxy$8 as the
        // first parameter, giving the type the site check expects.
        linkage = Linkage$.keep(2, MethodHandles.lookup().findSpecial(CallbackProxy$8.class, "$$robo$$android_webkit_CallbackProxy_8$__constructor__", constructorBodyType(), CallbackProxy$8.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage$.keep(2, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage$.keep(2, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType constructorBodyType() {
    return MethodType.methodType(void.class, CallbackProxy.class, JsPromptResult.class, EditText.class);
  }

  private static void onClickSite(final CallbackProxy$8 self, DialogInterface dialog, int which) {
    Linkage$ linkage = Linkage$.cells.get(3);
    if (linkage == null) {
      try {
        // Same path as constructorSite, with the site in cell 3 and its target handle in cell 4.
        linkage = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "onClick", onClickType(), onClickHandle()), null);
      } catch (LinkageError e) {
        linkage = Linkage$.keep(3, null, e);
      }
    }
    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(self, dialog, which);
    } catch(Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType onClickType() {
    return MethodType.methodType(void.class, CallbackProxy$8.class, DialogInterface.class, int.class);
  }

  private static MethodHandle onClickHandle() {
    Linkage$ linkage = Linkage$.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(4, MethodHandles.lookup().findSpecial(CallbackProxy$8.class, "$$robo$$android_webkit_CallbackProxy_8$onClick", onClickBodyType(), CallbackProxy$8.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage$.keep(4, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage$.keep(4, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType onClickBodyType() {
    return MethodType.methodType(void.class, DialogInterface.class, int.class);
  }

  private static Object initSite(final CallbackProxy$8 self) {
    Linkage$ linkage = Linkage$.cells.get(5);
    if (linkage == null) {
      try {
        // bootstrapInit takes no target handle, so initBootstrapType has no MethodHandle parameter,
        // unlike bootstrapType.
        linkage = Linkage$.keep(5, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError e) {
        linkage = Linkage$.keep(5, null, e);
      }
    }
    try {
      // Casting to Object matches initType's return type, so invokeExact accepts the call.
      return (Object)((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch(Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage$ linkage = Linkage$.cells.get(6);
    if (linkage == null) {
      try {
        // Cell 6 is filled only through initSite, never by the constructor or onClick links.
        linkage = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage$.keep(6, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage$.keep(6, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initType() {
    return MethodType.methodType(Object.class, CallbackProxy$8.class);
  }

  // Lazily linked call sites and method handles, one cell per link; a failed link keeps its error.
  private static final class Linkage$ {
    /**
     * Seven cells, indices 0 to 6, one per call site or handle below. The bootstrap handle in cell
     * 1 is shared by constructorSite and onClickSite.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int cell, Object value, LinkageError error) {
      // Whichever result is stored first stays; a slower thread discards its own and returns the
      // stored one, so all callers see a single outcome per cell.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // The array is spread into the bootstrap parameters, four for bootstrap and three for
        // bootstrapInit.
        Object made = bootstrap.invokeWithArguments(arguments);
        // invokeWithArguments returns Object, so a non-CallSite result is refused here before the
        // cast below.
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The callers use invokeExact, which needs the target type to match exactly. arguments[2]
        // is the MethodType given to site, e.g. constructorType() for the constructor.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        // Wrapping in BootstrapMethodError, a LinkageError, lets the callers' catch (LinkageError)
        // store the failure in the cell.
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The identity handle for the Class in arguments[2] converts the bootstrap's result to
        // that type, or throws if it cannot.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned directly.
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
      // The cause is the original exception's cause when it has one, otherwise the exception
      // itself, so the reflective message stays attached.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // Because the cast is erased, checked exceptions from a call site target escape unchanged
      // through methods that declare none.
      throw (T) thrown;
    }
  }
}
