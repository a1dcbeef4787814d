/*
 * Runs one getAuthToken request as an AccountManagerService session. run asks the authenticator
 * for either a token label or the token itself, and onResult turns the reply into a
 * grant-permission intent, a stored token or an auth-failure notification before handing the
 * bundle to the parent session. The public constructor, run, onResult and toDebugString do no work
 * themselves: each fetches a CallSite made by InvokeDynamicSupport's bootstrap and invokes its
 * target, which is given a handle to the matching private $$robo$$ body. Linked sites, handles and
 * linking errors are kept in the static Linkage$ cells, shared by every instance and filled lazily
 * once per cell.
 */
package android.accounts;

import android.content.Intent;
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

// Session used by getAuthToken; calls are routed through Robolectric's invokedynamic support.
public class AccountManagerService$4 extends AccountManagerService.Session implements ShadowedObject {
    /**
     * Set once by $$robo$init from the init call site and stays null until then; $$robo$getData
     * returns it as is.
     */
    public Object __robo_data__;
    /**
     * The captured request arguments keep Java default values until the constructor call site's
     * target runs the $$robo$$ constructor body.
     */
    Bundle val$loginOptions;
    Account val$account;
    String val$authTokenType;
    boolean val$notifyOnAuthFailure;
    boolean val$permissionGranted;
    int val$callerUid;
    boolean val$customTokens;
    /**
     * Only userId is read from this, for the notification; saving and notifying use the parent's
     * mAccounts instead.
     */
    AccountManagerService.UserAccounts val$accounts;

    /**
     * Stores only the service and the last eight arguments; sessionAccounts, response, accountType
     * and the two flags already went to the parent through service.super.
     */
    private void $$robo$$android_accounts_AccountManagerService_4$__constructor__(AccountManagerService service,
            AccountManagerService.UserAccounts sessionAccounts, IAccountManagerResponse response, String accountType,
            boolean expectActivityLaunch, boolean stripAuthTokenFromResult,
            Bundle loginOptions, Account account, String authTokenType, boolean notifyOnAuthFailure,
            boolean permissionGranted, int callerUid, boolean customTokens,
            AccountManagerService.UserAccounts accounts) {
        this$0 = service;
        val$loginOptions = loginOptions;
        val$account = account;
        val$authTokenType = authTokenType;
        val$notifyOnAuthFailure = notifyOnAuthFailure;
        val$permissionGranted = permissionGranted;
        val$callerUid = callerUid;
        val$customTokens = customTokens;
        val$accounts = accounts;
    }

    /**
     * Builds the parent's text followed by ", getAuthToken, <account>, authTokenType <type>,
     * loginOptions <bundle>, notifyOnAuthFailure <flag>"; a null account, type or bundle is
     * appended as "null" by StringBuilder.
     */
    private final String $$robo$$android_accounts_AccountManagerService_4$toDebugString(long now) {
        if (val$loginOptions != null) {
            val$loginOptions.keySet();
        }
        return new StringBuilder().append(super.toDebugString(now)).append(", getAuthToken").append(", ")
                .append(val$account).append(", authTokenType ").append(val$authTokenType).append(", loginOptions ")
                .append(val$loginOptions).append(", notifyOnAuthFailure ").append(val$notifyOnAuthFailure).toString();
    }

    /**
     * Both branches pass this session to the authenticator, and onResult below handles both reply
     * shapes: a bundle carrying authTokenLabelKey, or one carrying a token.
     */
    private final void $$robo$$android_accounts_AccountManagerService_4$run() throws RemoteException {
        // Without the permission, ask for the label used in the grant-permission screen.
        if (!val$permissionGranted) {
            mAuthenticator.getAuthTokenLabel(this, val$authTokenType);
        } else {
            // loginOptions is handed over unchanged and may be null.
            mAuthenticator.getAuthToken(this, val$account, val$authTokenType, val$loginOptions);
        }
    }

    /**
     * Three outcomes: a label reply becomes an intent bundle, a token reply is checked and maybe
     * saved, and any bundle with an intent may raise a notification; a null result skips every
     * check and goes straight to super.onResult(null).
     */
    private final void $$robo$$android_accounts_AccountManagerService_4$onResult(Bundle result) {
        if (result != null) {
            // The label is only present on the path where permission was not granted, and it feeds
            // the grant-permission intent for val$account and val$callerUid.
            if (result.containsKey("authTokenLabelKey")) {
                Intent intent = this$0.newGrantCredentialsPermissionIntent(val$account, val$callerUid,
                        new AccountAuthenticatorResponse(this), val$authTokenType,
                        result.getString("authTokenLabelKey"));
                Bundle bundle = new Bundle();
                bundle.putParcelable("intent", intent);
                // Re-enters through the public onResult, its call site and this body. The new
                // bundle has no label or token key, so only the intent check runs: with
                // notifyOnAuthFailure true and customTokens false it calls doNotification with a
                // null message, then super.onResult receives the new bundle. The return keeps the
                // label bundle itself from reaching super.
                onResult(bundle);
                return;
            }
            // A bundle without "authtoken" skips validation and saving and falls through to the
            // intent check.
            String authToken = result.getString("authtoken");
            if (authToken != null) {
                String name = result.getString("authAccount");
                String type = result.getString("accountType");
                // Both fields must be non-empty: name "a" with type "" calls onError and returns,
                // so super.onResult is never called for that reply.
                if (TextUtils.isEmpty(type) || TextUtils.isEmpty(name)) {
                    onError(AccountManagerService.ERROR_CODE_INVALID_RESPONSE, "the type and name should not be empty");
                    return;
                }
                // The token is saved under an Account built from the returned name and type, not
                // val$account; with custom tokens nothing is written.
                if (!val$customTokens) {
                    this$0.saveAuthTokenToDatabase(mAccounts, new Account(name, type), val$authTokenType, authToken);
                }
            }
            // A notification needs all three conditions, and it names val$account and the userId
            // of val$accounts even when the token was saved under the returned name and type.
            Intent intent = result.getParcelable("intent");
            if (intent != null && val$notifyOnAuthFailure && !val$customTokens) {
                this$0.doNotification(mAccounts, val$account, result.getString("authFailedMessage"), intent,
                        val$accounts.userId);
            }
        }
        // Reached for null results, valid token replies and replies without a token; only the
        // label and invalid-response paths return early.
        super.onResult(result);
    }

    private void __constructor__(AccountManagerService service, AccountManagerService.UserAccounts sessionAccounts,
            IAccountManagerResponse response, String accountType, boolean expectActivityLaunch,
            boolean stripAuthTokenFromResult, Bundle loginOptions, Account account, String authTokenType,
            boolean notifyOnAuthFailure, boolean permissionGranted, int callerUid, boolean customTokens,
            AccountManagerService.UserAccounts accounts) {
        // Forwards all fourteen arguments in the same order.
        $$robo$$android_accounts_AccountManagerService_4$__constructor__(service, sessionAccounts, response,
                accountType, expectActivityLaunch, stripAuthTokenFromResult, loginOptions, account, authTokenType,
                notifyOnAuthFailure, permissionGranted, callerUid, customTokens, accounts);
    }

    public AccountManagerService$4(AccountManagerService service, AccountManagerService.UserAccounts sessionAccounts,
            IAccountManagerResponse response, String accountType, boolean expectActivityLaunch,
            boolean stripAuthTokenFromResult, Bundle loginOptions, Account account, String authTokenType,
            boolean notifyOnAuthFailure, boolean permissionGranted, int callerUid, boolean customTokens,
            AccountManagerService.UserAccounts accounts) {
        // The qualified super call binds service as the enclosing instance of the inner Session
        // type and passes it the first five session arguments.
        service.super(sessionAccounts, response, accountType, expectActivityLaunch, stripAuthTokenFromResult);
        // Runs before constructorSite, so __robo_data__ is already set when the body stores the
        // captured fields.
        $$robo$init();
        // Must follow $$robo$init; until the site's target runs, the val$ fields keep their
        // defaults.
        constructorSite(this, service, sessionAccounts, response, accountType, expectActivityLaunch,
                stripAuthTokenFromResult, loginOptions, account, authTokenType, notifyOnAuthFailure,
                permissionGranted, callerUid, customTokens, accounts);
    }

    @Override
    protected String toDebugString(long now) {
        // Exceptions thrown by the body come back unchanged through Linkage$.pass.
        return toDebugStringSite(this, now);
    }

    @Override
    public void run() throws RemoteException {
        // A RemoteException from the body still reaches the caller, because pass rethrows it even
        // though runSite declares no checked exceptions.
        runSite(this);
    }

    @Override
    public void onResult(Bundle result) {
        onResultSite(this, result);
    }

    @Override
    protected void $$robo$init() {
        // The null check makes the init site run at most once per instance, even if $$robo$init is
        // called again.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void constructorSite(AccountManagerService$4 instance, AccountManagerService service,
            AccountManagerService.UserAccounts sessionAccounts, IAccountManagerResponse response, String accountType,
            boolean expectActivityLaunch, boolean stripAuthTokenFromResult,
            Bundle loginOptions, Account account, String authTokenType, boolean notifyOnAuthFailure,
            boolean permissionGranted, int callerUid, boolean customTokens,
            AccountManagerService.UserAccounts accounts) {
        // Cell 0 holds the constructor site. A LinkageError raised while linking is kept in the
        // cell, including one rethrown from the cached bootstrap or handle cells, so every later
        // construction fails at once with that same error.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // site receives the lookup, the name "__constructor__", the expected type and the
                // body handle, in the same order as bootstrapType's parameters.
                linked = Linkage$.keep(0,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                                constructorHandle()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        // invokeExact needs the static argument types to match constructorType exactly: the
        // receiver plus fourteen parameters.
        try {
            ((CallSite) linked.get()).getTarget()
                    .invokeExact(instance, service, sessionAccounts, response, accountType, expectActivityLaunch,
                            stripAuthTokenFromResult, loginOptions, account, authTokenType, notifyOnAuthFailure,
                            permissionGranted, callerUid, customTokens, accounts);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds InvokeDynamicSupport.bootstrap, shared by the constructor, toDebugString,
        // run and onResult sites.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into the matching LinkageError so it can
                // be cached and rethrown like a linkage failure.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the four values site passes after the bootstrap handle: lookup, name, type and
        // target handle.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        // The receiver comes first, followed by the same fourteen parameters as
        // roboConstructorType.
        Class<?>[] parameters = {AccountManagerService$4.class, AccountManagerService.class,
                AccountManagerService.UserAccounts.class, IAccountManagerResponse.class, String.class, boolean.class,
                boolean.class, Bundle.class, Account.class, String.class, boolean.class, boolean.class, int.class,
                boolean.class, AccountManagerService.UserAccounts.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        // Cell 2 holds the handle to the private constructor body.
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as special caller gives non-virtual access to the
                // private body and adds the receiver as the first parameter, turning fourteen
                // parameters into the fifteen of constructorType; site checks that the target has
                // this type.
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(AccountManagerService$4.class,
                        "$$robo$$android_accounts_AccountManagerService_4$__constructor__", roboConstructorType(),
                        AccountManagerService$4.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType roboConstructorType() {
        // The body's own signature without the receiver; findSpecial adds that.
        Class<?>[] parameters = {AccountManagerService.class, AccountManagerService.UserAccounts.class,
                IAccountManagerResponse.class, String.class, boolean.class, boolean.class, Bundle.class, Account.class,
                String.class, boolean.class, boolean.class, int.class, boolean.class,
                AccountManagerService.UserAccounts.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static String toDebugStringSite(AccountManagerService$4 instance, long now) {
        // Cells 3 and 4 serve toDebugString, following the same link, cache and invoke pattern as
        // the constructor.
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "toDebugString", toDebugStringType(),
                                toDebugStringHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            // The (String) cast gives invokeExact the String return type that toDebugStringType
            // declares; without it the call would not match the target type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(instance, now);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType toDebugStringType() {
        Class<?>[] parameters = {AccountManagerService$4.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodHandle toDebugStringHandle() {
        // Cell 4 holds the body handle, whose type after findSpecial is (AccountManagerService$4,
        // long)String.
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(AccountManagerService$4.class,
                        "$$robo$$android_accounts_AccountManagerService_4$toDebugString", roboToDebugStringType(),
                        AccountManagerService$4.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType roboToDebugStringType() {
        // The long is the time value forwarded to the parent's toDebugString.
        Class<?>[] parameters = {long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static void runSite(AccountManagerService$4 instance) {
        // Cells 5 and 6 serve run.
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType runType() {
        Class<?>[] parameters = {AccountManagerService$4.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle runHandle() {
        // Cell 6 holds the run body handle, typed (AccountManagerService$4)void after findSpecial.
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(AccountManagerService$4.class,
                        "$$robo$$android_accounts_AccountManagerService_4$run", roboRunType(),
                        AccountManagerService$4.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType roboRunType() {
        // No parameters: the body reads everything from the val$ fields and mAuthenticator.
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static void onResultSite(AccountManagerService$4 instance, Bundle result) {
        // Cells 7 and 8 serve onResult; the recursive onResult call in the body goes through this
        // same cached site.
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "onResult", onResultType(),
                                onResultHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, result);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType onResultType() {
        Class<?>[] parameters = {AccountManagerService$4.class, Bundle.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle onResultHandle() {
        // Cell 8 holds the onResult body handle, typed (AccountManagerService$4, Bundle)void.
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        MethodHandles.lookup()
                        .findSpecial(AccountManagerService$4.class,
                        "$$robo$$android_accounts_AccountManagerService_4$onResult", roboOnResultType(),
                        AccountManagerService$4.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(8, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType roboOnResultType() {
        Class<?>[] parameters = {Bundle.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object initSite(AccountManagerService$4 instance) {
        // Cell 9 holds the init site. It uses bootstrapInit with only lookup, name and type, so no
        // body handle is passed to site.
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9,
                        Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            // The (Object) cast matches initType's Object return, which $$robo$init stores in
            // __robo_data__.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Cell 10 holds bootstrapInit, used only by initSite.
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(10, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        // One parameter fewer than bootstrapType: there is no target handle.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        // Takes the instance and returns the value stored as __robo_data__.
        Class<?>[] parameters = {AccountManagerService$4.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle (or the error from linking it) once per cell.
    private static final class Linkage$ {
        /**
         * Eleven cells, one per index 0 to 10: constructor site, bootstrap, constructor handle,
         * toDebugString site and handle, run site and handle, onResult site and handle, init site,
         * and init bootstrap.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(11);
        /**
         * keep is always called with either a value or an error, and the other left null.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // The first store wins: a thread that loses the race drops its own result and returns
            // the winner's, so all threads use the same site or the same error.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is rethrown on every call, always as the same instance.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are lookup, name, type and any extra handle, so arguments[2] is the
                // MethodType the caller expects.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the requested one; without this
                // check the later invokeExact would fail with less context.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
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
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is, without wrapping.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default and is replaced for the three specific
            // cases: a NoSuchMethodException without a cause becomes a NoSuchMethodError whose
            // cause is that exception.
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
            // The cause is the reflective exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Callers infer T as RuntimeException, so checked throwables such as RemoteException
            // get past the compiler without wrapping. The method never returns, and writing throw
            // pass(...) lets callers treat the catch block as ending there.
            throw (T) thrown;
        }
    }
}
