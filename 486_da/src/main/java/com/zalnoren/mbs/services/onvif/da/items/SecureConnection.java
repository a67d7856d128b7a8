package com.zalnoren.mbs.services.onvif.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.security.cert.Certificate;
import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Secure Connection item define an interface capable to show certificates
 * and to both trust and distrust them so as ONVIF devices (cameras) could be
 * connected in a secure manner.
 */
@Item
@Name("SecureConnection")
@Version("1.0.0")
@Description("Provides a way to manage the SSL certificates of ONVIF devices (cameras) in the network.")
@ProviderType
public interface SecureConnection extends FunctionalItem {
	/**
	 * Each entry is one certificate encoded as a Base64 string, in the same order as
	 * getCertificates.
	 */
	@Property
	@Description("List of the certificates of the device own HTTPS server (encoded as Base64 string).")
	public final static String PROPERTY_ENCODED_CERTIFICATES = "encodedCertificates";

	@Property
	@Description("Indicates if the HTTPS certificates are valid and trusted.")
	public final static String PROPERTY_TRUSTED = "trusted";

	/**
	 * Stays set until rejectUntrusted is called, whatever the value of trusted.
	 */
	@Property
	@Description("Specifies if the user has marked the HTTPS connection to the ONVIF device to be accepted even if it is not trusted. See operation 'acceptUntrusted'.")
	public final static String PROPERTY_ACCEPTED = "accepted";

	/**
	 * Has no Getter annotation, so it is not exposed as the encodedCertificates property;
	 * getEncodedCertificates is bound to it by its name instead.
	 */
	public List<Certificate> getCertificates();

	public List<String> getEncodedCertificates();

	@Getter(PROPERTY_TRUSTED)
	public boolean isTrusted();
	
	@Getter(PROPERTY_ACCEPTED)
	public boolean isAccepted();

	/**
	 * The operation name must match the method name acceptUntrusted.
	 */
	public static final String OPERATION_ACCEPT_UNTRUSTED = "acceptUntrusted";
	@Operation
	@Description("Allows the user to mark the HTTPS connection to the ONVIF device to be accepted even if it is not trusted.")
	public void acceptUntrusted();

	/**
	 * Reverses a previous acceptUntrusted.
	 */
	public static final String OPERATION_REJECT_UNTRUSTED = "rejectUntrusted";
	@Operation
	@Description("Allows the user to mark the HTTPS connection to the ONVIF device to be rejected, after it was marked as accepted before.")
	public void rejectUntrusted();

}
