/*
 * Builds a dialog cancel listener that cancels the JsPromptResult it holds. The constructor and
 * onCancel run their real bodies through CallSites from Robolectric's
 * InvokeDynamicSupport.bootstrap. Each site receives a findSpecial handle to a private $$robo$$
 * method, and its target is invoked with the instance and the arguments. $$robo$init first fills
 * __robo_data__ through a site made by bootstrapInit. All sites, handles and linkage failures are
 * cached in the seven static slots of Linkage.cells, where the first entry stored in a slot is the
 * one every later call uses.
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

public class CallbackProxy$6  implements DialogInterface.OnCancelListener, ShadowedObject{

    		/**
    		 * result and proxy are assigned only inside the private constructor body.
    		 * __robo_data__ is set by $$robo$init and returned by $$robo$getData.
    		 */
    		public Object __robo_data__;JsPromptResult result;
    		CallbackProxy proxy;
    		/**
    		 * Real constructor body. constructorHandle looks it up by this exact name and
    		 * (CallbackProxy, JsPromptResult) signature, and any mismatch surfaces as a
    		 * NoSuchMethodError when first linked.
    		 */
    		private void $$robo$$android_webkit_CallbackProxy_6$__constructor__(CallbackProxy proxy, JsPromptResult result) { this.proxy=proxy;
			this.result=result; }
    		/**
    		 * Real cancel body: the dialog argument is unused and the prompt result is always
    		 * cancelled. onCancelHandle finds it by this name and signature.
    		 */
    		final private void $$robo$$android_webkit_CallbackProxy_6$onCancel(DialogInterface dialog) { result.cancel(); }
    		private void __constructor__(CallbackProxy proxy, JsPromptResult result) { $$robo$$android_webkit_CallbackProxy_6$__constructor__(proxy, result); }
    		/**
    		 * __robo_data__ is set by $$robo$init before invokeConstructor routes the body that
    		 * assigns proxy and result.
    		 */
    		public CallbackProxy$6(CallbackProxy proxy, JsPromptResult result) { $$robo$init(); invokeConstructor(this, proxy, result);  }
    		/**
    		 * onCancel hands off to the slot 3 call site. The no-arg constructor only runs
    		 * $$robo$init, so proxy and result stay null.
    		 */
    		@Override
    		public void onCancel(DialogInterface dialog) { invokeOnCancel(this, dialog); }public CallbackProxy$6() { $$robo$init(); }
    	/**
    	 * Skips the init call when __robo_data__ is already non-null, so the first value an
    	 * instance gets is kept.
    	 */
    	protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initialize(this);
        }}
    		public Object $$robo$getData() { return __robo_data__; }
    		/**
    		 * The first call links slot 0; every call then invokes the site's target with
    		 * (instance, proxy, result), and Linkage.pass lets any throwable escape as it is.
    		 */
    		private static void invokeConstructor(CallbackProxy$6 instance, CallbackProxy proxy, JsPromptResult result) {
        		try {
					Linkage linkage = Linkage.cells.get(0);
					if (linkage == null) {
						// The args handed to Linkage.site are [lookup, "__constructor__",
						// constructorType, body handle]. Its check of the target type uses
						// args[2], so the target must equal (CallbackProxy$6, CallbackProxy,
						// JsPromptResult)void.
						try { CallSite site = (CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle());
						// Caching a LinkageError means the failure is rethrown by get() on every
						// later call; no new bootstrap is tried.
						linkage = Linkage.keep(0, site, null); }
							catch (LinkageError error) { linkage = Linkage.keep(0, null, error); }
					}
					// get() throws the cached error if there is one. Otherwise it yields the
					// CallSite, whose current target is read on each call.
					MethodHandle target = ((CallSite) linkage.get()).getTarget();
					target.invokeExact(instance, proxy, result);
					return;
				}catch(Throwable e) {throw Linkage.pass(e);}
    		}
		private static MethodHandle bootstrapHandle() {
			Linkage linkage = Linkage.cells.get(1);
			if (linkage == null) {
				// Slot 1 is shared by the constructor and onCancel sites. A
				// ReflectiveOperationException is mapped by Linkage.failure to a LinkageError and
				// cached.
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
			CallbackProxy$6.class, CallbackProxy.class, JsPromptResult.class }); }

		private static MethodHandle constructorHandle() {
			Linkage linkage = Linkage.cells.get(2);
			if (linkage == null) {
				// Passing this class as the special caller binds the private method directly and
				// adds the receiver as the first parameter. (CallbackProxy, JsPromptResult)void
				// thus turns into the constructorType shape.
				try { MethodHandle findSpecial = MethodHandles.lookup().findSpecial(CallbackProxy$6.class,
					"$$robo$$android_webkit_CallbackProxy_6$__constructor__", constructorBodyType(), CallbackProxy$6.class);
				linkage = Linkage.keep(2, findSpecial, null); }
					catch (ReflectiveOperationException e) { linkage = Linkage.keep(2, null, Linkage.failure(e)); }
					catch (LinkageError error) { linkage = Linkage.keep(2, null, error); }
			}
			return (MethodHandle) linkage.get();
		}

		private static MethodType constructorBodyType() { return MethodType.methodType(void.class, new Class[] { CallbackProxy.class, JsPromptResult.class }); }
		/**
		 * Uses slots 3 and 4 just as invokeConstructor uses slots 0 and 2; the target takes
		 * (instance, dialog), matching onCancelType.
		 */
		private static void invokeOnCancel(CallbackProxy$6 instance, DialogInterface dialog) {
			try {
				Linkage linkage = Linkage.cells.get(3);
				if (linkage == null) {
					try { CallSite site = (CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onCancel", onCancelType(), onCancelHandle());
					linkage = Linkage.keep(3, site, null); }
						catch (LinkageError error) { linkage = Linkage.keep(3, null, error); }
				}
				MethodHandle target = ((CallSite) linkage.get()).getTarget();
				target.invokeExact(instance, dialog);
				return;
			}catch(Throwable e) {throw Linkage.pass(e);}
		}

		private static MethodType onCancelType() { return MethodType.methodType(void.class, new Class[] {
			CallbackProxy$6.class, DialogInterface.class }); }

		private static MethodHandle onCancelHandle() {
			Linkage linkage = Linkage.cells.get(4);
			if (linkage == null) {
				try { MethodHandle findSpecial = MethodHandles.lookup().findSpecial(CallbackProxy$6.class,
					"$$robo$$android_webkit_CallbackProxy_6$onCancel", onCancelBodyType(), CallbackProxy$6.class);
				linkage = Linkage.keep(4, findSpecial, null); }
					catch (ReflectiveOperationException e) { linkage = Linkage.keep(4, null, Linkage.failure(e)); }
					catch (LinkageError error) { linkage = Linkage.keep(4, null, error); }
			}
			return (MethodHandle) linkage.get();
		}

		private static MethodType onCancelBodyType() { return MethodType.methodType(void.class, new Class[] { DialogInterface.class }); }
        /**
         * bootstrapInit takes no body handle, only lookup, name and initType. The resulting target
         * turns the instance into the Object stored in __robo_data__.
         */
        private static Object initialize(CallbackProxy$6 instance) {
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
		private static MethodType initType() { return MethodType.methodType(Object.class, new Class[] { CallbackProxy$6.class }); }
		// Lazily linked call sites and method handles, cached per slot; a linkage failure is cached and rethrown.
		private static final class Linkage {
				/**
				 * Slot map: 0 constructor site, 1 bootstrap, 2 constructor body, 3 onCancel site,
				 * 4 onCancel body, 5 init site, 6 init bootstrap. The static array is shared by
				 * every instance.
				 */
				static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
				final Object value; final LinkageError error;
				Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
				/**
				 * Only a null slot is replaced. A racing thread gets back the entry that won, so
				 * each slot settles on one value or one error.
				 */
				static Linkage keep(int id, Object value, LinkageError error) { cells.compareAndSet(id, null, new Linkage(value, error));
				return cells.get(id); }
				Object get() { if (error != null) throw error; return value; }
				static Object site(MethodHandle handle, Object... args) {
					// Bootstrap Errors propagate as they are. Other throwables, including the
					// ClassCastException for a non-CallSite result and the
					// WrongMethodTypeException for a type mismatch, become a BootstrapMethodError.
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
				 * A cause that is already a LinkageError is reused. Otherwise, for example, an
				 * IllegalAccessException maps to an IllegalAccessError, and unmatched types become
				 * an IncompatibleClassChangeError whose cause is the exception's cause or the
				 * exception itself.
				 */
				static LinkageError failure(ReflectiveOperationException e) {
					if ((e.getCause() instanceof LinkageError)) return ((LinkageError) e.getCause());
					LinkageError error = new IncompatibleClassChangeError(e.getMessage()); if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
					if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage()); if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
					error.initCause(((e.getCause() != null)? e.getCause(): e)); return error;
				}
					/**
					 * Rethrows the throwable unchanged through an unchecked generic cast. The
					 * declared RuntimeException return only lets callers write throw, which keeps
					 * the compiler's flow analysis satisfied.
					 */
					static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
			}
	
}
