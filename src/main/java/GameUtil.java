/*
 * Runs the game as a MIDlet. On the first startApp it loads the saved level and high score, shows
 * a full-screen FrameTimer, loads the font, fills ScreenConfig, builds the GameCanvas and starts
 * the frame loop on its own thread. load and save move the static level and high score to and from
 * record 1 as two ints, level first, and destroyApp saves them. The other helpers read the canvas
 * and font set up here, so startApp must have run first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the game on a full-screen FrameTimer, keeps the saved level and high score,
 * and serves texts, the bitmap font and random numbers to GameCanvas.
 */
public final class GameUtil extends MIDlet
{
	public static int level = 1;
	public static int highScore;
	public static boolean pauseRequested;
	public static SpriteSheet font;    //glyphs of the printable ASCII characters from space on
	public static FrameTimer canvas;
	private static final Random generator = new Random();
	private static final String storeName = "save";
	private boolean started;

	protected final void startApp()
	{
		// MIDP calls startApp again when a paused MIDlet resumes; this flag keeps the game and its
		// loop from being built twice.
		if(started)
			return;
		started = true;
		load();
		canvas = new FrameTimer(this);
		Display.getDisplay(this).setCurrent(canvas);
		font = SpriteSheet.load("/k11.hex");
		ScreenConfig.fontHeight = font.height;
		// Only the exact value on turns cheats on; a missing attribute gives null, and equals
		// answers false for it.
		ScreenConfig.cheatsEnabled = "on".equals(getAppProperty("Cheats"));
		canvas.game = new GameCanvas();
		new Thread(canvas).start();
	}

	protected final void pauseApp()
	{
		pauseRequested = true;
	}

	protected final void destroyApp(boolean unconditional)
	{
		save();
	}

	public static final int screenWidth()
	{
		return canvas.getWidth();
	}

	public static final int screenHeight()
	{
		return canvas.getHeight();
	}

	public static final int random(int n)
	{
		return generator.nextInt(n);
	}

	public static final void load()
	{
		// The defaults are set first, so a missing record or any failure while reading leaves
		// level 1 and a high score of 0.
		level = 1;
		highScore = 0;
		try
		{
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			if(store.getNumRecords() > 0)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				level = in.readInt();
				highScore = in.readInt();
			}
			store.closeRecordStore();
		}
		catch(Exception e)
		{
		}
	}

	public static final void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(level);
			out.writeInt(highScore);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			// The first addRecord in a new store gets id 1, the id that load reads and that later
			// saves overwrite.
			if(store.getNumRecords() > 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		}
		catch(Exception e)
		{
		}
	}

	public static final String readText(int index, String path) throws IOException
	{
		InputStream in = GameUtil.class.getResourceAsStream(path);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for(int b = in.read(); b >= 0; b = in.read())
			bytes.write(b);
		in.close();
		String text = new String(bytes.toByteArray(), "UTF-8");
		int start = 0;
		// Jumps past one newline per step, so index 0 gives the first line; the last line needs no
		// trailing newline.
		for(int i = 0; i < index; i++)
			start = text.indexOf('\n', start) + 1;
		int end = text.indexOf('\n', start);
		return text.substring(start, end < 0 ? text.length() : end);
	}

	public static final String getText(int n)
	{
		try
		{
			return readText(0, "/k" + n + ".hex");
		}
		catch(IOException e)
		{
			return "";
		}
	}

	public static final void releaseResources()
	{
		// Nothing that GameUtil holds can be loaded again later: the font is drawn right after.
		System.gc();
	}

	public static final int drawText(Graphics g, String text, int x, int y)
	{
		int width = text.length() * font.height;
		// 10000 asks for centring; subtraction binds before the shift, so a 16-pixel-wide text on
		// a 128-pixel screen starts at x = 56.
		if(x == 10000)
			x = screenWidth() - width >> 1;
		// Glyph frames are square, so each character moves on by the font height; with g null
		// nothing is drawn and only the width is returned.
		for(int i = 0; g != null && i < text.length(); i++)
			font.draw(g, text.charAt(i) - 32, x + i * font.height, y);
		return width;
	}
}
