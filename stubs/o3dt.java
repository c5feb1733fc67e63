/**
 * Stand-in for the 3D renderer's texture, for liquidfxmod: it only keeps the pixels
 * (ARGB, row by row) and their size.
 */
class o3dt
{
	int pixels[];
	int width;
	int height;

	public o3dt(String name)
	{
	}

	public void setTexture(int pixels[], int width, int height)
	{
		this.pixels = pixels;
		this.width = width;
		this.height = height;
	}
}
