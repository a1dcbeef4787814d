/*
 * Wraps a JsResult in a dialog cancel listener whose onCancel calls cancel() on that result, but
 * the constructor and the callback do not run their bodies directly; they go through Robolectric's
 * InvokeDynamicSupport. Each entry point resolves a CallSite through a bootstrap method handle and
 * checks its type. It caches that call site, or the LinkageError that resolving it raised, in one
 * slot of a static seven-slot array shared by all instances, then invokes the call site's target
 * with exact types. The constructors call $$robo$init first so __robo_data__ is set, and only then
 * does the two-argument constructor store proxy and result through its call site.
 */
package android.webkit;

import android.content.DialogInterface;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CallbackProxy$3 implements DialogInterface.OnCancelListener, ShadowedObject
{
    private void __constructor__(CallbackProxy proxy, JsResult result)
    {
        $$robo$$android_webkit_CallbackProxy_3$__constructor__(proxy, result);
    }

    /**
     * Create a new OnCancelListener for a JsResult.
     *
     * @param result The JsResult that the listener cancels.
     */
    public CallbackProxy$3(CallbackProxy proxy, JsResult result)
    {
        // Init must come first: it fills __robo_data__ through slot 5 before linkConstructor
        // resolves slots 0 to 2 and runs the field-storing body through the call site's target.
        $$robo$init();
        linkConstructor(this, proxy, result);
    }

    /**
     * The constructor call site reaches this body through the handle cached in slot 2; it stores
     * both arguments as given, with no null check.
     */
    private void $$robo$$android_webkit_CallbackProxy_3$__constructor__(CallbackProxy proxy, JsResult result)
    {
        this.proxy = proxy;
        this.result = result;
    }

    /**
     * The onCancel call site reaches this body through the handle in slot 4; the dialog argument
     * is not read.
     */
    private final void $$robo$$android_webkit_CallbackProxy_3$onCancel(DialogInterface dialog)
    {
        // Dialog was canceled.
        result.cancel();
    }

    public void onCancel(DialogInterface dialog)
    {
        // The first cancel resolves slot 3, which in turn fills slot 1 (the bootstrap handle) and
        // slot 4 (the body handle); later cancels reuse the cached call site.
        linkOnCancel(this, dialog);
    }

    /**
     * Only the two-argument constructor's body sets this; the no-argument constructor leaves it
     * and result null.
     */
    android.webkit.CallbackProxy proxy;

    /**
     * Cancelled on every onCancel; nothing else in this class reads it.
     */
    JsResult result;

    /**
     * Runs only the init step, so no constructor call site is resolved and both fields stay null.
     */
    public CallbackProxy$3()
    {
        $$robo$init();
    }

    protected void $$robo$init()
    {
        // The null check means repeated calls keep the first data object and call linkInit at most
        // once per instance.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    /**
     * Returns the object the init call site produced, or null if $$robo$init has not run on this
     * instance.
     */
    public Object $$robo$getData()
    {
        return __robo_data__;
    }

    public Object __robo_data__;

     /**
      * Holds one cached linkage result: every keep call passes either a resolved object or the
      * LinkageError that resolving it raised, so a failed lookup is stored and never retried.
      */
     private static final class Linkage {
         /**
          * Slot map: 0 constructor call site, 1 bootstrap handle, 2 constructor body handle, 3
          * onCancel call site, 4 onCancel body handle, 5 init call site, 6 init bootstrap handle;
          * null means not yet resolved.
          */
         static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

         final Object value;
         final LinkageError error;

         Linkage(Object value, LinkageError error) {
             this.value = value;
             this.error = error;
         }

         /**
          * Only the first store for an index wins; a thread that loses the race drops its own
          * result and returns the cell already there, so every caller sees one value or one error
          * per slot.
          */
         static Linkage keep(int index, Object value, LinkageError error) {
             cells.compareAndSet(index, null, new Linkage(value, error));
             return cells.get(index);
         }

         /**
          * Rethrows the same stored error object on each call, so a failed slot fails the same way
          * every time without redoing the lookup.
          */
         Object get() {
             if (this.error != null) {
                 throw error;
             }

             return value;
         }

         /**
          * Arguments are laid out as lookup, name, expected MethodType and any extra handle, and
          * the result is accepted only if it is a CallSite whose target type equals the MethodType
          * at index 2; for onCancel the target must be (CallbackProxy$3, DialogInterface)void.
          */
         static Object site(MethodHandle bootstrap, Object... arguments) {
             try {
                 Object site = bootstrap.invokeWithArguments(arguments);

                 if (!(site instanceof CallSite)) {
                     throw new ClassCastException();
                 }

                 if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                     throw new WrongMethodTypeException();
                 }

                 return site;
             } catch (Error error) {
                 // ClassCastException and WrongMethodTypeException are not Errors, so like any
                 // other non-Error throwable they end up wrapped in BootstrapMethodError, a
                 // LinkageError the callers cache; real Errors pass through unchanged.
                 throw error;
             } catch (Throwable throwable) {
                 throw new BootstrapMethodError(throwable);
             }
         }

         static Object constant(MethodHandle bootstrap, Object... arguments) {
             try {
                 if (bootstrap.type().parameterCount() < 2 ||
                         bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                     throw new BootstrapMethodError();
                 }

                 return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
             } catch (Error error) {
                 throw error;
             } catch (Throwable throwable) {
                 throw new BootstrapMethodError(throwable);
             }
         }

         /**
          * Maps a reflective lookup failure to a LinkageError: a LinkageError cause is returned as
          * is; otherwise IncompatibleClassChangeError is the default, and one of the three checks
          * below replaces it. For example, a NoSuchMethodException with no cause becomes a
          * NoSuchMethodError with the same message and the exception itself as its cause.
          */
         static LinkageError failure(ReflectiveOperationException e) {
             if (e.getCause() instanceof LinkageError) {
                 return (LinkageError) e.getCause();
             }

             LinkageError error = new IncompatibleClassChangeError(e.getMessage());

             if (e instanceof IllegalAccessException) {
                 error = new IllegalAccessError(e.getMessage());
             }

             if (e instanceof NoSuchMethodException) {
                 error = new NoSuchMethodError(e.getMessage());
             }

             if (e instanceof NoSuchFieldException) {
                 error = new NoSuchFieldError(e.getMessage());
             }

             error.initCause(e.getCause() == null ? e : e.getCause());
             return error;
         }

         /**
          * Rethrows any throwable without wrapping, since the cast to T is unchecked and erased,
          * so checked exceptions escape too; it never returns, and the RuntimeException return
          * type only lets callers write it as a throw statement.
          */
         static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
             throw (T) throwable;
         }
     }

     /**
      * On first use, resolves the constructor call site from the bootstrap handle, this class's
      * lookup, the name __constructor__, the expected type and the body handle, then invokes it on
      * the new instance.
      */
     private static void linkConstructor(CallbackProxy$3 __robo_this__, CallbackProxy proxy, JsResult result) {
         Linkage cell = Linkage.cells.get(0);
         // Two threads can both see null and both resolve; keep makes one result win.
         if (cell == null) {
             try {
                 cell = Linkage.keep(
                                                                 0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
             } catch (LinkageError error) {
                 // Any LinkageError from bootstrapHandle, constructorHandle or site is cached in
                 // slot 0 and rethrown on later constructions; other Errors propagate uncached.
                 cell = Linkage.keep(0, null, error);
             }
         }

         // invokeExact needs the static argument types to match constructorType exactly,
         // (CallbackProxy$3, CallbackProxy, JsResult) returning void, which site has already
         // confirmed for the target.
         try {
             ((CallSite) cell.get())
                                 .getTarget().invokeExact(__robo_this__, proxy, result);
         } catch (Throwable t) {
             throw Linkage.<RuntimeException>pass(t);
         }
     }

     /**
      * Handle to InvokeDynamicSupport.bootstrap, shared through slot 1 by the constructor and
      * onCancel call sites; a reflective failure is converted by failure and cached.
      */
     private static MethodHandle bootstrapHandle() {
         Linkage cell = Linkage.cells.get(1);
         if (cell == null) {
             try {
                 cell = Linkage.keep(
                                                                 1,
                                                                 MethodHandles.lookup().findStatic(
                                                                                                         InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
             } catch (ReflectiveOperationException e) {
                 cell = Linkage.keep(1, null, Linkage.failure(e));
             } catch (LinkageError error) {
                 cell = Linkage.keep(1, null, error);
             }
         }

         return (MethodHandle) cell.get();
     }

     /**
      * Lookup, name and expected type, plus the body MethodHandle that the call sites pass as
      * their fourth argument.
      */
     private static MethodType bootstrapType() {
         return MethodType.methodType(
                                                                 CallSite.class,
                                                                 new Class[] {
                                                                  MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
         });
     }

     /**
      * The expected call-site type has the instance as its leading parameter, because the target
      * is invoked with __robo_this__ as its first argument.
      */
     private static MethodType constructorType() {
         return MethodType.methodType(
                                                                 void.class,
                                                                 new Class[] {
                                                                  CallbackProxy$3.class, CallbackProxy.class, JsResult.class,
         });
     }

     /**
      * findSpecial with this class as caller binds the private body without virtual dispatch and
      * prepends the receiver, giving (CallbackProxy$3, CallbackProxy, JsResult)void, the same
      * shape as constructorType.
      */
     private static MethodHandle constructorHandle() {
         Linkage cell = Linkage.cells.get(2);
         if (cell == null) {
             try {
                 cell = Linkage.keep(
                                                                 2,
                                                                 MethodHandles.lookup().findSpecial(
                                                                                                         CallbackProxy$3.class,
                                                                                                         "$$robo$$android_webkit_CallbackProxy_3$__constructor__",
                                                                                                         constructorImplType(),
                                                                                                         CallbackProxy$3.class), null);
             } catch (ReflectiveOperationException e) {
                 cell = Linkage.keep(2, null, Linkage.failure(e));
             } catch (LinkageError error) {
                 cell = Linkage.keep(2, null, error);
             }
         }

         return (MethodHandle) cell.get();
     }

     /**
      * Body parameters only; findSpecial adds the receiver in front.
      */
     private static MethodType constructorImplType() {
         return MethodType.methodType(
                                                                 void.class,
                                                                 new Class[] {
                                                                  CallbackProxy.class, JsResult.class,
         });
     }
     /**
      * Follows the same pattern as linkConstructor using slots 3, 1 and 4, passing the instance
      * and dialog to the target with types that match onCancelType exactly.
      */
     private static void linkOnCancel(CallbackProxy$3 __robo_this__, DialogInterface dialog) {
         Linkage cell = Linkage.cells.get(3);
         if (cell == null) {
             try {
                 cell = Linkage.keep(
                                                                 3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onCancel", onCancelType(), onCancelHandle()), null);
             } catch (LinkageError error) {
                 cell = Linkage.keep(3, null, error);
             }
         }

         try {
             ((CallSite) cell.get())
                                 .getTarget().invokeExact(__robo_this__, dialog);
         } catch (Throwable t) {
             throw Linkage.<RuntimeException>pass(t);
         }
     }

     /**
      * site compares the target's type against this: (CallbackProxy$3, DialogInterface)void.
      */
     private static MethodType onCancelType() {
         return MethodType.methodType(
                                                                 void.class,
                                                                 new Class[] {
                                                                  CallbackProxy$3.class, DialogInterface.class,
         });
     }

     /**
      * Handle to the private onCancel body, cached in slot 4; the receiver findSpecial prepends
      * makes it match onCancelType.
      */
     private static MethodHandle onCancelHandle() {
         Linkage cell = Linkage.cells.get(4);
         if (cell == null) {
             try {
                 cell = Linkage.keep(
                                                                 4,
                                                                 MethodHandles.lookup().findSpecial(
                                                                                                         CallbackProxy$3.class, "$$robo$$android_webkit_CallbackProxy_3$onCancel",
                                                                                                         onCancelImplType(),
                                                                                                         CallbackProxy$3.class), null);
             } catch (ReflectiveOperationException e) {
                 cell = Linkage.keep(4, null, Linkage.failure(e));
             } catch (LinkageError error) {
                 cell = Linkage.keep(4, null, error);
             }
         }

         return (MethodHandle) cell.get();
     }

     /**
      * Receiver-less body signature; the handle lookup above supplies the instance parameter.
      */
     private static MethodType onCancelImplType() {
         return MethodType.methodType(
                                                                 void.class,
                                                                 new Class[] {
                                                                  DialogInterface.class,
         });
     }

     /**
      * Builds the init call site from the three-parameter init bootstrap, so unlike the other
      * sites it passes no body handle; the target maps the instance to the object stored in
      * __robo_data__.
      */
     private static Object linkInit(CallbackProxy$3 __robo_this__) {
         Linkage cell = Linkage.cells.get(5);
         if (cell == null) {
             try {
                 cell = Linkage.keep(
                                                                 5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
             } catch (LinkageError error) {
                 cell = Linkage.keep(5, null, error);
             }
         }

         // The (Object) cast fixes the return type that invokeExact checks, matching initType's
         // Object return.
         try {
             return
                                                                 (Object) ((CallSite) cell.get())
                                                                                                         .getTarget().invokeExact(__robo_this__);
         } catch (Throwable t) {
             throw Linkage.<RuntimeException>pass(t);
         }
     }

     /**
      * Handle to InvokeDynamicSupport.bootstrapInit in slot 6, used only by linkInit.
      */
     private static MethodHandle initBootstrapHandle() {
         Linkage cell = Linkage.cells.get(6);
         if (cell == null) {
             try {
                 cell = Linkage.keep(
                                                                 6,
                                                                 MethodHandles.lookup().findStatic(
                                                                                                         InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
             } catch (ReflectiveOperationException e) {
                 cell = Linkage.keep(6, null, Linkage.failure(e));
             } catch (LinkageError error) {
                 cell = Linkage.keep(6, null, error);
             }
         }

         return (MethodHandle) cell.get();
     }

     /**
      * Three parameters with no trailing handle, matching the three site arguments that linkInit
      * passes after the bootstrap.
      */
     private static MethodType initBootstrapType() {
         return MethodType.methodType(
                                                                 CallSite.class,
                                                                 new Class[] {
                                                                  MethodHandles.Lookup.class, String.class, MethodType.class,
         });
     }

     /**
      * Init target type: takes the instance and returns its per-instance data object.
      */
     private static MethodType initType() {
         return MethodType.methodType(
                                                                 Object.class,
                                                                 new Class[] {
                                                                  CallbackProxy$3.class,
         });
     }

}
