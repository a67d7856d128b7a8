package com.hg.osgi.fwk.services.topology;

/**
 * Service that empties the topology before another installation opens and reloads it once it is
 * open.
 */
public interface TopologyInstallationSwitcher {
}
