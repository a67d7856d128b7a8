/*
 * Groups the eight pools used by the multicast code so callers reach all of them through one
 * object. The constructor builds every pool up front, which works because each pool's constructor
 * is protected and this class shares their package. Every getter except getAsyncMethodInvokePool
 * checks its field for null and, in that case, builds and stores a new pool before returning it,
 * so those getters never return null. getAsyncMethodInvokePool returns its field as is.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.multicast.pools;

public class MulticastPoolManager {

    private AsyncMethodInvokePool asyncMethodInvokePool;

    private AddDeviceMulticastCommandPool addDeviceMulticastCommandPool;

    private AddGroupMulticastCommandPool addGroupMulticastCommandPool;

    private DCOOperationMulticastCommandPool dcoOperationMulticastCommandPool;

    private RemoveDeviceMulticastCommandPool removeDeviceMulticastCommandPool;

    private RemoveGroupMulticastCommandPool removeGroupMulticastCommandPool;

    private SetGroupsMulticastCommandPool setGroupsMulticastCommandPool;

    private SetPropertyMulticastCommandPool setPropertyMulticastCommandPool;

    /**
     * Builds all pools eagerly, so every ObjectPool exists before the first getter call, and
     * everyone holding this manager shares the same pool instances.
     */
    public MulticastPoolManager() {
        this.asyncMethodInvokePool = new AsyncMethodInvokePool();
        this.addDeviceMulticastCommandPool = new AddDeviceMulticastCommandPool();
        this.addGroupMulticastCommandPool = new AddGroupMulticastCommandPool();
        this.dcoOperationMulticastCommandPool = new DCOOperationMulticastCommandPool();
        this.removeDeviceMulticastCommandPool = new RemoveDeviceMulticastCommandPool();
        this.removeGroupMulticastCommandPool = new RemoveGroupMulticastCommandPool();
        this.setGroupsMulticastCommandPool = new SetGroupsMulticastCommandPool();
        this.setPropertyMulticastCommandPool = new SetPropertyMulticastCommandPool();
    }

    /**
     * Returns the pool built in the constructor, with no null check.
     */
    public AsyncMethodInvokePool getAsyncMethodInvokePool() {
        return this.asyncMethodInvokePool;
    }

    /**
     * If the field is null a new pool is made and stored, so this call and every later one return
     * the same instance.
     */
    public AddDeviceMulticastCommandPool getAddDeviceMulticastCommandPool() {
        if (this.addDeviceMulticastCommandPool == null) {
            this.addDeviceMulticastCommandPool = new AddDeviceMulticastCommandPool();
        }
        return this.addDeviceMulticastCommandPool;
    }

    public AddGroupMulticastCommandPool getAddGroupMulticastCommandPool() {
        if (this.addGroupMulticastCommandPool == null) {
            this.addGroupMulticastCommandPool = new AddGroupMulticastCommandPool();
        }
        return this.addGroupMulticastCommandPool;
    }

    public DCOOperationMulticastCommandPool getDCOOperationMulticastCommandPool() {
        if (this.dcoOperationMulticastCommandPool == null) {
            this.dcoOperationMulticastCommandPool = new DCOOperationMulticastCommandPool();
        }
        return this.dcoOperationMulticastCommandPool;
    }

    public RemoveDeviceMulticastCommandPool getRemoveDeviceMulticastCommandPool() {
        if (this.removeDeviceMulticastCommandPool == null) {
            this.removeDeviceMulticastCommandPool = new RemoveDeviceMulticastCommandPool();
        }
        return this.removeDeviceMulticastCommandPool;
    }

    public RemoveGroupMulticastCommandPool getRemoveGroupMulticastCommandPool() {
        if (this.removeGroupMulticastCommandPool == null) {
            this.removeGroupMulticastCommandPool = new RemoveGroupMulticastCommandPool();
        }
        return this.removeGroupMulticastCommandPool;
    }

    public SetGroupsMulticastCommandPool getSetGroupsMulticastCommandPool() {
        if (this.setGroupsMulticastCommandPool == null) {
            this.setGroupsMulticastCommandPool = new SetGroupsMulticastCommandPool();
        }
        return this.setGroupsMulticastCommandPool;
    }

    /**
     * Same pattern as the other getters: the stored pool is returned, and it is rebuilt only when
     * the field is null.
     */
    public SetPropertyMulticastCommandPool getSetPropertyMulticastCommandPool() {
        if (this.setPropertyMulticastCommandPool == null) {
            this.setPropertyMulticastCommandPool = new SetPropertyMulticastCommandPool();
        }
        return this.setPropertyMulticastCommandPool;
    }
}
