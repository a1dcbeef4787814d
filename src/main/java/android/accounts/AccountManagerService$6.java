/*
 * Represents a session that asks the authenticator to confirm credentials for one account. Each
 * public entry point is sent through a call site that is linked lazily. The public constructor,
 * run and toDebugString each pass control to a static method of the nested link class. That method
 * builds a call site once through InvokeDynamicSupport, caches it in a shared nine-slot array, and
 * invokes its target with the receiver as the first argument. The target reaches the matching
 * private $$robo$$ method through this class's lookup. Construction runs the Session superclass
 * constructor first, then $$robo$init, then the private constructor body, so __robo_data__ is
 * filled before account and options are set.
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

/**
 * Also implements ShadowedObject, whose $$robo$getData is answered from the per-instance
 * __robo_data__ field.
 */
public class AccountManagerService$6 extends AccountManagerService.Session implements ShadowedObject {
    /**
     * Set only by the private constructor body and read by run and toDebugString; it stays null
     * until the public constructor reaches its last step.
     */
    Account account;
    Bundle options;
    android.accounts.AccountManagerService accountManagerService;
    /**
     * Keeps only the outer service, the account and the options. The user accounts, response, type
     * and both flags have already been handed to the Session constructor in the public
     * constructor, so they are ignored here.
     */
    private void $$robo$$android_accounts_AccountManagerService_6$__constructor__(android.accounts.AccountManagerService accountManagerService, android.accounts.AccountManagerService.UserAccounts userAccounts, android.accounts.IAccountManagerResponse iAccountManagerResponse, java.lang.String accountType, boolean expectActivityLaunch, boolean stripAuthTokenFromResult, android.accounts.Account account, android.os.Bundle options) {
        this.accountManagerService = accountManagerService;
        this.account = account;
        this.options = options;
    }
    private final void $$robo$$android_accounts_AccountManagerService_6$run()
            throws RemoteException {
        // Passes this session as the response object, so the authenticator reports back to this
        // Session; mAuthenticator is inherited rather than declared here.
        mAuthenticator.confirmCredentials(this, account, options);
    }
    private final java.lang.String $$robo$$android_accounts_AccountManagerService_6$toDebugString(long now) {
        // Example: if the superclass returns "S", the result is "S, confirmCredentials, " followed
        // by the account; a null account is appended as the text null by string concatenation.
        return super.toDebugString(now) + ", confirmCredentials" + ", " + account;
    }
    /**
     * Forwards unchanged to the private $$robo$$ constructor body and adds nothing of its own.
     */
    private void __constructor__(android.accounts.AccountManagerService accountManagerService, android.accounts.AccountManagerService.UserAccounts userAccounts, android.accounts.IAccountManagerResponse iAccountManagerResponse, java.lang.String accountType, boolean expectActivityLaunch, boolean stripAuthTokenFromResult, android.accounts.Account account, android.os.Bundle options) { $$robo$$android_accounts_AccountManagerService_6$__constructor__(accountManagerService, userAccounts, iAccountManagerResponse, accountType, expectActivityLaunch, stripAuthTokenFromResult, account, options); }
    /**
     * The order matters. The Session superclass constructor must run first as Java requires, and
     * $$robo$init must fill __robo_data__ before link.__constructor__ dispatches through a call
     * site that may read it.
     */
    public AccountManagerService$6(AccountManagerService accountManagerService, AccountManagerService.UserAccounts userAccounts, IAccountManagerResponse iAccountManagerResponse, String accountType, boolean expectActivityLaunch, boolean stripAuthTokenFromResult, Account account, Bundle options) { accountManagerService.super(userAccounts, iAccountManagerResponse, accountType, expectActivityLaunch, stripAuthTokenFromResult);$$robo$init();link.__constructor__(this, accountManagerService, userAccounts, iAccountManagerResponse, accountType, expectActivityLaunch, stripAuthTokenFromResult, account, options); }
    /**
     * Delegates through call-site slot 3; any exception from the target, checked or not, reaches
     * the caller unwrapped.
     */
    public void run()
            throws RemoteException { link.run(this); }
    /**
     * Delegates through call-site slot 5 and returns whatever string the linked target produces.
     */
    protected java.lang.String toDebugString(long now) { return link.toDebugString(this, now); }

    protected void $$robo$init() {
        // The null check makes initialization happen once per instance, even if $$robo$init is
        // reached again.
        if (__robo_data__ == null) {
            __robo_data__ = link.initializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Holds the per-instance value produced by the initializing call site; it is null until
     * $$robo$init runs in the constructor.
     */
    public Object __robo_data__;

    // Lookup of this class, so the call sites may reach its private methods
    private static MethodHandles.Lookup lookup = MethodHandles.lookup();

    /**
     * Holds one cached linkage result, either a value or the LinkageError that stopped its
     * creation, and hosts the static dispatch helpers that fill the shared cells.
     */
    private static class link {
        final Object value;
        final LinkageError error;

        link(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object resolve() {
            // A cached failure is rethrown on every lookup, so a slot that failed once never
            // retries linking.
            if (error != null) throw error;
            return value;
        }

        /**
         * Nine slots, one per linkage: 0 constructor site, 1 bootstrap handle, 2 constructor
         * handle, 3 run site, 4 run handle, 5 toDebugString site, 6 toDebugString handle, 7
         * initializing site and 8 bootstrapInit handle. MethodType values are rebuilt on each call
         * and not cached.
         */
        final static AtomicReferenceArray<link> cells = new AtomicReferenceArray<>(9);

        // Only the first linkage stored in a cell is kept
        static link keep(int cell, Object value, LinkageError error) {
            // If two threads race, the loser's link is dropped and both return the winner's entry
            // from the following get, so every caller sees the same site or error.
            cells.compareAndSet(cell, null, new link(value, error));
            return cells.get(cell);
        }

        /**
         * The arguments are laid out as lookup, name, site type and optionally an implementation
         * handle. The bootstrap's result must be a CallSite whose target type equals arguments[2]
         * exactly.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Example: for run, arguments[2] is (AccountManagerService$6)void, and a target
                // with any other parameter or return type is rejected.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Accepts only a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters. It returns the bootstrap's result converted to the Class given in
         * arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke on the identity handle of that class applies an asType conversion, so a
                // result that cannot convert to the class throws ClassCastException, which is then
                // wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Looks up or links slot 0 and calls the target with the receiver first and the eight
         * constructor arguments after it, matching constructorSiteType.
         */
        static void __constructor__(final AccountManagerService$6 self, final android.accounts.AccountManagerService accountManagerService, final android.accounts.AccountManagerService.UserAccounts userAccounts, final android.accounts.IAccountManagerResponse iAccountManagerResponse, final java.lang.String accountType, final boolean expectActivityLaunch, final boolean stripAuthTokenFromResult, final android.accounts.Account account, final android.os.Bundle options) {
            link le;
            le = cells.get(0);
            // Only an empty slot triggers linking; once the slot holds a site or an error, the
            // bootstrap and handle lookups are skipped.
            if (le == null) {
                try {
                    le = keep(
                            0,
                            site(
                                    bootstrapHandle(),
                                    lookup,
                                    "__constructor__",
                                    constructorSiteType(),
                                    constructorHandle()
                            ),
                            null
                    );
                } catch (LinkageError linkageError) {
                    // A failure from site, bootstrapHandle or constructorHandle is stored, so
                    // later constructions fail with the same error without relinking.
                    le = keep(
                            0,
                            null,
                            linkageError
                    );
                }
            }
            // resolve sits inside the try, so a cached error is also rethrown through to()
            // unchanged.
            try {
                ((CallSite) le.resolve()).getTarget().invokeExact(
                        self,
                        accountManagerService,
                        userAccounts,
                        iAccountManagerResponse,
                        accountType,
                        expectActivityLaunch,
                        stripAuthTokenFromResult,
                        account,
                        options
                );
            } catch (Throwable throwable) {
                throw to(throwable);
            }
        }

        /**
         * Resolves InvokeDynamicSupport.bootstrap with type (Lookup, String, MethodType,
         * MethodHandle)CallSite, which matches the four arguments passed to site by the run,
         * constructor and toDebugString dispatchers.
         */
        static MethodHandle bootstrapHandle() {
            link le;
            le = cells.get(1);
            if (le == null) {
                try {
                    le = keep(
                            1,
                            MethodHandles.lookup().findStatic(
                                    InvokeDynamicSupport.class,
                                    "bootstrap",
                                    MethodType.methodType(
                                            CallSite.class,
                                            new java.lang.Class<?>[] {
                                                    MethodHandles.Lookup.class,
                                                    java.lang.String.class,
                                                    MethodType.class,
                                                    MethodHandle.class
                                            }
                                    )
                            ),
                            null
                    );
                } catch (ReflectiveOperationException reflectiveOperationException) {
                    // Reflective failures are turned into the matching LinkageError by of before
                    // caching, so resolve always throws an Error.
                    le = keep(
                            1,
                            null,
                            of(reflectiveOperationException)
                    );
                } catch (LinkageError linkageError) {
                    le = keep(
                            1,
                            null,
                            linkageError
                    );
                }
            }
            return (MethodHandle) le.resolve();
        }

        /**
         * Has one more parameter than constructorType, because the receiver comes first. This is
         * the exact type that invokeExact and the check in site rely on.
         */
        static MethodType constructorSiteType() {
            return MethodType.methodType(
                    void.class,
                    new java.lang.Class<?>[] {
                            AccountManagerService$6.class,
                            android.accounts.AccountManagerService.class,
                            android.accounts.AccountManagerService.UserAccounts.class,
                            android.accounts.IAccountManagerResponse.class,
                            java.lang.String.class,
                            boolean.class,
                            boolean.class,
                            android.accounts.Account.class,
                            android.os.Bundle.class
                    }
            );
        }

        /**
         * findSpecial with this class as caller gives a handle that does not dispatch virtually
         * and takes the receiver first. With constructorType's eight parameters, the handle
         * therefore has nine, matching constructorSiteType.
         */
        static MethodHandle constructorHandle() {
            link le;
            le = cells.get(2);
            if (le == null) {
                try {
                    le = keep(
                            2,
                            lookup.findSpecial(
                                    AccountManagerService$6.class,
                                    "$$robo$$android_accounts_AccountManagerService_6$__constructor__",
                                    constructorType(),
                                    AccountManagerService$6.class
                            ),
                            null
                    );
                } catch (ReflectiveOperationException reflectiveOperationException) {
                    le = keep(
                            2,
                            null,
                            of(reflectiveOperationException)
                    );
                } catch (LinkageError linkageError) {
                    le = keep(
                            2,
                            null,
                            linkageError
                    );
                }
            }
            return (MethodHandle) le.resolve();
        }

        /**
         * Lists the private constructor body's parameters without the receiver, as findSpecial
         * expects.
         */
        static MethodType constructorType() {
            return MethodType.methodType(
                    void.class,
                    new java.lang.Class<?>[] {
                            android.accounts.AccountManagerService.class,
                            android.accounts.AccountManagerService.UserAccounts.class,
                            android.accounts.IAccountManagerResponse.class,
                            java.lang.String.class,
                            boolean.class,
                            boolean.class,
                            android.accounts.Account.class,
                            android.os.Bundle.class
                    }
            );
        }

        /**
         * Same pattern as __constructor__, using slot 3 for the site and slot 4 for the handle.
         */
        static void run(final AccountManagerService$6 self) {
            link le;
            le = cells.get(3);
            if (le == null) {
                try {
                    le = keep(
                            3,
                            site(
                                    bootstrapHandle(),
                                    lookup,
                                    "run",
                                    runSiteType(),
                                    runHandle()
                            ),
                            null
                    );
                } catch (LinkageError linkageError) {
                    le = keep(
                            3,
                            null,
                            linkageError
                    );
                }
            }
            // invokeExact needs the static types to match (AccountManagerService$6)void exactly,
            // which the typed parameter self guarantees.
            try {
                ((CallSite) le.resolve()).getTarget().invokeExact(
                        self
                );
            } catch (Throwable throwable) {
                throw to(throwable);
            }
        }

        static MethodType runSiteType() {
            return MethodType.methodType(
                    void.class,
                    new java.lang.Class<?>[] {
                            AccountManagerService$6.class
                    }
            );
        }

        /**
         * Resolves the private $$robo$$ run method. It throws RemoteException, which the
         * dispatcher rethrows unwrapped through to().
         */
        static MethodHandle runHandle() {
            link le;
            le = cells.get(4);
            if (le == null) {
                try {
                    le = keep(
                            4,
                            lookup.findSpecial(
                                    AccountManagerService$6.class,
                                    "$$robo$$android_accounts_AccountManagerService_6$run",
                                    runType(),
                                    AccountManagerService$6.class
                            ),
                            null
                    );
                } catch (ReflectiveOperationException reflectiveOperationException) {
                    le = keep(
                            4,
                            null,
                            of(reflectiveOperationException)
                    );
                } catch (LinkageError linkageError) {
                    le = keep(
                            4,
                            null,
                            linkageError
                    );
                }
            }
            return (MethodHandle) le.resolve();
        }

        static MethodType runType() {
            return MethodType.methodType(
                    void.class,
                    new java.lang.Class<?>[] {
                    }
            );
        }

        /**
         * Uses slot 5 for the site and slot 6 for the handle. The receiver and the long now are
         * forwarded as they are.
         */
        static java.lang.String toDebugString(final AccountManagerService$6 self, final long now) {
            link le;
            le = cells.get(5);
            if (le == null) {
                try {
                    le = keep(
                            5,
                            site(
                                    bootstrapHandle(),
                                    lookup,
                                    "toDebugString",
                                    toDebugStringSiteType(),
                                    toDebugStringHandle()
                            ),
                            null
                    );
                } catch (LinkageError linkageError) {
                    le = keep(
                            5,
                            null,
                            linkageError
                    );
                }
            }
            try {
                // The cast to String is part of the invokeExact call's signature; without it the
                // call type would end in Object and fail the exact match.
                return (java.lang.String) ((CallSite) le.resolve()).getTarget().invokeExact(
                        self,
                        now
                );
            } catch (Throwable throwable) {
                throw to(throwable);
            }
        }

        static MethodType toDebugStringSiteType() {
            return MethodType.methodType(
                    java.lang.String.class,
                    new java.lang.Class<?>[] {
                            AccountManagerService$6.class,
                            long.class
                    }
            );
        }

        static MethodHandle toDebugStringHandle() {
            link le;
            le = cells.get(6);
            if (le == null) {
                try {
                    le = keep(
                            6,
                            lookup.findSpecial(
                                    AccountManagerService$6.class,
                                    "$$robo$$android_accounts_AccountManagerService_6$toDebugString",
                                    toDebugStringType(),
                                    AccountManagerService$6.class
                            ),
                            null
                    );
                } catch (ReflectiveOperationException reflectiveOperationException) {
                    le = keep(
                            6,
                            null,
                            of(reflectiveOperationException)
                    );
                } catch (LinkageError linkageError) {
                    le = keep(
                            6,
                            null,
                            linkageError
                    );
                }
            }
            return (MethodHandle) le.resolve();
        }

        /**
         * Takes only the long parameter; findSpecial prepends the receiver, which gives
         * toDebugStringSiteType.
         */
        static MethodType toDebugStringType() {
            return MethodType.methodType(
                    java.lang.String.class,
                    new java.lang.Class<?>[] {
                            long.class
                    }
            );
        }

        /**
         * Links through bootstrapInit, which takes no implementation handle, so site receives only
         * lookup, name and type. It returns the value stored in __robo_data__.
         */
        static java.lang.Object initializing(final AccountManagerService$6 self) {
            link le;
            le = cells.get(7);
            if (le == null) {
                try {
                    le = keep(
                            7,
                            site(
                                    bootstrapInitHandle(),
                                    lookup,
                                    "initializing",
                                    initializingSiteType()
                            ),
                            null
                    );
                } catch (LinkageError linkageError) {
                    le = keep(
                            7,
                            null,
                            linkageError
                    );
                }
            }
            try {
                return (java.lang.Object) ((CallSite) le.resolve()).getTarget().invokeExact(
                        self
                );
            } catch (Throwable throwable) {
                throw to(throwable);
            }
        }

        /**
         * Resolves InvokeDynamicSupport.bootstrapInit with three parameters. It is cached in slot
         * 8, separately from the four-parameter bootstrap in slot 1.
         */
        static MethodHandle bootstrapInitHandle() {
            link le;
            le = cells.get(8);
            if (le == null) {
                try {
                    le = keep(
                            8,
                            MethodHandles.lookup().findStatic(
                                    InvokeDynamicSupport.class,
                                    "bootstrapInit",
                                    MethodType.methodType(
                                            CallSite.class,
                                            new java.lang.Class<?>[] {
                                                    MethodHandles.Lookup.class,
                                                    java.lang.String.class,
                                                    MethodType.class
                                            }
                                    )
                            ),
                            null
                    );
                } catch (ReflectiveOperationException reflectiveOperationException) {
                    le = keep(
                            8,
                            null,
                            of(reflectiveOperationException)
                    );
                } catch (LinkageError linkageError) {
                    le = keep(
                            8,
                            null,
                            linkageError
                    );
                }
            }
            return (MethodHandle) le.resolve();
        }

        /**
         * Takes the receiver and returns Object, matching the cast used in initializing's
         * invokeExact.
         */
        static MethodType initializingSiteType() {
            return MethodType.methodType(
                    java.lang.Object.class,
                    new java.lang.Class<?>[] {
                            AccountManagerService$6.class
                    }
            );
        }

        /**
         * Converts a reflective failure into the LinkageError that the JVM would raise for the
         * same problem at link time.
         */
        static LinkageError of(ReflectiveOperationException roe) {
            // A cause that is already a LinkageError is returned as it is, without wrapping.
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }

            // IncompatibleClassChangeError is the default. The checks below replace it by
            // exception type; for example, a NoSuchMethodException without a cause becomes a
            // NoSuchMethodError with the same message and that exception as its cause.
            LinkageError le = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                le = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(roe.getMessage());
            }

            // The cause is set to the deepest reason available: the exception's own cause, or the
            // exception itself when it has none.
            le.initCause(roe.getCause() == null ? roe : roe.getCause());
            return le;

        }

        /**
         * The cast to T is erased, so the throwable is rethrown as it is, even when it is a
         * checked exception, without being declared or wrapped. The RuntimeException return type
         * only lets callers write throw to(...) so that the compiler sees that the method ends
         * there.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException to(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
