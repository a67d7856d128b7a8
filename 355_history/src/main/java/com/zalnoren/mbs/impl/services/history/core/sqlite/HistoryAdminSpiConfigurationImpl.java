/*
 * Holds the SQLite history settings and refreshes them from the dictionary passed to updated. It
 * falls back to defaults for missing entries or a null dictionary.
 */
package com.zalnoren.mbs.impl.services.history.core.sqlite;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class HistoryAdminSpiConfigurationImpl  implements ManagedService,HistoryAdminSpiConfiguration
{
    private String path;
    /**
     * There is no default path, so without configuration path() returns null.
     */
    private static String pathDefault =  null  ;

    private String synchronousFlag;
    private static String synchronousFlagDefault =   "OFF"  ;
    private static List<String> synchronousFlagOpt = Arrays.asList(new String[]{ "OFF",  "NORMAL",  "FULL",  "EXTRA" });


    public void updated(Dictionary properties) throws ConfigurationException
    {
        // A null dictionary resets both settings to their defaults.
        if(properties!=null){
        
            Object _path = Configurable.get("path" , properties,false ); 
            String __path = Configurable.STRING.convert( _path,pathDefault); 
        
            Object _synchronousFlag = Configurable.get("synchronousFlag" , properties,false ); 
            String __synchronousFlag = Configurable.STRING.convert( _synchronousFlag,synchronousFlagDefault); 
            // The flag is checked against OFF, NORMAL, FULL and EXTRA before either field is
            // assigned.
            Configurable.assertOptions("synchronousFlag", String.valueOf(__synchronousFlag), synchronousFlagOpt); 


            // Both fields are written only after every value has been read and checked.
            this.path = __path;
            this.synchronousFlag = __synchronousFlag;

        }
        else{
        
            this.path = pathDefault; 
            this.synchronousFlag = synchronousFlagDefault; 

        }
    }

    public String path()
    {
        return this.path;
    }

    public String synchronousFlag()
    {
        return this.synchronousFlag;
    }

}
