/*
 * A broadcast receiver whose every onReceive call ends in purgeOldGrantsAll on the
 * AccountManagerService passed to its constructor. Neither the constructor nor onReceive does that
 * work itself: each hands its arguments to a static helper, which links a CallSite through
 * InvokeDynamicSupport on first use and then invokes that site's target. The bodies prefixed
 * $$robo$$ are reached through method handles given to that linking step. Each constructor first
 * runs $$robo$init, which fills __robo_data__ for the instance. Linked results and linking
 * failures are cached per slot in Linkage, so later calls reuse the first stored outcome.
 */
package android.accounts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AccountManagerService$1 extends BroadcastReceiver implements ShadowedObject {
    /**
     * Stays null until $$robo$init stores the init site's result; once non-null, $$robo$init
     * leaves it alone.
     */
    public Object __robo_data__;
    /**
     * Assigned by the constructor body below from the constructor argument and dereferenced by the
     * onReceive body.
     */
    AccountManagerService accountManagerService;

    /**
     * Constructor body. It is run through the call site built in constructorSite, not called
     * directly, and only stores the service.
     */
    private void $$robo$$android_accounts_AccountManagerService_1$__constructor__(AccountManagerService accountManagerService) {
        this.accountManagerService = accountManagerService;
    }

    /**
     * Body of onReceive, reached through the handle from onReceiveHandle; context and intent are
     * not read, so any broadcast leads to purgeOldGrantsAll.
     */
    private final void $$robo$$android_accounts_AccountManagerService_1$onReceive(Context context, Intent intent) {
        this.accountManagerService.purgeOldGrantsAll();
    }

    private void __constructor__(AccountManagerService accountManagerService) {
        $$robo$$android_accounts_AccountManagerService_1$__constructor__(accountManagerService);
    }

    public AccountManagerService$1(AccountManagerService accountManagerService) {
        // Instance data is set up first, and only then is construction routed through the linked
        // site with this instance and the service.
        $$robo$init();
        constructorSite(this, accountManagerService);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This instance goes first so the argument list matches onReceiveType: receiver, Context,
        // Intent.
        onReceiveSite(this, context, intent);
    }

    public AccountManagerService$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps an existing value; if the init site ever returns null, the next
        // call invokes it again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0 holds the constructor site. On first use it asks the bootstrap handle for a CallSite
     * named __constructor__ of constructorType, passing the handle to the constructor body; a
     * LinkageError from linking is cached, so every later construction rethrows it.
     */
    private static void constructorSite(AccountManagerService$1 instance, AccountManagerService accountManagerService) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(AccountManagerService$1.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", AccountManagerService$1.constructorType(), AccountManagerService$1.constructorHandle()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        // invokeExact needs the argument types (AccountManagerService$1, AccountManagerService)
        // and void return to equal the target type exactly, which Linkage.site has checked; pass
        // rethrows whatever the target throws, unwrapped.
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance, accountManagerService);
            return;
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, shared by the constructor
        // and onReceive sites; lookup failures are turned into LinkageErrors by failure and cached
        // like successes.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", AccountManagerService$1.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches the four arguments that site forwards, lookup, name, type and body handle, with
        // a CallSite result.
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType constructorType() {
        Class[] classArray = new Class[]{AccountManagerService$1.class, AccountManagerService.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    private static MethodHandle constructorHandle() {
        // Slot 2: findSpecial binds the private body without virtual dispatch and prepends the
        // receiver, so (AccountManagerService)void becomes (AccountManagerService$1,
        // AccountManagerService)void, equal to constructorType.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(AccountManagerService$1.class, "$$robo$$android_accounts_AccountManagerService_1$__constructor__", AccountManagerService$1.roboConstructorType(), AccountManagerService$1.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType roboConstructorType() {
        Class[] classArray = new Class[]{AccountManagerService.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    private static void onReceiveSite(AccountManagerService$1 instance, Context context, Intent intent) {
        // Same scheme as constructorSite using slots 3 and 4; every broadcast after the first
        // reuses the cached CallSite.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(AccountManagerService$1.bootstrapHandle(), MethodHandles.lookup(), "onReceive", AccountManagerService$1.onReceiveType(), AccountManagerService$1.onReceiveHandle()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance, context, intent);
            return;
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType onReceiveType() {
        Class[] classArray = new Class[]{AccountManagerService$1.class, Context.class, Intent.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    private static MethodHandle onReceiveHandle() {
        // Slot 4: with the receiver prepended, (Context, Intent)void becomes
        // (AccountManagerService$1, Context, Intent)void, the type onReceiveType asks for.
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(AccountManagerService$1.class, "$$robo$$android_accounts_AccountManagerService_1$onReceive", AccountManagerService$1.roboOnReceiveType(), AccountManagerService$1.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType roboOnReceiveType() {
        Class[] classArray = new Class[]{Context.class, Intent.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    private static Object initSite(AccountManagerService$1 instance) {
        // Slot 5 links the init site through bootstrapInit under the name initializing with no
        // body handle, then returns what its target yields for this instance.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(AccountManagerService$1.initBootstrapHandle(), MethodHandles.lookup(), "initializing", AccountManagerService$1.initType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Slot 6 caches bootstrapInit, whose type has three parameters because the init site
        // passes no body handle.
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", AccountManagerService$1.initBootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType initType() {
        Class[] classArray = new Class[]{AccountManagerService$1.class};
        return MethodType.methodType(Object.class, classArray);
    }

    // Lazily links and caches the call sites and handles used by the instrumented methods.
    private static final class Linkage {
        /**
         * Seven slots, indices 0 to 6 as used by the helpers above; a filled slot is never
         * replaced.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
        final Object value;
        /**
         * When error is non-null it wins in get and value is ignored.
         */
        final LinkageError error;

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static Linkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet stores only the first result for a slot; a racing thread's linkage is
            // dropped and it returns the stored one, so all callers share a single outcome.
            cells.compareAndSet(n, null, new Linkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure is thrown again on each access instead of retrying the lookup.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            // objectArray is (lookup, name, type, ...), so objectArray[2] is the expected
            // MethodType. A result that is not a CallSite, or whose target has another type,
            // raises an exception that is wrapped in BootstrapMethodError; Errors propagate
            // unchanged.
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as it is. Otherwise IllegalAccess, NoSuchMethod and
            // NoSuchField exceptions map to the matching errors and anything else to
            // IncompatibleClassChangeError; for example a NoSuchMethodException with no cause
            // gives a NoSuchMethodError whose cause is that exception.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        // Rethrows any throwable without the compiler requiring it to be declared.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is erased and checks nothing at run time. The RuntimeException return
            // type lets callers write throw Linkage.pass(t), though the method never returns
            // normally.
            throw (T)throwable;
        }
    }
}
