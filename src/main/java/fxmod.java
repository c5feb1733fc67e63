import java.awt.Color;
import java.awt.Image;

/**
 * Base class of the transition effects that photoalbum loads by name from fxmod0, fxmod1, ....
 * photoalbum hands each effect its two pictures with setData, calls init() once, then
 * render(pos) for pos from 0 to 1 and shows the image it returns.
 */
public abstract class fxmod
{
	Image startImage;
	Image endImage;
	int width;
	int height;
	photoalbum parent;
	Color bgColor;

	public void setData(Image startImage, Image endImage, int width, int height, photoalbum parent, Color bgColor)
	{
		this.startImage = startImage;
		this.endImage = endImage;
		this.width = width;
		this.height = height;
		this.parent = parent;
		this.bgColor = bgColor;
	}

	// called once before the first frame of every transition
	public abstract void init();

	// pos runs from 0 (start image) to 1 (end image)
	public abstract Image render(double pos);
}
