@Version("1.1.2")
package com.zalnoren.mbs.services.things.agent.items.osgi.cm;

import org.osgi.annotation.versioning.Version;
