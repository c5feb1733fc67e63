/*
 * Runs the photoalbum applet end to end in an undecorated Frame, with parameters and document base
 * supplied by a proxy host built in open. Plain one-colour PNGs are written once into a temporary
 * folder that serves as the document base. start records each started applet so that close can
 * stop it and dispose every frame after each test. Checks read pixels through pixels, which strips
 * alpha, and poll with waitFor. The tests read the applet's and its ui's package-level fields
 * directly.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The applet in a visible Frame, with the host's part played by a stub: parameters from a map,
 * the document base a folder of test pictures. Needs a display (Xvfb).
 */
class photoalbumTest
{
	/**
	 * Passed in hex as bgcolor and standardui.maincolor, so masked pixels compare straight against
	 * these values.
	 */
	static final int BG = 0x102030;
	static final int MAIN = 0x6080a0;

	@TempDir
	static File dir;

	/**
	 * JUnit makes a fresh instance per test by default, so these lists hold only the current
	 * test's applets and frames.
	 */
	List<photoalbum> started = new ArrayList<>();
	List<Frame> frames = new ArrayList<>();

	@BeforeAll
	static void pictures() throws Exception
	{
		picture("red.png", 40, 30, 0xff0000);
		// shows expects picture 1 to cover the whole image area, and picture 0 as a 40 x 30 block
		// centred on the background.
		picture("blue.png", 240, 180, 0x0000ff);
	}

	static BufferedImage plain(int w, int h, int rgb)
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, rgb);
		return image;
	}

	static void picture(String name, int w, int h, int rgb) throws Exception
	{
		ImageIO.write(plain(w, h, rgb), "png", new File(dir, name));
	}

	@AfterEach
	void close()
	{
		for (photoalbum a : started)
			a.stop();
		for (Frame f : frames)
			f.dispose();
	}

	// init()s the applet as its host would, with these parameters over the defaults
	photoalbum open(String... params) throws Exception
	{
		// Map.of takes at most ten pairs, so the defaults are split between this call and putAll;
		// the HashMap copy is mutable and accepts null values.
		Map<String, String> p = new HashMap<>(Map.of(
			"developer", "Sample Studio (www.sample-studio.example)",
			"width", "200", "height", "160",
			"userinterface", "standardui", "standardui.usepausebutton", "no",
			"standardui.maincolor", Integer.toHexString(MAIN), "bgcolor", Integer.toHexString(BG),
			"pause", "100", "transtime", "200", "minframenr", "2"));
		p.putAll(Map.of("timeout", "5000", "image0", "red.png", "image1", "blue.png", "fxmod0", "liquidfxmod"));
		// Arguments come as key, value pairs; a null value makes getParameter answer null, as for
		// a missing parameter.
		for (int i = 0; i < params.length; i += 2)
			p.put(params[i], params[i + 1]);
		URL base = dir.toURI().toURL();
		// One proxy serves as both stub and context: getAppletContext returns the proxy itself.
		Object host = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {AppletStub.class, AppletContext.class},
			(proxy, method, args) -> switch (method.getName())
			{
				case "getParameter" -> p.get(args[0]);
				case "getDocumentBase", "getCodeBase" -> base;
				case "getAppletContext" -> proxy;
				case "getImage" -> Toolkit.getDefaultToolkit().getImage((URL)args[0]);
				case "isActive" -> true;
				default -> null;
			});
		photoalbum a = new photoalbum();
		a.setStub((AppletStub)host);
		Frame f = new Frame();
		frames.add(f);
		f.setUndecorated(true);
		f.add(a);
		// The Frame takes the width and height parameters, which the insets and pixel checks below
		// rely on.
		f.setSize(Integer.parseInt(p.get("width")), Integer.parseInt(p.get("height")));
		f.setVisible(true);
		a.init();
		return a;
	}

	void start(photoalbum a)
	{
		// Recorded before start so close stops the applet even if the test fails later.
		started.add(a);
		a.start();
	}

	static int[] pixels(Image image, int w, int h) throws InterruptedException
	{
		int p[] = new int[w * h];
		// grabPixels blocks until the image has delivered its pixels; masking drops alpha so
		// values match 24-bit constants.
		new PixelGrabber(image, 0, 0, w, h, p, 0, w).grabPixels();
		for (int i = 0; i < p.length; i++)
			p[i] &= 0xffffff;
		return p;
	}

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException
	{
		// Fails the test with the message once 20 s pass.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	// true when the applet's frame is exactly picture i (0 red 40 x 30, 1 all blue) centred on bg
	static boolean shows(photoalbum a, int i)
	{
		try
		{
			int w = a.imageWidth, h = a.imageHeight;
			int p[] = pixels(a.frame, w, h);
			for (int y = 0; y < h; y++)
			{
				for (int x = 0; x < w; x++)
				{
					// For w = 160, |2x + 1 - 160| < 40 holds for x = 60 to 99, exactly 40 centred
					// columns.
					boolean red = Math.abs(2 * x + 1 - w) < 40 && Math.abs(2 * y + 1 - h) < 30;
					if (p[y * w + x] != (i == 1 ? 0x0000ff : red ? 0xff0000 : BG))
						return false;
				}
			}
			return true;
		}
		catch (InterruptedException e)
		{
			// An interrupt counts as not showing, so waitFor keeps polling.
			return false;
		}
	}

	static void mouse(photoalbum a, int id, int x, int y)
	{
		// Dispatched synchronously with one click and no popup trigger.
		a.dispatchEvent(new MouseEvent(a, id, 0, 0, x, y, 1, false));
	}

	@Test
	void slideshowShowsEachPictureCentredAndWraps() throws Exception
	{
		// an effect that cannot be loaded gives way to liquidfxmod
		photoalbum a = open("fxmod1", "nosuchfxmod");
		start(a);
		waitFor("image0", () -> shows(a, 0));
		waitFor("image1", () -> shows(a, 1));
		waitFor("image0 again", () -> shows(a, 0));
	}

	@Test
	void frameHoldsThePictureInsideBordersOfMainColor() throws Exception
	{
		photoalbum a = open("standardui.usepausebutton", "yes");
		// With 20 on each side plus 18 more at the bottom for the button, the image area is 200 -
		// 40 = 160 by 160 - 58 = 102.
		assertEquals(new Insets(20, 20, 38, 20), a.insets);
		assertEquals(160, a.imageWidth);
		assertEquals(102, a.imageHeight);
		a.paint(a.getGraphics());
		int p[] = pixels(a.ui.getImage(), 200, 160);
		Color main = new Color(MAIN);
		// the picture's corners, then the inner border just outside them
		assertEquals(BG, p[20 * 200 + 20]);
		assertEquals(BG, p[121 * 200 + 179]);
		assertEquals(main.darker().getRGB() & 0xffffff, p[50 * 200 + 19]);
		assertEquals(main.brighter().getRGB() & 0xffffff, p[122 * 200 + 50]);
		assertEquals(main.brighter().getRGB() & 0xffffff, p[50 * 200 + 180]);
		// the outer border: full main colour at the top, 0.6 of it at the bottom
		assertEquals(MAIN, p[50]);
		// Each channel is 0.6 of MAIN, truncated: 0x60 gives 57 (0x39), 0x80 gives 76 (0x4c), 0xa0
		// gives 96 (0x60).
		assertEquals(0x394c60, p[159 * 200 + 50]);

		a = open("standardui.innerBorderWidth", "1", "standardui.middleBorderWidth", "4", "standardui.outerBorderWidth", "3");
		// 1 + 4 + 3 = 8 on every side.
		assertEquals(new Insets(8, 8, 8, 8), a.insets);
		// without innerBorderWidth the other two are not read
		a = open("standardui.middleBorderWidth", "4");
		assertEquals(new Insets(20, 20, 20, 20), a.insets);
		// no button when its parameter is missing or empty, and standardui when userinterface is missing
		a = open("standardui.usepausebutton", null);
		assertEquals(new Insets(20, 20, 20, 20), a.insets);
		a = open("standardui.usepausebutton", "");
		assertEquals(new Insets(20, 20, 20, 20), a.insets);
		a = open("userinterface", null, "standardui.usepausebutton", "y");
		assertEquals(new Insets(20, 20, 38, 20), a.insets);
	}

	@Test
	void pauseButtonPausesAndContinues() throws Exception
	{
		photoalbum a = open("standardui.usepausebutton", "yes");
		int x = a.ui.PCBRect.x + 10, y = a.ui.PCBRect.y + 10;
		mouse(a, MouseEvent.MOUSE_RELEASED, x, y);
		assertTrue(a.paused);
		// Pausing sets remainingTime to the timeout parameter, 5000 here; continuing resets it to
		// 0.
		assertEquals(5000, a.remainingTime);
		assertEquals(2, a.ui.currentButtonType);
		mouse(a, MouseEvent.MOUSE_RELEASED, x, y);
		assertFalse(a.paused);
		assertEquals(0, a.remainingTime);
		assertEquals(1, a.ui.currentButtonType);
	}

	@Test
	void pressOnThePictureEndsThePause() throws Exception
	{
		photoalbum a = open("pause", "600000");
		start(a);
		// The pause of 600000 ms means only the press can bring picture 1 within the wait.
		waitFor("image0", () -> shows(a, 0) && a.imageIndex == 1);
		mouse(a, MouseEvent.MOUSE_PRESSED, 100, 80);
		waitFor("image1", () -> shows(a, 1));
	}

	@Test
	void wrongDeveloperShowsTheErrorAndStalls() throws Exception
	{
		photoalbum a = open("developer", "someone else");
		Image error = a.frame;
		int p[] = pixels(error, 160, 120);
		// the last error line has its baseline at appHeight / 2 - 5, below where "Loading..." stands
		boolean text = false;
		// Any non-background pixel in rows 66 to 75 counts as drawn text.
		for (int i = 66 * 160; i < 76 * 160; i++)
			text |= p[i] != BG;
		assertTrue(text);
		start(a);
		// After a second the very same error image is shown and imageIndex is still 0, so the
		// slideshow never advanced.
		Thread.sleep(1000);
		assertSame(error, a.frame);
		assertEquals(0, a.imageIndex);
	}

	@Test
	void intParametersUseTheRadixAndGiveZeroWhenMissingOrWrong() throws Exception
	{
		photoalbum a = open("x", "ff", "y", "12");
		assertEquals(255, a.getIntParam("x", 16));
		assertEquals(12, a.getIntParam("y", 10));
		// "ff" is not a decimal number, so it gives 0, the same as a missing parameter.
		assertEquals(0, a.getIntParam("x", 10));
		assertEquals(0, a.getIntParam("missing", 10));
	}
}
