/*
 * Encrypts the stored plain string with the current millisecond time appended, using the cipher
 * transformation, key and IV held in the fields, and returns the ciphertext as Base64 text. The
 * fields are filled by Java deserialization of a received instance.
 */
package com.pritabex.air.auth;

import java.io.Serializable;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import biz.source_code.base64Coder.Base64Coder;

/**
 * 
 * aes alg class  
 *
 */
public class AES256 implements Serializable {

	private static final long serialVersionUID = 1L;
	private byte[] ivBytes;
	private String plainStr;
	private SecretKeySpec key;
	private String encType;
	
	public String encodeStr() throws Exception {
		
		//make timestamp with plain text
		byte[] textBytes = (plainStr +System.currentTimeMillis() ).getBytes("UTF-8");
		AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivBytes);		
		// encType must name a transformation that accepts an IV, or init throws.
		Cipher cipher = Cipher.getInstance(encType);
		cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
		return new String(Base64Coder.encode(cipher.doFinal(textBytes)));
	}
	
}
