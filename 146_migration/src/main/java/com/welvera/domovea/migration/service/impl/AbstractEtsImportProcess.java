/*
 * Base class for ETS import processes. It holds the home-item admin and either creates the root
 * home-item group or fetches the existing one. It then applies the requested name and description
 * to that root. Public constants pair progress-step indexes with weights and label keys.
 */
package com.welvera.domovea.migration.service.impl;

import com.welvera.domovea.homeitems.HomeItemGroup;
import com.welvera.domovea.homeitems.services.HomeItemAdmin;
import com.welvera.domovea.migration.service.ImportService;
import com.welvera.domovea.utils.StringUtils;

public abstract class AbstractEtsImportProcess extends AbstractImportProcess
{
	public static final int IMPORT_INIT_INDEX = 10;
    public static final int IMPORT_INIT_WEIGHT = 200;
	public static final String IMPORT_INIT_LABEL = "SERVER.IMPORT.ETS.INIT.LABEL";
    
    public static final int IMPORT_DEVICES_INDEX = 20;
    public static final int IMPORT_DEVICES_WEIGHT = 800;
    
    public static final int IMPORT_GROUPS_INDEX = 30;
    public static final int IMPORT_GROUPS_WEIGHT = 200;
    
    public static final String IMPORT_INSTALLATION_LABEL = "SERVER.IMPORT.ETS.INSTALLATION.LABEL";
    
    private HomeItemAdmin homeItemAdmin;
	
	protected AbstractEtsImportProcess(ImportService importService, HomeItemAdmin homeItemAdmin)
	{
		super(importService);
		
		this.homeItemAdmin = homeItemAdmin;
	}
	
	protected HomeItemAdmin getHomeItemAdmin()
    {
        return this.homeItemAdmin;
    }
	
	/**
	 * Passes a null description, so the root's description is set to null.
	 */
	protected HomeItemGroup initHomeItemRoot(String name)
	{
		return initHomeItemRoot(name, null);
	}

	/**
	 * Init home item root, creating it if it does not exist.
	 * @param name name of the root ("Home" is used on creation if empty)
	 * @param description description of the root
	 * @return HomeItemGroup
	 */
	protected HomeItemGroup initHomeItemRoot(String name, String description)
	{
		String rootUid = homeItemAdmin.getRootUid();
		HomeItemGroup rootHomeItemGroup;
		// When no root exists yet, one is created, with "Home" as its name if the given name is
		// null or empty.
		if (rootUid == null)
		{
			rootHomeItemGroup = homeItemAdmin.createGroupWithName(StringUtils.isEmptyOrNull(name)?"Home":name);
		}
		else
		{
			// The cast assumes the root uid resolves to a HomeItemGroup.
			rootHomeItemGroup = (HomeItemGroup)homeItemAdmin.getItemByUid(rootUid);
		}
		// Only a null name keeps the current name. An empty name is still written: given "", a new
		// root is created as "Home" and then renamed to "".
		if (name != null)
		{
			rootHomeItemGroup.setName(name);
			rootHomeItemGroup.setItemName(name);
		}
		// Always overwrites the description, even with null.
		rootHomeItemGroup.setItemDescription(description);
		
		return rootHomeItemGroup;
	}
}
