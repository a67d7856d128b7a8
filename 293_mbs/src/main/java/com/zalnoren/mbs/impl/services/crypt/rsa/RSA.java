/*
 * Performs RSA key creation, encryption and signing using padded blocks laid out as 0x00, a type
 * byte, padding, a 0x00 separator, then the data. createKeyPair draws random public exponents
 * until RSAParams can invert one modulo phi. encrypt pads with type 2 under the public exponent.
 * decrypt and verify raise to the opposite exponent, and decode strips the padding. sign uses type
 * 1 with the private exponent. For sign and verify, compressionType -1 uses the data as given, any
 * other value digests it first, and 0 also wraps the digest in a SEQUENCE of algorithm identifier
 * and OCTET STRING.
 */
package com.zalnoren.mbs.impl.services.crypt.rsa;

import com.zalnoren.mbs.crypt.asn.ASN;
import com.zalnoren.mbs.crypt.kpm.ASNKeyPairManager;
import com.zalnoren.mbs.impl.services.crypt.cert.ASNStructs;
import com.zalnoren.mbs.impl.services.crypt.cert.Printable;
import com.zalnoren.mbs.services.crypt.Auxil;
import com.zalnoren.mbs.services.crypt.CryptException;
import com.zalnoren.mbs.services.crypt.DigestOutputStream;
import com.zalnoren.mbs.services.crypt.KeyPair;
import com.zalnoren.mbs.services.crypt.KeyPairManager;
import com.zalnoren.mbs.services.crypt.PKAlgorithm;
import com.zalnoren.mbs.services.crypt.Params;
import com.zalnoren.mbs.services.crypt.PrivateKey;
import com.zalnoren.mbs.services.crypt.PublicKey;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class RSA implements PKAlgorithm {
	public Params createParams(int len) {
		return new RSAParams(len);
	}
	public Params toParams(byte[] paramsAsByteArray) {
		return new RSAParams(paramsAsByteArray);
	}
	public KeyPair createKeyPair(Params params){
		BigInteger publicKey=null;
		PrivateKey privateKey =null;
		Random sc = new Random();
		do{
			// length is in bytes, so length<<2 bits is half the modulus size; for a 128-byte
			// modulus the candidate exponent has up to 512 bits.
			publicKey = new BigInteger(((RSAParams)params).length<<2, sc);
			// An even candidate always shares the factor 2 with phi = (p-1)(q-1), so
			// computePrivateKey returns null and another one is drawn.
			privateKey=((RSAParams)params).computePrivateKey(publicKey);
			//if needed private key cannot be created , than generate another public key
		} while(privateKey==null);
		return new KeyPair(new RSAPublicKey(params, publicKey),privateKey);
	}
	public KeyPair createKeyPair(Params params, BigInteger publicKey) {
		// This works only with params generated by RSAParams, because only generation sets phi;
		// params built from a modulus or from bytes leave it null.
		PrivateKey privateKey = ((RSAParams)params).computePrivateKey(publicKey);
		//if private key can be created returns to user else null
		if(privateKey!=null){
			return new KeyPair(new RSAPublicKey(params, publicKey),privateKey);
		}
		return null;
	}
	public byte[] encrypt(KeyPair keyPair,PublicKey publicKey, byte[] message) {
		// Type 2 random padding is applied, then the block is raised to the public exponent of the
		// given key; keyPair is not used.
		return encode(((RSAPublicKey)publicKey).getExp(), ((RSAPublicKey)publicKey).getModulus(), message, 2);
	}
	public byte[] decrypt(KeyPair keyPair,PublicKey publicKey, byte[] message)throws CryptException {
		// The block is raised to the caller's own private exponent, using the modulus from its key
		// pair; the publicKey argument is not used.
		return decode(keyPair.privateKey.privateKey, ((RSAPublicKey)keyPair.publicKey).getModulus(), message);
	}

	/*in formula message raised to  power <privateKey> each signer has its own unique privateKey */
	public byte[] sign(KeyPair keyPair,DigestOutputStream digestOutputStream,byte[] signThis,byte compressionType) throws CryptException {
		byte[] signThismb = null;
		// -1 means signThis is already the value to be padded and signed.
		if(compressionType==(byte)-1){
			signThismb = signThis;
		}else{
			digestOutputStream.write(signThis);
			signThismb = digestOutputStream.digest();
			//if compression type is byte[] signThis must be prepared before signing.
			if(compressionType==(byte)0){
				signThismb = prepare(signThismb , digestOutputStream);
			}
		}
		// Type 1 pads with 0xFF and raises to the private exponent, so verify can recover the
		// block with the public exponent.
		return encode(keyPair.privateKey.privateKey, ((RSAPublicKey)keyPair.publicKey).getModulus(),signThismb, 1);
	}

	public boolean verify(PublicKey publicKey,DigestOutputStream digestOutputStream,byte[] data,byte[] digest,byte compressionType){
		try{
			byte[] dataMb = null;
			if(compressionType==(byte)-1){
				dataMb = data;
			}else{
				digestOutputStream.write(data);
				dataMb = digestOutputStream.digest();
				//if compression type is byte[] signThis must be prepare before signing.
				if(compressionType==(byte)0){
					dataMb = prepare(dataMb , digestOutputStream);
				}
			}
			// decode recovers the block with the public exponent and returns the bytes after the
			// padding; any exception, including malformed padding, makes verify return false.
			return Auxil.equals(dataMb , decode(((RSAPublicKey)publicKey).getExp(), ((RSAPublicKey)publicKey).getModulus(), digest));
		}catch(Exception ex){
			return false;
		}
	}
	public byte[] getNegotiatedKey(KeyPair keyPair, PublicKey publicKey) {
		return null;
	}
	public byte getType() {
		return 3;
	}

	public String getName() {
		return "RSA";
	}

	public PublicKey toPublicKey(byte[] keyAsByteArray) {
		return new RSAPublicKey(keyAsByteArray);
	}
	public KeyPair toKeyPair(byte[] keysByteArray) throws CryptException {
		KeyPair ret=new KeyPair(new RSAPublicKey());
		// Uses the same input detection as DSA.toKeyPair: printable text is unwrapped first, then
		// tag 48 selects the ASN.1 manager.
		if((keysByteArray[0] == '-') && (keysByteArray[1] == '-') && (keysByteArray[2] == '-') && (keysByteArray[3] == '-'))  {
			keysByteArray=Printable.read(keysByteArray);
		}
		if(keysByteArray[0] == 48)  {
			ret.set(new ASNKeyPairManager(), keysByteArray );
		}else{
			ret.set(new KeyPairManager(),keysByteArray);
		}
		return ret;
	}

	//if compression type is byte[] signThis must be prepared before signing.
	private static byte[] prepare(byte[] signThis,DigestOutputStream digestOutputStream)throws CryptException{
		try{
			ByteArrayOutputStream _b=new ByteArrayOutputStream();
			// makeAI builds the algorithm identifier from the lowercased digest name; with tag 4
			// (OCTET STRING) and outer tag 48, the result is SEQUENCE { algorithm, OCTET STRING
			// digest }.
			_b.write(ASNStructs.makeAI(digestOutputStream.getAlgorithm().toLowerCase()));
			digestOutputStream.reset();
			_b.write(ASN.code((byte)4,signThis));
			return ASN.code((byte)48, _b.toByteArray());
		}catch(Exception ex){
			throw new CryptException("CAN'T SIGN !!!");
		}
	}
	/* Encode formula :  padded message ^ power mod mod
	 * matrix selects the padding type written after the leading zero byte:
	 *    0 no padding bytes
	 *    1 padding bytes 0xFF
	 *    2 non-zero random padding bytes
	 */
	private byte[] encode(BigInteger power,BigInteger mod,byte[] message , int matrix){

		// The block size is the modulus length in bytes; with len = 128 and a 20-byte message,
		// offset = 108, bytes 2..106 get padding and byte 107 stays 0 as the separator.
		int len             = (((mod.bitLength()-1)>>>3)+1);
		byte[] data         = new byte[len];
		byte[] answer       = new byte[len];
		int offset=len-message.length;
		System.arraycopy(message, 0, data, offset, message.length);
		data[0] = 0;
		data[1] = (byte)matrix;

		switch(matrix){
			case 1:for(int i=2;i<offset-1;i++) data[i] = (byte)0xFF; break;
			case 2:Random _q = new SecureRandom();
			for(int i=2;i<offset-1;i++){
				data[i] = (byte)_q.nextInt();
				// A zero byte would be taken as the separator by decode, so the index steps back
				// and that position is redrawn.
				if(data[i] == 0) i--;
			} break;
		}
		byte[] b = Auxil.toByteArray(Auxil.toBigInteger(data).modPow(power, mod));
		// The result is right-aligned in a zero-filled array, so every output is exactly len bytes
		// long.
		System.arraycopy(b, 0, answer, answer.length-b.length , b.length);
		return answer;
	}
	/* Decode formula :  message ^ _power mod _mod
	 * then strips the padding of type 0, 1 or 2 written by encode
	 */
	private byte[] decode(BigInteger _power,BigInteger _mod,byte[] _message) throws CryptException {
		byte[] b = Auxil.toByteArray(Auxil.toBigInteger(_message).modPow(_power, _mod));
		byte[] message = new byte[_message.length];
		// Right-aligning into a block as long as the input restores leading zero bytes that the
		// numeric value cannot hold, including the 0x00 header byte.
		System.arraycopy(b, 0, message, message.length-b.length , b.length);

		if(message[0]!=0)
			throw new CryptException("RSA Exception: WrongRecievedMessageFormat - padded message must starts with 0");
		int i = 2;

		if(message[1] == 0) {
			// Type 0 has no separator, so every leading zero is skipped, including any zero bytes
			// at the start of the data itself.
			for(;message[i] == 0;i++);
		} else if (message[1] == 1) {
			for(;message[i] != 0;i++) {
				if(message[i] != (byte)0xFF) {
					throw new CryptException("RSA Exception: WrongRecievedMessageFormat\n compression type 1 must be with padded bytes 11111111");
				}
			}
			// Steps past the zero separator so the result starts at the first data byte.
			i++;
		} else {
			if(message[1] != (byte)2) {
				throw new CryptException("RSA Exception: WrongRecievedMessageType - must be 0, 1, 2");
			}
			// Type 2 padding is only required to be non-zero, so it is skipped without checking
			// until the first zero byte.
			for(;message[i] != 0;i++);
			i++;
		}
		byte[] result = new byte[message.length - i];
		System.arraycopy(message, i, result, 0,result.length);
		return result;
	}
}
