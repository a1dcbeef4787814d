/*
 * Defines a session that asks an account authenticator to update the credentials of one account
 * for one auth token type, with optional login options, and can describe itself for debugging. The
 * public constructor, run and toDebugString do no work themselves: each hands its receiver and
 * arguments to a call site linked through InvokeDynamicSupport, whose bootstrap is given a method
 * handle on the matching private $$robo$$ method that holds the real body. Linked sites, handles
 * and linkage failures are cached per slot in the static Linkage.cells array and shared by every
 * instance. Construction must run the superclass constructor, then $$robo$init, then the routed
 * body, which is the only code that assigns the four session fields.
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

public class AccountManagerService$7 extends AccountManagerService.Session  implements ShadowedObject {
    /**
     * These four fields are assigned only in the routed constructor body, so they stay null if
     * that linked call fails; run and toDebugString read account, authTokenType and loginOptions.
     */
    AccountManagerService accountManagerService;
    Account account;
    String authTokenType;
    Bundle loginOptions;
    /**
     * Holds the object returned by the initializing call site; it is set once by $$robo$init and
     * read through $$robo$getData.
     */
    public Object __robo_data__;

    private void $$robo$$android_accounts_AccountManagerService_7$__constructor__(AccountManagerService service, AccountManagerService.UserAccounts userAccounts, IAccountManagerResponse response, String accountType, boolean expectActivityLaunch, boolean stripAuthTokenFromResult, Account account, String authTokenType, Bundle loginOptions) {
        accountManagerService = service;
        this.account = account;
        this.authTokenType = authTokenType;
        this.loginOptions = loginOptions;
    }
    private void __constructor__(AccountManagerService service, AccountManagerService.UserAccounts userAccounts, IAccountManagerResponse response, String accountType, boolean expectActivityLaunch, boolean stripAuthTokenFromResult, Account account, String authTokenType, Bundle loginOptions) {
        // Forwards all nine arguments unchanged, in the same order, to the private constructor
        // body.
        $$robo$$android_accounts_AccountManagerService_7$__constructor__( service, userAccounts, response, accountType, expectActivityLaunch, stripAuthTokenFromResult, account, authTokenType, loginOptions);
    }
    public AccountManagerService$7(AccountManagerService service, AccountManagerService.UserAccounts userAccounts, IAccountManagerResponse response, String accountType, boolean expectActivityLaunch, boolean stripAuthTokenFromResult, Account account, String authTokenType, Bundle loginOptions) {
        // Qualified superclass constructor call: Session is an inner class of
        // AccountManagerService, so service becomes the enclosing instance of the session.
        service.super(userAccounts, response, accountType, expectActivityLaunch, stripAuthTokenFromResult);
        // Runs before the routed constructor body, so __robo_data__ is already set when that body
        // is dispatched.
        $$robo$init();
        invokeConstructor(this, service, userAccounts, response, accountType, expectActivityLaunch, stripAuthTokenFromResult, account, authTokenType, loginOptions);
    }

    public void run() throws RemoteException {
        invokeRun(this);
    }

    private final void $$robo$$android_accounts_AccountManagerService_7$run() throws RemoteException {
        // Passes this session as the first argument, followed by the account, token type and
        // options stored at construction.
        this.mAuthenticator.updateCredentials(this, this.account, this.authTokenType, this.loginOptions);
    }

    protected String toDebugString(long now) {
        return invokeToDebugString(this, now);
    }

    private final String $$robo$$android_accounts_AccountManagerService_7$toDebugString(long now) {
        if (this.loginOptions != null) {
            this.loginOptions.keySet();
        }
        StringBuilder sb = new StringBuilder();
        // The result reads as the session's base description followed by ", updateCredentials,
        // <account>, authTokenType <type>, loginOptions <options>"; StringBuilder writes a null
        // field as the text null.
        sb.append(super.toDebugString(now));
        sb.append(", updateCredentials");
        sb.append(", ");
        sb.append(this.account);
        sb.append(", authTokenType ");
        sb.append(this.authTokenType);
        sb.append(", loginOptions ");
        sb.append(this.loginOptions);
        return sb.toString();
    }

    protected void $$robo$init() {
        // The null check makes repeated calls keep the first value instead of linking and invoking
        // the initializer again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }


    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void invokeConstructor(AccountManagerService$7 instance, AccountManagerService service,
            AccountManagerService.UserAccounts userAccounts, IAccountManagerResponse response, String accountType,
            boolean expectActivityLaunch, boolean stripAuthTokenFromResult, Account account, String authTokenType,
            Bundle loginOptions) {
        // Slot 0 holds the constructor call site. The read takes no lock, so two threads may both
        // build a site; keep stores only the first, and both then use the stored one.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                constructorSiteType(), constructorHandle()),
                        null);
            } catch (LinkageError error) {
                // A failed link is cached too, so every later construction rethrows the same error
                // instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, service, userAccounts, response, accountType,
                    expectActivityLaunch, stripAuthTokenFromResult, account, authTokenType, loginOptions);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle of InvokeDynamicSupport.bootstrap, shared by the constructor, run
     * and toDebugString sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into LinkageErrors so they can be cached
                // and rethrown the same way as other link errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Matches constructorHandle's type: findSpecial adds the receiver as a leading parameter, so
     * constructorType's nine parameters become ten, starting with AccountManagerService$7.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {AccountManagerService$7.class, AccountManagerService.class,
                AccountManagerService.UserAccounts.class, IAccountManagerResponse.class, String.class, boolean.class,
                boolean.class, Account.class, String.class, Bundle.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // Looking up the private body with AccountManagerService$7 as its own special
                // caller binds exactly that method, with no virtual dispatch.
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(AccountManagerService$7.class,
                        "$$robo$$android_accounts_AccountManagerService_7$__constructor__", constructorType(),
                        AccountManagerService$7.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {AccountManagerService.class, AccountManagerService.UserAccounts.class,
                IAccountManagerResponse.class, String.class, boolean.class, boolean.class, Account.class, String.class,
                Bundle.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void invokeRun(AccountManagerService$7 instance) {
        // Slot 3 holds the run call site; the pattern matches invokeConstructor, but with only the
        // receiver as argument.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * runType has no parameters; with the receiver added by findSpecial it becomes
     * (AccountManagerService$7)void, which equals this type, so the check in Linkage.site passes.
     */
    private static MethodType runSiteType() {
        Class<?>[] parameters = {AccountManagerService$7.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(AccountManagerService$7.class,
                        "$$robo$$android_accounts_AccountManagerService_7$run", runType(), AccountManagerService$7.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType runType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static String invokeToDebugString(AccountManagerService$7 instance, long now) {
        // Slot 5 holds the toDebugString call site.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toDebugString",
                                toDebugStringSiteType(), toDebugStringHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The String cast sets the symbolic return type that invokeExact requires to match
            // toDebugStringSiteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(instance, now);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Equals toDebugStringType, (long)String, with the receiver prepended by findSpecial.
     */
    private static MethodType toDebugStringSiteType() {
        Class<?>[] parameters = {AccountManagerService$7.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodHandle toDebugStringHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(AccountManagerService$7.class,
                        "$$robo$$android_accounts_AccountManagerService_7$toDebugString", toDebugStringType(),
                        AccountManagerService$7.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType toDebugStringType() {
        Class<?>[] parameters = {long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static Object invokeInitializing(AccountManagerService$7 instance) {
        // Slot 7 holds the initializing site; unlike the other sites, no target handle is passed,
        // and it uses the three-argument bootstrapInit.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
                                initializingSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            // The Object cast keeps the symbolic return type equal to initializingSiteType's
            // Object return.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        // Slot 8 caches the handle of InvokeDynamicSupport.bootstrapInit.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                bootstrapInitType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {AccountManagerService$7.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle once; a linkage failure is kept and rethrown on every use.
    private static final class Linkage {
        /**
         * Nine slots, indices 0 to 8, one per site or handle used above; an empty slot means not
         * yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill a slot, and the returned value is
            // whatever won, so racing callers all end up with one shared Linkage.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached failure is thrown again on every get, so a class that failed to link
                // keeps failing the same way.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Callers pass the lookup, name and MethodType first and any target handle last,
                // so the arguments line up with the bootstrap's parameters.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType that callers supplied; the linked target must
                // have exactly that type, or invokeExact at the call site would fail.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged; anything else, including the two exceptions
                // thrown just above, is wrapped in BootstrapMethodError, a LinkageError that the
                // callers' catch blocks then cache.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke, unlike invokeExact, converts through asType, so a bootstrap result that
                // is not of the class in arguments[2] fails with an exception that is wrapped
                // below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it stands. Otherwise the checks run in order and
            // the last match wins, so a NoSuchMethodException becomes NoSuchMethodError and any
            // unlisted type stays IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // Chains the reflective exception's cause, or the exception itself when it has none,
            // so the root failure shows in stack traces.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchanged without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast to T lets a checked throwable escape undeclared. The
            // RuntimeException return type only lets callers write throw pass(...); the method
            // never returns.
            throw (T) thrown;
        }
    }
}
