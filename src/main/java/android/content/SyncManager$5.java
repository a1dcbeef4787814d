/*
 * A broadcast receiver whose body tracks whether the enclosing SyncManager's data connection is
 * up. On each broadcast it stores a freshly read connection state. While connected it asks
 * SyncManager to check its alarms, and on a change from disconnected to connected it first clears
 * every sync backoff. The constructor and onReceive bodies are reached only through call sites
 * built once per class by the Robolectric InvokeDynamicSupport bootstrap. These sites and their
 * handles, or the LinkageError raised while building them, are kept in the seven static slots of
 * the nested Linkage class.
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

/**
 * Implementing ShadowedObject exposes the per-instance __robo_data__ through $$robo$getData.
 */
public class SyncManager$5 extends BroadcastReceiver
    implements ShadowedObject
{

    private void __constructor__(SyncManager syncmanager)
    {
        $$robo$$android_content_SyncManager_5$__constructor__(syncmanager);
    }

    /**
     * The order matters: __robo_data__ is set by $$robo$init before the linked body in slot 0
     * stores the outer SyncManager.
     */
    public SyncManager$5(SyncManager syncmanager)
    {
        $$robo$init();
        invokeConstructor(this, syncmanager);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Forwards to the slot 3 call site, whose target is fixed after the first broadcast.
        invokeOnReceive(this, context, intent);
    }

    private void $$robo$$android_content_SyncManager_5$__constructor__(SyncManager syncmanager)
    {
        // The receive body reads and writes SyncManager state only through this$0.
        this$0 = syncmanager;
    }

    private final void $$robo$$android_content_SyncManager_5$onReceive(Context context, Intent intent)
    {
        // The old value must be read before the next line overwrites it, since the transition test
        // depends on it.
        boolean wasConnected = this$0.mDataConnectionIsConnected;
        this$0.mDataConnectionIsConnected = this$0.readDataConnectionState();
        // Example trace: false then true clears backoffs and sends the check message; true then
        // true only sends the message; any state going to false only stores the flag.
        if (this$0.mDataConnectionIsConnected)
        {
            if (!wasConnected)
            {
                // The message is built only when verbose logging is on for this tag.
                if (Log.isLoggable("SyncManager", Log.VERBOSE))
                    Log.v("SyncManager", "Reconnection detected: clearing all backoffs");
                // Backoffs are cleared only on the change to connected; the sync queue is passed
                // to the storage engine for this.
                this$0.mSyncStorageEngine.clearAllBackoffs(this$0.mSyncQueue);
            }
            // Runs on every broadcast that finds the connection up, not just on reconnection.
            this$0.sendCheckAlarmsMessage();
        }
    }

    /**
     * Only sets up __robo_data__; this$0 stays null here.
     */
    public SyncManager$5()
    {
        $$robo$init();
    }

    @Override
    protected void $$robo$init()
    {
        // Later calls leave the existing data object in place.
        if (__robo_data__ == null)
            __robo_data__ = invokeInitializing(this);
    }

    @Override
    public Object $$robo$getData()
    {
        return __robo_data__;
    }

    private static void invokeConstructor(SyncManager$5 syncmanager$5, SyncManager syncmanager)
    {
        // Slot 0 caches the constructor call site after its first successful or failed link.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
            try
            {
                // The arguments are packed as lookup, name, expected type, target handle; the
                // expected type sits at index 2 for the check in site.
                linked = Linkage.keep(0, Linkage.site(bootstrap(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
            }
            catch(LinkageError linkageerror)
            {
                // Caching the failure means each later construction throws the same LinkageError
                // without retrying.
                linked = Linkage.keep(0, null, linkageerror);
            }
        // The cast-free call passes a SyncManager$5 and a SyncManager, so the call's type is
        // (SyncManager$5, SyncManager)void, matching the site's target.
        try
        {
            ((CallSite)linked.get()).getTarget().invokeExact(syncmanager$5, syncmanager);
        }
        catch(Throwable throwable)
        {
            // The body's throwables propagate without being wrapped.
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrap()
    {
        // Slot 1 is shared by the constructor and onReceive links, so the bootstrap is looked up
        // once.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
            try
            {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch(ReflectiveOperationException reflectiveoperationexception)
            {
                // A reflective lookup failure is turned into the matching LinkageError before
                // caching.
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
        // Must match the argument list given to site, which includes the target MethodHandle.
        return MethodType.methodType(CallSite.class, new Class<?>[] {
            MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class
        });
    }

    private static MethodType constructorType()
    {
        // The receiver is the leading parameter so the site target can take the instance
        // explicitly.
        return MethodType.methodType(void.class, new Class<?>[] {
            SyncManager$5.class, SyncManager.class
        });
    }

    private static MethodHandle constructorHandle()
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
            try
            {
                // findSpecial called from SyncManager$5 binds to this private method without
                // virtual dispatch; the resulting type is (SyncManager$5, SyncManager)void, which
                // equals constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SyncManager$5.class, "$$robo$$android_content_SyncManager_5$__constructor__", MethodType.methodType(void.class, new Class<?>[] {
                    SyncManager.class
                }), SyncManager$5.class), null);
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

    private static void invokeOnReceive(SyncManager$5 syncmanager$5, Context context, Intent intent)
    {
        // Slot 3 holds the onReceive call site; each broadcast after the first reuses it.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
            try
            {
                // onReceiveType at index 2 is what site checks the returned target against.
                linked = Linkage.keep(3, Linkage.site(bootstrap(), MethodHandles.lookup(), "onReceive", onReceiveType(), onReceiveHandle()), null);
            }
            catch(LinkageError linkageerror)
            {
                linked = Linkage.keep(3, null, linkageerror);
            }
        try
        {
            ((CallSite)linked.get()).getTarget().invokeExact(syncmanager$5, context, intent);
        }
        catch(Throwable throwable)
        {
            // Exceptions from the receive body reach the broadcast caller unchanged.
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType onReceiveType()
    {
        // The SyncManager$5 parameter comes first to carry the receiver into the handle in slot 4.
        return MethodType.methodType(void.class, new Class<?>[] {
            SyncManager$5.class, Context.class, Intent.class
        });
    }

    private static MethodHandle onReceiveHandle()
    {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
            try
            {
                // The looked-up type lists only Context and Intent; findSpecial adds SyncManager$5
                // in front to give onReceiveType.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SyncManager$5.class, "$$robo$$android_content_SyncManager_5$onReceive", MethodType.methodType(void.class, new Class<?>[] {
                    Context.class, Intent.class
                }), SyncManager$5.class), null);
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

    private static Object invokeInitializing(SyncManager$5 syncmanager$5)
    {
        // Slot 5 is linked on the first $$robo$init of any instance.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null)
            try
            {
                // The init bootstrap is given no direct handle. The expected type
                // initializingType is still arguments[2].
                linked = Linkage.keep(5, Linkage.site(bootstrapInit(), MethodHandles.lookup(), "initializing", initializingType()), null);
            }
            catch(LinkageError linkageerror)
            {
                linked = Linkage.keep(5, null, linkageerror);
            }
        try
        {
            // The Object cast gives the call the exact type (SyncManager$5)Object that
            // initializingType declares.
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(syncmanager$5);
        }
        catch(Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType initBootstrapType()
    {
        // Three parameters, without the MethodHandle, as bootstrapInit takes no target handle.
        return MethodType.methodType(CallSite.class, new Class<?>[] {
            MethodHandles.Lookup.class, String.class, MethodType.class
        });
    }

    private static MethodType initializingType()
    {
        // A single instance argument and an Object result, stored as __robo_data__.
        return MethodType.methodType(Object.class, new Class<?>[] {
            SyncManager$5.class
        });
    }

    private static MethodHandle bootstrapInit()
    {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null)
            try
            {
                // Slot 6 holds the data-setup bootstrap, looked up separately from the one in slot
                // 1.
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
     * Set at most once per instance, the first time $$robo$init finds it null.
     */
    public Object __robo_data__;
    SyncManager this$0;

    // Caches each linked call site or method handle, or the error raised while linking it.
    private static final class Linkage
    {

        /**
         * error is non-null only for a slot whose link failed; value is then null.
         */
        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * An entry is stored only if the slot is still empty; a racing thread's entry is dropped
         * and the one already stored is returned, so all threads share one result.
         */
        static Linkage keep(int cell, Object value, LinkageError error)
        {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure surfaces as the same error object each time.
         */
        Object get()
        {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Runs the bootstrap and requires a CallSite whose target type equals arguments[2]. A
         * wrong result type raises ClassCastException and a type mismatch raises
         * WrongMethodTypeException; both reach the Throwable catch and are wrapped in
         * BootstrapMethodError. Errors, including LinkageErrors from the bootstrap, pass through
         * unwrapped.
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
         * Maps a reflective failure to a LinkageError: a LinkageError cause is reused;
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * Error counterparts; anything else becomes IncompatibleClassChangeError. The cause is set
         * to the exception's own cause, or to the exception when the cause is null.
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
            // Generic erasure turns the cast into a no-op, so checked throwables escape without a
            // throws clause. Callers use throw with the RuntimeException return value to end their
            // method.
            throw (T)throwable;
        }

        /**
         * One slot per fixed helper, indices 0 to 6, shared by all instances of this receiver.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
    }

}
