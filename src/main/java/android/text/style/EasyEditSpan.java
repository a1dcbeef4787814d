/*
 * Defines a parcelable text span whose public methods don't run their bodies directly but forward
 * to lazily linked call sites. Each call* helper reads its slot in the shared Linkage.cells array.
 * On first use it asks a Robolectric InvokeDynamicSupport bootstrap method for a CallSite, handing
 * it a special handle to the matching private $$robo$$ body; later calls reuse the stored site.
 * Linking failures are stored in the same slot and rethrown on every later call. Construction
 * first fills __robo_data__ through a separate initializing site and only then dispatches the
 * constructor site.
 */
package android.text.style;

import android.os.Parcel;
import android.text.ParcelableSpan;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class EasyEditSpan implements ParcelableSpan, ShadowedObject {

    /**
     * Holds the object returned by the initializing call site; $$robo$init sets it at most once
     * and $$robo$getData hands it out unchanged.
     */
    public java.lang.Object __robo_data__;

    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    public EasyEditSpan() {
        // Runs before callConstructor so that __robo_data__ is already filled when the constructor
        // call site is invoked.
        $$robo$init();

        callConstructor(this);
    }

    @Override
    public int describeContents() {
        return callDescribeContents(this);
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        callWriteToParcel(this, parcel, flags);
    }

    @Override
    public int getSpanTypeId() {
        return callGetSpanTypeId(this);
    }
    protected void $$robo$init() {
        // The null check keeps a second call from replacing data that an earlier call already
        // stored.
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    private void __constructor__() {
        $$robo$$android_text_style_EasyEditSpan$__constructor__();
    }

    private static void callConstructor(android.text.style.EasyEditSpan robo$receiver) {
        // Slot 0 holds the constructor call site; a null slot means no thread has linked it yet.
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                // The bootstrap receives the caller lookup, the name, the site type
                // (EasyEditSpan)void and the handle to the empty private body. keep stores the
                // result only if the slot is still empty, so racing threads all end up using
                // whichever site was stored first.
                link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                        constructorSiteType(), constructorHandle()), null);
            } catch (LinkageError err) {
                // A linking failure is cached like a success, so every later construction rethrows
                // this same error without retrying.
                link = Linkage.keep(0, null, err);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(robo$receiver);
        } catch (Throwable __robo_throwable) {
            // pass rethrows checked and unchecked throwables unchanged; the throw keyword only
            // satisfies Java's flow rules.
            throw Linkage.pass(__robo_throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage link = Linkage.cells.get(1);
        if (link == null) {
            try {
                // Resolves the shared bootstrap entry point once into slot 1; all four method
                // sites reuse it.
                link = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                // failure turns the reflective exception into the matching LinkageError subtype
                // for the missing or inaccessible member.
                link = Linkage.keep(1, null, Linkage.failure(err));
            } catch (LinkageError err) {
                link = Linkage.keep(1, null, err);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
            // The fourth parameter carries the private body handle that each method site passes
            // along.
            java.lang.Class[] parameterTypes = {MethodHandles.Lookup.class, java.lang.String.class, MethodType.class, MethodHandle.class};
            return MethodType.methodType(CallSite.class, parameterTypes);
        }

    private static MethodType constructorSiteType() {
            java.lang.Class[] parameterTypes = {android.text.style.EasyEditSpan.class};
            return MethodType.methodType(void.class, parameterTypes);
        }

    private static MethodHandle constructorHandle() {
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                // findSpecial with EasyEditSpan as caller binds the private body without virtual
                // dispatch and prepends the receiver. The ()void type therefore becomes
                // (EasyEditSpan)void, equal to constructorSiteType, which site() checks.
                link = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.text.style.EasyEditSpan.class,
                        "$$robo$$android_text_style_EasyEditSpan$__constructor__", voidNoArgsType(),
                        android.text.style.EasyEditSpan.class), null);
            } catch (ReflectiveOperationException err) {
                link = Linkage.keep(2, null, Linkage.failure(err));
            } catch (LinkageError err) {
                link = Linkage.keep(2, null, err);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType voidNoArgsType() {
            java.lang.Class[] parameterTypes = {};
            return MethodType.methodType(void.class, parameterTypes);
        }

    private void $$robo$$android_text_style_EasyEditSpan$__constructor__() {
    }

    private static  int callDescribeContents(android.text.style.EasyEditSpan robo$receiver) {
        Linkage link = Linkage.cells.get(3);
        if (link == null) {
            try {
                link = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "describeContents",
                        intSiteType(), describeContentsHandle()), null);
            } catch (LinkageError err) {
                link = Linkage.keep(3, null, err);
            }
        }
        try {
            // invokeExact needs exactly the (EasyEditSpan)int type, which the int cast and the
            // single receiver argument supply; any mismatch throws WrongMethodTypeException.
            return (int) ((CallSite) link.get()).getTarget().invokeExact(robo$receiver);
        } catch (Throwable __robo_throwable) {
            throw Linkage.pass(__robo_throwable);
        }
    }

    /**
     * Shared by the describeContents and getSpanTypeId sites, since both take only the receiver
     * and return int.
     */
    private static MethodType intSiteType() {
            java.lang.Class[] parameterTypes = {android.text.style.EasyEditSpan.class};
            return MethodType.methodType(int.class, parameterTypes);
        }

    private static MethodHandle describeContentsHandle() {
        Linkage link = Linkage.cells.get(4);
        if (link == null) {
            try {
                link = Linkage.keep(4, MethodHandles.lookup().findSpecial(android.text.style.EasyEditSpan.class,
                        "$$robo$$android_text_style_EasyEditSpan$describeContents", intNoArgsType(),
                        android.text.style.EasyEditSpan.class), null);
            } catch (ReflectiveOperationException err) {
                link = Linkage.keep(4, null, Linkage.failure(err));
            } catch (LinkageError err) {
                link = Linkage.keep(4, null, err);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Shared by the describeContents and getSpanTypeId handles; findSpecial adds the receiver to
     * make (EasyEditSpan)int.
     */
    private static MethodType intNoArgsType() {
            java.lang.Class[] parameterTypes = {};
            return MethodType.methodType(int.class, parameterTypes);
        }

    private int $$robo$$android_text_style_EasyEditSpan$describeContents() {
        // Body bound by slot 4's handle; returning 0 sets no content flags.
        return 0;
    }

    private static  void callWriteToParcel(android.text.style.EasyEditSpan robo$receiver, android.os.Parcel parcel, int flags) {
        Linkage link = Linkage.cells.get(5);
        if (link == null) {
            try {
                // Site type (EasyEditSpan,Parcel,int)void is what invokeExact below must match
                // argument for argument.
                link = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "writeToParcel",
                        writeToParcelSiteType(), writeToParcelHandle()), null);
            } catch (LinkageError err) {
                link = Linkage.keep(5, null, err);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(robo$receiver, parcel, flags);
        } catch (Throwable __robo_throwable) {
            throw Linkage.pass(__robo_throwable);
        }
    }

    private static MethodType writeToParcelSiteType() {
            java.lang.Class[] parameterTypes = {android.text.style.EasyEditSpan.class, Parcel.class, int.class};
            return MethodType.methodType(void.class, parameterTypes);
        }

    private static MethodHandle writeToParcelHandle() {
        Linkage link = Linkage.cells.get(6);
        if (link == null) {
            try {
                // (Parcel,int)void plus the prepended receiver gives
                // (EasyEditSpan,Parcel,int)void, matching writeToParcelSiteType.
                link = Linkage.keep(6, MethodHandles.lookup().findSpecial(android.text.style.EasyEditSpan.class,
                        "$$robo$$android_text_style_EasyEditSpan$writeToParcel", writeToParcelImplType(),
                        android.text.style.EasyEditSpan.class), null);
            } catch (ReflectiveOperationException err) {
                link = Linkage.keep(6, null, Linkage.failure(err));
            } catch (LinkageError err) {
                link = Linkage.keep(6, null, err);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType writeToParcelImplType() {
            java.lang.Class[] parameterTypes = {Parcel.class, int.class};
            return MethodType.methodType(void.class, parameterTypes);
        }

    private void $$robo$$android_text_style_EasyEditSpan$writeToParcel(android.os.Parcel parcel, int flags) {
    }

    private static  int callGetSpanTypeId(android.text.style.EasyEditSpan robo$receiver) {
        Linkage link = Linkage.cells.get(7);
        if (link == null) {
            try {
                link = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getSpanTypeId",
                        intSiteType(), getSpanTypeIdHandle()), null);
            } catch (LinkageError err) {
                link = Linkage.keep(7, null, err);
            }
        }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(robo$receiver);
        } catch (Throwable __robo_throwable) {
            throw Linkage.pass(__robo_throwable);
        }
    }

    private static MethodHandle getSpanTypeIdHandle() {
        Linkage link = Linkage.cells.get(8);
        if (link == null) {
            try {
                link = Linkage.keep(8, MethodHandles.lookup().findSpecial(android.text.style.EasyEditSpan.class,
                        "$$robo$$android_text_style_EasyEditSpan$getSpanTypeId", intNoArgsType(),
                        android.text.style.EasyEditSpan.class), null);
            } catch (ReflectiveOperationException err) {
                link = Linkage.keep(8, null, Linkage.failure(err));
            } catch (LinkageError err) {
                link = Linkage.keep(8, null, err);
            }
        }
        return (MethodHandle) link.get();
    }

    private int $$robo$$android_text_style_EasyEditSpan$getSpanTypeId() {
        // Returns the fixed value 22 to whatever the getSpanTypeId call site routes here.
        return 22;
    }

    private static java.lang.Object callInitializing(android.text.style.EasyEditSpan robo$receiver) {
        Linkage link = Linkage.cells.get(9);
        if (link == null) {
            try {
                // Unlike the method sites, this one passes no body handle, because bootstrapInit
                // takes only lookup, name and type; site() then checks the target against
                // (EasyEditSpan)Object.
                link = Linkage.keep(9, Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing",
                        initializingType()), null);
            } catch (LinkageError err) {
                link = Linkage.keep(9, null, err);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) link.get()).getTarget().invokeExact(robo$receiver);
        } catch (Throwable __robo_throwable) {
            throw Linkage.pass(__robo_throwable);
        }
    }

    private static MethodHandle initializingBootstrapHandle() {
        Linkage link = Linkage.cells.get(10);
        if (link == null) {
            try {
                // Resolves bootstrapInit into slot 10, which only the initializing site uses.
                link = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initializingBootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                link = Linkage.keep(10, null, Linkage.failure(err));
            } catch (LinkageError err) {
                link = Linkage.keep(10, null, err);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType initializingBootstrapType() {
            java.lang.Class[] parameterTypes = {MethodHandles.Lookup.class, java.lang.String.class, MethodType.class};
            return MethodType.methodType(CallSite.class, parameterTypes);
        }

    private static MethodType initializingType() {
            java.lang.Class[] parameterTypes = {android.text.style.EasyEditSpan.class};
            return MethodType.methodType(java.lang.Object.class, parameterTypes);
        }

    /** A linkage from an invokedynamic call or constant. */
    private static final class Linkage {
        /**
         * keep always passes one of value and error as null; get throws error when it is set and
         * otherwise returns value.
         */
        private final java.lang.Object value;
        private final LinkageError error;

        private Linkage(java.lang.Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Eleven slots, indices 0 to 10, one for each call site or handle this class links; each
         * slot is written at most once.
         */
        private static final AtomicReferenceArray<Linkage> cells =
            new AtomicReferenceArray<>(11);

        private static Linkage keep(int cell, java.lang.Object value, LinkageError error) {
            // compareAndSet succeeds only on an empty slot, so the first stored Linkage wins and
            // get returns it even when this thread lost the race.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        private java.lang.Object get() {
            // Rethrowing the stored error makes a failed link fail the same way on every use.
            if (error != null) throw error;
            return value;
        }

        private static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... args) {
            try {
                java.lang.Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                // args[2] is the site's MethodType, since args starts with the lookup and the
                // name; a target of any other type is rejected.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        private static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(
                    bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        private static LinkageError failure(ReflectiveOperationException exn) {
            // A LinkageError that is already the cause is returned as is, with no new wrapper.
            if (exn.getCause() instanceof LinkageError) return (LinkageError) exn.getCause();
            // Later checks override this default, so NoSuchMethodException ends as
            // NoSuchMethodError, while an unlisted subtype such as ClassNotFoundException stays
            // IncompatibleClassChangeError.
            LinkageError err = new IncompatibleClassChangeError(exn.getMessage());
            if (exn instanceof IllegalAccessException) err = new IllegalAccessError(exn.getMessage());
            if (exn instanceof NoSuchMethodException) err = new NoSuchMethodError(exn.getMessage());
            if (exn instanceof NoSuchFieldException) err = new NoSuchFieldError(exn.getMessage());
            // Chains the underlying cause when there is one, otherwise the reflective exception
            // itself, so the stack trace keeps the origin.
            err.initCause(exn.getCause() != null ? exn.getCause() : exn);
            return err;
        }

        /** Rethrows any throwable without having to declare it. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(Throwable exn) throws T {
            // The cast to T is erased, so the throwable is thrown with its own type and the
            // declared RuntimeException is never actually returned.
            throw (T) exn;
        }
    }

}
