import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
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

	@Test
	void endPictureRisesThroughTheStartPicture() throws Exception
	{
		liquidfxmod fx = new liquidfxmod();
		fx.setData(photoalbumTest.plain(160, 120, 0xff0000), photoalbumTest.plain(160, 120, 0x00ff00), 160, 120, new photoalbum(), Color.black);
		fx.init();
		double s[] = shares(fx, 0);
		assertTrue(s[0] > 0.8, "start picture at pos 0: " + s[0]);
		s = shares(fx, 0.5);
		assertTrue(s[0] > 0.05 && s[1] > 0.05, "both at pos 0.5: " + s[0] + " " + s[1]);
		s = shares(fx, 1);
		assertEquals(1.0, s[1], 1e-9);
	}
}
