/*
 * Keeps one LogContextBundle per bundle id and deletes Configuration Admin records whose PID
 * starts with "log_" and that are bound to the log bundle's own location. Each public entry point
 * passes an operation code through su.doPrivileged with this object, and dispatchPrivileged maps
 * the code back to the matching private method. The constructor first deletes records for bundles
 * that are no longer installed. getBundleLogContext creates and caches contexts on demand,
 * removeBundle drops a bundle's context and deletes its record, and dispose closes every cached
 * context.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.services.cm.ExtConfigurationAdmin;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class LogContextTracker
  implements PrivilegedDispatcher {

  /**
   * Operation codes that dispatchPrivileged maps to the private method of the same purpose.
   */
  private static final int GET_LOG_CONTEXT = 0;
  private static final int REMOVE_CONFIGURATION = 1;
  private static final int SCAN = 2;

  /**
   * PID prefix of this tracker's configurations; the rest of the PID is a bundle symbolic name or
   * a bundle id.
   */
  private static final String PID_PREFIX = "log_";

  private BundleContext context;
  private String logBundleLoc;
  private SecurityUtil su;

  /** Bundle's log config. id - LogContext */
  private Map<Long, LogContextBundle> bundles = new HashMap<Long, LogContextBundle>();

  protected LogContextTracker(BundleContext context) {
    this.context = context;
    this.su = new SecurityUtil(false);
    this.logBundleLoc = context.getBundle().getLocation();
    // Runs once, so records left behind by bundles uninstalled before this tracker existed are
    // deleted at start-up.
    scanForRemovedBundles();
  }

  private void scanForRemovedBundles() {
    try {
      su.doPrivileged(this, SCAN, null);
    } catch (RuntimeException re) {
      throw re;
    } catch (Error e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  private void scanForRemovedBundles0() {
    Configuration[] all = null;
    ServiceTracker<ExtConfigurationAdmin, ExtConfigurationAdmin> tracker = Activator.cmTracker;
    // Without Activator.cmTracker nothing is scanned or deleted.
    if (tracker == null) {
      return;
    }
    ExtConfigurationAdmin ext = tracker.getService();
    try {
      // Prefers the ExtConfigurationAdmin service and otherwise looks up a plain
      // ConfigurationAdmin; any failure while listing leaves all as null, and the scan then stops.
      if (ext != null) {
        all = ext.listConfigurations(null);
      } else {
        ServiceReference<ConfigurationAdmin> ref = context.getServiceReference(ConfigurationAdmin.class);
        ConfigurationAdmin cm = (ref != null) ? context.getService(ref) : null;
        if (cm != null) {
          all = cm.listConfigurations(null);
        }
      }
    } catch (Exception e) {
      // ignore
    }
    if (all == null) {
      return;
    }
    Bundle[] bundles = context.getBundles();
    Set<String> bsns = new HashSet<String>();
    for (Bundle b : bundles) {
      String bsn = b.getSymbolicName();
      if (bsn != null) {
        bsns.add(bsn);
      }
    }
    for (Configuration config : all) {
      String pid = config.getPid();
      // Skips records that belong to another location or whose PID lacks the prefix.
      if (!logBundleLoc.equals(config.getBundleLocation()) || !pid.startsWith(PID_PREFIX)) {
        continue;
      }
      String bundle = pid.substring(PID_PREFIX.length());
      boolean remove = false;
      // A suffix is stale if it is not an installed symbolic name and is not the id of an
      // installed bundle; "log_42" with no bundle 42 is deleted, and "log_com.a.b" with no such
      // bundle fails to parse and is deleted too.
      if (!bsns.contains(bundle)) {
        try {
          if (context.getBundle(Long.parseLong(bundle)) == null) {
            remove = true;
          }
        } catch (NumberFormatException nfe) {
          remove = true;
        }
      }
      if (remove) {
        try {
          // A failed delete is ignored so the remaining records are still checked.
          config.delete();

        } catch (Exception e) {
          // ignore
        }
      }
    }
  }

  private void removeConfiguration(String... pids) {
    try {
      su.doPrivileged(this, REMOVE_CONFIGURATION, pids);
    } catch (RuntimeException re) {
      throw re;
    } catch (Error e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  private void removeConfiguration0(String pids[]) {
    ServiceTracker<ExtConfigurationAdmin, ExtConfigurationAdmin> tracker = Activator.cmTracker;
    if (tracker == null) {
      return;
    }
    ExtConfigurationAdmin ext = tracker.getService();
    Configuration cmdata = null;
    // Null PIDs are skipped, which is how removeBundle passes a missing symbolic name.
    for (String pid : pids) {
      if (pid == null) {
        continue;
      }
      if (ext != null) {
        cmdata = ext.findConfiguration(pid);
      } else {
        ServiceReference<ConfigurationAdmin> ref = context.getServiceReference(ConfigurationAdmin.class);
        ConfigurationAdmin cm = (ref != null) ? context.getService(ref) : null;
        if (cm != null) {
          Configuration[] configs = null;
          try {
            // Matches on service.pid with the value escaped so that special filter characters are
            // taken literally; only the first match is used, and the service is released in the
            // finally block whether or not listing fails.
            configs = cm.listConfigurations("(" + Constants.SERVICE_PID + "=" + escapeFilterValue(pid) + ')');
          } catch (Exception e) {
            // $JL-EXC$
          } finally {
            context.ungetService(ref);
          }
          cmdata = (configs != null && configs.length > 0) ? configs[0] : null;
        }
      }
      try {
        // Deletes only records bound to the log bundle's location, so a same-named record owned
        // elsewhere is left alone.
        if (cmdata != null && logBundleLoc.equals(cmdata.getBundleLocation())) {
          cmdata.delete();
        }
      } catch (Exception e) {
        // ignore
      }
    }
  }

  /** Escapes the characters that have a special meaning in an LDAP filter value. */
  private static String escapeFilterValue(String value) {
    // Puts a backslash before each backslash, parenthesis and asterisk; for example "a(b*" becomes
    // "a\(b\*".
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\' || c == '(' || c == ')' || c == '*') {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  public LogContextBundle getBundleLogContext(Bundle bundle) {
    try {
      return (LogContextBundle)su.doPrivileged(this, GET_LOG_CONTEXT, bundle);
    } catch (RuntimeException re) {
      throw re;
    } catch (Error e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  private LogContextBundle getBundleLogContext0(Bundle bundle) {
    Long bid = new Long(bundle.getBundleId());
    LogContextBundle lcb;
    // Lookup and insertion share one lock, so concurrent callers for the same bundle id get the
    // same instance.
    synchronized (this) {
      lcb = bundles.get(bid);
      if (lcb != null) {
        return lcb;
      }
      lcb = createLogContextBundle(bundle);
      bundles.put(bid, lcb);
    }
    // register runs outside the lock and only in the thread that created the instance, so each
    // cached context is registered once.
    lcb.register(context);
    return lcb;
  }

  /**
   * Overridable factory; the created context uses the "log_" prefix and the "Log: " label.
   */
  protected LogContextBundle createLogContextBundle(Bundle bundle) {
    return new LogContextBundle(bundle, PID_PREFIX, "Log: ");
  }

  public void removeBundle(String bsn, long bid) {
    LogContextBundle config;
    synchronized (this) {
      config = bundles.remove(Long.valueOf(bid));
    }
    // A cached context knows its own PID; otherwise both possible PIDs are tried, so bsn "com.a"
    // with id 7 tries "log_com.a" and "log_7".
    if (null != config) {
      config.close();
      removeConfiguration(config.getPid());
    } else {
      removeConfiguration(bsn != null ? PID_PREFIX + bsn : null, PID_PREFIX + bid);
    }
  }

  public final Object dispatchPrivileged(int type, Object firstArg, Object unused1, Object unused2,
                                         Object unused3) throws Exception {
    // Only GET_LOG_CONTEXT returns a value; other codes, including unknown ones, return null.
    switch (type) {
    case GET_LOG_CONTEXT:
      return getBundleLogContext0((Bundle)firstArg);
    case REMOVE_CONFIGURATION:
      removeConfiguration0((String[])firstArg);
      break;
    case SCAN:
      scanForRemovedBundles0();
      break;
    }
    return null;
  }


  /**
   * Closes and forgets every cached context but deletes no configuration records.
   */
  public void dispose() {
    for (LogContextBundle context : bundles.values()) {
      context.close();
    }
    this.bundles.clear();
  }
}
