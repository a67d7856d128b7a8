/*
 * Base for import steps that report logs and progress to the owning ImportService. Each helper
 * forwards one call to that service and does nothing when the service is null.
 */
package com.welvera.domovea.migration.service.impl;

import com.welvera.domovea.migration.service.ImportService;

import org.slf4j.event.Level;

public abstract class AbstractImportProcess
{
	protected ImportService importService;
	
	public AbstractImportProcess(ImportService importService)
	{
		this.importService = importService;
	}

	/**
	 * In AbstractImportService, onLog appends to the result report and also writes to the logger,
	 * while onLogResult only appends to the report.
	 */
	protected void log(Level level, String message, Object... arguments)
	{
		if (importService != null)
		{
			importService.onLog(level, message, arguments);
		}
	}
	
	protected void logResult(Level level, String message)
	{
		if (importService != null)
		{
			importService.onLogResult(level, message);
		}
	}
	
	/**
	 * The id selects a ProgressStep. In AbstractImportService, an unknown id changes no step but
	 * still fires a change notification.
	 */
	protected void startProgressStep(int id)
	{
		if (importService != null)
		{
			importService.setIsInProgress(id, true);
		}
	}
	
	protected void stopProgressStep(int id)
	{
		if (importService != null)
		{
			importService.setIsInProgress(id, false);
		}
	}
	
	protected void completeProgressStep(int id)
	{
		if (importService != null)
		{
			importService.setIsCompleted(id, true);
		}
	}
	
	protected void setProgressStep(int id, int step)
	{
		if (importService != null)
		{
			importService.setCurrentProgress(id, step);
		}
	}
	
	/**
	 * Sets the step's maximum, against which the value from setProgressStep is counted.
	 */
	protected void setProgressStepMax(int id, int step)
	{
		if (importService != null)
		{
			importService.setTotalProgress(id, step);
		}
	}
}
