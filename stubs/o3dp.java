/**
 * Stand-in for the 3D renderer, for liquidfxmod. renderScene starts from the background
 * picture and draws the texture area of each polygon over the bounding box of the polygon
 * as projected; a polygon is drawn only when all its vertices have 0 < z <= bClip. It does no
 * lighting, shading, depth sorting or perspective-correct mapping, and uses neither the
 * background colour nor the fourth argument.
 */
class o3dp
{
	int width;
	int height;
	int f;
	int bClip;
	int bg[];
	// one buffer, handed back by every renderScene call
	int pixels[];

	public o3dp(int width, int height, int bgColor, int color, int f)
	{
		this.width = width;
		this.height = height;
		this.f = f;
		pixels = new int[width * height];
	}

	public void setBGImage(int bg[])
	{
		this.bg = bg;
	}

	public int[] renderScene(o3ds scene)
	{
		System.arraycopy(bg, 0, pixels, 0, pixels.length);
		for (int i=0; i<scene.objects.size(); i++)
		{
			o3do o = (o3do)scene.objects.elementAt(i);
			int at[] = (int[])scene.places.elementAt(i);
			int start = 0;
			for (int k=0; k<o.py.length; k++)
			{
				if (o.py[k] < 0)
				{
					drawPoly(o, at, start, k);
					start = k + 1;
				}
			}
		}
		return pixels;
	}

	// draws the polygon held in py[start] to py[end - 1]
	void drawPoly(o3do o, int at[], int start, int end)
	{
		double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y0 = Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
		int u0 = Integer.MAX_VALUE, u1 = 0, v0 = Integer.MAX_VALUE, v1 = 0;
		for (int k=start; k<end; k++)
		{
			int q = 3 * o.py[k];
			double z = o.p[q+2] + at[2];
			if (z <= 0 || z > bClip)
				return;
			double x = width / 2.0 + (o.p[q] + at[0]) * f / z;
			double y = height / 2.0 - (o.p[q+1] + at[1]) * f / z;
			x0 = Math.min(x0, x);
			x1 = Math.max(x1, x);
			y0 = Math.min(y0, y);
			y1 = Math.max(y1, y);
			u0 = Math.min(u0, o.ix[k]);
			u1 = Math.max(u1, o.ix[k]);
			v0 = Math.min(v0, o.iy[k]);
			v1 = Math.max(v1, o.iy[k]);
		}
		o3dt t = o.texture;
		double sx = (u1 - u0) / Math.max(1, x1 - x0);
		double sy = (v1 - v0) / Math.max(1, y1 - y0);
		for (int y=(int)Math.max(0, Math.round(y0)); y<=Math.min(height - 1, Math.round(y1)); y++)
		{
			int v = Math.max(0, Math.min(t.height - 1, (int)(v0 + (y - y0) * sy)));
			for (int x=(int)Math.max(0, Math.round(x0)); x<=Math.min(width - 1, Math.round(x1)); x++)
			{
				int u = Math.max(0, Math.min(t.width - 1, (int)(u0 + (x - x0) * sx)));
				pixels[y * width + x] = t.pixels[v * t.width + u];
			}
		}
	}
}
