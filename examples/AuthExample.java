/*
 * Example: prints an auth string made with the device's key from the auth agent server.
 * Run: java -cp <classpath> examples/AuthExample.java <deviceName> <deviceUniqKey> <mdn>
 */
import com.pritabex.air.auth.INaviAirAuth;

public class AuthExample {

	public static void main(String[] args) {
		System.out.println(INaviAirAuth.getInstance(args[0], args[1], args[2]).getAuthString());
	}
}
