import java.util.Vector;

/**
 * Stand-in for the 3D renderer's scene, for liquidfxmod: the objects and where they stand.
 * The light is not kept, since the stand-in does not light.
 */
class o3ds
{
	Vector objects = new Vector();
	Vector places = new Vector();

	public void setLight(int x, int y, int z, int color, int shine, int ambient, int fog)
	{
	}

	public void addObject(o3do object, int x, int y, int z)
	{
		objects.addElement(object);
		places.addElement(new int[] {x, y, z});
	}
}
