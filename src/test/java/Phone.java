import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window, as the README's start does with one, and
 * plays it through FrameTimer's key handlers while its frame loop runs.
 */
final class Phone
{
	static FrameTimer canvas;
	static GameCanvas game;
	static Thread loop;    //the frame loop of the MIDlet started last
	static String height = "160";    //of the screen, set before the first start in a test class

	static GameCanvas start(boolean cheats, String rms) throws Exception
	{
		// GameUtil's statics outlive a run in the same JVM, so the wait must see a canvas other
		// than the last one.
		FrameTimer before = GameUtil.canvas;
		// The new frame loop is found as the thread that was not there before.
		Set<Thread> threads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		File jad = File.createTempFile("balls", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		// getAppProperty("Cheats") answers "on" only when cheats is true.
		out.write(cheats ? "Cheats: on\n" : "MIDlet-Name: Balls\n");
		out.close();
		// The screen is 128 wide. With rms "file" the store outlasts a run, which the saved-level
		// test relies on.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "--resizableDevice", "128", height,
				"GameUtil", "--propertiesjad", jad.getPath()});
		// The game is set only after the canvas is shown, so both are waited for.
		waitFor(() -> GameUtil.canvas != before && GameUtil.canvas.game != null);
		canvas = GameUtil.canvas;
		game = canvas.game;
		waitFor(() -> game.phase == 2);
		for(Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
		{
			// The loop is the new thread running FrameTimer.run.
			if(!threads.contains(thread.getKey()) && Arrays.toString(thread.getValue()).contains("FrameTimer.run"))
				loop = thread.getKey();
		}
		return game;
	}

	/** A key press and release, by game action (Canvas.FIRE ...) or, for soft keys and '*', by code. */
	static void press(int action)
	{
		// Soft keys are negative and '*' is 42; these pass as raw codes, and game actions map
		// through getKeyCode.
		int code = action < 0 || action == 42 ? action : canvas.getKeyCode(action);
		// The handlers run on the test thread while the frame loop runs on its own.
		canvas.keyPressed(code);
		canvas.keyReleased(code);
	}

	static void hold(int action, boolean down)
	{
		if(down)
			canvas.keyPressed(canvas.getKeyCode(action));
		else
			canvas.keyReleased(canvas.getKeyCode(action));
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// A wait fails after 15 seconds and checks every 5 milliseconds.
		long end = System.currentTimeMillis() + 15000;
		while(!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** Lays out the board by hand: row 0 all of topColor (none if it is -1), then {column, row, colour} cells. */
	static void lay(int topColor, int[]... cells)
	{
		for(int i = 0; i < GameCanvas.colorCount; i++)
			game.colorCounts[i] = topColor == i ? GameCanvas.gridWidth : 0;
		for(int col = 0; col < GameCanvas.gridWidth; col++)
		{
			for(int row = 0; row < GameCanvas.columnCount; row++)
				game.cellColors[col][row] = (byte)(row == 0 && topColor >= 0 ? topColor : 80);
		}
		for(int[] cell : cells)
		{
			game.cellColors[cell[0]][cell[1]] = (byte)cell[2];
			game.colorCounts[cell[2]]++;
		}
	}

	/** Fires a ball that misses and waits until the next one is aimed. */
	static void fire() throws InterruptedException
	{
		waitFor(() -> game.phase == 2);
		press(Canvas.FIRE);
		// The ball flies in phase 3, and phase 2 returns once the next ball can be aimed.
		waitFor(() -> game.phase == 3);
		waitFor(() -> game.phase == 2);
	}

	/** Ends the MIDlet the player's way: a soft key pauses, the right one in the pause exits. */
	static void exit() throws InterruptedException
	{
		// State 3 is the pause; the first -7 pauses, and a -7 in the pause ends the loop.
		if(game.state != 3)
			press(-7);
		press(-7);
		// The join lets the frame loop finish destroyApp, and so the save, before the next start.
		loop.join(5000);
	}
}
