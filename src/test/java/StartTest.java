/*
 * Covers the level screen, pausing and exiting through the soft keys, an interruption while
 * aiming, the cheat attribute and the level kept between starts, each on a freshly started MIDlet
 * that is ended after the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.After;
import org.junit.Test;

public class StartTest
{
	@After
	public void exit() throws Exception
	{
		Phone.exit();
	}

	@Test
	public void startShowsLevelOneAndFireStartsPlay() throws Exception
	{
		GameCanvas game = Phone.start(false, "memory");
		// The headless device is 128 by 160 unless a test class sets Phone.height.
		assertEquals(128, GameCanvas.screenWidth);
		assertEquals(160, GameCanvas.screenHeight);
		assertEquals(0, game.state);
		assertEquals(1, game.level);
		// Level 1 opens with two full rows and an empty third; 80 marks an empty cell.
		for(int col = 0; col < GameCanvas.gridWidth; col++)
		{
			assertNotEquals(80, game.cellColors[col][0]);
			assertNotEquals(80, game.cellColors[col][1]);
			assertEquals(80, game.cellColors[col][2]);
		}
		assertEquals("Level", game.levelTitle);
		boolean blink = game.blinkOn;
		// blinkOn flips over time, which shows that the frame loop runs on the level screen.
		Phone.waitFor(() -> game.blinkOn != blink);
		Phone.press(Canvas.FIRE);
		Phone.waitFor(() -> game.state == 2);
	}

	@Test
	public void softKeysPauseResumeWherePlayStoodAndExit() throws Exception
	{
		GameCanvas game = Phone.start(false, "memory");
		Phone.press(Canvas.FIRE);
		Phone.waitFor(() -> game.state == 2);
		// -6, the left soft key, pauses into state 3 and, pressed again, resumes play.
		Phone.press(-6);
		assertEquals(3, game.state);
		boolean blink = game.blinkOn;
		Phone.waitFor(() -> game.blinkOn != blink);
		Phone.press(-6);
		assertEquals(2, game.state);
		// -7, the right soft key, pauses; pressed again in the pause, it ends the frame loop,
		// whose thread then dies.
		Phone.press(-7);
		assertEquals(3, game.state);
		Phone.press(-7);
		Phone.loop.join(5000);
		assertFalse(Phone.loop.isAlive());
	}

	@Test
	public void anInterruptionWhileAimingPausesAndDropsTheHeldKey() throws Exception
	{
		GameCanvas game = Phone.start(false, "memory");
		Phone.press(Canvas.FIRE);
		Phone.waitFor(() -> game.state == 2);
		Phone.hold(Canvas.LEFT, true);
		Display display = Display.getDisplay(Phone.canvas.midlet);
		// Showing another screen hides the canvas, and hideNotify asks for a pause; the held left
		// key is dropped although no release came.
		display.setCurrent(new Form("Call"));
		display.setCurrent(Phone.canvas);
		Phone.waitFor(() -> game.state == 3);
		assertFalse(game.leftHeld);
		Phone.press(-6);
		long aim = game.aimAngle;
		Thread.sleep(100);
		// After resuming, the aim does not turn on its own.
		assertEquals(aim, game.aimAngle);
	}

	@Test
	public void starSkipsALevelOnlyWithTheCheatAttribute() throws Exception
	{
		GameCanvas game = Phone.start(false, "memory");
		// 42 is the '*' key; without the Cheats attribute it does nothing.
		Phone.press(42);
		assertEquals(1, game.level);
		assertEquals(0, game.state);
		Phone.exit();
		GameCanvas cheating = Phone.start(true, "memory");
		Phone.press(42);
		// With Cheats: on, it skips at once to level 2 in state 4; two FIREs lead back to play.
		assertEquals(2, cheating.level);
		assertEquals(4, cheating.state);
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.FIRE);
		Phone.waitFor(() -> cheating.state == 0 && cheating.phase == 2);
	}

	@Test
	public void theLevelReachedIsThereAgainAtTheNextStart() throws Exception
	{
		// The file store keeps records between starts, unlike memory, so the next start loads the
		// level skipped to.
		GameCanvas game = Phone.start(true, "file");
		int reached = game.level + 1;
		Phone.press(42);
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.FIRE);
		Phone.waitFor(() -> game.state == 0 && game.phase == 2);
		Phone.exit();
		assertEquals(reached, Phone.start(false, "file").level);
	}
}
