/*
 * Wraps a JsResult in a dialog click listener whose onClick calls cancel() on that result, with
 * the constructor and the callback running only through Robolectric's InvokeDynamicSupport call
 * sites. On first use, each entry point resolves a CallSite through a bootstrap method handle,
 * verifies the target's type and caches it, or its LinkageError, in a static seven-slot array that
 * all instances share. Later calls invoke the cached target with exact types. Construction needs
 * $$robo$init before linkConstructor so that __robo_data__ exists before proxy and result are
 * stored.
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

public class CallbackProxy$4 implements DialogInterface.OnClickListener, ShadowedObject
{
    private void __constructor__(CallbackProxy proxy, JsResult result)
    {
        $$robo$$android_webkit_CallbackProxy_4$__constructor__(proxy, result);
    }

    public CallbackProxy$4(CallbackProxy proxy, JsResult result)
    {
        // Init runs first and fills __robo_data__ through slot 5; only then does linkConstructor
        // resolve slots 0 to 2 and store the fields through the call site's target.
        $$robo$init();
        linkConstructor(this, proxy, result);
    }

    /**
     * The constructor call site reaches this body through the handle in slot 2; it copies both
     * arguments into the fields without checking for null.
     */
    private void $$robo$$android_webkit_CallbackProxy_4$__constructor__(CallbackProxy proxy, JsResult result)
    {
        this.proxy = proxy;
        this.result = result;
    }

    /**
     * The onClick call site reaches this through the handle in slot 4; dialog is ignored.
     */
    private final void $$robo$$android_webkit_CallbackProxy_4$onClick(DialogInterface dialog, int which)
    {
        // The button index, which, is not read, so any button click cancels the result.
        result.cancel();
    }

    public void onClick(DialogInterface dialog, int which)
    {
        // The first click resolves slot 3, filling slot 1 (the bootstrap handle) and slot 4 (the
        // body handle) on the way; later clicks reuse the cached call site.
        linkOnClick(this, dialog, which);
    }

    /**
     * Only the two-argument constructor's body assigns this; the no-argument constructor leaves
     * both fields null.
     */
    android.webkit.CallbackProxy proxy;

    /**
     * The only field onClick uses; proxy is never read in this class.
     */
    JsResult result;

    /**
     * Runs only the init step: no constructor call site is touched and both fields stay null.
     */
    public CallbackProxy$4()
    {
        $$robo$init();
    }

    protected void $$robo$init()
    {
        // Calling this a second time keeps the first data object, because linkInit runs only while
        // the field is still null.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    /**
     * Gives back whatever the init call site produced, or null before $$robo$init has run on this
     * instance.
     */
    public Object $$robo$getData()
    {
        return __robo_data__;
    }

    public Object __robo_data__;

     /**
      * A cached result of one linkage step, holding either a resolved object or the LinkageError
      * raised while resolving it; since errors are stored too, a failed slot is never looked up
      * again.
      */
     private static final class Linkage {
         /**
          * Slots: 0 constructor call site, 1 bootstrap handle, 2 constructor body handle, 3
          * onClick call site, 4 onClick body handle, 5 init call site, 6 init bootstrap handle;
          * null means unresolved.
          */
         static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

         final Object value;
         final LinkageError error;

         Linkage(Object value, LinkageError error) {
             this.value = value;
             this.error = error;
         }

         static Linkage keep(int index, Object value, LinkageError error) {
             // compareAndSet against null lets only the first Linkage stick; a racing thread's own
             // result is thrown away and it reads back the winner's cell.
             cells.compareAndSet(index, null, new Linkage(value, error));
             return cells.get(index);
         }

         /**
          * Throws the stored error object itself on every call, so one failure is reported
          * identically each time.
          */
         Object get() {
             if (this.error != null) {
                 throw error;
             }

             return value;
         }

         /**
          * Invokes the bootstrap with lookup, name, expected MethodType and any extra handle, then
          * accepts only a CallSite whose target type equals the MethodType at index 2; for onClick
          * that is (CallbackProxy$4, DialogInterface, int)void.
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
                 // Real Errors keep their type; the ClassCastException and
                 // WrongMethodTypeException raised above are not Errors, so they and any other
                 // throwable become a BootstrapMethodError, which callers catch as a LinkageError
                 // and cache.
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
          * A LinkageError cause is returned directly; otherwise IncompatibleClassChangeError is
          * kept unless one of the checks below picks a closer match. For example, an
          * IllegalAccessException with no cause becomes an IllegalAccessError with its message and
          * the exception as cause.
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
          * Always throws and never returns: the erased unchecked cast lets checked throwables
          * leave unwrapped, and the RuntimeException return type only allows callers to write a
          * throw statement.
          */
         static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
             throw (T) throwable;
         }
     }

     /**
      * Builds the constructor call site on first use from the bootstrap handle, this class's
      * lookup, the name __constructor__, constructorType and the body handle, then calls it with
      * the new instance.
      */
     private static void linkConstructor(CallbackProxy$4 __robo_this__, CallbackProxy proxy, JsResult result) {
         Linkage cell = Linkage.cells.get(0);
         // Parallel first uses may both resolve here; keep settles which result is stored.
         if (cell == null) {
             try {
                 cell = Linkage.keep(
                                                                 0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
             } catch (LinkageError error) {
                 // A LinkageError raised by bootstrapHandle, constructorHandle or site is stored
                 // in slot 0 and rethrown by every later construction; Errors of other kinds are
                 // not cached.
                 cell = Linkage.keep(0, null, error);
             }
         }

         // The arguments' static types must equal constructorType exactly, (CallbackProxy$4,
         // CallbackProxy, JsResult)void, or invokeExact throws.
         try {
             ((CallSite) cell.get())
                                 .getTarget().invokeExact(__robo_this__, proxy, result);
         } catch (Throwable t) {
             throw Linkage.<RuntimeException>pass(t);
         }
     }

     /**
      * Slot 1 holds the InvokeDynamicSupport.bootstrap handle used by both the constructor and
      * onClick call sites; a reflective failure is first converted by failure.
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
      * Lookup, name, expected type and the body handle given as the fourth site argument.
      */
     private static MethodType bootstrapType() {
         return MethodType.methodType(
                                                                 CallSite.class,
                                                                 new Class[] {
                                                                  MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
         });
     }

     /**
      * The leading parameter is the instance, because the call site is invoked with __robo_this__
      * first.
      */
     private static MethodType constructorType() {
         return MethodType.methodType(
                                                                 void.class,
                                                                 new Class[] {
                                                                  CallbackProxy$4.class, CallbackProxy.class, JsResult.class,
         });
     }

     /**
      * findSpecial, with this class as caller, binds the private body without virtual dispatch and
      * puts the receiver first, so the handle's type is (CallbackProxy$4, CallbackProxy,
      * JsResult)void, equal to constructorType.
      */
     private static MethodHandle constructorHandle() {
         Linkage cell = Linkage.cells.get(2);
         if (cell == null) {
             try {
                 cell = Linkage.keep(
                                                                 2,
                                                                 MethodHandles.lookup().findSpecial(
                                                                                                         CallbackProxy$4.class,
                                                                                                         "$$robo$$android_webkit_CallbackProxy_4$__constructor__",
                                                                                                         constructorImplType(),
                                                                                                         CallbackProxy$4.class), null);
             } catch (ReflectiveOperationException e) {
                 cell = Linkage.keep(2, null, Linkage.failure(e));
             } catch (LinkageError error) {
                 cell = Linkage.keep(2, null, error);
             }
         }

         return (MethodHandle) cell.get();
     }

     /**
      * Omits the receiver, which findSpecial prepends.
      */
     private static MethodType constructorImplType() {
         return MethodType.methodType(
                                                                 void.class,
                                                                 new Class[] {
                                                                  CallbackProxy.class, JsResult.class,
         });
     }
     /**
      * Uses slots 3, 1 and 4 in the same way linkConstructor does; which is passed as a primitive
      * int so the exact invocation matches onClickType.
      */
     private static void linkOnClick(CallbackProxy$4 __robo_this__, DialogInterface dialog, int which) {
         Linkage cell = Linkage.cells.get(3);
         if (cell == null) {
             try {
                 cell = Linkage.keep(
                                                                 3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onClick", onClickType(), onClickHandle()), null);
             } catch (LinkageError error) {
                 cell = Linkage.keep(3, null, error);
             }
         }

         try {
             ((CallSite) cell.get())
                                 .getTarget().invokeExact(__robo_this__, dialog, which);
         } catch (Throwable t) {
             throw Linkage.<RuntimeException>pass(t);
         }
     }

     /**
      * site checks the target against this type; an Integer in place of int would not match.
      */
     private static MethodType onClickType() {
         return MethodType.methodType(
                                                                 void.class,
                                                                 new Class[] {
                                                                  CallbackProxy$4.class, DialogInterface.class, int.class,
         });
     }

     /**
      * Slot 4 caches the handle to the private onClick body; the prepended receiver aligns it with
      * onClickType.
      */
     private static MethodHandle onClickHandle() {
         Linkage cell = Linkage.cells.get(4);
         if (cell == null) {
             try {
                 cell = Linkage.keep(
                                                                 4,
                                                                 MethodHandles.lookup().findSpecial(
                                                                                                         CallbackProxy$4.class, "$$robo$$android_webkit_CallbackProxy_4$onClick",
                                                                                                         onClickImplType(),
                                                                                                         CallbackProxy$4.class), null);
             } catch (ReflectiveOperationException e) {
                 cell = Linkage.keep(4, null, Linkage.failure(e));
             } catch (LinkageError error) {
                 cell = Linkage.keep(4, null, error);
             }
         }

         return (MethodHandle) cell.get();
     }

     /**
      * Body parameters dialog and which, without the instance.
      */
     private static MethodType onClickImplType() {
         return MethodType.methodType(
                                                                 void.class,
                                                                 new Class[] {
                                                                  DialogInterface.class, int.class,
         });
     }

     /**
      * The init call site comes from the three-parameter init bootstrap, so no body handle is
      * passed; its target turns the instance into the object kept in __robo_data__.
      */
     private static Object linkInit(CallbackProxy$4 __robo_this__) {
         Linkage cell = Linkage.cells.get(5);
         if (cell == null) {
             try {
                 cell = Linkage.keep(
                                                                 5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
             } catch (LinkageError error) {
                 cell = Linkage.keep(5, null, error);
             }
         }

         // The (Object) cast sets the return type that invokeExact checks, matching the Object
         // return in initType.
         try {
             return
                                                                 (Object) ((CallSite) cell.get())
                                                                                                         .getTarget().invokeExact(__robo_this__);
         } catch (Throwable t) {
             throw Linkage.<RuntimeException>pass(t);
         }
     }

     /**
      * Slot 6 caches the InvokeDynamicSupport.bootstrapInit handle, which only linkInit uses.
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
      * Unlike bootstrapType, this has no trailing MethodHandle, matching the three arguments
      * linkInit passes.
      */
     private static MethodType initBootstrapType() {
         return MethodType.methodType(
                                                                 CallSite.class,
                                                                 new Class[] {
                                                                  MethodHandles.Lookup.class, String.class, MethodType.class,
         });
     }

     /**
      * Maps the instance to its per-instance data object.
      */
     private static MethodType initType() {
         return MethodType.methodType(
                                                                 Object.class,
                                                                 new Class[] {
                                                                  CallbackProxy$4.class,
         });
     }

}
