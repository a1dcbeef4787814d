/*
 * Turns each remote-control binder callback into messages handed straight to the owning client's
 * event handler. Each public override forwards to a static link method, which resolves a CallSite
 * once through Robolectric's InvokeDynamicSupport bootstrap and then invokes that site's target.
 * The target handle passed to the bootstrap is the matching private $$robo$$ body. Every resolved
 * call site, method handle or linkage failure is stored in one slot of the static Linkage array,
 * and the first result stored in a slot is reused by all later calls and instances. The public
 * client constructor calls this() first, so $$robo$init fills __robo_data__ before the constructor
 * body assigns owner.
 */
package android.media;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * ShadowedObject access goes through $$robo$init and $$robo$getData, both backed by the
 * __robo_data__ field.
 */
public class RemoteControlClient$1 extends IRemoteControlClient.Stub implements ShadowedObject    {

    /**
     * Holds the object returned by the initializing call site; $$robo$init sets it once, and
     * $$robo$getData returns it.
     */
    public java.lang.Object __robo_data__;

    /**
     * The client whose mEventHandler receives every message below; it stays null until the client
     * constructor body has run.
     */
    RemoteControlClient owner;

    

    
    /**
     * Linked through slot 0 and constructorTarget, so it runs only after the no-arg constructor
     * has already set __robo_data__.
     */
    private void $$robo$$android_media_RemoteControlClient_1$__constructor__( RemoteControlClient client ) {
        owner = client;
    }

    /**
     * Message 5 carries artWidth as arg1, artHeight as arg2 and the boxed clientGeneration as obj;
     * infoFlags is never read. Handler.dispatchMessage handles each message on the calling thread
     * at once rather than queueing it.
     */
    private final void $$robo$$android_media_RemoteControlClient_1$onInformationRequested( int clientGeneration,int infoFlags,int artWidth,int artHeight )
    {
        // If the owner has no event handler, the request is dropped without any message being
        // sent.
        if (owner.mEventHandler != null) {
            // Removing queued code-5 messages first means only the fresh one dispatched next is
            // handled, not a stale queued copy as well.
            owner.mEventHandler.removeMessages(5);
            owner.mEventHandler.dispatchMessage(owner.mEventHandler.obtainMessage(5,
                    artWidth, artHeight, new Integer(clientGeneration)));
            // Codes 1 to 4 are cleared from the queue and then dispatched directly in the order 1,
            // 3, 2, 4, so any copies still queued are dropped.
            owner.mEventHandler.removeMessages(1);
            owner.mEventHandler.removeMessages(2);
            owner.mEventHandler.removeMessages(3);
            owner.mEventHandler.removeMessages(4);
            owner.mEventHandler.dispatchMessage(owner.mEventHandler.obtainMessage(1));
            owner.mEventHandler.dispatchMessage(owner.mEventHandler.obtainMessage(3));
            owner.mEventHandler.dispatchMessage(owner.mEventHandler.obtainMessage(2));
            owner.mEventHandler.dispatchMessage(owner.mEventHandler.obtainMessage(4));
        }
    }

    /**
     * Sends clientGeneration as arg1 and 0 as arg2 of message 6, after first discarding any queued
     * code-6 message.
     */
    private final void $$robo$$android_media_RemoteControlClient_1$setCurrentClientGenerationId( int clientGeneration )
    {
        if (owner.mEventHandler != null) {
            owner.mEventHandler.removeMessages(6);
            owner.mEventHandler.dispatchMessage(
                    owner.mEventHandler.obtainMessage(6, clientGeneration, 0));
        }
    }

    /**
     * Unlike the other callbacks, this one removes nothing from the queue; the display travels as
     * obj of message 7.
     */
    private final void $$robo$$android_media_RemoteControlClient_1$plugRemoteControlDisplay( IRemoteControlDisplay display )
    {
        if (owner.mEventHandler != null) {
            owner.mEventHandler.dispatchMessage(
                    owner.mEventHandler.obtainMessage(7, display));
        }
    }

    /**
     * Mirrors plugRemoteControlDisplay but uses message code 8.
     */
    private final void $$robo$$android_media_RemoteControlClient_1$unplugRemoteControlDisplay( IRemoteControlDisplay display )
    {
        if (owner.mEventHandler != null) {
            owner.mEventHandler.dispatchMessage(
                    owner.mEventHandler.obtainMessage(8, display));
        }
    }

    /**
     * Calls the body directly, without going through the slot 0 call site.
     */
    private void __constructor__( RemoteControlClient client ) {
        $$robo$$android_media_RemoteControlClient_1$__constructor__(client);
    }

    /**
     * this() runs $$robo$init first; linkConstructor then routes client through the slot 0 call
     * site to the private constructor body.
     */
    public RemoteControlClient$1 ( RemoteControlClient client ) { this(); linkConstructor(this,client); }

    /**
     * Like the three overrides after it, this passes its arguments unchanged to a link method, so
     * whatever target the bootstrap installed decides what runs.
     */
    @java.lang.Override
    public void onInformationRequested( int clientGeneration,int infoFlags,int artWidth,int artHeight ) { linkOnInformationRequested(this,clientGeneration,infoFlags,artWidth,artHeight); }

    @java.lang.Override
    public void setCurrentClientGenerationId( int clientGeneration ) { linkSetCurrentClientGenerationId(this,clientGeneration); }

    @java.lang.Override
    public void plugRemoteControlDisplay( IRemoteControlDisplay display ) { linkPlugRemoteControlDisplay(this,display); }

    @java.lang.Override
    public void unplugRemoteControlDisplay( IRemoteControlDisplay display ) { linkUnplugRemoteControlDisplay(this,display); }

    /**
     * Every construction path passes through here, because the client constructor begins with
     * this().
     */
    public RemoteControlClient$1 () {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps the first data object if $$robo$init is called again on the same
        // instance.
        if (__robo_data__ == null) __robo_data__ = linkInitializing(this);
    }

    @Override
    public java.lang.Object $$robo$getData() { return __robo_data__; }

    // Caches one linked call site or method handle (or its linkage failure) per slot.
    private static final class Linkage {

        /**
         * Slots are 0 constructor site, 1 bootstrap handle, 2 constructor target, 3 and 4
         * onInformationRequested, 5 and 6 setCurrentClientGenerationId, 7 and 8 plug, 9 and 10
         * unplug, 11 initializing site, 12 init bootstrap handle. The array is static, so all
         * instances share it.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);

        /**
         * In every call to keep shown here, exactly one of value and error is non-null.
         */
        final java.lang.Object value;

        final LinkageError error;

        Linkage ( java.lang.Object value,final LinkageError error ) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only succeeds on an empty slot, so the first writer wins. For example, two
         * threads that both find slot 3 empty both build a site, but each receives and uses the
         * one stored first.
         */
        static Linkage keep( int cell,java.lang.Object value,final LinkageError error ) {
            cells.compareAndSet(cell,null,new Linkage(value,error));
            return cells.get(cell);
        }

        java.lang.Object get() {
            // A cached failure rethrows the same LinkageError object on every later call, so a
            // failed lookup is never retried.
            if (error != null) throw error;
            return value;
        }

        /**
         * arguments holds the lookup, the name, the requested MethodType and any extra values. The
         * result must be a CallSite whose target type equals arguments[2]. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static java.lang.Object site( final MethodHandle bootstrap,java.lang.Object... arguments ) {
            try {
                final java.lang.Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)value).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error value) { throw value;
            } catch (Throwable value) { throw new BootstrapMethodError(value);
            }
        }

        /**
         * The bootstrap must take at least two parameters with a Lookup first. Its result goes
         * through an identity handle for the class in arguments[2], and invoke converts it to that
         * class. A mismatch raises ClassCastException, which ends up wrapped in
         * BootstrapMethodError.
         */
        static java.lang.Object constant( final MethodHandle bootstrap,java.lang.Object... arguments ) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error value) { throw value;
            } catch (Throwable value) { throw new BootstrapMethodError(value);
            }
        }

        /**
         * A LinkageError cause is returned unchanged. Otherwise the default is
         * IncompatibleClassChangeError, replaced for access, method and field lookups; for
         * example, NoSuchMethodException "m" becomes NoSuchMethodError "m" with the exception as
         * its cause.
         */
        static LinkageError failure( final ReflectiveOperationException thrown ) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError)thrown.getCause();
            LinkageError value = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) value = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) value = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) value = new NoSuchFieldError(thrown.getMessage());
            value.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return value;
        }

        /**
         * The unchecked cast to T lets any throwable, checked ones included, be rethrown without a
         * throws clause. The RuntimeException return type only lets callers write throw pass(...);
         * the method never returns normally.
         */
        static <T extends java.lang.Throwable> RuntimeException pass( final java.lang.Throwable thrown ) throws T {
            throw (T)thrown;
        }
    }

    /**
     * Only LinkageError is cached. A cached failure thrown by bootstrapHandle or constructorTarget
     * while the arguments are evaluated also lands in slot 0. Any other Error propagates and
     * leaves the slot empty, so a later call tries again.
     */
    private static void linkConstructor( final RemoteControlClient$1 instance,final RemoteControlClient client ) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) try {
            linked = Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorTarget()),null);
        } catch (LinkageError value) { linked = Linkage.keep(0,null,value);
        }
        // invokeExact needs the static types (RemoteControlClient$1, RemoteControlClient)void,
        // which site already checked against the target.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance,client);
        } catch (Throwable value) { throw Linkage.pass(value);
        }
    }

    /**
     * Slots 0, 3, 5, 7 and 9 all share this one cached handle to InvokeDynamicSupport.bootstrap.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) try {
            linked = Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()),null);
        } catch (ReflectiveOperationException value) { linked = Linkage.keep(1,null,Linkage.failure(value));
        } catch (LinkageError value) { linked = Linkage.keep(1,null,value);
        }
        return (MethodHandle)linked.get();
    }

    /**
     * The fourth parameter receives the target MethodHandle that each link method passes as its
     * extra argument.
     */
    private static MethodType bootstrapType() {
        final Class[] parameters = { MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class };
        return MethodType.methodType(CallSite.class,(Class<?>[])parameters);
    }

    /**
     * The receiver comes first because the findSpecial target handle takes the instance as its
     * leading parameter.
     */
    private static MethodType constructorType() {
        final Class[] parameters = { RemoteControlClient$1.class,RemoteControlClient.class };
        return MethodType.methodType(void.class,(Class<?>[])parameters);
    }

    /**
     * findSpecial with this class as caller binds non-virtually to the private body and prepends
     * the receiver to constructorSpecialType, giving exactly constructorType.
     */
    private static MethodHandle constructorTarget() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) try {
            linked = Linkage.keep(2,MethodHandles.lookup().findSpecial(RemoteControlClient$1.class,"$$robo$$android_media_RemoteControlClient_1$__constructor__",constructorSpecialType(),RemoteControlClient$1.class),null);
        } catch (ReflectiveOperationException value) { linked = Linkage.keep(2,null,Linkage.failure(value));
        } catch (LinkageError value) { linked = Linkage.keep(2,null,value);
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType constructorSpecialType() {
        final Class[] parameters = { RemoteControlClient.class };
        return MethodType.methodType(void.class,(Class<?>[])parameters);
    }

    /**
     * Follows linkConstructor's pattern, using slot 3 for the site and slot 4 for its target.
     */
    private static void linkOnInformationRequested( final RemoteControlClient$1 instance,final int clientGeneration,final int infoFlags,final int artWidth,final int artHeight ) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) try {
            linked = Linkage.keep(3,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"onInformationRequested",onInformationRequestedType(),onInformationRequestedTarget()),null);
        } catch (LinkageError value) { linked = Linkage.keep(3,null,value);
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance,clientGeneration,infoFlags,artWidth,artHeight);
        } catch (Throwable value) { throw Linkage.pass(value);
        }
    }

    /**
     * Receiver plus four ints must match both the invokeExact call below and the target handle's
     * type.
     */
    private static MethodType onInformationRequestedType() {
        final Class[] parameters = { RemoteControlClient$1.class,int.class,int.class,int.class,int.class };
        return MethodType.methodType(void.class,(Class<?>[])parameters);
    }

    /**
     * The handle's type is informationRequestedSpecialType with RemoteControlClient$1 prepended.
     */
    private static MethodHandle onInformationRequestedTarget() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) try {
            linked = Linkage.keep(4,MethodHandles.lookup().findSpecial(RemoteControlClient$1.class,"$$robo$$android_media_RemoteControlClient_1$onInformationRequested",informationRequestedSpecialType(),RemoteControlClient$1.class),null);
        } catch (ReflectiveOperationException value) { linked = Linkage.keep(4,null,Linkage.failure(value));
        } catch (LinkageError value) { linked = Linkage.keep(4,null,value);
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType informationRequestedSpecialType() {
        final Class[] parameters = { int.class,int.class,int.class,int.class };
        return MethodType.methodType(void.class,(Class<?>[])parameters);
    }

    /**
     * Uses slot 5 for the site and slot 6 for the target.
     */
    private static void linkSetCurrentClientGenerationId( final RemoteControlClient$1 instance,final int clientGeneration ) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) try {
            linked = Linkage.keep(5,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"setCurrentClientGenerationId",setCurrentClientGenerationIdType(),setCurrentClientGenerationIdTarget()),null);
        } catch (LinkageError value) { linked = Linkage.keep(5,null,value);
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance,clientGeneration);
        } catch (Throwable value) { throw Linkage.pass(value);
        }
    }

    private static MethodType setCurrentClientGenerationIdType() {
        final Class[] parameters = { RemoteControlClient$1.class,int.class };
        return MethodType.methodType(void.class,(Class<?>[])parameters);
    }

    /**
     * Resolves the private body once and caches it, or caches the lookup failure.
     */
    private static MethodHandle setCurrentClientGenerationIdTarget() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) try {
            linked = Linkage.keep(6,MethodHandles.lookup().findSpecial(RemoteControlClient$1.class,"$$robo$$android_media_RemoteControlClient_1$setCurrentClientGenerationId",setCurrentClientGenerationIdSpecialType(),RemoteControlClient$1.class),null);
        } catch (ReflectiveOperationException value) { linked = Linkage.keep(6,null,Linkage.failure(value));
        } catch (LinkageError value) { linked = Linkage.keep(6,null,value);
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType setCurrentClientGenerationIdSpecialType() {
        final Class[] parameters = { int.class };
        return MethodType.methodType(void.class,(Class<?>[])parameters);
    }

    /**
     * Uses slot 7; displayType is shared with the unplug site because both take the same
     * arguments.
     */
    private static void linkPlugRemoteControlDisplay( final RemoteControlClient$1 instance,final IRemoteControlDisplay display ) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) try {
            linked = Linkage.keep(7,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"plugRemoteControlDisplay",displayType(),plugTarget()),null);
        } catch (LinkageError value) { linked = Linkage.keep(7,null,value);
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance,display);
        } catch (Throwable value) { throw Linkage.pass(value);
        }
    }

    private static MethodType displayType() {
        final Class[] parameters = { RemoteControlClient$1.class,IRemoteControlDisplay.class };
        return MethodType.methodType(void.class,(Class<?>[])parameters);
    }

    /**
     * displaySpecialType is shared with unplugTarget; only the body name differs.
     */
    private static MethodHandle plugTarget() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) try {
            linked = Linkage.keep(8,MethodHandles.lookup().findSpecial(RemoteControlClient$1.class,"$$robo$$android_media_RemoteControlClient_1$plugRemoteControlDisplay",displaySpecialType(),RemoteControlClient$1.class),null);
        } catch (ReflectiveOperationException value) { linked = Linkage.keep(8,null,Linkage.failure(value));
        } catch (LinkageError value) { linked = Linkage.keep(8,null,value);
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType displaySpecialType() {
        final Class[] parameters = { IRemoteControlDisplay.class };
        return MethodType.methodType(void.class,(Class<?>[])parameters);
    }

    /**
     * Uses slot 9 for the site and slot 10 for its target, reusing displayType.
     */
    private static void linkUnplugRemoteControlDisplay( final RemoteControlClient$1 instance,final IRemoteControlDisplay display ) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) try {
            linked = Linkage.keep(9,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"unplugRemoteControlDisplay",displayType(),unplugTarget()),null);
        } catch (LinkageError value) { linked = Linkage.keep(9,null,value);
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance,display);
        } catch (Throwable value) { throw Linkage.pass(value);
        }
    }

    /**
     * Caches the unplug body handle, or its lookup failure, in slot 10.
     */
    private static MethodHandle unplugTarget() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) try {
            linked = Linkage.keep(10,MethodHandles.lookup().findSpecial(RemoteControlClient$1.class,"$$robo$$android_media_RemoteControlClient_1$unplugRemoteControlDisplay",displaySpecialType(),RemoteControlClient$1.class),null);
        } catch (ReflectiveOperationException value) { linked = Linkage.keep(10,null,Linkage.failure(value));
        } catch (LinkageError value) { linked = Linkage.keep(10,null,value);
        }
        return (MethodHandle)linked.get();
    }

    /**
     * The site comes from the three-parameter bootstrapInit and gets no target handle; slot 11
     * caches it.
     */
    private static java.lang.Object linkInitializing( final RemoteControlClient$1 instance ) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) try {
            linked = Linkage.keep(11,Linkage.site(initBootstrapHandle(),MethodHandles.lookup(),"initializing",initializingType()),null);
        } catch (LinkageError value) { linked = Linkage.keep(11,null,value);
        }
        try {
            // The cast makes the static return type Object so that invokeExact matches
            // initializingType.
            return (java.lang.Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable value) { throw Linkage.pass(value);
        }
    }

    /**
     * This is a separate slot from bootstrapHandle because bootstrapInit has a different
     * signature.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) try {
            linked = Linkage.keep(12,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",initBootstrapType()),null);
        } catch (ReflectiveOperationException value) { linked = Linkage.keep(12,null,Linkage.failure(value));
        } catch (LinkageError value) { linked = Linkage.keep(12,null,value);
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Unlike bootstrapType, there is no trailing MethodHandle parameter.
     */
    private static MethodType initBootstrapType() {
        final Class[] parameters = { MethodHandles.Lookup.class,String.class,MethodType.class };
        return MethodType.methodType(CallSite.class,(Class<?>[])parameters);
    }

    /**
     * Takes the instance and returns the object stored in __robo_data__.
     */
    private static MethodType initializingType() {
        final Class[] parameters = { RemoteControlClient$1.class };
        return MethodType.methodType(java.lang.Object.class,(Class<?>[])parameters);
    }
}
