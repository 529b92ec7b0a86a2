/*
 * Plays aiming, flight, matching, falling, misses, game over and level change through keys sent to
 * a freshly started MIDlet. Each test lays out the board by hand before firing. The colour of the
 * first ball is read at start, so the tests can place balls that match it or differ from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The play jobs, each through keys and frames of the running MIDlet on a board laid out by hand. */
public class PlayTest
{
	GameCanvas game;
	byte ball, other;    //colour of the ball to fire, and another one

	@Before
	public void start() throws Exception
	{
		game = Phone.start(false, "memory");
		ball = game.ballColor;
		other = (byte)((ball + 1) % GameCanvas.colorCount);
	}

	@After
	public void exit() throws Exception
	{
		Phone.exit();
	}

	private void play() throws Exception
	{
		Phone.press(Canvas.FIRE);
		// FIRE leaves the level screen; state 2 is play, where aiming and firing work.
		Phone.waitFor(() -> game.state == 2);
	}

	@Test
	public void aimTurnsFasterTheLongerItIsHeldWithinItsLimits() throws Exception
	{
		play();
		long start = game.aimAngle;
		Phone.hold(Canvas.LEFT, true);
		Phone.waitFor(() -> game.aimAngle > start);
		long early = game.leftHoldTime;
		// A second, larger hold time shows that the held key is still being timed.
		Phone.waitFor(() -> game.leftHoldTime > early);
		Phone.hold(Canvas.LEFT, false);
		long released = game.aimAngle;
		Thread.sleep(100);
		// Once the key is released, the aim stays put across several frames.
		assertEquals(released, game.aimAngle);
		Phone.hold(Canvas.LEFT, true);
		// Holding left raises the angle until it stops at 2936012; holding right then lowers it to
		// the other stop, 1258291.
		Phone.waitFor(() -> game.aimAngle == 2936012L);
		Phone.hold(Canvas.LEFT, false);
		Phone.hold(Canvas.RIGHT, true);
		Phone.waitFor(() -> game.aimAngle == 1258291L);
		Phone.hold(Canvas.RIGHT, false);
	}

	@Test
	public void theBallFliesAlongTheAimBouncesAndSticksInTheNearestFreeCell() throws Exception
	{
		Phone.lay(other);
		play();
		Phone.fire();
		// Aimed straight from the start, the ball sticks under the top row, at column 5 of row 1.
		assertEquals(ball, game.cellColors[5][1]);
		Phone.lay((game.ballColor + 1) % GameCanvas.colorCount);
		Phone.hold(Canvas.LEFT, true);
		Phone.waitFor(() -> game.aimAngle == 2936012L);
		Phone.hold(Canvas.LEFT, false);
		Phone.press(Canvas.FIRE);
		// At the left stop the ball first flies leftwards, its x speed turns positive after it
		// meets the side, and the flight, phase 3, ends when it sticks.
		Phone.waitFor(() -> game.phase == 3 && game.ballVelX < 0);
		Phone.waitFor(() -> game.ballVelX > 0);
		Phone.waitFor(() -> game.phase != 3);
	}

	@Test
	public void threeOfAColourVanishOneAfterAnotherAndCutOffBallsFall() throws Exception
	{
		// The fired ball lands at (4, 2) beside the two of its colour, and the three vanish; the
		// other-coloured ball at (3, 2), now held by nothing, falls.
		Phone.lay(other, new int[] {4, 1, ball}, new int[] {5, 1, ball}, new int[] {3, 2, other});
		play();
		Phone.press(Canvas.FIRE);
		Phone.waitFor(() -> EffectManager.current != null);
		Phone.waitFor(() -> game.phase == 2);
		assertEquals(80, game.cellColors[4][1]);
		assertEquals(80, game.cellColors[5][1]);
		assertEquals(80, game.cellColors[4][2]);
		assertEquals(80, game.cellColors[3][2]);
		// Only the top row is left, so the counts hold gridWidth of other and none of ball, and
		// the current colour is other.
		assertEquals(0, game.colorCounts[ball]);
		assertEquals(GameCanvas.gridWidth, game.colorCounts[other]);
		assertEquals(other, game.currentColor);
	}

	@Test
	public void missesLowerTheShotsLeftAndThenANewRowComesIn() throws Exception
	{
		Phone.lay(other);
		play();
		Phone.fire();
		// A miss costs a shot: 8 are left after the first one.
		assertEquals(8, game.shotsLeft);
		byte fired = game.ballColor;
		Phone.lay((fired + 1) % GameCanvas.colorCount);
		// With no shots left, the next miss brings in a new row and sets the count back to 9.
		game.shotsLeft = 0;
		Phone.fire();
		assertEquals(9, game.shotsLeft);
		assertEquals(1, game.cellX[0][0]);
		// Everything moves down a row, so the ball that stuck at (5, 1) is now at (5, 2), and row
		// 0 is full again.
		assertEquals(fired, game.cellColors[5][2]);
		for(int col = 0; col < GameCanvas.gridWidth; col++)
			assertNotEquals(80, game.cellColors[col][0]);
	}

	@Test
	public void aFullLastRowEndsTheGameAndFireStartsTheLevelAgain() throws Exception
	{
		// With no top row and one ball at (5, 13), the fired ball ends at (4, 14), which ends the
		// game in state 8 without a new high score.
		Phone.lay(-1, new int[] {5, 13, other});
		int best = GameUtil.highScore;
		play();
		Phone.press(Canvas.FIRE);
		Phone.waitFor(() -> game.state == 8);
		assertEquals(ball, game.cellColors[4][14]);
		assertEquals(best, GameUtil.highScore);
		Phone.press(Canvas.FIRE);
		Phone.waitFor(() -> game.state == 0 && game.phase == 2);
		assertEquals(1, game.level);
		assertEquals(80, game.cellColors[4][14]);
	}

	@Test
	public void anEmptyBoardRaisesAndSavesTheLevelThenFireLoadsIt() throws Exception
	{
		// The fired ball joins the two at (4, 1) and (5, 1); the three vanish and empty the board,
		// which gives state 4 with level 2 saved.
		Phone.lay(-1, new int[] {4, 1, ball}, new int[] {5, 1, ball});
		play();
		Phone.press(Canvas.FIRE);
		Phone.waitFor(() -> game.state == 4);
		assertEquals(2, game.level);
		GameUtil.load();
		assertEquals(2, GameUtil.level);
		Phone.press(Canvas.FIRE);
		// The first FIRE moves to state 5 at once, inside the key handler; the second starts play
		// of the new level, whose layout fills row 2.
		assertEquals(5, game.state);
		Phone.press(Canvas.FIRE);
		Phone.waitFor(() -> game.state == 0 && game.phase == 2);
		assertNotEquals(80, game.cellColors[0][2]);
	}
}
