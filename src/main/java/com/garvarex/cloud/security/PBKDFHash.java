/*
 * Derives keys from passwords with PBKDF2 through the JCE. Two wrappers share hashPassword: one
 * Base64-encodes a 512-bit HMAC-SHA512 hash for stored passwords, the other builds the WPA
 * pre-shared key from an SSID and passphrase. main prints one sample WPA key.
 */
package com.garvarex.cloud.security;

import com.garvarex.cloud.Context;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Hex;

public class PBKDFHash {

	/**
	 * keyLength is in bits. Any algorithm or key-spec failure is logged and yields null instead of
	 * an exception.
	 */
	public static byte[] hashPassword(String algorithm, final char[] password, final byte[] salt, final int iterations, final int keyLength ) 
    {
        byte[] res = null;
		try 
		{
			SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithm);
		    PBEKeySpec spec = new PBEKeySpec( password, salt, iterations, keyLength );
		    SecretKey key = skf.generateSecret( spec );
		    res = key.getEncoded();
		} catch (NoSuchAlgorithmException
				| InvalidKeySpecException e) 
		{
			Context.log.info("Error while generating a password: " + e.getMessage());
		}
        
        return res;
    }
	
	public static String getHashedpassword(byte[] salt, String passwd)
	{
		// 512 bits gives 64 bytes, which Base64 encodes as 88 characters.
		byte[] hashedBytes = hashPassword("PBKDF2WithHmacSHA512", passwd.toCharArray(), salt, 4096, 512);
		return Base64.getEncoder().encodeToString(hashedBytes);
	}
	
	public static String getWPAPassphrase(String ssid, String passphrase)
	{
		// The SSID bytes act as the salt; 256 bits gives 32 bytes, which hex encodes as 64
		// characters.
		byte[] hashedBytes = hashPassword("PBKDF2WithHmacSHA1", passphrase.toCharArray(), ssid.getBytes(), 4096, 256);
		return Hex.encodeHexString(hashedBytes);
	}
	

	
	public static void main(String[] args) 
	{
		System.out.println("Password for ssid: bg-c295 and password \"qwertyui\" is: " + PBKDFHash.getWPAPassphrase("bg-c295", "qwertyui"));
		
	}
}
