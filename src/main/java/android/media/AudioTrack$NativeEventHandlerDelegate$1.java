/*
 * Delivers native playback-position events to an AudioTrack's listener. Message code 3 calls
 * onMarkerReached, code 4 calls onPeriodicNotification, and any other code is logged. The public
 * constructor and handleMessage do not run their bodies directly: each goes through a call site
 * built by InvokeDynamicSupport.bootstrap, which receives a handle to the matching private
 * $$robo$$ body method, and the site's target is invoked with exact types. Per-instance data from
 * InvokeDynamicSupport.bootstrapInit is stored in __robo_data__ during construction. Linked sites,
 * handles and linkage errors are cached in static Linkage$ cells shared by all instances, so each
 * is linked only on first use.
 */
package android.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AudioTrack$NativeEventHandlerDelegate$1 extends Handler implements ShadowedObject
{
    /**
     * Set once by $$robo$init from the "initializing" call site and handed out unchanged by
     * $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Only written by the constructor body; handleMessage reads the track through
     * delegate.mAudioTrack instead.
     */
    AudioTrack track;
    AudioTrack.NativeEventHandlerDelegate delegate;

    /**
     * Reached through the constructor call site, using the handle kept in cell 2; the looper is
     * not stored here because super(looper) has already received it.
     */
    private void $$robo$$android_media_AudioTrack_NativeEventHandlerDelegate_1$__constructor__(AudioTrack.NativeEventHandlerDelegate delegate, Looper looper, AudioTrack track) {
        this.delegate = delegate;
        this.track = track;
    }

    private final void $$robo$$android_media_AudioTrack_NativeEventHandlerDelegate_1$handleMessage(Message msg) {
        // Returns before taking the lock, so with no track set, codes 3 and 4 call no listener and
        // unknown codes are not logged.
        if (delegate.mAudioTrack == null) {
            return;
        }
        AudioTrack.OnPlaybackPositionUpdateListener listener = null;
        // The listener is copied under the lock and called after it is released, so callbacks
        // never run while the lock is held; a listener changed after the copy affects only later
        // messages.
        synchronized (delegate.this$0.mPositionListenerLock) {
            listener = delegate.mAudioTrack.mPositionListener;
        }

        switch(msg.what) {
        // With a null listener, a code 3 or 4 message is dropped without any log.
        case 3:
            if (listener != null) {
                listener.onMarkerReached(delegate.mAudioTrack);
            }
            break;
        case 4:
            if (listener != null) {
                listener.onPeriodicNotification(delegate.mAudioTrack);
            }
            break;
        default:
            Log.e("AudioTrack-Java", "[ android.media.AudioTrack.NativeEventHandler ] " +
                    "Unknown event type: " + msg.what);
            break;
        }
    }

    private void __constructor__(AudioTrack.NativeEventHandlerDelegate delegate, Looper looper, AudioTrack track) {
        $$robo$$android_media_AudioTrack_NativeEventHandlerDelegate_1$__constructor__(delegate, looper, track);
    }

    public AudioTrack$NativeEventHandlerDelegate$1(AudioTrack.NativeEventHandlerDelegate delegate, Looper looper, AudioTrack track) {
        // super(looper) must come first, and $$robo$init runs before the constructor site so the
        // instance data exists before the body runs.
        super(looper);
        $$robo$init();
        invokeConstructor(this, delegate, looper, track);
    }

    @Override
    public void handleMessage(Message message) {
        // Every message is routed through the call site in cell 3.
        invokeHandleMessage(this, message);
    }

    /**
     * Sets up only the instance data; delegate and track stay null.
     */
    public AudioTrack$NativeEventHandlerDelegate$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check makes repeated calls harmless, so the data is created once even though
        // both constructors call this.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Dispatches the constructor through the Robolectric bootstrap, linking the call site once.
    private static void invokeConstructor(AudioTrack$NativeEventHandlerDelegate$1 self, AudioTrack.NativeEventHandlerDelegate delegate,
            Looper looper, AudioTrack track) {
        // Cell 0 holds the constructor site; when two threads both find it empty, both link, and
        // keep returns whichever entry was stored first.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives lookup, name, type and body handle; site then checks that
                // the target's type equals constructorType.
                linked = Linkage$.keep(0,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()),
                        null);
            } catch (LinkageError error) {
                // The error is cached, so every later construction rethrows the same error without
                // trying to link again.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, delegate, looper, track);
        } catch (Throwable thrown) {
            // Checked throwables from invokeExact leave this method unchanged rather than wrapped.
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                // A ReflectiveOperationException is mapped to a LinkageError by failure, so
                // callers see only errors.
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches a bootstrap taking (Lookup, String, MethodType, MethodHandle) and returning a
        // CallSite.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        // The receiver is the first parameter here because the site target takes self explicitly;
        // constructorBodyType leaves it out because findSpecial adds it, making the two types
        // equal.
        Class<?>[] parameters = {AudioTrack$NativeEventHandlerDelegate$1.class,
                AudioTrack.NativeEventHandlerDelegate.class, Looper.class, AudioTrack.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller gives a non-virtual handle to the private
                // body, of type (self, delegate, looper, track) to void.
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(AudioTrack$NativeEventHandlerDelegate$1.class,
                        "$$robo$$android_media_AudioTrack_NativeEventHandlerDelegate_1$__constructor__", constructorBodyType(),
                        AudioTrack$NativeEventHandlerDelegate$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorBodyType() {
        Class<?>[] parameters = {AudioTrack.NativeEventHandlerDelegate.class, Looper.class, AudioTrack.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void invokeHandleMessage(AudioTrack$NativeEventHandlerDelegate$1 self, Message message) {
        // Same pattern as invokeConstructor, using cell 3 for the site and cell 4 for the body
        // handle.
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "handleMessage", handleMessageType(), handleMessageHandle()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, message);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType handleMessageType() {
        Class<?>[] parameters = {AudioTrack$NativeEventHandlerDelegate$1.class, Message.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handleMessageHandle() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(AudioTrack$NativeEventHandlerDelegate$1.class,
                        "$$robo$$android_media_AudioTrack_NativeEventHandlerDelegate_1$handleMessage", handleMessageBodyType(),
                        AudioTrack$NativeEventHandlerDelegate$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType handleMessageBodyType() {
        Class<?>[] parameters = {Message.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object invokeInitializing(AudioTrack$NativeEventHandlerDelegate$1 self) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                // Unlike the other sites, this one uses the three-argument bootstrapInit and is
                // given no body handle.
                linked = Linkage$.keep(5, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            // The cast makes the return type Object, matching initType for invokeExact.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = {AudioTrack$NativeEventHandlerDelegate$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Holds each lazily linked value or its linkage error, one cell per site or handle.
    private static final class Linkage$ {
        /**
         * Cells: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
         * handleMessage site, 4 its body handle, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // Only an empty cell is filled; the entry returned may have been stored by another
            // thread, and callers use that one.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached failure is thrown again on each use, so a bad link fails the same way
                // every time.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // invokeWithArguments spreads the array into the bootstrap's parameters;
                // arguments[2] is the expected MethodType that the check below compares against.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors, including the two thrown just above, pass through; any other throwable
                // is wrapped in BootstrapMethodError.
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
            // A LinkageError cause is returned as is; otherwise IllegalAccessException maps to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError, and anything else to IncompatibleClassChangeError.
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
            // The new error's cause is the exception's own cause when present, else the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings({"unchecked"})
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so any throwable, checked or not, is thrown here; the
            // RuntimeException return type lets callers write throw Linkage$.pass(t) so their
            // method visibly ends.
            throw (T) thrown;
        }
    }
}
