/*
 * SurfaceHolder view of a ViewRootImpl whose only real data is the root's mSurface. getSurface
 * returns it, isCreating reports false, both lockCanvas forms and getSurfaceFrame return null, and
 * the callback, size, format, type and keep-screen-on setters do nothing. Every public method
 * forwards to a static dispatch method. That method links a call site once through
 * InvokeDynamicSupport, passing the handle of the matching private $$robo$$ body, and then invokes
 * the site's target, so results come from whatever target is linked. The class-wide Linkage table
 * has 31 slots, each filled at most once.
 */
package android.view;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ViewRootImpl$2 implements SurfaceHolder, ShadowedObject {

    /**
     * Root whose mSurface field getSurface reads; the constructor body stores it, but the
     * no-argument constructor does not.
     */
    ViewRootImpl viewRoot;

    private void $$robo$$android_view_ViewRootImpl_2$__constructor__(ViewRootImpl viewRoot) {
        this.viewRoot = viewRoot;
    }

    /**
     * Reads viewRoot.mSurface on each call, so it reflects the root's current field; it throws
     * NullPointerException when viewRoot is null.
     */
    private final Surface $$robo$$android_view_ViewRootImpl_2$getSurface() {
        return viewRoot.mSurface;
    }

    /**
     * Reports false on every call, regardless of the root's state.
     */
    private final boolean $$robo$$android_view_ViewRootImpl_2$isCreating() {
        return false;
    }

    /**
     * addCallback and removeCallback discard their argument. This class keeps no callback list, so
     * it never invokes any SurfaceHolder.Callback.
     */
    private final void $$robo$$android_view_ViewRootImpl_2$addCallback(SurfaceHolder.Callback callback) {

    }

    private final void $$robo$$android_view_ViewRootImpl_2$removeCallback(SurfaceHolder.Callback callback) {

    }

    /**
     * The size, layout, format, type and keep-screen-on setters accept any values, including zero
     * or negative sizes, and store nothing.
     */
    private final void $$robo$$android_view_ViewRootImpl_2$setFixedSize(int width, int height) {

    }

    private final void $$robo$$android_view_ViewRootImpl_2$setSizeFromLayout() {

    }

    private final void $$robo$$android_view_ViewRootImpl_2$setFormat(int format) {

    }

    private final void $$robo$$android_view_ViewRootImpl_2$setType(int type) {

    }

    private final void $$robo$$android_view_ViewRootImpl_2$setKeepScreenOn(boolean screenOn) {

    }

    /**
     * Neither lockCanvas body returns a canvas; callers get null and cannot draw into it.
     */
    private final Canvas $$robo$$android_view_ViewRootImpl_2$lockCanvas() {
        return null;
    }

    private final Canvas $$robo$$android_view_ViewRootImpl_2$lockCanvas(Rect dirty) {
        return null;
    }

    /**
     * Ignores the canvas, null included.
     */
    private final void $$robo$$android_view_ViewRootImpl_2$unlockCanvasAndPost(Canvas canvas) {

    }

    /**
     * Returns null, not a Rect.
     */
    private final Rect $$robo$$android_view_ViewRootImpl_2$getSurfaceFrame() {
        return null;
    }

    private void __constructor__(ViewRootImpl viewRoot) {
        $$robo$$android_view_ViewRootImpl_2$__constructor__(viewRoot);
    }

    /**
     * Data comes first, then the constructor site, so __robo_data__ is in place before the body
     * stores viewRoot.
     */
    public ViewRootImpl$2(ViewRootImpl viewRoot) {
        $$robo$init();
        dispatchConstructor(this, viewRoot);
    }

    @Override
    public Surface getSurface() {
        // Goes through the getSurface site in slot 3; the value returned is whatever the linked
        // target yields.
        return dispatchGetSurface(this);
    }

    @Override
    public boolean isCreating() {
        // Uses site slot 5 and body slot 6; the boolean travels unboxed the whole way.
        return dispatchIsCreating(this);
    }

    @Override
    public void addCallback(SurfaceHolder.Callback callback) {
        // addCallback and removeCallback share the site type selfCallbackSiteType and the body
        // type callbackImplType, but use separate slots: 7 and 8 versus 9 and 10.
        dispatchAddCallback(this, callback);
    }

    @Override
    public void removeCallback(SurfaceHolder.Callback callback) {
        dispatchRemoveCallback(this, callback);
    }

    @Override
    public void setFixedSize(int width, int height) {
        // Both ints are passed as primitives to the site in slot 11; no range check is made on
        // this path.
        dispatchSetFixedSize(this, width, height);
    }

    @Override
    public void setSizeFromLayout() {
        // Uses slots 13 and 14, typed by selfSiteType and noArgImplType.
        dispatchSetSizeFromLayout(this);
    }

    @Override
    public void setFormat(int format) {
        // setFormat and setType reuse selfIntSiteType and intImplType, differing only in site name
        // and slots: 15 and 16 versus 17 and 18.
        dispatchSetFormat(this, format);
    }

    @Override
    public void setType(int type) {
        dispatchSetType(this, type);
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
        // Uses slots 19 and 20; the boolean is passed as a primitive.
        dispatchSetKeepScreenOn(this, screenOn);
    }

    @Override
    public Canvas lockCanvas() {
        // The no-argument overload uses slots 21 and 22.
        return dispatchLockCanvas(this);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        // The Rect overload shares the site name lockCanvas but has its own slots, 23 and 24, and
        // its own types, which is how the two overloads stay apart.
        return dispatchLockCanvasRect(this, dirty);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        // Uses slots 25 and 26; the canvas is handed on unchanged.
        dispatchUnlockCanvasAndPost(this, canvas);
    }

    @Override
    public Rect getSurfaceFrame() {
        // Uses slots 27 and 28; the result is whatever Rect the linked target returns.
        return dispatchGetSurfaceFrame(this);
    }

    /**
     * Per-instance data from the initializing site in slot 29; $$robo$getData returns it.
     */
    public Object __robo_data__;

    /**
     * Only data initialization runs here; viewRoot stays unset.
     */
    public ViewRootImpl$2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Calls the initializing site only while no data is stored, so the first non-null result
        // stays; after a null result, the next call requests it again.
        if (__robo_data__ == null) {
            __robo_data__ = dispatchInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /* invokedynamic dispatch */
    private static void dispatchConstructor(ViewRootImpl$2 _self, ViewRootImpl viewRoot) {
        // Slot 0 caches the linked constructor site or its link error; it is null until the first
        // construction through the one-argument constructor.
        Linkage linkage = android.view.ViewRootImpl$2.Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // First use links the name __constructor__ with the type (ViewRootImpl$2,
                // ViewRootImpl)void, passing the private body handle from slot 2 as the extra
                // bootstrap argument.
                linkage = Linkage.keep(0, Linkage.site(android.view.ViewRootImpl$2.bootstrapHandle(),
                                MethodHandles.lookup(), "__constructor__", android.view.ViewRootImpl$2.constructorSiteType(),
                                android.view.ViewRootImpl$2.constructorImplHandle()), null);
            } catch (LinkageError error) {
                // Any LinkageError is stored, including lookup failures the helpers throw from
                // their get calls, so later constructions rethrow it without relinking.
                linkage = Linkage.keep(0, null, error);
            }
        }
        // invokeExact must see the exact type (ViewRootImpl$2, ViewRootImpl)void; site checked the
        // target against this type when linking.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(_self, viewRoot);
        } catch (Throwable thrown) {
            // pass lets checked throwables from the target propagate unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the bootstrap method handle used by every dispatch method except
     * dispatchInitializing; a failed lookup here makes all of them fail with the same cached
     * error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrap", android.view.ViewRootImpl$2.bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * (Lookup, String, MethodType, MethodHandle)CallSite, matching the four arguments each
     * dispatch method passes after the bootstrap handle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] args = new Class<?>[] {android.view.ViewRootImpl$2.class, ViewRootImpl.class};
        return MethodType.methodType(void.class, args);
    }

    /**
     * findSpecial with this class as special caller binds the private constructor body for
     * non-virtual calls and prepends the receiver. This turns (ViewRootImpl)void into
     * (ViewRootImpl$2, ViewRootImpl)void, the site type.
     */
    private static MethodHandle constructorImplHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.view.ViewRootImpl$2.class,
                        "$$robo$$android_view_ViewRootImpl_2$__constructor__", android.view.ViewRootImpl$2.constructorImplType(),
                        android.view.ViewRootImpl$2.class), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(2, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] args = new Class<?>[] {ViewRootImpl.class};
        return MethodType.methodType(void.class, args);
    }

    /* invokedynamic dispatch */
    private static Surface dispatchGetSurface(ViewRootImpl$2 _self) {
        // Slot 3 holds the getSurface site, linked with the type (ViewRootImpl$2)Surface.
        Linkage linkage = android.view.ViewRootImpl$2.Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(android.view.ViewRootImpl$2.bootstrapHandle(),
                                MethodHandles.lookup(), "getSurface", android.view.ViewRootImpl$2.getSurfaceSiteType(),
                                android.view.ViewRootImpl$2.getSurfaceImplHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            // The Surface cast fixes the call's symbolic return type, so invokeExact matches
            // getSurfaceSiteType exactly.
            return (Surface) ((CallSite) linkage.get()).getTarget().invokeExact(_self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType getSurfaceSiteType() {
        Class<?>[] args = new Class<?>[] {android.view.ViewRootImpl$2.class};
        return MethodType.methodType(Surface.class, args);
    }

    /**
     * Slot 4 binds the private getSurface body.
     */
    private static MethodHandle getSurfaceImplHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup()
                        .findSpecial(android.view.ViewRootImpl$2.class,
                                "$$robo$$android_view_ViewRootImpl_2$getSurface", android.view.ViewRootImpl$2.getSurfaceImplType(),
                                android.view.ViewRootImpl$2.class), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(4, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * No parameters here; findSpecial adds the receiver, so ()Surface becomes
     * (ViewRootImpl$2)Surface, equal to getSurfaceSiteType.
     */
    private static MethodType getSurfaceImplType() {
        Class<?>[] args = new Class<?>[0];
        return MethodType.methodType(Surface.class, args);
    }

    /* invokedynamic dispatch */
    private static boolean dispatchIsCreating(ViewRootImpl$2 _self) {
        // Slot 5 holds the isCreating site, typed (ViewRootImpl$2)boolean.
        Linkage linkage = android.view.ViewRootImpl$2.Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(android.view.ViewRootImpl$2.bootstrapHandle(),
                                MethodHandles.lookup(), "isCreating", android.view.ViewRootImpl$2.isCreatingSiteType(),
                                android.view.ViewRootImpl$2.isCreatingImplHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            // The (boolean) cast gives the call a primitive boolean return type; invokeExact would
            // reject a boxed Boolean as a different type.
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(_self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType isCreatingSiteType() {
        Class<?>[] args = new Class<?>[] {android.view.ViewRootImpl$2.class};
        return MethodType.methodType(boolean.class, args);
    }

    /**
     * Slot 6 binds the private isCreating body, of type ()boolean before the receiver is
     * prepended.
     */
    private static MethodHandle isCreatingImplHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup()
                        .findSpecial(android.view.ViewRootImpl$2.class,
                                "$$robo$$android_view_ViewRootImpl_2$isCreating", android.view.ViewRootImpl$2.isCreatingImplType(),
                                android.view.ViewRootImpl$2.class), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(6, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType isCreatingImplType() {
        Class<?>[] args = new Class<?>[0];
        return MethodType.methodType(boolean.class, args);
    }

    /* invokedynamic dispatch */
    private static void dispatchAddCallback(ViewRootImpl$2 _self, SurfaceHolder.Callback callback) {
        // Slot 7 holds the addCallback site, typed (ViewRootImpl$2, SurfaceHolder.Callback)void.
        Linkage linkage = android.view.ViewRootImpl$2.Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(android.view.ViewRootImpl$2.bootstrapHandle(),
                                MethodHandles.lookup(), "addCallback", android.view.ViewRootImpl$2.selfCallbackSiteType(),
                                android.view.ViewRootImpl$2.addCallbackImplHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        // The callback is passed on as it is, null included.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(_self, callback);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by the addCallback and removeCallback sites.
     */
    private static MethodType selfCallbackSiteType() {
        Class<?>[] args = new Class<?>[] {android.view.ViewRootImpl$2.class, SurfaceHolder.Callback.class};
        return MethodType.methodType(void.class, args);
    }

    /**
     * Slot 8 binds the private addCallback body, found by its name plus callbackImplType.
     */
    private static MethodHandle addCallbackImplHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup()
                        .findSpecial(android.view.ViewRootImpl$2.class,
                                "$$robo$$android_view_ViewRootImpl_2$addCallback", android.view.ViewRootImpl$2.callbackImplType(),
                                android.view.ViewRootImpl$2.class), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(8, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * (SurfaceHolder.Callback)void, the body type shared by both callback methods; findSpecial
     * prepends the receiver to reach selfCallbackSiteType.
     */
    private static MethodType callbackImplType() {
        Class<?>[] args = new Class<?>[] {SurfaceHolder.Callback.class};
        return MethodType.methodType(void.class, args);
    }

    /* invokedynamic dispatch */
    private static void dispatchRemoveCallback(ViewRootImpl$2 _self, SurfaceHolder.Callback callback) {
        // Slot 9 holds the removeCallback site: same type as addCallback, but a different name and
        // slot.
        Linkage linkage = android.view.ViewRootImpl$2.Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(android.view.ViewRootImpl$2.bootstrapHandle(),
                                MethodHandles.lookup(), "removeCallback", android.view.ViewRootImpl$2.selfCallbackSiteType(),
                                android.view.ViewRootImpl$2.removeCallbackImplHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(9, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(_self, callback);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 10 binds the private removeCallback body.
     */
    private static MethodHandle removeCallbackImplHandle() {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, MethodHandles.lookup()
                        .findSpecial(android.view.ViewRootImpl$2.class,
                                "$$robo$$android_view_ViewRootImpl_2$removeCallback", android.view.ViewRootImpl$2.callbackImplType(),
                                android.view.ViewRootImpl$2.class), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(10, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /* invokedynamic dispatch */
    private static void dispatchSetFixedSize(ViewRootImpl$2 _self, int width, int height) {
        // Slot 11 holds the setFixedSize site, typed (ViewRootImpl$2, int, int)void.
        Linkage linkage = android.view.ViewRootImpl$2.Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.site(android.view.ViewRootImpl$2.bootstrapHandle(),
                                MethodHandles.lookup(), "setFixedSize", android.view.ViewRootImpl$2.selfIntIntSiteType(),
                                android.view.ViewRootImpl$2.setFixedSizeImplHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(11, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(_self, width, height);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Receiver and two ints, with a void result; used only by setFixedSize.
     */
    private static MethodType selfIntIntSiteType() {
        Class<?>[] args = new Class<?>[] {android.view.ViewRootImpl$2.class, int.class, int.class};
        return MethodType.methodType(void.class, args);
    }

    /**
     * Slot 12 binds the private setFixedSize body, of type (int, int)void.
     */
    private static MethodHandle setFixedSizeImplHandle() {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, MethodHandles.lookup()
                        .findSpecial(android.view.ViewRootImpl$2.class,
                                "$$robo$$android_view_ViewRootImpl_2$setFixedSize", android.view.ViewRootImpl$2.intIntImplType(),
                                android.view.ViewRootImpl$2.class), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(12, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType intIntImplType() {
        Class<?>[] args = new Class<?>[] {int.class, int.class};
        return MethodType.methodType(void.class, args);
    }

    /* invokedynamic dispatch */
    private static void dispatchSetSizeFromLayout(ViewRootImpl$2 _self) {
        // Slot 13 holds the setSizeFromLayout site.
        Linkage linkage = android.view.ViewRootImpl$2.Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13, Linkage.site(android.view.ViewRootImpl$2.bootstrapHandle(),
                                MethodHandles.lookup(), "setSizeFromLayout", android.view.ViewRootImpl$2.selfSiteType(),
                                android.view.ViewRootImpl$2.setSizeFromLayoutImplHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(13, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(_self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * (ViewRootImpl$2)void; used only by setSizeFromLayout.
     */
    private static MethodType selfSiteType() {
        Class<?>[] args = new Class<?>[] {android.view.ViewRootImpl$2.class};
        return MethodType.methodType(void.class, args);
    }

    /**
     * Slot 14 binds the private setSizeFromLayout body; noArgImplType plus the receiver equals
     * selfSiteType.
     */
    private static MethodHandle setSizeFromLayoutImplHandle() {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14, MethodHandles.lookup()
                        .findSpecial(android.view.ViewRootImpl$2.class,
                                "$$robo$$android_view_ViewRootImpl_2$setSizeFromLayout", android.view.ViewRootImpl$2.noArgImplType(),
                                android.view.ViewRootImpl$2.class), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(14, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(14, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType noArgImplType() {
        Class<?>[] args = new Class<?>[0];
        return MethodType.methodType(void.class, args);
    }

    /* invokedynamic dispatch */
    private static void dispatchSetFormat(ViewRootImpl$2 _self, int format) {
        // Slot 15 holds the setFormat site.
        Linkage linkage = android.view.ViewRootImpl$2.Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15, Linkage.site(android.view.ViewRootImpl$2.bootstrapHandle(),
                                MethodHandles.lookup(), "setFormat", android.view.ViewRootImpl$2.selfIntSiteType(),
                                android.view.ViewRootImpl$2.setFormatImplHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(15, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(_self, format);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * (ViewRootImpl$2, int)void, shared by the setFormat and setType sites.
     */
    private static MethodType selfIntSiteType() {
        Class<?>[] args = new Class<?>[] {android.view.ViewRootImpl$2.class, int.class};
        return MethodType.methodType(void.class, args);
    }

    /**
     * Slot 16 binds the private setFormat body, of type (int)void.
     */
    private static MethodHandle setFormatImplHandle() {
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(16, MethodHandles.lookup()
                        .findSpecial(android.view.ViewRootImpl$2.class,
                                "$$robo$$android_view_ViewRootImpl_2$setFormat", android.view.ViewRootImpl$2.intImplType(),
                                android.view.ViewRootImpl$2.class), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(16, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(16, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * (int)void, shared by the setFormat and setType bodies.
     */
    private static MethodType intImplType() {
        Class<?>[] args = new Class<?>[] {int.class};
        return MethodType.methodType(void.class, args);
    }

    /* invokedynamic dispatch */
    private static void dispatchSetType(ViewRootImpl$2 _self, int type) {
        // Slot 17 holds the setType site, with the same type as setFormat.
        Linkage linkage = android.view.ViewRootImpl$2.Linkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(17, Linkage.site(android.view.ViewRootImpl$2.bootstrapHandle(),
                                MethodHandles.lookup(), "setType", android.view.ViewRootImpl$2.selfIntSiteType(),
                                android.view.ViewRootImpl$2.setTypeImplHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(17, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(_self, type);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 18 binds the private setType body.
     */
    private static MethodHandle setTypeImplHandle() {
        Linkage linkage = Linkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(18, MethodHandles.lookup()
                        .findSpecial(android.view.ViewRootImpl$2.class,
                                "$$robo$$android_view_ViewRootImpl_2$setType", android.view.ViewRootImpl$2.intImplType(),
                                android.view.ViewRootImpl$2.class), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(18, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(18, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /* invokedynamic dispatch */
    private static void dispatchSetKeepScreenOn(ViewRootImpl$2 _self, boolean screenOn) {
        // Slot 19 holds the setKeepScreenOn site, typed (ViewRootImpl$2, boolean)void.
        Linkage linkage = android.view.ViewRootImpl$2.Linkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(19, Linkage.site(android.view.ViewRootImpl$2.bootstrapHandle(),
                                MethodHandles.lookup(), "setKeepScreenOn", android.view.ViewRootImpl$2.selfBooleanSiteType(),
                                android.view.ViewRootImpl$2.setKeepScreenOnImplHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(19, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(_self, screenOn);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType selfBooleanSiteType() {
        Class<?>[] args = new Class<?>[] {android.view.ViewRootImpl$2.class, boolean.class};
        return MethodType.methodType(void.class, args);
    }

    /**
     * Slot 20 binds the private setKeepScreenOn body, of type (boolean)void.
     */
    private static MethodHandle setKeepScreenOnImplHandle() {
        Linkage linkage = Linkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(20, MethodHandles.lookup()
                        .findSpecial(android.view.ViewRootImpl$2.class,
                                "$$robo$$android_view_ViewRootImpl_2$setKeepScreenOn", android.view.ViewRootImpl$2.booleanImplType(),
                                android.view.ViewRootImpl$2.class), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(20, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(20, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType booleanImplType() {
        Class<?>[] args = new Class<?>[] {boolean.class};
        return MethodType.methodType(void.class, args);
    }

    /* invokedynamic dispatch */
    private static Canvas dispatchLockCanvas(ViewRootImpl$2 _self) {
        // Slot 21 holds the site for the no-argument lockCanvas, typed (ViewRootImpl$2)Canvas.
        Linkage linkage = android.view.ViewRootImpl$2.Linkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(21, Linkage.site(android.view.ViewRootImpl$2.bootstrapHandle(),
                                MethodHandles.lookup(), "lockCanvas", android.view.ViewRootImpl$2.lockCanvasSiteType(),
                                android.view.ViewRootImpl$2.lockCanvasImplHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(21, null, error);
            }
        }
        try {
            // The Canvas cast matches the site's return type exactly; with the shown body the
            // value is null.
            return (Canvas) ((CallSite) linkage.get()).getTarget().invokeExact(_self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType lockCanvasSiteType() {
        Class<?>[] args = new Class<?>[] {android.view.ViewRootImpl$2.class};
        return MethodType.methodType(Canvas.class, args);
    }

    /**
     * Slot 22 binds the no-argument lockCanvas body; canvasImplType, ()Canvas, picks that
     * overload.
     */
    private static MethodHandle lockCanvasImplHandle() {
        Linkage linkage = Linkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(22, MethodHandles.lookup()
                        .findSpecial(android.view.ViewRootImpl$2.class,
                                "$$robo$$android_view_ViewRootImpl_2$lockCanvas", android.view.ViewRootImpl$2.canvasImplType(),
                                android.view.ViewRootImpl$2.class), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(22, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(22, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType canvasImplType() {
        Class<?>[] args = new Class<?>[0];
        return MethodType.methodType(Canvas.class, args);
    }

    /* invokedynamic dispatch */
    private static Canvas dispatchLockCanvasRect(ViewRootImpl$2 _self, Rect dirty) {
        // Slot 23 holds the Rect overload's site, typed (ViewRootImpl$2, Rect)Canvas.
        Linkage linkage = android.view.ViewRootImpl$2.Linkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(23, Linkage.site(android.view.ViewRootImpl$2.bootstrapHandle(),
                                MethodHandles.lookup(), "lockCanvas", android.view.ViewRootImpl$2.selfRectCanvasSiteType(),
                                android.view.ViewRootImpl$2.lockCanvasRectImplHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(23, null, error);
            }
        }
        try {
            // dirty is passed through unchanged, null included.
            return (Canvas) ((CallSite) linkage.get()).getTarget().invokeExact(_self, dirty);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType selfRectCanvasSiteType() {
        Class<?>[] args = new Class<?>[] {android.view.ViewRootImpl$2.class, Rect.class};
        return MethodType.methodType(Canvas.class, args);
    }

    /**
     * Slot 24 binds the Rect overload; both bodies share one name, so rectImplType, (Rect)Canvas,
     * is what selects it.
     */
    private static MethodHandle lockCanvasRectImplHandle() {
        Linkage linkage = Linkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(24, MethodHandles.lookup()
                        .findSpecial(android.view.ViewRootImpl$2.class,
                                "$$robo$$android_view_ViewRootImpl_2$lockCanvas", android.view.ViewRootImpl$2.rectImplType(),
                                android.view.ViewRootImpl$2.class), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(24, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(24, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType rectImplType() {
        Class<?>[] args = new Class<?>[] {Rect.class};
        return MethodType.methodType(Canvas.class, args);
    }

    /* invokedynamic dispatch */
    private static void dispatchUnlockCanvasAndPost(ViewRootImpl$2 _self, Canvas canvas) {
        // Slot 25 holds the unlockCanvasAndPost site, typed (ViewRootImpl$2, Canvas)void.
        Linkage linkage = android.view.ViewRootImpl$2.Linkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(25, Linkage.site(android.view.ViewRootImpl$2.bootstrapHandle(),
                                MethodHandles.lookup(), "unlockCanvasAndPost", android.view.ViewRootImpl$2.unlockCanvasSiteType(),
                                android.view.ViewRootImpl$2.unlockCanvasAndPostImplHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(25, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(_self, canvas);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType unlockCanvasSiteType() {
        Class<?>[] args = new Class<?>[] {android.view.ViewRootImpl$2.class, Canvas.class};
        return MethodType.methodType(void.class, args);
    }

    /**
     * Slot 26 binds the private unlockCanvasAndPost body, of type (Canvas)void.
     */
    private static MethodHandle unlockCanvasAndPostImplHandle() {
        Linkage linkage = Linkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(26, MethodHandles.lookup()
                        .findSpecial(android.view.ViewRootImpl$2.class,
                                "$$robo$$android_view_ViewRootImpl_2$unlockCanvasAndPost",
                                android.view.ViewRootImpl$2.canvasVoidImplType(), android.view.ViewRootImpl$2.class), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(26, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(26, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType canvasVoidImplType() {
        Class<?>[] args = new Class<?>[] {Canvas.class};
        return MethodType.methodType(void.class, args);
    }

    /* invokedynamic dispatch */
    private static Rect dispatchGetSurfaceFrame(ViewRootImpl$2 _self) {
        // Slot 27 holds the getSurfaceFrame site, typed (ViewRootImpl$2)Rect.
        Linkage linkage = android.view.ViewRootImpl$2.Linkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(27, Linkage.site(android.view.ViewRootImpl$2.bootstrapHandle(),
                                MethodHandles.lookup(), "getSurfaceFrame", android.view.ViewRootImpl$2.getSurfaceFrameSiteType(),
                                android.view.ViewRootImpl$2.getSurfaceFrameImplHandle()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(27, null, error);
            }
        }
        try {
            // The Rect cast keeps the call type exact; the shown body yields null.
            return (Rect) ((CallSite) linkage.get()).getTarget().invokeExact(_self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType getSurfaceFrameSiteType() {
        Class<?>[] args = new Class<?>[] {android.view.ViewRootImpl$2.class};
        return MethodType.methodType(Rect.class, args);
    }

    /**
     * Slot 28 binds the private getSurfaceFrame body.
     */
    private static MethodHandle getSurfaceFrameImplHandle() {
        Linkage linkage = Linkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(28, MethodHandles.lookup()
                        .findSpecial(android.view.ViewRootImpl$2.class,
                                "$$robo$$android_view_ViewRootImpl_2$getSurfaceFrame",
                                android.view.ViewRootImpl$2.getSurfaceFrameImplType(), android.view.ViewRootImpl$2.class), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(28, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(28, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType getSurfaceFrameImplType() {
        Class<?>[] args = new Class<?>[0];
        return MethodType.methodType(Rect.class, args);
    }

    /* invokedynamic dispatch */
    private static Object dispatchInitializing(ViewRootImpl$2 _self) {
        // Slot 29 holds the initializing site, linked through bootstrapInit with only lookup, name
        // and type, and no body handle.
        Linkage linkage = android.view.ViewRootImpl$2.Linkage.cells.get(29);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(29, Linkage.site(android.view.ViewRootImpl$2.initBootstrapHandle(),
                                MethodHandles.lookup(), "initializing", android.view.ViewRootImpl$2.initSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(29, null, error);
            }
        }
        try {
            // Casting to Object keeps the symbolic type equal to initSiteType,
            // (ViewRootImpl$2)Object.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(_self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 30 caches the bootstrapInit handle, which only dispatchInitializing uses.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(30);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(30, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrapInit", android.view.ViewRootImpl$2.initBootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(30, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(30, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Three parameters, matching the three arguments the initializing site passes. A mismatch
     * would make invokeWithArguments throw, which site reports as a BootstrapMethodError.
     */
    private static MethodType initBootstrapType() {
        Class<?>[] args = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType initSiteType() {
        Class<?>[] args = new Class<?>[] {android.view.ViewRootImpl$2.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Caches each linked call site or method handle, or the error raised while linking it.
     */
    private static final class Linkage {
        /**
         * 31 slots. Slots 0 to 2 hold the constructor site, the shared bootstrap and the
         * constructor body. Slots 3 to 28 hold a site and body pair for each of the thirteen
         * interface methods. Slot 29 holds the initializing site and slot 30 its bootstrap. Slots
         * only ever change from null to set.
         */
        private static final AtomicReferenceArray<Linkage> cells
                = new AtomicReferenceArray<>(31);

        /**
         * The linked site or handle; null when the entry records a failure.
         */
        private final Object value;

        /**
         * Non-null for a failed link, in which case get throws it.
         */
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only an empty slot, and the reread returns the stored entry, so
         * threads racing to link the same slot all proceed with the first one stored.
         */
        private static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A recorded failure is rethrown as the same object on every call.
         */
        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is the site type that the returned CallSite's target must equal. A result that
         * is not a CallSite, a type mismatch, or any other non-Error thrown by the bootstrap ends
         * as a BootstrapMethodError, a LinkageError the dispatch methods cache. For example, a
         * target of type (ViewRootImpl$2)Object on the getSurface site fails the equals check.
         */
        private static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the LinkageError of matching kind, each with the same
         * message. NoSuchMethodException becomes NoSuchMethodError, IllegalAccessException becomes
         * IllegalAccessError, NoSuchFieldException becomes NoSuchFieldError, and anything else
         * becomes IncompatibleClassChangeError. A cause that is already a LinkageError is returned
         * instead.
         */
        private static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause chain keeps the underlying cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Throws its argument through an unchecked cast to T, so checked throwables escape without
         * a throws clause. It never returns; the RuntimeException type exists only so callers can
         * write throw pass(...).
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
