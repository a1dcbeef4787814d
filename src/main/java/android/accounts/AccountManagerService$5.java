/*
 * Builds an account-manager session that, when run, asks its authenticator to add an account,
 * passing the token type, required features and options it was given, and that describes itself in
 * debug output. The public constructor, run and toDebugString hold no logic of their own: each
 * hands its arguments to a static helper. That helper links a call site through
 * InvokeDynamicSupport once and invokes its target, giving the bootstrap a handle to the matching
 * private body method. Linked sites, handles and linking errors are stored per slot in the shared
 * Linkage cells. Only the first stored entry per slot is kept and reused by all instances and
 * threads. Construction runs the superclass constructor, then sets the per-object data, then fills
 * the fields.
 */
package android.accounts;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AccountManagerService$5 extends AccountManagerService.Session implements ShadowedObject {
    /**
     * Per-object data from the initializing call site. It is set once by $$robo$init and returned
     * unchanged by $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * These four fields are filled only by the private constructor body, which runs after the
     * superclass constructor and $$robo$init, so they are null before that point.
     */
    String authTokenType;
    String[] requiredFeatures;
    Bundle options;
    String accountType;
    AccountManagerService accountManagerService;

    /**
     * Receives every constructor argument but stores only five. The rest were already handed to
     * the superclass constructor.
     */
    private void $$robo$$android_accounts_AccountManagerService_5$__constructor__(
        AccountManagerService accountManagerService, AccountManagerService.UserAccounts accounts,
        IAccountManagerResponse response, String sessionAccountType, boolean expectActivityLaunch,
        boolean stripAuthTokenFromResult, String authTokenType, String[] requiredFeatures, Bundle options,
        String accountType) {
      this.accountManagerService = accountManagerService;
      this.authTokenType = authTokenType;
      this.requiredFeatures = requiredFeatures;
      this.options = options;
      this.accountType = accountType;
    }

    /**
     * Passes this session itself as the first argument to addAccount. A RemoteException thrown by
     * the authenticator propagates out of run unchanged.
     */
    private final void $$robo$$android_accounts_AccountManagerService_5$run() throws RemoteException {
      // This will call to mAuthenticator#addAccount().
                mAuthenticator.addAccount(this, mAccountType, authTokenType,
                    requiredFeatures, options);
    }

    /**
     * Example: with accountType "t" and requiredFeatures {"a","b"}, the superclass text is
     * followed by ", addAccount, accountType t, requiredFeatures a,b". A null array appends
     * "requiredFeatures null" instead.
     */
    private final String $$robo$$android_accounts_AccountManagerService_5$toDebugString(long now) {
            return super.toDebugString(now) + ", addAccount"
                        + ", accountType " + accountType
                        + ", requiredFeatures "
                             + (requiredFeatures != null
                                ? TextUtils.join(",", requiredFeatures)
                                      : null);
  }

    /**
     * Takes the same parameters as the private body and forwards them unchanged, in order.
     */
    private void __constructor__(AccountManagerService accountManagerService,
        AccountManagerService.UserAccounts accounts, IAccountManagerResponse response, String sessionAccountType,
        boolean expectActivityLaunch, boolean stripAuthTokenFromResult, String authTokenType,
        String[] requiredFeatures, Bundle options, String accountType) {
      $$robo$$android_accounts_AccountManagerService_5$__constructor__(accountManagerService, accounts, response,
          sessionAccountType, expectActivityLaunch, stripAuthTokenFromResult, authTokenType, requiredFeatures,
          options, accountType);
    }

    public AccountManagerService$5(AccountManagerService accountManagerService,
        AccountManagerService.UserAccounts accounts, IAccountManagerResponse response, String sessionAccountType,
        boolean expectActivityLaunch, boolean stripAuthTokenFromResult, String authTokenType,
        String[] requiredFeatures, Bundle options, String accountType) {
      // The qualified superclass call binds the outer service instance, and it has to come first
      // in the constructor.
      accountManagerService.super(accounts, response, sessionAccountType, expectActivityLaunch,
          stripAuthTokenFromResult);
      // Runs before siteConstructor, so the data object already exists when the constructor body
      // runs through the call site.
      $$robo$init();
      siteConstructor(this, accountManagerService, accounts, response, sessionAccountType, expectActivityLaunch,
          stripAuthTokenFromResult, authTokenType, requiredFeatures, options, accountType);
    }

    @Override
    public void run() throws RemoteException {
      // Exceptions come back through Linkage.pass, so a checked RemoteException reaches the caller
      // without being wrapped.
      siteRun(this);
    }

    @Override
    protected String toDebugString(long now) {
      return siteToDebugString(this, now);
    }

    @Override
    protected void $$robo$init() {
      // The null check keeps the first data object if it is called again.
      if (this.__robo_data__ == null) {
        this.__robo_data__ = siteInitializing(this);
      }
    }

    @Override
    public Object $$robo$getData() {
      return this.__robo_data__;
    }

    private static void siteConstructor(AccountManagerService$5 receiver,
        AccountManagerService accountManagerService, AccountManagerService.UserAccounts accounts,
        IAccountManagerResponse response, java.lang.String sessionAccountType, boolean expectActivityLaunch,
        boolean stripAuthTokenFromResult, java.lang.String authTokenType, java.lang.String[] requiredFeatures,
        android.os.Bundle options, java.lang.String accountType) {
      Object callSite;
      // Cell 0 holds the constructor call site. Two threads may both link it, but keep stores only
      // the first result and both go on to use that one.
      Linkage linkage = Linkage.cells.get(0);
      if (linkage == null) {
        try {
          // The trailing arguments follow bootstrapType: lookup, name, site type, then the handle
          // to the private constructor body.
          callSite = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), roboConstructorHandle());
          linkage = Linkage.keep(0, callSite, null);
        } catch (LinkageError e) {
          // Caching the error means every later construction rethrows this same error instead of
          // trying to link again.
          linkage = Linkage.keep(0, null, e);
        }
      }
      // invokeExact needs the argument types to match constructorSiteType exactly, with the
      // receiver first. That is why the parameters are declared with these precise types.
      try {
        ((CallSite) linkage.get()).getTarget().invokeExact(receiver, accountManagerService, accounts, response, sessionAccountType, expectActivityLaunch, stripAuthTokenFromResult, authTokenType, requiredFeatures, options, accountType);
      } catch (java.lang.Throwable throwable) {
        throw Linkage.pass(throwable);
      }
    }
    /**
     * Cell 1 holds the bootstrap handle shared by the constructor, run and toDebugString sites.
     */
    private static MethodHandle bootstrapHandle() {
      Linkage linkage = Linkage.cells.get(1);
      if (linkage == null) {
        try {
          MethodHandle bootstrap = MethodHandles.lookup().
                findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
          linkage = Linkage.keep(1, bootstrap, null);
        } catch (ReflectiveOperationException e) {
          // Reflective failures are converted into the matching LinkageError, so callers only have
          // to handle errors.
          linkage = Linkage.keep(1, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linkage = Linkage.keep(1, null, e);
        }
      }
      return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class,
              new Class<?>[] {MethodHandles.Lookup.class, java.lang.String.class, MethodType.class, MethodHandle.class});
    }

    private static MethodType constructorSiteType() {
      return MethodType.methodType(void.class, AccountManagerService$5.class, AccountManagerService.class, AccountManagerService.UserAccounts.class, IAccountManagerResponse.class, java.lang.String.class, boolean.class, boolean.class, java.lang.String.class, java.lang.String[].class, android.os.Bundle.class, java.lang.String.class);
    }
    /**
     * findSpecial binds the private method without virtual dispatch and adds the receiver as the
     * first parameter. Ten parameters in roboConstructorType therefore become the eleven in
     * constructorSiteType.
     */
    private static MethodHandle roboConstructorHandle() {
      Linkage linkage = Linkage.cells.get(2);
      if (linkage == null) {
        try {
          MethodHandle roboConstructor = MethodHandles.lookup().
            findSpecial(AccountManagerService$5.class,
              "$$robo$$android_accounts_AccountManagerService_5$__constructor__", roboConstructorType(), AccountManagerService$5.class);
          linkage = Linkage.keep(2, roboConstructor, null);
        } catch (ReflectiveOperationException e) {
          linkage = Linkage.keep(2, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linkage = Linkage.keep(2, null, e);
        }
      }
      return (MethodHandle) linkage.get();
    }

    private static MethodType roboConstructorType() {
      return MethodType.methodType(void.class,
              new Class<?>[] {AccountManagerService.class, AccountManagerService.UserAccounts.class, IAccountManagerResponse.class, java.lang.String.class, boolean.class, boolean.class, java.lang.String.class, java.lang.String[].class, android.os.Bundle.class, java.lang.String.class});
    }

    /**
     * Same linking pattern as siteConstructor, using cell 3 for the site and cell 4 for the run
     * body handle.
     */
    private static void siteRun(AccountManagerService$5 receiver) {
      Object callSite;
      Linkage linkage = Linkage.cells.get(3);
      if (linkage == null) {
        try {
          callSite = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), roboRunHandle());
          linkage = Linkage.keep(3, callSite, null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(3, null, e);
        }
      }
      try {
        ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
      } catch (java.lang.Throwable throwable) {
        throw Linkage.pass(throwable);
      }
    }

    private static MethodType runSiteType() {
      return MethodType.methodType(void.class, AccountManagerService$5.class);
    }
    /**
     * Example: roboRunType is ()void, and after findSpecial it becomes
     * (AccountManagerService$5)void, which equals runSiteType as Linkage.site requires.
     */
    private static MethodHandle roboRunHandle() {
      Linkage linkage = Linkage.cells.get(4);
      if (linkage == null) {
        try {
          MethodHandle roboRun = MethodHandles.lookup().
              findSpecial(AccountManagerService$5.class,
                  "$$robo$$android_accounts_AccountManagerService_5$run", roboRunType(), AccountManagerService$5.class);
          linkage = Linkage.keep(4, roboRun, null);
        } catch (ReflectiveOperationException e) {
          linkage = Linkage.keep(4, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linkage = Linkage.keep(4, null, e);
        }
      }
      return (MethodHandle) linkage.get();
    }

    private static MethodType roboRunType() {
      return MethodType.methodType(void.class);
    }

    /**
     * Uses cell 5 for the site and cell 6 for the body handle. The result is cast back from the
     * exactly typed String return.
     */
    private static java.lang.String siteToDebugString(AccountManagerService$5 receiver,
        long now) {
      Object callSite;
      Linkage linkage = Linkage.cells.get(5);
      if (linkage == null) {
        try {
          callSite = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toDebugString", toDebugStringSiteType(), roboToDebugStringHandle());
          linkage = Linkage.keep(5, callSite, null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(5, null, e);
        }
      }
      try {
        return (java.lang.String) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, now);
      } catch (java.lang.Throwable throwable) {
        throw Linkage.pass(throwable);
      }
    }

    private static MethodType toDebugStringSiteType() {
      return MethodType.methodType(java.lang.String.class, AccountManagerService$5.class, long.class);
    }
    /**
     * The receiver is added in front of the long parameter, giving
     * (AccountManagerService$5,long)String to match toDebugStringSiteType.
     */
    private static MethodHandle roboToDebugStringHandle() {
      Linkage linkage = Linkage.cells.get(6);
      if (linkage == null) {
        try {
          MethodHandle roboToDebugString = MethodHandles.lookup().
              findSpecial(AccountManagerService$5.class,
                  "$$robo$$android_accounts_AccountManagerService_5$toDebugString", roboToDebugStringType(), AccountManagerService$5.class);
          linkage = Linkage.keep(6, roboToDebugString, null);
        } catch (ReflectiveOperationException e) {
          linkage = Linkage.keep(6, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linkage = Linkage.keep(6, null, e);
        }
      }
      return (MethodHandle) linkage.get();
    }

    private static MethodType roboToDebugStringType() {
      return MethodType.methodType(java.lang.String.class, long.class);
    }

    /**
     * Links through a separate bootstrap that takes no body handle, only lookup, name and type.
     * Linkage.site still checks the target type against the third argument.
     */
    private static java.lang.Object siteInitializing(AccountManagerService$5 receiver) {
      Object callSite;
      Linkage linkage = Linkage.cells.get(7);
      if (linkage == null) {
        try {
          callSite = Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType());
          linkage = Linkage.keep(7, callSite, null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(7, null, e);
        }
      }
      try {
        callSite = ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        return (java.lang.Object) callSite;
      } catch (java.lang.Throwable throwable) {
        throw Linkage.pass(throwable);
      }
    }
    /**
     * Cell 8 holds the bootstrapInit handle, which only siteInitializing uses.
     */
    private static MethodHandle initBootstrapHandle() {
      Linkage linkage = Linkage.cells.get(8);
      if (linkage == null) {
        try {
          MethodHandle bootstrapInit = MethodHandles.lookup().
                findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
          linkage = Linkage.keep(8, bootstrapInit, null);
        } catch (ReflectiveOperationException e) {
          linkage = Linkage.keep(8, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linkage = Linkage.keep(8, null, e);
        }
      }
      return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
      return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, java.lang.String.class, MethodType.class});
    }

    private static MethodType initSiteType() {
      return MethodType.methodType(java.lang.Object.class, AccountManagerService$5.class);
    }


  // Caches each linked call site or handle, or the error that linking it raised, in its own cell.
  private static final class Linkage {
    /**
     * Nine slots: 0, 3, 5 and 7 hold call sites, 1 and 8 hold bootstrap handles, and 2, 4 and 6
     * hold body handles. A null slot means nothing has been stored yet.
     */
    static final AtomicReferenceArray<Linkage> cells =
          new AtomicReferenceArray<>(9);

    final java.lang.Object value;

    /**
     * When error is set, get throws it and value is ignored.
     */
    final java.lang.LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only fills an empty slot, and the slot's current entry is returned afterwards.
     * A thread that loses the race therefore returns the winner's site or error, not its own.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A cached error is thrown again on every call, so a failed link keeps failing the same way.
     */
    Object get() {
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }

    /**
     * info is lookup, name, site type, and optionally a handle. info[2] is therefore the expected
     * target type.
     */
    static Object site(MethodHandle bootstrap, Object... info) {
      try {
        Object result = bootstrap.invokeWithArguments(info);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        // Checks the site's target type now, so a mismatch surfaces during linking rather than as
        // a later invokeExact failure.
        if (!((CallSite) result).getTarget().type().equals(info[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... info) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) info[2])
            .invoke(bootstrap.invokeWithArguments(info));
      } catch (Error e) {
        throw e;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Example: a NoSuchMethodException with message m becomes a NoSuchMethodError with message m.
     * A cause that is already a LinkageError is returned directly, and any other exception maps to
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError le = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        le = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        le = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        le = new NoSuchFieldError(e.getMessage());
      }
      // Keeps the underlying cause when there is one, otherwise the reflective exception itself.
      le.initCause(e.getCause() == null ? e : e.getCause());
      return le;
    }

    /**
     * The cast to T is unchecked and does nothing at run time, so the original throwable, checked
     * or not, is thrown unchanged. The RuntimeException return type lets callers write throw.
     */
    static <T extends Throwable> RuntimeException pass(java.lang.Throwable t) throws T {
      throw (T) t;
    }
  }
}
