/*
 * Runs a ball-matching level: colored balls hang in staggered lines from the top, and the player
 * aims and fires a ball from the bottom. Three or more touching balls of one color pop, together
 * with any ball no longer linked to the top line. keyPressed and keyReleased set state and the
 * held-key flags, update dispatches on state each frame, and paintFrame copies the prerendered
 * board image and drives aiming, flight and landing through phase. Board data lives in the
 * parallel arrays cellColors, cellX, cellY and columnHeights, with voidBall marking empty cells,
 * while colorCounts tallies each color so nextColor and advanceColors pick only colors still
 * present. Positions are fixed point with 2^20 per pixel, and the sine table takes 2^20 as a full
 * turn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
{
	public static final int dropBase;
	public static final int boardBase;
	public static final byte gridWidth = 10;
	public static final int screenWidth = GameUtil.screenWidth();
	public static final int screenHeight = GameUtil.screenHeight();
	/**
	 * Screen width in the same 20-bit fixed point as ballXFixed, so stepBall compares against it
	 * directly.
	 */
	public static final int screenWidthFixed = screenWidth << 20;
	public static final int columnCount;
	public static final int spriteCount = FrameTimer.imageCount;
	/**
	 * Quarter wave of a sine scaled to a peak of 99; sinFixed mirrors and negates it to cover all
	 * 256 steps of a turn.
	 */
	public static final byte[] sineTable = {
        0, 2, 4, 7, 9, 12, 14, 17, 19, 21, 24, 26, 29, 31, 33, 35, 38, 40, 42, 44, 47, 49,
        51, 53, 55, 57, 59, 61, 63, 65, 67, 68, 70, 72, 74, 75, 77, 78, 80, 81, 83, 84, 85,
        87, 88, 89, 90, 91, 92, 93, 94, 94, 95, 96, 97, 97, 98, 98, 98, 99, 99, 99, 99, 99
    };
    public static final int colorCount = 4;
    private static final int hudHeight = 16;
    /**
     * Color code stored for an empty cell; it lies outside 0..colorCount-1, and drawBoard,
     * floodFill, findHit and drawAimDots test for it.
     */
    private static final int voidBall = 80;

	static
	{
		// For a 208-pixel-high screen: boardBase 195, columnCount (208 - 10) / 10 = 19 lines of
		// balls, dropBase 200.
		boardBase = screenHeight - 6 - 7;
		columnCount = (screenHeight - 1 - 9) / 10;
		dropBase = boardBase + 6 - 1;
	}

	public int level = GameUtil.level;
	public boolean leftHeld, rightHeld;    //aim left, right [hold]
	public boolean blinkOn;
	/**
	 * The first index steps 12 pixels across (gridWidth slots), the second 10 pixels down
	 * (columnCount lines); cellX, cellY and visitMarks use the same layout.
	 */
	public byte[][] cellColors;    //color of ball [row][col]
	public int[][] cellX, cellY;   //coordinates of ball [row][col]
	public int[] columnHeights;   //number of cells in each column
	public byte shotsLeft; //misses remaining before new row drop
	/**
	 * Kept in step with cellColors by startLevel, removeCell, shiftRows and the landing code,
	 * because nextColor only returns colors whose count is nonzero.
	 */
	public int[] colorCounts; //count of each color on board
	public long phaseAngle, aimAngle;  //dot pulse phase, aim angle
	public int aimX, aimY, ballX, ballY, dropY;    //ball placement
	public byte ballColor, currentColor;   //color of ball being fired, next color
	/**
	 * Mode read by update: 0 level title, 1 start play, 2 playing, 3 paused, 4 level cleared, 5
	 * overlay, 7 loading, 8 game over; 6 and 9 rebuild the level through startLevel.
	 */
	public int state;
	public long ballXFixed, ballYFixed;    //fixed-point ball position
	public long ballVelX, ballVelY;    //base velocity X/Y
	public long leftHoldTime, rightHoldTime;   //how long the aim keys have been held
	/**
	 * Marks for floodFill: 0 unvisited, 1 visited but another color, 2 counted; clearGroup zeroes
	 * them before each search.
	 */
	public byte[][] visitMarks;//used by flood fill
	public static Graphics boardGraphics;
	public static Image boardImage;
	public static Graphics hudGraphics;
	public static Image hudImage;
	public SpriteSheet overlaySprite, backgroundSprite, ballSprite, dropSprite;
	public int score;
	public int pendingAction = 0;

	public SpriteSheet[] ballSprites = new SpriteSheet[9];
	public SpriteSheet nextBallMarker, shotsDigits;
	public String loadingText, leftLabel, rightLabel, pressKeyHint, levelTitle, levelClearedText, gameOverText;  //loaded texts
	public boolean repaintNeeded = true;    //needs a repaint
	public long lastTick; //previously recorded time value
	public int aimDotColor;
	public int hitRow, hitColumn;
	public int phase; // 0: not firing, 1: reset to fire, 2: firing (aiming), 3: fire & moving, 4: auto removal, 5: board cleared, 6: board overflowed
	/**
	 * enterPause and update's pause handling write this only when not already paused, so a second
	 * pause keeps the real state to return to.
	 */
	public int previousState;
	//frame timer value saved while paused
	public int savedDelay;
	public String introLoaded;   //texts are loaded while null

	public GameCanvas()
	{
		visitMarks = new byte[gridWidth][columnCount];
		cellColors = new byte[gridWidth][columnCount];
		cellX = new int[gridWidth][columnCount];
		cellY = new int[gridWidth][columnCount];
		columnHeights = new int[columnCount];
		colorCounts = new int[colorCount];
	    
		startLevel(true);
	}

	public final void startLevel(boolean first)
	{
		state = 0;
		phase = 1;
		repaintNeeded = true;
		lastTick = 0;
		blinkOn = true;
		// 2^21 >> 2 = 2^19 is half a table turn: sin gives 0 and cos gives -99, so the aim starts
		// straight up.
		aimAngle = 2097152L;
		ballColor = (byte)GameUtil.random(colorCount);
		currentColor = (byte)GameUtil.random(colorCount);
		shotsLeft = shotsForLevel();
		overlaySprite = null;  //overlay
		// Drops the previous overlay first so the collector can reclaim it before the large
		// allocations below.
		System.gc();
		if(ballSprite == null)
		{
			for(int i = 0; i < ballSprites.length; i++)
			{
				// The static hue is set before each construction, giving hues from 16 for i = 0 to
				// 16 + 2048 / 10 = 220 for i = 8.
				SpriteSheet.hue = 16 + 256 * i / (ballSprites.length + 1);
				ballSprites[i] = new SpriteSheet(4096, "/k20.hex");
			}
			nextBallMarker = SpriteSheet.load("/k21.hex");
			shotsDigits = SpriteSheet.load("/k22.hex");
			// The last sheet draws board balls and the shooter ball, and a null ballSprite is the
			// test for whether sprites still need loading.
			ballSprite = ballSprites[ballSprites.length - 1];
		}
		//Starting row configuration
		layoutCells(1);  //lay out grid
		// Only the first startRows lines get random balls; every other cell is voidBall, and
		// colorCounts is rebuilt from zero to match.
		int startRows = startRows();
		for(int i = 0; i < colorCount; i++)
			colorCounts[i] = 0;

		for(int col = 0; col < columnCount; col++)
		{
			for(int row = 0; row < columnHeights[col]; row++)
			{
				byte color;
				if(col < startRows)
				{
					color = (byte)GameUtil.random(colorCount);
					
					colorCounts[color]++;
				}
				else
					color = voidBall;

				cellColors[row][col] = color;
			}
		}
		//boardGraphics and boardImage
		if(boardGraphics == null)
		{
			// Created once and shared by every later level, as are hudImage and hudGraphics.
			boardImage = newImage(screenWidth, screenHeight); //[0-screen width], [0-screen height]
			boardGraphics = boardImage.getGraphics();
		}
		//hudGraphics and hudImage
		backgroundSprite = null;
		System.gc();
		if(hudGraphics == null)
		{
			hudImage = newImage(screenWidth, hudHeight); //second image canvas
			hudGraphics = hudImage.getGraphics();
		}

		SpriteSheet.hue = 24;
		SpriteSheet.saturation = 48;
		// The HUD strip is painted once per level from a tinted background, and that sheet is
		// released before the board background, with other hue and saturation settings, goes into
		// the same field.
		backgroundSprite = new SpriteSheet(5184, 1 + (level - 1) % spriteCount);
	    
		if(dropSprite == null)
			dropSprite = SpriteSheet.load("/k23.hex", 4096);
		backgroundSprite.draw(hudGraphics, 0, 0, -16);
		backgroundSprite = null;
		System.gc();
		SpriteSheet.hue = 51;
		SpriteSheet.saturation = 0;
		backgroundSprite = SpriteSheet.load(1 + (level - 1) % spriteCount, 4160);
		
		try
		{
			// Any read or parse failure falls back to light grey.
			aimDotColor = Integer.parseInt(GameUtil.readText(0, "/k24.hex"));
		    
		}
		catch(Exception e)
		{
			aimDotColor = 0xC0C0C0;
		}
		
		drawBoard();
	    
		if(pressKeyHint == null)
		{
			loadingText = GameUtil.getText(10);
			leftLabel = GameUtil.getText(5);
			rightLabel = GameUtil.getText(15);
			pressKeyHint = GameUtil.getText(7);
		}
		
		if(introLoaded == null)
		{
			levelTitle = GameUtil.getText(6);
			levelClearedText = GameUtil.getText(8);
			gameOverText = GameUtil.getText(9);
		}
		// Short frame delay for play; the title, pause and end screens raise it to 200 so text
		// blinks.
		FrameTimer.setDelay(5);
	}

	public final void keyPressed(int code, int gameAction)
	{
	    
		// Soft keys are handled first and never reach the game actions; both are ignored while the
		// cleared text or overlay is up (states 4 and 5).
		if(isLeftSoftKey(code))
		{
			if(state != 4 && state != 5)
			{
				// Left soft key toggles pause; right soft key pauses, or requests exit when
				// already paused.
				if(state == 3)
					resumeFromPause();
				else
					enterPause(true);
			}
		    
			return;
		}
	    
		if(isRightSoftKey(code))
		{
			if(state != 4 && state != 5)
			{
				if(state == 3)
					requestExit();
				else
					enterPause(false);
			}
		    
			return;
		}

		switch(code)
		{
		case Canvas.KEY_STAR:
			if(ScreenConfig.cheatsEnabled)
				nextLevel();
			break;

		default:
			switch(gameAction)
			{
			case Canvas.FIRE:
				switch(state)
				{
				case 0:
					state = 1;
				    
					break;

				case 2:
					if(phase == 2)
					{
						phase = 3;	//fire ball
						requestRepaint();
					}
					break;

				case 4:
					overlaySprite = null;  //overlay
					System.gc();
					GameUtil.releaseResources();
					// nextLevel has already raised level, so level - 2 gives the image the cleared
					// level used as level - 1: after clearing level 1, level is 2 and 1 + 0 %
					// spriteCount = 1 as before.
					overlaySprite = SpriteSheet.load(1 + (level - 2) % spriteCount, 64);
					state = 5;
				    
					break;
		
				case 5:
					// The loading text shows for one frame, then update moves to state 6 and
					// rebuilds the level.
					state = 7;
					break;

				case 8:
					state = 9;
					break;
				}
				break;
		
			case Canvas.LEFT:
				leftHeld = true;
				break;
		
			case Canvas.RIGHT:
				rightHeld = true;
				break;
			}
			break;
		}
	}

	public final boolean isRightSoftKey(int code)
	{
		return code == -7;
	}

	public final boolean isLeftSoftKey(int code)
	{
		return code == -6;
	}
	
	public final void enterPause(boolean forceOptions)
	{
		// Only the first pause records state and frame delay, so pausing again does not overwrite
		// them with the pause values.
		if(state != 3)
		{
			previousState = state;
			savedDelay = FrameTimer.getDelay();
		}
		state = 3;
	}

	public final void keyReleased(int code, int gameAction)
	{
		if(isLeftSoftKey(code) || isRightSoftKey(code))
			return;

		switch(gameAction)
		{
		case Canvas.LEFT:
			leftHeld = false;
			// Resetting the hold time makes the next press start turning slowly again.
			leftHoldTime = 0;
			return;

		case Canvas.RIGHT:
			rightHeld = false;
			rightHoldTime = 0;
			return;
		}
	}
	
	/**
	 * Level 1 fills 2 lines, level 2 fills 3, later levels max(level - 6, 4): 4 up to level 10,
	 * then one more per level, capped at columnCount - 3, which wins even when below 4.
	 */
	public final int startRows()
	{
		switch(level)
		{
		case 1:
			return 2;
		case 2:
			return 3;
		}
		return Math.min(Math.max(level - 6, 4), columnCount - 3);
	}

	/**
	 * At level 1, shotsLeft starts at 9 and drops below zero on the 10th miss; from level 10 on
	 * every miss drops a new line.
	 */
	public final byte shotsForLevel()
	{
		return (byte)Math.max(10 - level, 0);
	}
    
	/**
	 * Retries random colors until one has a nonzero count; andCount adds the new ball to the tally
	 * for callers that place it on the board.
	 */
	public final byte nextColor(boolean andCount)
	{
		byte color;
		do
			color = (byte)GameUtil.random(colorCount);
		while(colorCounts[color] == 0);
		
		if(andCount)
			colorCounts[color]++;
			
		return color;
	}

	public static final Image newImage(int width, int height)
	{
		return Image.createImage(width, height);
	}

	public static final void drawFilledRect(Graphics g, int x, int y, int width, int height)
	{
		g.fillRect(x, y, width, height);
	}

	public static final void setClipRect(Graphics g, int x, int y, int width, int height)
	{
		g.setClip(x, y, width, height);
	}

	public final void requestExit()
	{
		FrameTimer.setDelay(savedDelay);
		pendingAction = 3;
	}

	public final void requestRepaint()
	{
		repaintNeeded = true;
	}

	public static final int sinFixed(long angleFixed)
	{
		// Bits 12..19 pick one of 256 steps, so a full turn is 2^20; the quadrants reuse the
		// 64-entry table by mirroring and negating. Example: 2^19 gives step 128 and returns
		// -sineTable[0] = 0.
		int table = (int)(angleFixed >> 12) & 0xff;
		if(table < 64)
			return sineTable[table];
		if(table < 128)
			return sineTable[127 - table];
		if(table < 192)
			return -sineTable[table - 128];
		else
			return -sineTable[63 - (table - 192)];
	}

	public static final int cosFixed(long angleFixed)
	{
		// 262144 = 2^18 is a quarter turn, so cosine is sine 64 steps ahead.
		return sinFixed(angleFixed + 262144L);
	}

	public final void endGame()
	{
		// The high score is written only when beaten; state 8 then shows the game-over text.
		if(score > GameUtil.highScore)
		{
			GameUtil.highScore = score;
			GameUtil.save();
		}
		state = 8;
	}

	public final void shiftRows()
	{
		layoutCells(cellX[0][0]);
		// Copies from the bottom up so each line is read before it is overwritten; the last line's
		// contents are dropped.
		for(int col = columnCount - 1; col > 0; col--)
		{
			for(int row = 0; row < gridWidth; row++)
				cellColors[row][col] = cellColors[row][col - 1];
		}
		// The new top line uses only colors still on the board and adds them to the tally.
		for(int row = 0; row < columnHeights[0]; row++)
			cellColors[row][0] = nextColor(true);
	}

	public final void layoutCells(int rowOffset)
	{
		int y = 1;
		for(int col = 0; col < columnCount; col++)
		{
			int x = 0;
			// The offset flips for each column between 7 and 1, staggering alternate columns by 6
			// pixels; floodFill and drawAimDots test cellX[0][col] == 1 to know which neighbour
			// pattern a column uses.
			rowOffset = rowOffset != 1 ? 1 : 7;
			// Every line is reset to the full gridWidth slots, at y = 1, 11, 21 and so on.
			columnHeights[col] = gridWidth;
			for(int row = 0; row < gridWidth; row++)
			{
				cellX[row][col] = x + rowOffset;
				cellY[row][col] = y;
				// Slots are 12 pixels apart, one ball width, while lines are only 10 apart because
				// neighbouring lines are staggered by 6.
				x += 12;
			}

			y += gridWidth;
		}
	}

	/**
	 * Returns false, with nothing removed, when the group holding the landed ball has fewer than
	 * three balls. Otherwise it removes the group, floods from the top line to mark balls still
	 * linked to it, and removes every occupied cell left unmarked. Each removal starts its pop
	 * 104857 later than the previous one, so pops play in sequence.
	 */
	public final boolean clearGroup(int column, int row)
	{
		int delay = 0;
		for(int col = 0; col < columnCount; col++)
		{
			for(int cellRow = 0; cellRow < gridWidth; cellRow++)
				visitMarks[cellRow][col] = 0;
		}
		// visitMarks must all be zero here, or floodFill would stop at old marks.
		if(floodFill(false, cellColors[column][row], column, row, 0) > 2)
		{
			for(int col = 0; col < columnCount; col++)
			{
				for(int cellRow = 0; cellRow < gridWidth; cellRow++)
				{
					if(visitMarks[cellRow][col] == 2) //color match to clear
						delay = removeCell(delay, cellRow, col);
					// Zeroing in the same pass readies the marks for the connectivity flood below.
					visitMarks[cellRow][col] = 0;
				}
			}
			for(int col= 0 ; col < gridWidth; col++)
				floodFill(true, 0, col, 0, 0);
			for(int col= 0; col < columnCount; col++)
			{
				for(int cellRow = 0; cellRow < columnHeights[col]; cellRow++)
				{
					if(cellColors[cellRow][col] == voidBall)
						continue;
					if(visitMarks[cellRow][col] == 0)
						delay = removeCell(delay, cellRow, col);
				}
			}
		    
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Scans 4 lines from (ballY - 6) / 10 and 3 slots from (ballX - 18) / 12 for cells whose
	 * centre is within 12 pixels of the ball centre. colorMode false looks for occupied cells, to
	 * stop the ball in flight; true looks for empty cells, to choose where it settles. The nearest
	 * match goes to hitColumn (slot) and hitRow (line).
	 */
	public final boolean findHit(boolean colorMode)
	{
		int bx = (int)(ballXFixed >> 20);
		int by = (int)(ballYFixed >> 20);
		int startX = bx - 12 - 6;
		int startY = by - 6;
		int colStart = startX / 12;
		int rowStart = startY / 10;
		boolean hit = false;
		int bestDist = 10000;
		for(int col = rowStart; col < rowStart + 4; col++)
		{
			for(int row = colStart; row < colStart + 3; row++)
			{
				if(row < 0 || col < 0 || col >= columnCount || row >= columnHeights[col])
					continue;
				int cx = cellX[row][col] + 6;
				int cy = cellY[row][col] + 6;
				if(colorMode ^ (cellColors[row][col] != voidBall))
				{
					int dx = cx - bx;
					int dy = cy - by;
					int dist2 = dx * dx + dy * dy;
					// 144 = 12 squared, one ball diameter between centres.
					if(dist2 < 144)
					{
						hit = true;
						if(dist2 < bestDist)
						{
							bestDist = dist2;
							hitColumn = row;
							hitRow = col;
						}
					}
				}
			}

		}

		return hit;
	}

	/**
	 * Adds the cells connected to (col, row), col being the slot and row the line, to currentCount
	 * and returns the total. Out-of-range, empty or already marked cells stop the walk; with
	 * clearMode false a cell of another color is marked 1 and not counted. Recursion depth can
	 * reach the number of connected cells.
	 */
	public final int floodFill(boolean clearMode, int originalColor, int col, int row, int currentCount)
	{
		if(col < 0 || row < 0 || row >= columnCount || col >= columnHeights[row] ||
				cellColors[col][row] == voidBall || visitMarks[col][row] != 0)
			return currentCount;
		if(!clearMode && cellColors[col][row] != originalColor)
		{
			visitMarks[col][row] = 1;
			return currentCount;
		}
		visitMarks[col][row] = 2;
		currentCount++;
		currentCount = floodFill(clearMode, originalColor, col + 1, row, floodFill(clearMode, originalColor, col - 1, row, currentCount));
		// When this line has offset 1 the lines above and below sit 6 pixels further right, so the
		// touching slots there are col and col - 1; for an offset-7 line they are col and col + 1.
		if(cellX[0][row] == 1)
		{
			currentCount = floodFill(clearMode, originalColor, col, row + 1, 
					floodFill(clearMode, originalColor, col - 1, row + 1, 
							floodFill(clearMode, originalColor, col, row - 1, 
									floodFill(clearMode, originalColor, col - 1, row - 1, currentCount))));
		} 
		else
		{
			currentCount = floodFill(clearMode, originalColor, col + 1, row + 1,
					floodFill(clearMode, originalColor, col, row + 1, 
							floodFill(clearMode, originalColor, col + 1, row - 1, 
									floodFill(clearMode, originalColor, col, row - 1, currentCount))));
		}
		
		return currentCount;
	}

	/**
	 * Lowers the color tally, starts a pop effect at the ball's position after delay and empties
	 * the cell; the returned delay is one step later, 104857 being the same limit paintFrame puts
	 * on elapsed.
	 */
	public final int removeCell(int delay, int row, int col)
	{
		byte color = cellColors[row][col];
		colorCounts[color]--;
		EffectManager.add(delay, color, cellX[row][col], cellY[row][col]);
		cellColors[row][col] = voidBall;
		return delay + 104857;
	}

	/**
	 * Any ball in the last line means the board has overflowed.
	 */
	public final boolean hasFilledLastColumn()
	{
		for(int row = 0; row < columnHeights[columnCount - 1]; row++)
		{
			if(cellColors[row][columnCount - 1] != voidBall)
				return true;
		}

		return false;
	}

	/**
	 * Moves the preview color into the shooter and draws a new preview from colors still present;
	 * returns true when the board is empty, leaving the preview unchanged.
	 */
	public final boolean advanceColors()
	{
		int total = 0;
		for(int i = 0; i < colorCount; i++)
			total += colorCounts[i];

		ballColor = currentColor;
		if(total > 0)
			currentColor = nextColor(false);
		return total == 0;
	}

	public final int getPendingAction()
	{
		// Asking for the exit action also clears the running effects.
		if(pendingAction == 3)
			EffectManager.reset();
		return pendingAction;
	}

	/**
	 * Called each frame: draws the overlay in state 5, nothing in state 6 and the board otherwise,
	 * then acts on state.
	 */
	public final void update(Graphics g)
	{
		if(state == 7)
		{
			overlaySprite.draw(g, 0, 0, 0);
			GameUtil.drawText(g, loadingText, 10000, (screenHeight - GameUtil.font.height >> 1) - (ScreenConfig.fontHeight >> 1));
			// The next call runs startLevel(false) in state 6 without drawing, so the loading text
			// stays up while the level is built.
			state = 6;
		} 
		else
		{
			if(state != 6)
			{
				if(state == 5)
					overlaySprite.draw(g, 0, 0, 0);
				else
					paintFrame(g);
			}
			
			switch (state)
			{
			case 0:
				FrameTimer.setDelay(200);
				drawCenteredText(g, new StringBuffer().append(levelTitle).append(" ").append(level).toString(), null, false);
				blinkOn = !blinkOn;
				requestRepaint();
				break;
				
			case 1:
				// Restores the fast frame delay and drops any pause request made before play
				// began.
				FrameTimer.setDelay(5);
				GameUtil.pauseRequested = false;
				state = 2;
				requestRepaint();
				break;
			case 2:
				// Pause requested outside the key handlers: same bookkeeping as enterPause, plus
				// releasing both aim keys so the aim does not keep turning after resume.
				if(GameUtil.pauseRequested)
				{
					GameUtil.pauseRequested = false;
					if(state != 3)
					{
						previousState = state;
						savedDelay = FrameTimer.getDelay();
					}
					state = 3;
					leftHeld = false;
					leftHoldTime = 0;
					rightHeld = false;
					rightHoldTime = 0;
				} 
				break;
			    
			case 3:
				FrameTimer.setDelay(200);
				if(GameUtil.pauseRequested)
					GameUtil.pauseRequested = false;	//drain queued input while paused
			    
				if(blinkOn)
				{
					GameUtil.drawText(g, leftLabel, 1, screenHeight - ScreenConfig.fontHeight - 1);
					// drawText called with a null Graphics returns a value used here as the label
					// width, to right-align it.
					GameUtil.drawText(g, rightLabel, screenWidth - GameUtil.drawText(null, rightLabel, 0, 0) - 1, screenHeight - ScreenConfig.fontHeight - 1);
				}
				blinkOn = !blinkOn;
				requestRepaint();
				break;

			case 4:
				FrameTimer.setDelay(200);
				drawCenteredText(g, levelClearedText, null, false);
				blinkOn = !blinkOn;
				requestRepaint();
				break;
			    
			case 5:
				drawCenteredText(g, "", null, true);
				blinkOn = !blinkOn;
				break;
			    
			case 6:
				startLevel(false);
				break;

			case 8:
				FrameTimer.setDelay(200);
				drawCenteredText(g, gameOverText, null, false);
				blinkOn = !blinkOn;
				requestRepaint();
				break;

			case 9:
				startLevel(true);
				break;
			}
		}
	}

	public final void paintFrame(Graphics g)
	{
		long now = System.currentTimeMillis();
		long elapsed = 0;
		// Time advances only while playing. Milliseconds since the last frame become
		// 2^20-per-second units capped at 104857, about 0.1 second: 50 ms gives (50 << 20) / 1000
		// = 52428.
		if(state != 2)
			lastTick = 0;
		else
		{
			if(lastTick != 0)
				elapsed = Math.min((now - lastTick << 20) / 1000L, 104857L);
			lastTick = now;
		}
		//phase is similar to state, mostly paint related
		if(phase == 2 && !repaintNeeded)
			setClipRect(g, aimX - 2, aimY - 2, 5, 5);
		else if(phase == 3 && !repaintNeeded)
			setClipRect(g, ballX - 6, ballY - 6, 12, dropY < screenHeight ? screenHeight - ballY + 6 : 12);
	    
		// Without a pending full repaint, the clip set above limits this copy to the aim marker's
		// 5-by-5 area or the ball's strip down to the drop sprite, erasing only what moved.
		g.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		if(phase == 2 || phase == 3)
			setClipRect(g, 0, 0, screenWidth, screenHeight);
		
		repaintNeeded = false;
		
		if(state == 3)
		{
			setClipRect(g, 0, screenHeight - 12 - 1, 16, 13);
			g.drawImage(hudImage, 0, screenHeight - hudHeight, Graphics.TOP | Graphics.LEFT);
			setClipRect(g, 0, 0, screenWidth, screenHeight);
		}
		
		switch(phase)
		{
		case 2: //aiming
		case 1: //reset to fire
			if(leftHeld)
			{
				// Hold time grows by twice elapsed up to 2^20 and the angle moves by holdTime *
				// elapsed >> 20, so turning speeds up over half a second to a quarter turn per
				// second. The clamps keep the aim about 72 degrees either side of straight up.
				leftHoldTime = Math.min(leftHoldTime + (elapsed << 1), 1048576L);
				aimAngle = Math.min(aimAngle + (leftHoldTime * elapsed >> 20), 2936012L);
			}
			if(rightHeld)
			{
				rightHoldTime = Math.min(rightHoldTime + (elapsed << 1), 1048576L);
				aimAngle = Math.max(aimAngle - (rightHoldTime * elapsed >> 20), 1258291L);
			}
			// aimAngle >> 2 maps the angle onto the table's 2^20 turn; the aim marker sits 25 % of
			// the ±99 range, about 25 pixels, from the ball.
			int aimOffsetX = sinFixed(aimAngle >> 2) * 25 / 100;
			int aimOffsetY = cosFixed(aimAngle >> 2) * 25 / 100;
			phaseAngle += elapsed << 1;	//pulsing of dots
			if(phaseAngle > 1048576L)
				phaseAngle = 0;
			ballX = screenWidth / 2;	//ball center around screen middle
			ballY = boardBase;
			
			dropY = dropBase;

			aimX = ballX + aimOffsetX;
			aimY = ballY + aimOffsetY;
			ballXFixed = ballX << 20;	//fixed point
			ballYFixed = ballY << 20;	//fixed point
			// Velocity is the aim offset in fixed point, 24 pixels when aiming straight up;
			// stepBall scales it by four, so the ball covers about 96 pixels per second.
			ballVelX = aimX - ballX << 20;
			ballVelY = aimY - ballY << 20;
			ballSprite.draw(g, 4, aimX - 2, aimY - 2);  //spark
			ballSprite.draw(g, ballColor, ballX - 6, ballY - 6); //ball image
			
			dropSprite.draw(g, ballColor, ballX - 6, dropY);
			
			// Levels 1 to 4 show 4 down to 1 guide dots.
			if(level < 5)
				drawAimDots(g, 5 - level);	//dotted aiming line
	
			if(phase == 1)
				phase = 2;
			break;
			
		case 3: //move ball
			// The phase stays 3 until stepBall reports contact with a ball or the top.
			boolean landed = stepBall(elapsed);

			ballSprite.draw(g, ballColor, ballX - 6, ballY - 6);
			
			if(dropY < screenHeight)
				dropSprite.draw(g, ballColor, ballX - 6, dropY);
			
			if(!landed)
				break;

			// Settles the ball in the empty cell nearest its final position and counts it.
			findHit(true);
			cellColors[hitColumn][hitRow] = ballColor;
			colorCounts[ballColor]++;
			// A match skips the miss count; phase 5 follows when the board is empty, otherwise
			// phase 4 waits for the pops.
			if(clearGroup(hitColumn, hitRow))
			{
				phase = 4;
				drawBoard();
				if(advanceColors())
					phase = 5;
				else
					phase = 4;
			}
			else if(hasFilledLastColumn())
			{
				phase = 6;
				drawBoard();
			}
			else
			{
				phase = 1;
				shotsLeft--;
				// A miss: after the allowed misses a new line drops and the count restarts, and
				// the drop itself can overflow the board.
				if(shotsLeft < 0)
				{
					shotsLeft = shotsForLevel();
					shiftRows();
					if(hasFilledLastColumn())
						phase = 6;
				}
				advanceColors();
				drawBoard();
			}
			break;
	
		case 6: //board overflowed
			phase = 0;
			endGame();
			break;

		case 5: //board cleared
		case 4: //auto removal
			// Pop effects must all finish before play resumes or the next level starts.
			if(EffectManager.current == null)
			{
				if(phase == 5)
				{
					phase = 0;
					nextLevel();
				} 
				else
				{
					phase = 1;
					drawBoard();
				}
			} 
			else
			{
				EffectManager.current.paint(g, elapsed, ballSprites);
			}
			break;
		}
	}
    
	/**
	 * Advances the ball in slices of at most 6291, about 6 ms, so contact is tested at short
	 * steps; each slice moves it by velocity * slice >> 18. Side walls reflect the centre about x
	 * = 7 and screenWidth - 7. Returns false when the time runs out first, true once the ball's
	 * top passes y = 0 or it touches a ball.
	 */
	public final boolean stepBall(long elapsed)
	{
		do
		{
			if(elapsed <= 0)
				return false;
			long slice = elapsed;
			if(slice > 6291L)
				slice = 6291L;
			elapsed -= slice;
			ballXFixed += ballVelX * slice >> 18;
			ballYFixed += ballVelY * slice >> 18;
			if(ballXFixed < 7340032L)
			{
				// Example: a centre at x = 5 becomes 14 - 5 = 9, the same 2 pixels inside the
				// bound.
				ballXFixed = 14680064L - ballXFixed;
				ballVelX = -ballVelX;
			}
			if(ballXFixed + 7340032L >= screenWidthFixed)
			{
				ballXFixed = screenWidthFixed - (ballXFixed + 7340032L - screenWidthFixed) - 7340032L;
				ballVelX = -ballVelX;
			}
			ballX = (int)(ballXFixed >> 20);
			ballY = (int)(ballYFixed >> 20);
			
			// The drop sprite moves down as far as the ball has risen and leaves the screen once
			// the ball is high enough.
			dropY = dropBase + (boardBase - ballY);
			
		} while(ballY - 6 >= 0 && !findHit(false));
	
		return true;
	}

	public final void drawCenteredText(Graphics g, String centered, String below, boolean alignBottom)
	{
		// A single line is drawn half a line above the middle, a pair a full line above with below
		// at the middle; the blinking prompt goes one spacing below, or at the bottom edge when
		// alignBottom.
		int spacing = (ScreenConfig.fontHeight + ScreenConfig.lineSpacing) / (below == null ? 2 : 1);
		int y = screenHeight - ScreenConfig.fontHeight >> 1;
		GameUtil.drawText(g, centered, 10000, y - spacing);
	    
		if(below != null)
			GameUtil.drawText(g, below, 10000, y);
	    
		if(blinkOn)
		{
			int promptY = alignBottom ? screenHeight - ScreenConfig.fontHeight - 1 : y + spacing;
			GameUtil.drawText(g, pressKeyHint, 10000, promptY);
		}
	}

	/**
	 * Steps every 5 pixels along the aim from 25 pixels out, shifted by up to 25 pixels through
	 * phaseAngle so the dots move, and draws only every fifth point, giving repeatCount dots 25
	 * apart. It stops at the first point above the top or over an occupied or out-of-range cell,
	 * and requests a full repaint so old dots are erased.
	 */
	public final void drawAimDots(Graphics g, int repeatCount)
	{
		int drawn = 0;
		int distance = 25;
		int spacing = 5;
		for(int i = 0; i < repeatCount * 5; i++)
		{
			drawn++;
			int t = distance + i * spacing + (int)(phaseAngle * 25L >> 20);
			int x = ballX + sinFixed(aimAngle >> 2) * t / 100 - 1;
			int y = ballY + cosFixed(aimAngle >> 2) * t / 100 - 1;
			if(y < 1)
				return;
			//row
			int row = (y - 1) / 10;
			//col
			int col = (x - 1 - (cellX[0][row] == 1 ? 0 : 6)) / 12;
			if(col < 0 || col >= cellX.length || cellColors[col][row] != voidBall)
				return;
			if(drawn == 5)
			{
				drawn = 0;
				g.setColor(aimDotColor);
				drawFilledRect(g, x, y, 2, 2);
				repaintNeeded = true;
			}
		}
	}

	/**
	 * Rebuilds the off-screen board that paintFrame copies each frame: background, HUD strip,
	 * every occupied cell, the preview color and the misses left. Changes to cellColors,
	 * currentColor or shotsLeft appear only after this runs.
	 */
	public final void drawBoard()
	{
		backgroundSprite.draw(boardGraphics, 0, 0, 0);
		boardGraphics.drawImage(hudImage, 0, screenHeight - hudHeight, Graphics.TOP | Graphics.LEFT); //hud image
		for(int col = 0; col < columnCount; col++)
		{
			for(int row = 0; row < columnHeights[col]; row++)
			{
				int x = cellX[row][col];
				int y = cellY[row][col];
				byte color = cellColors[row][col];
				if(color == voidBall)
					continue;   //no sprites for empty cells
				ballSprite.draw(boardGraphics, color, x, y);
			}
		}
		nextBallMarker.draw(boardGraphics, currentColor, 1, screenHeight - nextBallMarker.height - 1);
		shotsDigits.draw(boardGraphics, shotsLeft, 10, screenHeight - shotsDigits.height - 1);
	}


	/**
	 * Restores the frame delay and state saved by the first pause.
	 */
	public final void resumeFromPause()
	{
		FrameTimer.setDelay(savedDelay);
		state = previousState;
		requestRepaint();
	}

	/**
	 * The raised level is saved at once; state 4 shows the cleared text, and FIRE then leads
	 * through the overlay and loading to startLevel.
	 */
	public final void nextLevel()
	{
		GameUtil.level++;  
		level++;
		GameUtil.save();
	    
		state = 4;
	}
}
