/*
 * Runnable that refreshes a DigitalClock: it replaces the clock's mCalendar with
 * Calendar.getInstance() when the captured timezoneChanged flag is true, then calls updateTime.
 * Construction and run reach their private body methods only through call sites that are built on
 * first use from Robolectric's InvokeDynamicSupport.bootstrap, each given a findSpecial handle on
 * its body. Both constructors first fill __robo_data__ from a site made by
 * InvokeDynamicSupport.bootstrapInit. The nested Linkage class caches every handle, site or
 * linking error in seven shared atomic cells, so each is resolved once per class.
 */
package com.android.internal.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * The ShadowedObject contract is met by exposing __robo_data__ through $$robo$getData.
 */
public class DigitalClock$TimeChangedReceiver$1 implements Runnable, ShadowedObject {
    /**
     * Per-instance data from the initializing call site, written by $$robo$init only while it is
     * still null.
     */
    public Object __robo_data__;

	/**
	 * Copies the three captured values into fields. Only constructorHandle reaches this method,
	 * through invokeConstructor.
	 */
	private void $$robo$$com_android_internal_widget_DigitalClock_TimeChangedReceiver_1$__constructor__(DigitalClock.TimeChangedReceiver timeChangedReceiver, boolean timezoneChanged, DigitalClock clock)
	{
		this.receiver = timeChangedReceiver;
		this.val$timezoneChanged = timezoneChanged;
		this.val$clock = clock;
	}

	/**
	 * Reached only through runHandle and the site in invokeRun. With timezoneChanged false the
	 * existing Calendar is kept and only updateTime runs. After the no-argument constructor
	 * val$clock is null, so this body throws NullPointerException.
	 */
	private final void $$robo$$com_android_internal_widget_DigitalClock_TimeChangedReceiver_1$run()
	{
		if (this.val$timezoneChanged)
			this.val$clock.mCalendar = Calendar.getInstance();
		this.val$clock.updateTime();
	}
	
	/**
	 * Calls the body directly, bypassing the call site that the public constructor uses.
	 */
	private void __constructor__(DigitalClock.TimeChangedReceiver timeChangedReceiver, boolean timezoneChanged, DigitalClock clock)
	{
		$$robo$$com_android_internal_widget_DigitalClock_TimeChangedReceiver_1$__constructor__(timeChangedReceiver, timezoneChanged, clock);
	}

	DigitalClock.TimeChangedReceiver receiver;
	/**
	 * Read by run to decide whether mCalendar is replaced before updateTime.
	 */
	boolean val$timezoneChanged;
	DigitalClock val$clock;
	
	public DigitalClock$TimeChangedReceiver$1(DigitalClock.TimeChangedReceiver timeChangedReceiver, boolean timezoneChanged, DigitalClock clock)
	{
		// $$robo$init runs first, so __robo_data__ is set before invokeConstructor assigns the fields.
		$$robo$init();
		invokeConstructor(this, timeChangedReceiver, timezoneChanged, clock);
	}
	
	@Override
	public void run()
	{
		// Goes through the call site in cell 3, and anything the target throws reaches the caller
		// unchanged.
		invokeRun(this);
	}

	/**
	 * Sets only __robo_data__, so the three captured fields keep their defaults of null and false.
	 */
	public DigitalClock$TimeChangedReceiver$1()
	{
		$$robo$init();
	}

  	/**
  	 * The null check means a repeated call never invokes the initializing site a second time.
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
     * Links cell 0 on first use from bootstrapHandle and constructorHandle. A LinkageError from
     * either helper, or from Linkage.site, is stored there, so every later construction throws it
     * again without retrying.
     */
    private static void invokeConstructor(DigitalClock$TimeChangedReceiver$1 runnable, DigitalClock.TimeChangedReceiver timeChangedReceiver, boolean timezoneChanged, DigitalClock clock)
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
      // invokeExact needs the static types to match constructorType exactly. timezoneChanged must
      // stay a primitive boolean, because a boxed Boolean would not match Boolean.TYPE.
      try
      {
        ((CallSite)linked.get()).getTarget().invokeExact(runnable, timeChangedReceiver, timezoneChanged, clock);
      }
      catch (Throwable thrown)
      {
        throw Linkage.pass(thrown);
      }
    }

    /**
     * A failed lookup is stored as a LinkageError and rethrown by linked.get() on each call. The
     * site being linked then catches it and stores it in its own cell.
     */
    private static MethodHandle bootstrapHandle()
    {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null)
        try
        {
          // invokeConstructor and invokeRun share cell 1, so bootstrap is looked up only once.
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
      // Must equal bootstrap's (Lookup, String, MethodType, MethodHandle)CallSite signature for
      // findStatic to find it.
      return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class });
    }

    private static MethodType constructorType()
    {
      // Linkage.site compares the bootstrap's site target type against this value, so it has to
      // list the same four types in the same order.
      return MethodType.methodType(Void.TYPE, new Class[] { DigitalClock$TimeChangedReceiver$1.class, DigitalClock.TimeChangedReceiver.class, Boolean.TYPE, DigitalClock.class });
    }

    private static MethodHandle constructorHandle()
    {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null)
        try
        {
          // findSpecial prepends the receiver to constructorBodyType, so (TimeChangedReceiver,
          // boolean, DigitalClock)void becomes (DigitalClock$TimeChangedReceiver$1,
          // TimeChangedReceiver, boolean, DigitalClock)void, which is constructorType.
          linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(DigitalClock$TimeChangedReceiver$1.class, "$$robo$$com_android_internal_widget_DigitalClock_TimeChangedReceiver_1$__constructor__", constructorBodyType(), DigitalClock$TimeChangedReceiver$1.class), null);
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
      // Boolean.TYPE matches the body's primitive boolean parameter. With Boolean.class,
      // findSpecial would throw NoSuchMethodException, which failure turns into a
      // NoSuchMethodError stored in cell 2.
      return MethodType.methodType(Void.TYPE, new Class[] { DigitalClock.TimeChangedReceiver.class, Boolean.TYPE, DigitalClock.class });
    }

    /**
     * Links cell 3 the same way. For example, Linkage.site gets [lookup, "run",
     * (DigitalClock$TimeChangedReceiver$1)void, handle] and checks the target type against element
     * 2.
     */
    private static void invokeRun(DigitalClock$TimeChangedReceiver$1 runnable)
    {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null)
        try
        {
          linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
        }
        catch (LinkageError error)
        {
          linked = Linkage.keep(3, null, error);
        }
      try
      {
        ((CallSite)linked.get()).getTarget().invokeExact(runnable);
      }
      catch (Throwable thrown)
      {
        throw Linkage.pass(thrown);
      }
    }

    private static MethodType runType()
    {
      return MethodType.methodType(Void.TYPE, new Class[] { DigitalClock$TimeChangedReceiver$1.class });
    }

    private static MethodHandle runHandle()
    {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null)
        try
        {
          // Binds the private run body without virtual dispatch, and the lookup made in this class
          // supplies the private access findSpecial needs.
          linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(DigitalClock$TimeChangedReceiver$1.class, "$$robo$$com_android_internal_widget_DigitalClock_TimeChangedReceiver_1$run", runBodyType(), DigitalClock$TimeChangedReceiver$1.class), null);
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

    /**
     * No parameters here, because findSpecial adds the receiver, giving runType.
     */
    private static MethodType runBodyType()
    {
      return MethodType.methodType(Void.TYPE);
    }

    /**
     * This site takes no body handle, because initBootstrapType lists only Lookup, String and
     * MethodType, so three arguments go to the bootstrap.
     */
    private static Object invokeInitializing(DigitalClock$TimeChangedReceiver$1 runnable)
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
        // The cast makes the symbolic return type Object, matching initType for invokeExact.
        return (Object)((CallSite)linked.get()).getTarget().invokeExact(runnable);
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
      return MethodType.methodType(Object.class, new Class[] { DigitalClock$TimeChangedReceiver$1.class });
    }

    /**
     * Each instance pairs a linked value with a LinkageError, and every caller sets exactly one of
     * the two.
     */
    private static final class Linkage
    {
      /**
       * The cells are 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 run site, 4
       * run body, 5 init site and 6 init bootstrap handle.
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
        // A cell that is already filled is left alone, so when two threads race both get the first
        // stored entry back.
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
      }

      Object get()
      {
        // Throwing the stored error on each call means a cell that failed once fails the same way
        // forever.
        if (this.error != null)
          throw this.error;
        return this.value;
      }

      /**
       * arguments[2] is the expected MethodType in every caller. A non-CallSite result or a
       * target-type mismatch raises an exception that, like any other non-Error, becomes
       * BootstrapMethodError, so callers can store it as a LinkageError.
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
       * Rejects a bootstrap without at least two parameters and Lookup first, then casts its
       * result to the class in arguments[2]. A mismatched result ends as BootstrapMethodError
       * wrapping ClassCastException.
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
       * For example, an IllegalAccessException without a cause becomes an IllegalAccessError with
       * the same message and that exception as its cause. A cause that is already a LinkageError
       * is returned unchanged.
       */
      static LinkageError failure(ReflectiveOperationException thrown)
      {
        if ((thrown.getCause() instanceof LinkageError))
          return (LinkageError)thrown.getCause();
        // This is the fallback for any other exception type, and the later checks replace it with
        // a subclass when one matches.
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
        // T is erased, so the cast checks nothing and the throwable escapes as is. The
        // RuntimeException return type only lets callers write throw pass(...).
        throw (T)thrown;
      }
    }
}
