/*
 * Reacts to device-storage broadcasts for a SyncManager: a low-storage intent sets the manager's
 * mStorageIsLow flag and cancels its active sync for all users, and a storage-ok intent clears the
 * flag and asks the manager to recheck its alarms. The public constructor and onReceive do not run
 * that logic directly. Each links a CallSite once per class through Robolectric's
 * InvokeDynamicSupport bootstrap, handing it a handle to the matching private implementation, and
 * then invokes the site's target. Before the constructor site runs, $$robo$init fills
 * __robo_data__ through a separate "initializing" site, and every linked site, handle or linking
 * error is cached in the seven CallSiteLinkage cells.
 */
package android.content;

import android.os.UserHandle;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SyncManager$1
  extends BroadcastReceiver
  implements ShadowedObject
{
  /**
   * Set by the one-argument constructor's implementation; the no-argument constructor leaves it
   * null.
   */
  SyncManager syncManager;
  
  private void $$robo$$android_content_SyncManager_1$__constructor__(SyncManager manager)
  {
    syncManager = manager;
  }
  
  /**
   * Actions other than the two storage actions fall through both equals checks and do nothing. A
   * null action also does nothing, because the literal's equals returns false for null, but a null
   * intent fails at getAction.
   */
  private final void $$robo$$android_content_SyncManager_1$onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("android.intent.action.DEVICE_STORAGE_LOW".equals(action))
    {
      // The message is logged only when the "SyncManager" tag is enabled at VERBOSE.
      if (Log.isLoggable("SyncManager", Log.VERBOSE)) {
        Log.v("SyncManager", "Internal storage is low.");
      }
      // Raises the manager's low-storage flag, then calls cancelActiveSync with null for its first
      // and last arguments and UserHandle.USER_ALL for the user.
      syncManager.mStorageIsLow = true;
      syncManager.cancelActiveSync(null, UserHandle.USER_ALL, null);
    }
    else if ("android.intent.action.DEVICE_STORAGE_OK".equals(action))
    {
      if (Log.isLoggable("SyncManager", Log.VERBOSE)) {
        Log.v("SyncManager", "Internal storage is ok.");
      }
      // Clears the flag and only posts a check-alarms message; no sync is started directly here.
      syncManager.mStorageIsLow = false;
      syncManager.sendCheckAlarmsMessage();
    }
  }
  
  private void __constructor__(SyncManager manager)
  {
    $$robo$$android_content_SyncManager_1$__constructor__(manager);
  }
  
  /**
   * $$robo$init runs first, so __robo_data__ is already set when the linked constructor stores the
   * manager.
   */
  public SyncManager$1(SyncManager manager)
  {
    $$robo$init();
    linkConstructor(this, manager);
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Goes through the cell-3 call site. The first call also links that site, so a linking failure
    // surfaces here and the same error is rethrown on every later call.
    linkOnReceive(this, context, intent);
  }
  
  /**
   * Per-instance value returned by the "initializing" call site; it stays null until $$robo$init
   * runs.
   */
  public Object __robo_data__;
  
  /**
   * Only sets __robo_data__, so syncManager stays null.
   */
  public SyncManager$1()
  {
    $$robo$init();
  }
  
  @Override
  protected void $$robo$init()
  {
    // The null check makes only the first call per instance link and store the value. If the site
    // returned null, the next call runs it again.
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }
  
  @Override
  public Object $$robo$getData()
  {
    return __robo_data__;
  }
  
  /**
   * Fills cell 0 on first use by passing the bootstrap a lookup, the name "__constructor__", the
   * site type (SyncManager$1, SyncManager)void and the implementation handle. Any LinkageError
   * from these steps is stored in cell 0 in place of a site, including one rethrown from a cached
   * bootstrap failure. invokeExact needs the static argument types to equal that site type, which
   * the typed parameters supply.
   */
  private static void linkConstructor(SyncManager$1 receiver, SyncManager manager)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null)
    {
      try
      {
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, manager);
    }
    catch (Throwable thrown)
    {
      // pass rethrows whatever the target threw, checked or not, without wrapping. The throw
      // keyword only tells the compiler that the method ends here.
      throw CallSiteLinkage.pass(thrown);
    }
  }
  
  /**
   * Cell 1 caches the static InvokeDynamicSupport.bootstrap method, which the constructor and
   * onReceive sites share. A failed lookup is turned into a LinkageError by failure and cached the
   * same way.
   */
  private static MethodHandle bootstrapHandle()
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null)
    {
      try
      {
        linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  /**
   * Describes the type (Lookup, String, MethodType, MethodHandle)CallSite, which findStatic must
   * match for bootstrap to be found.
   */
  private static MethodType bootstrapType()
  {
    Class<?>[] parameters = new Class<?>[4];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    parameters[3] = MethodHandle.class;
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType constructorType()
  {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = SyncManager$1.class;
    parameters[1] = SyncManager.class;
    return MethodType.methodType(Void.TYPE, parameters);
  }
  
  /**
   * Because findSpecial is bound to SyncManager$1, it prepends the receiver. The (SyncManager)void
   * implementation therefore yields a handle of type (SyncManager$1, SyncManager)void, the same as
   * constructorType.
   */
  private static MethodHandle constructorHandle()
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null)
    {
      try
      {
        linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findSpecial(SyncManager$1.class, "$$robo$$android_content_SyncManager_1$__constructor__", constructorImplType(), SyncManager$1.class), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(2, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType constructorImplType()
  {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = SyncManager.class;
    return MethodType.methodType(Void.TYPE, parameters);
  }
  
  /**
   * Links the site like linkConstructor does, but in cell 3, using cell 4's handle and the site
   * type (SyncManager$1, Context, Intent)void.
   */
  private static void linkOnReceive(SyncManager$1 receiver, Context context, Intent intent)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null)
    {
      try
      {
        linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "onReceive", onReceiveType(), onReceiveImplHandle()), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(3, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, context, intent);
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.pass(thrown);
    }
  }
  
  private static MethodType onReceiveType()
  {
    Class<?>[] parameters = new Class<?>[3];
    parameters[0] = SyncManager$1.class;
    parameters[1] = Context.class;
    parameters[2] = Intent.class;
    return MethodType.methodType(Void.TYPE, parameters);
  }
  
  /**
   * Cell 4 holds the handle to the private onReceive implementation, with the receiver prepended
   * by findSpecial.
   */
  private static MethodHandle onReceiveImplHandle()
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null)
    {
      try
      {
        linked = CallSiteLinkage.keep(4, MethodHandles.lookup().findSpecial(SyncManager$1.class, "$$robo$$android_content_SyncManager_1$onReceive", onReceiveImplType(), SyncManager$1.class), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(4, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType onReceiveImplType()
  {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = Context.class;
    parameters[1] = Intent.class;
    return MethodType.methodType(Void.TYPE, parameters);
  }
  
  /**
   * Uses bootstrapInit from cell 6 with only a lookup, the name "initializing" and the type
   * (SyncManager$1)Object, and passes no implementation handle. The (Object) cast keeps the return
   * type seen by invokeExact equal to Object.
   */
  private static Object linkInitializing(SyncManager$1 receiver)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
    if (linked == null)
    {
      try
      {
        linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(5, null, error);
      }
    }
    try
    {
      return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.pass(thrown);
    }
  }
  
  private static MethodHandle bootstrapInitHandle()
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
    if (linked == null)
    {
      try
      {
        linked = CallSiteLinkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(6, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapInitType()
  {
    Class<?>[] parameters = new Class<?>[3];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType initializingType()
  {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = SyncManager$1.class;
    return MethodType.methodType(Object.class, parameters);
  }
  
  /** Holds each lazily linked call site or handle, or the error raised while linking it. */
  private static final class CallSiteLinkage
  {
    /**
     * Slot 0 holds the constructor site, 1 bootstrap, 2 the constructor implementation, 3 the
     * onReceive site, 4 the onReceive implementation, 5 the initializing site and 6 bootstrapInit.
     * The cells are static, so all instances share them.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
    /**
     * get throws this error when it is non-null and otherwise returns value.
     */
    final LinkageError error;
    final Object value;
    
    CallSiteLinkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    /**
     * compareAndSet stores only into an empty cell, so when threads race the first entry wins.
     * Each caller returns the stored entry rather than its own, so every thread ends up using the
     * same linkage or the same error.
     */
    static CallSiteLinkage keep(int cell, Object value, LinkageError error)
    {
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }
    
    Object get()
    {
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    /**
     * arguments[2] is the requested MethodType. A result that is not a CallSite, or whose target
     * type differs from that MethodType, throws an exception that the second catch wraps in
     * BootstrapMethodError. Errors raised by the bootstrap pass through unwrapped.
     */
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    /**
     * Requires a bootstrap with at least two parameters and Lookup first. It then invokes the
     * bootstrap and converts the result to the class in arguments[2] through an identity handle;
     * non-Error failures become BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    /**
     * For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
     * message and that exception as its cause. A cause that is already a LinkageError is returned
     * as is, and unmatched types fall back to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException thrown)
    {
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError)thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      Throwable cause = thrown;
      if (thrown.getCause() != null) {
        cause = thrown.getCause();
      }
      error.initCause(cause);
      return error;
    }
    
    /**
     * The cast to T is erased, so the throwable leaves unchanged even when it is checked. The
     * method never returns; its RuntimeException return type only lets callers write throw
     * pass(...).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      throw (T)thrown;
    }
  }
}
