import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.After;
import org.junit.Test;

/** The fire job on a screen tall enough for 31 rows, where the ball meets balls far down the board. */
public class FireOnTallScreenTest
{
	@After
	public void exit() throws Exception
	{
		Phone.exit();
	}

	@Test
	public void theBallSticksUnderADeepRowInsteadOfPassingThrough() throws Exception
	{
		// The height is set before the start; 320 pixels give room for 31 rows.
		Phone.height = "320";
		GameCanvas game = Phone.start(false, "memory");
		byte ball = game.ballColor;
		int[][] row = new int[GameCanvas.gridWidth][];
		for(int col = 0; col < row.length; col++)
			row[col] = new int[] {col, 27, (ball + 1) % GameCanvas.colorCount};
		Phone.lay(-1, row);
		Phone.press(Canvas.FIRE);
		Phone.waitFor(() -> game.state == 2);
		Phone.fire();
		// Column 4 of row 28 is under the deep row, not beyond it.
		assertEquals(ball, game.cellColors[4][28]);
	}
}
