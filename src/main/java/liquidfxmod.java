/*
 * Blends a start image into an end image by draping the end image as a texture over a 32×32 grid
 * of quads. The grid's vertices are pushed in depth by a sum of Gaussian bumps ("blobs") that
 * travel from random points on a circle outside the grid to fixed targets. init() builds the grid,
 * texture mapping, blob parameters, scene and image once. render(pos) must follow it, since it
 * reads basePoints, mesh, scene and the blob arrays. Each frame resets the vertices from
 * basePoints, displaces them, rebuilds vertex normals through createLightNormals and normalize,
 * and renders into the image built over the pixel buffer.
 */
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Vector;

class liquidfxmod extends fxmod
{
	private MediaTracker mediaTracker;
	private int pixels[];
	private Image image;
	/**
	 * Undisplaced grid coordinates, x,y,z per vertex; render copies them back into the mesh each
	 * frame so heights never accumulate.
	 */
	private double basePoints[];
	private o3do mesh;
	private o3ds scene;
	private o3dp renderer;

	/**
	 * Per-blob Gaussian decay coefficient; larger values give narrower bumps.
	 */
	private double[] falloff;
	private double[] amplitude;
	/**
	 * Start positions of the blobs in grid cell units.
	 */
	private double[] centerX;
	private double[] centerY;
	/**
	 * Grid positions the blobs move toward; init shifts the listed offsets by gridSize/2, so
	 * offset (0,0) is the grid centre.
	 */
	private double[] targetX;
	private double[] targetY;

	/**
	 * Random value in [0,1) added to the wobble angle, so each run circles differently.
	 */
	private double phase;

	private int gridSize;
	private int blobCount;

        //
	// init() is called when the effect starts
	//
	public void init()
	{
		phase = Math.random();
		gridSize = 32;

		// blob count
		blobCount = 28;
		// blob spread
		double s = 1;

		falloff = new double[blobCount];
		amplitude = new double[blobCount];
		centerX = new double[blobCount];
		centerY = new double[blobCount];

		targetX = new double[] {
			-3*s, 3*s,  3*s, -3*s,      0,  7*s,      0, -7*s,
			-5*s, 5*s,  5*s, -5*s,   -9*s,  9*s,    9*s, -9*s,
			-4*s, 4*s,  4*s, -4*s,      0, 11*s,      0, -11*s,
			-17*s, 17*s, -17*s, 17*s
		};
		targetY = new double[] {
			-3*s, -3*s, 3*s,  3*s,  7*s,      0, -7*s,      0,
			-5*s, -5*s, 5*s,  5*s,  4*s,  4*s, -4*s, -4*s,
			 9*s,  9*s, -9*s, -9*s, 11*s,      0, -11*s,      0,
			 -17*s*s,-17*s*s, 17*s*s, 17*s*s
		};

		for (int i=0; i<blobCount; i++)
		{
			double a;
			// Example: with gridSize 32 the first target (-3,-3) becomes (13,13).
			targetX[i] += gridSize / 2;
			targetY[i] += gridSize / 2;
			// For gridSize 32 the range is 20/1024 ≈ 0.0195 up to 60/1024 ≈ 0.0586, so a bump
			// falls to 1/e between about 7.2 and 4.1 cells from its centre.
			falloff[i] = (20 + 40 * Math.random()) / gridSize / gridSize;
			amplitude[i] = 2.5 * gridSize / 32;
			a = Math.random();
			// The radius is 32/√2 + 32/3 ≈ 33.3 cells from the centre (16,16), so the start point
			// lies outside the 0..32 grid at a random angle.
			centerX[i] = gridSize/2 + (gridSize / Math.sqrt(2) + gridSize / 3.0 + (0 * gridSize / 5.0 * Math.random())) * Math.cos(2 * Math.PI * a);
			centerY[i] = gridSize/2 + (gridSize / Math.sqrt(2) + gridSize / 3.0 + (0 * gridSize / 5.0 * Math.random())) * Math.sin(2 * Math.PI * a);
			if (i==0)
			{
				centerX[i] = targetX[i];
				centerY[i] = targetX[i];
			}
			
		}

		renderer = new o3dp(width, height, 0xff000000, 0xffff00, 400);
		renderer.bClip = 400;

                double hw = width / 2.0;
                double hh = height / 2.0;
  
		// Three doubles per vertex for (gridSize+1)² = 1089 vertices.
		basePoints = new double[3*(gridSize+1)*(gridSize+1)];
		double[] points = new double[3*(gridSize+1)*(gridSize+1)];

		// Vertices span the frame in view coordinates centred on the origin, with x rising left to
		// right and y falling top to bottom; for width 320, xf is 10 and x runs from -161 to 159.
		double x = -hw-1;
		double xf = 2 * hw / gridSize;
		double y = hh+1;
		double yf = -2 * hh / gridSize;

		for (int yi = 0; yi <= gridSize; yi++)
		{
			for (int xi = 0; xi <= gridSize; xi++)
			{
				points[3 * (xi + yi * (gridSize+1))] = x;
				points[3 * (xi + yi * (gridSize+1))+1] = y;
				points[3 * (xi + yi * (gridSize+1))+2] = 0;
				x += xf;
			}
			x = -hw-1;
			y += yf;
		}

		// Each quad takes five slots: four vertex indices in order and a -1 terminator that
		// createLightNormals uses to split polygons; indices up to 1088 fit in a short.
		short[] polys = new short[gridSize * gridSize * 5];
		short[] imagex = new short[gridSize * gridSize * 5];
		short[] imagey = new short[gridSize * gridSize * 5];
		
		int pos = 0;

		// Texture coordinates map the grid onto the end image's pixel range 0..width-1; for width
		// 320 a cell is about 9.97 pixels wide.
		double wf = ((double) width - 1) / gridSize;
		double hf = ((double) height - 1)/ gridSize;
		
		for (int yi = 0; yi < gridSize; yi++)
		{
			for (int xi = 0; xi < gridSize; xi++)
			{
				polys[pos  ] = (short)(xi   +  yi      * (gridSize + 1));
				polys[pos+1] = (short)(xi+1 +  yi      * (gridSize + 1));
				polys[pos+2] = (short)(xi+1 + (yi+1)   * (gridSize + 1));
				polys[pos+3] = (short)(xi   + (yi+1)   * (gridSize + 1));
				polys[pos+4] = -1;
				imagex[pos  ] = (short)(xi   * wf);
				imagex[pos+1] = (short)((xi+1) * wf);
				imagex[pos+2] = (short)((xi+1) * wf);
				imagex[pos+3] = (short)(xi   * wf);
				imagey[pos  ] = (short)(yi   * hf);
				imagey[pos+1] = (short)(yi   * hf);
				imagey[pos+2] = (short)((yi+1) * hf);
				imagey[pos+3] = (short)((yi+1) * hf);
				pos += 5;
			}
		}

		pixels = new int[width * height];
		int[] imp = new int[width * height];
		// The start image becomes the renderer's background; if grabbing fails, the exception is
		// ignored and the array stays as allocated.
		PixelGrabber pg1 = new PixelGrabber(startImage, 0, 0, width, height, imp, 0, width);
		try
		{
			pg1.grabPixels();
		}
		catch (Exception e) { }
		renderer.setBGImage(imp);

		int[] tex = new int[width * height];
		PixelGrabber pg2 = new PixelGrabber(endImage, 0, 0, width, height, tex, 0, width);
		try
		{
			pg2.grabPixels();
		}
		catch (Exception e) { }

                // The end image is the texture drawn on the displaced mesh.
                o3dt t = new o3dt("olle");
                t.setTexture(tex, width, height);

		double[] normals;
		// create light source normals
		normals = createLightNormals(points, polys);
		normals = normalize(normals);
                mesh = new o3do("hej\u00e5", false, 0xffffff, 0xffffff, 0xffffff, 2);
                mesh.setPoints(points);
                mesh.setNormals(normals);
                mesh.setPoly(polys);
		mesh.setImagePoly(imagex, imagey);
		mesh.setTexture(t);

		// initialize scene
		scene = new o3ds();
                scene.setLight(400, 0, 0, 0xFFFFFF, 0, 0xBFBFBF, 0x1F1F00);
                scene.addObject(mesh, 0, 0, 800);

		// backup the coordinates
		System.arraycopy(points, 0, basePoints, 0, points.length);

		// render the initial frame
		pixels = renderer.renderScene(scene);

		// The image reads the pixel buffer through a MemoryImageSource; render flushes it to show
		// new frames, and the MediaTracker lets render wait for that reload.
		image = parent.createImage(new MemoryImageSource(width, height, pixels, 0, width));

                mediaTracker = new MediaTracker(parent);
                mediaTracker.addImage(image, 0);
	}

        //
	// render() is called for every frame of the effect.
	//
	// pos contains the current position in the effect (0 to 1).
	//
	public Image render(double pos)
	{
		double p2 = pos * pos;
		double p3 = p2 * pos;
		double p4 = p2 * p2;
		// The light grey level fades from 175 at pos 0 (0xAFAFAF) to 0 at pos 1; the fourth power
		// keeps it near full for most of the effect, e.g. 164 at pos 0.5.
		double grey = (1-p4) * (200 - 25);
		int cl = ((int)grey << 16) | ((int)grey << 8) | (int)grey;

		scene.setLight(400, 0, 200, 0xFFFFFF, 0, cl, 0x2000);

		double[] cx = new double[blobCount];
		double[] cy = new double[blobCount];
		double[] tog = new double[blobCount];
		double during;

		for (int i=0; i<blobCount; i++)
		{
			double slow = 0.5;
			// Blobs start in index order. tra ≈ 1/31.5, so blob i begins moving once pos² exceeds
			// (i-1)/31.5 and arrives 4/27.5 ≈ 0.145 later in pos². Blob 0 is already 0.218 of the
			// way at pos 0, while blob 27 starts near pos² 0.825 and arrives near 0.971.
			double tra = 1.0 / (blobCount + 4 - slow);
			during = p2 - (i - 1) * tra;
			during = Math.max(during, 0);
			during *= 1 / 4.0;
			during *= blobCount + 3 - slow;
			during = Math.min(during, 1);
			tog[i] = during;
			// Each blob interpolates from its start toward its target plus a circular wobble of
			// radius 10(1-pos²), which shrinks to zero at pos 1; tog keeps each blob's progress
			// for the height pass.
			cx[i] = centerX[i] + during * (targetX[i] + 10*(1-p2) * Math.cos(2 * (p2 + phase) * Math.PI) - centerX[i]);
			cy[i] = centerY[i] + during * (targetY[i] + 10*(1-p2) * Math.sin(2 * (p2 + phase) * Math.PI) - centerY[i]);
		}

		int p = 0;
		// Restores the undisplaced vertices before this frame's heights are subtracted.
		System.arraycopy(basePoints, 0, mesh.p, 0, basePoints.length);

		double b[] = new double[blobCount];

		for (int y = 0; y <= gridSize; y++)
		{
			for (int x = 0; x <= gridSize; x++, p++)
			{
				double h = 0;

				for (int j=0; j < blobCount; j++)
				{
					// A blob that is not yet moving adds only its share 18/28 ≈ 0.643 of the
					// constant base height, so all 28 shares sum to 18.
					if (tog[j] == 0)
					{
						b[j] = 18d / blobCount;
					}
					else
					{
						b[j] = ((amplitude[j] * Math.exp(-falloff[j] * ((x-cx[j]) * (x-cx[j]) + (y-cy[j]) * (y-cy[j])))) + 18d / blobCount);
					}

					// Once blob 20 moves, blobs 8 to 11 are replaced by copies pushed outward from
					// the centre by tog[20] times their offset. Since j runs upward, b[8..11] were
					// already computed and added to h for this vertex, so subtracting and
					// re-adding swaps them.
					if ((j==20) && (tog[20] > 0))
					{
						for (int k=8; k < 12; k++)
						{
							h -= b[k];
							double dx =
								targetX[k] +
								tog[20] * (targetX[k] - gridSize / 2) +
								10*(1-p2) * Math.cos(2 * (p2 + phase) * Math.PI);
							double dy =
								targetY[k] +
								tog[20] * (targetY[k] - gridSize / 2) +
								10*(1-p2) * Math.sin(2 * (p2 + phase) * Math.PI);
							h += ((amplitude[k] * Math.exp(-falloff[k] * ((x-dx) * (x-dx) + (y-dy) * (y-dy)))) + 18d / blobCount);
						}
					}

					h += b[j];
				}

				// Scales to depth units: a vertex with only the base height gives 18·20 = 360 at
				// pos 0, rising by 40·pos⁴.
				h = (h) * 20 + 40 * p4;
				if (h > 400)
				{
					// Heights above 400 are pulled toward 400 by pos³, so at pos 1 every such peak
					// is exactly 400.
					h += p3 * (400-h);
				}

				mesh.p[(3*p)+2] -= h;
			}

		}

		// create light source normals
		mesh.n = createLightNormals(mesh.p, mesh.py);
		mesh.n = normalize(mesh.n);

		// render the current frame
		pixels = renderer.renderScene(scene);
		// flush discards the cached reconstruction so the image is rebuilt from its source;
		// waitForID blocks until that finishes, and an interrupt just returns the image early.
		image.flush();

		try
		{
			mediaTracker.waitForID(0);
		}
		catch(InterruptedException ie) {};

		return image;
	}

	/**
	 * Computes a per-vertex normal by summing, over every polygon that contains the vertex, the
	 * cross product of the edges to the vertex's next two neighbours in that polygon. polys holds
	 * vertex indices, and each polygon is ended by -1. The sums are not normalised, so larger
	 * faces weigh more.
	 */
	public double[] createLightNormals(double points[], short polys[])
	{
		// vp[v] lists the numbers of the polygons that contain vertex v; np counts terminators so
		// that each polygon gets its number.
		Vector vp[] = new Vector[points.length/3];
		int np = 0;
		for (int i=0; i<polys.length; i++)
		{
			if (polys[i] > -1)
			{
				if (vp[polys[i]] == null)
				{
					vp[polys[i]] = new Vector();
				}
				vp[polys[i]].addElement(new Integer(np));
			}
			else
			{
				np++;
			}
		}

		// centers[n] is the offset in polys where polygon n starts: 0 for the first, then one past
		// each -1. Stopping at length-2 skips the final terminator, which starts no polygon.
		short centers[] = new short[np];
		centers[0] = 0;

		np = 1;
		for (int i=0; i<polys.length-2; i++)
		{
			if (polys[i] < 0)
			{
				centers[np] = (short)(i + 1);
				np++;
			}
		}
		double q[] = new double[points.length];

		for (int i=0; i<points.length/3; i++)
		{
			double x,y,z;
			x = y = z = 0;
			if (vp[i] != null)
			{
				for (int j=0; j<vp[i].size(); j++)
				{
					short s = centers[((Integer)vp[i].elementAt(j)).intValue()];
					short za = 0;
					short zg = 0;
					short zb = 0;
					// Finds vertex i in the polygon and takes its next two vertices, wrapping to
					// the polygon start; for a quad [a b c d], vertex d uses a and b, and vertex c
					// uses d and a.
					for (int k=s; polys[k] > -1; k++)
					{
						if (polys[k] == i)
						{
							za = polys[k];
							if (polys[k+1] < 0)
							{
								zg = polys[s];
								zb = polys[s+1];
							}
							else
							{
								if (polys[k+2] < 0)
								{
									zg = polys[k+1];
									zb = polys[s];
								}
								else
								{
									zg = polys[k+1];
									zb = polys[k+2];
								}
							}
						}
					}

					double ax,ay,az,bx,by,bz;
					ax = points[3*zb  ] - points[3*za  ];
					ay = points[3*zb+1] - points[3*za+1];
					az = points[3*zb+2] - points[3*za+2];
					bx = points[3*zg  ] - points[3*za  ];
					by = points[3*zg+1] - points[3*za+1];
					bz = points[3*zg+2] - points[3*za+2];

					// Subtracting (zb−za)×(zg−za) is the same as adding (zg−za)×(zb−za).
					x -= (ay*bz-az*by);
					y -= (az*bx-ax*bz);
					z -= (ax*by-ay*bx);
				}
			}
			q[3*i] = x;
			q[3*i+1] = y;
			q[3*i+2] = z;
		}
		return q;
	}

	/**
	 * Scales each x,y,z triple to unit length in place and returns the same array; a zero vector
	 * yields NaN components.
	 */
	public double[] normalize(double[] p)
	{
		for (int i=0; i<p.length/3; i++)
		{
			double a,b,c;
			a = p[3*i]   / Math.sqrt(p[3*i]*p[3*i] + p[3*i+1]*p[3*i+1] + p[3*i+2]*p[3*i+2]);
			b = p[3*i+1] / Math.sqrt(p[3*i]*p[3*i] + p[3*i+1]*p[3*i+1] + p[3*i+2]*p[3*i+2]);
			c = p[3*i+2] / Math.sqrt(p[3*i]*p[3*i] + p[3*i+1]*p[3*i+1] + p[3*i+2]*p[3*i+2]);
			p[3*i] =a;
			p[3*i+1] =b;
			p[3*i+2] =c;
		}
		return p;
	}

}
