/*
 * Adds a target URI and a format string to the OSGi DMT alert item and keeps both as final fields
 * next to the data that AlertItem holds.
 */
package com.zalnoren.mbs.dmtree.notification;

import org.osgi.service.dmt.DmtData;
import org.osgi.service.dmt.Uri;
import org.osgi.service.dmt.notification.AlertItem;

/**
 * Extension of AlertItem with 'Target' and 'Format' parameters.
 */
public class ExtAlertItem extends AlertItem {
  private final String target;

  private final String format;

  public ExtAlertItem(String source, String target, String type, String format, String mark, DmtData data) {
    super(source, type, mark, data);
    this.target = target;
    this.format = format;
  }

  public ExtAlertItem(String[] source, String[] target, String type, String format, String mark, DmtData data) {
    super(source, type, mark, data);
    // A null target array gives a null target; otherwise Uri.toUri joins the segments into one URI
    // string.
    if (null == target)
      this.target = null;
    else
      this.target = Uri.toUri(target);
    this.format = format;
  }

  public String getTarget() {
    return target;
  }

  public String getFormat() {
    return format;
  }
}
