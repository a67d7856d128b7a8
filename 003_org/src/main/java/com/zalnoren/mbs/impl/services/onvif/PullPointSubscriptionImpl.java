/*
 * Keeps an ONVIF pull-point event subscription alive on a device. The constructor creates the
 * subscription right away, builds a topic and message-content filter from the configuration and
 * hands the returned subscription address to a PullMessagesImpl that does the pulling. From then
 * on, timer callbacks into timer() drive everything under one ReentrantLock: a renew before each
 * termination time, and on failure a cleanup followed by re-subscription with exponential backoff.
 * The lock is released during each SOAP call, so state must be checked again after every request
 * returns.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.data.Filter;
import com.zalnoren.mbs.services.onvif.data.SubscriptionReference;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import org.oasis_open.docs.wsn.b_2.FilterType;
import org.oasis_open.docs.wsn.b_2.Renew;
import org.oasis_open.docs.wsn.b_2.RenewResponse;
import org.oasis_open.docs.wsn.b_2.TopicExpressionType;
import org.pellatec.ver10.events.wsdl.CreatePullPointSubscription;
import org.pellatec.ver10.events.wsdl.CreatePullPointSubscriptionResponse;
import org.pellatec.ver10.events.wsdl.SetSynchronizationPoint;
import org.pellatec.ver10.events.wsdl.SetSynchronizationPointResponse;

public class PullPointSubscriptionImpl extends AbstractSoap implements TimerListener {

	public static final String EVENTS_WSDL = "http://www.pellatec.org/ver10/events/wsdl/EventPortType";
	private static final String LOG_HEADER = "[ONVIF PullPointSubscription]";
	/**
	 * Event codes passed to Activator.registerTimer and handed back to timer(int) to tell the
	 * callbacks apart.
	 */
	private static final int TIMER_RENEW = 2;
	private static final int TIMER_RESUBSCRIBE = 3;
	private static final int TIMER_SUBSCRIBE = 4;
	private String uri;
	private PullPointSubscriptionConfiguration configuration;
	private OnvifDeviceImpl onvifDevice;
	private SubscriptionReference subscriptionReference;
	private List<String> referenceParameters;
	private PullMessagesImpl pullMessagesImpl;
	private Map<String, String> topicSetNamespaces;
	/**
	 * Re-subscribe delay in seconds, doubled before each failed retry is rescheduled and reset to
	 * 5 after a successful subscribe.
	 */
	private int resubscribeExponentialBackOff = 5;
	/**
	 * While true, neither the re-subscribe nor the subscribe timer path will try to create a
	 * subscription.
	 */
	private boolean deviceOffline;

	/**
	 * Guards running, disposed and deviceOffline across timer callbacks and external calls; it is
	 * reentrant because renewAndTriggerTimer calls cleanSubscription while timer() already holds
	 * it.
	 */
	private final Lock lock = new ReentrantLock();
	/**
	 * True from a successful subscribe until cleanSubscription; it decides whether renew or
	 * re-subscribe timer events act.
	 */
	private boolean running;
	/**
	 * Set only through cleanSubscription(true); subscribe checks it after its SOAP call returns
	 * and then stops silently without creating a puller or registering a timer.
	 */
	private boolean disposed;
	
	public PullPointSubscriptionImpl(SoapAuthentication soapAuth, HttpAuthenticator httpAuth, String eventsWSDL, 
			PullPointSubscriptionConfiguration configuration, OnvifDeviceImpl onvifDevice, String uri, Map<String, String> topicSetNamespaces) throws OnvifException  {
		super(soapAuth, httpAuth, eventsWSDL);
		this.configuration = configuration;
		this.onvifDevice = onvifDevice;
		this.uri = uri;
		this.topicSetNamespaces = topicSetNamespaces;
		// Called without the lock, so subscribe does not unlock around the request; a failure here
		// propagates out of the constructor.
		this.subscribe( false );
	}
	
	String getLabel() {
		return this.configuration.label();
	}
	
	/**
	 * Called under the lock so that a timer callback running at the same moment sees a consistent
	 * value.
	 */
	protected void setOffline( boolean deviceOffline ) {
		this.lock.lock();
		try {
			this.deviceOffline = deviceOffline;
		} finally {
			this.lock.unlock();
		}
	}
	
	// When locked is true, the caller holds the lock; it is released during the SOAP request
	private void subscribe( boolean locked ) throws OnvifException {
		// This check fails while a subscription is active, so callers must run cleanSubscription
		// before subscribing again.
		if (this.running) {
			throw new OnvifException(this.getLogHeader() + "Pull point subscription is already started, unsubscribe first." , null );
		}
		CreatePullPointSubscription request = new CreatePullPointSubscription();
		// set event type filter(s)
		if ((this.configuration.concreteSetTopicExpressions() != null) 
				|| (this.configuration.concreteTopicExpressions() != null) 
				|| (this.configuration.messageContentFilters() != null)) {
			// The filter is attached only if at least one expression exists, since the configured
			// lists may be present but empty.
			List<Filter> filters = this.getFilters(this.configuration);
			if(!filters.isEmpty()) {
				FilterType filterType = new FilterType();
				Map<String, String> namespaceAttributes = filterType.getNamespaceAttributes();
				
				// Adds the caller's topic-set namespace prefixes to the filter element so that
				// prefixed topic expressions can be resolved.
				if (this.topicSetNamespaces != null) {
					namespaceAttributes.putAll(this.topicSetNamespaces);
				}
				List<TopicExpressionType> topicExpression = filterType.getTopicExpression();
				List<TopicExpressionType> messageContent = filterType.getMessageContent();
				
				this.constructTopicExpressionTypes(topicExpression, messageContent, filters);
				request.setFilter(filterType);
			}
		}
		
		Integer seconds = this.configuration.initialTerminationTime();
		Duration duration = null;
		try {
			// Builds an ISO 8601 duration, e.g. 60 seconds becomes "PT60S". If the factory fails,
			// the request goes out with no initial termination time.
			duration = DatatypeFactory.newInstance().newDuration("PT"+ seconds + "S");
			request.setInitialTerminationTime( duration );
		} catch (DatatypeConfigurationException e2) {
			Log.error(this.getLogHeader() + "Unable to set Duration for PullMessages request." , e2);
		}
		
		Log.debug(this.getLogHeader() + "Executing CreatePullPointSubscription request...");
		CreatePullPointSubscriptionResponse response = new CreatePullPointSubscriptionResponse();
		// The lock is released for the request so that other callers, such as setOffline or
		// cleanSubscription, are not blocked during network I/O.
		if( locked ) {
			this.lock.unlock();
		}
		try {
			response = (CreatePullPointSubscriptionResponse) sendSOAPRequest(request, response, this.uri, true);
		} finally {
			if( locked ) {
				this.lock.lock();
			}
			// A return inside finally drops any exception from the request as well, so a disposed
			// subscription ends quietly whether the call worked or not.
			if( this.disposed ) {
				return;
			}
		}
		if (response == null) {
			throw new OnvifException("Unable to createPullPointSubscription, reason: request failed" , null );
		}
		
		if (response.getSubscriptionReference() != null && response.getSubscriptionReference().getReferenceParameters() != null) {
			Log.info(this.getLogHeader() + "Providing reference parameters when creating pull point subscription: " + response.getSubscriptionReference().getReferenceParameters());
			this.referenceParameters = response.getSubscriptionReference().getReferenceParameters();
		} else {
			Log.debug(this.getLogHeader() + "Cannot auto parse reference parameters, or no reference parameters provided by the device.");
		}
		if (response.getSubscriptionReference() == null || response.getSubscriptionReference().getAddress() == null) {
			throw new OnvifException("Unable to start pullPoint mechanism, reason: no subscription address received" , null );
		}

		// Keeps the device's current and termination times as Instants next to the address used by
		// renew and setSynchronizationPoint.
		this.subscriptionReference = new SubscriptionReference(response.getSubscriptionReference().getAddress(), 
				response.getCurrentTime().toGregorianCalendar().toZonedDateTime().toInstant(), 
				response.getTerminationTime().toGregorianCalendar().toZonedDateTime().toInstant());
		Log.debug(this.getLogHeader() + "Initializing PullMessages");
		this.pullMessagesImpl = new PullMessagesImpl(this.onvifDevice, this.subscriptionReference, this.soapAuth, this.httpAuth, this.referenceParameters, this.uri, this.configuration);
		// Running is set only after the puller exists, so renew and stop logic never sees running
		// with a null puller.
		this.running = true;
		// set renew timer
		Integer interval = (this.configuration.renewTerminationTime() - 10) * 1000;
		Activator.registerTimer(this, interval.intValue(), PullPointSubscriptionImpl.TIMER_RENEW, 0);
	}
	
	/**
	 * Turns the three configured lists into Filter objects, in this order: ConcreteSet topics,
	 * Concrete topics, then ItemFilter message-content filters.
	 */
	private List<Filter> getFilters(PullPointSubscriptionConfiguration configuration) {
		List<Filter> filters = new ArrayList<Filter>();
		if(configuration.concreteSetTopicExpressions() != null) {
			for(String concreteSetTopicExpression : configuration.concreteSetTopicExpressions()) {
				filters.add(new Filter("http://www.pellatec.org/ver10/tev/topicExpression/ConcreteSet", concreteSetTopicExpression));
			}
		}
		if(configuration.concreteTopicExpressions() != null) {
			for(String concreteTopicExpression : configuration.concreteTopicExpressions()) {
				filters.add(new Filter("http://docs.oasis-open.org/wsn/t-1/TopicExpression/Concrete", concreteTopicExpression));
			}
		}
		if(configuration.messageContentFilters() != null) {
			for(String messageContentFilter : configuration.messageContentFilters()) {
				filters.add(new Filter("http://www.pellatec.org/ver10/tev/messageContentFilter/ItemFilter", messageContentFilter));
			}
		}
		
		return filters;
	}
	
	/**
	 * Only the running check is made under the lock; the request goes out unlocked to the stored
	 * subscription address, and a null response is only logged, not thrown.
	 */
	void setSynchronizationPoint() throws OnvifException {
		this.lock.lock();
		try {
			if (!this.running) {
				throw new OnvifException("Cannot set Synchronization Point, reason: Subscription is not active." , null );
			}
		} finally {
			this.lock.unlock();
		}
		SetSynchronizationPoint request = new SetSynchronizationPoint();
		SetSynchronizationPointResponse response = new SetSynchronizationPointResponse();
		response = (SetSynchronizationPointResponse) sendSOAPRequest(request, response, this.subscriptionReference.getAddress(), true);
		if (response != null) {
			Log.info(this.getLogHeader() + "SetSynchronizationPoint was successfully requested.");
		} else {
			Log.error(this.getLogHeader() + "Unable to process SetSynchronizationPoint.");
		}
	}

	/**
	 * Sorts each filter by dialect: ItemFilter entries go to the message-content list, Concrete
	 * and ConcreteSet entries go to the topic-expression list, and any other dialect is logged and
	 * left out.
	 */
	private void constructTopicExpressionTypes(List<TopicExpressionType> topicExpressions,
		List<TopicExpressionType> messageContents, List<Filter> filterExpressions) {
		TopicExpressionType expression = null;

		for (Filter filter : filterExpressions) {
			expression = new TopicExpressionType();
			expression.getContent().add(filter.getValue());
			expression.setDialect(filter.getDialect());

			// messageContent - Message Content Filter Dialect
			// topicExpressions - TopicExpression Concrete Dialect
			// topicExpressions - TopicExpression ConcreteSet Dialect
			if (filter.getDialect().equals("http://www.pellatec.org/ver10/tev/messageContentFilter/ItemFilter")) {
				messageContents.add(expression);
			} else if (filter.getDialect().equals("http://docs.oasis-open.org/wsn/t-1/TopicExpression/Concrete") || 
					   filter.getDialect().equals("http://www.pellatec.org/ver10/tev/topicExpression/ConcreteSet")) {
				topicExpressions.add(expression);
			} else {
				Log.error(this.getLogHeader() + "Unrecognized onvif event type filter is specified, cannot be applied: " + filter.getDialect());
			}
		}
	}

	/**
	 * Runs under the lock from timer(). Because renew releases the lock during its request,
	 * running is checked again after it returns, in case cleanSubscription ran in between.
	 */
	private void renewAndTriggerTimer() {
		if (this.running) {
			try {
				this.renew(this.subscriptionReference.getAddress());
			} catch (OnvifException e) {
				if( !this.running ) {
					return;
				}
				Log.error(this.getLogHeader() + "Cannot renew the PullPointSubscription." , e);
				// A failed renew discards the old subscription (without disposing it) so that
				// running becomes false and the re-subscribe path is allowed to proceed.
				this.cleanSubscription( false );
				this.reSubscribeAndTriggerTimer();
				return;
			}
			
			if( !this.running ) {
				return;
			}
			// renew is successful
			Integer interval = (this.configuration.renewTerminationTime() - 10) * 1000;
			Log.debug(this.getLogHeader() + "Registering Renew Timer.");
			Activator.registerTimer(this, interval.intValue(), PullPointSubscriptionImpl.TIMER_RENEW, 0);
		} else {
			Log.debug(this.getLogHeader() + "Unregistering Renew Timer.");
			Activator.unregisterTimer(this, PullPointSubscriptionImpl.TIMER_RENEW);
		}
	}
	
	/**
	 * Runs under the lock. Success clears the backoff; failure schedules another one-shot attempt.
	 * While running or offline it only cancels any pending re-subscribe timer.
	 */
	private void reSubscribeAndTriggerTimer() {
		if (this.running || this.deviceOffline) {
			Log.debug(this.getLogHeader() + "Unregistering Timer re-subscribe.");
			Activator.unregisterTimer(this, PullPointSubscriptionImpl.TIMER_RESUBSCRIBE);
			return;
		}
		try {
			Log.info(this.getLogHeader() + "Try to re-create PullPointSubscription.");
			this.subscribe( true );
			this.resubscribeExponentialBackOff = 5;
			Log.debug(this.getLogHeader() + "Reset the exponential backoff to " + this.resubscribeExponentialBackOff);
		} catch (OnvifException e) {
			// After disposal, a failure schedules nothing more.
			if( this.disposed ) {
				return;
			}
			Log.error(this.getLogHeader() + "Not able to re-create PullPoint Subscription." , e);
			// Backoff sequence in seconds across consecutive failures: 10, 20, 40, 80, then 80
			// each time, because doubling stops once the value reaches 60.
			int interval = this.getResubscribeExponentialBackOff();
			Log.debug(this.getLogHeader() + "Registering Timer RESUBSCRIBE with interval (Exponential backoff): " + interval + " seconds");
			interval = interval * 1000;
			Activator.registerTimer(this, interval, PullPointSubscriptionImpl.TIMER_RESUBSCRIBE, 0);
		}
	}
	
	/**
	 * Must be called with the lock held, since it unlocks around the request and locks again in
	 * finally. Every failure, including a missing termination time in the response, reaches the
	 * caller as an OnvifException.
	 */
	private void renew(String subscriptionReferenceAddress) throws OnvifException {
		if (this.running) {
			Renew request = new Renew();
			// Sends back the reference parameters received at subscribe time, so the device can
			// match the renew to the subscription.
			request.setReferenceParameters(this.referenceParameters);
			Integer termTime = this.configuration.renewTerminationTime();
			try {
				request.setTerminationTime( DatatypeFactory.newInstance().newDuration("PT"+ termTime +"S") );
			} catch (DatatypeConfigurationException e1) {
				Log.error(this.getLogHeader() + "Cannot set termination time for renew request." , e1);
			}
			Log.debug(this.getLogHeader() + "Renew PullPoint subscription...");
	
			RenewResponse response = new RenewResponse();
			this.lock.unlock();
			try {
				response = (RenewResponse) sendSOAPRequest(request, response, subscriptionReferenceAddress, true);
				if (response == null || response.getTerminationTime() == null) {
					throw new OnvifException( "Renew for subscription fail for device: "
							+ this.onvifDevice.optID() , null );
				}
				Log.debug(this.getLogHeader() + "Renew request complete and the response has termination time: " + response.getTerminationTime());
			} catch (Exception e) {
				throw new OnvifException(e.getMessage() , e );
			} finally {
				this.lock.lock();
			}
		}
	}

	// LOCKED
	@Override
	public void timer(int event) {
		this.lock.lock();
		try {
			// A renew event is ignored unless running, and a re-subscribe event is ignored while
			// running. The subscribe event makes one direct attempt and, on failure, hands over to
			// the backoff retry loop.
			if( event == TIMER_RENEW ) {
				if( this.running ) {
					Log.debug(this.getLogHeader() + "Renew and trigger timer.");
					this.renewAndTriggerTimer();
				}
			} else if( event == TIMER_RESUBSCRIBE ) {
				if( !this.running ) {
					Log.debug(this.getLogHeader() + "Resubscribe and trigger timer.");
					this.reSubscribeAndTriggerTimer();
				}
			} else if( event == TIMER_SUBSCRIBE ) {
				if( !this.running && !this.deviceOffline ) {
					Log.debug(this.getLogHeader() + "Triggering Subscribe from timer event.");
					try {
						Log.info(this.getLogHeader() + "Creating PullPointSubscription...");
						this.subscribe( true );
						Log.info(this.getLogHeader() + "PullPointSubscription created successfully.");
					} catch (OnvifException e) {
						Log.error(this.getLogHeader() + "Unable to CreatePullPointSubscription. Reason: " + e.getMessage(), e);
						// The failed subscribe may have released the lock while
						// cleanSubscription(true) ran, so disposal is checked before any retry is
						// scheduled.
						if( !disposed ) {
							this.reSubscribeAndTriggerTimer();
						}
					}
				}
			}
		} finally {
			this.lock.unlock();
		}
	}

	// LOCKED
	void cleanSubscription( boolean dispose ) {
		// Cancels both repeating timers and the puller. With dispose false, disposed is cleared
		// again, so a later subscribe can complete.
		this.lock.lock();
		try {
			this.running = false;
			this.disposed = dispose;
			Log.info(this.getLogHeader() + "Stopping the PullPointSubscription messages. Cleaning the Subscription.");
			Activator.unregisterTimer(this, TIMER_RENEW);
			Activator.unregisterTimer(this, TIMER_RESUBSCRIBE);
			this.stopPulling();
			this.subscriptionReference = null;
		} finally {
			this.lock.unlock();
		}
	}

	/**
	 * Sets the puller to null after stopping it, so a second call does nothing.
	 */
	private void stopPulling() {
		if (this.pullMessagesImpl != null) {
			Log.info(this.getLogHeader() + "Stop pulling the messages for subscription with label: " + this.configuration.label());
			this.pullMessagesImpl.stopPulling();
			this.pullMessagesImpl = null;
		}
	}

	/**
	 * Doubles first and then returns, so the first delay after the reset value of 5 is 10 seconds.
	 */
	private int getResubscribeExponentialBackOff() {
		if (this.resubscribeExponentialBackOff < 60) {
			this.resubscribeExponentialBackOff = this.resubscribeExponentialBackOff * 2;
		}
		return this.resubscribeExponentialBackOff;
	}

	/**
	 * Produces a prefix of the form "[ONVIF PullPointSubscription][<device id>][LABEL: <label>] "
	 * for every log line.
	 */
	private String getLogHeader() {
		return PullPointSubscriptionImpl.LOG_HEADER + "[" + this.onvifDevice.optID() + "][LABEL: "
				+ this.configuration.label() + "] ";
	}
}
