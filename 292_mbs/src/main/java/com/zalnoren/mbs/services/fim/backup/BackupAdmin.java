package com.zalnoren.mbs.services.fim.backup;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.OperationEvent;
import com.zalnoren.mbs.services.fim.annotations.OperationEventProperty;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Map;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Manages data backup and restore over backup providers.
 */
@Item
@Name("Backup Admin")
@Version("1.0.0")
@Description("Manages data backup and restore over backup providers.")
@ProviderType
public interface BackupAdmin extends FunctionalItem {
    
    /**
     * The backup administration id.
     */
    public static final String BACKUP_ADMIN_UID = "backup:admin";
    
    /**
     * The operation involves performing {@link #backup(String, Map, String...)}.
     */
    public static final String BACKUP = "backup";
    
    /**
     * The operation involves performing {@link #restore(String, Map, String...)}.
     */
    public static final String RESTORE = "restore";
    
    /**
     * The property name of the property that provides a set of backup providers.
     */
    @Property
    @OperationEventProperty(
        value = {BACKUP, RESTORE}, 
        type = {Set.class, String.class}
    )
    @Description("The available backup providers.")
    public static final String PROVIDERS = "providers";
    
    /**
     * The backup location event property name in the backup and restore operation events.
     */
    @OperationEventProperty({BACKUP, RESTORE})
    public static final String URL = "url";
    
    /**
     * Returns a set of backup provider ids.
     */
    public Set<String> getProviders();
    
    /**
     * Forces the backup providers to backup their data. If provider ids are specified then only these
     * provider data should be backed up. The successfully backed up providers are returned.
     */
    @Operation
    @OperationEvent
    @Description("Forces the backup providers to backup their data.")
    public Set<String> backup(
        @Description("The data backup location.")
        String location, 
        @Description("Parameters if needed for the location access or the data backup upload.")
        Map<String, String> parameters, 
        @Description("A set of providers if a partial data backup is required.")
        String ... providers
    ) throws BackupException;
    
    /**
     * Forces the backup providers to restore their data. If provider ids are specified then only these
     * provider data should be restored. The successfully restored providers are returned.
     */
    @Operation
    @OperationEvent
    @Description("Forces the backup providers to restore their data.")
    public Set<String> restore(
        @Description("The data backup location.")
        String location, 
        @Description("Parameters if needed for the location access or the data restore.")
        Map<String, String> parameters, 
        @Description("A set of providers if a partial data restore is required.")
        String ... providers
    ) throws BackupException;

}
