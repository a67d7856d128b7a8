/*
 * Stand-in KNX bus: the factory of its data link (one link a configuration of the factory standin.knx.bus.fpid,
 * shipped in conf/cm/common), started before the FT1.2 links so that the KNX stack takes it first.
 */
package standin.knx;

import com.zalnoren.mbs.services.knx.layerData.AbstractDataLink;
import com.zalnoren.mbs.services.knx.layerData.AbstractDataLinkActivator;

import java.util.Dictionary;

public class Activator extends AbstractDataLinkActivator {

	public String getName() {
		return "Stand-in KNX bus";
	}

	protected String getFactoryPid() {
		return "standin.knx.bus.fpid";
	}

	protected AbstractDataLink createDataLink(Dictionary props) {
		return new KnxBus(props);
	}
}
