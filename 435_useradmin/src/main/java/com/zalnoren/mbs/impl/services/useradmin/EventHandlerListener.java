/*
 * Keeps the redispatcher in step with EventHandler services: a registration may start it, and an
 * unregistration stops it once no remaining handler subscribes to UserAdmin topics.
 */
package com.zalnoren.mbs.impl.services.useradmin;

import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

class EventHandlerListener implements ServiceListener
{
    public void serviceChanged(ServiceEvent event)
    {
        if(event.getType() == ServiceEvent.REGISTERED){
            Activator.initReDispatcher();
        }
        else if(event.getType() == ServiceEvent.UNREGISTERING && !Activator.checkEventHandlers(event.getServiceReference())){
            Activator.stopReDispatcher();
        }
    }
}
