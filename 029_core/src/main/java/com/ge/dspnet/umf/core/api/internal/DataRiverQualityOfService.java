/*
 * Builds a QualityOfService for DataRiver traffic that picks one transport, TLS when secure
 * transfer is on and TCP otherwise. It uses that one transport for both discovery and transfer.
 * The constructor fixes the transport and port once; the later setters only change the peer, the
 * public address, the network type, the timeout and the certificate paths. Equality and hashing
 * add this class's four fields to the superclass result.
 */
package com.ge.dspnet.umf.core.api.internal;

import com.ge.dspnet.umf.core.api.IEndpointConfig;
import com.ge.dspnet.umf.core.api.QualityOfServiceType;
import com.ge.dspnet.umf.core.api.TransportType;
import com.ge.dspnet.umf.core.shared.QualityOfService;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class DataRiverQualityOfService extends QualityOfService {

	private String networkType;
	private String publicAddress;
	private boolean secureTransfer;
    /**
     * Timeout used until setTimeOut is called; stored as a plain int with no unit conversion here.
     */
    private static final int DEFAULT_TIMEOUT = 3600;
    private int timeOut;

    public DataRiverQualityOfService(QualityOfServiceType qosType, boolean secureTransfer, int bindServerPort) {
        super(qosType); 
        this.timeOut = DEFAULT_TIMEOUT;
        this.networkType = "lan";
        this.publicAddress = "";
        // Must be assigned before initTransportTypes runs, since that method reads this field to
        // choose between TLS and TCP.
        this.secureTransfer = secureTransfer;

        initTransportTypes(bindServerPort);
    }
    
    /**
     * The port goes to the TLS or the TCP bind setting, never both. Example: secureTransfer true
     * with port 7400 sets the TLS bind port to 7400, and TLS alone is used for discovery and
     * transfer.
     */
    private void initTransportTypes(int bindServerPort) {
		Set<TransportType> transportTypes = new HashSet<TransportType>();
		if (secureTransfer) {
			setTlsBindServerPort(bindServerPort);
			transportTypes.add(TransportType.TLS);
		} else {
			setTcpBindServerPort(bindServerPort);
			transportTypes.add(TransportType.TCP);
		}
		setDiscoveryTransports(transportTypes);
		setTransferTransports(transportTypes);

	}    
        
	public boolean isSecureTransfer() {
		return secureTransfer;
	}
		    
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + networkType.hashCode();
		result = prime * result + publicAddress.hashCode();
		result = prime * result + Boolean.valueOf(secureTransfer).hashCode();
		// timeOut is added as its raw int, so with the default the last step is 31 * result +
		// 3600.
		result = prime * result + timeOut;
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		// First check if the superclass is equal.
	    if (super.equals(obj)) {
	    	DataRiverQualityOfService other = (DataRiverQualityOfService) obj;
	    	if (secureTransfer == other.secureTransfer && timeOut == other.timeOut && Objects.equals(publicAddress, other.publicAddress) && Objects.equals(networkType, other.networkType)) {
	    		return true;
	    	}
	    }
	    return false;		
	}
	
	@Override
	public String toString() {
	    // Leaves timeOut out of the text, although equals and hashCode both use it.
	    return super.toString()
	        + "\n\t networkType=" + networkType
	        + "\n\t publicAddress=" + publicAddress
	        + "\n\t secureTransfer=" + secureTransfer;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}
	
	/**
	 * A null or empty peer is ignored. Any other value turns multicast discovery off and makes
	 * this peer the only initial peer.
	 */
	public void setPeer(String peer){
		if (peer != null && peer.length() > 0) {
			super.setMulticastDiscoveryAndInitialPeers(false, new String[] {peer});
		}	
	}

	/*
	 * Set secure transport paths
	 */
	public void configSecureTransport(IEndpointConfig config){
		// With a null config, any CA certificates, peer chain and private key already set stay
		// unchanged. The transport type is still fixed by the constructor, so these paths matter
		// only when TLS was chosen.
		if(config != null) {
			setCaCerts(config.getCaCerts());
			setPeerCertChain(config.getPeerCertChain());
			setPrivateKey(config.getPeerPrivKey());
		}
	}
	
	public String getPublicAddress() {
		return publicAddress;
	}

	public void setPublicAddress(String publicAddress) {
		// A null or empty value is ignored, so the address keeps its previous value, which starts
		// as the empty string.
		if (publicAddress != null && publicAddress.length() > 0) {
			this.publicAddress = publicAddress;
		}			
	}
	public void setNetworkType(String networkType){
		this.networkType = networkType;
	}
	
	public String getNetworkType() {
		return this.networkType;
	}
}
