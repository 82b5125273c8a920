package miroza.todo;

/**
 * Base64 encoding for HTTP Basic credentials, handed on to the platform's encoder.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		// NO_WRAP keeps the output on a single line, as an HTTP header value needs.
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
