package com.hg.osgi.fwk.services.rest.network.impl;

import com.hg.osgi.fwk.rest.network.dto.NetworkInterfaceDTO;
import com.hg.osgi.fwk.rest.network.exception.NetworkRestApiException;
import com.hg.osgi.fwk.services.inputsoutputs.FrontSwitchState;
import com.hg.osgi.fwk.services.inputsoutputs.InputsOutputsManager;
import com.hg.osgi.fwk.services.network.NetworkInterface;
import com.hg.osgi.fwk.services.network.NetworkInterfaceManager;
import com.hg.osgi.fwk.services.network.exception.NetworkInterfaceException;
import com.hg.osgi.fwk.services.rest.network.NetworkRestService;
import com.zalnoren.mbs.services.network.NetworkAdapter;
import com.zalnoren.mbs.services.network.NetworkConnection;
import com.zalnoren.mbs.services.network.NetworkManager;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Implementation of the @com.hg.osgi.fwk.services.rest.network.NetworkRestService.
 * 
 * This implementation communicates with the real network using services from NetworkManager interface.<br>
 * It allows getting network adapters together with their connections.<br>
 * Updating sets the new values on all NetworkConnections of the matching NetworkAdapter.
 * 
 *
 */

@Path("/v1/network/interfaces/")
@Service
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Properties({
            @Property(name = "javax.ws.rs", boolValue = true),
            @Property(name = "WebAppConfig.Category", value = "REST"),
            @Property(name = "WebAppConfig.FrontAlias", value = "network"),
            @Property(name = "WebAppConfig.Name", value = "Network REST Web Service") })
public class NetworkRestServiceImpl implements NetworkRestService {

	/**
	 * This is the reference to NetworkManager's service.
	 */
	@Reference
	private NetworkManager networkManager;

	@Reference
	private InputsOutputsManager ioManager;

	@Reference
	private NetworkInterfaceManager networkInterfaceManager;

	/**
	 * Std OSGi empty constructor.
	 */
	public NetworkRestServiceImpl() {
		super();
	}

	/**
	 * Constructor taking the network manager.
	 * 
	 * @param networkManager implementation of the @com.zalnoren.mbs.services.network.NetworkManager.
	 */
	public NetworkRestServiceImpl(NetworkManager networkManager) {
		// Only the network manager is set here. ioManager and networkInterfaceManager stay null
		// until their bind methods run, and both are needed by the REST methods.
		this.networkManager = networkManager;
	}

	/**
	 * Method for retrieval information about available network interfaces. This method skips network interfaces which are:</br>
	 *  - disabled</br>
	 *  - loopback</br>
	 *  - not linked</br>
	 *  
	 *  If the front switch is not in the ONLINE state, it will get offline interfaces ( {@link NetworkInterface}) from  {@link NetworkInterfaceManager}. 
	 */
	@Override
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public List<NetworkInterfaceDTO> getNetworkInterfaces()
			throws NetworkRestApiException {
		List<NetworkInterfaceDTO> networkInterfaces = new ArrayList<>();

		// The front switch state chooses the data source. ONLINE reads the live adapters, and any
		// other state reads the stored offline interfaces.
		if (ioManager.getFrontSwitchState().equals(FrontSwitchState.ONLINE)) {

			// Getting online network interfaces
			NetworkAdapter[] networkAdapters = networkManager
					.getNetworkAdapters();

			for (NetworkAdapter adapter : networkAdapters) {
				// Disabled, loopback and unlinked adapters are left out of the result.
				if (adapter.isEnabled() && !adapter.isLoopback()
						&& adapter.isLinked()) {

					NetworkInterfaceDTO networkInterfaceDTO = NetworkInformationConverter
							.convertNetworkAdapterToNetworkInterfaceDTO(adapter);

					networkInterfaces.add(networkInterfaceDTO);
				}
			}
		} else {// Getting offline network interfaces ( {@link NetworkInterface} ).
			try {
				List<NetworkInterface> offlineNetworkInterfaces = networkInterfaceManager
						.readOfflineInterfaces();

				for (NetworkInterface offlineNetworkInterface : offlineNetworkInterfaces) {
					NetworkInterfaceDTO networkInterfaceDTO = NetworkInformationConverter
							.convertNetworkInterfaceToNetworkInterfaceDTO(offlineNetworkInterface);

					networkInterfaces.add(networkInterfaceDTO);
				}

			} catch (NetworkInterfaceException e) {
				// The error is wrapped so that NetworkExceptionMapper answers with 500 and a
				// logged UUID.
				throw new NetworkRestApiException(e);
			}
		}

		return networkInterfaces;
	}

	/**
	 * Method to change properties of NetworkInterface(s). All NetworkConnections of the matching NetworkAdapter are updated
	 * when the front switch is in the ONLINE state.
	 * 
	 * The values are always written into the 'offline' {@link NetworkInterface} service as well.
	 * 
	 * DTO objects equal to NULL are ignored.
	 * 
	 * @param networkInterfaceDTOs
	 */
	@Override
	@PUT
	@Consumes({ MediaType.APPLICATION_JSON })
	public void updateNetworkInterfaces(
			List<NetworkInterfaceDTO> networkInterfaceDTOs)
			throws NetworkRestApiException {

		// Adapters are fetched even when the switch is not ONLINE. In that case the map is built
		// but never used.
		NetworkAdapter[] networkAdapters = networkManager.getNetworkAdapters();
		//This map is used to find corresponding NetworkAdapter from the list in array of the adapters - NetworkAdapter[] networkAdapters;
		Map<String, NetworkAdapter> networkAdapterMap = new HashMap<>();
		// Adapters are keyed by name, and DTO names must match them exactly. If two adapters share
		// a name, the later one wins.
		for (NetworkAdapter adapter : networkAdapters)
			networkAdapterMap.put(adapter.getName(), adapter);

		// Entries are applied one at a time with no rollback. An exception stops the loop, and
		// earlier entries stay written.
		for (NetworkInterfaceDTO networkInterfaceDTO : networkInterfaceDTOs) {
			if (networkInterfaceDTO != null) {
				// This must run before both conversions. The offline interface reads the DTO's DNS
				// flag, and setting it here also changes the caller's DTO.
				if (isIpAutoDnsManualAndEmpty(networkInterfaceDTO)) {
					networkInterfaceDTO.setDnsAutoConfiguration(true);
				}
				Dictionary<String, Object> properties = NetworkInformationConverter
						.convertNetworkInterfaceDTOToProperties(networkInterfaceDTO);
				// The switch state is read again for each entry, not once for the whole list.
				if (ioManager.getFrontSwitchState().equals(
						FrontSwitchState.ONLINE)) {
					NetworkAdapter adapter = networkAdapterMap
							.get(networkInterfaceDTO.getName());
					// Unknown names are rejected only in ONLINE mode. In offline mode any name is
					// written.
					if (adapter == null) {
						throw new NetworkRestApiException(
								new IllegalArgumentException(
										"Unknown network interface"));
					}

					updateConnections(properties, adapter);
				}
				// The offline copy is written after the live update. If the live update throws,
				// nothing is stored offline for this entry.
				NetworkInterface offlineInterface = NetworkInformationConverter
						.convertNetworkInterfaceDTOToNetworkInterface(networkInterfaceDTO);
				try {
					networkInterfaceManager.writeOfflineInterface(
							offlineInterface, properties);
				} catch (NetworkInterfaceException e) {
					throw new NetworkRestApiException(e);
				}

			}
		}
	}

	/**
	 * Checks whether IP is set to automatically assigned and DNS is set to static assigned but
	 * there are no DNS servers specified in the given input - those servers should
	 * then be handled as automatically assigned.
	 * @param networkInterfaceDTO
	 * @return true if IP is automatic, DNS is manual and no alternate DNS is given
	 */
	private boolean isIpAutoDnsManualAndEmpty(
			NetworkInterfaceDTO networkInterfaceDTO) {
		return networkInterfaceDTO.isIpAutoConfiguration()
				&& !networkInterfaceDTO.isDnsAutoConfiguration()
				&& (networkInterfaceDTO.getAlternateDns() == null || networkInterfaceDTO
						.getAlternateDns().isEmpty());
	}

	/**
	 * Function, which updates all Connections of one NetworkAdapter.
	 * 
	 * @param properties
	 * @param adapter
	 * @throws NetworkRestApiException
	 */
	private void updateConnections(Dictionary<String, Object> properties,
			NetworkAdapter adapter) throws NetworkRestApiException {
		// Updating all connections of found network adapter
		if (adapter.getConnections() != null) {
			// Every connection receives the same properties dictionary. The first failure aborts
			// the loop, and connections already updated keep their new values.
			List<?> connections = new ArrayList<>(adapter.getConnections());
			for (Object connection : connections) {
				NetworkConnection networkConnection = (NetworkConnection) connection;
				try {
					networkConnection.setProperties(properties);
				} catch (Exception e) {
					throw new NetworkRestApiException(e);
				}
			}
		}
	}

	protected void bindNetworkManager(NetworkManager networkManager) {
		this.networkManager = networkManager;
	}

	// The field is cleared only if it still holds the service being removed, so a replacement
	// bound earlier is not lost.
	protected void unbindNetworkManager(NetworkManager manager) {
		if (this.networkManager == manager) {
			this.networkManager = null;
		}
	}

	protected void bindIoManager(InputsOutputsManager ioManager) {
		this.ioManager = ioManager;
	}

	protected void unbindIoManager(InputsOutputsManager manager) {
		if (this.ioManager == manager) {
			this.ioManager = null;
		}
	}

	protected void bindNetworkInterfaceManager(
			NetworkInterfaceManager networkInterfaceManager) {
		this.networkInterfaceManager = networkInterfaceManager;
	}

	protected void unbindNetworkInterfaceManager(
			NetworkInterfaceManager manager) {
		if (this.networkInterfaceManager == manager) {
			this.networkInterfaceManager = null;
		}
	}

}
