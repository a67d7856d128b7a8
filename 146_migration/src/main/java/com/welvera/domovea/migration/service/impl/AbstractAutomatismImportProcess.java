/*
 * Helps automatism import processes turn a list of element-to-scheduled-trigger relations into the
 * scheduled triggers those relations point to. The protected method walks the relations and uses
 * the private helper to find each trigger by id in the full trigger list. Relations that match no
 * trigger are dropped from the result.
 */
package com.welvera.domovea.migration.service.impl;

import com.welvera.domovea.migration.domov1.ddb.automatism.AbstractElementRelationScheduledTriggerV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.ScheduledTriggerV1;
import com.welvera.domovea.migration.service.ImportService;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAutomatismImportProcess extends AbstractImportProcess
{

	public AbstractAutomatismImportProcess(ImportService importService)
	{
		super(importService);
	}
	
	/**
	 * Linear search that returns the first trigger whose non-null id equals the given id. It
	 * returns null when the list is null, empty or has no match, so a null id never matches.
	 */
	private ScheduledTriggerV1 getScheduledTriggerCorresponding(String scheduledTriggerId, List<ScheduledTriggerV1> allScheduledTriggers)
	{
	    ScheduledTriggerV1 result = null;
	    
	    if ((allScheduledTriggers != null) && (!allScheduledTriggers.isEmpty()))
	    {
	        for(ScheduledTriggerV1 scheduledTrigger:allScheduledTriggers)
	        {
	            if ((scheduledTrigger.getId() != null) && (scheduledTrigger.getId().equals(scheduledTriggerId)))
	            {
	                result = scheduledTrigger;
	                break;
	            }
	        }
	    }
	    
	    return result;
	}
	
	protected List<ScheduledTriggerV1> getScheduledTriggerV1(List<AbstractElementRelationScheduledTriggerV1> relationsCorresponding, List<ScheduledTriggerV1> allScheduledTriggers)
	{
	    List<ScheduledTriggerV1> result = new ArrayList<ScheduledTriggerV1>();
	    
	    // relationsCorresponding must not be null, and an empty list gives an empty result.
	    // Duplicates are kept: two relations to trigger id "A" give [A, A].
	    if (!relationsCorresponding.isEmpty())
	    {
	        for(AbstractElementRelationScheduledTriggerV1 relation:relationsCorresponding)
	        {
	            ScheduledTriggerV1 scheduledTrigger = getScheduledTriggerCorresponding(relation.getScheduledTriggerId(), allScheduledTriggers);
	            
	            if (scheduledTrigger != null)
	            {
	                result.add(scheduledTrigger);
	            }
	        }
	    }
	    
	    return result;
	}
}
