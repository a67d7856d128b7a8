/*
 * Extends MonitorAdmin with a job start taking an explicit AccessControlContext and with lookup of
 * a Monitorable by node path.
 */
package com.zalnoren.mbs.services.monitor;

import java.security.AccessControlContext;

import org.osgi.service.monitor.MonitorAdmin;
import org.osgi.service.monitor.Monitorable;
import org.osgi.service.monitor.MonitoringJob;

public interface MonitorAdminExt extends MonitorAdmin {

  MonitoringJob startJob(String pid, String[] node, int intervalSec, int numberOfSamples, boolean localeTime, AccessControlContext acc);

  Monitorable getMonitorable(String nodePath);
}
