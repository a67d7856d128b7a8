package com.zalnoren.mbs.services.zwave.commandclasses;

/**
 * The Basic Command Class is advised to be implemented as a mapping Command Class for controlling devices
 * inside a network. In most cases the Basic Command Class will be used in combination with other Command
 * Classes like e.g. the Switch Binary, Switch Multilevel, Switch All, Sensor Binary or Sensor Multilevel
 * Command Classes. By using the Device Classes these combinations can be used for implementing a mapping to
 * those Command Classes used for controlling the devices in a Z-Wave network.<br>
 * Only interfaces which are capable of controlling a significant value are required
 * to support the Basic Command Class.
 * 
 *
 */
public interface CCBasicV2 extends ZWaveCommandClass {
	/**
	 * Shares its class id and command ids with CCBasic; the V2 form returns current, target and
	 * duration from get.
	 */
	static final int COMMAND_CLASS_BASIC = 0x20;

	// Basic value 
	static final int SET = 0x01; 
	static final int GET = 0x02; 
	static final int REPORT = 0x03;
	
	/**
	 * Set the value of the device .
	 * @param value is an unsigned byte value in the range 0..100
	 * @throws java.io.IOException
	 */
	public void set(int value)throws java.io.IOException;
	
	/**
	 * Report the last Node value and the target value reported by the Basic Report command.
	 * @return The last unsigned byte Value Report in the range
	 * @throws java.io.IOException
	 */
	public BasicReportV2 get() throws java.io.IOException;
	
	/**
	 * Immutable; only parseReport creates instances, because the constructor is private.
	 */
	public static class BasicReportV2{
		private final int  current;
		private final int  target;
		private final int  duration;
		
		private BasicReportV2(int current, int target, int duration){
			this.current = current;
			this.target = target;
			this.duration = duration;
		}
		
		/**
		 * Reads three unsigned bytes in order: current, target and duration. It needs at least
		 * three bytes, otherwise it throws ArrayIndexOutOfBoundsException.
		 */
		public static BasicReportV2 parseReport(byte[] frame){
			return new BasicReportV2(frame[0]&0xFF, frame[1]&0xFF, frame[2] &0xFF);		
		}
		
		public int getCurrent(){
			return this.current;
		}
		
		public int getTarget(){
			return this.target;
		}
		
		public int getDuration(){
			return this.duration;
		}
	}
}
