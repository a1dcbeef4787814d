/*
 * Defines a Session subclass whose run asks the session's authenticator to edit properties for the
 * session account type. Its constructor body, run and toDebugString are each routed through a
 * lazily linked CallSite rather than running directly. Each public entry point calls a static link
 * method that, on first use, looks up a bootstrap on Robolectric's InvokeDynamicSupport, builds a
 * CallSite around a private method holding the real body, and caches the site or its linking error
 * in a shared nine-slot table. Later calls reuse the cached site and invoke its target with
 * invokeExact.
 */
package android.accounts;

import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AccountManagerService$8 extends AccountManagerService.Session implements ShadowedObject {
   /**
    * Holds the object returned by the initializing call site; $$robo$init sets it once and
    * $$robo$getData returns it.
    */
   public Object __robo_data__;
   /**
    * Assigned, together with service, only in the private constructor body below, which is reached
    * through linkConstructor.
    */
   String accountType;
   AccountManagerService service;

   /**
    * Only service and accountType are stored here; the other arguments were already consumed by
    * the superclass constructor.
    */
   private void $$robo$$android_accounts_AccountManagerService_8$__constructor__(AccountManagerService service, AccountManagerService.UserAccounts accounts, IAccountManagerResponse response, String sessionAccountType, boolean expectActivityLaunch, boolean stripAuthTokenFromResult, String accountType) {
      this.service = service;
      this.accountType = accountType;
   }

   private final void $$robo$$android_accounts_AccountManagerService_8$run() throws RemoteException {
      // Passes this session as the response and the superclass's mAccountType, which is the
      // sessionAccountType given to super, not the accountType field.
      this.mAuthenticator.editProperties(this, this.mAccountType);
   }

   private final String $$robo$$android_accounts_AccountManagerService_8$toDebugString(long now) {
      // For a superclass string "S" and accountType "mail" this yields "S, editProperties,
      // accountType mail".
      return super.toDebugString(now) + ", editProperties" + ", accountType " + this.accountType;
   }

   private void __constructor__(AccountManagerService service, AccountManagerService.UserAccounts accounts, IAccountManagerResponse response, String sessionAccountType, boolean expectActivityLaunch, boolean stripAuthTokenFromResult, String accountType) {
      $$robo$$android_accounts_AccountManagerService_8$__constructor__(service, accounts, response, sessionAccountType, expectActivityLaunch, stripAuthTokenFromResult, accountType);
   }

   public AccountManagerService$8(AccountManagerService service, AccountManagerService.UserAccounts accounts, IAccountManagerResponse response, String sessionAccountType, boolean expectActivityLaunch, boolean stripAuthTokenFromResult, String accountType) {
      // Session is an inner class of AccountManagerService, so the qualified super call makes
      // service its enclosing instance.
      service.super(accounts, response, sessionAccountType, expectActivityLaunch, stripAuthTokenFromResult);
      // Runs before linkConstructor, so the per-instance data exists before the linked constructor
      // body executes.
      this.$$robo$init();
      linkConstructor(this, service, accounts, response, sessionAccountType, expectActivityLaunch, stripAuthTokenFromResult, accountType);
   }

   @Override
   public void run() throws RemoteException {
      linkRun(this);
   }

   @Override
   protected String toDebugString(long now) {
      return linkToDebugString(this, now);
   }

   @Override
   protected void $$robo$init() {
      // The null check means a second call keeps the first result instead of linking and
      // initializing again.
      if(this.__robo_data__ == null) {
         this.__robo_data__ = linkInitializing(this);
      }
   }

   @Override
   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   private static void linkConstructor(AccountManagerService$8 instance, AccountManagerService service, AccountManagerService.UserAccounts accounts, IAccountManagerResponse response, String sessionAccountType, boolean expectActivityLaunch, boolean stripAuthTokenFromResult, String accountType) {
      // Slot 0 caches the constructor call site; a null slot means it has not been linked yet.
      CallLinkage linked = CallLinkage.cells.get(0);
      if(linked == null) {
         try {
            // A failure here, including a cached error rethrown by siteBootstrap, is stored in
            // slot 0, so every later construction rethrows the same error.
            linked = CallLinkage.keep(0, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(0, null, error);
         }
      }

      // invokeExact needs the exact static types; site has already checked that the target type
      // equals constructorType.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(instance, service, accounts, response, sessionAccountType, expectActivityLaunch, stripAuthTokenFromResult, accountType);
      } catch (Throwable thrown) {
         // pass rethrows checked and unchecked throwables unchanged, so the method needs no throws
         // clause.
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, shared by the constructor, run
    * and toDebugString sites.
    */
   private static MethodHandle siteBootstrap() {
      CallLinkage linked = CallLinkage.cells.get(1);
      if(linked == null) {
         try {
            linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", siteBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType siteBootstrapType() {
      // The lookup, name, type and implementation handle order must match the argument list that
      // site passes to the bootstrap.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorType() {
      // The receiver comes first, followed by the constructor arguments in declaration order; site
      // compares the target type against exactly this type.
      Class[] parameters = new Class[]{AccountManagerService$8.class, AccountManagerService.class, AccountManagerService.UserAccounts.class, IAccountManagerResponse.class, String.class, Boolean.TYPE, Boolean.TYPE, String.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static MethodHandle constructorHandle() {
      CallLinkage linked = CallLinkage.cells.get(2);
      if(linked == null) {
         try {
            // findSpecial with this class as the special caller binds the private method without
            // virtual dispatch and prepends the receiver, so the handle type becomes
            // constructorType.
            linked = CallLinkage.keep(2, MethodHandles.lookup().findSpecial(AccountManagerService$8.class, "$$robo$$android_accounts_AccountManagerService_8$__constructor__", roboConstructorType(), AccountManagerService$8.class), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType roboConstructorType() {
      // Leaves out the receiver because findSpecial adds it to the handle type.
      Class[] parameters = new Class[]{AccountManagerService.class, AccountManagerService.UserAccounts.class, IAccountManagerResponse.class, String.class, Boolean.TYPE, Boolean.TYPE, String.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Follows the constructor pattern, with slot 3 for the site and slot 4 for the handle.
    */
   private static void linkRun(AccountManagerService$8 instance) {
      CallLinkage linked = CallLinkage.cells.get(3);
      if(linked == null) {
         try {
            linked = CallLinkage.keep(3, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "run", runType(), runHandle()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(3, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodType runType() {
      // Only the receiver, matching the no-argument run body once findSpecial prepends it.
      Class[] parameters = new Class[]{AccountManagerService$8.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static MethodHandle runHandle() {
      CallLinkage linked = CallLinkage.cells.get(4);
      if(linked == null) {
         try {
            linked = CallLinkage.keep(4, MethodHandles.lookup().findSpecial(AccountManagerService$8.class, "$$robo$$android_accounts_AccountManagerService_8$run", roboRunType(), AccountManagerService$8.class), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(4, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType roboRunType() {
      // Empty because the run body takes no arguments besides the receiver.
      Class[] parameters = new Class[0];
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Uses slot 5 for the site and slot 6 for the handle.
    */
   private static String linkToDebugString(AccountManagerService$8 instance, long now) {
      CallLinkage linked = CallLinkage.cells.get(5);
      if(linked == null) {
         try {
            linked = CallLinkage.keep(5, CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "toDebugString", toDebugStringType(), toDebugStringHandle()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(5, null, error);
         }
      }

      try {
         // The String cast is part of the exact call type that invokeExact requires.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(instance, now);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodType toDebugStringType() {
      Class[] parameters = new Class[]{AccountManagerService$8.class, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static MethodHandle toDebugStringHandle() {
      CallLinkage linked = CallLinkage.cells.get(6);
      if(linked == null) {
         try {
            linked = CallLinkage.keep(6, MethodHandles.lookup().findSpecial(AccountManagerService$8.class, "$$robo$$android_accounts_AccountManagerService_8$toDebugString", roboToDebugStringType(), AccountManagerService$8.class), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(6, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(6, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType roboToDebugStringType() {
      // Just the long timestamp; findSpecial supplies the receiver.
      Class[] parameters = new Class[]{Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Slots 7 and 8 are used here, and the site is built with the three-argument init bootstrap and
    * no implementation handle.
    */
   private static Object linkInitializing(AccountManagerService$8 instance) {
      CallLinkage linked = CallLinkage.cells.get(7);
      if(linked == null) {
         try {
            linked = CallLinkage.keep(7, CallLinkage.site(initBootstrap(), MethodHandles.lookup(), "initializing", initType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(7, null, error);
         }
      }

      try {
         return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodHandle initBootstrap() {
      CallLinkage linked = CallLinkage.cells.get(8);
      if(linked == null) {
         try {
            linked = CallLinkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(8, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(8, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType initBootstrapType() {
      // No trailing MethodHandle, unlike the site bootstrap type, because the init site gets no
      // implementation handle.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType initType() {
      Class[] parameters = new Class[]{AccountManagerService$8.class};
      // Returns Object, matching the cast in linkInitializing and the type of __robo_data__.
      return MethodType.methodType(Object.class, parameters);
   }

   // Caches each lazily linked call site or handle, or the error raised while linking it.
   private static final class CallLinkage {
      /**
       * Nine slots, indexed 0 to 8: site and handle pairs for the constructor, run and
       * toDebugString, the shared site bootstrap, the init site and the init bootstrap.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet lets the first thread to finish linking win; a racing thread drops its
         // own result and returns the stored one, so all callers share one outcome.
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A cached linking error is rethrown on every access rather than retrying the link.
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            // The bootstrap result must be a CallSite whose target type equals the requested type,
            // which is arguments[2] after the lookup and the name; otherwise the invokeExact calls
            // would fail.
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors such as the checks above pass through unchanged, while any other throwable is
            // wrapped in a BootstrapMethodError, which the link methods catch as a LinkageError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is reused as is; otherwise the exception type picks the error, so
         // a NoSuchMethodException becomes a NoSuchMethodError, and types not listed become an
         // IncompatibleClassChangeError.
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The exception's own cause is attached when present; otherwise the exception itself
            // becomes the cause, so the error keeps the trail back to the failed lookup.
            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      // Rethrows any throwable without the caller having to declare it.
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
