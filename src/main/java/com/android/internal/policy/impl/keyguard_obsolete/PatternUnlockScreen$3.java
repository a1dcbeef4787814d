/*
 * A CountDownTimer tied to a PatternUnlockScreen. On each tick it writes the remaining whole
 * seconds into the instruction text; on finish it re-enables the pattern view, restores the
 * instruction text, zeros the failed-attempt count and chooses the footer. The timing values go to
 * the CountDownTimer superclass, and the constructor body behind the dispatch only records the
 * screen. The constructor, onTick and onFinish each call through a CallSite from
 * InvokeDynamicSupport.bootstrap, given a handle to the matching private $$robo$$ method. Results
 * and any LinkageError are cached lazily in nine Linkage.cells slots.
 */
package com.android.internal.policy.impl.keyguard_obsolete;

import android.os.CountDownTimer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PatternUnlockScreen$3 extends CountDownTimer
  implements ShadowedObject
{
  public Object __robo_data__;
  /**
   * Set only by the private $$robo$$ constructor body; the no-argument constructor leaves it null.
   */
  PatternUnlockScreen screen;

  private void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_PatternUnlockScreen_3$__constructor__(PatternUnlockScreen screen, long millisInFuture, long countDownInterval)
  {
    // millisInFuture and countDownInterval are not kept here; the public constructor already
    // handed them to super.
    this.screen = screen;
  }

  private final void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_PatternUnlockScreen_3$onTick(long millisUntilFinished)
  {
    // Integer division truncates: 29999 ms left gives 29 and 1500 gives 1, while anything under
    // 1000 gives 0.
    int secondsRemaining = (int)(millisUntilFinished / 1000L);
    // The seconds are boxed into the varargs of getString and formatted into string resource
    // 17040140. updateStatusLines(true) is called only after the new text is set, here and in
    // onFinish.
    this.screen.mKeyguardStatusViewManager.setInstructionText(this.screen.getContext().getString(17040140, secondsRemaining));
    this.screen.mKeyguardStatusViewManager.updateStatusLines(true);
  }

  private final void $$robo$$com_android_internal_policy_impl_keyguard_obsolete_PatternUnlockScreen_3$onFinish()
  {
    // Re-enables input on the pattern view; the instruction text then switches to string resource
    // 17040106.
    this.screen.mLockPatternView.setEnabled(true);
    this.screen.mKeyguardStatusViewManager.setInstructionText(this.screen.getContext().getString(17040106));
    this.screen.mKeyguardStatusViewManager.updateStatusLines(true);
    // Zeroing the counter here means the count of failures since the last timeout starts fresh
    // once the countdown ends.
    this.screen.mFailedPatternAttemptsSinceLastTimeout = 0;
    // With mEnableFallback set, the footer becomes ForgotLockPattern and the return skips the
    // Normal call; otherwise Normal is the only footer applied.
    if (this.screen.mEnableFallback)
    {
      this.screen.updateFooter(PatternUnlockScreen.FooterMode.ForgotLockPattern);
      return;
    }
    this.screen.updateFooter(PatternUnlockScreen.FooterMode.Normal);
  }

  private void __constructor__(PatternUnlockScreen screen, long millisInFuture, long countDownInterval)
  {
    $$robo$$com_android_internal_policy_impl_keyguard_obsolete_PatternUnlockScreen_3$__constructor__(screen, millisInFuture, countDownInterval);
  }

  public PatternUnlockScreen$3(PatternUnlockScreen screen, long millisInFuture, long countDownInterval)
  {
    // Java requires super first, so the timer receives its timing values before $$robo$init and
    // the dispatch. The dispatch then passes the same values again along with screen.
    super(millisInFuture, countDownInterval);
    $$robo$init();
    invokeConstructor(this, screen, millisInFuture, countDownInterval);
  }

  public void onTick(long millisUntilFinished)
  {
    // The timer's tick goes to the call site in cell 3, and onFinish below to the one in cell 5,
    // not straight to the private bodies.
    invokeOnTick(this, millisUntilFinished);
  }

  public void onFinish()
  {
    invokeOnFinish(this);
  }

  public PatternUnlockScreen$3()
  {
    $$robo$init();
  }

  protected void $$robo$init()
  {
    // Sets __robo_data__ only when it is still null, so repeated calls keep the first data.
    if (this.__robo_data__ == null)
      this.__robo_data__ = initData(this);
  }

  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }

  private static void invokeConstructor(PatternUnlockScreen$3 instance, PatternUnlockScreen screen, long millisInFuture, long countDownInterval)
  {
    // Cell 0 caches the constructor call site, which Linkage.site builds on first use from the
    // bootstrap, this class's Lookup, the name, constructorType() and the body handle.
    PatternUnlockScreen$3.Linkage localLinkage = PatternUnlockScreen$3.Linkage.cells.get(0);
    if (localLinkage == null)
      try
      {
        localLinkage = PatternUnlockScreen$3.Linkage.keep(0, PatternUnlockScreen$3.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      }
      catch (LinkageError localLinkageError)
      {
        // Later constructions rethrow this cached LinkageError without relinking. Failures already
        // cached by bootstrapHandle() or constructorHandle() reach here the same way.
        localLinkage = PatternUnlockScreen$3.Linkage.keep(0, null, localLinkageError);
      }
    // As a statement, invokeExact has the symbolic type (PatternUnlockScreen$3,
    // PatternUnlockScreen, long, long)void. The two values must stay long, since an int here would
    // change the type and the exact match against constructorType() would fail.
    try
    {
      ((CallSite)localLinkage.get()).getTarget().invokeExact(instance, screen, millisInFuture, countDownInterval);
      return;
    }
    catch (Throwable localThrowable)
    {
      // pass rethrows the target's throwable as it is, checked or not; the throw only ends this
      // path for the compiler.
      throw PatternUnlockScreen$3.Linkage.pass(localThrowable);
    }
  }

  private static MethodHandle bootstrapHandle()
  {
    PatternUnlockScreen$3.Linkage localLinkage = PatternUnlockScreen$3.Linkage.cells.get(1);
    if (localLinkage == null)
      try
      {
        // The static bootstrap is found once and kept in cell 1 for all three call sites.
        MethodHandle localMethodHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
        localLinkage = PatternUnlockScreen$3.Linkage.keep(1, localMethodHandle, null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        // The reflective failure is turned into the matching LinkageError so get() can rethrow it
        // unchecked.
        localLinkage = PatternUnlockScreen$3.Linkage.keep(1, null, PatternUnlockScreen$3.Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = PatternUnlockScreen$3.Linkage.keep(1, null, localLinkageError);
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
    Class[] arrayOfClass = new Class[4];
    arrayOfClass[0] = PatternUnlockScreen$3.class;
    arrayOfClass[1] = PatternUnlockScreen.class;
    arrayOfClass[2] = Long.TYPE;
    arrayOfClass[3] = Long.TYPE;
    // Receiver, screen, then two primitive longs, in the order invokeConstructor passes them.
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static MethodHandle constructorHandle()
  {
    PatternUnlockScreen$3.Linkage localLinkage = PatternUnlockScreen$3.Linkage.cells.get(2);
    if (localLinkage == null)
      try
      {
        // findSpecial adds the receiver in front of constructorImplType's three parameters, giving
        // the same four-parameter type as constructorType.
        MethodHandle localMethodHandle = MethodHandles.lookup().findSpecial(PatternUnlockScreen$3.class, "$$robo$$com_android_internal_policy_impl_keyguard_obsolete_PatternUnlockScreen_3$__constructor__", constructorImplType(), PatternUnlockScreen$3.class);
        localLinkage = PatternUnlockScreen$3.Linkage.keep(2, localMethodHandle, null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localLinkage = PatternUnlockScreen$3.Linkage.keep(2, null, PatternUnlockScreen$3.Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = PatternUnlockScreen$3.Linkage.keep(2, null, localLinkageError);
      }
    return (MethodHandle)localLinkage.get();
  }

  private static MethodType constructorImplType()
  {
    Class[] arrayOfClass = new Class[3];
    arrayOfClass[0] = PatternUnlockScreen.class;
    arrayOfClass[1] = Long.TYPE;
    arrayOfClass[2] = Long.TYPE;
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static void invokeOnTick(PatternUnlockScreen$3 instance, long millisUntilFinished)
  {
    // Cells 3 and 4 hold the onTick call site and its body handle, built the same way as the
    // constructor's.
    PatternUnlockScreen$3.Linkage localLinkage = PatternUnlockScreen$3.Linkage.cells.get(3);
    if (localLinkage == null)
      try
      {
        localLinkage = PatternUnlockScreen$3.Linkage.keep(3, PatternUnlockScreen$3.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTick", onTickType(), onTickHandle()), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = PatternUnlockScreen$3.Linkage.keep(3, null, localLinkageError);
      }
    // The symbolic type is (PatternUnlockScreen$3, long)void, so millisUntilFinished must reach
    // this call as a long.
    try
    {
      ((CallSite)localLinkage.get()).getTarget().invokeExact(instance, millisUntilFinished);
      return;
    }
    catch (Throwable localThrowable)
    {
      throw PatternUnlockScreen$3.Linkage.pass(localThrowable);
    }
  }

  private static MethodType onTickType()
  {
    Class[] arrayOfClass = new Class[2];
    arrayOfClass[0] = PatternUnlockScreen$3.class;
    arrayOfClass[1] = Long.TYPE;
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static MethodHandle onTickHandle()
  {
    PatternUnlockScreen$3.Linkage localLinkage = PatternUnlockScreen$3.Linkage.cells.get(4);
    if (localLinkage == null)
      try
      {
        MethodHandle localMethodHandle = MethodHandles.lookup().findSpecial(PatternUnlockScreen$3.class, "$$robo$$com_android_internal_policy_impl_keyguard_obsolete_PatternUnlockScreen_3$onTick", onTickImplType(), PatternUnlockScreen$3.class);
        localLinkage = PatternUnlockScreen$3.Linkage.keep(4, localMethodHandle, null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localLinkage = PatternUnlockScreen$3.Linkage.keep(4, null, PatternUnlockScreen$3.Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = PatternUnlockScreen$3.Linkage.keep(4, null, localLinkageError);
      }
    return (MethodHandle)localLinkage.get();
  }

  /**
   * Only the long parameter; findSpecial supplies the receiver, so onTickHandle matches
   * onTickType.
   */
  private static MethodType onTickImplType()
  {
    Class[] arrayOfClass = new Class[1];
    arrayOfClass[0] = Long.TYPE;
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static void invokeOnFinish(PatternUnlockScreen$3 instance)
  {
    // Cells 5 and 6 hold the onFinish call site and its body handle.
    PatternUnlockScreen$3.Linkage localLinkage = PatternUnlockScreen$3.Linkage.cells.get(5);
    if (localLinkage == null)
      try
      {
        localLinkage = PatternUnlockScreen$3.Linkage.keep(5, PatternUnlockScreen$3.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onFinish", onFinishType(), onFinishHandle()), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = PatternUnlockScreen$3.Linkage.keep(5, null, localLinkageError);
      }
    try
    {
      ((CallSite)localLinkage.get()).getTarget().invokeExact(instance);
      return;
    }
    catch (Throwable localThrowable)
    {
      throw PatternUnlockScreen$3.Linkage.pass(localThrowable);
    }
  }

  private static MethodType onFinishType()
  {
    Class[] arrayOfClass = new Class[1];
    arrayOfClass[0] = PatternUnlockScreen$3.class;
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static MethodHandle onFinishHandle()
  {
    PatternUnlockScreen$3.Linkage localLinkage = PatternUnlockScreen$3.Linkage.cells.get(6);
    if (localLinkage == null)
      try
      {
        MethodHandle localMethodHandle = MethodHandles.lookup().findSpecial(PatternUnlockScreen$3.class, "$$robo$$com_android_internal_policy_impl_keyguard_obsolete_PatternUnlockScreen_3$onFinish", onFinishImplType(), PatternUnlockScreen$3.class);
        localLinkage = PatternUnlockScreen$3.Linkage.keep(6, localMethodHandle, null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localLinkage = PatternUnlockScreen$3.Linkage.keep(6, null, PatternUnlockScreen$3.Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = PatternUnlockScreen$3.Linkage.keep(6, null, localLinkageError);
      }
    return (MethodHandle)localLinkage.get();
  }

  private static MethodType onFinishImplType()
  {
    // Empty, because the receiver added by findSpecial is the only parameter, matching
    // onFinishType.
    Class[] arrayOfClass = new Class[0];
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static Object initData(PatternUnlockScreen$3 instance)
  {
    // Cells 7 and 8 come after the three call-site pairs. The data call site uses bootstrapInit
    // with no body handle, so arguments[2] is initType and the target must return Object.
    PatternUnlockScreen$3.Linkage localLinkage = PatternUnlockScreen$3.Linkage.cells.get(7);
    if (localLinkage == null)
      try
      {
        Object localCallSite = PatternUnlockScreen$3.Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType());
        localLinkage = PatternUnlockScreen$3.Linkage.keep(7, localCallSite, null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = PatternUnlockScreen$3.Linkage.keep(7, null, localLinkageError);
      }
    try
    {
      Object localObject = (Object)((CallSite)localLinkage.get()).getTarget().invokeExact(instance);
      return localObject;
    }
    catch (Throwable localThrowable)
    {
      throw PatternUnlockScreen$3.Linkage.pass(localThrowable);
    }
  }

  private static MethodHandle initBootstrapHandle()
  {
    PatternUnlockScreen$3.Linkage localLinkage = PatternUnlockScreen$3.Linkage.cells.get(8);
    if (localLinkage == null)
      try
      {
        // bootstrapInit takes no MethodHandle, so it gets its own cell instead of sharing cell 1.
        MethodHandle localMethodHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
        localLinkage = PatternUnlockScreen$3.Linkage.keep(8, localMethodHandle, null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localLinkage = PatternUnlockScreen$3.Linkage.keep(8, null, PatternUnlockScreen$3.Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = PatternUnlockScreen$3.Linkage.keep(8, null, localLinkageError);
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
    arrayOfClass[0] = PatternUnlockScreen$3.class;
    return MethodType.methodType(Object.class, arrayOfClass);
  }

  // Caches each resolved call site or method handle, or the linkage error it failed with.
  private static final class Linkage
  {
    /**
     * Nine slots: 0, 3 and 5 are the constructor, onTick and onFinish call sites, 2, 4 and 6 their
     * body handles, 1 the bootstrap, 7 the data call site and 8 the bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet from null keeps only the first entry for a cell. A thread that loses the
      // race returns the stored entry instead of its own, so callers never see two different
      // results.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get()
    {
      // A cached failure is rethrown as the same error object every time, so a cell that failed
      // once stays failed.
      if (this.error != null)
        throw this.error;
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object localObject = bootstrap.invokeWithArguments(arguments);
        if (!(localObject instanceof CallSite))
          throw new ClassCastException();
        // arguments[2] is the MethodType every caller passes, so the check ties the target's type
        // to the exact type later used with invokeExact.
        if (!((CallSite)localObject).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return localObject;
      }
      catch (Error localError)
      {
        // Errors, including LinkageErrors from the bootstrap, are passed on unchanged.
        throw localError;
      }
      catch (Throwable localThrowable)
      {
        // Other throwables, such as the ClassCastException or WrongMethodTypeException above, are
        // wrapped in BootstrapMethodError, which callers cache as a LinkageError.
        throw new BootstrapMethodError(localThrowable);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // A bootstrap with fewer than two parameters or without a leading Lookup is refused. The
        // BootstrapMethodError is an Error and so leaves unchanged through the first catch.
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
      // A LinkageError cause is handed back directly rather than wrapped.
      if ((thrown.getCause() instanceof LinkageError))
        return (LinkageError)thrown.getCause();
      // IncompatibleClassChangeError stays for unmatched subclasses such as ClassNotFoundException
      // or InstantiationException. For example, a NoSuchFieldException becomes a NoSuchFieldError
      // with the same message.
      LinkageError localLinkageError = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException))
        localLinkageError = new IllegalAccessError(thrown.getMessage());
      if ((thrown instanceof NoSuchMethodException))
        localLinkageError = new NoSuchMethodError(thrown.getMessage());
      if ((thrown instanceof NoSuchFieldException))
        localLinkageError = new NoSuchFieldError(thrown.getMessage());
      // The chained cause is the exception's own cause if it has one, else the exception, so the
      // stack of the real failure stays reachable.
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
