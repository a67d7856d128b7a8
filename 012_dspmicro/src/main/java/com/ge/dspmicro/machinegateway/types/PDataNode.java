package com.ge.dspmicro.machinegateway.types;

import java.net.URI;
import java.util.UUID;

/**
 * The PDataNode defines a node on a machine which represents a data point. The PDataNode is not a value.
 */
public class PDataNode {
	
    /** The name. */
    private String name;

    /** The id. */
    private UUID id;

    /** The description. */
    private String description;

    /** The engineering unit. */
    private String engineeringUnit;

    /** The machine adapter id. */
    private UUID machineAdapterId;

    /** The address. */
    private URI address;

    /**
     * Instantiates a new pData node.
     *
     * @param machineAdapterId the machine adapter id
     * @param nodeName the node name
     */
    public PDataNode(UUID machineAdapterId, String nodeName) {
        // Each call makes a fresh random id, so two nodes with the same adapter and name get
        // different ids.
        this(machineAdapterId, nodeName, UUID.randomUUID());
    }

    /**
     * Instantiates a new pData node.
     *
     * @param machineAdapterId the machine adapter id
     * @param nodeName the node name
     * @param nodeId the node id
     */
    public PDataNode(UUID machineAdapterId, String nodeName, UUID nodeId) {
        // No argument is checked; nulls are stored as given.
        this.machineAdapterId = machineAdapterId;
        this.name = nodeName;
        this.id = nodeId;
    }

    /**
     * Instantiates a new pData node.
     *
     * @param machineAdapterId the machine adapter id
     * @param nodeName the node name
     * @param address the address
     */
    public PDataNode(UUID machineAdapterId, String nodeName, URI address) {
        // Gets a random id by delegation, then adds the address. The two constructors without an
        // address leave it null.
        this(machineAdapterId, nodeName, UUID.randomUUID());
        this.address = address;
    }

    /**
     * Instantiates a new pData node.
     *
     * @param machineAdapterId the machine adapter id
     * @param nodeName the node name
     * @param address the address
     * @param nodeId the node id
     */
    public PDataNode(UUID machineAdapterId, String nodeName, URI address, UUID nodeId) {
        // Same as the three-argument address constructor but with a caller-supplied id. Keep the
        // two in step when adding fields.
        this.machineAdapterId = machineAdapterId;
        this.name = nodeName;
        this.id = nodeId;
        this.address = address;
    }

    /**
     * Gets the node id.
     *
     * @return the node id
     */
    public UUID getNodeId() {
        // The id has no setter and stays fixed for the node's lifetime. Name, description, unit,
        // adapter id and address can all change.
        return id;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     *
     * @param name the name
     */
    public void setName(String name) {
    	this.name = name;
    }

    /**
     * Gets the description.
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description.
     *
     * @param description the description
     */
    public void setDescription(String description) {
    	this.description = description;
    }
    
    /**
     * Gets the engineering unit.
     *
     * @return the engineering unit
     */
    public String getEngineeringUnit() {
        return engineeringUnit;
    }

    /**
     * Sets the engineering unit.
     *
     * @param engUnit the new engineering unit
     */
    public void setEngineeringUnit(String engUnit) {
    	engineeringUnit = engUnit;
    }
  
    /**
     * Gets the machine adapter id.
     *
     * @return the machine adapter id
     */
    public UUID getMachineAdapterId() {
        return machineAdapterId;
    }

    /**
     * Sets the machine adapter id.
     *
     * @param machineAdapterId the new machine adapter id
     */
    public void setMachineAdapterId(UUID machineAdapterId) {
    	this.machineAdapterId = machineAdapterId;
    }

    /**
     * Gets the address.
     *
     * @return the address
     */
    public URI getAddress() {
        return address;
    }

    /**
     * Set the address. The address represents the physical location of the
     * node on the machine.
     *
     * @param address 
     * 		the new address
     */
    public void setAddress(URI address) {
        this.address = address;
    }

	@Override
	public String toString()
	{
        // Gives Object's default class-name-and-hash form. No field values are included.
        return super.toString();
	}


}
