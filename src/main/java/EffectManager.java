import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The pop effect of removed balls. Each effect waits out its delay, then shows its ball through
 * the eight hue-turned sheets in turn and is dropped. Times are fixed point, 2^20 = one second.
 */
public final class EffectManager
{
	private static final int duration = 262144;    //a quarter second, 2^15 per sheet
	private static final Vector effects = new Vector();
	public static EffectManager current;    //first running effect, null when none is left
	public int age;    //below zero while the delay runs
	public byte color;
	public int x, y;

	public static final void add(int delay, byte color, int x, int y)
	{
		EffectManager effect = new EffectManager();
		// The age counts up from minus the delay, so drawing starts once the delay has passed.
		effect.age = -delay;
		effect.color = color;
		effect.x = x;
		effect.y = y;
		effects.addElement(effect);
		// paint runs through current but walks every effect in the shared vector, so any instance
		// serves; the first element is the oldest effect added.
		current = (EffectManager)effects.firstElement();
	}

	public final void paint(Graphics g, long elapsed, SpriteSheet[] sprites)
	{
		// The walk runs backwards so that removeElementAt does not shift effects not yet visited.
		for(int i = effects.size() - 1; i >= 0; i--)
		{
			EffectManager effect = (EffectManager)effects.elementAt(i);
			effect.age += (int)elapsed;
			// Ages below duration give age >> 15 in 0..7, picking one of the eight sheets; age
			// 100000, for example, draws sheet 3. Negative ages draw nothing.
			if(effect.age >= duration)
				effects.removeElementAt(i);
			else if(effect.age >= 0)
				sprites[effect.age >> 15].draw(g, effect.color, effect.x, effect.y);
		}
		current = effects.isEmpty() ? null : (EffectManager)effects.firstElement();
	}

	public static final void reset()
	{
		effects.removeAllElements();
		current = null;
	}
}
