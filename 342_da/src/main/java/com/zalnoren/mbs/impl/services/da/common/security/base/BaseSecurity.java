package com.zalnoren.mbs.impl.services.da.common.security.base;

import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogExt;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.util.Dictionary;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.ConfigurationException;

/**
 * The <i>doPrivileged</i> with no security dependencies.
 *
 * This class privatize <code>PrivilegedAction</code>s and
 * <code>PrivilegedExceptionAction</code>s calling <code>doPrivileged()</code> of
 * <code>AccessController</code> and opens the real implementation in the subclass
 * while the security dependence is physically separated to <code>SecurityUtil</code>.
 *
 * Instead the privileged code calls <code>dispatchPrivileged()</code> to execute
 * the internal privileged logic. The subclass some methods corresponding to the privileged call.
 * Each call delegates the call to some protected method which performs the action.
 *
 */
public abstract class BaseSecurity implements PrivilegedDispatcher {

   /** The privileged configuration update of a <code>ManagedLogExt</code>. */
   public static final int MANAGED_LOG_EXT = -1000;

   /** The load <code>class</code>. */
   public static final int LOAD_CLASS = -1001;

   /** A security manager, or null if none has been set. */
   protected static SecurityManager sm;

   /** Indicates whether a security manager exists in the current execution context. */
   protected static boolean hasSecurity;

   /** The privileged util implementation. */
   protected static SecurityUtil util;

   /** A singleton reference to <code>this</code>. */
   protected static BaseSecurity impl;

   /**
    * Default constructor.
    */
   protected BaseSecurity() {
      ;
   }

   /**
    * Initializes the singleton.
    */
   protected static void init() {
      // The security manager is read once; flags set here do not follow later changes of the
      // manager.
      BaseSecurity.sm = System.getSecurityManager();
      BaseSecurity.hasSecurity = (BaseSecurity.sm != null);
      // util is created only with security on, so the privileged methods need init to have found a
      // manager and impl to be set.
      if (BaseSecurity.hasSecurity) {
         BaseSecurity.util = new SecurityUtil();
      }
   }

   /**
    * Determines if security is on.
    *
    * @return true if security is on.
    */
   public static boolean hasSecurity() {
      return BaseSecurity.hasSecurity;
   }

   /**
    * Delegates the privileged execution to <code>dispatchPrivileged</code>.
    * Performs the same security checks.
    *
    * @param action  - the action code.
    * @param arg1 - the first parameter.
    *
    * @return the returned value after <code>dispatchPrivileged()</code> is complete.
    */
   public static Object privileged(final int action, final Object arg1) {
      try {
         // Checked exceptions from the action are wrapped in RuntimeException; runtime ones pass
         // unchanged.
         return BaseSecurity.util.doPrivileged(BaseSecurity.impl, action, arg1);

      } catch (final RuntimeException ex) {
         throw ex;
      } catch (final Exception ex) {
         throw new RuntimeException(ex.getMessage(), ex);
      }
   }

   /**
    * Delegates the privileged execution to <code>dispatchPrivileged</code>.
    * Performs the same security checks.
    *
    * @param action  - the action code.
    * @param arg1 - the first parameter.
    * @param arg2 - the second parameter.
    *
    * @return the returned value after <code>dispatchPrivileged()</code> is complete.
    */
   public static Object privileged(final int action, final Object arg1, final Object arg2) {
      try {
         return BaseSecurity.util.doPrivileged(BaseSecurity.impl, action, arg1, arg2);

      } catch (final RuntimeException ex) {
         throw ex;
      } catch (final Exception ex) {
         throw new RuntimeException(ex.getMessage(), ex);
      }
   }

   /**
    * Delegates the privileged execution to <code>dispatchPrivileged</code>.
    * Performs the same security checks.
    *
    * @param action  - the action code.
    * @param arg1 - the first parameter.
    *
    * @return the returned value after <code>dispatchPrivileged()</code> is complete.
    *
    * @throws InvalidSyntaxException
    *       when <code>dispatchPrivileged</code> throws with this exception
    */
   public static Object privilegedSyntax(final int action, final Object arg1) throws InvalidSyntaxException {
      try {
         return BaseSecurity.util.doPrivileged(BaseSecurity.impl, action, arg1);

      } catch (final InvalidSyntaxException ex) {
         throw ex;

      } catch (final RuntimeException ex) {
         throw ex;
      } catch (final Exception ex) {
         throw new RuntimeException(ex.getMessage(), ex);
      }
   }

   /**
    * Delegates the privileged execution to <code>dispatchPrivileged</code>.
    * Performs the same security checks.
    *
    * @param action  - the action code.
    * @param arg1 - the first parameter.
    * @param arg2 - the second parameter.
    *
    * @return the returned value after <code>dispatchPrivileged()</code> is complete.
    *
    * @throws InvalidSyntaxException
    *       when <code>dispatchPrivileged</code> throws with this exception
    */
   public static Object privilegedSyntax(final int action, final Object arg1, final Object arg2) throws InvalidSyntaxException {
      try {
         return BaseSecurity.util.doPrivileged(BaseSecurity.impl, action, arg1, arg2);

      } catch (final InvalidSyntaxException ex) {
         throw ex;

      } catch (final RuntimeException ex) {
         throw ex;
      } catch (final Exception ex) {
         throw new RuntimeException(ex.getMessage(), ex);
      }
   }

   /**
    * Delegates the privileged execution to <code>dispatchPrivileged</code>.
    * Performs the same security checks.
    *
    * @param action  - the action code.
    * @param arg1 - the first parameter.
    * @param arg2 - the second parameter.
    * @param arg3 - the third parameter.
    *
    * @return the returned value after <code>dispatchPrivileged()</code> is complete.
    *
    * @throws InvalidSyntaxException
    *       when <code>dispatchPrivileged</code> throws with this exception
    */
   public static Object privilegedSyntax(final int action, final Object arg1, final Object arg2, final Object arg3) throws InvalidSyntaxException {
      try {
         return BaseSecurity.util.doPrivileged(BaseSecurity.impl, action, arg1, arg2, arg3);

      } catch (final InvalidSyntaxException ex) {
         throw ex;

      } catch (final RuntimeException ex) {
         throw ex;
      } catch (final Exception ex) {
         throw new RuntimeException(ex.getMessage(), ex);
      }
   }

   /**
    * Delegates the privileged execution to <code>dispatchPrivileged</code>.
    * Performs the same security checks.
    *
    * @param action  - the action code.
    * @param arg1 - the first parameter.
    * @param arg2 - the second parameter.
    *
    * @return the returned value after <code>dispatchPrivileged()</code> is complete.
    *
    * @throws ConfigurationException
    *       when <code>dispatchPrivileged</code> throws this exception
    */
   public static Object privilegedConfiguration(final int action, final Object arg1, final Object arg2)
   throws ConfigurationException {
      try {
         return BaseSecurity.util.doPrivileged(BaseSecurity.impl, action, arg1, arg2);

      } catch (final ConfigurationException ex) {
         throw ex;
      } catch (final RuntimeException ex) {
         throw ex;
      } catch (final Exception ex) {
         throw new RuntimeException(ex.getMessage(), ex);
      }
   }

   /**
    * Delegates the privileged execution to <code>dispatchPrivileged</code>.
    * Performs the same security checks.
    *
    * @param action  - the action code.
    * @param arg1 - the first parameter.
    * @param arg2 - the second parameter.
    * @param arg3 - the third parameter.
    *
    * @return the returned value after <code>dispatchPrivileged()</code> is complete.
    *
    * @throws ClassNotFoundException
    *       when <code>dispatchPrivileged</code> throws this exception
    */
   public static Object privilegedCNFE(final int action, final Object arg1, final Object arg2, final Object arg3) throws ClassNotFoundException {
      try {
         return BaseSecurity.util.doPrivileged(BaseSecurity.impl, action, arg1, arg2, arg3);

      } catch (final ClassNotFoundException ex) {
         throw ex;
      } catch (final RuntimeException ex) {
         throw ex;
      } catch (final Exception ex) {
         throw new RuntimeException(ex.getMessage(), ex);
      }
   }

   /**
    * Delegates the privileged execution to <code>dispatchPrivileged</code>.
    * Performs the same security checks.
    *
    * @param action  - the action code.
    * @param arg1 - the first parameter.
    * @param arg2 - the second parameter.
    *
    * @return the returned value after <code>dispatchPrivileged()</code> is complete.
    *
    * @throws Exception   when <code>dispatchPrivileged</code> throws this exception
    */
   public static Object privilegedException(final int action, final Object arg1, final Object arg2) throws Exception {
      // The two trailing nulls fill arg3 and arg4; every checked exception reaches the caller as
      // it is.
      return BaseSecurity.util.doPrivileged(BaseSecurity.impl, action, arg1, arg2, null, null);
   }

   /**
    * Delegates the privileged execution to <code>dispatchPrivileged</code>.
    * Performs the same security checks.
    *
    * @param action  - the action code.
    * @param arg1 - the first parameter.
    * @param arg2 - the second parameter.
    *
    * @return the returned value after <code>dispatchPrivileged()</code> is complete.
    *
    * @throws Throwable   when <code>dispatchPrivileged</code> throws this exception
    */
   public static Object privilegedThrowable(final int action, final Object arg1, final Object arg2) throws Throwable {
      return BaseSecurity.util.doPrivileged(BaseSecurity.impl, action, arg1, arg2, null, null);
   }

   /**
    * Delegates the privileged execution to <code>dispatchPrivileged</code>.
    * Performs the same security checks.
    *
    * @param action  - the action code.
    * @param arg1 - the first parameter.
    * @param arg2 - the second parameter.
    * @param arg3 - the third parameter.
    * @param arg4 - the fourth parameter.
    *
    * @return the returned value after <code>dispatchPrivileged()</code> is complete.
    *
    * @throws Throwable   when <code>dispatchPrivileged</code> throws this exception
    */
   public static Object privilegedThrowable(final int action, final Object arg1, final Object arg2, final Object arg3,
         final Object arg4) throws Throwable {
      return BaseSecurity.util.doPrivileged(BaseSecurity.impl, action, arg1, arg2, arg3, arg4);
   }

   /**
    * Delegates the privileged execution to <code>dispatchPrivileged</code>.
    * Performs the same security checks.
    *
    * @param action  - the action code.
    * @param arg1 - the first parameter.
    * @param arg2 - the second parameter.
    * @param arg3 - the third parameter.
    *
    * @return the returned value after <code>dispatchPrivileged()</code> is complete.
    */
   public static Object privileged(final int action, final Object arg1, final Object arg2, final Object arg3) {
      try {
         return BaseSecurity.util.doPrivileged(BaseSecurity.impl, action, arg1, arg2, arg3);

      } catch (final RuntimeException ex) {
         throw ex;
      } catch (final Exception ex) {
         throw new RuntimeException(ex.getMessage(), ex);
      }
   }

   /**
    * Delegates the privileged execution to <code>dispatchPrivileged</code>.
    * Performs the same security checks.
    *
    * @param action  - the action code.
    *
    * @param arg1 - the first parameter.
    * @param arg2 - the second parameter.
    * @param arg3 - the third parameter.
    * @param arg4 - the fourth parameter.
    *
    * @return the returned value after <code>dispatchPrivileged()</code> is complete.
    */
   public static Object privileged(final int action, final Object arg1, final Object arg2, final Object arg3,
         final Object arg4) {
      try {
         return BaseSecurity.util.doPrivileged(BaseSecurity.impl, action, arg1, arg2, arg3, arg4);

      } catch (final RuntimeException ex) {
         throw ex;
      } catch (final Exception ex) {
         throw new RuntimeException(ex.getMessage(), ex);
      }
   }

   /**
    * Delegates the privileged execution to corresponding methods,
    * implemented in the subclasses.
    *
    * @param action  - the action code.
    *
    * @param arg1 - the first parameter.
    * @param arg2 - the second parameter.
    * @param arg3 - the third parameter.
    * @param arg4 - the fourth parameter.
    *
    * @return the returned value after <code>dispatchPrivileged()</code> is complete,
    * or null for void executions.
    *
    * @throws Exception if thrown from <code>dispatchPrivilegedThrowable</code>
    */
   public final Object dispatchPrivileged(final int action, final Object arg1, final Object arg2, final Object arg3,
         final Object arg4) throws Exception {
      try {
         Object o;

         // The negative codes are handled here; any other code goes to the subclass.
         switch (action) {
            case LOAD_CLASS : {
               return dispatchLoadClass(arg1, (String)arg2, ((Boolean)arg3).booleanValue());
            }

            // Used by ManagedLogExt.updated when security is on; arg1 must be the log and arg2 its
            // properties.
            case MANAGED_LOG_EXT : {
               ((ManagedLogExt)arg1).updatedSecure((Dictionary<String, Object>)arg2);
               return null;
            }

            default:
               o = dispatchPrivilegedThrowable(action, arg1, arg2, arg3, arg4);
               break;
         }
         return o;

      } catch (final Exception ex) {
         throw ex;
      } catch (final Error er) {
         throw er;
      } catch (final Throwable t) {
         throw new RuntimeException(t.getMessage(), t);
      }

   }

   /**
    * Dispatches the Throwable that must be returned.
    *
    * @param action  - the action code.
    *
    * @param arg1 - the first parameter.
    * @param arg2 - the second parameter.
    * @param arg3 - the third parameter.
    * @param arg4 - the fourth parameter.
    *
    * @return the returned value after <code>dispatchPrivileged()</code> is complete,
    * or null for void executions.
    *
    * @throws Throwable when the execution fails.
    */
   protected abstract Object dispatchPrivilegedThrowable(final int action, final Object arg1, final Object arg2, final Object arg3,
         final Object arg4) throws Throwable;

   /**
    * Bypasses security for class load.
    */
   protected Class dispatchLoadClass(final Object loader, final String name, final boolean resolve)
         throws ClassNotFoundException {
      // This base version loads nothing and returns null; LOAD_CLASS yields a class only if a
      // subclass overrides it.
      return null;
   }

}
