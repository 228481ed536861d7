/*
 * Tests INaviAirAuth against a local auth agent process and a local HTTP server. A PKCS12 key
 * store is made once for the agent's HTTPS, and the cached instance is cleared before each test so
 * that every getInstance call fetches a key again. The tests cover refusal of blank input,
 * decrypting the auth string with the key the agent printed, the fallback string when no key
 * arrives, and refusal of an answer holding another class.
 */
package com.pritabex.air.auth;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class INaviAirAuthTest {

	// the stand-in's key store, which the tests trust (pom.xml)
	@BeforeClass
	public static void makeKeyStore() throws Exception {
		// keytool -genkeypair fails when its default alias already exists, so any key store left
		// by an earlier run is removed first.
		new File("target/agent.p12").delete();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", "target/agent.p12",
				"-storepass", "changeit", "-keyalg", "RSA", "-dname", "CN=auth-agent.example", "-ext", "SAN=dns:auth-agent.example")
				.inheritIO().start().waitFor();
	}

	@Before
	public void dropInstance() throws Exception {
		// getInstance caches into this private static field, so it is cleared through reflection
		// or a later test would get an earlier test's object.
		java.lang.reflect.Field instance = INaviAirAuth.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void blankDeviceNameOrMdnGivesNull() {
		assertNull(INaviAirAuth.getInstance(null, "imei", "010"));
		assertNull(INaviAirAuth.getInstance("  ", "imei", "010"));
		assertNull(INaviAirAuth.getInstance("phone", "imei", null));
		assertNull(INaviAirAuth.getInstance("phone", "imei", "  "));
	}

	@Test
	public void authStringDecryptsWithTheIssuedKey() throws Exception {
		Process agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				"stubs/AuthAgent.java", "443", "target/agent.p12").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(agent.getInputStream()));
			// Blocks until the agent prints its first line, so it is listening before getInstance
			// connects.
			out.readLine();
			// A blank deviceUniqKey is expected to reach the agent as none_imei_device, as the
			// regex below requires.
			INaviAirAuth auth = INaviAirAuth.getInstance("phone", " ", "010");
			// printed before it answered
			String issued = out.ready() ? out.readLine() : "";
			Matcher m = Pattern.compile("key=(\\w+) iv=(\\w+) plainStr=(phone\\|none_imei_device\\|010\\|)").matcher(issued);
			assertTrue(issued, m.find());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(m.group(1)), "AES"),
					new IvParameterSpec(HexFormat.of().parseHex(m.group(2))));
			long before = System.currentTimeMillis();
			String authString = auth.getAuthString();
			long after = System.currentTimeMillis();
			// The plaintext is the agent's plainStr followed by a millisecond time; the prefix
			// "phone|none_imei_device|010|" is 27 characters, so substring(27) is that time, which
			// must fall inside the getAuthString call.
			String text = new String(cipher.doFinal(Base64.getDecoder().decode(authString)), "UTF-8");
			assertTrue(text, text.startsWith(m.group(3)));
			long time = Long.parseLong(text.substring(m.group(3).length()));
			assertTrue(before <= time && time <= after);
		} finally {
			agent.destroy();
			agent.waitFor();
		}
	}

	@Test
	public void noKeyGivesFallbackAndNewInstance() throws Exception {
		// No agent is started in this test, so no key is fetched, and getAuthString returns this
		// fixed string.
		INaviAirAuth auth = INaviAirAuth.getInstance("phone", "imei", "010");
		assertEquals("31SdQ+sflhJ6fYXIKxi572+UFSs0XiftPOJRp1qJ13IIbZsUv7K+tutrbpY/6nk0", auth.getAuthString());
		// Without a key the instance is not cached, so the next call builds another object.
		assertNotSame(auth, INaviAirAuth.getInstance("phone", "imei", "010"));
	}

	/**
	 * Its static flag records whether deserialization ever reached its readObject.
	 */
	static class Probe implements Serializable {
		static boolean read;

		private void readObject(ObjectInputStream in) {
			read = true;
		}
	}

	@Test
	public void otherClassInAnswerIsRefused() throws Exception {
		// Port 0 takes any free port, and every path answers with a serialized Probe.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0);
			try (ObjectOutputStream out = new ObjectOutputStream(ex.getResponseBody())) {
				out.writeObject(new Probe());
			}
		});
		server.start();
		try {
			Method getAES = INaviAirAuth.class.getDeclaredMethod("getAES", String.class, String.class, String.class,
					String.class, String.class, int.class, String.class);
			getAES.setAccessible(true);
			assertNull(getAES.invoke(null, "http", "phone", "imei", "010", "127.0.0.1", server.getAddress().getPort(), "/"));
			// getAES must return null and Probe's readObject must not have run, so the class is
			// refused before any of its code executes.
			assertFalse(Probe.read);
		} finally {
			server.stop(0);
		}
	}
}
