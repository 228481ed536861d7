/*
 * Plain stand-in for the auth agent server, for trying and testing the library on this machine.
 * Answers a POST to /iNaviAir/air/auth/passport over HTTPS with a serialized AES256 holding a fresh key and IV.
 * Run: java -cp target/classes stubs/AuthAgent.java <port> <PKCS12 key store, password changeit>
 */
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.zip.GZIPOutputStream;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.pritabex.air.auth.AES256;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class AuthAgent {

	public static void main(String[] args) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
		keys.init(KeyStore.getInstance(new File(args[1]), password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/iNaviAir/air/auth/passport", AuthAgent::passport);
		server.start();
		System.out.println("listening");
	}

	private static void passport(HttpExchange ex) throws IOException {
		try (ex) {
			String device = ex.getRequestHeaders().getFirst("device");
			String source = ex.getRequestHeaders().getFirst("source");
			String mdn = ex.getRequestHeaders().getFirst("mdn");
			KeyGenerator gen = KeyGenerator.getInstance("AES");
			gen.init(256);
			byte[] key = gen.generateKey().getEncoded();
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			String plainStr = device + "|" + source + "|" + mdn + "|";
			AES256 aes = new AES256();
			set(aes, "ivBytes", iv);
			set(aes, "plainStr", plainStr);
			set(aes, "key", new SecretKeySpec(key, "AES"));
			set(aes, "encType", "AES/CBC/PKCS5Padding");
			System.out.println("key=" + HexFormat.of().formatHex(key) + " iv=" + HexFormat.of().formatHex(iv) + " plainStr=" + plainStr);
			String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
			boolean gzip = accept != null && accept.contains("gzip");
			if(gzip) ex.getResponseHeaders().set("Content-Encoding", "gzip");
			ex.sendResponseHeaders(200, 0);
			OutputStream out = gzip ? new GZIPOutputStream(ex.getResponseBody()) : ex.getResponseBody();
			try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
				oos.writeObject(aes);
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static void set(AES256 aes, String name, Object value) throws ReflectiveOperationException {
		Field f = AES256.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(aes, value);
	}
}
