/*
 * Example: gets the device's key from the auth agent server and prints two auth strings.
 * Run: java -cp <classpath> examples/AuthExample.java <deviceName> <deviceUniqKey> <mdn>
 */
import com.pritabex.air.auth.INaviAirAuth;

public class AuthExample {

	public static void main(String[] args) {
		INaviAirAuth auth = INaviAirAuth.getInstance(args[0], args[1], args[2]);
		if(auth == null) {
			System.out.println("no instance: device name and mdn must not be blank");
			return;
		}
		System.out.println(auth.getAuthString());
		System.out.println(auth.getAuthString());
	}
}
