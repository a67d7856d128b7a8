package com.hg.osgi.fwk.services.secureconnection.impl.process;

import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;

/**
 * Process callback class used to handle the generated console output from the keytool command (getPublicKey()),
 * in the most appropriate way.
 *
 */
public class PublicKeyProcessCallback implements ProcessCallbackProcessor<String>{
	
	private StringBuilder stringBuilder;
	
	
	/**
	 * A new instance is needed per call, because output builds up and is never cleared.
	 */
	public PublicKeyProcessCallback () {
		stringBuilder = new StringBuilder();
	}
	
	public void onClose(MonitoredProcess process) {	
	}

	public void onCloseHang(MonitoredProcess process) {
	}

	public void onOutLine(String line, TerminalMonitoredProcess process) {
		stringBuilder.append(line);
		// Each line gets the platform separator, so the PEM text uses the local line ending and
		// ends with a separator.
		stringBuilder.append(System.getProperty ("line.separator"));
	}

	public void onErrLine(String line, TerminalMonitoredProcess process) {
	}

	/**
	 * Gets the generated public key from the process output line.
	 * 
	 * @return The generated public key from the process output line.
	 */
	@Override
	public String getResult() {
		return stringBuilder.toString();
	}

}
