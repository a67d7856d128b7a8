/*
 * Holds one endpoint's quality-of-service settings: a service type, the discovery mode and initial
 * peers, the discovery and transfer transport sets, the TCP and TLS bind ports, the certificate
 * and key file names, in-memory certificates and key, and publish options. Several setters
 * validate their input and, on bad input, log a localized message and throw CoreException.
 * Transport sets are checked against the OSGi flag from UmfcoreUtil and against the host OS. The
 * peer array, the password and the transport sets are copied when set. getEndpointQosKey flattens
 * the settings into one string key, while equals and hashCode compare a narrower set of fields.
 */
package com.ge.dspnet.umf.core.shared;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.IEndpointConfig;
import com.ge.dspnet.umf.core.api.QualityOfServiceType;
import com.ge.dspnet.umf.core.api.TransportType;
import com.ge.dspnet.umf.core.impl.UmfcoreResources;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QualityOfService {
	private static Logger _logger = LoggerFactory.getLogger(QualityOfService.class);
    private static final UmfcoreResources _resources = UmfcoreResources.getInstance();
	
    /**
     * The value -1 is reachable only as the initial value, because setLifespanDuration accepts
     * only zero and above.
     */
    public static final int DEFAULT_LIFESPAN_DURATION = -1;
    public static final int DEFAULT_HISTORY_DEPTH = 1;
    public static final boolean DEFAULT_ASYNC_PUBLISH_MODE = false;
    
    
    private static final String DEFAULT_URL_PROFILE = "";
    private static final String DEFAULT_LIBRARY_NAME = "";
    private static final String DEFAULT_PROFILE_NAME = "";
    
    private QualityOfServiceType qosType;
    private boolean useMulticastDiscovery;
    private boolean reuseDataWriter;
    /**
     * Never null after the constructor or setMulticastDiscoveryAndInitialPeers, which both store
     * an empty array when there are no peers.
     */
    private String[] initialPeers;
    private Set<TransportType> discoveryTransports;
    private int tcpBindServerPort;
    private int tlsBindServerPort;
    private String caFile;
    private String identityCertChainFile;
    private String privateKeyFile;
    /**
     * Held as a char[] and copied on the way in and out; it is left out of toString, equals,
     * hashCode and the endpoint key.
     */
    private char[] privateKeyPassword;
    
    /**
     * The certificate arrays and the private key are stored by reference without checks and take
     * no part in equality or the endpoint key.
     */
    private Certificate[] caCerts;
    private Certificate[] peerCertChain;
    private PrivateKey privateKey;
    
    private int lifespanDuration = DEFAULT_LIFESPAN_DURATION;
    
    // only settable for KEEP_LAST_RELIABLE_TRANSIENT_LOCAL
    private int historyDepth = DEFAULT_HISTORY_DEPTH;
    
    private boolean asyncPublishMode = DEFAULT_ASYNC_PUBLISH_MODE; 
    
    /**
     * Like discoveryTransports, this is replaced by a fresh HashSet on every set call, with null
     * becoming an empty set; the getters return the live set.
     */
    private Set<TransportType> transferTransports;
    private String urlProfile;
    private String libraryName;
    private String profileName;
    
	public QualityOfService() {
		this(QualityOfServiceType.DEFAULT_TYPE);
	}
	
	/**
	 * The TCP port defaults to 8400 and the TLS port to 8500. Strings, arrays and sets start
	 * empty, so a new instance has no null collection or string fields.
	 */
	public QualityOfService(QualityOfServiceType qosType) {
		this.qosType = qosType;
		useMulticastDiscovery = true;
		reuseDataWriter = false;
		initialPeers = new String[0];
		discoveryTransports = new HashSet<TransportType>();
		tcpBindServerPort = 8400;
		tlsBindServerPort = 8500;
		caFile = "";
		identityCertChainFile = "";
		privateKeyFile = "";
		privateKeyPassword = new char[0];
		lifespanDuration = DEFAULT_LIFESPAN_DURATION;
		historyDepth = DEFAULT_HISTORY_DEPTH;
		asyncPublishMode = DEFAULT_ASYNC_PUBLISH_MODE;
		transferTransports = new HashSet<TransportType>();
		urlProfile = DEFAULT_URL_PROFILE;
		libraryName = DEFAULT_LIBRARY_NAME;
		profileName = DEFAULT_PROFILE_NAME;
	}
	
    @Override
    public String toString() {
        // Prints every setting except the password, the certificate objects, the private key and
        // the profile names, one per tab-indented line after the type.
        return qosType.toString() + "\n\t useMulticastDiscovery=" + useMulticastDiscovery
            + "\n\t reuseDataWriter=" + reuseDataWriter
            + "\n\t historyDepth=" + historyDepth
            + "\n\t asyncPublishMode=" + asyncPublishMode
            + "\n\t lifespanDuration=" + lifespanDuration
            + "\n\t initialPeers=" + Arrays.toString(initialPeers)
            + "\n\t discoveryTransports=" + discoveryTransports.toString()
            + "\n\t transferTransports=" + transferTransports.toString()
            + "\n\t tcpBindServerPort=" + tcpBindServerPort
            + "\n\t tlsBindServerPort=" + tlsBindServerPort
            + "\n\t caFile=" + caFile
            + "\n\t identityCertChainFile=" + identityCertChainFile
            + "\n\t privateKeyFile=" + privateKeyFile;
    }

    @Override
    public int hashCode() {
        // Uses the same fields that equals compares, combined with the usual multiplier of 31, so
        // equal objects hash alike. The profile names, password and certificate objects are left
        // out of both.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((qosType == null) ? 0 : qosType.hashCode());
        result = prime * result + Boolean.valueOf(useMulticastDiscovery).hashCode();
        result = prime * result + Boolean.valueOf(reuseDataWriter).hashCode();
        result = prime * result + historyDepth;
        result = prime * result + Boolean.valueOf(asyncPublishMode).hashCode();
        result = prime * result + lifespanDuration;
        result = prime * result + Arrays.hashCode(initialPeers);
        result = prime * result + discoveryTransports.hashCode();
        result = prime * result + transferTransports.hashCode();
        result = prime * result + tcpBindServerPort;
        result = prime * result + tlsBindServerPort;
        result = prime * result + caFile.hashCode();
        result = prime * result + identityCertChainFile.hashCode();
        result = prime * result + privateKeyFile.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        QualityOfService other = (QualityOfService) obj;
        // Scalar and array fields are checked first in one condition, and the two transport sets
        // are compared only when all of those match. Set equality ignores iteration order, so
        // {SHARED_MEMORY, UDPV6} equals the same set built in the other order.
        if (qosType != other.qosType || useMulticastDiscovery != other.useMulticastDiscovery
        		|| reuseDataWriter != other.reuseDataWriter
        		|| historyDepth != other.historyDepth 
        		|| lifespanDuration != other.lifespanDuration
        		|| asyncPublishMode != other.asyncPublishMode
        		|| !Arrays.equals(initialPeers, other.initialPeers)
        		|| tcpBindServerPort != other.tcpBindServerPort
                || tlsBindServerPort != other.tlsBindServerPort
                || !caFile.equals(other.caFile)
                || !identityCertChainFile.equals(other.identityCertChainFile)
                || !privateKeyFile.equals(other.privateKeyFile)) {
        	return false;
        } else {
        	if (!discoveryTransports.equals(other.discoveryTransports)) {
                return false;
            }
            if (!transferTransports.equals(other.transferTransports)) {
                return false;
            }
        }
        return true;
    }
 
    public String getEndpointQosKey() {
    	// Copies the sets into lists and sorts them with TransportType.sortTransportTypes, so the
    	// key does not depend on HashSet iteration order.
    	List<TransportType> discoverTransportsList = new ArrayList<TransportType>(discoveryTransports);
        List<TransportType> transferTransportsList = new ArrayList<TransportType>(transferTransports);
        TransportType.sortTransportTypes(discoverTransportsList);
        TransportType.sortTransportTypes(transferTransportsList);
        
    	// Fields are joined with no separators. A default instance gives the type name followed by
    	// true[][][]84008500, then the three file names, false and the three profile strings.
    	String key = qosType.name() + useMulticastDiscovery + Arrays.toString(initialPeers)
    			+ discoverTransportsList.toString() + transferTransportsList.toString()
    			+ String.valueOf(tcpBindServerPort) + String.valueOf(tlsBindServerPort) 
    			+ caFile + identityCertChainFile + privateKeyFile + reuseDataWriter + urlProfile 
    			+ libraryName + profileName;
    	return key;
    }
    
	public QualityOfServiceType getQualityOfServiceType() {
		return qosType;
	}

	public boolean isMulticastDiscovery() {
		return useMulticastDiscovery;
	}

	public void setMulticastDiscoveryAndInitialPeers(boolean useMulticast, final String[] initialPeers) {
		// Turning multicast off needs at least one peer, so (false, null) and (false, {}) throw,
		// while (true, null) is accepted and stores an empty array.
		if (!useMulticast && (null == initialPeers || initialPeers.length == 0)) {
            String msg = _resources.getString("QualityOfService.initialPeers.invalid");
            _logger.error(msg);
            throw new CoreException(msg);
		}
		this.useMulticastDiscovery = useMulticast;
		// Copying keeps later changes to the caller's array out of this object.
		this.initialPeers = (null == initialPeers || initialPeers.length <= 0) ? 
                            new String[0] : Arrays.copyOf(initialPeers, initialPeers.length);
	}

	public boolean isReuseDataWriter() {
		return reuseDataWriter;
	}

	public void setReuseDataWriter(boolean reuseDataWriter) {
		this.reuseDataWriter = reuseDataWriter;
	}

    public int getLifespanDuration() {
		return lifespanDuration;
	}

	public void setLifespanDuration(int duration) {
		// Zero is accepted; only negative values are rejected.
		if (duration < 0) {
            String msg = _resources.getString("QualityOfService.lifespanDuration.invalid");
	        _logger.error(msg);
	        throw new CoreException(msg);
		} else {
		    this.lifespanDuration = duration;
		}
	}
	
	public int getHistoryDepth() {
		return historyDepth;
	}

	public void setHistoryDepth(int depth) {
		// The check uses the current type, so call setQosType first when changing both. A depth
		// set under the allowed type is kept if the type changes later.
		if (!qosType.equals(QualityOfServiceType.KEEP_LAST_RELIABLE_TRANSIENT_LOCAL)) {
		    String msg = _resources.getString("QualityOfService.historyDepth.invalidQosType", 
		            QualityOfServiceType.KEEP_LAST_RELIABLE_TRANSIENT_LOCAL.toString());
	        _logger.error(msg);
	        throw new CoreException(msg);
		} else {
		    this.historyDepth = depth > 0? depth : -1; // non-positive depth is stored as -1
		}
	}

	public void setAsyncPublishMode(boolean asyncPublishMode) {
		this.asyncPublishMode = asyncPublishMode;
	}

	public boolean getAsyncPublishMode() {
		return asyncPublishMode;
	}

	public String[] getInitialPeers() {
	    // With multicast on and no peers stored, this falls back to
	    // IEndpointConfig.DEFAULT_INITIAL_PEERS; otherwise it returns a copy. The setter makes the
	    // empty-peer case possible only with multicast on.
	    if (isMulticastDiscovery() && (null == initialPeers || initialPeers.length == 0)) {
	        return IEndpointConfig.DEFAULT_INITIAL_PEERS;
	    }
	    
	    return Arrays.copyOf(initialPeers, initialPeers.length);
	}

	public Set<TransportType> getDiscoveryTransports() {
		return discoveryTransports;
	}

	public void setDiscoveryTransports(Set<TransportType> discoveryTransports) {
	    // Also validates the stored transfer set, so a stored transfer set that fails the check
	    // blocks this call as well.
	    checkTransports(discoveryTransports);
	    checkTransports(this.transferTransports);
	    
		if (null == discoveryTransports) {
	        this.discoveryTransports = new HashSet<TransportType>();
	    } else {
	        this.discoveryTransports = new HashSet<TransportType>(discoveryTransports);
	    }
    	
	}

	public Set<TransportType> getTransferTransports() {
		return transferTransports;
	}

	public void setTransferTransports(Set<TransportType> transferTransports) {
	    checkTransports(transferTransports);

	    if (null == transferTransports) {
            this.transferTransports = new HashSet<TransportType>();
        } else {
            this.transferTransports = new HashSet<TransportType>(transferTransports);
        }
	}

	/**
	 * A null set passes. A set throws on its first SHARED_MEMORY entry when UmfcoreUtil.isOsgi()
	 * is true, or on its first UDPV6 entry when os.name starts with "Windows" and os.version
	 * starts with "6.1". Every other transport type passes.
	 */
	private void checkTransports(final Set<TransportType> transports) {
	    if (null == transports) {
            return;
        }

        for (final TransportType transport : transports) {
        	// not allow shared memory transport in OSGI
            if (TransportType.SHARED_MEMORY == transport && UmfcoreUtil.isOsgi()) {
                String msg = _resources.getString("QualityOfService.transport.invalid", transport.toString(), "OSGi");
                _logger.error(msg);
                throw new CoreException(msg);
            }

            String osName = System.getProperty("os.name");
            String osVersion = System.getProperty("os.version");
            boolean isWin7 = osName != null && osName.startsWith("Windows") &&
               osVersion != null && osVersion.startsWith("6.1");

            if (TransportType.UDPV6 == transport && isWin7) {
                String msg = _resources.getString("QualityOfService.transport.invalid", transport.toString(), "Windows 7");
                _logger.error(msg);
                throw new CoreException(msg);
            }
	    }
    }

    public int getTcpBindServerPort() {
		return tcpBindServerPort;
	}

	/**
	 * Any int is accepted; no range check is applied.
	 */
	public void setTcpBindServerPort(int tcpBindServerPort) {
		this.tcpBindServerPort = tcpBindServerPort;
	}

	public int getTlsBindServerPort() {
		return tlsBindServerPort;
	}

	public void setTlsBindServerPort(int tlsBindServerPort) {
		this.tlsBindServerPort = tlsBindServerPort;
	}

	public String getCaFile() {
		return caFile;
	}

	/**
	 * The file names are stored as given; nothing here opens or reads the files.
	 */
	public void setCaFile(String caFile) {
		this.caFile = caFile;
	}

	public String getIdentityCertChainFile() {
		return identityCertChainFile;
	}

	public void setIdentityCertChainFile(String identityCertChainFile) {
		this.identityCertChainFile = identityCertChainFile;
	}

	public String getPrivateKeyFile() {
		return privateKeyFile;
	}

	public void setPrivateKeyFile(String privateKeyFile) {
		this.privateKeyFile = privateKeyFile;
	}

	public char[] getPrivateKeyPassword() {
		// Returns a copy, so callers can clear their array without wiping the stored password.
		return Arrays.copyOf(privateKeyPassword, privateKeyPassword.length);
	}

	public void setPrivateKeyPassword(final char[] privateKeyPassword) {
		// Null becomes an empty array.
		this.privateKeyPassword = 
            (null == privateKeyPassword) ? new char[0] :
            Arrays.copyOf(privateKeyPassword, privateKeyPassword.length);
	}

	public String getUrlProfile() {
		return urlProfile;
	}

	public void setUrlProfile(String urlProfile) {
		this.urlProfile = urlProfile;
	}

	public String getLibraryName() {
		return libraryName;
	}

	public void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public QualityOfServiceType getQosType() {
		return qosType;
	}

	/**
	 * Changing the type does not reset historyDepth, which keeps whatever value was set under the
	 * earlier type.
	 */
	public void setQosType(QualityOfServiceType qosType) {
		this.qosType = qosType;
	}

	public Certificate[] getCaCerts() {
		return caCerts;
	}

	public void setCaCerts(Certificate[] caCerts) {
		this.caCerts = caCerts;
	}

	public Certificate[] getPeerCertChain() {
		return peerCertChain;
	}

	public void setPeerCertChain(Certificate[] peerCertChain) {
		this.peerCertChain = peerCertChain;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}
}
