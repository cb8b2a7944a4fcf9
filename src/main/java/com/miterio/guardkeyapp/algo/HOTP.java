package com.miterio.guardkeyapp.algo;

public class HOTP {

		/**
		 * Indexed by digit count: DIGITS_POWER[6] is 1000000, so numberOfdigit must be 0..8.
		 */
		private static final int[] DIGITS_POWER // 0 1  2   3    4     5      6       7        8
											= {1,10,100,1000,10000,100000,1000000,10000000,100000000 };		
		/**
		 * SHA-1 produces a 20-byte tag, so the output buffer is sized to match.
		 */
		public static byte[] my_hmac_sha1(byte[] keyBytes, byte[] text) { 
			HMac mac = new HMac(new SHA1Digest());
			mac.init(keyBytes);
			mac.update(text, 0, text.length);
			byte[] hmac = new byte[20];
			mac.doFinal(hmac, 0);
			
			return hmac;
		}
	  
	  	/**
	  	 * 
	  	 * @param factSecret (compoent 1) user part secret
	  	 * @param factUnique (compoent 2) server part secret
	  	 * @param factMoving (compoent 3) moving factor. counter or timestamp
	  	 * @param truncationOffset -1 indicate automatically generating
	  	 * @param numberOfdigit number of OTP digits
	  	 * @return the zero-padded OTP string
	  	 */
	  	public static String generateHOTP(byte[] factSecret, byte[] factUnique, byte[] factMoving, 
	  			int truncationOffset, int numberOfdigit) {
	  		if (factSecret == null || factUnique == null || factMoving == null)
	  			throw new NullPointerException("parameter missing");
        	// Key is the secret bytes followed by the unique bytes; swapping the order changes
        	// every OTP.
        	byte[] bytesComposite = new byte[factSecret.length + factUnique.length];
    		System.arraycopy(factSecret, 0, bytesComposite, 0, factSecret.length);
    		System.arraycopy(factUnique, 0, bytesComposite, factSecret.length, factUnique.length);   	
        	
  		    return generateHOTP(bytesComposite,factMoving,
  		    		truncationOffset,numberOfdigit);
	  	}
	  	
	  	public static String generateHOTP(byte[] bytesComposite, byte[] factMoving, int truncationOffset, int numberOfdigit) {
	  		if (bytesComposite == null || factMoving == null)
	  			throw new NullPointerException("parameter missing");
			// compute an HMAC value.
    		byte[] hash = my_hmac_sha1(bytesComposite,factMoving);
        	
    		// put selected bytes into result int
        	// The offset is the lowest 4 bits of the last byte. 0x0f = 0000 1111
    		//
    		// if truncationOffset = -1, automatically use the moving factor to calculate
    		int offset = hash[hash.length-1] & 0x0f;
    		// Only 0..15 overrides the dynamic offset, so offset+3 stays at most 18, inside the
    		// 20-byte hash.
    		if (truncationOffset >=0 && truncationOffset < 16)
    			offset = truncationOffset;
    		
    		// HOTP digits string(numberOfdigit length) into 24, 16, 8,0
    		//
        	// The offset indicates that the first 4 bytes start from the ((hash[hash.length-1] & 0x0f)) bytes. 
        	int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset+1] & 0xff) << 16)
	          | ((hash[offset+2] & 0xff) << 8) | (hash[offset+3] & 0xff);

    		int otp = binary % DIGITS_POWER[numberOfdigit];
	    	
	    	String result = Integer.toString(otp);
	    	
	    	// Left-pads with zeros; with 6 digits, an otp of 1234 becomes "001234".
	    	while (result.length() < numberOfdigit) {
	    		result = "0" + result;
	    	}
	    	
	    	return result;
	  	}	  	
}
