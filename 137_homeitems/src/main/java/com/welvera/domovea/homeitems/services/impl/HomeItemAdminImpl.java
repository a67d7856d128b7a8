/*
 * Manages the lifecycle of home items as OSGi functional items: generic items, light, shutter and
 * thermostat wrappers around devices, and groups that can form a tree under one root group.
 * Creation goes through permission, class and group-limit checks, then homeItemWithType builds the
 * matching implementation. Each item reports itself back through addType/removeType, which keep a
 * persisted map of item uids per HomeItemTypeEnum. Together with the persisted root group uid,
 * that map lets loadData and restoreFunctionalItem rebuild items after a restart. Removal, parent
 * lookup and cleanAll work on registered services found through LDAP filters on uid and
 * linkedFunctionalItemUid.
 */
package com.welvera.domovea.homeitems.services.impl;

import com.google.common.base.Objects;
import com.welvera.domovea.devices.functional.Light;
import com.welvera.domovea.devices.functional.ShutterBlinds;
import com.welvera.domovea.devices.functional.Thermostat;
import com.welvera.domovea.homeitems.HomeItem;
import com.welvera.domovea.homeitems.HomeItemExcludableLight;
import com.welvera.domovea.homeitems.HomeItemExcludableShutter;
import com.welvera.domovea.homeitems.HomeItemExcludableThermostat;
import com.welvera.domovea.homeitems.HomeItemGroup;
import com.welvera.domovea.homeitems.enumerations.HomeItemTypeEnum;
import com.welvera.domovea.homeitems.impl.HomeItemExcludableLightImpl;
import com.welvera.domovea.homeitems.impl.HomeItemExcludableShutterImpl;
import com.welvera.domovea.homeitems.impl.HomeItemExcludableThermostatImpl;
import com.welvera.domovea.homeitems.impl.HomeItemGroupImpl;
import com.welvera.domovea.homeitems.impl.HomeItemImpl;
import com.welvera.domovea.homeitems.services.HomeItemAdmin;
import com.welvera.domovea.homeitems.services.config.HomeitemsConfig;
import com.welvera.domovea.system.application.services.DomoveaFactoryListener;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.enums.FunctionalItemTypeEnum;
import com.welvera.domovea.utils.services.FunctionalItemWithName;
import com.welvera.domovea.utils.services.impl.AbstractVisibleExtendedFunctionalItemAdmin;
import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.groups.Group;
import com.zalnoren.mbs.services.fim.groups.GroupAdmin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.Designate;

/**
 * Group limit and topology depth come from HomeitemsConfig, applied on activation and again on
 * every configuration change.
 */
@Designate(ocd = HomeitemsConfig.class)
@Component(service = { })
public class HomeItemAdminImpl extends AbstractVisibleExtendedFunctionalItemAdmin<HomeItem> implements HomeItemAdmin
{

    /* References********************************************************************************************************/
    @Reference
    GroupAdmin groupAdmin;

    // Told about this admin's own uid once registration completes, and told to forget it on
    // unregister.
    @Reference
    DomoveaFactoryListener factoryListener;
    /* Final fields******************************************************************************************************/
    public static final String PROPERTY_ROOT_UID = "rootUid";
    // Returned by getPrefixItemUID, used as the uid prefix for items this admin creates.
    private static final String HOME_ITEM_UID_PREFIX       = "fim:homeitems:";
    // Persistence key for uidsSortedByType. loadData, checkLimits and setUidsSortedByType all read
    // or write the map under it.
    private static final String PROPERTY_SORTED_UIDS = "sortedUids";
    // Defaults of 100 groups and 4 levels are kept until a config with different values is
    // applied.
    private int maximumNumberHomeitemGroups = 100;
    private int maximumTopologyLevel = 4;
    // Permission
    private static final String ADMIN_HOMEITEM_PERM_KEY = "ADMIN_HOMEITEM";

    // Null means no root group. It is set only through setRootUid, which persists the value and
    // fires a property change, or directly from persisted data in loadData.
    private String rootUid = null;
    /*key= HomeItemTypeEnum.getEnumFromInterfaceName(String) - value= set of Uids*/
    private Map<HomeItemTypeEnum, Set<String>> uidsSortedByType = null;

    // When non-null, the getMaximum... getters read from this config instead of the fields.
    private HomeitemsConfig configuration;

    // Executor pour les events de HomeItem
    private static final ExecutorService SINGLE_THREAD_EXECUTOR_FOR_HOMEITEM_EVENTS =
            Executors.newSingleThreadExecutor();

    /* Constructor*******************************************************************************************************/
    public HomeItemAdminImpl()
    {
        // Fixed uid of this admin itself, separate from the fim:homeitems: prefix given to created
        // items.
        super("fim:homeitems:admin");
    }

    /* methods **********************************************************************************************************/
    @Activate
    protected void activate(ComponentContext cc, HomeitemsConfig config)
    {
        logDebug("HomeItemAdminImpl activating", new Object[0]);
        // The superclass is activated before the config is applied, so the limit fields still hold
        // their previous values during super.activate.
        super.activate(cc);
        applyHomeitemConfig(config);
        logDebug("HomeItemAdminImpl activated", new Object[0]);
	}
	// A null config leaves both limits and the stored configuration untouched. Each changed limit
	// is logged individually.
	private void applyHomeitemConfig(HomeitemsConfig config) {
        if (config != null) {
            // Compared before assigning so that only real changes are logged, for example 100 to
            // 150.
            if (maximumNumberHomeitemGroups != config.maximumNumberHomeitemGroups()) {
                maximumNumberHomeitemGroups = config.maximumNumberHomeitemGroups();
                this.logInfo("New value for maximumNumberHomeitemGroups : "+maximumNumberHomeitemGroups, new Object[0] );
            }
            if (maximumTopologyLevel != config.maximumTopologyLevel()) {
                maximumTopologyLevel = config.maximumTopologyLevel();
                this.logInfo("New value for maximumTopologyLevel : "+maximumTopologyLevel, new Object[0] );
            }
            // Stored even when neither limit changed, so the getters always follow the latest
            // config object.
            this.configuration = config;
        }	
	}

    // Same path as activation, minus the superclass activation.
    @Modified
	protected void modified(HomeitemsConfig config) {
    	applyHomeitemConfig(config);
	}

    protected String getPrefixItemUID(){
        return HOME_ITEM_UID_PREFIX;
    }

    protected Class<HomeItem> functionalItemClass()
    {
        return HomeItem.class;
    }

    // The GROUP versus HOMEITEM value here matches the functionalItemType values that cleanAll
    // filters on to separate groups from other items.
    @Override
    protected FunctionalItemTypeEnum getFunctionalItemType(HomeItem homeItem)
    {
        if (homeItem instanceof HomeItemGroup)
        {
            return FunctionalItemTypeEnum.GROUP;
        }
        else
        {
            return FunctionalItemTypeEnum.HOMEITEM;
        }
    }

    // A new set on every call, listing the five item interfaces this admin can create.
    public Set<String> getSupportedClasses(){
        Set<String> classes = new HashSet<String>();
        classes.add(HomeItem.class.getName());
        classes.add(HomeItemExcludableLight.class.getName());
        classes.add(HomeItemExcludableShutter.class.getName());
        classes.add(HomeItemExcludableThermostat.class.getName());
        classes.add(HomeItemGroup.class.getName());
        return classes;
    }

    // Runs after the superclass registration, so registered services can be queried through
    // bundleContext.
    @Override
    protected void registerCallback() {
        logger.debug( "HomeItemAdminImpl callback activating");
        super.registerCallback();
        // A persisted root uid is kept only if a HomeItemGroup with that uid is actually
        // registered. Otherwise it is reset through setRootUid(null), which also persists the
        // null.
        if (rootUid != null){
            String filter = LdapFilterUtils.stringEqual("uid", rootUid);
            try
            {
                // Returns the group's uid when the filter matches a HomeItemGroup. A null return
                // is treated as no matching group.
                String uid = FIUtils.runServiceByFilter ( filter, HomeItemGroup.class, bundleContext, service ->
                {
                    HomeItemGroup hig = service;
                    return hig.getUID();
                });
                if (uid == null){
                    logInfo ("registerCallback() -> \n\n\t\tNo group corresponding with Root UID {}\n\n",new Object[]{rootUid} );
                    setRootUid(null);
                }
            }
            catch (InvalidSyntaxException e)
            {
                logError ("registerCallback() -> Exception\n{}", new Object[]{e});
            }
        }
        // Starts every registered home item before this admin announces its uid to the factory
        // listener.
        subscribeHomeItems();
        factoryListener.addFactoryUid(getUID());
        logger.debug("HomeItemAdminImpl callback ending");
    }

    // The finally block makes the superclass unregistration run even if removing the uid from the
    // factory listener throws.
    @Override
    protected void unregister(boolean clean) {
        try {
            factoryListener.removeFactoryUid(getUID());
        } finally {
            super.unregister(clean);
        }
    }
        
    /**
     * It initialize the sortedUids Map and the rootUid
     */
    @Override
    protected synchronized void loadData() {
        // Superclass data is loaded first. After this method, uidsSortedByType is never null,
        // which addType, removeType and getHomeItemTypeWithUid rely on.
        super.loadData();

        Map<HomeItemTypeEnum, Set<String>> uids = (Map<HomeItemTypeEnum, Set<String>>) loadProperty(
                PROPERTY_SORTED_UIDS);
        // EnumMap's copy constructor rejects an empty map that is not itself an EnumMap, so only a
        // non-empty loaded map is copied. Otherwise a fresh empty map is created and persisted.
        if (uids != null && !uids.isEmpty())
        {
            //copy the loaded map
            uidsSortedByType = new EnumMap<>(uids);
        }
        else
        {
            setUidsSortedByType(new EnumMap<>(HomeItemTypeEnum.class));
        }
        // A missing stored root leaves rootUid as it was, null on a fresh instance.
        String uid = (String) loadProperty(PROPERTY_ROOT_UID);
        if (uid != null){
            this.rootUid = uid;
        }
    }

    // Rebuilds a persisted item from its uid alone. The type comes from the uid map, and
    // properties are null. An unknown uid gives a null type, so homeItemWithType returns null and
    // nothing is registered.
    protected void restoreFunctionalItem(String uid, BundleContext bc){
        // Registration exceptions are logged per item, so one failing restore does not propagate
        // to the caller.
        HomeItem hi = this.homeItemWithType(getHomeItemTypeWithUid(uid), uid, null);
        if (hi != null) {
            try {
                this.registerFunctionalItem(hi, bc);
            } catch (IllegalArgumentException iae){
                logError ("restoreFunctionalItem() -> IllegalArgumentException\n{}", new Object[]{iae});
            } catch (SecurityException se){
                logError ("restoreFunctionalItem() -> SecurityException\n{}", new Object[]{ se});
            } catch (IllegalStateException ise){
                logError ("restoreFunctionalItem() -> IllegalStateException\n{}", new Object[]{ise});
            }
        }
    }

    // The checks run before any uid or instance is made. A rejected permission, class or group
    // limit stops creation with nothing built.
    @Override
    public HomeItem createFunctionalItemInternal (String className, Map<String, ?> properties)
    {
        checkFIPermission(ADMIN_HOMEITEM_PERM_KEY, "EXEC");
        checkFunctionalItemsClass(className);
        checkLimits(className);
        // A caller-supplied "uid" property is reused as is, converted with toString, which lets
        // callers recreate an item under a known uid. Otherwise a new uid is generated.
        String itemUID = (properties != null && properties.containsKey("uid"))? properties.get
                ("uid").toString() : createItemUID();

        // An unknown class name gives a null type, and homeItemWithType then returns null.
        HomeItemTypeEnum type = HomeItemTypeEnum.getEnumFromInterfaceName(className);
        HomeItem hi = homeItemWithType(type, itemUID, properties);
        // Only a group whose getIsRoot is true can become root, and only while no root exists. A
        // second root-flagged group is still returned, just not made root.
        if (hi != null && type == HomeItemTypeEnum.HOMEITEM_GROUP && ((HomeItemGroup) hi).getIsRoot()){
            //only the first group flagged as root becomes the root
            if (this.rootUid == null) {
                this.setRootUid(hi.getUID());
            } else {
                logInfo ("createFunctionalItemInternal() -> {} is already the root => {} can not be the root", new Object[]{rootUid, hi.getUID()});
            }
        }
        return hi;
    }

    // Counts the group uids from the persisted map, not from registered services. Creation is
    // rejected only when the stored group set holds more uids than the maximum. With maximum 100,
    // a set of 101 uids rejects.
    private void checkLimits(String className) {
        HomeItemTypeEnum type = HomeItemTypeEnum.getEnumFromInterfaceName(className);
        if (type == HomeItemTypeEnum.HOMEITEM_GROUP) {
            // Stored keys are HomeItemTypeEnum values, so the lookup below is done with the enum
            // itself.
            Map<String, Set<String>> allUids = (Map<String, Set<String>>) loadProperty(PROPERTY_SORTED_UIDS);
            if (allUids !=  null) {
                Set<String> uids = allUids.get(type);
                if (uids != null  && uids.size() > this.maximumNumberHomeitemGroups) {
                    throw new RejectedExecutionException("Group not created. Number maximum of Groups : "+this
                            .maximumNumberHomeitemGroups);
                }
            }
        }
    }

    // The permission is checked before the null check. The existence test and removal are done
    // under the instance lock, so concurrent removes of one uid remove it once and log the other
    // as already removed.
    @Override
    public void remove (String functionalItemUid) {
        checkFIPermission(ADMIN_HOMEITEM_PERM_KEY, "EXEC");
        if (functionalItemUid == null) {
            logInfo("remove() -> ERROR : uid == Null", new Object[0]);
            return;
        }
        logDebug ("remove '{}' START", new Object[]{functionalItemUid});
        synchronized (this) {
            if (FIUtils.hasItemByUid(functionalItemUid, HomeItem.class, bundleContext)){
                removeInternal(functionalItemUid);
            } else {
                logInfo ("'{}' already removed", new Object[]{functionalItemUid});
            }
        }
        logDebug ("remove '{}' END", new Object[]{functionalItemUid});
    }

    // withServiceByUid's result is used as whether a HomeItemGroup with this uid was found. Any
    // such group is emptied here, before the root test.
    private void removeInternal(String functionalItemUid) {
        boolean isGroup = FIUtils.withServiceByUid(functionalItemUid, HomeItemGroup.class, bundleContext, service ->
        {
            HomeItemGroup hig = service;
            ((HomeItemGroupImpl)hig).empty(); //empty the group before it is removed
        });
        //don't remove root
        if (isGroup && functionalItemUid.equals(this.getRootUid())){
            // The root group stays registered. cleanAll clears rootUid first so that this branch
            // does not apply.
            logInfo ("remove({}) -> ERROR : It is root (it can not be removed)", new Object[]{functionalItemUid});
        } else {
            super.remove(functionalItemUid);
        }
    }

    // Group removals carry extra event properties: the GROUP type, externalId and
    // externalSourceId. Other items keep only the superclass properties.
    @Override
    protected EventProperties buildRemoveExecutedProperties(String functionalItemUID)
    {
        EventProperties props = super.buildRemoveExecutedProperties(functionalItemUID);

        // Runs during removal event building, so the group service must still be resolvable by uid
        // at that point.
        FIUtils.withServiceByUid(functionalItemUID, HomeItemGroup.class, bundleContext, service ->
        {
            HomeItemGroup hig = service;
            props.put("functionalItemType", FunctionalItemTypeEnum.GROUP.toString());
            props.put("externalId", hig.getExternalId());
            props.put("externalSourceId", hig.getExternalSourceId());
        });
        return props;
    }

    // Maps each type to its implementation. Every item gets this admin and groupAdmin as
    // collaborators. A null type or an unlisted value gives null.
    private HomeItem homeItemWithType(HomeItemTypeEnum homeItemType, String uid, Map<String, ?> properties){
        HomeItem hi = null;
        if (homeItemType != null){
            switch (homeItemType) {
                case HOMEITEM_GROUP:
                    hi = new HomeItemGroupImpl(uid, properties, this, groupAdmin);
                    break;
                case HOMEITEM_SHUTTER:
                    hi = new HomeItemExcludableShutterImpl(uid, properties, this, groupAdmin);
                    break;
                case HOMEITEM_LIGHT:
                    hi = new HomeItemExcludableLightImpl(uid, properties, this, groupAdmin);
                    break;
                case HOMEITEM_THERMOSTAT:
                    hi = new HomeItemExcludableThermostatImpl(uid, properties, this, groupAdmin);
                    break;
                case HOMEITEM:
                    hi = new HomeItemImpl(uid, properties, this, groupAdmin);
                    break;
                default:
                    break;
            }
        }
        return hi;

    }

    // A single static thread shared by all instances, so home item events run one at a time in
    // submission order.
    @Override
    public ExecutorService getEventExecutor()
    {
        return SINGLE_THREAD_EXECUTOR_FOR_HOMEITEM_EVENTS;
    }

    /**
     *  ************** Methods specific to HomeItemGroup *******************
     */

    public HomeItemGroup createGroupWithName(String name){
        // Without a name, the group is created with no itemName property at all.
        Map<String, Object> itemProperties = new HashMap<String, Object>();
        if(name != null){
            itemProperties.put("itemName", name);
        }
        return (HomeItemGroup) this.create(HomeItemGroup.class.getName(), itemProperties);
    }

    // Moves groupUid under groupParentUid by asking the parent group's implementation to take it
    // over.
    public boolean moveGroupToGroupParent(String groupUid, String groupParentUid){
        checkFIPermission(ADMIN_HOMEITEM_PERM_KEY, "EXEC");
        if (groupParentUid != null && groupUid != null){
            String filter = LdapFilterUtils.stringEqual("uid", groupParentUid);
            try
            {
                // Returns false if the arguments are null, the filter is invalid or no parent group
                // has that uid; otherwise the parent group's stealGroupWithUid result is returned.
                return Boolean.TRUE.equals(FIUtils.runServiceByFilter(filter, HomeItemGroup.class, bundleContext, service ->
                {
                    HomeItemGroup hig = service;
                    return ((HomeItemGroupImpl)hig).stealGroupWithUid(groupUid);
                }));
            } catch (InvalidSyntaxException e) { logError
                    ("An InvalidSyntaxException is thrown in HomeItemAdminImpl.moveGroupToGroupParent()" +
                            "\n{}", new Object[]{e});
            }
        }
        return false;
    }    

    /**
     *
     * @param uid uid of the device or of the homeitem
     * @return list of uids
     */
    public List<String> getParents(String uid){
        // A null uid or a filter error leaves groups null, which groupsToHomeItemGroupUids turns
        // into an empty list.
        Set<Group> groups = null;
        if (uid != null){
            String filter = LdapFilterUtils.stringEqual("uid", uid);
            try {
                // Three cases decide the parents. A HomeItemGroup asks groupAdmin directly. Any
                // other HomeItem or plain Group gives null, so an empty result. Any other item is
                // treated as a device.
                groups = FIUtils.runServiceByFilter(filter, FunctionalItem.class, bundleContext, service -> {
                    FunctionalItem fi = service;
                    if (fi instanceof HomeItemGroup) {
                        return groupAdmin.getParentGroups(fi.getUID());
                    } else if (fi instanceof HomeItem || fi instanceof Group) {
                        return null;
                    } else { //device
                        return getParentsOfFunctionalItem(fi);
                    }
                });
            } catch (InvalidSyntaxException e) { logError("getParents() -> Exception\n{}", new Object[]{e});
            }

        }
        return groupsToHomeItemGroupUids(groups);
    }

    // A device has no group itself. Its parents are the parent groups of every HomeItem whose
    // linkedFunctionalItemUid is the device uid, merged into one set.
    private Set<Group> getParentsOfFunctionalItem(final FunctionalItem fi){
        Set<Group> groups = new HashSet<Group>();
        // Filter errors are logged and leave the set with whatever was collected, possibly empty.
        String filter = LdapFilterUtils.stringEqual("linkedFunctionalItemUid", fi.getUID());
        try {
            FIUtils.forEachServiceByFilter(filter, HomeItem.class, bundleContext, service -> {
                HomeItem hi = service;
                groups.addAll(groupAdmin.getParentGroups(hi.getUID()));
            });
        } catch (InvalidSyntaxException e) { logError("getParentsOfFunctionalItem() -> Exception\n{}", new Object[]{e});
        }

        return groups;
    }

    // Each GroupAdmin group is mapped back to the HomeItemGroup services linked to it. A group
    // with no linked HomeItemGroup contributes nothing.
    private List<String> groupsToHomeItemGroupUids(Set<Group> groups){
        List<String> ret = new ArrayList<String>();
        if (groups == null){
            return ret;
        }
        for (Group group : groups){
            String filter = LdapFilterUtils.stringEqual("linkedFunctionalItemUid", group.getUID());
            try {
                FIUtils.forEachServiceByFilter(filter, HomeItemGroup.class, bundleContext, service -> {
                    HomeItemGroup hig = service;
                    ret.add(hig.getUID());
                });
            } catch (InvalidSyntaxException e) { logError("groupsToHomeItemGroupUids() -> Exception\n{}", new Object[]{e});
            }
        }
        return ret;
    }

    // Returns linked device uids, not home item uids, for all non-group types. The set removes
    // duplicates when several items link the same device.
    public List<String> getUidsOfItemsAlreadyAdded(){
        Set<String> set = new HashSet<String>();
        set.addAll(getUidsCorrespondingToType(HomeItemTypeEnum.HOMEITEM));
        set.addAll(getUidsCorrespondingToType(HomeItemTypeEnum.HOMEITEM_LIGHT));
        set.addAll(getUidsCorrespondingToType(HomeItemTypeEnum.HOMEITEM_SHUTTER));
        set.addAll(getUidsCorrespondingToType(HomeItemTypeEnum.HOMEITEM_THERMOSTAT));
        return new ArrayList<>(set);
    }

    // A copy of the group uid set, so callers cannot change the persisted map through it.
    public List<String> getUidsOfGroups(){
        Set<String> uids = getUidsCorrespondingToType(HomeItemTypeEnum.HOMEITEM_GROUP);
        return new ArrayList<>(uids);
    }

    // Group uids are returned as stored. Every other type is translated to the uids of the linked
    // items.
    private Set<String> getUidsCorrespondingToType(HomeItemTypeEnum type){
        Set<String> uids = new HashSet<>();
        if (uidsSortedByType != null) {
            Set<String> typedUids = uidsSortedByType.get(type);
            // For non-group types, a null set is handled inside homeitemUidsToFunctionalItemUids,
            // which gives an empty set.
            if (type != HomeItemTypeEnum.HOMEITEM_GROUP) {
                //these uids are HomeItems -> linkedFunctionalItemUid must be returned
                return homeitemUidsToFunctionalItemUids(typedUids);
            } else if (typedUids != null) {
                // This is the live set held in uidsSortedByType, not a copy.
                return typedUids;
            }
        }
        return uids;
    }

    // One OR filter over all given uids finds the registered items in a single query. Uids with no
    // registered service add nothing.
    private Set<String> homeitemUidsToFunctionalItemUids(Set<String> homeItemUids){
        // returns linkedFunctionalItemUid-s
        Set<String> uids = new HashSet<>();
        if (homeItemUids != null){
            String filter = LdapFilterUtils.stringWithOperatorOrForPropertyWithValues ("uid", homeItemUids);
            try {
                FIUtils.forEachServiceByFilter(filter, HomeItem.class, bundleContext, service -> {
                    HomeItem hi = service;
                    uids.add(hi.getLinkedFunctionalItemUid());
                });
            } catch (InvalidSyntaxException e) { logError("homeitemUidsToFunctionalItemUids() -> Exception\n{}", new Object[]{e});
            }
        }
        return uids;
    }

    /**
     * Starts all registered HomeItem objects.
     */
    private void subscribeHomeItems()
    {
        // Every registered HomeItem is cast to HomeItemImpl and started.
        FIUtils.forEachServiceByClass(HomeItem.class, bundleContext, service -> {
            HomeItem hi = service;
            ((HomeItemImpl) hi).start();
        });
    }

    // Does nothing when the value is unchanged, by null-safe equality. Otherwise it persists the
    // value and fires a property change with the new and old uids.
    private void setRootUid(String uid){
        String oldUid = this.rootUid;
        if (!Objects.equal(oldUid,  uid)){
            this.rootUid = uid;
            storeProperty(PROPERTY_ROOT_UID, rootUid);
            propertyChanged(PROPERTY_ROOT_UID, uid, oldUid, true, null);
        }
    }

    @Override
    public String getRootUid(){
        return this.rootUid;
    }

    // Persists the whole map on every call. addType and removeType pass the same map back after
    // changing it in place.
    private void setUidsSortedByType(Map<HomeItemTypeEnum, Set<String>> uids){
        this.uidsSortedByType = uids;
        storeProperty(PROPERTY_SORTED_UIDS, uids);
    }

    // Records an item's uid under its type and persists the map only when the uid is new. A null
    // or empty uid, or an undefined type, is ignored.
    public void addType(HomeItemImpl hi)
    {
        if (hi != null){
            HomeItemTypeEnum type = HomeItemTypeEnum.getEnumFromHomeItem (hi);
            String uid = hi.getUID();
            //nothing to add if type is undefined
            if (uid != null && !uid.isEmpty() && type != null) {
                // Needs loadData to have run, since uidsSortedByType is used without a null check.
                Set<String> uids = uidsSortedByType.get (type);
                if (uids == null) {
                    uids = new HashSet<>();
                    uidsSortedByType.put (type, uids);
                }
                if (!uids.contains (uid)) {
                    uids.add(uid);
                    setUidsSortedByType(uidsSortedByType);
                }
            }
        }
    }

    // Mirrors addType. The map is persisted only when the uid was actually present, and an emptied
    // set stays in the map.
    public void removeType(HomeItemImpl hi)
    {
        if (hi != null){
            HomeItemTypeEnum type = HomeItemTypeEnum.getEnumFromHomeItem (hi);
            String uid = hi.getUID();
            //Nothing to do if type is undefined
            if (uid != null && !uid.isEmpty() && type != null) {
                Set<String> uids = uidsSortedByType.get(type);
                if (uids != null) {
                    if (uids.contains(uid)){
                        uids.remove(uid);
                        setUidsSortedByType(uidsSortedByType);
                    }
                }
            }
        }


    }

    // A linear scan over every type's set. The first set containing the uid decides the type. A
    // uid found nowhere is logged and gives null.
    private HomeItemTypeEnum getHomeItemTypeWithUid(final String uid){
        if (uid != null && !uid.isEmpty()){
            for (Map.Entry<HomeItemTypeEnum, Set<String>> entry : uidsSortedByType.entrySet()){
                Set<String> uids = entry.getValue();
                if (uids != null){
                    if (uids.contains(uid)){
                        return entry.getKey();
                    }
                }
            }
            this.logError("getHomeItemTypeWithUid() -> ERROR : Class name not found for uid {}", new Object[]{uid});
        }
        return null;
    }

    // Wraps a non-home-item functional item in a new home item that links to it by uid and copies
    // its name. Null or HomeItem input is logged and gives null.
    public HomeItem homeItemWithFunctionalItem(FunctionalItem functionalItem)
    {
        HomeItem hi = null;
        if (functionalItem == null){
            this.logError("homeItemWithFunctionalItem() -> ERROR : arg is null", new Object[0]);
        } else if (functionalItem instanceof HomeItem) {
            this.logError("homeItemWithFunctionalItem() -> ERROR : can not convert the homeItem {}", new Object[]{functionalItem.getUID()});
        } else {
            Map<String, Object> properties = new HashMap<>();
            properties.put ("linkedFunctionalItemUid", functionalItem.getUID ());
            String fiName;
            // Items with an item name use getItemName. All others fall back to getName.
            if (functionalItem instanceof FunctionalItemWithName){
                fiName = ((FunctionalItemWithName)functionalItem).getItemName();
            } else {
                fiName = functionalItem.getName ();
            }
            properties.put ("itemName", fiName);
            // The instanceof order decides the type: Light before ShutterBlinds before Thermostat.
            // Anything else becomes a generic HomeItem.
            if (functionalItem instanceof Light){
                hi = create(HomeItemExcludableLight.class.getName(), properties);
            } else if (functionalItem instanceof ShutterBlinds){
                hi = create(HomeItemExcludableShutter.class.getName(), properties);
            } else if (functionalItem instanceof Thermostat) {
                hi = create(HomeItemExcludableThermostat.class.getName(), properties);
            } else {
                hi = create(HomeItem.class.getName(), properties);
            }
        }
        return hi;
    }

    // Removal happens in three steps: non-group items first, then the root, then the remaining
    // groups. Groups are emptied as they go, through removeInternal.
    public synchronized void cleanAll(){//CAUTION !!
        logDebug("cleanAll START", new Object[0]);
        //remove all HomeItems
        removeHomeItemsWithFilter(LdapFilterUtils.stringNotEqual("functionalItemType",
                FunctionalItemTypeEnum.GROUP.toString()));
        ///remove root
        if (rootUid != null) {
            // The uid is saved before the reset, so the root can still be removed after rootUid
            // becomes null.
            String uid = rootUid;
            logInfo("cleanAll() -> RESET ROOT UID '{}'!!!", new Object[]{rootUid});
            // Clearing the root first makes removeInternal stop protecting this uid. It also
            // persists the null and fires the change.
            setRootUid(null);
            removeInternal(uid);
        }
        //remove groups
        removeHomeItemsWithFilter(LdapFilterUtils.stringEqual("functionalItemType",
                FunctionalItemTypeEnum.GROUP.toString()));
        // uidList comes from the superclass. Entries left after all three passes are only logged.
        if (!uidList.isEmpty()) {
            logInfo("cleanAll() -> Some items have not been removed", new Object[0]);
        }
        logDebug("cleanAll END", new Object[0]);
    }

    // Each matching item goes through removeInternal, so groups are emptied and the current root
    // is skipped. An invalid filter is logged and removes nothing.
    private void  removeHomeItemsWithFilter(String filter){
        try
        {
            FIUtils.forEachServiceByFilter(filter, HomeItem.class, bundleContext, service ->
            {
                HomeItem hi = service;
                removeInternal(hi.getUID());
            });
        } catch (InvalidSyntaxException e)
        {
            logError("removeHomeItemsWithFilter() -> Exception\n{}", new Object[]{e});
        }
    }

    // Prefers the current config value, and falls back to the field, 100 by default, before any
    // config is applied.
    public int getMaximumNumberHomeitemGroups()
    {
        return this.configuration != null ? this.configuration.maximumNumberHomeitemGroups() :
                this.maximumNumberHomeitemGroups;
    }

    // Same rule as the group limit, with the field default of 4.
    @Override
    public int getMaximumTopologyLevel()
    {
        return this.configuration != null ? this.configuration.maximumTopologyLevel() : this.maximumTopologyLevel;
    }

    // Same effect as cleanAll, including removing the root and persisting the reset of rootUid.
    public void reset() {
        this.cleanAll();
    }
}
