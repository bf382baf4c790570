/*
 * Encrypts and decrypts strings with AES under a key derived from a password and salt by
 * PBKDF2-HMAC-SHA1 with 4096 iterations. hideIt turns UTF-8 text into ciphertext in ECB mode with
 * PKCS5 padding and returns it as URL-safe Base64. recoverIt reverses those steps, so both calls
 * need the same salt and password. On any caught crypto error, either method logs the problem and
 * returns an empty string instead of throwing. main runs one round trip with a random 32-byte salt
 * and reports whether the text comes back unchanged.
 */
package com.garvarex.cloud.security;

import com.garvarex.cloud.Context;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

public class RelativelySecureHider {
	
	public static String hideIt(byte[] salt, String password, String plain)
	{
		String encoded = "";
		try 
		{
			SecretKeyFactory factoryKeyEncrypt = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		    SecretKey tmp = factoryKeyEncrypt.generateSecret(new PBEKeySpec(password.toCharArray(),  
		    									salt, 4096, 128)); 
		    // The 128-bit derived key is 16 bytes, which selects AES-128.
		    SecretKeySpec encryptKey = new SecretKeySpec(tmp.getEncoded(), "AES");
		    Cipher aesCipherEncrypt = Cipher.getInstance("AES/ECB/PKCS5Padding");
		    aesCipherEncrypt.init(Cipher.ENCRYPT_MODE, encryptKey);
		    byte[] bytes = StringUtils.getBytesUtf8(plain);
		    // Padding always rounds up to the next 16-byte block, e.g. 10 bytes of text become 16
		    // bytes and 16 bytes become 32.
		    byte[] encryptBytes = aesCipherEncrypt.doFinal(bytes);
		    // The URL-safe form drops the "=" padding, so a 16-byte ciphertext becomes 22
		    // characters.
		    encoded = Base64.encodeBase64URLSafeString(encryptBytes);
			
		} catch (NoSuchAlgorithmException | InvalidKeyException | InvalidKeySpecException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) 
		{
			// Context.log can be null when this runs outside the server, as from main, so it is
			// checked; the message also goes to standard output.
			if(Context.log != null)
				Context.log.info("Exception while hiding string: " + e.getMessage());
	    	System.out.println("Exception while hiding string: " + e.getMessage());
		}
		return encoded;
	}
	
	public static String recoverIt(byte[] salt, String password, String encoded)
	{
		String decoded = "";
		try 
		{
			SecretKeyFactory factoryKeyEncrypt = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		    SecretKey tmp = factoryKeyEncrypt.generateSecret(new PBEKeySpec(password.toCharArray(),  
		    									salt, 4096, 128)); 
		    SecretKeySpec decryptKey = new SecretKeySpec(tmp.getEncoded(), "AES");
		    Cipher aesCipherDecrypt = Cipher.getInstance("AES/ECB/PKCS5Padding");
		    aesCipherDecrypt.init(Cipher.DECRYPT_MODE, decryptKey);
		    byte[] e64bytes = StringUtils.getBytesUtf8(encoded);
		    // Commons Codec's decoder accepts both the URL-safe and the standard alphabet, so it
		    // reads hideIt's output directly.
		    byte[] eBytes = Base64.decodeBase64(e64bytes);
		    // A wrong password or salt usually fails the padding check here; the exception is
		    // caught and the empty string is returned.
		    byte[] cipherDecode = aesCipherDecrypt.doFinal(eBytes);
		    decoded = StringUtils.newStringUtf8(cipherDecode);
			
		} catch (NoSuchAlgorithmException | InvalidKeyException | InvalidKeySpecException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) 
		{
			if(Context.log != null)
				Context.log.info("Exception while hiding string: " + e.getMessage());
	    	System.out.println("Exception while hiding string: " + e.getMessage());
		}
		return decoded;
	}
	
	public static void main(String[] args) 
	{
		byte[] salt = {};
		try {
			// Generate the salt
		    SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
		    // A fresh 32-byte random salt means the key, and therefore the ciphertext, differs on
		    // each run.
		    salt = new byte[32];
	        sr.nextBytes(salt);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		String password = "OHH NO!!!";
		System.out.println("S: " + password);
		String plain = "muahahahah";
		System.out.println("H: " + plain);
		String hid = hideIt(salt, password, plain);
		System.out.println("DN: " + hid);
		String un = recoverIt(salt, password, hid);
		System.out.println("UDN: " + un);
		if(plain.equals(un))
			System.out.println("Success...");
		else
			System.out.println("FAIL...");
	}
}
