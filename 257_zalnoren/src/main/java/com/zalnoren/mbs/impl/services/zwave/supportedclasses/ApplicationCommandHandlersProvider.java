package com.zalnoren.mbs.impl.services.zwave.supportedclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.Map;

/**
 * Provides access to all locally supported command classes.
 * 
 */
@LogSource
public class ApplicationCommandHandlersProvider { 
    private final static ManagedLoggerV2 logger = new ManagedLoggerV2(ApplicationCommandHandlersProvider.class);   
    
    private final ZWaveCtrl ctrl;
    private final Map config;
    /**
     * There is one slot per possible command class byte, 0..255. Ids with no registered handler
     * stay null.
     */
    private final ApplicationCommandHandler[] handlers = new ApplicationCommandHandler[256];
    
    public ApplicationCommandHandlersProvider(ZWaveCtrl ctrl, Map config) {
        this.ctrl = ctrl;
        this.config = config;
        // initialize each handler and set association class id => handler
        ApplicationCommandHandler ach = new WakeUp(ctrl, config);        
        // Registration order matters. If two handlers report the same class id, the later one
        // replaces the earlier in the slot.
        this.handlers[ach.getCommandClassId()] = ach;
        
        ach = new Version(ctrl, config);
        this.handlers[ach.getCommandClassId()] = ach;
        
        ach = new Association(ctrl, config);
        this.handlers[ach.getCommandClassId()] = ach;
        
        ach = new AssociationGroupInformation(ctrl, config);
        this.handlers[ach.getCommandClassId()] = ach;
        
        ach = new ManufacturerSpecific(ctrl, config);
        this.handlers[ach.getCommandClassId()] = ach;
        
        ach = new PowerLevel(ctrl, config);
        this.handlers[ach.getCommandClassId()] = ach;
        
        ach = new DeviceResetLocally(ctrl, config);
        this.handlers[ach.getCommandClassId()] = ach;
    }
    
    /**
     * Returns the {@link ApplicationCommandHandler} assigned to the specified {@code classId} or {@code null}.
     * @param classId the id of the command class
     * @return the {@link ApplicationCommandHandler} assigned to the specified {@code classId} or {@code null}.
     */
    public ApplicationCommandHandler getHandlerForClass(int classId){
        ApplicationCommandHandler result = null;
        // Ids outside 0..255 yield null instead of an index exception.
        if(classId > -1 && classId < 256){
            result = this.handlers[classId];
        }
        return result;
    }
    
    /**
     * Called when the configuration of the node is updated
     * @param config the map that holds the new configuration of the node
     */
    public void configUpdated(Map config) throws Exception {
        // Handlers are updated in ascending class id order. An exception from one stops the loop,
        // so later handlers keep their old config.
        for (int i = 0; i < handlers.length; i++) {
            if(handlers[i] != null){
                handlers[i].updateConfig(config);
            }
        }
    }

    
}
