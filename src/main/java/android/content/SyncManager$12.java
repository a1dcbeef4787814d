/*
 * Sorts SyncManager.AccountSyncStats so accounts with more syncs come first, with ties going to
 * the longer elapsed time. Neither the one-argument constructor nor compare calls its body
 * directly. Each invokes a CallSite from InvokeDynamicSupport's bootstrap, which is given a handle
 * to the private body method. The static array Linkage.cells has seven slots and is shared by
 * every instance; it keeps each linked site, handle or linking error, so linking happens once per
 * slot and a failure recurs as the same error. Both constructors call $$robo$init first, filling
 * __robo_data__ from a separate "initializing" site.
 */
package android.content;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SyncManager$12
        implements Comparator<SyncManager.AccountSyncStats>,
        ShadowedObject
{

    /**
     * Assigned only by the one-argument constructor's body; the no-argument constructor leaves it
     * null.
     */
    SyncManager syncManager;
    /**
     * Holds what the "initializing" site returns; $$robo$init assigns it only while null, so later
     * calls keep the first value.
     */
    public java.lang.Object __robo_data__;

    /**
     * Runs only via the constructor call site; findSpecial prepends the receiver to
     * (SyncManager)void, producing the (SyncManager$12, SyncManager)void that constructorType and
     * Linkage.site require.
     */
    private void $$robo$$android_content_SyncManager_12$__constructor__(SyncManager manager)
    {
        this.syncManager = manager;
    }

    // Orders by sync count, then by elapsed time, both descending.
    private final int $$robo$$android_content_SyncManager_12$compare(SyncManager.AccountSyncStats lhs, SyncManager.AccountSyncStats rhs)
    {
        // Swapped arguments put larger counts first: lhs.times 2 and rhs.times 7 give
        // Integer.compare(7, 2) = 1, so rhs sorts ahead; Integer.compare cannot overflow the way a
        // subtraction might.
        int result = Integer.compare(rhs.times, lhs.times);
        if (result == 0)
        {
            // Only for equal counts: lhs.elapsedTime 900 and rhs.elapsedTime 400 give
            // Long.compare(400, 900) = -1, so lhs sorts ahead; full ties return 0.
            result = Long.compare(rhs.elapsedTime, lhs.elapsedTime);
        }
        return result;
    }

    private void __constructor__(SyncManager manager)
    {
        $$robo$$android_content_SyncManager_12$__constructor__(manager);
    }

    public SyncManager$12(SyncManager manager)
    {
        // Called before the constructor site, so __robo_data__ is set by the time the body is
        // dispatched.
        $$robo$init();
        linkConstructor(this, manager);
    }

    @Override
    public int compare(SyncManager.AccountSyncStats lhs, SyncManager.AccountSyncStats rhs)
    {
        // The value returned is decided by the target the bootstrap put on the compare site.
        return linkCompare(this, lhs, rhs);
    }

    public SyncManager$12()
    {
        // Sets up the data only; no body runs and syncManager stays null.
        $$robo$init();
    }

    protected void $$robo$init()
    {
        if (this.__robo_data__ == null)
            this.__robo_data__ = linkInit(this);
    }

    public java.lang.Object $$robo$getData()
    {
        return this.__robo_data__;
    }

    private static void linkConstructor(SyncManager$12 self, SyncManager manager)
    {
        // Slot 0 stores the constructor site; while it is null the first caller links it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
            try
            {
                // Bootstrap arguments follow bootstrapType: lookup, name, site type, then the body
                // handle.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            }
            catch (LinkageError error)
            {
                // The error is stored as well, so later constructions fail the same way without
                // linking again.
                linked = Linkage.keep(0, null, error);
            }
        try
        {
            // get throws any stored error; invokeExact requires the exact constructorType
            // signature, so the declared types of self and manager matter.
            CallSite callSite = (CallSite)linked.get();
            callSite.getTarget().invokeExact(self, manager);
        }
        catch (Throwable thrown)
        {
            // Rethrows the target's throwable unchanged, checked or not.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
            try
            {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException exception)
            {
                linked = Linkage.keep(1, null, Linkage.failure(exception));
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(1, null, error);
            }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType()
    {
        // Standard invokedynamic bootstrap parameters with one added MethodHandle for the body.
        Class<?>[] parameters = new Class<?>[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType()
    {
        Class<?> returnType = Void.TYPE;
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = SyncManager$12.class;
        parameters[1] = SyncManager.class;
        return MethodType.methodType(returnType, parameters);
    }

    private static MethodHandle constructorHandle()
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
            try
            {
                // The lookup made in this class has the private access findSpecial needs to bind
                // the private constructor body.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SyncManager$12.class, "$$robo$$android_content_SyncManager_12$__constructor__", constructorBodyType(), SyncManager$12.class), null);
            }
            catch (ReflectiveOperationException exception)
            {
                linked = Linkage.keep(2, null, Linkage.failure(exception));
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(2, null, error);
            }
        return (MethodHandle)linked.get();
    }

    private static MethodType constructorBodyType()
    {
        Class<?> returnType = Void.TYPE;
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = SyncManager.class;
        return MethodType.methodType(returnType, parameters);
    }

    private static int linkCompare(SyncManager$12 self, SyncManager.AccountSyncStats lhs, SyncManager.AccountSyncStats rhs)
    {
        // Slot 3 stores the compare site, linked on the first compare.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
            try
            {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "compare", compareSiteType(), compareHandle()), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(3, null, error);
            }
        try
        {
            CallSite callSite = (CallSite)linked.get();
            // invokeExact checks the return type too, so the (int) cast must agree with
            // compareSiteType or WrongMethodTypeException is thrown.
            int result = (int)callSite.getTarget().invokeExact(self, lhs, rhs);
            return result;
        }
        catch (Throwable thrown)
        {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType compareSiteType()
    {
        Class<?> returnType = Integer.TYPE;
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = SyncManager$12.class;
        parameters[1] = SyncManager.AccountSyncStats.class;
        parameters[2] = SyncManager.AccountSyncStats.class;
        return MethodType.methodType(returnType, parameters);
    }

    private static MethodHandle compareHandle()
    {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
            try
            {
                // Slot 4 stores the compare body handle that the bootstrap receives as its last
                // argument.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SyncManager$12.class, "$$robo$$android_content_SyncManager_12$compare", compareType(), SyncManager$12.class), null);
            }
            catch (ReflectiveOperationException exception)
            {
                linked = Linkage.keep(4, null, Linkage.failure(exception));
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(4, null, error);
            }
        return (MethodHandle)linked.get();
    }

    private static MethodType compareType()
    {
        Class<?> returnType = Integer.TYPE;
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = SyncManager.AccountSyncStats.class;
        parameters[1] = SyncManager.AccountSyncStats.class;
        return MethodType.methodType(returnType, parameters);
    }

    private static java.lang.Object linkInit(SyncManager$12 self)
    {
        // Slot 5 stores the data-producing site, reused by $$robo$init on every new instance.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null)
            try
            {
                // No body handle is passed here, in line with the three-parameter
                // initBootstrapType.
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(5, null, error);
            }
        try
        {
            CallSite callSite = (CallSite)linked.get();
            // The Object cast keeps the return type exactly as in initType, as invokeExact
            // demands.
            java.lang.Object data = (java.lang.Object)callSite.getTarget().invokeExact(self);
            return data;
        }
        catch (Throwable thrown)
        {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle()
    {
        // Kept apart from slot 1 since bootstrapInit takes no MethodHandle parameter.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null)
            try
            {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            }
            catch (ReflectiveOperationException exception)
            {
                linked = Linkage.keep(6, null, Linkage.failure(exception));
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(6, null, error);
            }
        return (MethodHandle)linked.get();
    }

    private static MethodType initBootstrapType()
    {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType()
    {
        Class<?> returnType = java.lang.Object.class;
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = SyncManager$12.class;
        return MethodType.methodType(returnType, parameters);
    }

    // Caches each linked call site or handle, or the error that linking it raised.
    private static final class Linkage
    {
        /**
         * Slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 compare site, 4 compare
         * body, 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        /**
         * Callers always set exactly one of value and error, the other null.
         */
        final java.lang.Object value;
        final LinkageError error;

        Linkage(java.lang.Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, java.lang.Object value, LinkageError error)
        {
            // compareAndSet lets only the first store into an empty slot succeed; a losing thread
            // reads back the winner's entry, so every thread sees one result per slot.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        java.lang.Object get()
        {
            // Stored failures are rethrown on each use.
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... arguments)
        {
            try
            {
                java.lang.Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                // arguments[2] holds the requested MethodType; a mismatching target would break
                // the later invokeExact, so it is refused while linking.
                if (!((CallSite)made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            }
            catch (Error error)
            {
                // Errors are rethrown as they are; other throwables are wrapped in
                // BootstrapMethodError, a LinkageError subtype, so callers need catch only
                // LinkageError.
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... arguments)
        {
            java.lang.Object result;
            try
            {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();
                result = MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
            return result;
        }

        static LinkageError failure(ReflectiveOperationException exception)
        {
            // An existing LinkageError cause is handed back unchanged.
            if (exception.getCause() instanceof LinkageError)
                return (LinkageError)exception.getCause();
            // Starts from IncompatibleClassChangeError and narrows by exception kind, e.g.
            // IllegalAccessException becomes IllegalAccessError carrying the same message.
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException)
                error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException)
                error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException)
                error = new NoSuchFieldError(exception.getMessage());
            // Chains the exception's own cause if it has one, else the exception.
            error.initCause((exception.getCause() == null) ? exception : exception.getCause());
            return error;
        }

        // Rethrows any throwable without the caller having to declare it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown)
                throws T
        {
            // Erasure makes the cast a no-op at run time, so any throwable escapes as is; the
            // declared return type just allows throw pass(...) at call sites.
            throw (T)thrown;
        }
    }
}
