/*
 * Collects text in one static string, ending each piece with an ampersand.
 */
package unnamed;

public final class DebugLog
{
	public static boolean enabled;
	private static String log = "";

	public static void append(String text)
	{
		log = log + text + "&";
	}
}
