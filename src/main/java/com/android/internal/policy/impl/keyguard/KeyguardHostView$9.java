/*
 * Implements the host view's transport callback so that a listener attaching, a play-state change,
 * or a detach that removes the transport from the widget pager posts the host's page-switch
 * runnable on its transport control. The public methods and the host-taking constructor do not run
 * their bodies directly. Each goes through a static helper that links a call site once, through a
 * Robolectric bootstrap, to the matching private prefixed method, and then invokes that site's
 * target. Linked sites, handles and link errors are cached in the fixed array of cells in Linkage,
 * so later calls reuse the first stored result. Construction gets per-instance data from an init
 * call site before the constructor body runs.
 */
package com.android.internal.policy.impl.keyguard;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class KeyguardHostView$9 implements KeyguardHostView.TransportCallback, ShadowedObject {
	/**
	 * Per-instance data from the init call site, filled once by $$robo$init and returned by
	 * $$robo$getData.
	 */
	public Object __robo_data__;
	/**
	 * Set only by the prefixed constructor body, so it stays null after the no-argument
	 * constructor.
	 */
	KeyguardHostView host;

	/**
	 * Constructor body reached through call-site cell 0; it only stores the host.
	 */
	private void $$robo$$com_android_internal_policy_impl_keyguard_KeyguardHostView_9$__constructor__(KeyguardHostView host) {
		this.host = host;
	}

	/**
	 * Posts the page switch only when removeTransportFromWidgetPager returns true, so a detach
	 * that leaves the pager unchanged schedules nothing.
	 */
	private final void $$robo$$com_android_internal_policy_impl_keyguard_KeyguardHostView_9$onListenerDetached() {
		if (host.removeTransportFromWidgetPager()) {
			host.mTransportControl.post(host.mSwitchPageRunnable);
		}
	}

	/**
	 * Unlike the detach case, attaching posts the page switch with no check.
	 */
	private final void $$robo$$com_android_internal_policy_impl_keyguard_KeyguardHostView_9$onListenerAttached() {
		host.mTransportControl.post(host.mSwitchPageRunnable);
	}

	private final void $$robo$$com_android_internal_policy_impl_keyguard_KeyguardHostView_9$onPlayStateChanged() {
		host.mTransportControl.post(host.mSwitchPageRunnable);
	}

	private void __constructor__(KeyguardHostView host) {
		$$robo$$com_android_internal_policy_impl_keyguard_KeyguardHostView_9$__constructor__(host);
	}

	/**
	 * Order matters: $$robo$init fills __robo_data__ before the linked constructor body stores the
	 * host.
	 */
	public KeyguardHostView$9(KeyguardHostView host) {
		$$robo$init();
		siteConstructor(this,host);
	}

	@Override
	public void onListenerDetached() {
		// Routes through call-site cell 3 rather than calling the prefixed body directly.
		siteOnListenerDetached(this);
	}

	@Override
	public void onListenerAttached() {
		siteOnListenerAttached(this);
	}

	@Override
	public void onPlayStateChanged() {
		siteOnPlayStateChanged(this);
	}

	public KeyguardHostView$9() {
		$$robo$init();
	}

	/**
	 * The null check keeps the first data object, so only the first call links and invokes the
	 * init site.
	 */
	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = siteInitializing(this);
		}
	}

	public Object $$robo$getData() {
		return __robo_data__;
	}

	private static void siteConstructor(final KeyguardHostView$9 $this,final KeyguardHostView host) {
		// Cell 0 holds the constructor call site; a null cell means it has not been linked yet.
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				// Linkage.site checks that the site's target type equals constructorType,
				// (KeyguardHostView$9, KeyguardHostView) returning void, which the invokeExact
				// below requires. A LinkageError is cached, so later calls rethrow it instead of
				// linking again.
				linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle()),null);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(0, null,failure);
			}
		}
		try {
			((CallSite)linkage.get()).getTarget().invokeExact($this,host);
		} catch (Throwable throwable) {
			// Linkage.pass always throws, so the throw is never reached. The throw statement
			// only satisfies the compiler's checking.
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				// Cell 1 is shared by the constructor site and all three callback sites, so later
				// links reuse the stored handle.
				linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap", bootstrapType()),null);
			} catch (ReflectiveOperationException reflectiveOperationException) {
				// Linkage.failure turns the reflection failure into the matching LinkageError,
				// which is cached like any other link error.
				linkage = Linkage.keep(1, null,Linkage.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(1, null,linkageError);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType bootstrapType() {
		// Lookup, name, type and one extra handle, matching the arguments the method sites pass to
		// Linkage.site.
		return MethodType.methodType(CallSite.class,new Class[] {MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class });
	}

	private static MethodType constructorType() {
		return MethodType.methodType(void.class,new Class[] {KeyguardHostView$9.class,KeyguardHostView.class });
	}

	private static MethodHandle constructorHandle() {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				// findSpecial binds to this class's own private body and prepends the receiver, so
				// specialConstructorType, which has no receiver, yields a handle of type
				// (KeyguardHostView$9, KeyguardHostView)void, equal to constructorType.
				linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(KeyguardHostView$9.class,"$$robo$$com_android_internal_policy_impl_keyguard_KeyguardHostView_9$__constructor__",specialConstructorType(),KeyguardHostView$9.class),null);
			} catch (ReflectiveOperationException reflectiveOperationException) {
				linkage = Linkage.keep(2, null,Linkage.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(2, null,linkageError);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType specialConstructorType() {
		return MethodType.methodType(void.class,new Class[] {KeyguardHostView.class });
	}

	private static void siteOnListenerDetached(final KeyguardHostView$9 $this) {
		// Cells 3 and 4, 5 and 6, and 7 and 8 pair each callback's call site with its target
		// handle, the same way cells 0 and 2 serve the constructor.
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"onListenerDetached",voidType(),onListenerDetachedHandle()),null);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(3, null,failure);
			}
		}
		try {
			((CallSite)linkage.get()).getTarget().invokeExact($this);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodType voidType() {
		// The receiver is the only argument of each callback site.
		return MethodType.methodType(void.class,new Class[] {KeyguardHostView$9.class });
	}

	private static MethodHandle onListenerDetachedHandle() {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(KeyguardHostView$9.class,"$$robo$$com_android_internal_policy_impl_keyguard_KeyguardHostView_9$onListenerDetached",voidNoArgsType(),KeyguardHostView$9.class),null);
			} catch (ReflectiveOperationException reflectiveOperationException) {
				linkage = Linkage.keep(4, null,Linkage.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(4, null,linkageError);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType voidNoArgsType() {
		// Has no parameters because findSpecial adds the receiver, which gives voidType.
		return MethodType.methodType(void.class,new Class[] {});
	}

	private static void siteOnListenerAttached(final KeyguardHostView$9 $this) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"onListenerAttached",voidType(),onListenerAttachedHandle()),null);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(5, null,failure);
			}
		}
		try {
			((CallSite)linkage.get()).getTarget().invokeExact($this);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle onListenerAttachedHandle() {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(KeyguardHostView$9.class,"$$robo$$com_android_internal_policy_impl_keyguard_KeyguardHostView_9$onListenerAttached",voidNoArgsType(),KeyguardHostView$9.class),null);
			} catch (ReflectiveOperationException reflectiveOperationException) {
				linkage = Linkage.keep(6, null,Linkage.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(6, null,linkageError);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static void siteOnPlayStateChanged(final KeyguardHostView$9 $this) {
		Linkage linkage = Linkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"onPlayStateChanged",voidType(),onPlayStateChangedHandle()),null);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(7, null,failure);
			}
		}
		try {
			((CallSite)linkage.get()).getTarget().invokeExact($this);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle onPlayStateChangedHandle() {
		Linkage linkage = Linkage.cells.get(8);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(8, MethodHandles.lookup().findSpecial(KeyguardHostView$9.class,"$$robo$$com_android_internal_policy_impl_keyguard_KeyguardHostView_9$onPlayStateChanged",voidNoArgsType(),KeyguardHostView$9.class),null);
			} catch (ReflectiveOperationException reflectiveOperationException) {
				linkage = Linkage.keep(8, null,Linkage.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(8, null,linkageError);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static Object siteInitializing(final KeyguardHostView$9 initialized) {
		Linkage linkage = Linkage.cells.get(9);
		if (linkage == null) {
			try {
				// Uses bootstrapInit with no extra handle, so initBootstrapType has three
				// parameters instead of four.
				linkage = Linkage.keep(9, Linkage.site(initBootstrapHandle(),MethodHandles.lookup(),"initializing",objectType()),null);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(9, null,failure);
			}
		}
		try {
			// The (Object) cast makes the call's return type match objectType exactly, as
			// invokeExact demands.
			return (Object)((CallSite)linkage.get()).getTarget().invokeExact(initialized);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle initBootstrapHandle() {
		Linkage linkage = Linkage.cells.get(10);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit", initBootstrapType()),null);
			} catch (ReflectiveOperationException reflectiveOperationException) {
				linkage = Linkage.keep(10, null,Linkage.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(10, null,linkageError);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType initBootstrapType() {
		return MethodType.methodType(CallSite.class,new Class[] {MethodHandles.Lookup.class,String.class,MethodType.class });
	}

	private static MethodType objectType() {
		return MethodType.methodType(Object.class,new Class[] {KeyguardHostView$9.class });
	}

	// Caches each linked call site or handle, or the error from linking it, once per cell.
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells;
		final Object value;
		final LinkageError error;

		static  {
			// Eleven cells, indexes 0 to 10, one for each site or handle above; a new site needs a
			// larger array.
			cells = new AtomicReferenceArray<Linkage>(11);
		}

		Linkage(Object value,LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(final int index,Object value,LinkageError failure) {
			// compareAndSet from null lets only the first store win. A thread that lost the race
			// returns the winner's entry, so all callers see one cached result per cell.
			Linkage.cells.compareAndSet(index,null,new Linkage(value,failure));
			return Linkage.cells.get(index);
		}

		/**
		 * A cached error is rethrown on every call, and a cell is never cleared, so a failed link
		 * is not retried.
		 */
		Object get() {
			if (this.error != null)
				throw this.error;
			return this.value;
		}

		static Object site(MethodHandle bootstrap,Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				// args[2] is the caller's MethodType, since the arguments are lookup, name, type
				// and then any extras.
				if (!(result instanceof java.lang.invoke.CallSite))
					throw new ClassCastException();
				if (!((CallSite)result).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle bootstrap,Object... args) {
			try {
				// Requires a bootstrap whose first parameter is a Lookup and which takes at least
				// two parameters. Its result is then passed through identity for the class in
				// args[2], which converts it to that class.
				if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static LinkageError failure(ReflectiveOperationException original) {
			// A cause that is already a LinkageError is returned as it is. Otherwise a
			// NoSuchMethodException with no cause, for example, becomes a NoSuchMethodError whose
			// cause is that exception, and kinds with no match become
			// IncompatibleClassChangeError.
			if (original.getCause() instanceof LinkageError)
				return (LinkageError)original.getCause();
			LinkageError error = new IncompatibleClassChangeError(original.getMessage());
			if (original instanceof IllegalAccessException)
				error = new IllegalAccessError(original.getMessage());
			if (original instanceof NoSuchMethodException)
				error = new NoSuchMethodError(original.getMessage());
			if (original instanceof NoSuchFieldException)
				error = new NoSuchFieldError(original.getMessage());
			error.initCause(((original.getCause() != null) ? original.getCause() : original));
			return error;
		}

		// Rethrows any throwable unchecked.
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			// The cast to T is erased at run time, so a checked throwable escapes without being
			// declared or wrapped.
			throw (T)t;
		}
	}
}
