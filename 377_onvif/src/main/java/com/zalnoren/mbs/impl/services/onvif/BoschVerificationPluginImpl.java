/*
 * Checks a device against the first HTTPS certificate that the connection service returns. It runs
 * only for devices whose manufacturer equals the vendor string. The serial number is read from the
 * certificate's subject DN and compared with the device's own serial number. A missing or
 * mismatched serial number raises an IOException, while a null or empty certificate list passes
 * unchecked.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.services.onvif.ConnectionService;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.VerificationPlugin;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import org.osgi.service.component.annotations.Component;

@Component(service=VerificationPlugin.class)
public class BoschVerificationPluginImpl implements VerificationPlugin {

	static final String PREFIX = "SERIALNUMBER=";
	
	private static final String VENDOR = "Bosch";
	
	@Override
	public void verify(OnvifDevice device, ConnectionService connService) throws IOException {
		
		// The match is exact and case-sensitive, so devices of any other maker return at once.
		if (!device.getManufacturer().equals(VENDOR)) {
			return;
		}
		
		Log.debug("Verify serial number in the HTTPS certificate for device: {}", device);
		
		List<Certificate> certs = connService.getCertificates();
		if (certs != null && !certs.isEmpty()) {
			
			// we are not interested in the intermediate certificates
			X509Certificate cameraCertificate = (X509Certificate) certs.get(0);
			
			String dn = cameraCertificate.getSubjectDN().getName();
			
			int begin = dn.indexOf(PREFIX);
			if (begin == -1) {
				Log.error("Serial number is not found in the provided HTTPS certificate for device {}.", device.getID());
				throw new IOException("Serial number is not found in the provided HTTPS certificate.");
			}
			// The value starts right after the prefix, for example after "SERIALNUMBER=" in
			// "CN=cam, SERIALNUMBER=123 , O=x".
			begin += PREFIX.length();
			
			int end = dn.indexOf(',' , begin);
			// The value runs to the next comma, or to the end of the DN if none follows, so the
			// example yields "123 " and trimming leaves "123".
			String serNumber = end == -1 ? dn.substring(begin) : dn.substring(begin, end);
			serNumber = serNumber.trim();
			
			boolean matching = serNumber.equals(device.getSerialNumber());
			if (!matching) {
				Log.error("Serial number in the HTTPS certificate ({}) does not match for device {}", serNumber, device.getID());
				throw new IOException("Serial number in the HTTPS certificate does not match: " + serNumber, null);
			}
			Log.debug("Serial number in the HTTPS certificate ({}) matches for device {}", serNumber, device.getID());
		}
	}
}
