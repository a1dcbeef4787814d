/*
 * Runs a session that asks an account authenticator for the label of an auth token type, then
 * passes back a bundle that holds only that label. Each entry point forwards through a static
 * helper to a lazily linked CallSite: the constructor body, toDebugString, run, onResult and the
 * data initializer. Four of these sites come from the InvokeDynamicSupport bootstrap, which is
 * given a handle to the matching private $$robo$$ body. The fifth, the initializer, uses
 * bootstrapInit and gets no handle. All instances share the linked sites and handles in one static
 * array of eleven slots. The first thread to link a slot fills it, and that value stays.
 */
package android.accounts;

import android.os.Bundle;
import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AccountManagerService$3
  extends AccountManagerService.Session
  implements ShadowedObject
{
  /**
   * Set only by the constructor body and read by toDebugString; run reads only authTokenType.
   */
  String accountType;
  String authTokenType;
  /**
   * Set only by the constructor body, from the enclosing service instance.
   */
  AccountManagerService accountManagerService;
  /**
   * Holds whatever the initializing call site returns; it is set once per instance by $$robo$init
   * and read back through $$robo$getData.
   */
  public Object __robo_data__;
  
  /**
   * Constructor body reached through call-site slot 0. It takes the full constructor argument list
   * so its handle type matches the site, but it uses only service, accountType and authTokenType;
   * the other arguments were already passed to the superclass constructor.
   */
  private void $$robo$$android_accounts_AccountManagerService_3$__constructor__(AccountManagerService service, AccountManagerService.UserAccounts accounts, IAccountManagerResponse response, String sessionAccountType, boolean expectActivityLaunch, boolean stripAuthTokenFromResult, String accountType, String authTokenType)
  {
    this.accountManagerService = service;
    this.accountType = accountType;
    this.authTokenType = authTokenType;
  }
  
  private final String $$robo$$android_accounts_AccountManagerService_3$toDebugString(long now)
  {
    // With accountType "a.b" and authTokenType "t", this appends ", getAuthTokenLabel, a.b,
    // authTokenType t" to the superclass text.
    return super.toDebugString(now) + ", getAuthTokenLabel" + ", " + this.accountType + ", authTokenType " + this.authTokenType;
  }
  
  private final void $$robo$$android_accounts_AccountManagerService_3$run()
    throws RemoteException
  {
    // Passes this session itself as the callback object, so the authenticator's reply is delivered
    // on this same instance.
    this.mAuthenticator.getAuthTokenLabel(this, this.authTokenType);
  }
  
  private final void $$robo$$android_accounts_AccountManagerService_3$onResult(Bundle result)
  {
    if (result != null)
    {
      // Copies just the label into a fresh bundle, so other keys in the authenticator's result are
      // dropped; if the key is absent, getString yields null and the new bundle maps the key to
      // null.
      String label = result.getString("authTokenLabelKey");
      Bundle labelOnly = new Bundle();
      labelOnly.putString("authTokenLabelKey", label);
      super.onResult(labelOnly);
    }
    else
    {
      // A null result is forwarded as is, with no empty bundle put in its place.
      super.onResult(result);
    }
  }
  
  private void __constructor__(AccountManagerService service, AccountManagerService.UserAccounts accounts, IAccountManagerResponse response, String sessionAccountType, boolean expectActivityLaunch, boolean stripAuthTokenFromResult, String accountType, String authTokenType)
  {
    $$robo$$android_accounts_AccountManagerService_3$__constructor__(service, accounts, response, sessionAccountType, expectActivityLaunch, stripAuthTokenFromResult, accountType, authTokenType);
  }
  
  public AccountManagerService$3(AccountManagerService service, AccountManagerService.UserAccounts accounts, IAccountManagerResponse response, String sessionAccountType, boolean expectActivityLaunch, boolean stripAuthTokenFromResult, String accountType, String authTokenType)
  {
    // Qualified superclass construction, because Session is an inner class of
    // AccountManagerService and needs the enclosing instance.
    service.super(accounts, response, sessionAccountType, expectActivityLaunch, stripAuthTokenFromResult);
    // Runs before the body below, so __robo_data__ is already set while accountType, authTokenType
    // and accountManagerService are still null.
    $$robo$init();
    constructorSite(this, service, accounts, response, sessionAccountType, expectActivityLaunch, stripAuthTokenFromResult, accountType, authTokenType);
  }
  
  @Override
  protected String toDebugString(long now)
  {
    // Each override only forwards to its static site helper; the real logic is in the matching
    // private $$robo$$ method.
    return toDebugStringSite(this, now);
  }
  
  @Override
  public void run()
    throws RemoteException
  {
    runSite(this);
  }
  
  @Override
  public void onResult(Bundle result)
  {
    onResultSite(this, result);
  }
  
  @Override
  protected void $$robo$init()
  {
    // The null check makes this idempotent.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initializingSite(this);
    }
  }
  
  @Override
  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }
  
  private static void constructorSite(AccountManagerService$3 instance, AccountManagerService service, AccountManagerService.UserAccounts accounts, IAccountManagerResponse response, String sessionAccountType, boolean expectActivityLaunch, boolean stripAuthTokenFromResult, String accountType, String authTokenType)
  {
    // Slot 0 holds the linked constructor call site; an empty slot means no thread has linked it
    // yet.
    CallSiteLinkage localCallSiteLinkage = CallSiteLinkage.cells.get(0);
    if (localCallSiteLinkage == null) {
      try
      {
        // The varargs are lookup, name, site type and implementation handle; site() checks the
        // returned target against element 2, the site type.
        localCallSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
      }
      catch (LinkageError localLinkageError)
      {
        // Only LinkageErrors are stored, so a failed link is rethrown on every later call; any
        // other Error escapes, leaves the slot empty, and linking is tried again next time.
        localCallSiteLinkage = CallSiteLinkage.keep(0, null, localLinkageError);
      }
    }
    // invokeExact needs the call's argument and return types to match the site type exactly; here
    // that is void with the receiver first, as constructorType declares.
    try
    {
      ((CallSite)localCallSiteLinkage.get()).getTarget().invokeExact(instance, service, accounts, response, sessionAccountType, expectActivityLaunch, stripAuthTokenFromResult, accountType, authTokenType);
    }
    catch (Throwable localThrowable)
    {
      // pass always throws; writing it as throw lets the compiler see this branch end without
      // declaring Throwable.
      throw CallSiteLinkage.pass(localThrowable);
    }
  }
  
  private static MethodHandle bootstrapHandle()
  {
    CallSiteLinkage localCallSiteLinkage = CallSiteLinkage.cells.get(1);
    if (localCallSiteLinkage == null) {
      try
      {
        // Slot 1 caches the shared bootstrap handle; every site linker calls this method, but
        // lookup happens only until one thread stores a result.
        localCallSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        // findStatic reports a missing or inaccessible method as a checked exception; failure
        // turns it into a LinkageError so it can be stored and rethrown like the others.
        localCallSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLinkage = CallSiteLinkage.keep(1, null, localLinkageError);
      }
    }
    return (MethodHandle)localCallSiteLinkage.get();
  }
  
  private static MethodType bootstrapType()
  {
    // Matches a bootstrap that takes lookup, name and type, plus one extra method handle for the
    // target body.
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
  }
  
  private static MethodType constructorType()
  {
    // This is constructorImplType with the receiver type added in front, because a findSpecial
    // handle to an instance method takes the receiver as its first argument.
    return MethodType.methodType(Void.TYPE, new Class[] { AccountManagerService$3.class, AccountManagerService.class, AccountManagerService.UserAccounts.class, IAccountManagerResponse.class, String.class, Boolean.TYPE, Boolean.TYPE, String.class, String.class });
  }
  
  private static MethodHandle constructorHandle()
  {
    CallSiteLinkage localCallSiteLinkage = CallSiteLinkage.cells.get(2);
    if (localCallSiteLinkage == null) {
      try
      {
        // findSpecial with this class as caller gives a handle that calls the private body
        // directly, with no virtual dispatch.
        localCallSiteLinkage = CallSiteLinkage.keep(2, MethodHandles.lookup().findSpecial(AccountManagerService$3.class, "$$robo$$android_accounts_AccountManagerService_3$__constructor__", constructorImplType(), AccountManagerService$3.class), null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localCallSiteLinkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLinkage = CallSiteLinkage.keep(2, null, localLinkageError);
      }
    }
    return (MethodHandle)localCallSiteLinkage.get();
  }
  
  private static MethodType constructorImplType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { AccountManagerService.class, AccountManagerService.UserAccounts.class, IAccountManagerResponse.class, String.class, Boolean.TYPE, Boolean.TYPE, String.class, String.class });
  }
  
  private static String toDebugStringSite(AccountManagerService$3 instance, long now)
  {
    CallSiteLinkage localCallSiteLinkage = CallSiteLinkage.cells.get(3);
    if (localCallSiteLinkage == null) {
      try
      {
        localCallSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "toDebugString", toDebugStringType(), toDebugStringHandle()), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLinkage = CallSiteLinkage.keep(3, null, localLinkageError);
      }
    }
    try
    {
      // The String cast makes the call's return type match the site type; without it invokeExact
      // would throw WrongMethodTypeException.
      return (String)((CallSite)localCallSiteLinkage.get()).getTarget().invokeExact(instance, now);
    }
    catch (Throwable localThrowable)
    {
      throw CallSiteLinkage.pass(localThrowable);
    }
  }
  
  private static MethodType toDebugStringType()
  {
    return MethodType.methodType(String.class, new Class[] { AccountManagerService$3.class, Long.TYPE });
  }
  
  private static MethodHandle toDebugStringHandle()
  {
    CallSiteLinkage localCallSiteLinkage = CallSiteLinkage.cells.get(4);
    if (localCallSiteLinkage == null) {
      try
      {
        localCallSiteLinkage = CallSiteLinkage.keep(4, MethodHandles.lookup().findSpecial(AccountManagerService$3.class, "$$robo$$android_accounts_AccountManagerService_3$toDebugString", toDebugStringImplType(), AccountManagerService$3.class), null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localCallSiteLinkage = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLinkage = CallSiteLinkage.keep(4, null, localLinkageError);
      }
    }
    return (MethodHandle)localCallSiteLinkage.get();
  }
  
  private static MethodType toDebugStringImplType()
  {
    return MethodType.methodType(String.class, new Class[] { Long.TYPE });
  }
  
  private static void runSite(AccountManagerService$3 instance)
  {
    // Slot 5 holds the run site and slot 6 its handle, following the same pairing as slots 0 and 2
    // and slots 3 and 4.
    CallSiteLinkage localCallSiteLinkage = CallSiteLinkage.cells.get(5);
    if (localCallSiteLinkage == null) {
      try
      {
        localCallSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle()), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLinkage = CallSiteLinkage.keep(5, null, localLinkageError);
      }
    }
    try
    {
      ((CallSite)localCallSiteLinkage.get()).getTarget().invokeExact(instance);
    }
    catch (Throwable localThrowable)
    {
      throw CallSiteLinkage.pass(localThrowable);
    }
  }
  
  private static MethodType runSiteType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { AccountManagerService$3.class });
  }
  
  private static MethodHandle runHandle()
  {
    CallSiteLinkage localCallSiteLinkage = CallSiteLinkage.cells.get(6);
    if (localCallSiteLinkage == null) {
      try
      {
        localCallSiteLinkage = CallSiteLinkage.keep(6, MethodHandles.lookup().findSpecial(AccountManagerService$3.class, "$$robo$$android_accounts_AccountManagerService_3$run", noArgVoidType(), AccountManagerService$3.class), null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localCallSiteLinkage = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLinkage = CallSiteLinkage.keep(6, null, localLinkageError);
      }
    }
    return (MethodHandle)localCallSiteLinkage.get();
  }
  
  private static MethodType noArgVoidType()
  {
    return MethodType.methodType(Void.TYPE, new Class[0]);
  }
  
  private static void onResultSite(AccountManagerService$3 instance, Bundle result)
  {
    CallSiteLinkage localCallSiteLinkage = CallSiteLinkage.cells.get(7);
    if (localCallSiteLinkage == null) {
      try
      {
        // Slot 7 holds the onResult site and slot 8 its handle.
        localCallSiteLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "onResult", onResultSiteType(), onResultHandle()), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLinkage = CallSiteLinkage.keep(7, null, localLinkageError);
      }
    }
    try
    {
      ((CallSite)localCallSiteLinkage.get()).getTarget().invokeExact(instance, result);
    }
    catch (Throwable localThrowable)
    {
      throw CallSiteLinkage.pass(localThrowable);
    }
  }
  
  private static MethodType onResultSiteType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { AccountManagerService$3.class, Bundle.class });
  }
  
  private static MethodHandle onResultHandle()
  {
    CallSiteLinkage localCallSiteLinkage = CallSiteLinkage.cells.get(8);
    if (localCallSiteLinkage == null) {
      try
      {
        localCallSiteLinkage = CallSiteLinkage.keep(8, MethodHandles.lookup().findSpecial(AccountManagerService$3.class, "$$robo$$android_accounts_AccountManagerService_3$onResult", bundleVoidType(), AccountManagerService$3.class), null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localCallSiteLinkage = CallSiteLinkage.keep(8, null, CallSiteLinkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLinkage = CallSiteLinkage.keep(8, null, localLinkageError);
      }
    }
    return (MethodHandle)localCallSiteLinkage.get();
  }
  
  private static MethodType bundleVoidType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { Bundle.class });
  }
  
  private static Object initializingSite(AccountManagerService$3 instance)
  {
    CallSiteLinkage localCallSiteLinkage = CallSiteLinkage.cells.get(9);
    if (localCallSiteLinkage == null) {
      try
      {
        // Only three varargs are passed, with no body handle; element 2 is still the site type, so
        // site() still checks the target against initType.
        localCallSiteLinkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLinkage = CallSiteLinkage.keep(9, null, localLinkageError);
      }
    }
    try
    {
      // The Object cast keeps the return type exactly Object, as initType declares, so invokeExact
      // matches.
      return (Object)((CallSite)localCallSiteLinkage.get()).getTarget().invokeExact(instance);
    }
    catch (Throwable localThrowable)
    {
      throw CallSiteLinkage.pass(localThrowable);
    }
  }
  
  private static MethodHandle initHandle()
  {
    CallSiteLinkage localCallSiteLinkage = CallSiteLinkage.cells.get(10);
    if (localCallSiteLinkage == null) {
      try
      {
        // Slot 10 caches the bootstrapInit handle, which is used only by the initializing site in
        // slot 9.
        localCallSiteLinkage = CallSiteLinkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      }
      catch (ReflectiveOperationException localReflectiveOperationException)
      {
        localCallSiteLinkage = CallSiteLinkage.keep(10, null, CallSiteLinkage.failure(localReflectiveOperationException));
      }
      catch (LinkageError localLinkageError)
      {
        localCallSiteLinkage = CallSiteLinkage.keep(10, null, localLinkageError);
      }
    }
    return (MethodHandle)localCallSiteLinkage.get();
  }
  
  private static MethodType bootstrapInitType()
  {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  
  private static MethodType initType()
  {
    return MethodType.methodType(Object.class, new Class[] { AccountManagerService$3.class });
  }
  
  // Lazily linked call sites and method handles, one cell per slot; a failed link is kept and rethrown on each use.
  private static final class CallSiteLinkage
  {
    /**
     * Eleven slots, indices 0 to 10, one per site or handle used above.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
    /**
     * A stored cell holds either value or error; get() reports the error first.
     */
    final Object value;
    final LinkageError error;
    
    CallSiteLinkage(Object paramObject, LinkageError paramLinkageError)
    {
      this.value = paramObject;
      this.error = paramLinkageError;
    }
    
    static CallSiteLinkage keep(int paramInt, Object paramObject, LinkageError paramLinkageError)
    {
      // Whichever thread first fills the empty slot wins; a racing thread's cell is discarded, and
      // get() returns the winner's, so all callers share one site.
      cells.compareAndSet(paramInt, null, new CallSiteLinkage(paramObject, paramLinkageError));
      return cells.get(paramInt);
    }
    
    Object get()
    {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    
    static Object site(MethodHandle paramMethodHandle, Object... paramVarArgs)
    {
      try
      {
        // Calls the bootstrap with the lookup, name, type and any extra arguments, then makes sure
        // the result is a CallSite whose target type equals the requested type.
        Object localObject = paramMethodHandle.invokeWithArguments(paramVarArgs);
        if (!(localObject instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)localObject).getTarget().type().equals(paramVarArgs[2])) {
          throw new WrongMethodTypeException();
        }
        return localObject;
      }
      catch (Error localError)
      {
        // Errors, including LinkageErrors from the bootstrap, pass through unchanged.
        throw localError;
      }
      catch (Throwable localThrowable)
      {
        // Any other failure, including the ClassCastException or WrongMethodTypeException thrown
        // above, is wrapped in a BootstrapMethodError, which is a LinkageError and so gets cached.
        throw new BootstrapMethodError(localThrowable);
      }
    }
    
    static Object constant(MethodHandle paramMethodHandle, Object... paramVarArgs)
    {
      try
      {
        // Accepts only a bootstrap that has at least two parameters and a Lookup first; the
        // identity handle for the class in element 2 then casts the bootstrap's result to that
        // class.
        if ((paramMethodHandle.type().parameterCount() < 2) || (paramMethodHandle.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)paramVarArgs[2]).invoke(paramMethodHandle.invokeWithArguments(paramVarArgs));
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
      // A cause that is already a LinkageError is returned unwrapped.
      if ((paramReflectiveOperationException.getCause() instanceof LinkageError)) {
        return (LinkageError)paramReflectiveOperationException.getCause();
      }
      // IncompatibleClassChangeError is the default mapping; the checks below replace it for
      // specific exception types. For example, NoSuchMethodException("x") becomes
      // NoSuchMethodError("x").
      LinkageError localLinkageError = new IncompatibleClassChangeError(paramReflectiveOperationException.getMessage());
      if ((paramReflectiveOperationException instanceof IllegalAccessException)) {
        localLinkageError = new IllegalAccessError(paramReflectiveOperationException.getMessage());
      }
      if ((paramReflectiveOperationException instanceof NoSuchMethodException)) {
        localLinkageError = new NoSuchMethodError(paramReflectiveOperationException.getMessage());
      }
      if ((paramReflectiveOperationException instanceof NoSuchFieldException)) {
        localLinkageError = new NoSuchFieldError(paramReflectiveOperationException.getMessage());
      }
      // The new error's cause is the original cause when there is one, or otherwise the reflective
      // exception itself.
      localLinkageError.initCause(paramReflectiveOperationException.getCause() == null ? paramReflectiveOperationException : paramReflectiveOperationException.getCause());
      return localLinkageError;
    }
    
    // Rethrows any throwable unchanged without the caller having to declare it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable paramThrowable)
      throws T
    {
      throw (T)paramThrowable;
    }
  }
}
