import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and its frame loop: each frame repaints through GameCanvas.update, then
 * waits the delay that the game sets.
 */
public final class FrameTimer extends Canvas implements Runnable
{
	public static final int imageCount = 4;    //level pictures /k1.hex../k4.hex
	private static int delay;
	public final GameUtil midlet;
	public GameCanvas game;

	public FrameTimer(GameUtil midlet)
	{
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	public static final void setDelay(int delayMillis)
	{
		delay = delayMillis;
	}

	public static final int getDelay()
	{
		return delay;
	}

	public final void run()
	{
		// getPendingAction answers 3 once the right soft key is pressed in the pause screen.
		while(game.getPendingAction() != 3)
		{
			repaint();
			// serviceRepaints waits until paint has run, so the sleep follows each drawn frame and
			// repaints never pile up.
			serviceRepaints();
			try
			{
				Thread.sleep(delay);
			}
			catch(InterruptedException e)
			{
			}
		}
		// destroyApp saves the level and high score before the MIDlet ends.
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	protected final void paint(Graphics g)
	{
		// The canvas is shown before startApp builds the game, so early paints find no game.
		if(game != null)
			game.update(g);
	}

	protected final void keyPressed(int code)
	{
		game.keyPressed(code, getGameAction(code));
	}

	protected final void keyReleased(int code)
	{
		game.keyReleased(code, getGameAction(code));
	}

	protected final void hideNotify()
	{
		// Any other screen shown over the canvas requests the pause.
		GameUtil.pauseRequested = true;
	}
}
