package bundle;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The program's start: the bundle's activator. Starts each part's activator in turn, the services
 * that the parts look up first, and stops them in reverse order when the bundle stops.
 */
public class ProgramActivator implements BundleActivator {

	/**
	 * Holds only activators whose start returned normally; if one start throws, the ones already
	 * started stay here, and later ones are never created.
	 */
	private final List<BundleActivator> activators = new ArrayList<BundleActivator>();

	/**
	 * Order matters: a part may look up at its start the services of parts started before it.
	 */
	@Override
	public void start(final BundleContext context) throws Exception {
		// The framework's extension services, then the services the parts look up once at their start.
		start(context, new com.zalnoren.mbs.framework.Activator());
		start(context, new com.zalnoren.mbs.impl.services.core.threads.Activator());
		start(context, new com.zalnoren.util.impl.acc.Activator());
		start(context, new com.zalnoren.util.impl.process.Activator());
		start(context, new com.zalnoren.util.impl.measurements.Activator());
		start(context, new com.zalnoren.util.impl.parser.Activator());
		// Log service (001_com's own bundle activator): the OSGi log and log reader, the slf4j binding,
		// log entries re-posted as events, and the MDC enhancers for transactions and HTTP requests.
		start(context, new bundle.Activator());
		// Keeps the context for the shared API classes (metatype annotations read it).
		start(context, new com.zalnoren.mbs.osgi.Activator());
		// Event admin (the program's own), database service, user admin.
		start(context, new com.zalnoren.mbs.impl.services.event.Activator());
		start(context, new com.zalnoren.mbs.impl.services.db.Activator());
		// Configuration admin, its re-dispatch of configuration events as events, and its loader of configuration files.
		start(context, new com.zalnoren.mbs.impl.services.cm.CMActivator());
		start(context, new com.zalnoren.mbs.impl.services.cm.eventing.CMReDispatcher());
		start(context, new com.zalnoren.mbs.impl.services.cm.loader.Activator());
		// Metatype: the configuration loader from metatype, the metatype service, the old-API compatibility services.
		start(context, new com.zalnoren.mbs.impl.services.metatype.loader.MetatypeLoaderActivator());
		start(context, new com.zalnoren.mbs.impl.services.metatype.Activator());
		start(context, new org.welnetra.impl.services.metatype.MetatypeCompatibilityActivator());
		// Preferences service.
		start(context, new com.zalnoren.mbs.impl.services.prefs.PreferencesActivator());
		// System time admin and time change detection.
		start(context, new com.zalnoren.mbs.impl.services.util.systemtime.Activator());
		start(context, new com.zalnoren.mbs.impl.services.useradmin.Activator());
		// Connector service and its socket, UDP and HTTP connection factories (ranked -3).
		start(context, new com.zalnoren.mbs.impl.services.io.connector.Activator());
		final com.zalnoren.mbs.impl.services.io.socket.Activator socket = new com.zalnoren.mbs.impl.services.io.socket.Activator();
		// Set before start: a ranking of -3 makes any connection factory of the same scheme at the
		// default ranking 0 take precedence.
		socket.negativeServiceRanking = true;
		start(context, socket);
		final com.zalnoren.mbs.impl.services.io.udp.Activator udp = new com.zalnoren.mbs.impl.services.io.udp.Activator();
		// Same negative ranking as the socket factory.
		udp.negativeServiceRanking = true;
		start(context, udp);
		final com.zalnoren.mbs.impl.services.io.http.Activator http = new com.zalnoren.mbs.impl.services.io.http.Activator();
		// Same negative ranking as the socket factory.
		http.negativeServiceRanking = true;
		start(context, http);
		// HTTP service with its own servlet engine (008_com), the HTTP extender (login servlet, error
		// pages, default context, request filter) and the servlet/filter whiteboard, in the order
		// 008_com's bundle activator starts them.
		start(context, new com.zalnoren.mbs.impl.services.http.HttpActivator());
		start(context, new com.zalnoren.mbs.impl.services.http.extender.Activator());
		start(context, new com.zalnoren.mbs.impl.services.http.whiteboard.ServletWhiteboard());
		// The embedded Equinox servlet bridge (the bundle activator of its jar): publishes the
		// HttpService and HttpServiceRuntime of each Jetty server of 360_jetty's component.
		start(context, new org.eclipse.equinox.http.servlet.internal.Activator());
		// The embedded Felix web console (its bundle activator), the host of the parts' web console pages, served
		// on the HTTP service of 008_com under the web console security providers (450_impl, 449_pass).
		start(context, new bundle.WebConsoleActivator());
		// Functional items: the FIM base (log, validation switch), its core (the FunctionalItemHelper
		// service once the database service is there, with the group admin item), the console
		// commands (group fim), the JSON-RPC remote service and the metadata servlet.
		start(context, new com.zalnoren.mbs.impl.services.fim.Activator());
		start(context, new com.zalnoren.mbs.impl.services.fim.core.Activator());
		start(context, new com.zalnoren.mbs.impl.services.fim.commands.Activator());
		start(context, new com.zalnoren.mbs.impl.services.fim.jsonrpc.Activator());
		start(context, new com.zalnoren.mbs.impl.services.fim.web.jslib.Activator());
		// Systems of units (SI, Imperial, ...) as services, and their info provider item with the UI editor modules.
		start(context, new com.zalnoren.mbs.impl.services.units.Activator());
		start(context, new com.zalnoren.mbs.impl.services.units.web.items.Activator());
		// Application container (OAT) and application scheduler.
		start(context, new com.zalnoren.mbs.impl.services.application.container.Activator());
		// Bluetooth LE: the standard GATT services provider, the TinyB driver (controllers from the
		// Bluetooth backend over JSON-RPC), and the console commands (group ble).
		start(context, new com.zalnoren.mbs.impl.services.bluetooth.le.gatt.Activator());
		start(context, new com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.Activator());
		start(context, new com.zalnoren.mbs.impl.services.bluetooth.le.commands.Activator());
		// The telnet console on the command parser.
		start(context, new com.zalnoren.mbs.impl.services.util.telnet.TelnetActivator());
		// Z-Wave driver (controllers from their configurations, the Z-Wave database and its backup provider) and Z-Wave logging.
		start(context, new com.zalnoren.mbs.impl.services.zwave.Activator());
		// Z-Wave custom device configurations, the device configuration provider and its defaults, the
		// default and custom (vendor) device class SPIs, and the protocol adapter for the device manager.
		start(context, new com.zalnoren.mbs.impl.services.zwave.config.Activator());
		start(context, new com.zalnoren.mbs.impl.services.zwave.config.provider.Activator());
		start(context, new com.zalnoren.mbs.impl.services.zwave.da.items.osgi.Activator());
		start(context, new com.zalnoren.mbs.impl.services.zwave.da.items.custom.Activator());
		start(context, new com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.Activator());
		// ZigBee coordinator drivers (TI, Freescale, Telegesis, Ember): each waits for its connection
		// configuration before opening a port; the ZCL application controller clusters.
		start(context, new com.zalnoren.mbs.impl.services.zigbee.ti.Activator());
		start(context, new com.zalnoren.mbs.impl.services.zigbee.freescale.Activator());
		start(context, new com.zalnoren.mbs.impl.services.zigbee.telegesis.Activator());
		start(context, new com.zalnoren.mbs.impl.services.zigbee.ember.Activator());
		start(context, new com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.Activator());
		// Peripherals over ONVIF.
		start(context, new com.zalnoren.mbs.impl.services.peripheral.spi.onvif.Activator());
		// ONVIF cameras: the ONVIF core (OnvifFactory, OnvifDiscovery, the notifications servlet) and its HTTP transport.
		start(context, new com.zalnoren.mbs.impl.services.onvif.Activator());
		start(context, new com.zalnoren.mbs.impl.services.rmt.tr069.transport.HttpTransportFactory());
		// ONVIF cameras: the device-abstraction protocol adapter (HomeProtocolAdapter "ONVIF").
		start(context, new com.zalnoren.mbs.impl.services.onvif.da.hdm.adapter.Activator());
		// Bouncy Castle security provider.
		start(context, new com.zalnoren.mbs.impl.bc.BCActivator());
		// Crypt services: public key algorithms, ciphers, message digests, certificate factories.
		start(context, new com.zalnoren.mbs.impl.services.crypt.CryptActivator());
		// Serial port driver (javax.comm) for this operating system.
		start(context, new com.zalnoren.mbs.impl.services.comm.CommActivator());
		// Framework log redirection.
		start(context, new com.zalnoren.mbs.impl.framework.log.redirect.Activator());
		// Configuration tree admin (once the database service is there) and its resource manager.
		start(context, new com.zalnoren.mbs.impl.services.configtree.Activator());
		start(context, new com.zalnoren.mbs.impl.services.configtree.resman.Activator());
		// Deployment admin with the delivered components service, and its autoconf resource processor.
		start(context, new com.zalnoren.mbs.impl.services.deploymentadmin.DeploymentActivator());
		start(context, new com.zalnoren.mbs.impl.services.deploymentadmin.config.ActivatorConfigProcessor());
		// Configuration tree commands and web console page.
		start(context, new com.zalnoren.mbs.impl.services.configtree.commands.Activator());
		start(context, new com.zalnoren.mbs.impl.services.configtree.webconsole.Activator());
		// ZigBee HA/LL items provider (device classes for the HDM adapter), console commands and HDM
		// adapter (after the configuration tree: the items provider's key configurable needs it);
		// commands and adapter wait for the ZCL metadata service (446, a component).
		start(context, new com.zalnoren.mbs.impl.services.zigbee.da.items.provider.Activator());
		start(context, new com.zalnoren.mbs.impl.services.zigbee.commands.Activator());
		start(context, new com.zalnoren.mbs.impl.services.zigbee.hdm.adapter.Activator());
		// The console on the program's standard input.
		start(context, new com.zalnoren.mbs.impl.services.core.console.ConsoleActivator());
		// Web console pages.
		start(context, new com.zalnoren.mbs.impl.services.fim.webconsole.Activator());
		start(context, new com.zalnoren.mbs.impl.services.notification.webconsole.Activator());
		// Peripherals: commands, inventory, OS, property loader, remote, installers, web console page.
		start(context, new com.zalnoren.mbs.impl.services.peripheral.Activator());
		start(context, new com.zalnoren.mbs.impl.services.peripheral.commands.Activator());
		start(context, new com.zalnoren.mbs.impl.services.peripheral.inventory.Activator());
		start(context, new com.zalnoren.mbs.impl.services.peripheral.os.Activator());
		start(context, new com.zalnoren.mbs.impl.services.peripheral.proploader.Activator());
		start(context, new com.zalnoren.mbs.impl.services.peripheral.remote.Activator());
		start(context, new com.zalnoren.mbs.impl.services.peripheral.spi.installer.noagent.Activator());
		start(context, new com.zalnoren.mbs.impl.services.peripheral.spi.specific.Activator());
		start(context, new com.zalnoren.mbs.impl.services.peripheral.spi.upnp.Activator());
		start(context, new com.zalnoren.mbs.impl.services.peripheral.spi.usb.Activator());
		start(context, new com.zalnoren.mbs.impl.services.peripheral.webconsole.Activator());
		// Policy admin (functions, identities, policies), its identity providers (user admin, conditions),
		// the policy HTTP context, console commands, web console page and inventory printer.
		start(context, new com.zalnoren.mbs.impl.services.policyadmin.Activator());
		start(context, new com.zalnoren.mbs.impl.services.policyadmin.identity.useradmin.Activator());
		start(context, new com.zalnoren.mbs.impl.services.policyadmin.identity.condition.Activator());
		start(context, new com.zalnoren.mbs.impl.services.policyadmin.http.context.Activator());
		start(context, new com.zalnoren.mbs.impl.services.policyadmin.commands.Activator());
		start(context, new com.zalnoren.mbs.impl.services.policy.webconsole.Activator());
		start(context, new com.zalnoren.mbs.impl.services.policyadmin.inventory.Activator());
		// JSON-RPC: the policy-checking invoker of remote calls, and remote events (subscribe/poll over JSON-RPC).
		start(context, new com.zalnoren.mbs.impl.services.remote.json.invoker.policy.Activator());
		start(context, new com.zalnoren.mbs.impl.services.remote.json.JsonRpcServlet());
		start(context, new com.zalnoren.mbs.impl.services.jsonrpc.event.Activator());
		// The stand-in KNX bus's data link first (turned on by its configuration in conf/cm/common), as the stack takes the first link.
		start(context, new standin.knx.Activator());
		// KNX: the FT1.2 serial data link factory (one link a factory configuration) and the KNX HDM adapter.
		start(context, new com.zalnoren.mbs.impl.services.knx.datalink.ft12.Activator());
		start(context, new com.zalnoren.mbs.impl.services.knx.hdmadapter.Activator());
		// Philips Hue: the driver (its start waits until the configuration admin gives it its
		// configuration) and its console commands.
		start(context, new com.zalnoren.mbs.impl.services.philipshue.HueDriverActivator());
		start(context, new com.zalnoren.mbs.impl.services.philipshue.pluggable.commands.HuePluggableCommandsActivator());
		// Philips Hue HDM adapter: registers the protocol adapter once the bridge manager is there.
		start(context, new com.zalnoren.mbs.impl.services.philipshue.adapter.AdapterActivator());
		// Web console page: log files download.
		start(context, new com.zalnoren.mbs.impl.services.osgi.web.console.logdnl.Activator());
		// Remote management: CA handler.
		start(context, new com.zalnoren.mbs.impl.services.remote.cahandler.Activator());
		// Resource provider commands.
		start(context, new com.zalnoren.mbs.impl.services.util.commands.Activator());
		// Simple login over the user admin.
		start(context, new com.zalnoren.mbs.impl.services.util.simplelogin.Activator());
		// Web console pages: benchmark, printer commands, CPA, OS files, top.
		start(context, new com.zalnoren.mbs.impl.web.console.benchmark.Activator());
		start(context, new com.zalnoren.mbs.impl.web.console.commands.printer.Activator());
		start(context, new com.zalnoren.mbs.impl.web.console.cpa.Activator());
		start(context, new com.zalnoren.mbs.impl.web.console.osfiles.Activator());
		start(context, new com.zalnoren.mbs.impl.web.console.top.Activator());
		// Backup admin: backs up and restores the data of the BackupProvider services (before its page
		// and remote handler).
		start(context, new com.zalnoren.mbs.impl.services.backup.Activator());
		// Web console page: backup and restore.
		start(context, new com.zalnoren.mbs.impl.services.core.web.console.backup.Activator());
		// Web console page: shell; the web console's security providers (simple login over the
		// HTTP service) and the web resources (288_mbs).
		start(context, new com.zalnoren.mbs.impl.web.console.shell.Activator());
		start(context, new com.zalnoren.mbs.impl.services.web.console.auth.pass.Activator());
		start(context, new com.zalnoren.mbs.impl.web.console.auth.pass.Activator());
		start(context, new com.zalnoren.mbs.impl.web.common.Activator());
		// WebSockets: the server (protocol handler on the HTTP service, standalone servers by
		// configuration, the WebSocketsServerInfo service) and its console commands (group ws).
		start(context, new com.zalnoren.mbs.impl.services.websockets.osgi.WebSocketsActivator());
		start(context, new com.zalnoren.mbs.impl.services.websockets.commands.osgi.CommandsActivator());
		// UPnP: control point and export of UPnPDevice services, bound to upnp.bind.address.
		start(context, new com.zalnoren.mbs.impl.services.upnp.UPnPActivator());
		// USB: the USBAdmin service over libusb (without the native library the root hub stays empty).
		start(context, new com.zalnoren.mbs.impl.services.usb.Activator());
		// Device manager (OSGi device access): attaches drivers to devices; console commands (group dm).
		start(context, new com.zalnoren.mbs.impl.services.device.DeviceManagerActivator());
		// Device access: the home device manager and device core (340; it starts its xml mapping
		// configuration and provider fragments 341 and 344 itself, once the database, thread pool,
		// timer and functional item helper services are there), the device configuration (342), the
		// HDM utilities (283: metadata, class loading, conversion, async DCO, persistent adapters;
		// 275: async and zone utilities) and the device management REST resources (343).
		start(context, new com.zalnoren.mbs.impl.services.da.def.ActivatorDef());
		start(context, new com.zalnoren.mbs.impl.services.da.config.Activator());
		start(context, new com.zalnoren.mbs.impl.services.hdm.util.Activator());
		start(context, new com.zalnoren.mbs.impl.services.da.hdm.util.Activator());
		start(context, new com.zalnoren.mbs.impl.services.da.rest.dm.DeviceManagementActivator());
		// Remote management agent: the TCP transport (connection factory of scheme "tcp"; bindings on
		// mprm.tcp.bind.address, 127.0.0.1 by default).
		start(context, new com.zalnoren.mprm.net.impl.tcp.fw.FwTcpActivator());
		// Remote management agent: the system agent's control units (processes, storages, system info).
		start(context, new com.zalnoren.mprm.gateway.impl.systemagent.system.SystemAgentActivator());
		// Remote management agent: the functional items as control units (once the functional item
		// helper is there; grouping configurations under the factory PID mprm.osgi.fi.fpid), and the
		// log export agent (answers over the communication service once one is there).
		start(context, new com.zalnoren.mprm.gateway.impl.fim.cu.agent.Activator());
		start(context, new com.zalnoren.mprm.gateway.impl.logexagent.LogExAgent());
		// Test console: the commands of group tee, registered while a test execution manager is there.
		start(context, new com.zalnoren.tee.console.impl.Activator());
		// Test execution: the OSGi proxy library (loads a test content bundle).
		start(context, new com.zalnoren.tee.execution.osgi.proxy.OsgiLibraryImpl());
		// Test execution: the manager (group tee's service) runs the program's test suites in process.
		start(context, new com.zalnoren.tee.execution.manager.impl.TeeManagerImpl());
		// Appliances admin: the appliance control units (device.type=ehs) with their home bus details.
		start(context, new com.branemex.xgw2000.impl.gateway.appdetails.XGWAppliancesAdminActivator());
		// REST: the JAX-RS publisher serves the services marked with @Path or @Provider through the
		// HTTP service. Its start starts the bundle that holds the JAX-RS API (this one) unless that
		// is active, so it starts once this bundle is active.
		context.addBundleListener(new org.osgi.framework.SynchronousBundleListener() {
			// A synchronous listener is called in the thread that changes the bundle's state,
			// before that change returns.
			@Override
			public void bundleChanged(final org.osgi.framework.BundleEvent event) {
				// This bundle's STARTED event comes only after this start method has returned
				// normally, so the publisher starts after every part here, those below the
				// listener included.
				if (event.getBundle() == context.getBundle() && event.getType() == org.osgi.framework.BundleEvent.STARTED) {
					// Removed first, so the listener acts once even if what follows throws.
					context.removeBundleListener(this);
					try {
						// Started through start(...), so it joins the activators and, being last,
						// is stopped first.
						start(context, new com.eclipsesource.jaxrs.publisher.internal.Activator());
						// The program's start has finished: the framework takes the platform state to 100.
						((com.zalnoren.mbs.framework.PlatformStateImpl) context.getService(context.getServiceReference(
								com.zalnoren.mbs.services.platform.PlatformState.class))).started();
					} catch (final Exception e) {
						// The framework catches exceptions thrown by listeners and reports them as
						// framework error events; the bundle stays started.
						throw new IllegalStateException(e);
					}
				}
			}
		});
		// REST: default exception mapper and paging service, Jackson JSON provider, invoker policy
		// filter, the M2M root resource, remote events by long polling.
		start(context, new com.zalnoren.mbs.impl.services.rest.Activator());
		// These REST parts start within this method, before the publisher that the listener starts
		// later.
		start(context, new com.zalnoren.mbs.impl.services.rest.provider.jackson.Activator());
		start(context, new com.zalnoren.mbs.impl.services.rest.invoker.policy.Activator());
		start(context, new com.zalnoren.mbs.impl.services.rest.m2m.Activator());
		start(context, new com.zalnoren.mbs.impl.services.rest.events.pull.Activator());
		// Remote management handlers: backup, DMT, platform state, resource provider, user admin.
		start(context, new com.zalnoren.mbs.impl.services.remote.backup.Activator());
		start(context, new com.zalnoren.mbs.impl.services.remote.dmt.Activator());
		start(context, new com.zalnoren.mbs.impl.services.remote.pshandler.Activator());
		start(context, new com.zalnoren.mbs.impl.services.remote.rphandler.Activator());
		start(context, new com.zalnoren.mbs.impl.services.remote.useradmin.Activator());
		// Notifications: the notification admin, its console commands (group from the commands), its
		// remote handler (NAdmin).
		start(context, new com.zalnoren.mbs.impl.services.notification.Activator());
		start(context, new com.zalnoren.mbs.impl.services.notification.commands.Activator());
		start(context, new com.zalnoren.mbs.impl.services.notification.remote.Activator());
		// Automation engine: rule manager and its console commands (group atm).
		start(context, new com.zalnoren.mbs.impl.automation.Activator());
		// Functional items: the unit and quantity type factories, item and group management over REST.
		start(context, new com.zalnoren.mbs.impl.services.units.fim.Activator());
		start(context, new com.zalnoren.mbs.impl.services.fim.rest.ItemManagementActivator());
		// Colour preset items, Netatmo and scripting console commands (once their services come).
		start(context, new com.welvera.items.impl.Activator());
		start(context, new com.zalnoren.mbs.impl.services.netatmo.pluggable.commands.Activator());
		// Netatmo driver: registers NetatmoConnect once its configuration (the web API's address) is there.
		start(context, new com.zalnoren.mbs.impl.services.netatmo.driver.core.Activator());
		// Netatmo HDM adapter: registers the protocol adapter once NetatmoConnect is there.
		start(context, new com.zalnoren.mbs.impl.services.netatmo.adapter.Activator());
		// Script engine manager (OSGiScriptEngineManager, once event admin, framework access and the
		// FIM helper are there) before the scripting console commands that track it.
		start(context, new com.zalnoren.mbs.impl.services.scripting.core.Activator());
		start(context, new com.zalnoren.mbs.impl.services.scripting.commands.Activator());
		// Sonos: the manager (UPnP device tracker) and its console commands (group sonos).
		start(context, new com.zalnoren.mbs.impl.services.sonos.Activator());
		// Sonos HDM adapter: tracks the timer, thread pool manager and Sonos manager.
		start(context, new com.zalnoren.mbs.impl.services.sonos.adapter.AdapterActivator());
		// Automation web-console page, registered while an AutomationAdmin service exists.
		start(context, new com.zalnoren.mbs.impl.services.automation.webconsole.Activator());
		// Javax WebSockets: the dispatcher servlet factory that the Jetty servers take (it publishes the
		// endpoint registry), the registry's console commands, and the policy admin's servlet context
		// helper for the events endpoints.
		start(context, new com.zalnoren.mbs.impl.websockets.javax.Activator());
		start(context, new com.zalnoren.mbs.websockets.javax.commands.Activator());
		start(context, new com.zalnoren.mbs.impl.websockets.events.endpoint.Activator());
		// Remote events pushed over websockets: JSON-RPC events, REST events, the remote event push
		// handler and the REST push of remote events.
		start(context, new com.zalnoren.mbs.impl.services.jsonrpc.event.push.endpoint.Activator());
		start(context, new com.zalnoren.mbs.impl.services.rest.events.push.endpoint.Activator());
		start(context, new com.zalnoren.mbs.impl.services.remote.event.push.Activator());
		start(context, new com.zalnoren.mbs.impl.services.rest.re.push.Activator());
		// Kit manager: the KitManagerService and its console commands (group kitman).
		start(context, new com.zalnoren.mbs.impl.services.kitmanager.ManagerActivator());
		// Cameras: the API's thread pool and measurements hook, the cameras manager (rtsp URL handler,
		// control servlet /camerasManager, backup provider), the drivers (Axis, generic, Mobotix, ONVIF,
		// Panasonic), the recorder, the device-abstraction adapter and the console commands (group
		// cameras). The RTSP proxy (330) is not started: it listens on all interfaces.
		start(context, new com.zalnoren.mbs.services.cameras.activator.Activator());
		start(context, new com.zalnoren.mbs.impl.services.cameras.Activator());
		start(context, new com.zalnoren.mbs.impl.services.cameras.axis.Activator());
		start(context, new com.zalnoren.mbs.impl.services.cameras.generic.Activator());
		start(context, new com.zalnoren.mbs.impl.services.cameras.mobotix.Activator());
		start(context, new com.zalnoren.mbs.impl.services.cameras.onvif.Activator());
		start(context, new com.zalnoren.mbs.impl.services.cameras.panasonic.PanasonicDriverActivator());
		start(context, new com.zalnoren.mbs.impl.services.cameras.recorder.Activator());
		start(context, new com.zalnoren.mbs.impl.services.cameras.da.items.osgi.Activator());
		start(context, new com.zalnoren.mbs.impl.services.cameras.hdmadapter.Activator());
		start(context, new com.zalnoren.mbs.impl.services.cameras.commands.CamerasCommandsActivator());
		// Mail: the SMTP and POP3 connection services (IConnectionService, ConnectionType SMTP / POP3).
		start(context, new com.zalnoren.mbs.impl.services.mailclient.POP3SMTPActivator());
		// Mail client (290): the MailClientFactory service, on the SMTP and POP3 connection services.
		start(context, new com.zalnoren.mbs.impl.services.mailclient.MailClientActivator());
		// Media (286): the players declared by the bundle's MMedia-Players header, as MediaPlugin services.
		start(context, new com.zalnoren.mbs.services.media.util.activator.MediaActivator());
		// Network: the network manager, the generic adapter provider (its scripts run only when
		// turned on by property), the configurator and the console commands.
		start(context, new com.zalnoren.mbs.impl.services.network.manager.ManagerActivator());
		start(context, new com.zalnoren.mbs.impl.services.network.generic.GenericActivator());
		start(context, new com.zalnoren.mbs.impl.services.network.configurator.Activator());
		start(context, new com.zalnoren.mbs.impl.services.network.commands.Activator());
		// KNX data link console commands.
		start(context, new com.zalnoren.mbs.impl.services.knx.datalink.commands.Activator());
		// KNX bridge (177_impl): links KNX group telegrams to functional items once the KNX data link is there.
		start(context, new com.welvera.knxbridge.impl.Activator());
		// Registry browser of the web GUI components (servlet /regbrowser on the HTTP service, once a
		// WComponentsRegistry service is there to browse) and the control units web console page
		// (registered while a ControlUnitAdmin and the MetaDataManager are there).
		start(context, new com.zalnoren.mbs.impl.services.wgui.regbrowser.RegActivator());
		start(context, new com.zalnoren.mbs.impl.web.console.cu.Activator());
		// The technician console page (023), once its config manager component is declared.
		start(context, new com.ge.dspmicro.webconsole.techconsole.Activator());
		// Security admin (018_admin): the security utils and SSL context factory service over the default
		// keystore (com.ge.dspmicro.securityadmin.keystore.*), then the SAML signer service.
		start(context, new com.ge.dspmicro.security.admin.impl.Activator());
		// The H2 database engine (embedded; its classes are for Java 11, so it is loaded by name):
		// registers its JDBC DataSourceFactory (osgi.jdbc.driver.class=org.h2.Driver) for store and forward (019).
		start(context, (BundleActivator) Class.forName("org.h2.util.DbDriverActivator").newInstance());
		// UMF core (029): marks the UMF code as running inside OSGi.
		start(context, new com.ge.dspnet.umf.core.impl.Activator());
	}

	/**
	 * The activator is listed only after its start returns normally, so stop never reaches one
	 * whose start threw. The bundle listener calls this too, after this method has returned.
	 */
	private void start(final BundleContext context, final BundleActivator activator) throws Exception {
		activator.start(context);
		activators.add(activator);
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		// Stops in reverse start order; a failing stop is swallowed so the rest still get stopped.
		for (int i = activators.size() - 1; i >= 0; i--) {
			try {
				activators.get(i).stop(context);
			} catch (final Throwable t) {
				// Do nothing
			}
		}
		// Cleared so that a later start of this instance begins with an empty list and a second
		// stop stops nothing again.
		activators.clear();
	}
}
