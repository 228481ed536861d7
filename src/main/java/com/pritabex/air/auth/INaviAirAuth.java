/*
 * Fetches a serialized AES256 object from an HTTPS endpoint and uses it to produce authentication
 * strings for a device. getInstance validates the device name and mdn, then builds the single
 * shared instance. Its constructor runs getAES on a background thread and waits up to three
 * seconds. getAuthString then asks the received object to encrypt. On any failure it drops the
 * shared instance, so the next getInstance call builds a new one, and it returns a fixed string.
 */
package com.pritabex.air.auth;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * Authentication client class 
 *
 */
public class INaviAirAuth {

	private static INaviAirAuth instance;
	/**
	 * Written by the fetch thread and read by getAuthString, possibly on other threads; stays null
	 * if the fetch fails or has not finished within the wait.
	 */
	private volatile AES256 aes;
	private String deviceName;
	private String deviceUniqKey;
	private String mdn;
	
	private INaviAirAuth(String deviceName, String deviceUniqKey, String mdn) throws Exception {
		this.deviceName = deviceName;
		this.deviceUniqKey = deviceUniqKey; //phone imei
		this.mdn = mdn; //phone mdn
		
		Thread th = new Thread(new Runnable() {
		@Override
		public void run() {
			String host = "auth-agent.example";
			int port = 443;
			aes = getAES("https", deviceName, deviceUniqKey, mdn, host, port, "/iNaviAir/air/auth/passport");
		} });
		// join only bounds the wait; the thread keeps running and may still set aes after the
		// constructor returns.
		th.start();
		// wait at most 3 seconds for the key to arrive
		th.join(3000);
	}

	public static synchronized INaviAirAuth getInstance(String deviceName, String deviceUniqKey, String mdn) {
		
		if(deviceName == null || deviceName.trim().isEmpty())
			return null;
		if(mdn == null || mdn.trim().isEmpty())
			return null;
		// A blank device key is replaced rather than rejected, unlike the name and mdn.
		if(deviceUniqKey == null || deviceUniqKey.trim().isEmpty()) 
			deviceUniqKey = "none_imei_device"; 
		
		// Arguments are used only when no instance exists; later calls get the existing instance
		// whatever they pass.
		if(instance == null ) {
			try {
				instance = new INaviAirAuth(deviceName,deviceUniqKey,mdn);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return instance;
	}

	/**
	 * if created instance... 
	 * @return AuthKey
	 */
	public String getAuthString() {
		try {
			// A null aes throws NullPointerException here, which lands in the catch below.
			String enStr = aes.encodeStr();
			if(enStr.trim().isEmpty()) throw new Exception("error in making authkey");
			return enStr;
		} catch (Exception e) { 
			instance = null;
			e.printStackTrace();
		}
		return "31SdQ+sflhJ6fYXIKxi572+UFSs0XiftPOJRp1qJ13IIbZsUv7K+tutrbpY/6nk0";
	}
	
	/**
	 * get serialized key object by POST  
	 * @param protocol
	 * @param deviceName
	 * @param deviceUniqKey
	 * @param mdn
	 * @param host
	 * @param port
	 * @param path
	 * @return AES256 ( deserialized from the response )
	 */
	private static AES256 getAES(String protocol, String deviceName, String deviceUniqKey, String mdn,
			String host, int port, String path) {
		 DataOutputStream dos = null;
		 InputStream in = null;
		 HttpURLConnection httpUrl = null;
		 try {
			 httpUrl = (HttpURLConnection) new URL(protocol,host,port,path).openConnection();
			 HttpURLConnection.setFollowRedirects(true);
			 httpUrl.setInstanceFollowRedirects(true);
			 
			 httpUrl.setDoInput(true);
			 httpUrl.setDoOutput(true);
			 httpUrl.setUseCaches(false);
			 httpUrl.setRequestMethod("POST");
			 httpUrl.setConnectTimeout(2000);
			 httpUrl.setReadTimeout(3000);
			 httpUrl.setRequestProperty("Accept-Encoding", "gzip");
			 httpUrl.addRequestProperty("REFERER", "vendor.example");

			 httpUrl.setRequestProperty("device", deviceName); 
			 httpUrl.setRequestProperty("source", deviceUniqKey); 
			 httpUrl.setRequestProperty("mdn", mdn); 

			 // No body is written; getInputStream sends the POST and reads the response.
			 dos = new DataOutputStream(httpUrl.getOutputStream());
			 in = httpUrl.getInputStream();

			 String contEnc = httpUrl.getContentEncoding();
			 if(contEnc != null && contEnc.equalsIgnoreCase("gzip"))
				 in = new GZIPInputStream(in);

			 ObjectInputStream oin = new ObjectInputStream(in) {
				 @Override
				 protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					 String name = desc.getName();
					 // Only these types may be deserialized from the response, with "[B" being
					 // byte[]; any other class is rejected before it is resolved.
					 if (!name.equals(AES256.class.getName())
							 && !name.equals(SecretKeySpec.class.getName())
							 && !name.equals(String.class.getName())
							 && !name.equals("[B")) {
						 throw new InvalidClassException(name, "unexpected class in key response");
					 }
					 return super.resolveClass(desc);
				 }
			 };
			 return (AES256) oin.readObject();
		 } catch(Exception e) {
			 e.printStackTrace(); 
		 } finally {
			 try {if(dos != null) dos.close(); } catch(Exception e2) {}
			 try {if(in != null) in.close(); } catch(Exception e2) {}
			 try {if(httpUrl != null) httpUrl.disconnect(); } catch(Exception e2) {}
		 }
		
		// Any failure, including a rejected class or a timeout, ends here with null.
		return null;
	}

} // class
