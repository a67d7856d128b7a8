/*
 * An OSGi component, declared with Felix SCR annotations, that serves the "secureconn" console
 * command group. executeCommand maps a command name to a private handler, and each handler calls
 * the shared HttpsAdmin reference and writes plain-text results to the caller's PrintStream.
 * getCommandsInfo advertises the same four names. The httpsAdmin field is set and cleared through
 * the bind and unbind methods.
 */
package com.hg.osgi.fwk.command.impl.secureconnection;

import com.hg.osgi.fwk.services.secureconnection.CertificateData;
import com.hg.osgi.fwk.services.secureconnection.HttpsAdmin;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Pluggable command class to execute commands related to Https management and certificate service.
 */

@Component(immediate=true)
@Service
public class SecureConnectionCommands implements PluggableCommands {

	private static final String GROUP_NAME = "secureconn";
	private static final String GROUP_HELP = "Commands used to interact with https/certificate service.";

	private static final String ENABLE_HTTPS_COMMAND = "httpsstate";
	private static final String ENABLE_HTTPS_DESCR = "Set the https server state 1 to enable, 0 to disable. To get the current value do not set parameter.";
	private static final String CERT_INFO_COMMAND = "certinfo";
	private static final String CERT_INFO_DESCR = "Returns the data of the current installed certificate.";
	private static final String PUBLIC_KEY_COMMAND = "pk";
	private static final String PUBLIC_KEY_DESCR = "Returns the public key of the current installed certificate.";
	private static final String RESET_COMMAND = "reset";
	private static final String RESET_DESCR = "Stop the https service and remove the certificate.";

	private static final String ENABLE_PARAM = "1";
	private static final String DISABLE_PARAM = "0";

	/**
	 * Shared by every handler; it holds whatever the bind method last stored.
	 */
	@Reference
	HttpsAdmin httpsAdmin;

	@Override
	public String getGroupName() {
		return GROUP_NAME;
	}

	@Override
	public String getGroupHelpMessage() {
		return GROUP_HELP;
	}

	@Override
	public void executeCommand(String command, String[] params,
			PrintStream writer) {
		// Names not matched by a case fall to default and print nothing. Each case label must
		// equal a name advertised in getCommandsInfo.
		switch (command) {
		case ENABLE_HTTPS_COMMAND:
			setHttpsSate(params, writer);
			break;
		case CERT_INFO_COMMAND:
			getCertInfo(writer);
			break;
		case PUBLIC_KEY_COMMAND:
			getPK(writer);
			break;
		case RESET_COMMAND:
			reset(writer);
			break;
		default:
			break;
		}
	}

	private void reset(PrintStream writer) {
		httpsAdmin.reset();
		writer.println("The https configuration has been resetted.");		
	}

	private void getPK(PrintStream writer) {
		// Printed before the export call, so the user sees it while the key is being produced.
		writer.println("Public key extraction, can take several seconds...");
		writer.println(httpsAdmin.exportPublicKey());
	}

	private void getCertInfo(PrintStream writer) {
		// Prints eight labelled lines in a fixed order, each value joined through string
		// concatenation.
		CertificateData certData = httpsAdmin.getCertificateData();
		writer.println("common name: "+certData.getCommonName());
		writer.println("organization: "+certData.getOrganization());
		writer.println("organization unit: "+certData.getOrganizationUnit());
		writer.println("serial number: "+certData.getSerialNumber());
		writer.println("fingerprint SHA1: "+certData.getFingerprintSHA1());
		writer.println("fingerprint SHA256: "+certData.getFingerprintSHA256());
		writer.println("start date: "+certData.getValidityStart());
		writer.println("end date: "+certData.getValidityStop());
	}

	@Override
	public CommandInfo[] getCommandsInfo() {
		List<CommandInfo> cmds = new ArrayList<CommandInfo>();
		// The "0" and "1" entries advertise the only arguments that setHttpsSate acts on; the
		// other three commands take none.
		cmds.add(new CommandInfo(new String[] { (ENABLE_HTTPS_COMMAND) },
				ENABLE_HTTPS_DESCR, new String[] { "0", "1" }));
		cmds.add(new CommandInfo(new String[] { (CERT_INFO_COMMAND) },
				CERT_INFO_DESCR, null));
		cmds.add(new CommandInfo(new String[] { (PUBLIC_KEY_COMMAND) },
				PUBLIC_KEY_DESCR, null));
		cmds.add(new CommandInfo(new String[] { (RESET_COMMAND) },
				RESET_DESCR, null));
		// Passing a zero-length array lets toArray allocate a correctly sized CommandInfo array.
		return cmds.toArray(new CommandInfo[0]);
	}

	private void setHttpsSate(String[] params, PrintStream writer) {
		// Only exactly one argument changes state. For example, {"1"} enables and {"0"} disables,
		// while {}, {"2"} or {"1","0"} only report the current state.
		if ((params.length == 1) && params[0].equals(ENABLE_PARAM)) {
			writer.println("Activation of the https service, this action can take more than 10s.");
			httpsAdmin.setHttpsServiceState(true);
			writer.println("Https service enabled.");
		} else if ((params.length == 1) && params[0].equals(DISABLE_PARAM)) {
			httpsAdmin.setHttpsServiceState(false);
			writer.println("Https service disabled.");
		} else {
			// format adds no line end, so the following println ends the line. For example, the
			// output is "Https service current state: true.".
			writer.format("Https service current state: %s.",
					httpsAdmin.isHttpsServiceEnabled());
			writer.println();
		}
	}

	protected void  bindHttpsAdmin(
			HttpsAdmin httpsAdmin) {
		this.httpsAdmin = httpsAdmin;
	}

	protected void unbindHttpsAdmin(
			HttpsAdmin admin) {
		// Compares by identity, so unbinding an older instance after a newer one was bound leaves
		// the newer one in place.
		if (httpsAdmin == admin){
			httpsAdmin = null;
		}
	}
}
