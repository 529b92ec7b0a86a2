import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A PNG picture cut into square frames standing left to right; flag 0x40 makes the whole picture
 * frame 0. As it loads, flag 0x1000 turns each pixel's hue by hue/256 of a full turn and flag
 * 0x400 sets each pixel's saturation to saturation/255.
 */
public final class SpriteSheet
{
	public static int hue, saturation;
	public Image image;
	public int width, height;   //size of a frame

	public SpriteSheet(int flags, String path)
	{
		try
		{
			image = Image.createImage(path);
		}
		catch(IOException e)
		{
			throw new RuntimeException(path);
		}
		int imageWidth = image.getWidth();
		height = image.getHeight();
		// Without 0x40 the frames are squares as tall as the picture, so frame n starts at x = n *
		// height.
		width = (flags & 0x40) != 0 ? imageWidth : height;
		// 0x1400 holds both recolour flags; the pixels are read only when one of them is set.
		if((flags & 0x1400) != 0)
		{
			int[] pixels = new int[imageWidth * height];
			image.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, height);
			for(int i = 0; i < pixels.length; i++)
				pixels[i] = recolor(pixels[i], flags);
			// Passing true keeps each pixel's alpha, which recolor leaves as it was.
			image = Image.createRGBImage(pixels, imageWidth, height, true);
		}
	}

	public SpriteSheet(int flags, int index)
	{
		this(flags, "/k" + index + ".hex");
	}

	public static final SpriteSheet load(String path)
	{
		return new SpriteSheet(0, path);
	}

	public static final SpriteSheet load(String path, int flags)
	{
		return new SpriteSheet(flags, path);
	}

	public static final SpriteSheet load(int index, int flags)
	{
		return new SpriteSheet(flags, index);
	}

	public final void draw(Graphics g, int frame, int x, int y)
	{
		g.drawRegion(image, frame * width, 0, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private static final int recolor(int argb, int flags)
	{
		// Hue runs 0..1535, 256 steps for each sixth of the turn; value and saturation run 0..255.
		int r = argb >> 16 & 0xff, g = argb >> 8 & 0xff, b = argb & 0xff;
		int value = Math.max(r, Math.max(g, b));
		int delta = value - Math.min(r, Math.min(g, b));
		int sat = value == 0 ? 0 : delta * 255 / value;
		int h;
		if(delta == 0)
			h = 0;
		else if(value == r)
			h = 256 * (g - b) / delta;
		else if(value == g)
			h = 512 + 256 * (b - r) / delta;
		else
			h = 1024 + 256 * (r - g) / delta;
		if((flags & 0x1000) != 0)
			h += hue * 6;
		if((flags & 0x400) != 0)
			sat = saturation;
		// The double modulo also brings negative hues into range: -100 becomes 1436.
		h = (h % 1536 + 1536) % 1536;
		int f = h & 0xff;
		int p = value * (255 - sat) / 255;
		// 65280 is 255 * 256, matching sat up to 255 and f up to 255. For 0x203060 turned by 768:
		// h = 192, sat = 170, p = 32, t = 80, giving 0x605020.
		int q = value * (65280 - sat * f) / 65280;
		int t = value * (65280 - sat * (256 - f)) / 65280;
		// h >> 8 is the sixth, 0..5; default covers 5.
		switch(h >> 8)
		{
		case 0:
			r = value;
			g = t;
			b = p;
			break;

		case 1:
			r = q;
			g = value;
			b = p;
			break;

		case 2:
			r = p;
			g = value;
			b = t;
			break;

		case 3:
			r = p;
			g = q;
			b = value;
			break;

		case 4:
			r = t;
			g = p;
			b = value;
			break;

		default:
			r = value;
			g = p;
			b = q;
			break;
		}
		return argb & 0xff000000 | r << 16 | g << 8 | b;
	}
}
