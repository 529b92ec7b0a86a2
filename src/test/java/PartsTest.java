/*
 * Tests sprite recolouring, frame drawing, text, effects, the sine table and the staggered flood
 * fill, with the MIDlet started once for the class so that pictures and the font can load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules and parts the jobs rest on, with the MIDlet running so that pictures load. */
public class PartsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start(false, "memory");
	}

	@AfterClass
	public static void exit() throws Exception
	{
		Phone.exit();
	}

	private static int pixel(Image image, int x, int y)
	{
		int[] argb = new int[1];
		image.getRGB(argb, 0, 1, x, y, 1, 1);
		return argb[0];
	}

	@Test
	public void sheetsTurnHueAndSetSaturationAsTheyLoad()
	{
		// Level picture 1 is flat 0x203060: half a turn gives 0x605020, no saturation gives grey.
		SpriteSheet.hue = 128;
		// Traced through recolor, 0x203060 gives value 96, delta 64, saturation 170 and hue 960;
		// adding 768 gives 192, in sector 0, so red 96, green 80 and blue 32.
		assertEquals(0xFF605020, pixel(new SpriteSheet(0x1040, 1).image, 5, 5));
		SpriteSheet.saturation = 0;
		// With saturation 0, p, q and t all equal value, so every channel becomes 96.
		assertEquals(0xFF606060, pixel(new SpriteSheet(0x440, 1).image, 5, 5));
		// Flag 0x40 alone skips recolouring, so the pixel comes back unchanged.
		assertEquals(0xFF203060, pixel(SpriteSheet.load(1, 0x40).image, 5, 5));
	}

	@Test
	public void aFrameIsDrawnWithItsTopLeftAtTheGivenPlace()
	{
		SpriteSheet markers = SpriteSheet.load("/k21.hex");
		Image image = Image.createImage(32, 16);
		// Flags 0 make square frames, so frame 2 starts at 2 * height in the picture; it is drawn
		// with its top left at (5, 3).
		markers.draw(image.getGraphics(), 2, 5, 3);
		assertEquals(pixel(markers.image, 2 * markers.height + 3, 3), pixel(image, 5 + 3, 3 + 3));
		// One pixel past the frame's right edge the new image keeps its white fill, so only one
		// frame width is copied.
		assertEquals(0xFFFFFFFF, pixel(image, 5 + markers.height + 1, 3 + 3));
		assertNotEquals(pixel(markers.image, markers.height + 3, 3), pixel(image, 5 + 3, 3 + 3));
	}

	@Test
	public void textIsMeasuredWithoutGraphicsAndCentredAtX10000() throws Exception
	{
		// A null Graphics only measures: five characters of square glyphs.
		assertEquals(5 * GameUtil.font.height, GameUtil.drawText(null, "Level", 0, 0));
		Image image = Image.createImage(128, GameUtil.font.height);
		Graphics g = image.getGraphics();
		g.setColor(0x00FF00);
		g.fillRect(0, 0, 128, 8);
		int width = GameUtil.drawText(g, "MW", 10000, 0);
		int left = 128, right = 0;
		for(int x = 0; x < 128; x++)
		{
			if(pixel(image, x, 3) != 0xFF00FF00)
			{
				left = Math.min(left, x);
				right = Math.max(right, x);
			}
		}
		// The inked pixels must lie inside the centred span and reach both sides of the middle
		// column 64.
		assertTrue(left >= (128 - width) / 2 && right < (128 + width) / 2 && left < 64 && right >= 64);
		assertEquals("second", GameUtil.readText(1, "/lines.hex"));
		assertEquals("third", GameUtil.readText(2, "/lines.hex"));
		assertEquals("Level", GameUtil.getText(6));
	}

	@Test
	public void effectsStartInTheirDelayOrderAndAllEndAndResetDropsThem()
	{
		SpriteSheet[] sprites = Phone.game.ballSprites;
		Image image = Image.createImage(36, 12);
		Graphics g = image.getGraphics();
		EffectManager.reset();
		for(int i = 0; i < 3; i++)
			EffectManager.add(i * 104857, (byte)i, i * 12, 0);
		for(int i = 0; i < 3; i++)
		{
			assertEquals(0xFFFFFFFF, pixel(image, i * 12 + 6, 6));
			// paint ages every effect in the shared list, not just current. The ages after each
			// call are 1, -104856, -209713, then 104858, 1, -104856, then 209715, 104858, 1, so
			// effect i first shows at call i.
			EffectManager.current.paint(g, i == 0 ? 1 : 104857, sprites);
			assertNotEquals(0xFFFFFFFF, pixel(image, i * 12 + 6, 6));
		}
		for(int i = 0; i < 10 && EffectManager.current != null; i++)
			EffectManager.current.paint(g, 104857, sprites);
		assertNull(EffectManager.current);
		EffectManager.add(0, (byte)0, 0, 0);
		EffectManager.reset();
		assertNull(EffectManager.current);
	}

	@Test
	public void sineAndCosineCoverTheFourQuadrants()
	{
		// 2^20 is a full turn, 4096 one table step; the table's quarter wave runs 0..99.
		assertEquals(38, GameCanvas.sinFixed(16 * 4096));
		assertEquals(35, GameCanvas.sinFixed(112 * 4096));
		assertEquals(-38, GameCanvas.sinFixed(144 * 4096));
		assertEquals(-35, GameCanvas.sinFixed(240 * 4096));
		assertEquals(99, GameCanvas.cosFixed(0));
		assertEquals(-99, GameCanvas.cosFixed(128 * 4096));
	}

	@Test
	public void floodFillFollowsTheStaggerOfEachRow() throws Exception
	{
		GameCanvas game = new GameCanvas();
		byte[][] cells = game.cellColors;
		for(int col = 0; col < GameCanvas.gridWidth; col++)
		{
			for(int row = 0; row < GameCanvas.columnCount; row++)
				cells[col][row] = 80;
		}
		// Row 1 sits 6 pixels left of rows 0 and 2: its diagonal neighbours are columns col - 1 and col.
		cells[4][1] = cells[3][0] = cells[3][2] = cells[5][0] = cells[5][2] = 1;
		// From (4, 1) the fill reaches (3, 0) and (3, 2) but not the cells in column 5, which
		// gives 3.
		assertEquals(3, game.floodFill(false, 1, 4, 1, 0));
		// Row 2 sits 6 pixels right of rows 1 and 3: its diagonal neighbours are columns col and col + 1.
		game.visitMarks = new byte[GameCanvas.gridWidth][GameCanvas.columnCount];
		cells[4][1] = cells[3][0] = cells[3][2] = cells[5][0] = cells[5][2] = 80;
		cells[4][6] = cells[5][5] = cells[5][7] = cells[3][5] = cells[3][7] = 2;
		// Row 6 lies like row 2, so from (4, 6) the fill reaches (5, 5) and (5, 7) but not column
		// 3, again 3.
		assertEquals(3, game.floodFill(false, 2, 4, 6, 0));
	}
}
