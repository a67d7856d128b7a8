package com.ge.dspmicro.machinegateway.api.adapter;

/**
 * What a machine adapter tells about itself: its name, by which pings and users pick it.
 */
public class MachineAdapterInfo {

    /**
     * Final, so an adapter's name never changes after it is built.
     */
    private final String name;

    public MachineAdapterInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
