package com.zalnoren.mbs.services.monitor;

import org.osgi.service.monitor.StatusVariable;

/**
 * Immutable holder for one alert raised by a Monitorable; all fields are fixed at construction and
 * may be null.
 */
public class AlertItemProxy {
//The URI path of the Monitorable which generated the alert
private final String nodeUri;
//The StatusVariable identifier.
private final String dataType;
//the severity of the alert
private final String severityMark;
//the data that generated the alert.
private final StatusVariable statusVariable;

public AlertItemProxy(String nodeUri, String dataType, String severityMark, StatusVariable statusVariable) {
  this.nodeUri = nodeUri;
  this.dataType = dataType;
  this.severityMark = severityMark;
  this.statusVariable = statusVariable;
}

public String getSource() {
  return nodeUri;
}

public String getType() {
  return dataType;
}

public String getMark() {
  return severityMark;
}

public StatusVariable getData() {
  return statusVariable;
}

/**
 * Null fields print as "null" rather than failing, so this is usable in logs for partly filled
 * alerts.
 */
public String toString() {
  return "AlertItemProxy(" + nodeUri + ", " + dataType + ", " + severityMark + ", " + statusVariable + ')';
}
}
