/*
 * Declares the operations a remote client can call on software components named by a type and an
 * id: listing, installing from a stream or a location, reading metadata and references, enabling,
 * activating, updating and uninstalling. Every method returns Object, so the shape of each result
 * is left to the implementing side.
 */
package com.zalnoren.tools.iagent.ext.rpc;

import com.zalnoren.tools.iagent.rpc.RemoteServiceIDProvider;

import java.io.InputStream;
import java.util.Dictionary;

/**
 * The remote version of the Software Admin service
 */
public interface RemoteSoftwareAdmin extends RemoteServiceIDProvider {

    public Object getSupportedTypes();

    public Object getComponentIDs(String type);

    public Object getComponent(String id, String location);

    public Object getComponents(String type);

    /**
     * The two installComponent overloads differ only in whether content arrives as an InputStream
     * or as a String location; updateComponent follows the same pattern.
     */
    public Object installComponent(String type, InputStream unpackedDeviceContent, Dictionary propsDict);

    public Object installComponent(String type, String location, Dictionary propsDict);

    public Object getComponentName(String type, String id);

    public Object getComponentDescription(String type, String id);

    public Object getComponentVendor(String type, String id);

    public Object getComponentVersion(String type, String id);

    public Object getComponentProperties(String type, String id);

    /**
     * Unlike most methods here, id comes before type; deactivateComponent uses the same order, so
     * callers must not swap the arguments.
     */
    public Object getIncomingReferences(String id, String type, String refType, Dictionary propsDict);

    public Object getOutgoingReferences(String id, String type, String refType, Dictionary propsDict);

    public Object isComponentEnabled(String type, String id);

    public Object setComponentEnabled(String type, String id, Boolean enabled);

    public Object activateComponent(String type, String id, Dictionary propsDict);

    public Object deactivateComponent(String id, String type, String instId, Dictionary propsDict);

    public Object getComponentInstances(String type, String id);

    public Object updateComponent(String type, String id, Dictionary propsDict, InputStream unpackedDeviceContent);

    public Object updateComponent(String type, String id, Dictionary propsDict, String location);

    public Object uninstallComponent(String type, String id, Dictionary propsDict);
}
