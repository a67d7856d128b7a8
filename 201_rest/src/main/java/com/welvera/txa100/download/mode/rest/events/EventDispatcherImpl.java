/*
 * Republishes download-manager events under REST topics through the OSGi EventAdmin service.
 * getTopics pairs each download-manager topic, as a key, with the REST topic from the constants
 * class, as its value. sendEvent posts an event for a topic and its parameters, except item
 * updates that report the done state. The component runtime injects the EventAdmin reference
 * through the bind and unbind methods, and it must be bound before any event is sent.
 */
package com.welvera.txa100.download.mode.rest.events;

import static com.welvera.txa100.download.mode.rest.events.DownloadModeDispatcherConstants.REST_DOWNLOADITEMS_TOPIC;
import static com.welvera.txa100.download.mode.rest.events.DownloadModeDispatcherConstants.REST_TOPIC_DOWNLOADER_UPDATED;
import static com.welvera.txa100.download.mode.rest.events.DownloadModeDispatcherConstants.REST_TOPIC_DOWNLOADITEMS_ADDED;
import static com.welvera.txa100.download.mode.rest.events.DownloadModeDispatcherConstants.REST_TOPIC_DOWNLOADITEMS_REMOVED;
import static com.welvera.txa100.download.mode.rest.events.DownloadModeDispatcherConstants.REST_TOPIC_DOWNLOADITEMS_UPDATED;
import static com.welvera.txa100.download.mode.rest.events.DownloadModeDispatcherConstants.REST_TOPIC_DOWNLOAD_CANCELED;
import static com.welvera.txa100.download.mode.rest.events.DownloadModeDispatcherConstants.REST_TOPIC_DOWNLOAD_ERROR_PRODUCT_FULL;
import static com.welvera.txa100.download.mode.rest.events.DownloadModeDispatcherConstants.REST_TOPIC_DOWNLOAD_FINISHED;
import static com.welvera.txa100.download.mode.rest.events.DownloadModeDispatcherConstants.REST_TOPIC_DOWNLOAD_STARTED;

import com.welvera.txa100.requestresponse.common.entity.DownloadItemState;
import com.hg.osgi.fwk.utils.rest.AbstractEventDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component
public class EventDispatcherImpl extends AbstractEventDispatcher
{

    @Reference
    EventAdmin eventAdmin;

    @Override
    public void sendEvent(final String topic, final Map<String, Object> params)
    {
        // A prefix test that is true for the three item topics and false for the downloader
        // topics.
        final boolean isDownloadItemTopic = topic.startsWith(REST_DOWNLOADITEMS_TOPIC);
        final Object itemState = params.get("itemstate");
        // Only an item UPDATED event whose "itemstate" parameter equals DONE's int value counts as
        // done. The check uses equals, so a value of another boxed numeric type does not match.
        final boolean isDownloadItemDone = topic.equals(REST_TOPIC_DOWNLOADITEMS_UPDATED) &&
                itemState != null && itemState.equals(DownloadItemState.DONE.getIntValue());

        // Not send event if the item is flushed
        if (!isDownloadItemTopic || !isDownloadItemDone)
        {
            // isDownloadItemDone already implies an item topic, so every event is posted except an
            // item UPDATED that carries DONE. For example, UPDATED with itemstate IDLE is posted,
            // while UPDATED with DONE is dropped.
            final Event event = new Event(topic, params);
            // postEvent hands the event to EventAdmin for asynchronous delivery, so this method
            // returns before any handler runs.
            eventAdmin.postEvent(event);
        }
    }

    @Override
    public Map<String, String> getTopics()
    {
        // Several keys share a value: the done, canceled and removed item topics all map to the
        // REST REMOVED topic.
        final Map<String, String> topics = new HashMap<String, String>();
        // Listening to DownloadManager events
        topics.put("com/welvera/knxng/services/downloadManagerEvent/UPDATED", REST_TOPIC_DOWNLOADER_UPDATED);
        topics.put("com/welvera/knxng/services/downloadManagerEvent/DOWNLOAD_STARTED", REST_TOPIC_DOWNLOAD_STARTED);
        topics.put("com/welvera/knxng/services/downloadManagerEvent/DOWNLOAD_CANCELED", REST_TOPIC_DOWNLOAD_CANCELED);
        topics.put("com/welvera/knxng/services/downloadManagerEvent/DOWNLOAD_FINISHED", REST_TOPIC_DOWNLOAD_FINISHED);
        topics.put("com/welvera/knxng/services/downloadManagerEvent/DOWNLOAD_ERROR_PRODUCT_FULL",
                REST_TOPIC_DOWNLOAD_ERROR_PRODUCT_FULL);
        // Listening to task events of DownloadManager
        topics.put("com/welvera/knxng/services/downloadManagerEvent/DOWNLOADABLEITEM_CREATED",
                REST_TOPIC_DOWNLOADITEMS_ADDED);
        topics.put("com/welvera/knxng/services/downloadManagerEvent/DOWNLOADABLEITEM_UPDATED",
                REST_TOPIC_DOWNLOADITEMS_UPDATED);
        topics.put("com/welvera/knxng/services/downloadManagerEvent/DOWNLOADABLEITEM_DONE",
                REST_TOPIC_DOWNLOADITEMS_REMOVED);
        topics.put("com/welvera/knxng/services/downloadManagerEvent/DOWNLOADABLEITEM_CANCELED",
                REST_TOPIC_DOWNLOADITEMS_REMOVED);
        topics.put("com/welvera/knxng/services/downloadManagerEvent/DOWNLOADABLEITEM_REMOVED",
                REST_TOPIC_DOWNLOADITEMS_REMOVED);

        return topics;
    }

    protected void bindEventAdmin(final EventAdmin eventAdmin)
    {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(final EventAdmin admin)
    {
        // Clears the field only when the instance being unbound is the one held. A late unbind of
        // an old EventAdmin therefore cannot wipe out a newer binding.
        if (eventAdmin == admin)
        {
            eventAdmin = null;
        }
    }
}
