package com.welvera.domovea.migration.service;

import com.welvera.domovea.migration.bean.ProgressStep;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;
import java.util.Map;

import org.slf4j.event.Level;

/**
 * Functional Item to import a file
 */
@Item
@Name("Import migration service")
@Description("Service to import migration files")
@Version("1.0.0")
public interface ImportService extends FunctionalItem {

	@Property(access = "RE")
    @Description("Is importing database.")
    String PROPERTY_IS_IMPORTING = "isImporting";
	
    @Property(access = "RE")
    @Description("The import progress")
    String PROPERTY_IMPORT_PROGRESS = "importProgress";
	
    @Property(access = "RE")
    @Description("Log last import")
    String PROPERTY_LOG_LAST_IMPORT = "logLastImport";
    
	/**
	 * The arguments o fill the placeholders in message; the org.slf4j.event.Level value sets the
	 * severity.
	 */
	public void onLog(Level level, String message, Object... o);
	/**
	 * Records a result line together with a level, in addition to onLog.
	 */
	public void onLogResult(Level level, String result);
	
	/**
	 * Each ProgressStep is addressed by its position, which is the int step index used by the
	 * setters below.
	 */
	@Getter(PROPERTY_IMPORT_PROGRESS)
    public List<ProgressStep> getImportProgress();
	
	/**
	 * Backs the isImporting property.
	 */
	@Getter(PROPERTY_IS_IMPORTING)
    public boolean getIsImporting();
	
	/**
	 * Returns the log of the last import as string keys and string values.
	 */
	@Getter(PROPERTY_LOG_LAST_IMPORT)
    public Map<String,String> getLogLastImport();

	/**
	 * Defines the total for a specific step in migration.
	 * @param step the step
	 * @param total the total
	 */
	void setTotalProgress(int step, int total);

	/**
	 * Defines the current progess for a specific step in migration.
	 * @param step the step
	 * @param progress the progress
	 */
    void setCurrentProgress(int step, int progress);

    /**
     * Set is currently in progress for a specific step in migration
     * @param step the number of step in list of steps
     * @param isInProgress true if currently in progress
     */
    void setIsInProgress(int step, boolean isInProgress);
    
    /**
     * Set is currently completed for a specific step in migration
     * @param step the number of step in list of steps
     * @param isCompleted true if currently completed
     */
    void setIsCompleted(int step, boolean isCompleted);
}
