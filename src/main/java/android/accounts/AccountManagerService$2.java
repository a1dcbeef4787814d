/*
 * A broadcast receiver that passes every received Intent to onUserRemoved on the
 * AccountManagerService given to its constructor. The constructor and onReceive only forward to
 * static helpers, which link a CallSite once through InvokeDynamicSupport and invoke its target.
 * The $$robo$$ bodies that do the real work are handed to that linking as method handles. Every
 * constructor starts with $$robo$init to fill __robo_data__. The nested Linkage caches each linked
 * site, handle or linking error in a fixed slot, so repeated calls skip the lookup and share the
 * first stored result.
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

public class AccountManagerService$2 extends BroadcastReceiver implements ShadowedObject {
    /**
     * Remains null until $$robo$init stores the init site's result; a non-null value is kept by
     * $$robo$init.
     */
    public Object __robo_data__;
    /**
     * Assigned by the constructor body from its argument and read by the onReceive body.
     */
    AccountManagerService accountManagerService;

    /**
     * Constructor body, reached via the site linked in constructorSite; it only stores the service
     * reference.
     */
    private void $$robo$$android_accounts_AccountManagerService_2$__constructor__(AccountManagerService accountManagerService) {
        this.accountManagerService = accountManagerService;
    }

    /**
     * Body of onReceive, reached through onReceiveHandle; the Intent is passed on while the
     * Context is not read.
     */
    private final void $$robo$$android_accounts_AccountManagerService_2$onReceive(Context context, Intent intent) {
        this.accountManagerService.onUserRemoved(intent);
    }

    private void __constructor__(AccountManagerService accountManagerService) {
        $$robo$$android_accounts_AccountManagerService_2$__constructor__(accountManagerService);
    }

    public AccountManagerService$2(AccountManagerService accountManagerService) {
        // The init step precedes the linked constructor call, so instance data exists before the
        // site's target runs.
        $$robo$init();
        constructorSite(this, accountManagerService);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver is passed first, matching onReceiveType (AccountManagerService$2, Context,
        // Intent)void.
        onReceiveSite(this, context, intent);
    }

    public AccountManagerService$2() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Skips the init site once a value is present; a null result would cause the site to be
        // invoked again on the next call.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0 caches the CallSite named __constructor__, built from the bootstrap handle, the
     * lookup, constructorType and the body handle; a LinkageError while linking is stored and
     * rethrown on every later construction.
     */
    private static void constructorSite(AccountManagerService$2 instance, AccountManagerService accountManagerService) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(AccountManagerService$2.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", AccountManagerService$2.constructorType(), AccountManagerService$2.constructorHandle()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        // invokeExact demands an exact type match, (AccountManagerService$2,
        // AccountManagerService)void, already verified by Linkage.site; pass rethrows the target's
        // failures as they are.
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance, accountManagerService);
            return;
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 keeps the InvokeDynamicSupport.bootstrap handle for both the constructor and
        // onReceive sites; a failed lookup becomes a cached LinkageError through failure.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", AccountManagerService$2.bootstrapType()), null);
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
        // The four parameters match what site forwards: lookup, name, type and the body handle.
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType constructorType() {
        Class[] classArray = new Class[]{AccountManagerService$2.class, AccountManagerService.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    private static MethodHandle constructorHandle() {
        // Slot 2: findSpecial with this class as caller binds the private body without virtual
        // dispatch, prepending the receiver so the type becomes (AccountManagerService$2,
        // AccountManagerService)void, equal to constructorType.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(AccountManagerService$2.class, "$$robo$$android_accounts_AccountManagerService_2$__constructor__", AccountManagerService$2.roboConstructorType(), AccountManagerService$2.class), null);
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

    private static void onReceiveSite(AccountManagerService$2 instance, Context context, Intent intent) {
        // Mirrors constructorSite with slots 3 and 4; only the first broadcast pays for linking.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(AccountManagerService$2.bootstrapHandle(), MethodHandles.lookup(), "onReceive", AccountManagerService$2.onReceiveType(), AccountManagerService$2.onReceiveHandle()), null);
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
        Class[] classArray = new Class[]{AccountManagerService$2.class, Context.class, Intent.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    private static MethodHandle onReceiveHandle() {
        // Slot 4: prepending the receiver turns (Context, Intent)void into
        // (AccountManagerService$2, Context, Intent)void, as onReceiveType requires.
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(AccountManagerService$2.class, "$$robo$$android_accounts_AccountManagerService_2$onReceive", AccountManagerService$2.roboOnReceiveType(), AccountManagerService$2.class), null);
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

    private static Object initSite(AccountManagerService$2 instance) {
        // Slot 5 links the site named initializing through bootstrapInit with no body handle and
        // returns its target's result for this instance.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(AccountManagerService$2.initBootstrapHandle(), MethodHandles.lookup(), "initializing", AccountManagerService$2.initType()), null);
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
        // Slot 6 caches bootstrapInit; its three-parameter type reflects that the init site
        // supplies no body handle.
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", AccountManagerService$2.initBootstrapType()), null);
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
        Class[] classArray = new Class[]{AccountManagerService$2.class};
        return MethodType.methodType(Object.class, classArray);
    }

    // Lazily links and caches the call sites and handles used by the instrumented methods.
    private static final class Linkage {
        /**
         * Slots 0 to 6, one per linkage used above; once set, a slot keeps its value for the life
         * of the class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
        final Object value;
        /**
         * A non-null error takes precedence in get over value.
         */
        final LinkageError error;

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static Linkage keep(int n, Object object, LinkageError linkageError) {
            // Only the first compareAndSet for a slot succeeds; a losing thread discards its own
            // result and returns the stored one.
            cells.compareAndSet(n, null, new Linkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            // Failures are remembered: the same error is thrown on each access and the lookup is
            // never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            // objectArray[2] is the requested MethodType, because the arguments are (lookup, name,
            // type, ...). A non-CallSite result or a target of a different type fails and, like
            // any non-Error throwable, is wrapped in BootstrapMethodError.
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
            // A LinkageError cause is passed back directly. Otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException become the matching errors and other
            // exceptions IncompatibleClassChangeError; for example an IllegalAccessException
            // without a cause yields an IllegalAccessError caused by that exception.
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
            // The erased cast performs no check. Declaring a RuntimeException return lets callers
            // write throw Linkage.pass(t), yet the method always throws.
            throw (T)throwable;
        }
    }
}
