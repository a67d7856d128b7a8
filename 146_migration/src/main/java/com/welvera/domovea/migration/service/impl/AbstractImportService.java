package com.welvera.domovea.migration.service.impl;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.welvera.domovea.migration.bean.ProgressStep;
import com.welvera.domovea.migration.service.ImportService;
import com.welvera.domovea.system.application.services.DomoveaService;
import com.welvera.domovea.utils.services.impl.AbstractIndependentFunctionalItem;
import com.hg.osgi.fwk.management.resources.services.ResourceAdminService;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.event.Level;

public abstract class AbstractImportService extends AbstractIndependentFunctionalItem implements ImportService
{
    /**
     * Resource admin service: used to find and remove the resource to import.
     */
    private ResourceAdminService resourceAdminService;

    @Reference(
            name = "resourceAdminService",
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.STATIC,
            unbind = "unbindResourceAdminService")
        public void bindResourceAdminService(ResourceAdminService resourceAdminService)
        {
            this.resourceAdminService = resourceAdminService;
        }

        @CoverageIgnore(reason = "trivial")
        public void unbindResourceAdminService(ResourceAdminService resourceAdminService)
        {
            bindResourceAdminService(null);
        }
    
    /**
     * Import old configuration/installation progress view - Clean old conf index.
     */
    protected static final int IMPORT_CLEAN_INDEX = 1;
    
    /**
     * Import old configuration/installation progress view - Clean old conf weight.
     */
    protected static final int IMPORT_CLEAN_WEIGHT = 250;
    
    /**
     * Import old configuration/installation progress view - Clean old conf label.
     */
    protected static final String IMPORT_CLEAN_LABEL = "SERVER.IMPORT.CLEAN.LABEL";
	
	/**
	 * Indicate whether the migration is in progress or not
	 */
	private volatile boolean isImporting = false;
	
	/**
	 * Claimed when an import is accepted, released when that import ends (queued or running).
	 */
	private final AtomicBoolean importPending = new AtomicBoolean(false);
	
	/**
	 * Progress steps of the current import.
	 */
	private List<ProgressStep> importProgress;
	
	/**
	 * The date at which import starts.
	 */
	private DateTime beginOperation;

	/**
	 * Log of migration accumulated. (format for a line: [LOG_LEVEL] message)
	 */
	private StringBuilder resultMigration;
	
	/**
	 * Log report of last executed import.
	 */
	private Map<String, String> logLastImport;
	
	protected AbstractImportService(String uid)
	{
		super(uid);
	}
	
	/**
	 * At most one worker thread with an unbounded queue, so asynchronous imports run one after
	 * another; the pool is static and shared by all subclasses.
	 */
	private static final int MINIMUM_POOL_SIZE = 0;
	private static final int MAXIMUM_POOL_SIZE = 1;
	
	private static ExecutorService threadPool = new ThreadPoolExecutor(MINIMUM_POOL_SIZE, MAXIMUM_POOL_SIZE, 
			0L, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>(),
			new ThreadFactoryBuilder().setNameFormat("Thread for ImportService - %d").build()); 

	public void executeImport(String uidResource, boolean sync)
	{
		// The pending flag is claimed atomically here, so a second request is refused while an
		// import is queued or running.
		if (!getIsImporting() && importPending.compareAndSet(false, true))
		{
			Runnable task = () -> {
			    try
			    {
			        importInternal(uidResource);
			    }
			    finally
			    {
			        importPending.set(false);
			    }
			};
			if(sync)
			{
			    task.run();
			}
			else
			{
			    // In async mode the exceptions thrown by importInternal stay in the discarded
			    // Future and never reach the caller.
			    threadPool.submit(task);
			}
		}
		else
		{
			throw new IllegalStateException("An import is already in progress.");
		}
	}
	
	/**
	 * Import process. File is in good format.
	 * 
	 * @return true if importProcess succeed
	 */
    protected abstract boolean importProcess(File file) throws InterruptedException;
	
	protected abstract void initImportProgressStatus();
	
	/**
	 * Import process triggered by the service.
     * 
     * <p>
     * The file designate by the uid resource is open, and passed to the importProcess method.
     * 
     * @param uidResource uid of the resource to import
     */
	protected void importInternal(String uidResource)
	{
	    boolean success = false;
	    
	    File file = asResourceFile(uidResource);
	    // A null or empty uid yields no file, so it ends in the same "File not found" exception.
	    if(file != null && file.exists())
	    {
	        //Initialize import
	        initImport();
	        
	        try
	        {
	            // Import internal process
	            success = importProcess(file);
	        }
	        catch (Exception e)
			{
	            logInternal(Level.ERROR, "An error occured during import, please see log.", e);
			}
	        finally
	        {
	            //Close import
	            closeImport(success);
	        }
	        
	        // The resource is only removed after a successful import, so a failed one can be
	        // retried with the same uid.
	        if(!success)
	        {
	            throw new IllegalStateException("An error occured during import, please see log.");
	        }
	        
	        //Remove resource from admin service        
            resourceAdminService.remove(uidResource);
	    }
	    else
	    {
	        throw new IllegalArgumentException("File not found");
	    }
	}
	
	/**
	 * Initialize all state / step required by import.
	 */
	protected void initImport()
	{
		setIsImporting(true);
		// A fresh list per import; initImportProgressStatus is expected to add steps through
		// addProgressStep.
		importProgress = new ArrayList<ProgressStep>();
		initImportProgressStatus();
		
		beginOperation = new DateTime();
		resultMigration = new StringBuilder();
		logLastImport = new HashMap<String, String>();
	}
	
	/**
	 * Close the import: logs its duration and stores the report of the last import.
	 * 
	 * @param result   status of import
	 */
	protected void closeImport(boolean result)
	{
		// Reset before the report is built, so a listener reading during closing sees an empty map
		// rather than the previous report.
		logLastImport = new HashMap<String, String>();
		Map<String, String> resultLog = new HashMap<String, String>();
		if(beginOperation != null)
	    {
    	    DateTime endOperation = new DateTime();
    	    // Whole seconds in the report; for example 2999 ms is reported as 2.
    	    Long duration = endOperation.getMillis() - beginOperation.getMillis();
    	    
    		logInfo(String.format("Import result : %s. Start at %s, end at %s. Duration : %s seconds.", 
    				String.valueOf(result), 
    				beginOperation.toString(), 
    				endOperation.toString(), 
    				TimeUnit.MILLISECONDS.toSeconds(duration)));
    		
    		resultLog.put("dateStart", beginOperation.toString());
    		resultLog.put("dateEnd", endOperation.toString());
    		resultLog.put("duration", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(duration)));
	    }
		
		resultLog.put("status", String.valueOf(result));
		// The report includes the accumulated log, which is then dropped so the next import starts
		// with an empty log.
		resultLog.put("log", getLogRapportInternal());
		
		// The flag is cleared before the report is published, so a new import may start before
		// logLastImport is updated.
		setIsImporting(false);
		setResultLastImport(resultLog);
		
		resultMigration = null;
	}
	
	/**
	 * Indicate whether an import is currently in progress or not.
	 */
	@Override
	public boolean getIsImporting()
	{
		return isImporting;
	}
	
	/**
	 * Log status of the last import executed.
	 */
	@Override
	public Map<String, String> getLogLastImport()
	{
		return logLastImport;
	}
	
	@Override
	public List<ProgressStep> getImportProgress()
	{
		return importProgress;
	}
	
	protected void cleanConfiguration(DomoveaService service)
	{
		if (service != null)
		{
			// The clean step uses index 1, so subclasses must register a ProgressStep with that id
			// for these updates to be visible.
			setIsInProgress(IMPORT_CLEAN_INDEX, true);
			setCurrentProgress(IMPORT_CLEAN_INDEX, 0);
			setTotalProgress(IMPORT_CLEAN_INDEX, 1);
			
			addToLogResult(Level.INFO, "Resetting configuration");
			
			//Reset the configuration
			service.resetSync();

			addToLogResult(Level.INFO, "Configuration resetted");
			
			setCurrentProgress(IMPORT_CLEAN_INDEX, 1);
			setIsInProgress(IMPORT_CLEAN_INDEX, false);
			setIsCompleted(IMPORT_CLEAN_INDEX, true);
		}
	}
	
	/**
	 * Every message goes to the import report as well as the service logger; levels other than
	 * DEBUG, INFO and WARN, such as TRACE, are logged as errors.
	 */
	protected void logInternal(Level level, String message, Object... arguments)
	{
		addToLogResult(level, message);

		// Arguments are used only by the logger; the report gets the unformatted message.
		switch (level)
		{
			case DEBUG:
				logDebug(message , arguments);
				break;
			case INFO:
				logInfo(message , arguments);
				break;
			case WARN:
				logWarn(message , arguments);
				break;
			default:
				logError(message , arguments);
				break;
		}
	}
	
	protected void addToLogResult(Level level, String message)
	{
		// Lazily created so messages logged outside an import, or after closeImport, are not lost.
		if (resultMigration == null)
		{
			resultMigration = new StringBuilder();
		}
		
		//Append line format [LOG_LEVEL] message
		String formattedMessage = String.format("[%s] %s%n", level.toString(), message);
		
		resultMigration.append(formattedMessage);
	}

	@Override
	public void onLog(Level level, String message, Object... arguments)
	{
		logInternal(level, message, arguments);
	}

	@Override
	public void onLogResult(Level level, String message)
	{
		addToLogResult(level, message);
	}

	@Override
	public void setIsInProgress(int idProgress, boolean isInProgress)
	{
		// An unknown id is ignored, but a change event is still fired.
		ProgressStep pib = getProgressStep(idProgress);
		if (pib != null)
		{
			pib.setIsInProgress(isInProgress);
		}
		propertyChanged("importProgress", importProgress, null, false);
	}

	@Override
	public void setIsCompleted(int idProgress, boolean isCompleted)
	{
		ProgressStep pib = getProgressStep(idProgress);
		if (pib != null)
		{
			pib.setIsCompleted(isCompleted);
		}
		propertyChanged("importProgress", importProgress, null, false);
	}

	@Override
	public void setTotalProgress(int idProgress, int totalProgress)
	{
		ProgressStep pib = getProgressStep(idProgress);
		if (pib != null)
		{
			pib.setStepMax(totalProgress);
		}
		propertyChanged("importProgress", importProgress, null, false);
	}

	@Override
	public void setCurrentProgress(int idProgress, int currentProgress)
	{
		ProgressStep pib = getProgressStep(idProgress);
		if (pib != null)
		{
			pib.setStep(currentProgress);
		}
		propertyChanged("importProgress", importProgress, null, false);
	}

	protected void addProgressStep(ProgressStep pib)
	{
		if (importProgress == null)
		{
			importProgress = new ArrayList<ProgressStep>();
		}
		importProgress.add(pib);
		propertyChanged("importProgress", importProgress, null, false);
	}

	private ProgressStep getProgressStep(int id)
	{
		ProgressStep result = null;

		if (importProgress != null)
		{
			for (ProgressStep pib : importProgress)
			{
				// Step ids are compared with equals against an autoboxed int, so ids must be
				// Integer-valued for a match.
				if (pib.getId().equals(id))
				{
					result = pib;
					break;
				}
			}
		}

		return result;
	}
	
	private String getLogRapportInternal()
	{
		if (resultMigration == null)
		{
			resultMigration = new StringBuilder();
		}
		
		return resultMigration.toString();
	}
	
	private void setResultLastImport(Map<String, String> result)
	{
		this.logLastImport = result;
		propertyChanged("logLastImport", logLastImport, null, false);
	}

	private void setIsImporting(boolean isImporting)
	{
		boolean oldIsImporting = this.isImporting;
		this.isImporting = isImporting;
		propertyChanged("isImporting", this.isImporting, oldIsImporting, false);
	}
	
	/**
     * Return the file associate to the uid resource.
     * 
     * @param uid
     *          uid of the resource
     *                       
     * @return  file corresponding to the resource uid, null if uid is null or empty
     */
    private File asResourceFile(String uid)
    {
        File result = null;
        
        // Null or empty uids are not looked up.
        if(uid != null && !"".equals(uid))
        {
            result = resourceAdminService.getResourceFile(uid);
        }
        
        return result;
    }
}
