import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * The liquid transition drawn through the renderer stand-in: the end picture rises through
 * the start picture.
 */
class liquidfxmodTest
{
	// the share of the frame at pos that has the start colour and the share with the end colour
	static double[] shares(liquidfxmod fx, double pos) throws Exception
	{
		int p[] = photoalbumTest.pixels(fx.render(pos), 160, 120);
		double s[] = new double[2];
		for (int i = 0; i < p.length; i++)
		{
			s[0] += p[i] == 0xff0000 ? 1.0 / p.length : 0;
			s[1] += p[i] == 0x00ff00 ? 1.0 / p.length : 0;
		}
		return s;
	}

	static liquidfxmod started()
	{
		liquidfxmod fx = new liquidfxmod();
		fx.setData(photoalbumTest.plain(160, 120, 0xff0000), photoalbumTest.plain(160, 120, 0x00ff00), 160, 120, new photoalbum(), Color.black);
		fx.init();
		return fx;
	}

	static Field field(String name) throws Exception
	{
		Field f = liquidfxmod.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Test
	void endPictureRisesThroughTheStartPicture() throws Exception
	{
		liquidfxmod fx = started();
		double s[] = shares(fx, 0);
		assertTrue(s[0] > 0.8, "start picture at pos 0: " + s[0]);
		s = shares(fx, 0.5);
		assertTrue(s[0] > 0.05 && s[1] > 0.05, "both at pos 0.5: " + s[0] + " " + s[1]);
		s = shares(fx, 1);
		assertEquals(1.0, s[1], 1e-9);
	}

	@Test
	void blobsKeepTheirPlacesOverTheWholeMesh() throws Exception
	{
		// With equal falloffs and the wobble along y only, the blobs' places are mirrored about
		// the middle column of the mesh, and so must the heights be.
		liquidfxmod fx = started();
		double pos = 0.99;
		Arrays.fill((double[])field("falloff").get(fx), 0.03);
		field("phase").setDouble(fx, 0.25 - pos * pos);
		fx.render(pos);
		double p[] = ((o3do)field("mesh").get(fx)).p;
		for (int y = 0; y <= 32; y++)
			for (int x = 0; x < 16; x++)
				assertEquals(p[3 * (y * 33 + x) + 2], p[3 * (y * 33 + 32 - x) + 2], 1e-6, "height at " + x + ", " + y);
	}
}
