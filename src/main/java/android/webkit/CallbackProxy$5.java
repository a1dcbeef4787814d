/*
 * Builds a dialog click listener whose click confirms the JsResult it was given. The constructor
 * and onClick never run their bodies directly. Each goes through a CallSite made by Robolectric's
 * InvokeDynamicSupport.bootstrap, which receives a findSpecial handle to the private $$robo$$
 * method holding the real body; the site's target is then called with the instance and the
 * arguments. Before the constructor body runs, $$robo$init stores in __robo_data__ the result of a
 * site made by bootstrapInit. Every site, handle and linkage error is cached in the static
 * Linkage.cells array, one slot each, so later calls reuse the first entry stored there.
 */
package android.webkit;

import android.content.DialogInterface;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CallbackProxy$5  implements DialogInterface.OnClickListener, ShadowedObject{

    		/**
    		 * __robo_data__ is filled by $$robo$init and read through $$robo$getData; result and
    		 * proxy are assigned only by the private constructor body, reached through the
    		 * constructor call site.
    		 */
    		public Object __robo_data__;JsResult result;
    		CallbackProxy proxy;
    		/**
    		 * Real constructor body, reached only through constructorHandle. Its findSpecial
    		 * lookup names this method and its parameter types exactly, so renaming it or changing
    		 * its parameters makes linking fail with a NoSuchMethodError.
    		 */
    		private void $$robo$$android_webkit_CallbackProxy_5$__constructor__(CallbackProxy proxy, JsResult result) { this.proxy=proxy;
			this.result=result; }
    		/**
    		 * Real click body: dialog and which are ignored, so any button confirms the result.
    		 * onClickHandle finds it under this exact name and signature.
    		 */
    		final private void $$robo$$android_webkit_CallbackProxy_5$onClick(DialogInterface dialog, int which) { result.confirm(); }
    		private void __constructor__(CallbackProxy proxy, JsResult result) { $$robo$$android_webkit_CallbackProxy_5$__constructor__(proxy, result); }
    		/**
    		 * $$robo$init runs first, so __robo_data__ is already set when the constructor call
    		 * site runs the body that assigns proxy and result.
    		 */
    		public CallbackProxy$5(CallbackProxy proxy, JsResult result) { $$robo$init(); invokeConstructor(this, proxy, result);  }
    		/**
    		 * onClick forwards to the call site in slot 3. The no-arg constructor only sets
    		 * __robo_data__ and leaves proxy and result null.
    		 */
    		@Override
    		public void onClick(DialogInterface dialog, int which) { invokeOnClick(this, dialog, which); }public CallbackProxy$5() { $$robo$init(); }
    	/**
    	 * The null check keeps an existing __robo_data__ from being replaced if $$robo$init runs
    	 * again on the same instance.
    	 */
    	protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initialize(this);
        }}
    		public Object $$robo$getData() { return __robo_data__; }
    		/**
    		 * Links slot 0 on first use, then calls the site's target with (instance, proxy,
    		 * result). Linkage.pass rethrows any throwable unchanged, checked or not.
    		 */
    		private static void invokeConstructor(CallbackProxy$5 instance, CallbackProxy proxy, JsResult result) {
        		try {
					Linkage linkage = Linkage.cells.get(0);
					if (linkage == null) {
						// Linkage.site gets the arguments [lookup, "__constructor__",
						// constructorType, body handle]. After bootstrapping it compares the
						// target's type with args[2], the MethodType, so a target of any other
						// type fails here.
						try { CallSite site = (CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle());
						// A LinkageError is stored in the slot as well, so every later call
						// rethrows that same error from get() instead of bootstrapping again.
						linkage = Linkage.keep(0, site, null); }
							catch (LinkageError error) { linkage = Linkage.keep(0, null, error); }
					}
					// invokeExact needs the target's type to be exactly (CallbackProxy$5,
					// CallbackProxy, JsResult)void, which Linkage.site has already checked.
					MethodHandle target = ((CallSite) linkage.get()).getTarget();
					target.invokeExact(instance, proxy, result);
					return;
				}catch(Throwable e) {throw Linkage.pass(e);}
    		}
		private static MethodHandle bootstrapHandle() {
			Linkage linkage = Linkage.cells.get(1);
			if (linkage == null) {
				// Slot 1 holds the bootstrap handle shared by the constructor and onClick sites. A
				// failed lookup is turned into a LinkageError by Linkage.failure and cached just
				// like a success.
				try { MethodHandle findStatic = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
				linkage = Linkage.keep(1, findStatic, null); }
					catch (ReflectiveOperationException e) { linkage = Linkage.keep(1, null, Linkage.failure(e)); }
					catch (LinkageError error) { linkage = Linkage.keep(1, null, error); }
			}
			return (MethodHandle) linkage.get();
		}

		private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class[] {
			MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class }); }

		private static MethodType constructorType() { return MethodType.methodType(void.class, new Class[] {
			CallbackProxy$5.class, CallbackProxy.class, JsResult.class }); }

		/**
		 * findSpecial with this class as the caller binds the private body without virtual
		 * dispatch and prepends the receiver. The (CallbackProxy, JsResult)void body type thus
		 * becomes (CallbackProxy$5, CallbackProxy, JsResult)void, which matches constructorType.
		 */
		private static MethodHandle constructorHandle() {
			Linkage linkage = Linkage.cells.get(2);
			if (linkage == null) {
				try { MethodHandle findSpecial = MethodHandles.lookup().findSpecial(CallbackProxy$5.class,
					"$$robo$$android_webkit_CallbackProxy_5$__constructor__", constructorBodyType(), CallbackProxy$5.class);
				linkage = Linkage.keep(2, findSpecial, null); }
					catch (ReflectiveOperationException e) { linkage = Linkage.keep(2, null, Linkage.failure(e)); }
					catch (LinkageError error) { linkage = Linkage.keep(2, null, error); }
			}
			return (MethodHandle) linkage.get();
		}

		private static MethodType constructorBodyType() { return MethodType.methodType(void.class, new Class[] { CallbackProxy.class, JsResult.class }); }
		/**
		 * Follows invokeConstructor, using slots 3 and 4. which is passed as a primitive, so
		 * onClickType must declare int.class for invokeExact to match.
		 */
		private static void invokeOnClick(CallbackProxy$5 instance, DialogInterface dialog, int which) {
			try {
				Linkage linkage = Linkage.cells.get(3);
				if (linkage == null) {
					try { CallSite site = (CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onClick", onClickType(), onClickHandle());
					linkage = Linkage.keep(3, site, null); }
						catch (LinkageError error) { linkage = Linkage.keep(3, null, error); }
				}
				MethodHandle target = ((CallSite) linkage.get()).getTarget();
				target.invokeExact(instance, dialog, which);
				return;
			}catch(Throwable e) {throw Linkage.pass(e);}
		}

		private static MethodType onClickType() { return MethodType.methodType(void.class, new Class[] {
			CallbackProxy$5.class, DialogInterface.class, int.class }); }

		private static MethodHandle onClickHandle() {
			Linkage linkage = Linkage.cells.get(4);
			if (linkage == null) {
				try { MethodHandle findSpecial = MethodHandles.lookup().findSpecial(CallbackProxy$5.class,
					"$$robo$$android_webkit_CallbackProxy_5$onClick", onClickBodyType(), CallbackProxy$5.class);
				linkage = Linkage.keep(4, findSpecial, null); }
					catch (ReflectiveOperationException e) { linkage = Linkage.keep(4, null, Linkage.failure(e)); }
					catch (LinkageError error) { linkage = Linkage.keep(4, null, error); }
			}
			return (MethodHandle) linkage.get();
		}

		private static MethodType onClickBodyType() { return MethodType.methodType(void.class, new Class[] { DialogInterface.class, int.class }); }
        /**
         * The slot 5 site comes from bootstrapInit, which takes only lookup, name and type and no
         * body handle. Its target maps the instance to the Object kept in __robo_data__.
         */
        private static Object initialize(CallbackProxy$5 instance) {
			try {
				Linkage linkage = Linkage.cells.get(5);
				if (linkage == null) {
					try { CallSite site = (CallSite) Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType());
					linkage = Linkage.keep(5, site, null); }
						catch (LinkageError error) { linkage = Linkage.keep(5, null, error); }
				}
				MethodHandle target = ((CallSite) linkage.get()).getTarget();
				return (Object) target.invokeExact(instance);
			}catch(Throwable e) {throw Linkage.pass(e);}
		}

		private static MethodHandle initHandle() {
			Linkage linkage = Linkage.cells.get(6);
			if (linkage == null) {
				try { MethodHandle findStatic = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
				linkage = Linkage.keep(6, findStatic, null); }
					catch (ReflectiveOperationException e) { linkage = Linkage.keep(6, null, Linkage.failure(e)); }
					catch (LinkageError error) { linkage = Linkage.keep(6, null, error); }
			}
			return (MethodHandle) linkage.get();
		}

		private static MethodType initBootstrapType() { return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class }); }
		private static MethodType initType() { return MethodType.methodType(Object.class, new Class[] { CallbackProxy$5.class }); }
		// Lazily linked call sites and method handles, cached per slot; a linkage failure is cached and rethrown.
		private static final class Linkage {
				/**
				 * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 onClick
				 * site, 4 onClick body, 5 init site, 6 init bootstrap handle. Because the array is
				 * static, all instances share them.
				 */
				static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
				final Object value; final LinkageError error;
				Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
				/**
				 * compareAndSet from null keeps only the first entry stored. A thread that loses
				 * the race gets the winner's entry back, so all callers use one value per slot.
				 */
				static Linkage keep(int id, Object value, LinkageError error) { cells.compareAndSet(id, null, new Linkage(value, error));
				return cells.get(id); }
				Object get() { if (error != null) throw error; return value; }
				static Object site(MethodHandle handle, Object... args) {
					// Errors pass through unchanged. Any other throwable is wrapped in a
					// BootstrapMethodError, and that includes the ClassCastException or
					// WrongMethodTypeException thrown here.
					try { Object site = handle.invokeWithArguments(args); if (!(site instanceof CallSite)) throw new ClassCastException();
					if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return site; }
					catch (Error e) { throw e; }
					catch (Throwable t) { throw new BootstrapMethodError(t); }
				}

				static Object constant(MethodHandle handle, Object... args) {
					try { if ((handle.type().parameterCount() >= 2)) {
					if (handle.type().parameterType(0) == MethodHandles.Lookup.class) {
							return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
							} }
							throw new BootstrapMethodError(); }
					catch (Error e) { throw e; }
					catch (Throwable t) { throw new BootstrapMethodError(t); }
				}
				/**
				 * A LinkageError cause is returned as it is. Otherwise the exception's type picks
				 * the error: for example, a NoSuchMethodException becomes a NoSuchMethodError with
				 * the same message and the exception as its cause. Any other type falls back to
				 * IncompatibleClassChangeError.
				 */
				static LinkageError failure(ReflectiveOperationException e) {
					if ((e.getCause() instanceof LinkageError)) return ((LinkageError) e.getCause());
					LinkageError error = new IncompatibleClassChangeError(e.getMessage()); if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
					if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage()); if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
					error.initCause(((e.getCause() != null)? e.getCause(): e)); return error;
				}
					/**
					 * The unchecked cast to T lets a checked exception leave a method that
					 * declares none. The RuntimeException return type only lets callers write
					 * throw Linkage.pass(e).
					 */
					static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
			}
	
}
