/*
 * Wraps one UaClient for a single OPC UA server and reads and writes values of registered data
 * nodes. Nodes are registered in a map from their "ns:identifier" string to a parsed NodeId; reads
 * and writes look the node up there, so unregistered nodes never reach the server. The client is
 * created lazily by the first connect. At that point it takes the server URI from the adapter
 * config and the security mode, certificate, private key and certificate validator set beforehand.
 * Those setters must therefore be called before connect. Later changes do not reach a client that
 * already exists unless it is replaced through setOpcUaClient.
 */
package com.ge.dspmicro.machineadapter.opcua.impl;

import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUAClientConfig;
import com.ge.dspmicro.machineadapter.opcua.impl.util.Messages;
import com.ge.dspmicro.machinegateway.types.PEnvelope;
import com.galbevo.ua.ApplicationIdentity;
import com.galbevo.ua.ServiceException;
import com.galbevo.ua.StatusException;
import com.galbevo.ua.client.UaClient;

import java.net.URISyntaxException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.LocalizedText;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.core.ApplicationDescription;
import org.opcfoundation.ua.transport.security.Cert;
import org.opcfoundation.ua.transport.security.PrivKey;
import org.opcfoundation.ua.transport.security.SecurityMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OPCUAClientImpl {
    public static final String SERVICE_PID = "com.ge.dspmicro.machineadapter.opcua.client"; //$NON-NLS-1$
    private OPCUAClientConfig adapterConfig;
    private UaClient opcUaClient;
    private X509Certificate certificate;
    private PrivateKey privateKey;
    private static Logger _logger = LoggerFactory.getLogger(OPCUAClientImpl.class);
    /**
     * Keyed by the node's string id. A concurrent map lets nodes be added or removed while reads
     * and writes look ids up.
     */
    private Map<String, NodeId> nodeIdsMap = new ConcurrentHashMap<String, NodeId>();
    private SecurityMode securityMode;
    private OPCUACertificateValidator certValidator;
    
    public OPCUAClientImpl() {
    }

    /**
     * A null list is ignored, and null entries are skipped by addDataNode.
     */
    public void addAllDataNodes(List<OPCUADataNode> dataNodeList) {
        if (dataNodeList == null) {
            return;
        }

        for (OPCUADataNode node: dataNodeList) {
            addDataNode(node); 
        }
    }
    
    public void addDataNode(OPCUADataNode node) {
        if (node == null) {
            return;
        }
        // Adding a node with an id already present replaces its entry. A malformed string id
        // throws out of createNodeId, so nothing is stored.
        nodeIdsMap.put(node.getOpcUaNodeId(), createNodeId(node.getOpcUaNodeId()));
    }
    
    public void removeDataNode(OPCUADataNode node) {
        nodeIdsMap.remove(node.getOpcUaNodeId());
    }

    public void removeAllDataNodes() {
        nodeIdsMap.clear();
    }
    
    public OPCUAClientConfig getAdapterConfig() {
        return this.adapterConfig;
    }

    public void setAdapterConfig(OPCUAClientConfig config) {
        this.adapterConfig = config;
    }
    
    public void setSecurityMode(SecurityMode mode) {
        this.securityMode = mode;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }
    
    public UaClient getOpcUaClient() {
        return opcUaClient;
    }
    
    public void setOpcUaClient(UaClient opcUaClient) {
        this.opcUaClient = opcUaClient;
    }

    /**
     * Returns false until a client has been created or set.
     */
    public boolean isConnected() {
        if (opcUaClient != null) {
            return opcUaClient.isConnected();
        }
        return false;
    }
    
    public void connect() throws OPCUAException {
        if (adapterConfig == null) {
            throw new OPCUAException(Messages.getString("OPCUAClientImpl.null_config")); //$NON-NLS-1$
        }

        // The client is created only once. If creation fails it stays null, so the next connect
        // tries again.
        if (opcUaClient == null) {
            initClient();
        }

        // Repeated connect calls on a live connection do nothing.
        if (opcUaClient.isConnected())
            return;

        try {
            opcUaClient.connect();
            if (_logger.isDebugEnabled())
                _logger.debug("Connected to OPC UA Server: " + opcUaClient.getUri()); //$NON-NLS-1$
        } catch (ServiceException e) {
            // Connection failures are rethrown as OPCUAException with the cause kept.
            throw new OPCUAException(Messages.getString("OPCUAClientImpl.error_connecting"), e); //$NON-NLS-1$
        }
    }

    /**
     * Does nothing when there is no client or it is already disconnected.
     */
    public void disconnect() {
        if (opcUaClient != null && opcUaClient.isConnected()) {
            opcUaClient.disconnect();
            if (_logger.isDebugEnabled())
                _logger.debug("Disconnected from OPC UA Server: " + adapterConfig.getServerUri()); //$NON-NLS-1$
        }
    }

    public UaClient getUaClient() {
        return opcUaClient;
    }

    /**
     * Returns null in three cases: the node is not registered, there is no live connection, or the
     * read fails. Read failures are logged only at debug level.
     */
    public DataValue readDataValue(OPCUADataNode node) {
        NodeId id = nodeIdsMap.get(node.getOpcUaNodeId());
        if (id != null && isConnected()) {
            DataValue result = null;
            try {
                result = opcUaClient.readValue(id);
            } catch (ServiceException | StatusException e) {
                _logger.debug( Messages.getString("OPCUAClientImpl.error_reading_node"), e);  //$NON-NLS-1$
            }
            return result;
        }
        return null;
    }
    
    /**
     * Returns false in three cases: the node is not registered, the client is not connected, or
     * the write throws. In the last case the error is logged and not rethrown.
     */
    public boolean writeDataValue(OPCUADataNode node, PEnvelope value) {
        NodeId nodeId = nodeIdsMap.get(node.getOpcUaNodeId());
        if (nodeId == null) {
            _logger.warn(Messages.getString("OPCUAClientImpl.node_not_found", node.getOpcUaNodeId())); //$NON-NLS-1$
            return false;
        }
        if (!isConnected()) {
            _logger.warn(Messages.getString("OPCUAClientImpl.not_connected_warning")); //$NON-NLS-1$
            return false;
        }
        boolean result = false;
        try {
            // The envelope value is converted first, so an argument error from the conversion or
            // the write is caught below with the service errors.
            Variant val = toVariant(value);
            result = opcUaClient.writeValue(nodeId, val);
        } catch (ServiceException | StatusException | IllegalArgumentException e) {
            _logger.error(Messages.getString("OPCUAClientImpl.error_writing_node"), e); //$NON-NLS-1$
        }
        return result;
    }

    private void initClient() {
        try {
            // A secured mode needs both a certificate and a private key. Without them an
            // IllegalStateException is thrown before any client exists, and it passes through
            // connect unwrapped.
            if (securityMode != null && securityMode != SecurityMode.NONE
                    && (certificate == null || privateKey == null)) {
                throw new IllegalStateException(Messages.getString("OPCUAClientImpl.security_not_set")); //$NON-NLS-1$
            }
            opcUaClient = new UaClient(adapterConfig.getServerUri());
            
            // With a null security mode neither branch runs, so no security mode is set on the
            // client.
            if (securityMode != null && securityMode != SecurityMode.NONE) {
                initSecurity();
            }
            else if (securityMode == SecurityMode.NONE) {
                    opcUaClient.setSecurityMode(SecurityMode.NONE);
            }

            
        } catch (URISyntaxException | CertificateEncodingException e) {
            // Clearing the field keeps isConnected false and lets a later connect retry creation
            // from scratch.
            opcUaClient = null;
            throw new OPCUAException(Messages.getString("OPCUAClientImpl.error_init_client"), e); //$NON-NLS-1$
        }
    }

    private void initSecurity() throws CertificateEncodingException {
        ApplicationDescription appDesc = new ApplicationDescription();
        appDesc.setApplicationName(new LocalizedText(adapterConfig.getAppName()));
        appDesc.setApplicationUri(adapterConfig.getAppUri());
        appDesc.setProductUri(adapterConfig.getProductUri());
        // The private key is cast to RSAPrivateKey, so a key of another algorithm throws
        // ClassCastException here.
        ApplicationIdentity appId = new ApplicationIdentity(new Cert(certificate), new PrivKey((RSAPrivateKey) privateKey));
        opcUaClient.setApplicationIdentity(appId);
        opcUaClient.setSecurityMode(securityMode);
        // Installs the validator given through setCertificateValidator, which must be set before
        // connect for it to take effect.
        opcUaClient.setCertificateValidator(certValidator);
    }
    
    /**
     * Only Number, Boolean and String values are converted; any other value, or a null envelope,
     * yields null. A Long becomes an UnsignedInteger, so 42L is sent as unsigned 42. Integer,
     * Double, Boolean and String values are wrapped unchanged.
     */
    public Variant toVariant(PEnvelope envelope) {
        if (envelope == null) return null;
        Variant result = null;
        Object value = envelope.getValue();
        if (value instanceof Number 
                || value instanceof Boolean 
                || value instanceof String) {
            if (value instanceof Long)  {
                Long longVal = (Long)value;
                value = new UnsignedInteger(longVal);
            }
            result = new Variant(value);
        }
        return result;
    }

    private NodeId createNodeId(String stringId) {
        NodeId nodeId = null;
        // split only at the first colon; the identifier part may contain colons itself
        String[] stringParts = stringId.split(":", 2);
        // For "2:Line1:Temp" the parts are "2" and "Line1:Temp", giving namespace 2. A string
        // without a colon has only one part, so the next line throws
        // ArrayIndexOutOfBoundsException. A non-numeric prefix throws NumberFormatException here.
        int nsIndex = Integer.parseInt(stringParts[0]);
        String newStringId = stringParts[1];
        nodeId = new NodeId(nsIndex, newStringId);
        return nodeId;
    }
    
    /**
     * Stored only; it is read when a secured client is created in initSecurity.
     */
    public void setCertificateValidator(OPCUACertificateValidator opcuaCertificateValidator) {
        this.certValidator = opcuaCertificateValidator;
        
    }

}
