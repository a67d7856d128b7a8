/*
 * Publishes the bundle's crypto implementations as OSGi services: three public-key algorithms,
 * four ciphers, three message digests and two certificate factories. Each is registered under its
 * service interface's class name with one property naming its variant. The ServiceRegistration
 * handles are kept in fields so stop can unregister them, in reverse order. The interface classes
 * are resolved by name on first use and cached in static fields shared by all registrations.
 */
package com.zalnoren.mbs.impl.services.crypt;

import com.zalnoren.mbs.impl.services.crypt.cert.WTLSCertificate;
import com.zalnoren.mbs.impl.services.crypt.cert.X509Certificate;
import com.zalnoren.mbs.impl.services.crypt.ciphers.DES;
import com.zalnoren.mbs.impl.services.crypt.ciphers.RC4;
import com.zalnoren.mbs.impl.services.crypt.ciphers.RC5;
import com.zalnoren.mbs.impl.services.crypt.ciphers.TDES;
import com.zalnoren.mbs.impl.services.crypt.dh.DH;
import com.zalnoren.mbs.impl.services.crypt.digest.MD2;
import com.zalnoren.mbs.impl.services.crypt.digest.MD5;
import com.zalnoren.mbs.impl.services.crypt.digest.MDigest;
import com.zalnoren.mbs.impl.services.crypt.digest.SHA1;
import com.zalnoren.mbs.impl.services.crypt.dsa.DSA;
import com.zalnoren.mbs.impl.services.crypt.rsa.RSA;
import com.zalnoren.mbs.services.crypt.CertificateFactory;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;

public class CryptActivator implements BundleActivator {
	
	/**
	 * Each handle is set only in start; stop assumes all twelve are present.
	 */
	private ServiceRegistration dh;
	private ServiceRegistration rsa;
	private ServiceRegistration dsa;
	private ServiceRegistration des;
	private ServiceRegistration tdes;
	private ServiceRegistration rc4;
	private ServiceRegistration rc5;
	private ServiceRegistration md5;
	private ServiceRegistration md2;
	private ServiceRegistration sha1;
	private ServiceRegistration x509CertFact;
	private ServiceRegistration wtlsCertFact;
	

	/**
	 * Called from the framework.
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws BundleException {
		try {
			// A new table with capacity 1 and load factor 1 is built for each registration,
			// because each one carries exactly one property with its own value.
			Hashtable h = new Hashtable(1, 1);
			// Clients can filter on PublicKeyAlgorithm to choose DH, RSA or DSA among services of
			// the same interface.
			h.put("PublicKeyAlgorithm", "DH");
			// The conditional resolves the interface class once, stores it in pkAlgorithmClass,
			// and lets later registrations reuse it. Only its name is passed to the framework.
			dh = context.registerService(
					(pkAlgorithmClass != null ? pkAlgorithmClass
							: (pkAlgorithmClass = classForName("com.zalnoren.mbs.services.crypt.PKAlgorithm")))
							.getName(), new DH(), h);
			h = new Hashtable(1, 1);
			h.put("PublicKeyAlgorithm", "RSA");
			rsa = context.registerService(
					(pkAlgorithmClass != null ? pkAlgorithmClass
							: (pkAlgorithmClass = classForName("com.zalnoren.mbs.services.crypt.PKAlgorithm")))
							.getName(), new RSA(), h);
			h = new Hashtable(1, 1);
			h.put("PublicKeyAlgorithm", "DSA");
			dsa = context.registerService(
					(pkAlgorithmClass != null ? pkAlgorithmClass
							: (pkAlgorithmClass = classForName("com.zalnoren.mbs.services.crypt.PKAlgorithm")))
							.getName(), new DSA(), h);

			// Ciphers share the Cipher interface and differ only by the CipherType property.
			h = new Hashtable(1, 1);
			h.put("CipherType", "DES");
			des = context.registerService(
					(cipherClass != null ? cipherClass : (cipherClass = classForName("com.zalnoren.mbs.services.crypt.Cipher")))
					.getName(), new DES(), h);
			h = new Hashtable(1, 1);
			h.put("CipherType", "TDES");
			tdes = context.registerService(
					(cipherClass != null ? cipherClass : (cipherClass = classForName("com.zalnoren.mbs.services.crypt.Cipher")))
					.getName(), new TDES(), h);
			h = new Hashtable(1, 1);
			h.put("CipherType", "RC4");
			rc4 = context.registerService(
					(cipherClass != null ? cipherClass : (cipherClass = classForName("com.zalnoren.mbs.services.crypt.Cipher")))
					.getName(), new RC4(), h);
			h = new Hashtable(1, 1);
			h.put("CipherType", "RC5");
			rc5 = context.registerService(
					(cipherClass != null ? cipherClass : (cipherClass = classForName("com.zalnoren.mbs.services.crypt.Cipher")))
					.getName(), new RC5(), h);

			// Each digest instance is wrapped in a new MDigest, and that wrapper is the object
			// registered under the MessageDigest interface.
			h = new Hashtable(1, 1);
			h.put("MessageDigestType", "MD5");
			md5 = context.registerService(
					(messageDigestClass != null ? messageDigestClass
							: (messageDigestClass = classForName("com.zalnoren.mbs.services.crypt.MessageDigest")))
							.getName(), new MDigest(new MD5()), h);
			h = new Hashtable(1, 1);
			h.put("MessageDigestType", "MD2");
			md2 = context.registerService(
					(messageDigestClass != null ? messageDigestClass
							: (messageDigestClass = classForName("com.zalnoren.mbs.services.crypt.MessageDigest")))
							.getName(), new MDigest(new MD2()), h);
			h = new Hashtable(1, 1);
			h.put("MessageDigestType", "SHA1");
			sha1 = context.registerService(
					(messageDigestClass != null ? messageDigestClass
							: (messageDigestClass = classForName("com.zalnoren.mbs.services.crypt.MessageDigest")))
							.getName(), new MDigest(new SHA1()), h);

			// One CertificateFactory is built per certificate type, each given an X509 or WTLS
			// certificate instance and told apart by CertificateType.
			h = new Hashtable(1, 1);
			h.put("CertificateType", "X509");
			x509CertFact = context.registerService(
					(certificateFactoryClass != null ? certificateFactoryClass
							: (certificateFactoryClass =
								classForName("com.zalnoren.mbs.services.crypt.CertificateFactory")))
								.getName(),
					new CertificateFactory(new X509Certificate()), h);
			h = new Hashtable(1, 1);
			h.put("CertificateType", "WTLS");
			wtlsCertFact = context.registerService(
					(certificateFactoryClass != null ? certificateFactoryClass
							: (certificateFactoryClass =
								classForName("com.zalnoren.mbs.services.crypt.CertificateFactory")))
								.getName(),
					new CertificateFactory(new WTLSCertificate()), h);
		} catch (Throwable e) {
			// Catching Throwable also covers the NoClassDefFoundError from classForName. The cause
			// is kept in the BundleException.
			throw new BundleException("Failure in start method", e);
		}
	}

	/**
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) {
		// Unregisters in exactly the reverse of the order start registered them.
		wtlsCertFact.unregister();
		x509CertFact.unregister();
		sha1.unregister();
		md2.unregister();
		md5.unregister();
		rc5.unregister();
		rc4.unregister();
		tdes.unregister();
		des.unregister();
		dsa.unregister();
		rsa.unregister();
		dh.unregister();
	}
	
	// lazily resolved service interface classes
	static Class pkAlgorithmClass;
	/**
	 * Null until the first registration of that kind resolves it; afterwards every registration
	 * reuses the cached class.
	 */
	static Class cipherClass;
	static Class messageDigestClass;
	static Class certificateFactoryClass;
	
	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
	 * same message. This lets the lookup sit inside the registration expressions, where start's
	 * Throwable handler catches it.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
