package com.zalnoren.mbs.impl.services.crypt.digest;

import com.zalnoren.mbs.services.crypt.Digest;
import com.zalnoren.mbs.services.crypt.DigestOutputStream;
import com.zalnoren.mbs.services.crypt.MessageDigest;

/** 
 *	MDigest (Message digest) inputs a message of arbitrary length and produces a fixed-length 
 *  output message digest.
 */
public class MDigest  implements MessageDigest{
	
	Digest digest;
	
    public MDigest(Digest digest){
    	this.digest=digest;
    }

		public DigestOutputStream getDigestStream() {
    try {
			// A fresh instance of the wrapped digest's class keeps stream state apart from
			// digest(). This needs an accessible no-argument constructor; otherwise the method
			// returns null.
			return new DigestOutputStream((Digest)digest.getClass().newInstance());
		} catch(Exception e){}
		return null;
	}

  // define the method for MessageDigest interface   
	public synchronized byte[] digest(byte[] b_data){
  	// Synchronized because the single shared Digest holds state between its update and digest
  	// steps.
  	return digest.digest(b_data);
	}


}
