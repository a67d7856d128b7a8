/*
 * Builds one endpoint's configuration from a key/value dictionary, or from a named config file
 * loaded into one, and exposes the parsed values through getters. The constructor runs
 * loadConfigurations, which reads each property through the inherited getStringValue and
 * getIntValue, applies defaults and validates. It throws CoreException on a negative domain id, an
 * out-of-range port, malformed match criteria, missing peers for a non-peer-to-peer deployment, or
 * a partly set QoS triple. When the QoS values are consistent, it merges a security properties
 * file into the dictionary, reads keystore and truststore settings, and loads the private key,
 * certificate chain and CA certificates. getPropertyString turns a property name back into its
 * current value as text.
 */
package com.ge.dspnet.umf.config.impl;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.EndpointDeploymentType;
import com.ge.dspnet.umf.core.api.IEndpointConfig;
import com.ge.dspnet.umf.core.api.TransportType;
import com.ge.dspnet.umf.core.shared.AbstractServiceConfig;
import com.ge.dspnet.umf.core.shared.UmfcoreUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on AbstractServiceConfig for the dictionary, serviceId, umfId and the typed property
 * readers used throughout.
 */
public class EndpointConfigImpl extends AbstractServiceConfig implements IEndpointConfig {
	private static Logger _logger = LoggerFactory.getLogger(EndpointConfigImpl.class);
	private static final UmfconfigResources _resources = UmfconfigResources.getInstance();
	
	
	private boolean isUseFcs;
	private boolean isReuseDataWriter;    
	private int fcsDomainId;
	private Set<TransportType> fcsDiscoveryTransports;
	private Set<TransportType> fcsDataTransports;
	private int fcsTcpServerBindPort;
	private int fcsTlsServerBindPort;
	/**
	 * Ordered name/value pairs parsed from fcsMatchCriteria; insertion order is kept, and a later
	 * duplicate name overwrites the earlier value.
	 */
	private LinkedHashMap<String, String> matchCriteria;
	private String configFilePath;
	private String securityFolder;
	private String securityConfigFile;
	private String configFileName;
	private String dnsEntry;
	private String friendlyName;
	private EndpointDeploymentType deploymentType = EndpointDeploymentType.DEFAULT_TYPE;
	/**
	 * Either the pipe-separated peers from initialPeers or DEFAULT_INITIAL_PEERS when that
	 * property is blank.
	 */
	private String[] initialPeers;
	private String qosUrlProfile;
	private String qosProfileName;
	private String qosLibraryName;
	private Set<TransportType> discoveryTransports;
	private int tcpTransportBindServerPort;
	private int tlsTransportBindServerPort; 
	private String caFile;
	private String identityCertChainFile;
	private String privateKeyFile;
	private char[] privateKeyPassword;
	
	private String keystorePath;
	private String keystoreType;
	private char[] keystorePassword;
	
	private String keyAlias;
	private char[] keyPassword;
	
	private String truststorePath;
	private String truststoreType;
	private char[] truststorePassword;
	
	//Loaded Key data
	private Certificate[] peerCertChain;
	private PrivateKey peerPrivKey;
	/**
	 * These three are filled only by loadKeystoreEntry and loadTrustedCertificates, and stay null
	 * when a store is unconfigured or fails to load.
	 */
	private Certificate[] cacerts;
	
	
	/**
	 * Constructs a new endpoint config object using the specified serviceId
	 * @param serviceId serviceId associated with this object
	 */
	public EndpointConfigImpl(String serviceId, String configFileName){
		// Loads the named file into a dictionary via loadConfigFile, then continues exactly as the
		// dictionary constructor.
		this(serviceId, loadConfigFile(serviceId, configFileName));
	}
	
	public EndpointConfigImpl (String serviceId, Dictionary<?,?> dictionary) {
		super(serviceId, dictionary);
		// Any CoreException raised while parsing leaves the constructor, so a half-validated
		// object is never returned to the caller.
		loadConfigurations();
	}
	
	protected void loadConfigurations() {
		// useFcs defaults to true and reuseDataWriter to false when the property is null or empty.
		setUseFcs(getStringValue("useFcs"));
		setReuseDataWriter(getStringValue("reuseDataWriter"));
		setFcsDomainId(loadDomainId("fcsDomainId", 0));
		// FCS discovery transports are parsed first, then FCS data transports, then the FCS TCP
		// port (default 8401) and TLS port (default 8501).
		setFcsTransports(true);
		setFcsTransports(false);
		setServerBindPort(true, true);
		setServerBindPort(true, false);
		setMatchCriteria(getStringValue("fcsMatchCriteria"));
		// The config path must be set before setQosUrlProfile runs, because that setter builds the
		// QoS file path from getConfigFilePath.
		setConfigFilePath(getStringValue("configFilePath"));
		setConfigFileName(getStringValue("configFileName"));
		// The security folder and file are stored here so loadSecureConfigProperties can locate
		// the security properties file further down.
		setSecurityFolder(getStringValue("securityFolder"));
		setSecurityConfigFile(getStringValue("securityConfigFile"));
		setDnsEntry(getStringValue("dnsEntry"));
		setFriendlyName(getStringValue("friendlyName"));
		// A null deployment type falls back to DEFAULT_TYPE inside the setter before the initial
		// peers are checked against it.
		setDeploymentTypeWithInitialPeers(
				EndpointDeploymentType.getDeploymentType(
						getStringValue("deploymentType")),
				getStringValue("initialPeers"));
		setDiscoveryTransports(getStringValue("discoveryTransports"));
		setServerBindPort(false, true);
		setServerBindPort(false, false);
		setQosUrlProfile(getStringValue("qos.urlProfile"));
		setQosProfileName(getStringValue("qos.profileName"));
		setQosLibraryName(getStringValue("qos.libraryName"));
		// QoS settings are accepted only when all three are empty or all three are set; for
		// example, a URL profile with an empty profile name goes to the else branch and throws.
		// The setters turn null into "", so isEmpty is safe here.
		if((qosUrlProfile.isEmpty() && qosLibraryName.isEmpty() && qosProfileName.isEmpty()) ||
		   (!qosLibraryName.isEmpty() && !qosProfileName.isEmpty() && !qosUrlProfile.isEmpty())){
			// Merging the security file first lets the keystore.*, key.* and truststore.* keys
			// read below come from that file.
			loadSecureConfigProperties();
			this.setKeyStorePath(getStringValue("keystore.path"));
			this.setKeystoreType(getStringValue("keystore.type"));
			final String keystorePasswordStr = getStringValue("keystore.password");
			// A missing password becomes an empty char array.
			this.setKeystorePassword(keystorePasswordStr == null ? new char[0] : keystorePasswordStr.toCharArray());
			this.setKeyAlias(getStringValue("key.alias"));
			final String keyPasswordStr = getStringValue("key.password");
			this.setKeyPassword(keyPasswordStr == null ? new char[0] : keyPasswordStr.toCharArray());
			// Needs the path, type, store password, alias and key password to be set above before
			// it opens the store.
			loadKeystoreEntry();
			this.setTruststorePath(getStringValue("truststore.path"));
			this.setTruststoreType(getStringValue("truststore.type"));
			final String truststorePasswordStr = getStringValue("truststore.password");
			this.setTruststorePassword(truststorePasswordStr == null ? new char[0] : truststorePasswordStr.toCharArray());
			loadTrustedCertificates();
		} else {
			// The error message carries all three QoS values so the inconsistent one can be seen.
			String errorMessage = _resources.getString("EndpointConfigImpl.undefined.xml.qos", new Object[] {qosUrlProfile, qosLibraryName, qosProfileName});
			_logger.error(errorMessage);
			throw new CoreException(errorMessage);
		}
	
		// The guard avoids building the long toString text when debug logging is off.
		if(_logger.isDebugEnabled()) {
			_logger.debug(toString());
		}
	}
	
	/**
	 * Resolves keystorePath against the security folder, loads the store with keystorePassword,
	 * and reads the certificate chain and private key stored under keyAlias. Load failures are
	 * logged, not thrown, so the peer key fields keep their previous values. An empty or null path
	 * only logs a warning.
	 */
	private void loadKeystoreEntry(){
		if(keystorePath != null && !keystorePath.isEmpty()){
			try (final FileInputStream keystoreIS = new FileInputStream(UmfcoreUtil.getFileFullName(getSecurityFolder(), keystorePath))){
				final KeyStore keystore = KeyStore.getInstance(keystoreType);
				keystore.load(keystoreIS,keystorePassword);
				setPeerCertChain(keystore.getCertificateChain(keyAlias));
				// KeyStore.getKey throws UnrecoverableKeyException when keyPassword does not
				// match, and returns null when the alias is absent.
				setPeerPrivKey((PrivateKey) keystore.getKey(keyAlias, keyPassword));
			}catch (IOException|KeyStoreException|NoSuchAlgorithmException|CertificateException|UnrecoverableKeyException e){
				_logger.error(_resources.getString("EndpointConfigImpl.error_loading_keystore"),e);
			}
		} else {
			_logger.warn(_resources.getString("EndpointConfigImpl.keystore_unconfigured"));
		}
	}
	
	/**
	 * Opens the truststore under the security folder and copies the certificate of every alias
	 * into cacerts, in the order the store enumerates them. Errors are logged and cacerts is left
	 * unchanged.
	 */
	private void loadTrustedCertificates(){
		if(truststorePath != null && !truststorePath.isEmpty()){
			try (final FileInputStream truststoreIS = new FileInputStream(UmfcoreUtil.getFileFullName(getSecurityFolder(), truststorePath))){
				final KeyStore truststore = KeyStore.getInstance(truststoreType);
				truststore.load(truststoreIS,truststorePassword);
				final List<Certificate> certs = new ArrayList<>();
				final Enumeration<String> aliases = truststore.aliases();
				while(aliases.hasMoreElements()){
					// KeyStore.getCertificate returns null for an alias without a certificate, so
					// such an entry adds null to the list.
					certs.add(truststore.getCertificate(aliases.nextElement()));
				}
				setCaCerts(certs.toArray(new Certificate[certs.size()]));
			}catch (IOException|KeyStoreException|NoSuchAlgorithmException|CertificateException e){
				_logger.error(_resources.getString("EndpointConfigImpl.error_loading_truststore"),e);
			}
		} else {
			_logger.warn(_resources.getString("EndpointConfigImpl.keystore_unconfigured"));
		}
	}
	
	/**
	 * Runs only when both the security folder and security config file are non-empty. The joined
	 * name is looked up first on the class path, using this class's loader or the system loader
	 * when it has none, and then as a plain file. If neither is found, nothing is merged and no
	 * error is raised; a read failure throws CoreException with the cause attached.
	 */
	private void loadSecureConfigProperties(){
		if(!getSecurityFolder().isEmpty() && !getSecurityConfigFile().isEmpty()){	
			final String securityConfigFileName = UmfcoreUtil.getFileFullName(getSecurityFolder(), getSecurityConfigFile());
			final Properties securityProps = new Properties();
			InputStream inputStream = null;
			try{
				URL securityConfigFileURL = (EndpointConfigImpl.class.getClassLoader() != null
		                ? EndpointConfigImpl.class.getClassLoader().getResource(securityConfigFileName)
		                : ClassLoader.getSystemClassLoader().getResource(securityConfigFileName));
				if (securityConfigFileURL != null) {
		            inputStream = securityConfigFileURL.openStream();
		        } else {
		        	final File securityConfig = new File(securityConfigFileName);
		        	if(securityConfig.exists()){
		        		inputStream = new FileInputStream(securityConfig);
		        	}
		        }
				if(inputStream != null){
					securityProps.load(inputStream);
				}
			} catch (Exception e) {
				String errorMessage = _resources.getString("UmfconfigImpl.security.config.file.read.fail", new Object[]{securityConfigFileName});
				_logger.error(errorMessage, e);
				throw new CoreException(errorMessage, e);
			} finally {
				// The stream is closed here because it can come from either the URL or the file
				// branch; close errors are ignored.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) { }
				}
			}
			// Properties are merged only into a Hashtable dictionary, and putAll overwrites any
			// existing key of the same name with the file's value.
			if(!securityProps.isEmpty() && super.dictionary instanceof Hashtable){
				((Hashtable)super.dictionary).putAll(securityProps);
			}
		}
	}
	
	@Override
	public String toString() {
		// matchCriteria must already be set, which setMatchCriteria guarantees by creating an
		// empty map first. Passwords are not printed.
		StringBuilder string = new StringBuilder("Endpoint Config: \n\t umfId="+umfId
				+"\n\t serviceId="+serviceId
				+"\n\t isUseFcs="+isUseFcs
				+"\n\t isReuseDataWriter="+isReuseDataWriter
				+"\n\t fcsDomainId="+fcsDomainId
				+"\n\t fcsDiscoveryTransports="+fcsDiscoveryTransports
				+"\n\t fcsDataTransports="+fcsDataTransports
				+"\n\t fcsTcpServerBindPort="+fcsTcpServerBindPort
				+"\n\t fcsTlsServerBindPort="+fcsTlsServerBindPort
				+"\n\t matchCriteria="+matchCriteria.toString()
				+"\n\t configFilePath="+configFilePath
				+"\n\t configFileName="+configFileName
				+"\n\t dnsEntry="+dnsEntry
				+"\n\t friendlyName="+friendlyName);
		
		// The transport and security block is shown only when no QoS profile name is set;
		// otherwise only the QoS triple is appended.
		if(getQosProfileName().isEmpty()){
			string.append(
				 "\n\t deploymentType="+deploymentType
				+"\n\t initialPeers="+Arrays.toString(initialPeers)
				+"\n\t discoveryTransports="+discoveryTransports
				+"\n\t tcpTransportBindServerPort="+tcpTransportBindServerPort
				+"\n\t tlsTransportBindServerPort="+tlsTransportBindServerPort
				+"\n\t securityFolder="+securityFolder
				+"\n\t securityConfigFile="+securityConfigFile
				+"\n\t caFile="+caFile
				+"\n\t identityCertChainFile="+identityCertChainFile
				+"\n\t privateKeyFile="+privateKeyFile
				+"\n\t keystorePath="+keystorePath
				+"\n\t keystoreType="+keystoreType
				+"\n\t keyAlias="+keyAlias
				+"\n\t truststorePath="+truststorePath
				+"\n\t truststoreType="+truststoreType);
		}else{
			string.append("Endpoint Config: \n\t qos.urlProfile="+qosUrlProfile
						+"\n\t qos.libraryName="+qosLibraryName
						+"\n\t qos.profileName="+qosProfileName);
		}
		return string.toString();
	}

	@Override
	public boolean isUseFcs() {
		return this.isUseFcs;
	}
	
	protected void setUseFcs(String useFcsStr){
		if(isNullOrEmpty(useFcsStr)) {
			_logger.info(_resources.getString("EndpointConfigImpl.config.value.empty", new Object[] {"useFcs", true}));
			isUseFcs = true;			
		}
		else {
			try{
				// Boolean.parseBoolean gives true only for "true" in any letter case, so a value
				// like "yes" yields false.
				isUseFcs = Boolean.parseBoolean(useFcsStr);
			}catch(Exception e) {
				String message = _resources.getString("EndpointConfigImpl.config.value.invalid", new Object[] {useFcsStr, "useFcs", true});
				_logger.warn(message, e);
			}
		}
	}	
	
	public boolean isReuseDataWriter() {
		return this.isReuseDataWriter;
	}

	protected void setReuseDataWriter(String reuseDataWriterStr){
		if(isNullOrEmpty(reuseDataWriterStr)) {
			_logger.info(_resources.getString("EndpointConfigImpl.config.value.empty", new Object[] {"reuseDataWriter", false}));
			isReuseDataWriter = false;
		}
		else {
			try {
				// As with useFcs, any text other than "true" in some letter case sets false.
				isReuseDataWriter = Boolean.parseBoolean(reuseDataWriterStr);
			}catch(Exception e) {
				String message = _resources.getString("EndpointConfigImpl.config.value.invalid", new Object[] {reuseDataWriterStr, "reuseDataWriter", false});
				_logger.warn(message, e);
			}
		}		
	}
	
	public int getFcsDomainId() {
		return fcsDomainId;
	}

	/**
	 * Negative ids are rejected; loadConfigurations passes a default of 0 when fcsDomainId is not
	 * set.
	 */
	protected void setFcsDomainId(int domainId) {
		if(domainId < 0) {
			String errorMessage = _resources.getString("EndpointConfigImpl.fcs.domain.id.invalid");
			_logger.error(errorMessage);
			throw new CoreException(errorMessage);
		}
		fcsDomainId = domainId;
	}

	/**
	 * Parses either FCS discovery or FCS data transports, removes SHARED_MEMORY with a warning,
	 * and falls back to UDPV4 when nothing is left. For example, "SHARED_MEMORY" alone becomes
	 * {UDPV4}.
	 */
	protected void setFcsTransports(boolean bDiscovery) {
		String propKey = bDiscovery ? "fcsDiscoveryTransports" : "fcsDataTransports";
		Set<TransportType> transports = parseTransportTypesProperty(getStringValue(propKey), _resources, "EndpointConfigImpl.config.fcs.transport.unknown", propKey);

		if (transports.contains(TransportType.SHARED_MEMORY)) {
			_logger.warn("EndpointConfigImpl.config.fcs.transport.not.supported", TransportType.SHARED_MEMORY.toString(), propKey);
			transports.remove(TransportType.SHARED_MEMORY);
		}

		if(transports.isEmpty()){
			transports.add(TransportType.UDPV4);
		}
		if (bDiscovery) {
			fcsDiscoveryTransports = transports;
		}
		else {
			fcsDataTransports = transports;
		}
	}

	public Set<TransportType> getFcsDiscoveryTransports() {
		return fcsDiscoveryTransports;
	}
	
	public Set<TransportType> getFcsDataTransports() {
		return fcsDataTransports;
	}
	
	/**
	 * The two flags choose the property key, default and target field; for example, (false, false)
	 * reads tlsServerBindPort with default 8500. The port must lie in 0 to 65535 inclusive, so
	 * 70000 throws CoreException.
	 */
	protected void setServerBindPort(boolean bFcs, boolean bTcp) {
		String propKey;
		int defaultPort;
		if (bFcs) {
			if (bTcp) {
				propKey = "fcsTcpServerBindPort";
				defaultPort = 8401;
			} else {
				propKey = "fcsTlsServerBindPort";
				defaultPort = 8501;
			}
		} else {
			if (bTcp) {
				propKey = "tcpServerBindPort";
				defaultPort = 8400;
			} else {
				propKey = "tlsServerBindPort";
				defaultPort = 8500;
			}
		}
		int port = getIntValue(propKey, defaultPort);
		if (port < 0 || port > 65535) {
			String errorMessage = _resources.getString("EndpointConfigImpl.config.server.bind.port.invalid", 
					new Object[] {port, propKey, 0, 65535});
			_logger.error(errorMessage);
			throw new CoreException(errorMessage);
		}
		if (bFcs) {
			if (bTcp) {
				fcsTcpServerBindPort = port;
			} else {
				fcsTlsServerBindPort = port;
			}
		} else {
			if (bTcp) {
				tcpTransportBindServerPort = port;
			} else {
				tlsTransportBindServerPort = port;
			}
		}
	}
	
	public int getFcsTcpServerBindPort(){
		return fcsTcpServerBindPort;
	}

	public int getFcsTlsServerBindPort(){
		return fcsTlsServerBindPort;
	}

	public LinkedHashMap<String, String> getMatchCriteria() {
		// Return a copy
		return new LinkedHashMap<String, String>(matchCriteria);
	}

	/**
	 * Splits on '|' with surrounding spaces removed, then each pair on '='. For example, "a=1 |
	 * b=2" gives {a=1, b=2}. "a=" or "a=b=c" throws, and spaces around '=' are kept, so "a = 1"
	 * stores key "a " and value " 1".
	 */
	protected void setMatchCriteria(String criteriaStr){
		matchCriteria = new LinkedHashMap<String, String>();
		if(isNullOrEmpty(criteriaStr)) {
			return;
		}
		String[] nvPairs = criteriaStr.trim().split("\\s*\\|\\s*");
		for(String nvPair : nvPairs) {
			String[ ] strings = nvPair.split("=");
			if (strings.length != 2 ||  strings[0].length() == 0 || strings[1].length() == 0) {
				String message = _resources.getString("EndpointConfigImpl.config.criteria.invalid", new Object[] {nvPair});
				_logger.error(message);
				throw new CoreException(message);
			}
			matchCriteria.put(strings[0], strings[1]);
		}
	}
	
	@Override
	public String getConfigFilePath() {
		// Under OSGi this returns null, and setQosUrlProfile relies on that to resolve the QoS
		// file against the home directory instead.
		return UmfcoreUtil.isOsgi() ? null : configFilePath;
	}
	
	public void setConfigFilePath(String path) {
		// A null or empty path is replaced by DEFAULT_CONFIG_FILE_PATH.
		configFilePath = isNullOrEmpty(path) ? DEFAULT_CONFIG_FILE_PATH : path;
	}
	
	@Override
	public String getConfigFileName() {
		return configFileName==null?"":configFileName;
	}

	public void setConfigFileName(String name) {
		configFileName = name;
	}
	
	public String getSecurityFolder() {
		// Under OSGi the configured folder is ignored, so keystore, truststore and security file
		// paths resolve against the OSGi security folder.
		return UmfcoreUtil.isOsgi() ? UmfcoreUtil.getOsgiSecurityFolder() : securityFolder;
	}
	protected void setSecurityFolder(String securityFolder) {
		this.securityFolder = securityFolder==null?"":securityFolder;
	}

	public String getSecurityConfigFile() {
		return securityConfigFile;
	}
	protected void setSecurityConfigFile(String securityConfigFile) {
		this.securityConfigFile = securityConfigFile==null?"":securityConfigFile;
	}
	
	public String getPrivateKeyFile() {
		return privateKeyFile;
	}
	protected void setPrivateKeyFile(String privateKeyFile) {
		this.privateKeyFile = privateKeyFile==null?"":privateKeyFile;
	}

	public char[] getPrivateKeyPassword() {
		return Arrays.copyOf(privateKeyPassword, privateKeyPassword.length);
	}
	protected void setPrivateKeyPassword(char[] privateKeyPassword) {
		// Stores a copy, and null becomes an empty array.
		this.privateKeyPassword = privateKeyPassword==null?new char[0]:Arrays.copyOf(privateKeyPassword, privateKeyPassword.length);
	}
	
	public String getDnsEntry() {
		return dnsEntry;
	}
	protected void setDnsEntry(String dnsEntry) {
		this.dnsEntry = dnsEntry;		
	}
	
	public String getFriendlyName() {
		return friendlyName==null?"":friendlyName;
	}
	protected void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;		
	}
	
	public EndpointDeploymentType getDeploymentType(){
		return deploymentType;
	}
	/**
	 * A blank peers property is accepted only for PEER_TO_PEER, which then gets
	 * DEFAULT_INITIAL_PEERS; any other type throws. Otherwise the text is split on '|', so " h1 |
	 * h2 " becomes ["h1", "h2"].
	 */
	protected void setDeploymentTypeWithInitialPeers(EndpointDeploymentType deploymentType, String initialPeersProperty){
		if (deploymentType == null) {
			this.deploymentType = EndpointDeploymentType.DEFAULT_TYPE;
		} else {
			this.deploymentType = deploymentType;
		}
		
		if (initialPeersProperty == null || initialPeersProperty.trim().length() == 0) {
			// The check reads the field assigned just above, so a null type has already become
			// DEFAULT_TYPE.
			if (!isMulticastDiscovery()) {
				final String message = _resources.getString("EndpointConfigImpl.config.initial.peers.invalid",
						new Object[] { EndpointDeploymentType.PEER_TO_PEER.toString() });
				_logger.error(message);
				throw new CoreException(message);
			}
			initialPeers = DEFAULT_INITIAL_PEERS;
		} else {
			final String[] peers = initialPeersProperty.trim().split("\\s*\\|\\s*");
			 initialPeers = peers;
		}
	}
	
	public boolean isMulticastDiscovery(){
		// True only for PEER_TO_PEER.
		return (EndpointDeploymentType.PEER_TO_PEER.equals(deploymentType));
	}
	
	public String[] getInitialPeers() {		
		// Returns null for a missing or empty array, and a copy otherwise.
		return (initialPeers == null || initialPeers.length == 0) ? null : Arrays.copyOf(initialPeers, initialPeers.length);
	}
	
	public Set<TransportType> getDiscoveryTransports() {
		// Returns a copy; unlike the FCS transports, this set gets no SHARED_MEMORY filtering and
		// no UDPV4 fallback.
		return new HashSet<TransportType>(discoveryTransports);
	}
	protected void setDiscoveryTransports(String discoveryTransportsProperty) {
		discoveryTransports = parseTransportTypesProperty(
			discoveryTransportsProperty, 
			_resources,
			"EndpointConfigImpl.config.discovery.transport.invalid",
			"discoveryTransports");
	}
	
	public int getTcpServerBindPort() {
		return tcpTransportBindServerPort;
	}
	public int getTlsServerBindPort() {
		return tlsTransportBindServerPort;
	}
	public String getCaFile() {
		return caFile;
	}
	protected void setCaFile(String fileName) {
		// Null becomes "" and other names are trimmed; setIdentityCertChainFile below follows the
		// same rule.
		caFile = fileName==null?"":fileName.trim();
	}
	public String getIdentityCertChainFile() {
		return identityCertChainFile;
	}
	protected void setIdentityCertChainFile(String fileName) {
		identityCertChainFile = fileName==null?"":fileName.trim();
	}
	
	/**
	 * Maps a property name to its current value as text, and returns null for null, empty or
	 * unknown names. Transport sets are sorted with sortTransportTypes, so the text does not
	 * depend on set iteration order.
	 */
	public String getPropertyString(String partialKey) {

		if (partialKey == null || partialKey.length() == 0)
			return null;

		if ("serviceId".equals(partialKey)) {
			return getServiceId();
		}
		if ("umfId".equals(partialKey)) {
			return getUmfId().toString();
		}
		if ("useFcs".equals(partialKey)) {
			return "" + isUseFcs();
		}
		if ("reuseDataWriter".equals(partialKey)) {
			return "" + isReuseDataWriter();
		}
		if ("fcsDomainId".equals(partialKey)) {
			return "" + getFcsDomainId();
		}
		if ("fcsDiscoveryTransports".equals(partialKey)) {
			List<TransportType> transportList = new ArrayList<TransportType>(getFcsDiscoveryTransports());
			TransportType.sortTransportTypes(transportList);			
			return transportList.toString();
		}
		if ("fcsDataTransports".equals(partialKey)) {
			List<TransportType> transportList = new ArrayList<TransportType>(getFcsDataTransports());
			TransportType.sortTransportTypes(transportList);			
			return transportList.toString();
		}
		if ("fcsTcpServerBindPort".equals(partialKey)) {
			return "" + fcsTcpServerBindPort;
		}
		if ("fcsTlsServerBindPort".equals(partialKey)) {
			return "" + fcsTlsServerBindPort;
		}
		if ("fcsMatchCriteria".equals(partialKey)) {
			// Pairs are joined with no separator, so {a=1, b=2} yields "a=1b=2".
			String value = "";
			LinkedHashMap<String, String> map = getMatchCriteria();
			for (String key : map.keySet()) {
				value += key + "=" + map.get(key);
			}
			return value;
		}
		if ("configFilePath".equals(partialKey)) {
			return getConfigFilePath();
		}
		if ("configFileName".equals(partialKey)) {
			return getConfigFileName();
		}
		if ("securityFolder".equals(partialKey)) {
			return getSecurityFolder();
		}
		if ("securityConfigFile".equals(partialKey)) {
			return getSecurityConfigFile();
		}

		if("deploymentType".equals(partialKey)) {
			return getDeploymentType().toString();
		}
		if("initialPeers".equals(partialKey)) {
			// Arrays.toString gives text such as "[h1, h2]".
			return Arrays.toString(initialPeers);
		}
		if ("dnsEntry".equals(partialKey)) {
			return getDnsEntry();
		}
		if ("friendlyName".equals(partialKey)) {
			return getFriendlyName();
		}
		if ("discoveryTransports".equals(partialKey)) {
			List<TransportType> transportList = new ArrayList<TransportType>(getDiscoveryTransports());
			TransportType.sortTransportTypes(transportList);			
			return transportList.toString();
		}
		if ("tcpServerBindPort".equals(partialKey)) {
			return String.valueOf(getTcpServerBindPort());
		}
		if ("tlsServerBindPort".equals(partialKey)) {
			return String.valueOf(getTlsServerBindPort());
		}
		return null;
	}

	public String getQosUrlProfile() {
		return qosUrlProfile;
	}

	/**
	 * A non-empty name is trimmed and prefixed with a directory. With no config path (OSGi), the
	 * directory is predix.home.dir, or user.dir if that property is unset, plus
	 * appdata/umfEndpoint. Otherwise it is the config path, so "/etc/umf" and "qos.xml" give
	 * "/etc/umf/qos.xml" with '/' as separator. A blank name stores "".
	 */
	protected void setQosUrlProfile(String urlProfile) {
		String trimmedUrlProfile = urlProfile == null ? "" : urlProfile.trim();
		if(!trimmedUrlProfile.equals("") && getConfigFilePath() == null){
			String qosDirectory = (System.getProperty("predix.home.dir") == null ? System.getProperty("user.dir") : System.getProperty("predix.home.dir"))
								+File.separator+"appdata"+File.separator+"umfEndpoint" + File.separator;
			this.qosUrlProfile = qosDirectory + trimmedUrlProfile;
		}else if(!trimmedUrlProfile.equals("")){
			this.qosUrlProfile = getConfigFilePath() + File.separator + trimmedUrlProfile;
		}else{
			this.qosUrlProfile = "";
		}
	}

	public String getQosProfileName() {
		return qosProfileName;
	}

	protected void setQosProfileName(String profileName) {
		// Null becomes "" and other values are trimmed, so the QoS consistency check can use
		// isEmpty; setQosLibraryName does the same.
		this.qosProfileName = profileName == null ? "" : profileName.trim();
	}

	public String getQosLibraryName() {
		return qosLibraryName;
	}

	protected void setQosLibraryName(String libraryName) {
		this.qosLibraryName = libraryName == null ? "" : libraryName.trim();
	}
	
	public String getKeyStorePath() {
		return keystorePath;
	}
	
	public void setKeyStorePath(String keystorePath) {
		this.keystorePath = keystorePath;
	}
	
	public String getKeyStoreType() {
		return keystoreType;
	}
	
	public void setKeystoreType(String keystoreType) {
		this.keystoreType = keystoreType;
	}
	
	public char[] getKeyStorePassword() {
		return keystorePassword;
	}

	public void setKeystorePassword(char[] keystorePassword) {
		// Stores a copy of the array, or null; the key and truststore password setters below work
		// the same way.
		this.keystorePassword = keystorePassword == null ? null : Arrays.copyOf(keystorePassword, keystorePassword.length);
	}
	
	public String getKeyAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	public char[] getKeyPassword() {
		return keyPassword;
	}
	public void setKeyPassword(char[] keyPassword) {
		this.keyPassword = keyPassword == null ? null : Arrays.copyOf(keyPassword, keyPassword.length);
	}
	
	public String getTruststorePath() {
		return truststorePath;
	}

	public void setTruststorePath(String truststorePath) {
		this.truststorePath = truststorePath;
	}

	public String getTruststoreType() {
		return truststoreType;
	}

	public void setTruststoreType(String truststoreType) {
		this.truststoreType = truststoreType;
	}
	
	public char[] getTruststorePassword() {
		return truststorePassword;
	}

	public void setTruststorePassword(char[] truststorePass) {
		this.truststorePassword = truststorePass == null ? null : Arrays.copyOf(truststorePass, truststorePass.length);
	}
	
	public Certificate[] getCaCerts(){
		return cacerts;
	}
	public void setCaCerts(Certificate[] cacerts){
		// Stores a copy of the array, so later changes to the caller's array do not reach cacerts.
		this.cacerts = cacerts == null ? null : Arrays.copyOf(cacerts, cacerts.length);
	}
	
	public Certificate[] getPeerCertChain(){
		return peerCertChain;
	}
	public void setPeerCertChain(Certificate[] peerCertChain){
		this.peerCertChain = peerCertChain;
	}
	public PrivateKey getPeerPrivKey(){
		return peerPrivKey;
	}
	public void setPeerPrivKey(PrivateKey peerPrivKey){
		this.peerPrivKey = peerPrivKey;
	}
}
