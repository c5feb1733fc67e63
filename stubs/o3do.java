/**
 * Stand-in for the 3D renderer's object, for liquidfxmod: it keeps the points, normals,
 * polygons and texture that o3dp draws. Name, colours and flags are not used.
 */
class o3do
{
	// x, y, z of every vertex
	double p[];
	// one normal per vertex; kept, but the stand-in does not light
	double n[];
	// vertex indices, -1 ends each polygon
	short py[];
	// texture coordinates, one pair per entry of py
	short ix[];
	short iy[];
	o3dt texture;

	public o3do(String name, boolean flag, int color1, int color2, int color3, int mode)
	{
	}

	public void setPoints(double p[])
	{
		this.p = p;
	}

	public void setNormals(double n[])
	{
		this.n = n;
	}

	public void setPoly(short py[])
	{
		this.py = py;
	}

	public void setImagePoly(short ix[], short iy[])
	{
		this.ix = ix;
		this.iy = iy;
	}

	public void setTexture(o3dt texture)
	{
		this.texture = texture;
	}
}
