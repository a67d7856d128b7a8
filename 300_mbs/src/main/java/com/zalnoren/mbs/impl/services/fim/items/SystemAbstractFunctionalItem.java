package com.zalnoren.mbs.impl.services.fim.items;

import com.zalnoren.mbs.impl.services.fim.core.Activator;
import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.impl.services.fim.metadata.MetadataBuilder;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemEvents;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemSecurityUtil;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemValidationUtil;
import com.zalnoren.mbs.services.fim.util.TypeUtil;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.security.AccessControlContext;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Base class for functional items. It provides default implementation of the {@link FunctionalItem#getUID()} method.
 * <p>
 * It also provides additional methods to handle registration, unregistration and events notification.
 */
public abstract class SystemAbstractFunctionalItem implements FunctionalItem, PrivilegedDispatcher {
  
  /**
   * Dispatch type constants passed to {@link #doPrivileged(int, Object)} for some of the internal methods.
   */
  protected static final int SET_NAME              =  0,
                             SET_TAGS              =  1;
  
  /**
   * The uid of the item.
   */
  protected String uid;

  /**
   * List of interfaces of the item; these are the service interfaces of the item. If not given, they are taken from
   * the item metadata at registration.
   */
  protected List<String> fiInterfaces;

  /**
   * The name of functional item. The initial value of the name field is 'null'.
   */
  protected String name;

  /**
   * Tags of the item.
   * <p>
   * The initial (default) value of the tags is empty set.
   */
  protected Set<String> tags = Collections.EMPTY_SET;

  /**
   * Reference to util class used for permission check.
   */
  protected FunctionalItemSecurityUtil fiSecurityUtil;

  /**
   * Lock object for internal synchronization
   */
  protected final Object lock = new Object();

  /**
   * Functional item service registration
   */
  protected ServiceRegistration<?> fiServiceReg;

  /**
   * Metadata of item
   */
  private ItemMetadata metadata;

  /**
   * The event admin service.
   */
  protected EventAdmin eventAdmin;
  
  /**
   * Utility used to run the privileged dispatch.
   */
  private SecurityUtil securityUtil;

  /**
   * @param uid The uid of the item.
   */
  public SystemAbstractFunctionalItem(String uid) {
    // No explicit interfaces and a null access control context; interfaces then come from metadata
    // during register.
    this(uid, null, null);
  }

  /**
   * @param uid The uid of the item.
   * @param fiInterfaces The interfaces of the item, could be {@code null}.
   * @param accessControlContext The {@link AccessControlContext} used for the permission checks and the privileged
   *          calls.
   */
  private SystemAbstractFunctionalItem(String uid, List<String> fiInterfaces,
      AccessControlContext accessControlContext) {
    this.uid = uid;
    this.fiInterfaces = fiInterfaces;
    this.fiSecurityUtil = new FunctionalItemSecurityUtil(accessControlContext);
    this.securityUtil = new SecurityUtil(accessControlContext);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String getUID() {
    return uid;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<String> getObjectClass() {
    return fiInterfaces;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String getName() {
    return name;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setName(String name) {
    // An unchanged value returns before the permission check, so setting the same value needs no
    // write permission.
    if (TypeUtil.deepEquals(this.name, name)) {
      return;
    }
    checkFIPermission("name", "WRITE");
    // Runs setName0 through dispatchPrivileged; any exception from it comes back wrapped in a
    // SecurityException.
    doPrivileged(SET_NAME, name);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void setTags(Set<String> tags) {
    if (TypeUtil.deepEquals(this.tags, tags)) {
      return;
    }
    checkFIPermission("tags", "WRITE");
    doPrivileged(SET_TAGS, tags);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, ?> getAttributes() {
    return Collections.EMPTY_MAP;
  }
  
  /**
   * Internal method for name set. It does not check any permissions for the operation except for the PI code's
   * permissions.
   * <p>
   * This method is called from {@link #dispatchPrivileged(int, Object, Object, Object, Object)}.
   * 
   * @param name
   */
  protected void setName0(String name) {
    // Events and property updates happen only while registered; before register the value is just
    // stored and picked up by getRegistrationProperties.
    synchronized (lock) {
      String oldName = this.name;
      this.name = name;
      if (fiServiceReg != null) {
        propertyChanged("name", this.name, oldName, false);
        updateRegistrationProperties();
      }
    }
  }
  
  /**
   * Internal method for tags set. It does not check any permissions for the operation except for the PI code's
   * permissions.
   * <p>
   * This method is called from {@link #dispatchPrivileged(int, Object, Object, Object, Object)}.
   * 
   * @param tags
   */
  protected void setTags0(Set<String> tags) {
    // first check validity
    String status = FunctionalItemValidationUtil.validateTags(getUID(), tags);
    // Validation runs before the lock so invalid tags leave the current value and registration
    // untouched.
    if (status != null) {
      throw new IllegalArgumentException(status);
    }
    synchronized (lock) {
      Set<String> oldTags = this.tags;
      // An empty input is stored as the shared empty set; other input is copied so later changes
      // by the caller do not leak in.
      if (tags.isEmpty()) {
        this.tags = Collections.EMPTY_SET;
      } else {
        this.tags = Collections.unmodifiableSet(new HashSet<>(tags));
      }
      if (fiServiceReg != null) {
        propertyChanged("tags", this.tags, oldTags, false);
        updateRegistrationProperties();
      }
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public final Set<String> getTags() {
    return tags;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ItemMetadata getItemMetadata() {
    return metadata;
  }

  /**
   * Registers this item in the OSGi framework.
   *
   * @param bc The bundle context used for the registration.
   *
   * @return The item's registration object, or {@code null} if the item has no metadata.
   */
  public <I> ServiceRegistration<I> register(BundleContext bc) {
    // Calling register again while registered returns the existing registration without running
    // init a second time.
    if (fiServiceReg == null) {
      if (Log.getDebugItems()) {
        Log.debugItems(printUID(uid) + "registration started", null);
      }
      // Initialization is performed before getting the ItemMetadata, since some item's metadata could depend on the
      // item initialization.
      init();

      metadata = MetadataBuilder.getItemMetadata(getClass());

      // Interfaces given to the constructor win; metadata interfaces are used only when none were
      // given.
      if (metadata != null && getObjectClass() == null) {
        fiInterfaces = metadata.getInterfaces();
      }
      // If the helper does not throw, null is returned and the item stays unregistered.
      if (metadata == null) {
        Activator.throwIllegalArgumentException(printUID(uid) + "has no metadata", Log.ITEMS);
        return null;
      }
      
      // verify the item interfaces manually as well
      String status = FunctionalItemValidationUtil.validateObjectClasses(getUID(), getObjectClass());
      if (status != null) {
        Activator.throwIllegalArgumentException(status, Log.VALIDATION);
      }
      
      // fiServiceReg is assigned only after registration succeeds, outside the lock, so register
      // is not guarded against concurrent callers.
      ServiceRegistration<?> serviceReg = bc.registerService(fiInterfaces.toArray(new String[fiInterfaces.size()]),
          this,
          getRegistrationProperties());
      fiServiceReg = serviceReg;

      if (Log.getDebugItems()) {
        Log.debugItems(printUID(uid) + "registration finished", null);
      }
    }
    return (ServiceRegistration<I>) fiServiceReg;
  }

  /**
   * Initializes the internal structures used by this item. Method is called before {@link #getItemMetadata()}.
   * Some metadata providers depend on the state of the item so the state must be initialized before the first
   * {@link #getItemMetadata()} method call.
   */
  protected abstract void init();

  protected void clear() {
    // do nothing
  }

  private Dictionary<String, Object> getRegistrationProperties() {
    Hashtable<String, Object> props = new Hashtable<>();
    props.put("uid", uid);
    if (name != null) {
      props.put("name", name);
    }
    // not null
    props.put("tags", tags);
    return props;
  }

  /**
   * Unregisters this item.
   * <p>
   * Method is related to {@link #register(BundleContext)} and is invoked when the item is unregistered.
   */
  public void unregister() {
    ServiceRegistration<?> serviceReg;
    // The registration is taken and nulled under the lock, so setName0 and setTags0 stop posting
    // events before the service goes away.
    synchronized (lock) {
      serviceReg = fiServiceReg;
      fiServiceReg = null;
    }
    if (serviceReg != null) {
      if (Log.getDebugItems()) {
        Log.debugItems(printUID(uid) + "unregistration started", null);
      }
      serviceReg.unregister();
    }
    if (Log.getDebugItems()) {
      Log.debugItems(printUID(uid) + "unregistration finished", null);
    }
    // clear runs even when the item was never registered, so overrides must cope with that.
    clear();
  }

  private void updateRegistrationProperties() {
    // Read once into a local so a concurrent unregister cannot null it between the check and the
    // call.
    ServiceRegistration<?> serviceReg = fiServiceReg;
    if (serviceReg != null) {
      serviceReg.setProperties(getRegistrationProperties());
    }
  }

  /**
   * Reports that <code>property</code> of this item has been changed to <code>newValue</code>
   * from <code>oldValue</code> by posting a {@link FunctionalItemEvents property changed} event.
   *
   * @param property Name of the changed property.
   * @param newValue The new value.
   * @param oldValue The old value of the property.
   * @param checkPropertyReadAccess The property event permission flag. If {@code true} then
   *          permission is required for sending the event. The permission indicates permission to read the specified
   *          property of the item.
   *
   * @see #operationExecuted(String, String, Map)
   */
  protected <T> void propertyChanged(String property, T newValue, T oldValue, boolean checkPropertyReadAccess) {
    propertyChanged(property, newValue, oldValue, checkPropertyReadAccess, null);
  }

  /**
   * Does the same as {@link #propertyChanged(String, Object, Object, boolean)} but with additional properties: sets the
   * specified <code>eventProperties</code> as additional event properties.
   *
   * @param eventProperties The additional properties.
   *
   * @see #propertyChanged(String, Object, Object, boolean)
   */
  protected <T> void propertyChanged(String property, T newValue, T oldValue, boolean checkPropertyReadAccess,
      Map<String, Object> eventProperties) {
    postEvent(FunctionalItemEvents.propertyChangedEvent(this,
        property,
        newValue,
        oldValue,
        checkPropertyReadAccess,
        eventProperties));
  }

  /**
   * Reports that operation with specified name (<code>operation</code>) has been executed.
   *
   * @param operation Operation name.
   * @param memberAccessName The name of the member access associated with the operation.
   * @param eventProperties Optional event properties that must be associated with the event.
   *
   * @see FunctionalItemEvents#operationExecutedEvent
   */
  protected void operationExecuted(String operation, String memberAccessName, Map<String, Object> eventProperties) {
    postEvent(FunctionalItemEvents.operationExecutedEvent(this, operation, memberAccessName, eventProperties));
  }

  /**
   * Publishes the given event.
   *
   * @param fiEvent the event.
   * @see #checkFIPermission(FunctionalItem, String, Map)
   */
  protected void postEvent(Event fiEvent) {
    fiSecurityUtil.postEvent(eventAdmin, fiEvent);
  }

  /**
   * Checks permissions for a member of this functional item.
   *
   * @param name the name of the checked member.
   * @param accessType the access type.
   * @throws SecurityException if the required permissions <i>are not allowed</i>.
   */
  protected void checkFIPermission(String name, String accessType) {
    checkFIPermission(name, accessType, null);
  }

  /**
   * Checks permissions for a member of this functional item.
   *
   * @param name the name of the checked member.
   * @param accessType the access type.
   * @param permProperies additional properties for the required permission.
   * @throws SecurityException if the required permissions <i>are not allowed</i>.
   */
  protected void checkFIPermission(String name, String accessType, Map<String, ?> permProperies) {
    FunctionalItemSecurityUtil.checkPermission(this, name, accessType, permProperies);
  }

  /**
   * Checks permissions for the functional item
   * The method can be called from within the implementation code.
   *
   * @param item The functional item whose permissions will be checked.
   * @param lifecycleType the lifecycle type.
   * @param permProperies additional properties for the required permissions.
   * @throws SecurityException if the required permission <i>is not allowed</i>.
   */
  protected void checkFIPermission(FunctionalItem item, String lifecycleType, Map<String, ?> permProperies) {
    FunctionalItemSecurityUtil.checkPermission(item, lifecycleType, permProperies);
  }
  
  private static String printUID(String uid) {
    return "FunctionalItem '" + uid + "' ";
  }

  /**
   * Executes the action of the given <code>type</code> with argument <code>arg</code> through
   * {@link #dispatchPrivileged(int, Object, Object, Object, Object)}.
   * @param type the action type
   * @param arg the action argument
   * @return The result of the execution of the action
   * @throws SecurityException wrapping any exception thrown by the action
   */
  protected Object doPrivileged(int type, Object arg) {
    try {
      // Checked and unchecked failures alike, including IllegalArgumentException from invalid
      // tags, surface as SecurityException.
      return securityUtil.doPrivileged(this, type, arg);
    } catch (Exception e) {
      throw new SecurityException(e);
    }
  }

  public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4)
      throws Exception {
    switch (type) {
      case SET_NAME:
        setName0((String) arg1);
        break;
      case SET_TAGS:
        setTags0((Set<String>) arg1);
        break;
      // Unknown types are ignored and return null; subclasses may override and fall back here for
      // SET_NAME and SET_TAGS.
      default:
        break;
    }
    return null;
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(64);
    List<String> objectClass = getObjectClass();
    if (objectClass != null) {
      // Only the first interface is shown; an empty interface list would throw here.
      sb.append(objectClass.get(0));
    }
    sb.append(" [uid=");
    sb.append(uid);
    if (name != null) {
      sb.append(", name='");
      sb.append(name);
      sb.append('\'');
    }
    if (!tags.isEmpty()) {
      sb.append(", tags=");
      sb.append(tags);
    }
    Map<String, ?> attributes = getAttributes();
    if (!attributes.isEmpty()) {
      sb.append(", attributes=");
      sb.append(attributes);
    }
    sb.append(']');
    return sb.toString();
  }
}
