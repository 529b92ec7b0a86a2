/**
 * Screen and text settings, set by GameUtil when the MIDlet starts.
 */
public final class ScreenConfig
{
	/**
	 * Copied from the font's frame height when the MIDlet starts.
	 */
	public static int fontHeight;
	public static int lineSpacing = 2;
	public static boolean cheatsEnabled;    //from the MIDlet attribute Cheats: on
}
