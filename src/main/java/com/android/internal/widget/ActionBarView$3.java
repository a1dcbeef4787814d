/*
 * Click listener for an ActionBarView that, when clicked, calls the owner's window callback's
 * onMenuItemSelected with 0 and the owner's mLogoNavItem. The public constructor and onClick do
 * not run their bodies directly. Each goes through a static helper that, on first use, builds a
 * CallSite from Robolectric's InvokeDynamicSupport.bootstrap with a method handle on the matching
 * private body method, then invokes the site's target. Both constructors first fill __robo_data__
 * from a site made by InvokeDynamicSupport.bootstrapInit. The nested Linkage class caches each
 * handle or call site, or the LinkageError from building it, in one of seven shared atomic cells.
 */
package com.android.internal.widget;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * The ShadowedObject contract is met by returning __robo_data__ from $$robo$getData.
 */
public class ActionBarView$3 implements View.OnClickListener, ShadowedObject {
    /**
     * Per-instance data returned by the initializing call site; $$robo$init sets it only while it
     * is still null.
     */
    public Object __robo_data__;

	/**
	 * Stores the owning view. Only constructorHandle reaches it, through invokeConstructor.
	 */
	private void $$robo$$com_android_internal_widget_ActionBarView_3$__constructor__(ActionBarView view)
	{
		this.actionBarView = view;
	}

	/**
	 * Reached only through onClickHandle and the call site in invokeOnClick, and the clicked view
	 * is ignored. On an instance built by the no-argument constructor actionBarView is null, so
	 * this body throws NullPointerException.
	 */
	private final void $$robo$$com_android_internal_widget_ActionBarView_3$onClick(View clicked)
	{
		// Calls back into the window callback.
		this.actionBarView.mWindowCallback.onMenuItemSelected(0, this.actionBarView.mLogoNavItem);
	}
	
	/**
	 * Forwards straight to the body method, skipping the call site that the public constructor
	 * goes through.
	 */
	private void __constructor__(ActionBarView view)
	{
		$$robo$$com_android_internal_widget_ActionBarView_3$__constructor__(view);
	}
	
	public ActionBarView$3(ActionBarView view)
	{
		// $$robo$init runs before invokeConstructor, so __robo_data__ is already set when the
		// constructor body runs.
		$$robo$init();
		invokeConstructor(this, view);
	}
	
	@Override
	public void onClick(View clicked)
	{
		// Goes through the call site in cell 3 instead of calling the body, and exceptions from
		// the target reach the caller unchanged through Linkage.pass.
		invokeOnClick(this, clicked);
	}

	/**
	 * Owner set by the constructor body and read on every click for its mWindowCallback and
	 * mLogoNavItem.
	 */
	ActionBarView actionBarView;
	
	/**
	 * Sets only __robo_data__, so actionBarView stays null.
	 */
	public ActionBarView$3()
	{
		$$robo$init();
	}

  	/**
  	 * Because of the null check, a second call keeps the first value and does not invoke the
  	 * initializing site again.
  	 */
  	protected void $$robo$init()
  	{
  		if (this.__robo_data__ == null)
  			this.__robo_data__ = invokeInitializing(this);
  	}

  	public Object $$robo$getData()
  	{
  		return this.__robo_data__;
  	}



    /**
     * Links cell 0 on first use. bootstrapHandle and constructorHandle run first as arguments,
     * then Linkage.site calls the bootstrap with (lookup, "__constructor__", constructorType,
     * handle). Any LinkageError, including one rethrown from cell 1 or 2, is stored in cell 0, so
     * every later construction throws that same error without retrying.
     */
    private static void invokeConstructor(ActionBarView$3 listener, ActionBarView view)
    {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null)
        try
        {
          linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
        }
        catch (LinkageError error)
        {
          linked = Linkage.keep(0, null, error);
        }
      // invokeExact needs the static argument types to match constructorType, (ActionBarView$3,
      // ActionBarView)void, exactly. Changing a parameter type here fails with
      // WrongMethodTypeException.
      try
      {
        ((CallSite)linked.get()).getTarget().invokeExact(listener, view);
      }
      catch (Throwable thrown)
      {
        // A target exception, or a stored error thrown by linked.get(), leaves here as the same
        // object.
        throw Linkage.pass(thrown);
      }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap into cell 1, which invokeOnClick shares. A failed
     * lookup becomes a LinkageError through Linkage.failure and is thrown on this and every later
     * call.
     */
    private static MethodHandle bootstrapHandle()
    {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null)
        try
        {
          linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        }
        catch (ReflectiveOperationException exception)
        {
          linked = Linkage.keep(1, null, Linkage.failure(exception));
        }
        catch (LinkageError error)
        {
          linked = Linkage.keep(1, null, error);
        }
      return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType()
    {
      // Must match bootstrap's (Lookup, String, MethodType, MethodHandle)CallSite signature, or
      // findStatic throws NoSuchMethodException.
      return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
    }

    private static MethodType constructorType()
    {
      return MethodType.methodType(Void.TYPE, new Class[] { ActionBarView$3.class, ActionBarView.class });
    }

    private static MethodHandle constructorHandle()
    {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null)
        try
        {
          // findSpecial with this class as caller binds the private method without virtual
          // dispatch and prepends the receiver. So constructorBodyType (ActionBarView)void becomes
          // (ActionBarView$3, ActionBarView)void, the constructorType that Linkage.site checks.
          linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ActionBarView$3.class, "$$robo$$com_android_internal_widget_ActionBarView_3$__constructor__", constructorBodyType(), ActionBarView$3.class), null);
        }
        catch (ReflectiveOperationException exception)
        {
          linked = Linkage.keep(2, null, Linkage.failure(exception));
        }
        catch (LinkageError error)
        {
          linked = Linkage.keep(2, null, error);
        }
      return (MethodHandle)linked.get();
    }

    private static MethodType constructorBodyType()
    {
      return MethodType.methodType(Void.TYPE, new Class[] { ActionBarView.class });
    }

    /**
     * Uses the same linking scheme as invokeConstructor, with cell 3. For example, Linkage.site
     * gets [lookup, "onClick", (ActionBarView$3,View)void, handle] and compares the site's target
     * type with element 2, that MethodType.
     */
    private static void invokeOnClick(ActionBarView$3 listener, View clicked)
    {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null)
        try
        {
          linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onClick", onClickType(), onClickHandle()), null);
        }
        catch (LinkageError error)
        {
          linked = Linkage.keep(3, null, error);
        }
      try
      {
        ((CallSite)linked.get()).getTarget().invokeExact(listener, clicked);
      }
      catch (Throwable thrown)
      {
        throw Linkage.pass(thrown);
      }
    }

    private static MethodType onClickType()
    {
      return MethodType.methodType(Void.TYPE, new Class[] { ActionBarView$3.class, View.class });
    }

    private static MethodHandle onClickHandle()
    {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null)
        try
        {
          // Binds the private onClick body, and findSpecial turns onClickBodyType (View)void into
          // onClickType by adding the receiver.
          linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ActionBarView$3.class, "$$robo$$com_android_internal_widget_ActionBarView_3$onClick", onClickBodyType(), ActionBarView$3.class), null);
        }
        catch (ReflectiveOperationException exception)
        {
          linked = Linkage.keep(4, null, Linkage.failure(exception));
        }
        catch (LinkageError error)
        {
          linked = Linkage.keep(4, null, error);
        }
      return (MethodHandle)linked.get();
    }

    private static MethodType onClickBodyType()
    {
      return MethodType.methodType(Void.TYPE, new Class[] { View.class });
    }

    /**
     * This site gets no body handle, because initBootstrapType has only Lookup, String and
     * MethodType, so Linkage.site passes three arguments.
     */
    private static Object invokeInitializing(ActionBarView$3 listener)
    {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null)
        try
        {
          linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
        }
        catch (LinkageError error)
        {
          linked = Linkage.keep(5, null, error);
        }
      try
      {
        // The cast fixes the symbolic return type to Object, so the call matches initType exactly
        // as invokeExact requires.
        return (Object)((CallSite)linked.get()).getTarget().invokeExact(listener);
      }
      catch (Throwable thrown)
      {
        throw Linkage.pass(thrown);
      }
    }

    private static MethodHandle initBootstrapHandle()
    {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null)
        try
        {
          linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
        }
        catch (ReflectiveOperationException exception)
        {
          linked = Linkage.keep(6, null, Linkage.failure(exception));
        }
        catch (LinkageError error)
        {
          linked = Linkage.keep(6, null, error);
        }
      return (MethodHandle)linked.get();
    }

    private static MethodType initBootstrapType()
    {
      return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType initType()
    {
      return MethodType.methodType(Object.class, new Class[] { ActionBarView$3.class });
    }

    /**
     * Each instance holds either a linked value or the LinkageError raised while linking it, and
     * every caller passes null for the other.
     */
    private static final class Linkage
    {
      /**
       * Indexed 0 to 6 by the helpers above. An index of 7 would throw IndexOutOfBoundsException.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
      final LinkageError error;
      final Object value;

      Linkage(Object value, LinkageError error)
      {
        this.value = value;
        this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error)
      {
        // Only the first Linkage enters an empty cell. A thread that loses the race gets the
        // winner's entry from the next line, so all callers see one entry per cell.
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
      }

      Object get()
      {
        // A stored error is thrown on every call, so a linking failure is permanent for that cell.
        if (this.error != null)
          throw this.error;
        return this.value;
      }

      /**
       * In every caller arguments[2] is the expected MethodType. A result that is not a CallSite,
       * or whose target type differs, is rejected, and that exception, like any non-Error
       * throwable, is wrapped in BootstrapMethodError, a LinkageError that callers can store.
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
        catch (Error error)
        {
          throw error;
        }
        catch (Throwable thrown)
        {
          throw new BootstrapMethodError(thrown);
        }
      }

      /**
       * Requires at least two bootstrap parameters with Lookup first, then casts the result to the
       * class in arguments[2] through an identity handle. A result of another type fails with
       * ClassCastException, which is wrapped in BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments)
      {
        try
        {
          if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
            throw new BootstrapMethodError();
          return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
        catch (Error error)
        {
          throw error;
        }
        catch (Throwable thrown)
        {
          throw new BootstrapMethodError(thrown);
        }
      }

      /**
       * For example, a NoSuchMethodException without a cause becomes a NoSuchMethodError with the
       * same message and that exception as its cause. A cause that is already a LinkageError is
       * returned unchanged.
       */
      static LinkageError failure(ReflectiveOperationException thrown)
      {
        if ((thrown.getCause() instanceof LinkageError))
          return (LinkageError)thrown.getCause();
        // This is the fallback for other exception types, and the three subclasses below all
        // extend it, so one variable can hold whichever one matches.
        IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
        if ((thrown instanceof IllegalAccessException))
          error = new IllegalAccessError(thrown.getMessage());
        if ((thrown instanceof NoSuchMethodException))
          error = new NoSuchMethodError(thrown.getMessage());
        if ((thrown instanceof NoSuchFieldException))
          error = new NoSuchFieldError(thrown.getMessage());
        error.initCause((thrown.getCause() != null) ? thrown.getCause() : thrown);
        return error;
      }

      // Rethrows any throwable without declaring it as checked.
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown)
        throws T
      {
        // The cast to T is erased, so the original throwable leaves unchanged. The
        // RuntimeException return type only lets callers write throw pass(...), and no value is
        // ever returned.
        throw (T)thrown;
      }
    }
}
