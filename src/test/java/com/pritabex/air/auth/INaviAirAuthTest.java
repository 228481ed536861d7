package com.pritabex.air.auth;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class INaviAirAuthTest {

	private static final String FALLBACK = "31SdQ+sflhJ6fYXIKxi572+UFSs0XiftPOJRp1qJ13IIbZsUv7K+tutrbpY/6nk0";

	@Before
	public void dropInstance() throws Exception {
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
		int port = freePort();
		Process agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				"stubs/AuthAgent.java", String.valueOf(port)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			for(int i = 0; ; i++) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (IOException e) {
					if(i == 100) throw e;
					Thread.sleep(100);
				}
			}
			proxyTo(port);
			INaviAirAuth auth = INaviAirAuth.getInstance("phone", " ", "010");
			String issued = new BufferedReader(new InputStreamReader(agent.getInputStream())).readLine();
			Matcher m = Pattern.compile("source=none_imei_device .* key=(\\w+) iv=(\\w+) plainStr=(\\S+)").matcher(issued);
			assertTrue(issued, m.find());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(m.group(1)), "AES"),
					new IvParameterSpec(HexFormat.of().parseHex(m.group(2))));
			long before = System.currentTimeMillis();
			String first = auth.getAuthString();
			long after = System.currentTimeMillis();
			String text = new String(cipher.doFinal(Base64.getDecoder().decode(first)), "UTF-8");
			assertTrue(text, text.startsWith(m.group(3)));
			long time = Long.parseLong(text.substring(m.group(3).length()));
			assertTrue(before <= time && time <= after);
			Thread.sleep(2);
			assertNotEquals(first, auth.getAuthString());
		} finally {
			agent.destroy();
		}
	}

	@Test
	public void noKeyGivesFallbackAndNewInstance() throws Exception {
		proxyTo(freePort());
		INaviAirAuth auth = INaviAirAuth.getInstance("phone", "imei", "010");
		assertEquals(FALLBACK, auth.getAuthString());
		assertNotSame(auth, INaviAirAuth.getInstance("phone", "imei", "010"));
	}

	static class Probe implements Serializable {
		static boolean read;

		private void readObject(ObjectInputStream in) {
			read = true;
		}
	}

	@Test
	public void otherClassInAnswerIsRefused() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0);
			try (ObjectOutputStream out = new ObjectOutputStream(ex.getResponseBody())) {
				out.writeObject(new Probe());
			}
		});
		server.start();
		try {
			proxyTo(server.getAddress().getPort());
			assertEquals(FALLBACK, INaviAirAuth.getInstance("phone", "imei", "010").getAuthString());
			assertFalse(Probe.read);
		} finally {
			server.stop(0);
		}
	}

	private static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
