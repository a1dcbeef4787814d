/*
 * A click listener that, when clicked, calls forgotPattern(true) on the mCallback of the
 * PatternUnlockScreen it was built with; the clicked View is not used by the body. The public
 * constructor and onClick both set __robo_data__ first through initData, then dispatch through a
 * CallSite obtained from InvokeDynamicSupport.bootstrap, passing a handle to the private $$robo$$
 * method of the same role. Which code runs is decided by that call site's target. Call sites,
 * handles and any LinkageError are resolved once and kept in the seven Linkage.cells slots.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PatternUnlockScreen$2
  implements View.OnClickListener, ShadowedObject
{
  public Object __robo_data__;
  /**
   * Written only by the private $$robo$$ constructor body; an object made with the no-argument
   * constructor keeps it null.
   */
  PatternUnlockScreen screen;

  private void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_PatternUnlockScreen_2$__constructor__(PatternUnlockScreen screen)
  {
    this.screen = screen;
  }

  private final void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_PatternUnlockScreen_2$onClick(View view)
  {
    // The literal true is always passed, whichever view was clicked.
    this.screen.mCallback.forgotPattern(true);
  }

  private void __constructor__(PatternUnlockScreen screen)
  {
    $$robo$$com_android_internal_policy_impl_keyguard_obsolete_PatternUnlockScreen_2$__constructor__(screen);
  }

  public PatternUnlockScreen$2(PatternUnlockScreen screen)
  {
    // __robo_data__ must be set before the constructor call site runs, hence $$robo$init first,
    // then the dispatch with this and screen.
    $$robo$init();
    invokeConstructor(this, screen);
  }

  public void onClick(View view)
  {
    invokeOnClick(this, view);
  }

  public PatternUnlockScreen$2()
  {
    $$robo$init();
  }

  protected void $$robo$init()
  {
    // Fills the data once; a second call on an object that already has data changes nothing.
    if (this.__robo_data__ == null)
      this.__robo_data__ = initData(this);
  }

  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }

  private static void invokeConstructor(PatternUnlockScreen$2 instance, PatternUnlockScreen screen)
  {
    // Cell 0 caches the constructor call site, built on the first construction from the bootstrap,
    // this class's Lookup, the name, constructorType() and the body handle.
    PatternUnlockScreen$2.Linkage localLinkage = PatternUnlockScreen$2.Linkage.cells.get(0);
    if (localLinkage == null)
      try
      {
        localLinkage = PatternUnlockScreen$2.Linkage.keep(0, PatternUnlockScreen$2.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      }
      catch (LinkageError localLinkageError)
      {
        // Storing the failure means later constructions rethrow that same LinkageError at once. A
        // cached failure from bootstrapHandle() or constructorHandle() also arrives here, since
        // their get() rethrows it.
        localLinkage = PatternUnlockScreen$2.Linkage.keep(0, null, localLinkageError);
      }
    // As a statement, invokeExact has the symbolic type (PatternUnlockScreen$2,
    // PatternUnlockScreen)void. The target must match it exactly, which Linkage.site verified
    // against constructorType() at link time.
    try
    {
      ((CallSite)localLinkage.get()).getTarget().invokeExact(instance, screen);
      return;
    }
    catch (Throwable localThrowable)
    {
      // pass rethrows the target's throwable unchanged, checked or not; the throw keyword only
      // marks for the compiler that this path ends.
      throw PatternUnlockScreen$2.Linkage.pass(localThrowable);
    }
  }

  private static MethodHandle bootstrapHandle()
  {
    PatternUnlockScreen$2.Linkage localLinkage = PatternUnlockScreen$2.Linkage.cells.get(1);
    if (localLinkage == null)
      try
      {
        // Resolves the static bootstrap once into cell 1, which both the constructor and onClick
        // call sites reuse.
        MethodHandle localMethodHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
        localLinkage = PatternUnlockScreen$2.Linkage.keep(1, localMethodHandle, null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        // Reflective failures become the matching LinkageError so the cached entry can be rethrown
        // from get() without a checked exception.
        localLinkage = PatternUnlockScreen$2.Linkage.keep(1, null, PatternUnlockScreen$2.Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = PatternUnlockScreen$2.Linkage.keep(1, null, localLinkageError);
      }
    return (MethodHandle)localLinkage.get();
  }

  private static MethodType bootstrapType()
  {
    Class[] arrayOfClass = new Class[4];
    arrayOfClass[0] = MethodHandles.Lookup.class;
    arrayOfClass[1] = String.class;
    arrayOfClass[2] = MethodType.class;
    arrayOfClass[3] = MethodHandle.class;
    return MethodType.methodType(CallSite.class, arrayOfClass);
  }

  private static MethodType constructorType()
  {
    Class[] arrayOfClass = new Class[2];
    arrayOfClass[0] = PatternUnlockScreen$2.class;
    arrayOfClass[1] = PatternUnlockScreen.class;
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static MethodHandle constructorHandle()
  {
    PatternUnlockScreen$2.Linkage localLinkage = PatternUnlockScreen$2.Linkage.cells.get(2);
    if (localLinkage == null)
      try
      {
        // findSpecial binds the private body without virtual dispatch and adds the receiver in
        // front, so the handle's type is (PatternUnlockScreen$2, PatternUnlockScreen)void even
        // though constructorImplType names only PatternUnlockScreen.
        MethodHandle localMethodHandle = MethodHandles.lookup().findSpecial(PatternUnlockScreen$2.class, "$$robo$$com_android_internal_policy_impl_keyguard_obsolete_PatternUnlockScreen_2$__constructor__", constructorImplType(), PatternUnlockScreen$2.class);
        localLinkage = PatternUnlockScreen$2.Linkage.keep(2, localMethodHandle, null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localLinkage = PatternUnlockScreen$2.Linkage.keep(2, null, PatternUnlockScreen$2.Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = PatternUnlockScreen$2.Linkage.keep(2, null, localLinkageError);
      }
    return (MethodHandle)localLinkage.get();
  }

  private static MethodType constructorImplType()
  {
    Class[] arrayOfClass = new Class[1];
    arrayOfClass[0] = PatternUnlockScreen.class;
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static void invokeOnClick(PatternUnlockScreen$2 instance, View view)
  {
    // Cell 3 holds the onClick call site and cell 4 its body handle; the bootstrap handle in cell
    // 1 is shared with the constructor.
    PatternUnlockScreen$2.Linkage localLinkage = PatternUnlockScreen$2.Linkage.cells.get(3);
    if (localLinkage == null)
      try
      {
        localLinkage = PatternUnlockScreen$2.Linkage.keep(3, PatternUnlockScreen$2.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onClick", onClickType(), onClickHandle()), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = PatternUnlockScreen$2.Linkage.keep(3, null, localLinkageError);
      }
    // The symbolic type here is (PatternUnlockScreen$2, View)void, so view must keep the static
    // type View for the exact match with onClickType.
    try
    {
      ((CallSite)localLinkage.get()).getTarget().invokeExact(instance, view);
      return;
    }
    catch (Throwable localThrowable)
    {
      throw PatternUnlockScreen$2.Linkage.pass(localThrowable);
    }
  }

  private static MethodType onClickType()
  {
    // Receiver first, then the View, mirroring the arguments invokeOnClick passes.
    Class[] arrayOfClass = new Class[2];
    arrayOfClass[0] = PatternUnlockScreen$2.class;
    arrayOfClass[1] = View.class;
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static MethodHandle onClickHandle()
  {
    PatternUnlockScreen$2.Linkage localLinkage = PatternUnlockScreen$2.Linkage.cells.get(4);
    if (localLinkage == null)
      try
      {
        MethodHandle localMethodHandle = MethodHandles.lookup().findSpecial(PatternUnlockScreen$2.class, "$$robo$$com_android_internal_policy_impl_keyguard_obsolete_PatternUnlockScreen_2$onClick", onClickImplType(), PatternUnlockScreen$2.class);
        localLinkage = PatternUnlockScreen$2.Linkage.keep(4, localMethodHandle, null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localLinkage = PatternUnlockScreen$2.Linkage.keep(4, null, PatternUnlockScreen$2.Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = PatternUnlockScreen$2.Linkage.keep(4, null, localLinkageError);
      }
    return (MethodHandle)localLinkage.get();
  }

  private static MethodType onClickImplType()
  {
    Class[] arrayOfClass = new Class[1];
    arrayOfClass[0] = View.class;
    // The receiver is omitted because findSpecial prepends it, which makes onClickHandle match
    // onClickType.
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static Object initData(PatternUnlockScreen$2 instance)
  {
    PatternUnlockScreen$2.Linkage localLinkage = PatternUnlockScreen$2.Linkage.cells.get(5);
    if (localLinkage == null)
      try
      {
        // Built with bootstrapInit and no body handle. arguments[2] is initType, so the target
        // must take the instance and return Object.
        Object localCallSite = PatternUnlockScreen$2.Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType());
        localLinkage = PatternUnlockScreen$2.Linkage.keep(5, localCallSite, null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = PatternUnlockScreen$2.Linkage.keep(5, null, localLinkageError);
      }
    try
    {
      Object localObject = (Object)((CallSite)localLinkage.get()).getTarget().invokeExact(instance);
      return localObject;
    }
    catch (Throwable localThrowable)
    {
      throw PatternUnlockScreen$2.Linkage.pass(localThrowable);
    }
  }

  private static MethodHandle initBootstrapHandle()
  {
    PatternUnlockScreen$2.Linkage localLinkage = PatternUnlockScreen$2.Linkage.cells.get(6);
    if (localLinkage == null)
      try
      {
        // Cell 6 is separate from cell 1 because bootstrapInit has a three-parameter type with no
        // MethodHandle.
        MethodHandle localMethodHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
        localLinkage = PatternUnlockScreen$2.Linkage.keep(6, localMethodHandle, null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localLinkage = PatternUnlockScreen$2.Linkage.keep(6, null, PatternUnlockScreen$2.Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = PatternUnlockScreen$2.Linkage.keep(6, null, localLinkageError);
      }
    return (MethodHandle)localLinkage.get();
  }

  private static MethodType initBootstrapType()
  {
    Class[] arrayOfClass = new Class[3];
    arrayOfClass[0] = MethodHandles.Lookup.class;
    arrayOfClass[1] = String.class;
    arrayOfClass[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, arrayOfClass);
  }

  private static MethodType initType()
  {
    Class[] arrayOfClass = new Class[1];
    arrayOfClass[0] = PatternUnlockScreen$2.class;
    return MethodType.methodType(Object.class, arrayOfClass);
  }

  // Caches each resolved call site or method handle, or the linkage error it failed with.
  private static final class Linkage
  {
    /**
     * Seven slots: 0 and 3 are the constructor and onClick call sites, 2 and 4 their body handles,
     * 1 the bootstrap, 5 the data call site and 6 the bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error)
    {
      // Only the first entry stored in a cell survives. A racing thread's compareAndSet fails, and
      // it returns the winner's entry, so every caller uses one result per cell.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get()
    {
      // A stored failure is thrown again as the same object on each call; nothing is retried.
      if (this.error != null)
        throw this.error;
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object localObject = bootstrap.invokeWithArguments(arguments);
        // Guards the cast in the callers, which treat the cached value as a CallSite.
        if (!(localObject instanceof CallSite))
          throw new ClassCastException();
        // arguments[2] is always the MethodType passed by the callers here, so a target of any
        // other type is refused before invokeExact could fail later.
        if (!((CallSite)localObject).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return localObject;
      }
      catch (Error localError)
      {
        throw localError;
      }
      catch (Throwable localThrowable)
      {
        // Non-Error throwables, including the two exceptions thrown above, are wrapped in
        // BootstrapMethodError; Errors were already rethrown unchanged by the catch before.
        throw new BootstrapMethodError(localThrowable);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // Rejects a bootstrap with fewer than two parameters or without a leading Lookup. That
        // BootstrapMethodError passes through the Error catch unchanged.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        // Invoking identity on the Class from arguments[2] converts the bootstrap's result to that
        // class, unboxing for a primitive, so a mismatched result fails and is wrapped.
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error localError)
      {
        throw localError;
      }
      catch (Throwable localThrowable)
      {
        throw new BootstrapMethodError(localThrowable);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown)
    {
      // A cause that is already a LinkageError is used directly.
      if ((thrown.getCause() instanceof LinkageError))
        return (LinkageError)thrown.getCause();
      // Starts from IncompatibleClassChangeError, kept for unmatched cases such as
      // ClassNotFoundException. For example, an IllegalAccessException is replaced by an
      // IllegalAccessError carrying its message.
      LinkageError localLinkageError = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException))
        localLinkageError = new IllegalAccessError(thrown.getMessage());
      if ((thrown instanceof NoSuchMethodException))
        localLinkageError = new NoSuchMethodError(thrown.getMessage());
      if ((thrown instanceof NoSuchFieldException))
        localLinkageError = new NoSuchFieldError(thrown.getMessage());
      // The cause becomes the exception's own cause when present, otherwise the exception itself.
      localLinkageError.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return localLinkageError;
    }

    // Rethrows any throwable without having to declare it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      throw (T)thrown;
    }
  }
}
