/*
 * Orders process ids by how many pending operations each has in a shared SparseIntArray, largest
 * count first. The public constructor and compare do not run their logic directly. Each goes
 * through a call site built by Robolectric's InvokeDynamicSupport bootstrap, whose target leads to
 * the private $$robo$$ method holding the real body. Call sites and method handles are cached in
 * Linkage's seven cells at fixed indexes. A linking failure is cached there as well and rethrown
 * on every later call. Both constructors run $$robo$init first so __robo_data__ is set before
 * anything else.
 */
package android.content;

import android.util.SparseIntArray;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ContentService$1    implements Comparator<Integer>, ShadowedObject 
{
    /**
     * Pending-operation count per process id; ids absent from it count as 0, since
     * SparseIntArray.get returns 0 for missing keys.
     */
    SparseIntArray pidCounts;
    ContentService contentService;
    
        /**
         * Real constructor body, reached through call site cell 0; it stores the caller's
         * references as they are.
         */
        private  void $$robo$$android_content_ContentService_1$__constructor__(ContentService contentService,SparseIntArray pidCounts) {
                this.contentService = contentService;
                this.pidCounts = pidCounts;
            }
    
        /**
         * Sets up only the Robolectric data; contentService and pidCounts stay null.
         */
        public  ContentService$1 () {
            $$robo$init();
        }
    
        /**
         * Sorts in descending order of count. With counts {100:5, 200:2}, compare(100, 200) finds
         * 5 > 2 and returns -1, so 100 sorts first. Equal counts return 0, so a stable sort keeps
         * their input order. Unboxing a null lhs or rhs throws NullPointerException.
         */
        private final int $$robo$$android_content_ContentService_1$compare(Integer lhs,Integer rhs) {
                int lhsPid = lhs;
                int rhsPid = rhs;
                int lCount = 0;
                int rCount = 0;
    
                lCount = pidCounts.get(lhsPid);
                rCount = pidCounts.get(rhsPid);
    
                // the process with the most pending operations goes first
                if (lCount < rCount){
                    return 1;
                }
                if (lCount > rCount) {
                    return -1;
                }
    
                return 0;
            }
    private void __constructor__(ContentService contentService,SparseIntArray pidCounts) {
        $$robo$$android_content_ContentService_1$__constructor__(contentService, pidCounts);
    }

    /**
     * Robolectric data is initialized first, then the field assignments run through the linked
     * constructor call site.
     */
    public  ContentService$1 (ContentService contentService,SparseIntArray pidCounts) {
        $$robo$init();
        invokeConstructor(this, contentService, pidCounts);
    }

    @Override
    public  int compare (Integer lhs,Integer rhs) {
        // Whatever target the bootstrap chose for call site cell 3 runs here, not the $$robo$$
        // compare body directly.
        return invokeCompare(this, lhs, rhs);
    }


    public Object __robo_data__;

        /**
         * The init call site runs only while __robo_data__ is null, so repeated calls keep the
         * first value.
         */
        protected void $$robo$init() {
            if (__robo_data__ == null) {
                __robo_data__ = invokeInit(this);
            }
        }
        public Object $$robo$getData() {
            return __robo_data__;
        }

/**
 * Links cell 0 from the shared bootstrap handle with the name __constructor__, the site type
 * (ContentService$1, ContentService, SparseIntArray)void and the private body as target; a
 * LinkageError while linking is cached, so later calls rethrow it without retrying.
 */
private static void invokeConstructor(ContentService$1 instance,ContentService contentService,SparseIntArray pidCounts) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
        try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
        }
    }
    try {
        ((CallSite) linked.get()).getTarget().invokeExact(instance, contentService, pidCounts);
    } catch (Throwable carry) {
        // Linkage.pass rethrows any Throwable unchanged, checked ones included.
        throw Linkage.pass(carry);
    }
}

/**
 * Resolves InvokeDynamicSupport.bootstrap into cell 1; Linkage.failure turns a reflective lookup
 * failure into the matching LinkageError before it is cached.
 */
private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
        try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException throwable) {
            linked = Linkage.keep(1, null, Linkage.failure(throwable));
        } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
        }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
}

private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
    return MethodType.methodType(CallSite.class, parameters);
}

private static MethodType constructorType() {
    Class<?>[] parameters = new Class<?>[] {ContentService$1.class, ContentService.class, SparseIntArray.class};
    return MethodType.methodType(void.class, parameters);
}

/**
 * findSpecial with ContentService$1 as caller binds the private method without virtual dispatch;
 * the handle takes the receiver as an extra first parameter, which is why constructorType puts
 * ContentService$1 ahead of constructorImplType's two.
 */
private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
        try {
            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ContentService$1.class, "$$robo$$android_content_ContentService_1$__constructor__", constructorImplType(), ContentService$1.class), null);
        } catch (ReflectiveOperationException throwable) {
            linked = Linkage.keep(2, null, Linkage.failure(throwable));
        } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
        }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
}

private static MethodType constructorImplType() {
    Class<?>[] parameters = new Class<?>[] {ContentService.class, SparseIntArray.class};
    return MethodType.methodType(void.class, parameters);
}

/**
 * Same pattern as invokeConstructor, using cells 3 and 4; invokeExact needs the target type
 * (ContentService$1, Integer, Integer)int, which Linkage.site has already checked.
 */
private static int invokeCompare(ContentService$1 instance,Integer lhs,Integer rhs) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
        try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "compare", compareSiteType(), compareHandle()), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
        }
    }
    try {
        return (int) ((CallSite) linked.get()).getTarget().invokeExact(instance, lhs, rhs);
    } catch (Throwable carry) {
        throw Linkage.pass(carry);
    }
}

private static MethodType compareSiteType() {
    Class<?>[] parameters = new Class<?>[] {ContentService$1.class, Integer.class, Integer.class};
    return MethodType.methodType(int.class, parameters);
}

private static MethodHandle compareHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
        try {
            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ContentService$1.class, "$$robo$$android_content_ContentService_1$compare", compareType(), ContentService$1.class), null);
        } catch (ReflectiveOperationException throwable) {
            linked = Linkage.keep(4, null, Linkage.failure(throwable));
        } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
        }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
}

private static MethodType compareType() {
    Class<?>[] parameters = new Class<?>[] {Integer.class, Integer.class};
    return MethodType.methodType(int.class, parameters);
}

/**
 * Links cell 5 through bootstrapInit, which gets no target handle, and returns whatever the site's
 * target yields for this instance.
 */
private static Object invokeInit(ContentService$1 instance) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
        try {
            linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
        }
    }
    try {
        return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable carry) {
        throw Linkage.pass(carry);
    }
}

private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
        try {
            linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
        } catch (ReflectiveOperationException throwable) {
            linked = Linkage.keep(6, null, Linkage.failure(throwable));
        } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
        }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
}

private static MethodType initBootstrapType() {
    Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
}

private static MethodType initSiteType() {
    Class<?>[] parameters = new Class<?>[] {ContentService$1.class};
    return MethodType.methodType(Object.class, parameters);
}

/**
 * Cache entry holding either a resolved value or the LinkageError raised while resolving it.
 */
private static final class Linkage {

    /**
     * Cells: 0 constructor site, 1 bootstrap, 2 constructor body, 3 compare site, 4 compare body,
     * 5 init site, 6 init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
        // compareAndSet keeps the first entry when threads race; the loser gets back the winner's
        // entry, so all callers see one value or error.
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
    }

    Object get() {
        if (error != null) {
            throw error;
        }
        return value;
    }

    /**
     * arguments[2] is the requested MethodType, so a site whose target has another type throws
     * WrongMethodTypeException. That exception and the ClassCastException are not Errors, so both
     * get wrapped in BootstrapMethodError. Errors pass through unchanged.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
        try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                throw new WrongMethodTypeException();
            }
            return made;
        } catch (Error rethrow) {
            throw rethrow;
        } catch (Throwable wrapped) {
            throw new BootstrapMethodError(wrapped);
        }
    }

    /**
     * Requires a bootstrap whose first of at least two parameters is a Lookup, then converts its
     * result to the class in arguments[2] through an identity handle.
     */
    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
        try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error rethrow) {
            throw rethrow;
        } catch (Throwable wrapped) {
            throw new BootstrapMethodError(wrapped);
        }
    }

    /**
     * A LinkageError cause is returned as is; otherwise IllegalAccessException maps to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException throwable) {
        if (throwable.getCause() instanceof LinkageError) {
            return (LinkageError) throwable.getCause();
        }
        LinkageError error = new IncompatibleClassChangeError(throwable.getMessage());
        if (throwable instanceof IllegalAccessException) {
            error = new IllegalAccessError(throwable.getMessage());
        }
        if (throwable instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(throwable.getMessage());
        }
        if (throwable instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(throwable.getMessage());
        }
        error.initCause(throwable.getCause() == null ? throwable : throwable.getCause());
        return error;
    }

    /**
     * The cast to T is erased, so the throwable is thrown as is; the RuntimeException return type
     * only lets callers write throw pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable carry) throws T {
        throw (T) carry;
    }
}
}
