/*
 * Creates request consumers for the consumer pool, each bound to one request queue and given the
 * same set of injected services. The OSGi container sets each service field through its bind
 * method and clears it through the matching unbind method. getRequestConsumer passes whatever
 * references are bound when it is called to the new consumer, so it is only useful while the
 * component is active and all seven references are present. The consumer manager calls it once per
 * pool slot when it builds or resizes its pool.
 */
package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.knxng.services.requestresponse.DownloadItemDAO;
import com.welvera.knxng.services.requestresponse.ErrorRequestHandler;
import com.welvera.knxng.services.requestresponse.configurable.RequestsConfiguration;
import com.welvera.knxng.services.requestresponse.queue.RequestQueue;
import com.welvera.txa100.easy.requestresponse.provider.RequestProviderFactory;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.EventAdmin;

@Component
@Service(ConsumerBuilder.class)
public class ConsumerBuilder {

    @Reference
    private EventAdmin eventAdminService;

    @Reference
    private RequestsConfiguration messageConfiguration;

    @Reference
    private Timer timerService;

    @Reference
    private ThreadPoolManager threadPoolManager;

    @Reference
    private ErrorRequestHandler requestHandlerService;

    @Reference
    private DownloadItemDAO downloadItemDAO;

    @Reference
    private RequestProviderFactory requestProviderFactory;

    /**
     * Each call constructs a new RequestConsumer and caches nothing, so two calls with the same
     * queue yield two independent consumers that share the same bound services.
     */
    public RequestConsumer getRequestConsumer(RequestQueue queue) {
        return new RequestConsumer(queue, requestProviderFactory, eventAdminService,
                messageConfiguration, timerService, threadPoolManager, requestHandlerService,
                downloadItemDAO);
    }

    protected void bindEventAdminService(EventAdmin eventAdminService) {
        this.eventAdminService = eventAdminService;
    }

    /**
     * The field is cleared only if the service being removed is the one currently held, so an
     * unbind for a replaced reference cannot erase a newer binding that arrived first; every
     * unbind method below follows this rule.
     */
    protected void unbindEventAdminService(EventAdmin eventAdminService) {
        if (this.eventAdminService == eventAdminService)
            this.eventAdminService = null;
    }

    protected void bindMessageConfiguration(RequestsConfiguration messageConfiguration) {
        this.messageConfiguration = messageConfiguration;
    }

    protected void unbindMessageConfiguration(RequestsConfiguration messageConfiguration) {
        if (this.messageConfiguration == messageConfiguration)
            this.messageConfiguration = null;
    }

    protected void bindTimerService(Timer timerService) {
        this.timerService = timerService;
    }

    protected void unbindTimerService(Timer timerService) {
        if (this.timerService == timerService)
            this.timerService = null;
    }

    protected void bindThreadPoolManager(ThreadPoolManager threadPoolManager) {
        this.threadPoolManager = threadPoolManager;
    }

    protected void unbindThreadPoolManager(ThreadPoolManager threadPoolManager) {
        if (this.threadPoolManager == threadPoolManager)
            this.threadPoolManager = null;
    }

    protected void bindRequestHandlerService(ErrorRequestHandler requestHandlerService) {
        this.requestHandlerService = requestHandlerService;
    }

    protected void unbindRequestHandlerService(ErrorRequestHandler requestHandlerService) {
        if (this.requestHandlerService == requestHandlerService)
            this.requestHandlerService = null;
    }

    protected void bindDownloadItemDAO(DownloadItemDAO downloadItemDAO) {
        this.downloadItemDAO = downloadItemDAO;
    }

    protected void unbindDownloadItemDAO(DownloadItemDAO downloadItemDAO) {
        if (this.downloadItemDAO == downloadItemDAO)
            this.downloadItemDAO = null;
    }

    /**
     * The factory is the first service argument handed to every consumer built by
     * getRequestConsumer.
     */
    protected void bindRequestProviderFactory(RequestProviderFactory requestProvider) {
        this.requestProviderFactory = requestProvider;
    }

    protected void unbindRequestProviderFactory(RequestProviderFactory requestProvider) {
        if (this.requestProviderFactory == requestProvider)
            this.requestProviderFactory = null;
    }
}
