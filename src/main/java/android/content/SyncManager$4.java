/*
 * A broadcast receiver whose body, on any received intent, makes the enclosing SyncManager refresh
 * its running accounts and then schedule a sync for all users. Neither the constructor body nor
 * the onReceive body is called directly: each goes through a static helper that, on first use,
 * builds a CallSite with the Robolectric InvokeDynamicSupport bootstrap and then calls the site's
 * target with invokeExact. The nested Linkage class keeps seven slots shared by every instance.
 * Slots 0, 3 and 5 hold call sites for the constructor, onReceive and data setup, and slots 1, 2,
 * 4 and 6 hold the method handles used to build them. Each slot stores either the linked object or
 * the LinkageError raised while linking it, so a failed link is rethrown on every later call.
 */
package android.content;

import android.os.UserHandle;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implementing ShadowedObject means callers read the per-instance __robo_data__ through
 * $$robo$getData.
 */
public class SyncManager$4 extends BroadcastReceiver
    implements ShadowedObject
{

    private void __constructor__(SyncManager syncmanager)
    {
        $$robo$$android_content_SyncManager_4$__constructor__(syncmanager);
    }

    /**
     * $$robo$init runs before the linked constructor body, so __robo_data__ is set before this$0
     * is stored. What actually runs is whatever target the bootstrap put in the slot 0 call site.
     */
    public SyncManager$4(SyncManager syncmanager)
    {
        $$robo$init();
        invokeConstructor(this, syncmanager);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The context and intent are passed through unchanged to the call site in slot 3; the body
        // reached through the shown handle reads neither of them.
        invokeOnReceive(this, context, intent);
    }

    private void $$robo$$android_content_SyncManager_4$__constructor__(SyncManager syncmanager)
    {
        // this$0 is the only instance state the receive body reads.
        this$0 = syncmanager;
    }

    private final void $$robo$$android_content_SyncManager_4$onReceive(Context context, Intent intent)
    {
        // The accounts are refreshed first, so the sync request below is made only after
        // updateRunningAccounts has returned.
        this$0.updateRunningAccounts();
        // UserHandle.USER_ALL aims the request at every user; the other arguments are fixed null,
        // 0L and false values.
        this$0.scheduleSync(null, UserHandle.USER_ALL, null, null, 0L, false);
    }

    /**
     * Only sets up __robo_data__; this$0 stays null here.
     */
    public SyncManager$4()
    {
        $$robo$init();
    }

    @Override
    protected void $$robo$init()
    {
        // The null check keeps the first data object if $$robo$init is reached more than once for
        // the same instance.
        if (__robo_data__ == null)
            __robo_data__ = invokeInitializing(this);
    }

    @Override
    public Object $$robo$getData()
    {
        return __robo_data__;
    }

    private static void invokeConstructor(SyncManager$4 syncmanager$4, SyncManager syncmanager)
    {
        // A null slot means no thread has linked the constructor site yet; once the slot is
        // filled, linking is skipped on every later call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
            try
            {
                // The argument order is lookup, name, type, handle, so arguments[2] is
                // constructorType, which site compares against the returned target's type.
                linked = Linkage.keep(0, Linkage.site(bootstrap(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            }
            catch(LinkageError linkageerror)
            {
                // The error is cached instead of thrown, and linked.get() below rethrows it now
                // and on each later construction without linking again.
                linked = Linkage.keep(0, null, linkageerror);
            }
        // invokeExact needs the static argument types to equal constructorType exactly:
        // (SyncManager$4, SyncManager)void.
        try
        {
            ((CallSite)linked.get()).getTarget().invokeExact(syncmanager$4, syncmanager);
        }
        catch(Throwable throwable)
        {
            // Checked throwables from the body propagate as-is, not wrapped.
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrap()
    {
        // Slot 1 caches the handle to the static bootstrap method shared by the constructor and
        // onReceive sites.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
            try
            {
                // On failure, findStatic throws a ReflectiveOperationException, which is mapped to
                // the matching LinkageError below.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch(ReflectiveOperationException reflectiveoperationexception)
            {
                linked = Linkage.keep(1, null, Linkage.failure(reflectiveoperationexception));
            }
            catch(LinkageError linkageerror)
            {
                linked = Linkage.keep(1, null, linkageerror);
            }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType()
    {
        // This must match the four-value argument list that site passes (Lookup, String,
        // MethodType, MethodHandle) and the CallSite it returns.
        return MethodType.methodType(CallSite.class, new Class<?>[] {
            MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class
        });
    }

    private static MethodType constructorType()
    {
        // The instance is the leading parameter because the target handle takes its receiver as
        // its first argument.
        return MethodType.methodType(void.class, new Class<?>[] {
            SyncManager$4.class, SyncManager.class
        });
    }

    private static MethodHandle constructorHandle()
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
            try
            {
                // findSpecial with SyncManager$4 as the special caller gives a handle to this
                // exact private method with no virtual dispatch; its type becomes (SyncManager$4,
                // SyncManager)void, the same as constructorType, which lets site accept a target
                // built from it.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SyncManager$4.class, "$$robo$$android_content_SyncManager_4$__constructor__", MethodType.methodType(void.class, new Class<?>[] {
                    SyncManager.class
                }), SyncManager$4.class), null);
            }
            catch(ReflectiveOperationException reflectiveoperationexception)
            {
                linked = Linkage.keep(2, null, Linkage.failure(reflectiveoperationexception));
            }
            catch(LinkageError linkageerror)
            {
                linked = Linkage.keep(2, null, linkageerror);
            }
        return (MethodHandle)linked.get();
    }

    private static void invokeOnReceive(SyncManager$4 syncmanager$4, Context context, Intent intent)
    {
        // Slot 3 is this receiver's onReceive call site, linked at most once per class.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
            try
            {
                linked = Linkage.keep(3, Linkage.site(bootstrap(), MethodHandles.lookup(), "onReceive", onReceiveType(), onReceiveHandle()), null);
            }
            catch(LinkageError linkageerror)
            {
                linked = Linkage.keep(3, null, linkageerror);
            }
        try
        {
            ((CallSite)linked.get()).getTarget().invokeExact(syncmanager$4, context, intent);
        }
        catch(Throwable throwable)
        {
            // Whatever the body throws reaches the broadcast caller unchanged.
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType onReceiveType()
    {
        // The leading SyncManager$4 parameter carries the receiver object into the handle found in
        // slot 4.
        return MethodType.methodType(void.class, new Class<?>[] {
            SyncManager$4.class, Context.class, Intent.class
        });
    }

    private static MethodHandle onReceiveHandle()
    {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
            try
            {
                // The lookup type omits the receiver; findSpecial adds SyncManager$4 in front,
                // which yields onReceiveType.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SyncManager$4.class, "$$robo$$android_content_SyncManager_4$onReceive", MethodType.methodType(void.class, new Class<?>[] {
                    Context.class, Intent.class
                }), SyncManager$4.class), null);
            }
            catch(ReflectiveOperationException reflectiveoperationexception)
            {
                linked = Linkage.keep(4, null, Linkage.failure(reflectiveoperationexception));
            }
            catch(LinkageError linkageerror)
            {
                linked = Linkage.keep(4, null, linkageerror);
            }
        return (MethodHandle)linked.get();
    }

    private static Object invokeInitializing(SyncManager$4 syncmanager$4)
    {
        // Called from $$robo$init; its result becomes __robo_data__.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null)
            try
            {
                // bootstrapInit takes three values, so no target handle is passed here.
                linked = Linkage.keep(5, Linkage.site(bootstrapInit(), MethodHandles.lookup(), "initializing", initializingType()), null);
            }
            catch(LinkageError linkageerror)
            {
                linked = Linkage.keep(5, null, linkageerror);
            }
        try
        {
            // The cast to Object makes the call's type (SyncManager$4)Object, as invokeExact
            // requires for initializingType.
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(syncmanager$4);
        }
        catch(Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType initBootstrapType()
    {
        // One parameter fewer than bootstrapType: there is no MethodHandle.
        return MethodType.methodType(CallSite.class, new Class<?>[] {
            MethodHandles.Lookup.class, String.class, MethodType.class
        });
    }

    private static MethodType initializingType()
    {
        return MethodType.methodType(Object.class, new Class<?>[] {
            SyncManager$4.class
        });
    }

    private static MethodHandle bootstrapInit()
    {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null)
            try
            {
                // Slot 6 holds the setup bootstrap, separate from the slot 1 bootstrap.
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            }
            catch(ReflectiveOperationException reflectiveoperationexception)
            {
                linked = Linkage.keep(6, null, Linkage.failure(reflectiveoperationexception));
            }
            catch(LinkageError linkageerror)
            {
                linked = Linkage.keep(6, null, linkageerror);
            }
        return (MethodHandle)linked.get();
    }

    /**
     * Public and set once per instance by $$robo$init.
     */
    public Object __robo_data__;
    SyncManager this$0;

    // Caches each linked call site or method handle, or the error raised while linking it.
    private static final class Linkage
    {

        /**
         * Exactly one of value and error is used: get returns value only when error is null.
         */
        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs an entry only into an empty slot. If two threads link at once,
         * the later entry is dropped and both get back the stored one; for example, if thread A
         * stores a site and thread B then an error, both see A's site.
         */
        static Linkage keep(int cell, Object value, LinkageError error)
        {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throwing the stored error, not a new one, keeps the same instance across calls.
         */
        Object get()
        {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Calls the bootstrap with all arguments, then checks that the result is a CallSite and
         * that its target type equals arguments[2]. For example, a target typed
         * (SyncManager$4)void, when (SyncManager$4, SyncManager)void is expected, raises
         * WrongMethodTypeException, which the second catch wraps in BootstrapMethodError. Errors
         * pass through unwrapped.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            }
            catch(Error error)
            {
                throw error;
            }
            catch(Throwable throwable)
            {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch(Error error)
            {
                throw error;
            }
            catch(Throwable throwable)
            {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as-is. Otherwise
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself when there is none; so a bare NoSuchMethodException becomes a
         * NoSuchMethodError caused by that exception.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveoperationexception)
        {
            if (reflectiveoperationexception.getCause() instanceof LinkageError)
                return (LinkageError)reflectiveoperationexception.getCause();
            LinkageError linkageerror = new IncompatibleClassChangeError(reflectiveoperationexception.getMessage());
            if (reflectiveoperationexception instanceof IllegalAccessException)
                linkageerror = new IllegalAccessError(reflectiveoperationexception.getMessage());
            if (reflectiveoperationexception instanceof NoSuchMethodException)
                linkageerror = new NoSuchMethodError(reflectiveoperationexception.getMessage());
            if (reflectiveoperationexception instanceof NoSuchFieldException)
                linkageerror = new NoSuchFieldError(reflectiveoperationexception.getMessage());
            linkageerror.initCause(reflectiveoperationexception.getCause() == null ? reflectiveoperationexception : reflectiveoperationexception.getCause());
            return linkageerror;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T
        {
            // The cast to T is erased, so any throwable leaves unchecked. The RuntimeException
            // return type lets callers write throw Linkage.pass(...) as a statement that ends the
            // method.
            throw (T)throwable;
        }

        /**
         * Seven slots, indices 0 to 6, each tied to one fixed helper. They are static, so every
         * instance shares the same linked objects and errors.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
    }

}
