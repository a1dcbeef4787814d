/*
 * Forwards every sync status change to a SyncManager by asking it to recheck its alarms, whatever
 * the status code. The constructor and onStatusChanged reach their private implementations only
 * through CallSites, each linked once per class through Robolectric's InvokeDynamicSupport
 * bootstrap and then invoked with invokeExact. $$robo$init first fills __robo_data__ through a
 * separate "initializing" site, so that value exists before the constructor site runs. Linked
 * sites, handles and any linking errors are cached in seven CallSiteLinkage cells shared by every
 * instance.
 */
package android.content;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SyncManager$10
  extends ISyncStatusObserver.Stub
  implements ShadowedObject
{
  /**
   * Stored by the one-argument constructor's implementation and left null by the no-argument
   * constructor.
   */
  SyncManager syncManager;
  
  private void $$robo$$android_content_SyncManager_10$__constructor__(SyncManager manager)
  {
    syncManager = manager;
  }
  
  /**
   * The status code is ignored, so any change sends the same check-alarms message.
   */
  private final void $$robo$$android_content_SyncManager_10$onStatusChanged(int which)
  {
    syncManager.sendCheckAlarmsMessage();
  }
  
  private void __constructor__(SyncManager manager)
  {
    $$robo$$android_content_SyncManager_10$__constructor__(manager);
  }
  
  /**
   * Per-instance data is set before the linked constructor assigns syncManager.
   */
  public SyncManager$10(SyncManager manager)
  {
    $$robo$init();
    linkConstructor(this, manager);
  }
  
  @Override
  public void onStatusChanged(int which)
  {
    // The first call links cell 3. After a failed link, each call rethrows the cached LinkageError
    // instead of retrying.
    linkOnStatusChanged(this, which);
  }
  
  /**
   * Holds the value returned by the "initializing" site; null until $$robo$init runs.
   */
  public Object __robo_data__;
  
  /**
   * Only initializes __robo_data__; syncManager remains null.
   */
  public SyncManager$10()
  {
    $$robo$init();
  }
  
  @Override
  protected void $$robo$init()
  {
    // Links and stores once per instance. A null result leaves the field null, so the next call
    // tries again.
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
   * Cell 0 is filled from the bootstrap with the name "__constructor__", the site type
   * (SyncManager$10, SyncManager)void and cell 2's implementation handle. A LinkageError thrown
   * while building these, including a cached one from bootstrapHandle, is kept in cell 0 instead.
   */
  private static void linkConstructor(SyncManager$10 receiver, SyncManager manager)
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
      // Rethrows the target's throwable unchanged, including checked ones.
      throw CallSiteLinkage.pass(thrown);
    }
  }
  
  /**
   * Caches InvokeDynamicSupport.bootstrap in cell 1 for both linked methods. Reflective failures
   * are mapped to a LinkageError by failure before they are stored.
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
    parameters[0] = SyncManager$10.class;
    parameters[1] = SyncManager.class;
    return MethodType.methodType(Void.TYPE, parameters);
  }
  
  /**
   * findSpecial prepends the SyncManager$10 receiver, turning the (SyncManager)void implementation
   * into a handle of type (SyncManager$10, SyncManager)void.
   */
  private static MethodHandle constructorHandle()
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null)
    {
      try
      {
        linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findSpecial(SyncManager$10.class, "$$robo$$android_content_SyncManager_10$__constructor__", constructorImplType(), SyncManager$10.class), null);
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
   * Links cell 3 with the site type (SyncManager$10, int)void and cell 4's handle. Because which
   * is a primitive int, it matches the Integer.TYPE parameter exactly, as invokeExact requires.
   */
  private static void linkOnStatusChanged(SyncManager$10 receiver, int which)
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null)
    {
      try
      {
        linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "onStatusChanged", onStatusChangedType(), onStatusChangedImplHandle()), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(3, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(receiver, which);
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.pass(thrown);
    }
  }
  
  private static MethodType onStatusChangedType()
  {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = SyncManager$10.class;
    parameters[1] = Integer.TYPE;
    return MethodType.methodType(Void.TYPE, parameters);
  }
  
  /**
   * Cell 4 holds a handle to the private status implementation, whose type becomes
   * (SyncManager$10, int)void once findSpecial adds the receiver.
   */
  private static MethodHandle onStatusChangedImplHandle()
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null)
    {
      try
      {
        linked = CallSiteLinkage.keep(4, MethodHandles.lookup().findSpecial(SyncManager$10.class, "$$robo$$android_content_SyncManager_10$onStatusChanged", onStatusChangedImplType(), SyncManager$10.class), null);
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
  
  private static MethodType onStatusChangedImplType()
  {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = Integer.TYPE;
    return MethodType.methodType(Void.TYPE, parameters);
  }
  
  /**
   * Uses cell 6's bootstrapInit with no implementation handle. The (Object) cast makes the call
   * type (SyncManager$10)Object, which is the type initializingType describes.
   */
  private static Object linkInitializing(SyncManager$10 receiver)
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
  
  /**
   * Caches bootstrapInit, looked up with the three-parameter type from bootstrapInitType.
   */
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
    parameters[0] = SyncManager$10.class;
    return MethodType.methodType(Object.class, parameters);
  }
  
  /** Holds each lazily linked call site or handle, or the error raised while linking it. */
  private static final class CallSiteLinkage
  {
    /**
     * Cells 0 to 6 hold, in order: the constructor site, bootstrap, the constructor
     * implementation, the status site, the status implementation, the initializing site and
     * bootstrapInit.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
    final LinkageError error;
    final Object value;
    
    CallSiteLinkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    /**
     * Only the first entry for a cell is kept. Losing callers discard theirs and return the
     * winner, so racing threads share a single outcome.
     */
    static CallSiteLinkage keep(int cell, Object value, LinkageError error)
    {
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }
    
    /**
     * A stored error is thrown on every read, so a cell that failed to link stays failed.
     */
    Object get()
    {
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    /**
     * Checks that the bootstrap returned a CallSite whose target type equals arguments[2], the
     * requested MethodType. A mismatch raises an exception that the second catch wraps in
     * BootstrapMethodError, while Errors propagate as they are.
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
     * Rejects a bootstrap without at least two parameters led by Lookup, then passes its result
     * through an identity handle for the class in arguments[2].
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
     * An IllegalAccessException with a non-LinkageError cause becomes an IllegalAccessError whose
     * cause is that inner exception. An IllegalAccessException without a cause becomes one whose
     * cause is the exception itself.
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
     * This sneaky rethrow never returns a value. Its return type exists only so that callers can
     * write it as a throw statement.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      throw (T)thrown;
    }
  }
}
