/*
 * A Runnable that, when run, clears the pattern on the lock pattern view of the
 * PatternUnlockScreen it was built with. Neither the public constructor nor run does the work
 * directly. Each first fills __robo_data__ through initData, then calls a CallSite that
 * InvokeDynamicSupport.bootstrap returns when handed a handle to the matching private $$robo$$
 * method, and that call site's target decides what runs. Every call site and handle is looked up
 * lazily on first use and cached, with any LinkageError, in a slot of Linkage.cells, so later
 * calls reuse the first outcome.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PatternUnlockScreen$1
  implements Runnable, ShadowedObject
{
  public Object __robo_data__;
  /**
   * Assigned only in the private $$robo$$ constructor body; the no-argument constructor never sets
   * it, so it stays null there.
   */
  PatternUnlockScreen screen;

  private void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_PatternUnlockScreen_1$__constructor__(PatternUnlockScreen screen)
  {
    this.screen = screen;
  }

  private final void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_PatternUnlockScreen_1$run()
  {
    this.screen.mLockPatternView.clearPattern();
  }

  private void __constructor__(PatternUnlockScreen screen)
  {
    $$robo$$com_android_internal_policy_impl_keyguard_obsolete_PatternUnlockScreen_1$__constructor__(screen);
  }

  public PatternUnlockScreen$1(PatternUnlockScreen screen)
  {
    // $$robo$init runs before the constructor dispatch so __robo_data__ is filled before the call
    // site receives this and screen.
    $$robo$init();
    invokeConstructor(this, screen);
  }

  public void run()
  {
    invokeRun(this);
  }

  public PatternUnlockScreen$1()
  {
    $$robo$init();
  }

  protected void $$robo$init()
  {
    // The null check keeps existing data from being replaced if $$robo$init is called again on the
    // same object.
    if (this.__robo_data__ == null)
      this.__robo_data__ = initData(this);
  }

  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }

  private static void invokeConstructor(PatternUnlockScreen$1 instance, PatternUnlockScreen screen)
  {
    // Cell 0 holds the constructor's call site. On first use, Linkage.site builds it from the
    // bootstrap handle, this class's Lookup, the name __constructor__, the expected type and the
    // body handle.
    PatternUnlockScreen$1.Linkage localLinkage = PatternUnlockScreen$1.Linkage.cells.get(0);
    if (localLinkage == null)
      try
      {
        localLinkage = PatternUnlockScreen$1.Linkage.keep(0, PatternUnlockScreen$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      }
      catch (LinkageError localLinkageError)
      {
        // A failed link is cached too, so every later construction rethrows the same LinkageError
        // from get() without retrying. Failures cached by bootstrapHandle() or constructorHandle()
        // also end up here, because their get() rethrows the stored error.
        localLinkage = PatternUnlockScreen$1.Linkage.keep(0, null, localLinkageError);
      }
    // Used as a statement, invokeExact takes the symbolic type (PatternUnlockScreen$1,
    // PatternUnlockScreen)void, which must equal the target's type exactly; Linkage.site compared
    // the target with constructorType() when linking.
    try
    {
      ((CallSite)localLinkage.get()).getTarget().invokeExact(instance, screen);
      return;
    }
    catch (Throwable localThrowable)
    {
      // pass never returns normally. The throw only tells the compiler that control stops here,
      // and whatever the target threw, checked or not, reaches the caller unwrapped.
      throw PatternUnlockScreen$1.Linkage.pass(localThrowable);
    }
  }

  private static MethodHandle bootstrapHandle()
  {
    PatternUnlockScreen$1.Linkage localLinkage = PatternUnlockScreen$1.Linkage.cells.get(1);
    if (localLinkage == null)
      try
      {
        // Finds the static bootstrap with the four-parameter type from bootstrapType. Cell 1 is
        // shared by the constructor and run call sites.
        MethodHandle localMethodHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
        localLinkage = PatternUnlockScreen$1.Linkage.keep(1, localMethodHandle, null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        // A ReflectiveOperationException is mapped to a LinkageError before caching, so get() can
        // rethrow it without declaring a checked exception.
        localLinkage = PatternUnlockScreen$1.Linkage.keep(1, null, PatternUnlockScreen$1.Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = PatternUnlockScreen$1.Linkage.keep(1, null, localLinkageError);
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
    arrayOfClass[0] = PatternUnlockScreen$1.class;
    arrayOfClass[1] = PatternUnlockScreen.class;
    // The receiver type comes first because the call site is invoked with the instance as its
    // first argument.
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static MethodHandle constructorHandle()
  {
    PatternUnlockScreen$1.Linkage localLinkage = PatternUnlockScreen$1.Linkage.cells.get(2);
    if (localLinkage == null)
      try
      {
        // findSpecial with this class as special caller binds the private body non-virtually and
        // prepends the receiver. That gives (PatternUnlockScreen$1, PatternUnlockScreen)void,
        // which is why constructorImplType lists only PatternUnlockScreen.
        MethodHandle localMethodHandle = MethodHandles.lookup().findSpecial(PatternUnlockScreen$1.class, "$$robo$$com_android_internal_policy_impl_keyguard_obsolete_PatternUnlockScreen_1$__constructor__", constructorImplType(), PatternUnlockScreen$1.class);
        localLinkage = PatternUnlockScreen$1.Linkage.keep(2, localMethodHandle, null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localLinkage = PatternUnlockScreen$1.Linkage.keep(2, null, PatternUnlockScreen$1.Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = PatternUnlockScreen$1.Linkage.keep(2, null, localLinkageError);
      }
    return (MethodHandle)localLinkage.get();
  }

  private static MethodType constructorImplType()
  {
    Class[] arrayOfClass = new Class[1];
    arrayOfClass[0] = PatternUnlockScreen.class;
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static void invokeRun(PatternUnlockScreen$1 instance)
  {
    PatternUnlockScreen$1.Linkage localLinkage = PatternUnlockScreen$1.Linkage.cells.get(3);
    if (localLinkage == null)
      try
      {
        // Same lazy pattern as the constructor: cell 3 holds the call site and cell 4 the body
        // handle, and cell 1's bootstrap is reused.
        localLinkage = PatternUnlockScreen$1.Linkage.keep(3, PatternUnlockScreen$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = PatternUnlockScreen$1.Linkage.keep(3, null, localLinkageError);
      }
    try
    {
      ((CallSite)localLinkage.get()).getTarget().invokeExact(instance);
      return;
    }
    catch (Throwable localThrowable)
    {
      throw PatternUnlockScreen$1.Linkage.pass(localThrowable);
    }
  }

  private static MethodType runType()
  {
    Class[] arrayOfClass = new Class[1];
    arrayOfClass[0] = PatternUnlockScreen$1.class;
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static MethodHandle runHandle()
  {
    PatternUnlockScreen$1.Linkage localLinkage = PatternUnlockScreen$1.Linkage.cells.get(4);
    if (localLinkage == null)
      try
      {
        MethodHandle localMethodHandle = MethodHandles.lookup().findSpecial(PatternUnlockScreen$1.class, "$$robo$$com_android_internal_policy_impl_keyguard_obsolete_PatternUnlockScreen_1$run", runImplType(), PatternUnlockScreen$1.class);
        localLinkage = PatternUnlockScreen$1.Linkage.keep(4, localMethodHandle, null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localLinkage = PatternUnlockScreen$1.Linkage.keep(4, null, PatternUnlockScreen$1.Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = PatternUnlockScreen$1.Linkage.keep(4, null, localLinkageError);
      }
    return (MethodHandle)localLinkage.get();
  }

  private static MethodType runImplType()
  {
    // An empty list, because findSpecial adds the receiver, so runHandle ends up as
    // (PatternUnlockScreen$1)void, matching runType.
    Class[] arrayOfClass = new Class[0];
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static Object initData(PatternUnlockScreen$1 instance)
  {
    PatternUnlockScreen$1.Linkage localLinkage = PatternUnlockScreen$1.Linkage.cells.get(5);
    if (localLinkage == null)
      try
      {
        // Uses the three-parameter bootstrapInit and passes no body handle, so the arguments[2]
        // that Linkage.site checks is initType: the target must take the instance and return
        // Object.
        Object localCallSite = PatternUnlockScreen$1.Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType());
        localLinkage = PatternUnlockScreen$1.Linkage.keep(5, localCallSite, null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = PatternUnlockScreen$1.Linkage.keep(5, null, localLinkageError);
      }
    try
    {
      Object localObject = (Object)((CallSite)localLinkage.get()).getTarget().invokeExact(instance);
      return localObject;
    }
    catch (Throwable localThrowable)
    {
      throw PatternUnlockScreen$1.Linkage.pass(localThrowable);
    }
  }

  private static MethodHandle initBootstrapHandle()
  {
    PatternUnlockScreen$1.Linkage localLinkage = PatternUnlockScreen$1.Linkage.cells.get(6);
    if (localLinkage == null)
      try
      {
        // Kept in cell 6, apart from cell 1, because bootstrapInit has a different type with no
        // MethodHandle parameter.
        MethodHandle localMethodHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
        localLinkage = PatternUnlockScreen$1.Linkage.keep(6, localMethodHandle, null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localLinkage = PatternUnlockScreen$1.Linkage.keep(6, null, PatternUnlockScreen$1.Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = PatternUnlockScreen$1.Linkage.keep(6, null, localLinkageError);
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
    arrayOfClass[0] = PatternUnlockScreen$1.class;
    return MethodType.methodType(Object.class, arrayOfClass);
  }

  // Caches each resolved call site or method handle, or the linkage error it failed with.
  private static final class Linkage
  {
    /**
     * Slots: 0 and 3 are the constructor and run call sites, 2 and 4 their body handles, 1 the
     * bootstrap, 5 the data call site and 6 the bootstrapInit handle.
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
      // compareAndSet from null lets only the first stored result stick. A thread that loses the
      // race drops its own entry and returns the stored one, so all callers see a single outcome
      // per cell.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get()
    {
      if (this.error != null)
        throw this.error;
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object localObject = bootstrap.invokeWithArguments(arguments);
        // Every caller passes the MethodType third, so arguments[2] is the type the target must
        // have for the later invokeExact.
        if (!(localObject instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite)localObject).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return localObject;
      }
      catch (Error localError)
      {
        // Errors, including LinkageErrors raised by the bootstrap itself, pass through unchanged.
        throw localError;
      }
      catch (Throwable localThrowable)
      {
        // Any other throwable, including the ClassCastException and WrongMethodTypeException
        // above, becomes a BootstrapMethodError, which callers then cache as a LinkageError.
        throw new BootstrapMethodError(localThrowable);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // Only a bootstrap with at least two parameters and a Lookup first is accepted. The
        // BootstrapMethodError thrown here is an Error, so it leaves through the first catch
        // unchanged.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        // identity on the Class in arguments[2] converts the bootstrap's result to that class,
        // unboxing for a primitive, so a result of the wrong kind fails and is wrapped below.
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
      // A LinkageError cause is returned as it is, not wrapped again.
      if ((thrown.getCause() instanceof LinkageError))
        return (LinkageError)thrown.getCause();
      // IncompatibleClassChangeError is the default for unmatched subclasses such as
      // ClassNotFoundException. The checks below replace it; for example, a NoSuchMethodException
      // becomes a NoSuchMethodError with the same message.
      LinkageError localLinkageError = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException))
        localLinkageError = new IllegalAccessError(thrown.getMessage());
      if ((thrown instanceof NoSuchMethodException))
        localLinkageError = new NoSuchMethodError(thrown.getMessage());
      if ((thrown instanceof NoSuchFieldException))
        localLinkageError = new NoSuchFieldError(thrown.getMessage());
      // The new error's cause is the exception's own cause if it has one, else the exception
      // itself, so the underlying failure stays in the chain.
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
