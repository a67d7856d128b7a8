package com.zalnoren.mbs.services.userpromptcondition;

import com.zalnoren.mbs.impl.services.userpromptcondition.UPCHelper;
import com.zalnoren.mbs.services.userinteraction.UserInteraction;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.ResourceBundle;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.AdminPermission;
import org.osgi.framework.Bundle;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * This class is used to set/get the application and/or permission customizers.
 * Used to get the &quot;application name&quot; and &quot;permission info&quot;
 * localized strings which will be needed for the UserPromptCondition message
 * formatting.
 */
public final class UserPromptConditionCustomizerManager extends SecurityManager
  implements UserPromptConstants {
  /**
   * Tokenizer string used for separating the catalog name and the message
   * group to which the key (or the permission info) belongs.
   *
   * <p>
   * Example:
   * <code>com.zalnoren.mbs.Bundle*WooFooPermission</code>
   *
   * Where the three tokens are :
   * <ul>
   * <li>com.zalnoren.mbs.Bundle
   * <li>*
   * <li>WooFooPermission
   * </ul>
   */
  public static final String CATALOG_TO_GROUP_SEPARATOR = "*";

  /** Percent sign used to identify localization keys. */
  public static final String PERCENT = "%";

  /** Amp key equivalent. */
  public static final String AMP_KEY = Key.AMP.fullName;

  /** Application name key equivalent. */
  public static final String APP_NAME_KEY = Key.APP_NAME.fullName;

  /** Permission information key equivalent. */
  public static final String PEMR_INFO_KEY = Key.PERM_INFO.fullName;

  /** The default string which will be used instead of '&amp;app.name;'. */
  public static final String UNKNOWN_APP_NAME = "'unknown application'";

  /** The default string which will be used instead of '&amp;perm.info;'. */
  public static final String UNKNOWN_PERM_INFO = "'unknown permission'";

  /**
   * Classes in those packages will not be used when trying to resolve the
   * application which has invoked the permission that has caused the prompt
   * condition.
   */
  public static final String IGNORE_CLASSES[] = new String[] {
    "java.", "javax.", "com.zalnoren.mbs.impl.framework.",
    "com.zalnoren.mbs.services.userpromptcondition.",
    "com.zalnoren.mbs.impl.services.userpromptcondition." };

  /** Used to get exported package bundle. */
  public final PackageAdmin packageAdmin;
  /**
   * Application customizers array. Can be empty but not null.
   */
  private static final Vector CUSTOMIZERS = new Vector(3);

  /** The default application customizer. */
  private static UserPromptConditionApplicationCustomizer defaultCustomizer;

  /** The key to get answer customizer from the platform properties file */
  private static final String ANSWER_CUSTOMIZER_CLASS = "mbs.upc.customizer.answers";
  
  /**
   * Set false after the first call so the answer customizer class is looked up at most once per
   * manager instance, even when loading it failed.
   */
  private boolean firstTime = true;

  /**
   * Read once when the instance is created; a null value means the default answer layout is used.
   */
  private String answerCustomizerClassName = PropertyUtils.getProperty(null, ANSWER_CUSTOMIZER_CLASS, null);
  
  /**
   * Static, so one instance loaded by any manager is shared by every manager, including by
   * getDefaultLevelPosition on managers that never loaded it.
   */
  private static UserPromptConditionAnswerCustomizer answerCustomizer;
  
  /** The admin permission instance used in the UPC customizer methods */
  private static final AdminPermission ADMIN_PERMISSION = new AdminPermission();
  
  /**
   * Checks if calling thread has permission to add/set/remove UserPromptCondition
   * customizers. If security is enabled and this thread does not have
   * AdminPermission, a SecurityException will be thrown.
   */
  private static final void checkAdminPermission() {
    // With no security manager installed, the customizer methods run without any permission check.
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkPermission(ADMIN_PERMISSION);
    }
  }

  /**
   * Adds a UserPromptConditionApplicationCustomizer to be used, if needed, for
   * getting the application instances and their localized names.
   *
   * @param customizer
   *          UserPromptConditionApplicationCustomizer to be added
   * @return <code>true</code> if customizer is added successfully;
   *         <code>false</code> otherwise
   * @throws NullPointerException
   *           if the method argument is null
   * @throws SecurityException
   *           if the caller thread does not have
   *           {@link AdminPermission}
   */
  public static final boolean addUserPromptConditionApplicationCustomizer(
    UserPromptConditionApplicationCustomizer customizer) {
    checkAdminPermission();
    // The listener is attached before the customizer is stored, so it is never in the list without
    // one.
    customizer.setUPCApplicationListener(UPCHelper.getInstance());
    // Vector allows duplicates, so adding the same customizer twice makes it take part twice in
    // the lookups.
    return CUSTOMIZERS.add(customizer);
  }

  /**
   * Sets the provided UserPromptConditionApplicationCustomizer as the default
   * customizer which will be used to get the application instances and
   * their localized names.
   *
   * @param customizer
   *          UserPromptConditionApplicationCustomizer to be set as default
   * @throws NullPointerException
   *           if the provided customizer is null
   * @throws SecurityException
   *           if the caller thread does not have
   *           {@link AdminPermission}
   */
  public static final void setDefaultUserPromptConditionApplicationCustomizer(
    UserPromptConditionApplicationCustomizer customizer) {
    checkAdminPermission();
    UserPromptConditionApplicationCustomizer old = defaultCustomizer;
    // The new customizer gets the listener before it is published, and the old one is detached
    // only after the swap, so there is always a default with a listener.
    customizer.setUPCApplicationListener(UPCHelper.getInstance());
    defaultCustomizer = customizer;
    if (old != null) {
      old.setUPCApplicationListener(null);
    }
  }

  /**
   * Removes a UserPromptConditionApplicationCustomizer.
   *
   * @param customizer
   *          UserPromptConditionApplicationCustomizer to be removed
   * @return <code>true</code> if customizer is removed successfully;
   *         <code>false</code> otherwise
   * @throws NullPointerException
   *           if the method argument is null
   * @throws SecurityException
   *           if the caller thread does not have
   *           {@link AdminPermission}
   */
  public static final boolean removeUserPromptConditionApplicationCustomizer(
    UserPromptConditionApplicationCustomizer customizer) {
    checkAdminPermission();
    // The listener is cleared even when the customizer was not registered and remove returns
    // false.
    customizer.setUPCApplicationListener(null);
    return CUSTOMIZERS.remove(customizer);
  }

  /**
   * Adds a UserPromptConditionPermissionCustomizer to be used, if needed, for
   * getting the insecure permission info that should be displayed in the prompt
   * condition UI.
   *
   * @param customizer
   *          UserPromptConditionPermissionCustomizer to be added
   * @return <code>true</code> if customizer is added successfully;
   *         <code>false</code> otherwise
   * @throws NullPointerException
   *           if the method argument is null
   * @throws SecurityException
   *           if the caller thread does not have
   *           {@link AdminPermission}
   */
  public static final boolean addUserPromptConditionPermissionCustomizer(
    UserPromptConditionPermissionCustomizer customizer) {
    checkAdminPermission();
    // Permission customizers share the same list as application customizers; each lookup tells
    // them apart with instanceof, and an object implementing both takes part in both.
    return CUSTOMIZERS.add(customizer);
  }

  /**
   * Removes a UserPromptConditionPermissionCustomizer.
   *
   * @param customizer
   *          UserPromptConditionPermissionCustomizer to be removed
   * @return <code>true</code> if customizer is removed successfully;
   *         <code>false</code> otherwise
   * @throws NullPointerException
   *           if the method argument is null
   * @throws SecurityException
   *           if the caller thread does not have
   *           {@link AdminPermission}
   */
  public static final boolean removeUserPromptConditionPermissionCustomizer(
    UserPromptConditionPermissionCustomizer customizer) {
    checkAdminPermission();
    return CUSTOMIZERS.remove(customizer);
  }

  /**
   * Creates a customizer manager which uses the given package admin.
   *
   * @throws NullPointerException
   *           if the package admin is null
   */
  public UserPromptConditionCustomizerManager(PackageAdmin packageAdmin) {
    // The check fails fast here, since every % key lookup in getLocalizedString uses packageAdmin.
    if (packageAdmin == null) {
      throw new NullPointerException("The packageAdmin can not be null!");
    }
    this.packageAdmin = packageAdmin;
  }

  /**
   * Returns the localized user prompt condition message. Does not alter the
   * keys which are not localized.
   *
   * @param customizerContext
   *          the current customizer context instance
   */
  public String getLocalizedUpcMessage(
    UserPromptConditionCustomizerContext customizerContext) {
    return getLocalizedString(customizerContext.catalogName,
      customizerContext.message);
  }
  
  /**
   * Returns a class which will process the user's answer
   * 
   * @param customizerContext the current customizer context instance
   * @return a user interaction which will be used for 
   *         processing the user's answer
   */
  public UserInteraction getUserInteraction(UserPromptConditionCustomizerContext customizerContext) {
    if (customizerContext != null && customizerContext.applicationCustomizer != null) {
      return customizerContext.applicationCustomizer.getUserInteraction(customizerContext);
    }
    return null;
  }

  /**
   * Calculates the current customizer context. It is guaranteed that in each
   * prompt there will be only one the application and permission customizer to
   * be used.
   *
   * @param bundle
   *          the bundle which has invoked the insecure operation.
   * @param catalogName
   *          the name of catalog which contains the message to be displayed to
   *          the user.
   * @param message
   *          the message to be displayed to the user.
   * @param permission
   *          the permission which has triggered the prompt condition.
   *
   * @return the current customizer context instance.
   */
  public final UserPromptConditionCustomizerContext getUPCCustomizerContext(
    Bundle bundle, String catalogName, String message, Permission permission) {
    UserPromptConditionCustomizerContext customizerContext =
      new UserPromptConditionCustomizerContext(bundle, catalogName, message,
        permission);

    // Only the first separator counts: "a.B*x*y" gives catalog "a.B" and group "x*y".
    int index = catalogName.indexOf(CATALOG_TO_GROUP_SEPARATOR);
    if (index != -1) {
      int catalogNameLength = catalogName.length();
      // A trailing separator, as in "a.B*", strips the catalog name but leaves groupName null, so
      // no permInfo is computed.
      if (index < catalogNameLength - 1) {
        customizerContext.groupName = catalogName.substring(index + 1);
      }
      customizerContext.catalogName = catalogName.substring(0, index);
    }

    if (customizerContext.groupName != null) {
      // look for the localized string representation of the permInfo
      // first, check if it needs to be localized
      String groupName = customizerContext.groupName;
      // The group name is always looked up as a key, e.g. "Perm" becomes "%Perm"; when nothing is
      // found, the bare name "Perm" is shown in quotes.
      if (!groupName.startsWith(PERCENT)) {
        groupName = PERCENT + groupName;
      }
      // now localize the insecure permission info
      customizerContext.permInfo =
        "'" + getLocalizedString(customizerContext.catalogName, groupName)
          + "'";
    }

    // now, find the application customizer which has the lowest priority
    // customizers should handle the exceptions within their
    // implementations !

    findApplicationCustomizer(customizerContext);
    // This must run after the application lookup; it may replace message with the customizer's
    // string, which is then localized by getLocalizedMessage.
    findPermissionCustomizer(customizerContext);

    return customizerContext;
  }

  /**
   * Returns the localized message. Alters all occurrences of the following
   * keys &amp;app.name;, &amp;perm.info; &amp;<it>any other key</it>;.
   *
   * @param customizerContext
   *          the current customizer context instance.
   *
   * @return the localized user prompt condition message.
   */
  public final String getLocalizedMessage(
    UserPromptConditionCustomizerContext customizerContext) {

    String message = getLocalizedUpcMessage(customizerContext);

    // The tokenizer drops the '&' delimiters and merges consecutive ones, so "a&&b" is read the
    // same as "a&b". A token without ';' is copied as plain text, which loses its '&'.
    StringTokenizer st = new StringTokenizer(message, Key.KEY_BEGIN);
    StringBuffer sb = new StringBuffer();
    boolean plain = !message.startsWith(Key.KEY_BEGIN);
    while (st.hasMoreTokens()) {
      String token = st.nextToken();

      int index = token.indexOf(Key.KEY_END);
      if (index == -1 || plain) {
        plain = false;
        sb.append(token);
        continue;
      }

      // Only text up to the first ';' is the key; the rest of the token, after that ';', is kept
      // as literal text.
      String keyName = token.substring(0, index);
      Key keyObject = (Key) Key.KEYS.get(keyName);

      if (keyObject == null) {
        // Unknown names become custom keys, resolved by the permission customizer or echoed back
        // quoted as "'&name;'".
        keyObject = new CustomKey(keyName);
      }
      sb.append(keyObject.getLocalizedName(customizerContext));
      sb.append(token.substring(index + 1));
    }
    return sb.toString();
  }

  /**
   * Returns localized string from the provided catalog name and the value of
   * the provided key. If the value does not start with % then the original
   * string is returned.
   *
   * @param catalogName
   *          the catalog name where to search for the key.
   * @param string
   *          the key to be searched in the specified catalog.
   *
   * @return If the value of the string param starts with % then returns its
   *         counterpart localized value. Otherwise the string argument will be
   *         returned.
   */
  public final String getLocalizedString(String catalogName, String string) {
    String localizedString = null;
    // Only strings that start with % are localized; any other string is returned unchanged.
    if (string.startsWith(PERCENT)) {
      String messageID = string.substring(1);
      try {
        // The catalog's package is everything before the last dot, so "com.x.Bundle" maps to
        // "com.x". A catalog name with no dot skips this lookup and goes straight to the classpath
        // fallback.
        int index = catalogName.lastIndexOf('.');
        if (index != -1) {
          String packageName = catalogName.substring(0, index);
          ExportedPackage exportedPackage =
            packageAdmin.getExportedPackage(packageName);
          if (exportedPackage != null) {
            Bundle b = exportedPackage.getExportingBundle();
            ResourceBundle resourceBundle =
              ResourceBundle.getBundle(catalogName, null, b);
            if (resourceBundle != null) {
              localizedString =
                (String) resourceBundle.getObject(messageID);
            }
          }
        }
      } catch (Exception e) {
        // ignore
      }

      // The fallback searches the catalog with this class's own loader through
      // java.util.ResourceBundle.
      if (localizedString == null) {
        try {
          java.util.ResourceBundle resourceBundle1 =
            java.util.ResourceBundle.getBundle(catalogName);
          localizedString = resourceBundle1.getString(messageID);
        } catch (Exception e) {
          // ignore
        }
      }

      // A missing translation never fails; "%greeting" yields "greeting".
      if (localizedString == null) {
        // no localization found - use the message id itself
        localizedString = messageID;
      }
    } else {
      localizedString = string;
    }
    return localizedString;
  }
  
  /**
   * Returns the answer codes in display order. Without a customizer, all three flags true give
   * 3+3+2 = 8 entries: the oneshot, session and blanket groups in turn.
   */
  public int[] getPossibleAnswers(boolean oneshotAllowed, boolean sessionAllowed, 
      boolean blanketAllowed) {
    // This flag is not synchronized, so concurrent first calls may each try to load the
    // customizer.
    if (firstTime) {
      if (UPCHelper.DEBUG) {
        UPCHelper.DEBUG("[UPCManager][getPossibleAnswers] " + 
            NLS.fmt("Answer Customizer Class Name: {0}", answerCustomizerClassName));
      }
      if (answerCustomizerClassName != null) {
        // get the answer customizer
        try {
          Class answerCustomizerClass = Class.forName(answerCustomizerClassName);
          Constructor constructor = answerCustomizerClass.getConstructor();
          answerCustomizer = (UserPromptConditionAnswerCustomizer)constructor.newInstance();
        } catch (ClassNotFoundException e) {
          UPCHelper.ERROR(
              NLS.fmt("Cannot load UserPromptConditionAnswerCustomizer class with name: {0} ",
                  answerCustomizerClassName), e);
        } catch (SecurityException e) {
          UPCHelper.ERROR("No permission.", e);
        } catch (NoSuchMethodException e) {
          UPCHelper.ERROR("No proper constructor.", e);
        } catch (IllegalArgumentException e) {
          UPCHelper.ERROR("Constructor called with wrong parameters.", e);
        } catch (InstantiationException e) {
          UPCHelper.ERROR("Cannot instantiate the UserPromptConditionAnswerCustomizer.", e);
        } catch (IllegalAccessException e) {
          UPCHelper.ERROR("", e);
        } catch (InvocationTargetException e) {
          UPCHelper.ERROR("", e);
        } catch (ClassCastException e) {
          UPCHelper.ERROR("The new object is not an UserPromptConditionAnswerCustomizer instance.", e);
        }
        // After a failed load, answerCustomizer stays null, or keeps a value set earlier by
        // another instance, and the default layout applies.
        if (UPCHelper.DEBUG) {
          UPCHelper.DEBUG("[UPCManager][getPossibleAnswers] " + 
              NLS.fmt("Instantiated UserPromptConditionAnswerCustomizer: {0} ", answerCustomizer));
        }
      }
      
      firstTime = false;
    }
    
    if (answerCustomizer != null) {
      if (UPCHelper.DEBUG) {
        UPCHelper.DEBUG("[UPCManager][getPossibleAnswers] " + 
            NLS.fmt("Using UserPromptConditionAnswerCustomizer: {0} ", answerCustomizer));
      }
      return answerCustomizer.getPossibleAnswers(oneshotAllowed, sessionAllowed, blanketAllowed);
    } else {
      if (UPCHelper.DEBUG) {
        UPCHelper.DEBUG("[UPCManager][getPossibleAnswers] NOT using UserPromptConditionAnswerCustomizer! Using " +
            "the default implementation.");
      }
      
      int[] result = new int[(oneshotAllowed ? 3 : 0) + (sessionAllowed ? 3 : 0) + 
          (blanketAllowed ? 2 : 0)];
      
      int index = 0;
      if (oneshotAllowed) {
        result[index++] = ONESHOT_YES;
        result[index++] = ONESHOT_NO;
        result[index++] = ONESHOT_NEVER;
      }
      if (sessionAllowed) {
        result[index++] = SESSION_YES;
        result[index++] = SESSION_NO;
        result[index++] = SESSION_NEVER;
      }
      if (blanketAllowed) {
        result[index++] = BLANKET_ALWAYS;
        result[index++] = BLANKET_NEVER;
      }
      return result;
    }
  }
  
  /**
   * Maps a default level to its index in the array from getPossibleAnswers. The offsets assume the
   * same default layout: with oneshot and session allowed, BLANKET_ALWAYS is at 3+3 = 6.
   */
  public int getDefaultLevelPosition(int[] answers, int defaultLevel, 
      boolean oneshotAllowed, boolean sessionAllowed, boolean blanketAllowed) {
    if (answerCustomizer != null) {
      if (UPCHelper.DEBUG) {
        UPCHelper.DEBUG("[UPCManager][getDefaultLevelPosition] " + 
            NLS.fmt("Using UserPromptConditionAnswerCustomizer: {0} ", answerCustomizer));
      }
      return answerCustomizer.getDefaultAnswerPosition(answers, defaultLevel, 
          oneshotAllowed, sessionAllowed, blanketAllowed);
    } else {
      int pos = 0;
      switch (defaultLevel) {
        case ONESHOT_YES:
          pos = 0;
          break;
        case SESSION_YES:
          pos = (oneshotAllowed ? 3 : 0);
          break;
        case BLANKET_ALWAYS:
          pos = (oneshotAllowed ? 3 : 0) + (sessionAllowed ? 3 : 0);
          break;
        // Any other level is logged and falls back to position 0.
        default:
          UPCHelper.ERROR("");
      }
      return pos;
    }
  }

  /**
   * Tries to find a UserPromptConditionPermissionCustomizer which
   * sets the UserPromptCondition message. The first not null customizer 
   * <code>String</code> wins.
   *
   * @param customizerContext
   *          the current customizer context instance.
   */
  private final void findPermissionCustomizer(
    UserPromptConditionCustomizerContext customizerContext) {
    // The first permission customizer in registration order that returns a non-null string wins.
    if (CUSTOMIZERS.size() == 0) {
      return;
    }
    Enumeration elements = CUSTOMIZERS.elements();
    while (elements.hasMoreElements()) {
      Object obj = elements.nextElement();
      if (obj instanceof UserPromptConditionPermissionCustomizer) {
        UserPromptConditionPermissionCustomizer customizer =
          (UserPromptConditionPermissionCustomizer) obj;
        String lStr = customizer.getLocalizedPermissionInfo(customizerContext);
        if (lStr != null) {
          // this lStr may reference key to this customizer
          // set the customizer as the one which will handle the keys
          customizerContext.permissionCustomizer = customizer;

          // don't localize the message here but later
          customizerContext.message = lStr;
          // finish as we found the customizer which will handle the message
          return;
        }
      }
    }
  }

  /**
   * Tries to find a UserPromptConditionApplicationCustomizer which returns name
   * for the application at ugliest possible way, this is : traverse the caller
   * context to find application and then traverse all registered customizers to
   * return smart application name :<br>
   * <code> assert(classA.priority &lt; classB.priority)
   * Car.moveForward() -&gt; Engine.ignite() -&gt; ClassA.getSpark() -&gt; .. -&gt; ClassB.generateSpark()</code>
   *
   * <p>
   * A philosophical dispute about this method :<br>
   * The application customizer to be used can be invoked twice or more times
   * during handling a UserPromptCondition. In the current algorithm we travel
   * back and forth on the current calling stack.<br>
   * We might traverse the calling stack info <i>only once</i> and find the
   * application which has the highest priority in the stack.
   *
   * @param customizerContext
   *          the current customizer context instance.
   */
  private final void findApplicationCustomizer(
    UserPromptConditionCustomizerContext customizerContext) {
    // search both default and registered
    customizerContext.priority = Integer.MAX_VALUE;
    customizerContext.application = null;

    // Ignored frames are nulled in place rather than removed, so stack positions stay the same for
    // every customizer.
    Class[] classContext = getFilteredClassContext();
    if (CUSTOMIZERS.size() != 0) {
      Enumeration elements = CUSTOMIZERS.elements();
      // traverse the classContext fetching the application of lower priority
      while (elements.hasMoreElements() && customizerContext.priority != 0) {
        Object obj = elements.nextElement();
        if (obj instanceof UserPromptConditionApplicationCustomizer) {
          UserPromptConditionApplicationCustomizer currentCustomizer =
            (UserPromptConditionApplicationCustomizer) obj;
          try {
            Object[] apps =
              currentCustomizer.getApplications(customizerContext,
                classContext);
            if (apps != null) {
              // Only indices below the current best are checked, so a later customizer replaces an
              // earlier one only with a strictly better index.
              for (int i = 0; i < apps.length && i < customizerContext.priority; ++i) {
                if (apps[i] != null) {
                  customizerContext.priority = i;
                  customizerContext.application = apps[i];
                  customizerContext.applicationCustomizer = currentCustomizer;
                  break;
                }
              }
            }
          } catch (Throwable thr) {
            UPCHelper.ERROR("Problem while using the '" + currentCustomizer
            + "' application customizer!", thr);
          }
        }
      }
    }

    // The field is read into a local once so that a concurrent setDefault call cannot switch
    // customizers in the middle of the lookup.
    UserPromptConditionApplicationCustomizer defUPC = defaultCustomizer;
    // The default is consulted only if no registered customizer reached index 0, and it wins only
    // with a strictly lower index. Its exceptions, unlike those of registered customizers, are not
    // caught.
    if (defUPC != null && customizerContext.priority > 0) {
      Object[] apps = defUPC.getApplications(customizerContext, classContext);
      if (apps == null) {
        return;
      }
      for (int i = 0; i < apps.length && i < customizerContext.priority; ++i) {
        if (apps[i] != null) {
          customizerContext.priority = i;
          customizerContext.application = apps[i];
          customizerContext.applicationCustomizer = defUPC;
          return;
        }
      }
    }
  }

  /**
   * @return a {@link #getClassContext filtered} class context.
   */
  private final Class[] getFilteredClassContext() {
    // getClassContext returns a fresh stack array, so nulling its entries cannot affect other
    // callers.
    Class[] classContext = getClassContext();
    classContext = filterClassContext(classContext, IGNORE_CLASSES);
    return classContext;
  }

  /**
   * Iterates over the provided context of classes and filters those classes
   * whose names startsWith some of the ignored packages.
   *
   * @param classContext
   *          the full class context.
   * @param ignoreClasses
   *          the class's names used for filtering.
   *
   * @return filtered class context
   */
  static final Class[] filterClassContext(Class[] classContext,
    String[] ignoreClasses) {
    // ignored classes are replaced with null in place
    int n = classContext.length;
    Class clazz;
    for (int i = 0; i < n; ++i) {
      clazz = classContext[i];
      if (clazz != null) {
        String className = clazz.getName();
        int m = ignoreClasses.length;
        for (int j = 0; j < m; j++) {
          // The match is a plain name prefix; "java." matches java.lang.String but not javafx
          // classes.
          if (className.startsWith(ignoreClasses[j])) {
            classContext[i] = null;
            break;
          }
        }
      }
    }
    return classContext;
  }

  /**
   * Represents custom key which alters the message.
   */
  private static final class CustomKey extends Key {
    CustomKey(String name) {
      super(name);
    }

    final String getLocalizedName(
      UserPromptConditionCustomizerContext customizerContext) {
      if (customizerContext.permissionCustomizer != null) {
        return customizerContext.permissionCustomizer
          .getLocalizedCustomKey(customizerContext, this.name);
      }
      // Without a permission customizer, the key is shown quoted, exactly as it was written.
      return "'" + KEY_BEGIN + this.name + KEY_END + "'";
    }
  }

  /**
   * Base key type which alters the UserPromptCondition message.
   */
  private abstract static class Key {
    /**
     * Used to mark the begin of possible key. Used to resolve the real key
     * names. Usage example : <code>&amp;app.name;</code>.
     */
    static final String KEY_BEGIN = "&";

    /**
     * Used to mark the end of possible key. Used to resolve the real key names.
     * Usage example : <code>&amp;app.name;</code>.
     */
    static final String KEY_END = ";";

    /**
     * Amp key. Used to avoid the key delimiters &amp; and ;.
     */
    static final Key AMP = new Key("amp") {
      final String getLocalizedName(
        UserPromptConditionCustomizerContext customizerContext) {
        // "&amp;" becomes '&'. A literal ';' cannot be written this way, since the first ';' of a
        // token always ends the key.
        return KEY_BEGIN;
      }
    };

    /**
     * Application name key. Used to get the string representation of the
     * application.
     */
    static final Key APP_NAME = new Key("app.name") {
      final String getLocalizedName(
        UserPromptConditionCustomizerContext customizerContext) {

        if (customizerContext.applicationCustomizer != null) {
          String appName =
            customizerContext.applicationCustomizer
              .getLocalizedApplicationName(customizerContext);
          // Customizer names are quoted; the fallback UNKNOWN_APP_NAME is already quoted.
          return appName != null ? "'" + appName + "'" : UNKNOWN_APP_NAME;
        }
        return UNKNOWN_APP_NAME;
      }
    };

    /**
     * Permission related information key.
     */
    static final Key PERM_INFO = new Key("perm.info") {
      final String getLocalizedName(
        UserPromptConditionCustomizerContext customizerContext) {
        // A permInfo taken from the group in the catalog name takes precedence over the permission
        // customizer.
        if (customizerContext.permInfo != null) {
          return customizerContext.permInfo;
        }

        if (customizerContext.permissionCustomizer != null) {
          return customizerContext.permissionCustomizer
            .getLocalizedPermissionInfo(customizerContext);
        }
        return UNKNOWN_PERM_INFO;
      }
    };

    /**
     * Keys associative table used by the message processing algorithm.
     */
    static final Hashtable KEYS = new Hashtable();
    static {
      // register the keys
      KEYS.put(AMP.name, AMP);

      KEYS.put(APP_NAME.name, APP_NAME);

      KEYS.put(PERM_INFO.name, PERM_INFO);
    }

    final String name, fullName;

    Key(String name) {
      this.name = name;
      // For example, name "app.name" gives fullName "&app.name;", the exact form matched in
      // messages.
      this.fullName = KEY_BEGIN + this.name + KEY_END;
    }

    /**
     * All needed information (even the message) are part of the
     * customizerContext instance.
     *
     * @param customizerContext
     *          the current customizer context.
     *
     * @return the localized view of the key.
     */
    abstract String getLocalizedName(
      UserPromptConditionCustomizerContext customizerContext);
  }
}
