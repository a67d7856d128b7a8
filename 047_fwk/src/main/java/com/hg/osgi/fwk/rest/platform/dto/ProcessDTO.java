/*
 * Describes one process by its numeric id, command and state string for XML and Gson. The fields
 * bind directly under the lowercase names pid, command and state.
 */
package com.hg.osgi.fwk.rest.platform.dto;

import com.google.gson.annotations.SerializedName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "process")
@XmlType(name = "process")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcessDTO {

    /**
     * A long, so ids beyond the int range fit; both formats call it pid.
     */
    @SerializedName(value = "pid")
    @XmlElement(name = "pid")
    private long pID;

    @SerializedName(value = "command")
    @XmlElement(name = "command")
    private String command;

    @SerializedName(value = "state")
    @XmlElement(name = "state")
    private String state;

    public ProcessDTO(){

    }

    /**
     * Leaves pID at 0 until setpID is called.
     */
    public ProcessDTO(String command, String state){
        this.command = command;
        this.state = state;
    }

    public long getpID() {
        return pID;
    }
    public void setpID(long pID) {
        this.pID = pID;
    }
    public String getCommand() {
        return command;
    }
    public void setCommand(String command) {
        this.command = command;
    }
    public String getState() {
        return state;
    }
    public void setState(String state) {
        this.state = state;
    }
}
