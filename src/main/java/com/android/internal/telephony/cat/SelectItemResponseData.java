/*
 * Builds the terminal response data for a SELECT ITEM command as three bytes (a tag, a length of
 * one and the chosen item id), and routes its constructor, format and per-instance init through
 * call sites linked lazily via Robolectric's InvokeDynamicSupport. Each public entry point calls a
 * static invoke helper. That helper links a CallSite once from the bootstrap handle, a lookup, a
 * name, the site type and a direct handle to the real private body, then calls the site's target.
 * The linked objects live in one static seven-slot array inside Linkage, so every instance reuses
 * the same sites.
 */
package com.android.internal.telephony.cat;

import java.io.ByteArrayOutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

//----------------------------------------------------------------------
// Select Item Response
//----------------------------------------------------------------------


public class SelectItemResponseData extends ResponseData implements ShadowedObject
{
    /**
     * Per-instance value returned by the init call site; set by $$robo$init and exposed through
     * $$robo$getData.
     */
    public Object __robo_data__;
    /**
     * Item identifier; only its low eight bits reach the output, because
     * ByteArrayOutputStream.write(int) keeps just the low byte, so 300 is written as 44.
     */
    private int id;

    /**
     * Real constructor body, reached through the call site linked in invokeConstructor rather than
     * called directly.
     */
    private void $$robo$$com_android_internal_telephony_cat_SelectItemResponseData$__constructor__(int id) {
        this.id = id;
    }

    /**
     * Format the SELECT ITEM terminal command response data.
     *
     * @param buf Buffer where response data is stored
     */
    private final void $$robo$$com_android_internal_telephony_cat_SelectItemResponseData$format(ByteArrayOutputStream buf) {
        // ORing 0x80 sets the top bit of the tag byte whatever ITEM_ID's own value is; in
        // comprehension TLV encoding that bit marks the object as comprehension required. For id 5
        // the buffer gains three bytes: this tag, 0x01, then 0x05.
        int tag = 0x80 | ComprehensionTlvTag.ITEM_ID.value();
        // tag
        buf.write(tag);
        //length
        buf.write(0x01);
        // value
        buf.write(id);
    }

    /**
     * Forwards to the real constructor body with the same id.
     */
    private void __constructor__(int id) {
        $$robo$$com_android_internal_telephony_cat_SelectItemResponseData$__constructor__(id);
    }

    /**
     * Runs init before the constructor call site, so __robo_data__ is already set when the linked
     * target receives this id.
     */
    public SelectItemResponseData(int id) {
        $$robo$init();
        invokeConstructor(this, id);
    }

    /**
     * Dispatches through the format call site instead of writing bytes here; the first call links
     * the site and later calls reuse it.
     */
    @Override
    public void format(ByteArrayOutputStream buf) {
        invokeFormat(this, buf);
    }

    /**
     * Leaves id at its default 0, so format on such an object writes a value byte of 0.
     */
    public SelectItemResponseData() {
        $$robo$init();
    }

    /**
     * Fills __robo_data__ only while it is null, so later calls keep the first init result.
     */
    @Override
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 caches the constructor CallSite. invokeExact needs the exact (SelectItemResponseData,
     * int)void shape, which Linkage.site has already checked against constructorSiteType. Any
     * throwable from the target reaches the caller unchanged through Linkage.pass.
     */
    private static void invokeConstructor(SelectItemResponseData target, int id) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Bootstrap arguments are the lookup, name, site type and direct body handle; a
                // LinkageError while linking is stored, so later calls rethrow it from get instead
                // of relinking.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle()), null);
            } catch (LinkageError err) {
                linked = Linkage.keep(0, null, err);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, id);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, shared by the constructor and
     * format sites; a missing or inaccessible method becomes a cached LinkageError via
     * Linkage.failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException re) {
                linked = Linkage.keep(1, null, Linkage.failure(re));
            } catch (LinkageError err) {
                linked = Linkage.keep(1, null, err);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Shape (Lookup, String, MethodType, MethodHandle)CallSite, which findStatic must match
     * exactly.
     */
    private static MethodType bootstrapType() {
        Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    /**
     * The receiver comes first because the site target takes the object as an explicit argument.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] ptypes = {SelectItemResponseData.class, int.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * findSpecial with this class as caller gives a non-virtual handle to the private body and
     * prepends the receiver, so constructorType's (int)void becomes (SelectItemResponseData,
     * int)void, matching constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SelectItemResponseData.class, "$$robo$$com_android_internal_telephony_cat_SelectItemResponseData$__constructor__", constructorType(), SelectItemResponseData.class), null);
            } catch (ReflectiveOperationException re) {
                linked = Linkage.keep(2, null, Linkage.failure(re));
            } catch (LinkageError err) {
                linked = Linkage.keep(2, null, err);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] ptypes = {int.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Same scheme as invokeConstructor, with slot 3 for the site and slot 4 for the direct handle
     * to the private format body.
     */
    private static void invokeFormat(SelectItemResponseData target, ByteArrayOutputStream buf) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "format", formatSiteType(), formatHandle()), null);
            } catch (LinkageError err) {
                linked = Linkage.keep(3, null, err);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, buf);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType formatSiteType() {
        Class<?>[] ptypes = {SelectItemResponseData.class, ByteArrayOutputStream.class};
        return MethodType.methodType(void.class, ptypes);
    }

    private static MethodHandle formatHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SelectItemResponseData.class, "$$robo$$com_android_internal_telephony_cat_SelectItemResponseData$format", formatType(), SelectItemResponseData.class), null);
            } catch (ReflectiveOperationException re) {
                linked = Linkage.keep(4, null, Linkage.failure(re));
            } catch (LinkageError err) {
                linked = Linkage.keep(4, null, err);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * As with constructorType, findSpecial adds the receiver, giving (SelectItemResponseData,
     * ByteArrayOutputStream)void to match formatSiteType.
     */
    private static MethodType formatType() {
        Class<?>[] ptypes = {ByteArrayOutputStream.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Slot 5 holds the init site, linked via bootstrapInit without a direct handle; its target
     * must have type (SelectItemResponseData)Object, and its result becomes __robo_data__.
     */
    private static Object invokeInit(SelectItemResponseData target) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError err) {
                linked = Linkage.keep(5, null, err);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 6; bootstrapInit takes only a lookup, name and type, hence the three-parameter
     * initBootstrapType.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException re) {
                linked = Linkage.keep(6, null, Linkage.failure(re));
            } catch (LinkageError err) {
                linked = Linkage.keep(6, null, err);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType initType() {
        Class<?>[] ptypes = {SelectItemResponseData.class};
        return MethodType.methodType(Object.class, ptypes);
    }

    // Lazily linked call sites and method handles, cached per index; link failures are cached too.
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        /**
         * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 format
         * site, 4 format handle, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever entry lands first when threads link the same slot at once;
         * every caller then returns that stored entry, so all share one site or one error.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is thrown again on every call, so a slot that failed to link never
         * retries.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] is the site type, since args holds the lookup, name, type and any extra
         * arguments. A non-CallSite result or a target of another type is wrapped in
         * BootstrapMethodError, while Errors from the bootstrap pass through as they are.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object ret = bootstrap.invokeWithArguments(args);
                if (!(ret instanceof CallSite)) {
                    throw new ClassCastException();
                }
                Object expect = args[2];
                MethodType was = ((CallSite)ret).getTarget().type();
                if (!was.equals(expect)) {
                    throw new WrongMethodTypeException();
                }
                return ret;
            } catch (Error err) {
                throw err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a Lookup first parameter and at least two parameters, then converts the
         * bootstrap result to the class in args[2] through an identity handle, which casts
         * references and unboxes primitives.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object ret = bootstrap.invokeWithArguments(args);
                MethodHandle getter = MethodHandles.identity((Class<?>)args[2]);
                return getter.invoke(ret);
            } catch (Error err) {
                throw err;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Keeps an existing LinkageError cause. Otherwise it maps access, method and field lookup
         * failures to the matching Error and any other case to IncompatibleClassChangeError, with
         * the underlying cause attached.
         */
        static LinkageError failure(ReflectiveOperationException re) {
            LinkageError le;
            if (re.getCause() instanceof LinkageError) {
                return (LinkageError)re.getCause();
            }
            le = new IncompatibleClassChangeError(re.getMessage());
            if (re instanceof IllegalAccessException) {
                le = new IllegalAccessError(re.getMessage());
            }
            if (re instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(re.getMessage());
            }
            if (re instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(re.getMessage());
            }
            le.initCause(re.getCause() == null ? re : re.getCause());
            return le;
        }

        /**
         * T is inferred as RuntimeException at call sites, so checked throwables are rethrown
         * without wrapping or a throws clause; the RuntimeException return type only lets callers
         * write throw so their paths end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
