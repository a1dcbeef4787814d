/*
 * A broadcast receiver that reads a user id from each intent and, based on the action, tells its
 * owning SyncManager that the user was removed, is starting or is stopping. The public constructor
 * and onReceive pass their arguments to static invoke helpers. These link a CallSite through
 * InvokeDynamicSupport, giving the bootstrap a handle to the private $$robo$$ method that holds
 * the real body, and then invoke the site's target. Linked objects and linkage errors are cached
 * in seven Linkage cells, and the first value stored in a cell is reused afterwards. $$robo$init
 * fills __robo_data__ before the constructor body runs.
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

/** Forwards user removed, starting and stopping broadcasts to the SyncManager. */
public class SyncManager$7
  extends BroadcastReceiver
  implements ShadowedObject
{
  /**
   * Data returned by the init call site for this instance. It is null until $$robo$init runs, and
   * $$robo$getData returns it.
   */
  public Object __robo_data__;
  /**
   * SyncManager that receives the user callbacks; assigned only by the constructor body.
   */
  SyncManager this$0;

  /**
   * Real constructor body, reached through the handle cached in cell 2 and the CallSite in cell 0.
   */
  private void $$robo$$android_content_SyncManager_7$__constructor__(SyncManager paramSyncManager)
  {
    this.this$0 = paramSyncManager;
  }

  private final void $$robo$$android_content_SyncManager_7$onReceive(Context paramContext, Intent paramIntent)
  {
    String action = paramIntent.getAction();
    // getIntExtra returns -10000 when the extra is absent, and the next check then drops the
    // broadcast without calling the SyncManager.
    int userId = paramIntent.getIntExtra("android.intent.extra.user_handle", -10000);
    if (userId == -10000) {
      return;
    }
    // Comparing with the constant's equals lets a null action fall through every branch, so null
    // and unknown actions are ignored.
    if ("android.intent.action.USER_REMOVED".equals(action)) {
      this.this$0.onUserRemoved(userId);
    } else if ("android.intent.action.USER_STARTING".equals(action)) {
      this.this$0.onUserStarting(userId);
    } else if ("android.intent.action.USER_STOPPING".equals(action)) {
      this.this$0.onUserStopping(userId);
    }
  }

  private void __constructor__(SyncManager paramSyncManager)
  {
    $$robo$$android_content_SyncManager_7$__constructor__(paramSyncManager);
  }

  public SyncManager$7(SyncManager paramSyncManager)
  {
    // Init precedes the constructor call site so instance data exists before this$0 is assigned.
    $$robo$init();
    invokeConstructor(this, paramSyncManager);
  }

  public void onReceive(Context paramContext, Intent paramIntent)
  {
    // Dispatches through cell 3; exceptions from the user callbacks reach the caller unwrapped.
    invokeOnReceive(this, paramContext, paramIntent);
  }

  public SyncManager$7()
  {
    // Only init runs, so this$0 remains null on instances made this way.
    $$robo$init();
  }

  protected void $$robo$init()
  {
    // Linking and storing happen only while the field is null, so a second call keeps the existing
    // value.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = invokeInit(this);
    }
  }

  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }

  private static void invokeConstructor(SyncManager$7 recv, SyncManager syncManager)
  {
    // Cell 0 caches the constructor CallSite after one bootstrap run. A LinkageError from that run
    // is cached in its place and rethrown by get on every later call.
    Linkage localLinkage = Linkage.cells.get(0);
    if (localLinkage == null) {
      try
      {
        localLinkage = Linkage.keep(0, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(0, null, localLinkageError);
      }
    }
    try
    {
      ((CallSite)localLinkage.get()).getTarget().invokeExact(recv, syncManager);
      return;
    }
    catch (Throwable localThrowable)
    {
      // Rethrows the target's throwable itself, bypassing checked-exception rules, rather than
      // wrapping it.
      throw Linkage.pass(localThrowable);
    }
  }

  private static MethodHandle bootstrapHandle()
  {
    // Cell 1 caches the InvokeDynamicSupport.bootstrap handle, shared by cells 0 and 3.
    Linkage localLinkage = Linkage.cells.get(1);
    if (localLinkage == null) {
      try
      {
        localLinkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        // failure maps the reflective exception to a LinkageError so the cell's error field can
        // hold it.
        localLinkage = Linkage.keep(1, null, Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(1, null, localLinkageError);
      }
    }
    return (MethodHandle)localLinkage.get();
  }

  private static MethodType bootstrapType()
  {
    // Parameters match what Linkage.callSite passes: lookup, name, type and implementation handle,
    // returning a CallSite.
    Class[] arrayOfClass = new Class[4];
    arrayOfClass[0] = MethodHandles.Lookup.class;
    arrayOfClass[1] = String.class;
    arrayOfClass[2] = MethodType.class;
    arrayOfClass[3] = MethodHandle.class;
    return MethodType.methodType(CallSite.class, arrayOfClass);
  }

  private static MethodType constructorType()
  {
    // Receiver first, then the constructor argument; callSite checks this against the linked
    // target's type.
    Class[] arrayOfClass = new Class[2];
    arrayOfClass[0] = SyncManager$7.class;
    arrayOfClass[1] = SyncManager.class;
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static MethodHandle constructorHandle()
  {
    Linkage localLinkage = Linkage.cells.get(2);
    if (localLinkage == null) {
      try
      {
        // findSpecial reaches the private body without virtual dispatch and prepends the receiver,
        // producing (SyncManager$7, SyncManager)void.
        localLinkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(SyncManager$7.class, "$$robo$$android_content_SyncManager_7$__constructor__", constructorImplType(), SyncManager$7.class), null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localLinkage = Linkage.keep(2, null, Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(2, null, localLinkageError);
      }
    }
    return (MethodHandle)localLinkage.get();
  }

  private static MethodType constructorImplType()
  {
    // Receiver-free parameter list, as findSpecial requires.
    Class[] arrayOfClass = new Class[1];
    arrayOfClass[0] = SyncManager.class;
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static void invokeOnReceive(SyncManager$7 recv, Context context, Intent intent)
  {
    Linkage localLinkage = Linkage.cells.get(3);
    if (localLinkage == null) {
      try
      {
        // The onReceive site is linked like the constructor site, using its own type and the
        // handle from cell 4.
        localLinkage = Linkage.keep(3, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "onReceive", onReceiveType(), onReceiveHandle()), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(3, null, localLinkageError);
      }
    }
    try
    {
      ((CallSite)localLinkage.get()).getTarget().invokeExact(recv, context, intent);
      return;
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static MethodType onReceiveType()
  {
    Class[] arrayOfClass = new Class[3];
    arrayOfClass[0] = SyncManager$7.class;
    arrayOfClass[1] = Context.class;
    arrayOfClass[2] = Intent.class;
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static MethodHandle onReceiveHandle()
  {
    Linkage localLinkage = Linkage.cells.get(4);
    if (localLinkage == null) {
      try
      {
        // Cell 4 caches the handle to the private receive body, with type (SyncManager$7, Context,
        // Intent)void.
        localLinkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(SyncManager$7.class, "$$robo$$android_content_SyncManager_7$onReceive", onReceiveImplType(), SyncManager$7.class), null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localLinkage = Linkage.keep(4, null, Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(4, null, localLinkageError);
      }
    }
    return (MethodHandle)localLinkage.get();
  }

  private static MethodType onReceiveImplType()
  {
    Class[] arrayOfClass = new Class[2];
    arrayOfClass[0] = Context.class;
    arrayOfClass[1] = Intent.class;
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static Object invokeInit(SyncManager$7 recv)
  {
    Linkage localLinkage = Linkage.cells.get(5);
    if (localLinkage == null) {
      try
      {
        // bootstrapInit takes no implementation handle, so this site passes only lookup, name and
        // initType.
        localLinkage = Linkage.keep(5, Linkage.callSite(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(5, null, localLinkageError);
      }
    }
    try
    {
      // The cast fixes invokeExact's expected return type to Object, matching initType.
      return (Object)((CallSite)localLinkage.get()).getTarget().invokeExact(recv);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static MethodHandle initBootstrapHandle()
  {
    // Cell 6 caches the bootstrapInit handle used only by cell 5.
    Linkage localLinkage = Linkage.cells.get(6);
    if (localLinkage == null) {
      try
      {
        localLinkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localLinkage = Linkage.keep(6, null, Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(6, null, localLinkageError);
      }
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
    arrayOfClass[0] = SyncManager$7.class;
    return MethodType.methodType(Object.class, arrayOfClass);
  }

  /** Caches each linked call site or handle, or the linkage error it produced, in a fixed cell. */
  private static final class Linkage
  {
    /**
     * One cell per linked item, indices 0 to 6, hard-coded by the methods above.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
    final Object value;
    final LinkageError error;

    Linkage(Object paramObject, LinkageError paramLinkageError)
    {
      this.value = paramObject;
      this.error = paramLinkageError;
    }

    static Linkage keep(int paramInt, Object paramObject, LinkageError paramLinkageError)
    {
      // Only an empty cell is written; under a race the first stored Linkage is returned to every
      // caller, whether it holds a value or an error.
      cells.compareAndSet(paramInt, null, new Linkage(paramObject, paramLinkageError));
      return cells.get(paramInt);
    }

    Object get()
    {
      // A cached error is thrown again on each access instead of retrying the link.
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static Object callSite(MethodHandle paramMethodHandle, Object... paramVarArgs)
    {
      try
      {
        // The array is spread into the bootstrap's parameters in order.
        Object localObject = paramMethodHandle.invokeWithArguments(paramVarArgs);
        if (!(localObject instanceof CallSite)) {
          throw new ClassCastException();
        }
        // Index 2 holds the requested MethodType; a mismatched target raises
        // WrongMethodTypeException here, which is then wrapped in BootstrapMethodError.
        if (!((CallSite)localObject).getTarget().type().equals(paramVarArgs[2])) {
          throw new WrongMethodTypeException();
        }
        return localObject;
      }
      catch (Error localError)
      {
        // Errors pass through unchanged, while any other throwable becomes a BootstrapMethodError,
        // a LinkageError the callers cache.
        throw localError;
      }
      catch (Throwable localThrowable)
      {
        throw new BootstrapMethodError(localThrowable);
      }
    }

    static Object constantValue(MethodHandle paramMethodHandle, Object... paramVarArgs)
    {
      try
      {
        if ((paramMethodHandle.type().parameterCount() < 2) || (paramMethodHandle.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)paramVarArgs[2]).invoke(paramMethodHandle.invokeWithArguments(paramVarArgs));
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

    static LinkageError failure(ReflectiveOperationException paramReflectiveOperationException)
    {
      // A LinkageError cause is returned directly, keeping the original error type.
      if ((paramReflectiveOperationException.getCause() instanceof LinkageError)) {
        return (LinkageError)paramReflectiveOperationException.getCause();
      }
      // Starts from IncompatibleClassChangeError; an IllegalAccessException becomes
      // IllegalAccessError, and the two no-such cases map to their matching errors.
      LinkageError error = new IncompatibleClassChangeError(paramReflectiveOperationException.getMessage());
      if ((paramReflectiveOperationException instanceof IllegalAccessException)) {
        error = new IllegalAccessError(paramReflectiveOperationException.getMessage());
      }
      if ((paramReflectiveOperationException instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(paramReflectiveOperationException.getMessage());
      }
      if ((paramReflectiveOperationException instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(paramReflectiveOperationException.getMessage());
      }
      // Chains the deepest available cause, or the exception itself when it has none.
      error.initCause(paramReflectiveOperationException.getCause() == null ? paramReflectiveOperationException : paramReflectiveOperationException.getCause());
      return error;
    }

    /** Rethrows any throwable without declaring it as checked. */
    static <T extends Throwable> RuntimeException pass(Throwable paramThrowable)
      throws T
    {
      throw (T)paramThrowable;
    }
  }
}
