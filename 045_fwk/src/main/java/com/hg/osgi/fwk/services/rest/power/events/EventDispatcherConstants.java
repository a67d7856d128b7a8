/*
 * Builds event topic strings by joining a server root, a power source segment and an UP or DOWN
 * suffix with slashes; only the two combined topics are public.
 */
package com.hg.osgi.fwk.services.rest.power.events;

public final class EventDispatcherConstants 
{
		
	private final static String UP = "/UP";
	private final static String DOWN = "/DOWN";
	
	private final static String REST_SERVER_TOPIC = "com/welvera/server";
	private final static String REST_POWERSOURCE_TOPIC=REST_SERVER_TOPIC + "/powersource";
	
	/**
	 * Resolves to "com/welvera/server/powersource/UP"; DOWN follows the same pattern.
	 */
	public final static String REST_POWERSOURCE_UP = REST_POWERSOURCE_TOPIC + UP;
	public final static String REST_POWERSOURCE_DOWN = REST_POWERSOURCE_TOPIC + DOWN;
	
	private EventDispatcherConstants() 
	{
		
	}
	
}
