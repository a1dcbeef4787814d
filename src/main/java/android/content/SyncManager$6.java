/*
 * A broadcast receiver that, on any intent it receives, logs a warning and has its owning
 * SyncManager's storage engine write all state. The public constructor and onReceive do not run
 * that logic inline. They pass their arguments to static invoke helpers, which link a CallSite
 * through InvokeDynamicSupport and then call its target. Each helper hands the bootstrap a handle
 * to the private $$robo$$ method that holds the real body. Every linked object, or the
 * LinkageError that linking raised, is cached in one of seven Linkage cells and reused afterwards.
 * $$robo$init fills __robo_data__ before the constructor call site runs.
 */
package android.content;

import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** Writes all sync state before shutdown; calls are routed through Robolectric's invokedynamic support. */
public class SyncManager$6
  extends BroadcastReceiver
  implements ShadowedObject
{
  /**
   * Per-instance data produced by the init call site. It stays null until $$robo$init assigns it,
   * and $$robo$getData returns it.
   */
  public Object __robo_data__;
  /**
   * Owning SyncManager, assigned only by the constructor body. The receive body dereferences it to
   * reach the storage engine.
   */
  SyncManager this$0;

  /**
   * Real constructor body, reached only through the handle built in constructorHandle and the
   * CallSite in cell 0.
   */
  private void $$robo$$android_content_SyncManager_6$__constructor__(SyncManager paramSyncManager)
  {
    this.this$0 = paramSyncManager;
  }

  /**
   * Real receive body; it ignores both the context and the intent, so every delivered broadcast
   * causes a full state write.
   */
  private final void $$robo$$android_content_SyncManager_6$onReceive(Context paramContext, Intent paramIntent)
  {
    Log.w("SyncManager", "Writing sync state before shutdown...");
    this.this$0.getSyncStorageEngine().writeAllState();
  }

  private void __constructor__(SyncManager paramSyncManager)
  {
    $$robo$$android_content_SyncManager_6$__constructor__(paramSyncManager);
  }

  public SyncManager$6(SyncManager paramSyncManager)
  {
    // Init must come first so __robo_data__ exists before the constructor call site executes with
    // this and the SyncManager.
    $$robo$init();
    invokeConstructor(this, paramSyncManager);
  }

  public void onReceive(Context paramContext, Intent paramIntent)
  {
    // Goes through the CallSite in cell 3; whatever the target throws reaches the caller
    // unwrapped.
    invokeOnReceive(this, paramContext, paramIntent);
  }

  public SyncManager$6()
  {
    // Only init runs here, so this$0 stays null on instances built this way.
    $$robo$init();
  }

  protected void $$robo$init()
  {
    // The null check means repeated calls keep the first value instead of linking and storing a
    // new one.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = invokeInit(this);
    }
  }

  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }

  private static void invokeConstructor(SyncManager$6 recv, SyncManager syncManager)
  {
    // Cell 0 caches the constructor CallSite. On a miss the bootstrap runs once with the lookup,
    // the name "__constructor__", the expected type and the implementation handle. If linking
    // throws a LinkageError, that error is cached instead, so later calls rethrow it without
    // relinking.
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
      // pass rethrows the original throwable, checked or not, so callers see the target's own
      // exception rather than a wrapper.
      throw Linkage.pass(localThrowable);
    }
  }

  private static MethodHandle bootstrapHandle()
  {
    // Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, which both the constructor and
    // onReceive call sites share.
    Linkage localLinkage = Linkage.cells.get(1);
    if (localLinkage == null) {
      try
      {
        localLinkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        // Reflective lookup failures are turned into the matching LinkageError, so a cell only
        // ever caches LinkageError values.
        localLinkage = Linkage.keep(1, null, Linkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(1, null, localLinkageError);
      }
    }
    // After a failed lookup, get rethrows the same cached error on every call.
    return (MethodHandle)localLinkage.get();
  }

  private static MethodType bootstrapType()
  {
    // Bootstrap signature (Lookup, String, MethodType, MethodHandle)CallSite; the trailing handle
    // names the implementation method.
    Class[] arrayOfClass = new Class[4];
    arrayOfClass[0] = MethodHandles.Lookup.class;
    arrayOfClass[1] = String.class;
    arrayOfClass[2] = MethodType.class;
    arrayOfClass[3] = MethodHandle.class;
    return MethodType.methodType(CallSite.class, arrayOfClass);
  }

  private static MethodType constructorType()
  {
    // The receiver is an explicit first parameter because the call site target is invoked
    // statically with the instance passed in.
    Class[] arrayOfClass = new Class[2];
    arrayOfClass[0] = SyncManager$6.class;
    arrayOfClass[1] = SyncManager.class;
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static MethodHandle constructorHandle()
  {
    Linkage localLinkage = Linkage.cells.get(2);
    if (localLinkage == null) {
      try
      {
        // findSpecial with this class as caller binds directly to the private method without
        // virtual dispatch. The handle's type gets the receiver prepended to constructorImplType,
        // giving (SyncManager$6, SyncManager)void.
        localLinkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(SyncManager$6.class, "$$robo$$android_content_SyncManager_6$__constructor__", constructorImplType(), SyncManager$6.class), null);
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
    Class[] arrayOfClass = new Class[1];
    arrayOfClass[0] = SyncManager.class;
    return MethodType.methodType(Void.TYPE, arrayOfClass);
  }

  private static void invokeOnReceive(SyncManager$6 recv, Context context, Intent intent)
  {
    // Same cache-then-link pattern as the constructor, using cell 3 for the site and cell 4 for
    // its implementation handle.
    Linkage localLinkage = Linkage.cells.get(3);
    if (localLinkage == null) {
      try
      {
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
    arrayOfClass[0] = SyncManager$6.class;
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
        localLinkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(SyncManager$6.class, "$$robo$$android_content_SyncManager_6$onReceive", onReceiveImplType(), SyncManager$6.class), null);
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

  private static Object invokeInit(SyncManager$6 recv)
  {
    // Cell 5 uses bootstrapInit, which takes no implementation handle, so only lookup, name and
    // type are passed.
    Linkage localLinkage = Linkage.cells.get(5);
    if (localLinkage == null) {
      try
      {
        localLinkage = Linkage.keep(5, Linkage.callSite(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      }
      catch (LinkageError localLinkageError)
      {
        localLinkage = Linkage.keep(5, null, localLinkageError);
      }
    }
    try
    {
      // initType declares an Object return, so the cast keeps invokeExact's symbolic type as
      // (SyncManager$6)Object.
      return (Object)((CallSite)localLinkage.get()).getTarget().invokeExact(recv);
    }
    catch (Throwable localThrowable)
    {
      throw Linkage.pass(localThrowable);
    }
  }

  private static MethodHandle initBootstrapHandle()
  {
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
    arrayOfClass[0] = SyncManager$6.class;
    return MethodType.methodType(Object.class, arrayOfClass);
  }

  /** Caches each linked call site or handle, or the linkage error it produced, in a fixed cell. */
  private static final class Linkage
  {
    /**
     * Seven cells, indices 0 to 6, each fixed by the method that uses it; a new linked item needs
     * an unused index and a larger array.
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
      // compareAndSet stores only into an empty cell, so the first result stored wins. If thread A
      // stores a success and thread B then fails, B's error is dropped and B also gets A's
      // Linkage.
      cells.compareAndSet(paramInt, null, new Linkage(paramObject, paramLinkageError));
      return cells.get(paramInt);
    }

    Object get()
    {
      // Each keep call passes null for either value or error, so a Linkage holds one or the other.
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static Object callSite(MethodHandle paramMethodHandle, Object... paramVarArgs)
    {
      try
      {
        // invokeWithArguments spreads the array into the bootstrap's parameters: lookup, name,
        // type and, for the non-init sites, the implementation handle.
        Object localObject = paramMethodHandle.invokeWithArguments(paramVarArgs);
        if (!(localObject instanceof CallSite)) {
          throw new ClassCastException();
        }
        // Index 2 is the requested MethodType; a target of any other type is rejected here rather
        // than failing at invokeExact later.
        if (!((CallSite)localObject).getTarget().type().equals(paramVarArgs[2])) {
          throw new WrongMethodTypeException();
        }
        return localObject;
      }
      catch (Error localError)
      {
        // Errors, including LinkageErrors from the bootstrap, pass through unchanged so the
        // callers' catch blocks can cache them.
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
      // A LinkageError already wrapped as the cause is returned as-is, without conversion.
      if ((paramReflectiveOperationException.getCause() instanceof LinkageError)) {
        return (LinkageError)paramReflectiveOperationException.getCause();
      }
      // IncompatibleClassChangeError is the default. The three checks below replace it by
      // exception type, for example NoSuchMethodException becoming NoSuchMethodError with the same
      // message.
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
      // The new error's cause is the reflective exception's own cause when one exists, otherwise
      // the exception itself.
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
