/*
 * Link record that ties a sequence to a house status, with start and stop integers and an allowed
 * flag, all bound from child elements of sequencerhousestatus.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.housestatus;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="sequencerhousestatus")
public class SequenceRelationHouseStatusV1 {
	
	
	@XmlElement(name="sequenceid")
	private int sequenceId;
	@XmlElement(name="housestatusid")
	private int houseStatusId;
	@XmlElement(name="start")
	private int start;
	@XmlElement(name="stop")
	private int stop;
	/**
	 * All fields are primitives, so a missing allowed element yields false and missing ids, start
	 * or stop yield 0.
	 */
	@XmlElement(name="allowed")
	private boolean allowed;
	
	public int getSequenceId() {
		return sequenceId;
	}
	
	public int getHouseStatusId() {
		return houseStatusId;
	}
	
	public int getStart() {
		return start;
	}
	
	public int getStop() {
		return stop;
	}
	
	public boolean getAllowed() {
		return allowed;
	}

}
