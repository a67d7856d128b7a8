/*
 * Adapts NotificationAdmin to NAdmin using only maps, lists, strings and numbers, so remote
 * callers need no notification classes. Rule maps use the keys filter, providerPid, recipients and
 * enabled. Notification maps use priority, severity, subject, text, subsystem and attachments.
 * Each rule change opens a NotificationRulesUpdate, edits its rule set and commits it. createRule
 * and createNotification turn incoming maps back into domain objects.
 */
package com.zalnoren.mbs.impl.services.notification.remote;

import com.zalnoren.mbs.services.notification.Attachment;
import com.zalnoren.mbs.services.notification.Notification;
import com.zalnoren.mbs.services.notification.NotificationAdmin;
import com.zalnoren.mbs.services.notification.NotificationException;
import com.zalnoren.mbs.services.notification.NotificationRule;
import com.zalnoren.mbs.services.notification.NotificationRulesUpdate;
import com.zalnoren.mbs.services.notification.remote.NAdmin;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

public class NAdminHandler implements NAdmin {
  private final NotificationAdmin notificationAdmin;

  NAdminHandler(NotificationAdmin admin) {
    this.notificationAdmin = admin;
  }

  @Override
public Map getAllProviderPids() {
    String[] types = this.notificationAdmin.getProviderTypes();
    Map result = null;

    // Returns null rather than an empty map when there are no types or no type has pids; types
    // whose pid array is null or empty are left out.
    if (types != null) {
      for (int i = 0; i < types.length; i++) {
        String[] pids = this.notificationAdmin.getProviderPids(types[i]);
        if (pids != null && pids.length > 0) {
          if (result == null) {
            // Capacity types.length with load factor 1 holds an entry for every type without
            // rehashing.
            result = new HashMap(types.length, 1);
          }
          result.put(types[i], pids);
        }
      }
    }
    return result;
  }

  @Override
public List listRules() {
    Set rules = this.notificationAdmin.newNotificationRulesUpdate().getNotificationRules();
    if (rules.isEmpty()) {
      // The shared immutable empty list is returned, so callers cannot add to it.
      return Collections.EMPTY_LIST;
    }

    List result = new ArrayList(rules.size());
    for (Iterator i = rules.iterator(); i.hasNext();) {
      NotificationRule rule = (NotificationRule) i.next();
      Map map = new HashMap(4);
      Object filter = rule.getFilter();
      // The filter key is present only for rules that have a filter, holding its string form so
      // that createRule can parse it back.
      if (null != filter) {
        map.put("filter", filter.toString());
      }
      map.put("providerPid", rule.getProviderPid());
      map.put("recipients", rule.getRecipients());
      map.put("enabled", rule.isEnabled() ? Boolean.TRUE : Boolean.FALSE);
      result.add(map);
    }
    return result;
  }

  @Override
public boolean addRule(Map ruleObj)
                                  throws InvalidSyntaxException {
    NotificationRule rule = createRule(ruleObj);
    NotificationRulesUpdate transaction = this.notificationAdmin.newNotificationRulesUpdate();
    // The rule set has set semantics: add returns false when an equal rule already exists, and
    // then nothing is committed and false is returned.
    boolean added = transaction.getNotificationRules().add(rule);
    return added ? transaction.commit() : false;
  }

  @Override
public boolean removeRule(Map ruleObj)
                                     throws InvalidSyntaxException {
    NotificationRule rule = createRule(ruleObj);
    NotificationRulesUpdate transaction = this.notificationAdmin.newNotificationRulesUpdate();
    boolean removed = transaction.getNotificationRules().remove(rule);
    // Removing a rule not in the set returns false without committing.
    return removed ? transaction.commit() : false;
  }

  @Override
public boolean replaceRule(Map oldRuleObj, Map newRuleObj)
                                                          throws InvalidSyntaxException {
    NotificationRule oldRule = createRule(oldRuleObj);
    NotificationRule newRule = createRule(newRuleObj);
    NotificationRulesUpdate transaction = this.notificationAdmin.newNotificationRulesUpdate();
    // Unlike addRule and removeRule, this commits even if the old rule was absent or the new one
    // already present; only the commit result is returned.
    transaction.getNotificationRules().remove(oldRule);
    transaction.getNotificationRules().add(newRule);
    return transaction.commit();
  }

  @Override
public void send(Map notification, String[] recipients, String providerPid)
                                                                           throws NotificationException,
                                                                           MalformedURLException {
    this.notificationAdmin.send(createNotification(notification), recipients, providerPid);
  }

  @Override
public boolean dispatch(Map notification)
                                         throws MalformedURLException {
    return this.notificationAdmin.dispatch(createNotification(notification));
  }

  private Notification createNotification(Map notification)
                                                           throws MalformedURLException {
    Attachment[] attachments = null;
    List listAttachments = (List) notification.get("attachments");

    // attachments stays null when the key is missing or the list is empty.
    if (listAttachments != null && listAttachments.size() > 0) {
      attachments = new Attachment[listAttachments.size()];
      for (int i = 0; i < attachments.length; i++) {
        // Each element must be a URL string; a malformed one throws MalformedURLException before
        // anything is sent or dispatched.
        URL url = new URL((String) listAttachments.get(i));
        attachments[i] = new Attachment(url);
      }
    }

    // priority and severity accept any Number, such as Integer or Long, reduced with intValue; if
    // either key is missing, unboxing its null throws NullPointerException.
    return new Notification(((Number) notification.get("priority")).intValue(),
      ((Number) notification.get("severity")).intValue(), (String) notification.get("subject"),
      (String) notification.get("text"), (String) notification.get("subsystem"), attachments);
  }

  private static NotificationRule createRule(Map rule)
                                                     throws InvalidSyntaxException {
    // enabled is passed to NotificationRule unchanged, so it may be null.
    Boolean enabled = (Boolean) rule.get("enabled");
    String filter = (String) rule.get("filter");
    String providerPid = (String) rule.get("providerPid");

    List lRecipients = (List) rule.get("recipients");
    // The recipients key is required, since a missing list throws NullPointerException here; the
    // array is sized exactly so that toArray fills it in place.
    String[] recipients = new String[lRecipients.size()];
    lRecipients.toArray(recipients);

    // A filter string is parsed as an OSGi LDAP-style filter, and bad syntax raises
    // InvalidSyntaxException; with no filter, null is passed.
    return new NotificationRule(filter != null
        ? FrameworkUtil.createFilter(filter)
        : null, providerPid, recipients, enabled);
  }
}
