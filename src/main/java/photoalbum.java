/*
 * Runs an applet slideshow that moves between parameter-listed images using pluggable transition
 * effects. init reads the parameters, creates the user interface object, counts the consecutive
 * imageN and fxmodN parameters and queues the images on a MediaTracker; start then launches run on
 * its own thread. run loops forever: it builds the next effect from the previous and next frames,
 * waits out remainingTime, renders transition frames into the shared frame field and asks the ui
 * to repaint. After that it shows the target image and advances both indices cyclically.
 * showNextImage and setPaused change remainingTime, which run polls to cut waits and transitions
 * short.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;

public class photoalbum extends Applet implements Runnable
{
	Thread thread;

	int fxCount;
	int fxIndex;

	int imageCount;
	int imageIndex;

	int imageWidth;
	int imageHeight;
	int appWidth;
	int appHeight;
	Insets insets;

	int pauseTime;
	int transitionTime;
	int minFrameNr;
	Color bgColor;

	Image images[];
	MediaTracker tracker;

	Image blankImage;
	Image frame;

	/**
	 * Milliseconds left before the next transition may run; run subtracts elapsed time, and any
	 * positive value also ends a running transition.
	 */
	double remainingTime;
	boolean paused = false;

	// true when the developer parameter has the expected value
	boolean dpc;
	standardui ui;

	public void showNextImage()
	{
		// Any positive value ends the current transition at its next frame, and because it is
		// under 50 ms it ends a pause wait after one sleep.
		remainingTime = 2;
	}


	public void setPaused(boolean paused)
	{
		if (paused)
		{
			this.paused = true;
			// The timeout is read as decimal milliseconds; because paused stays true, run does not
			// reset remainingTime to pauseTime after the transition.
			remainingTime = getIntParam("timeout", 10);
		}
		else
		{
			this.paused = false;
			// Zero lets a pending wait end at its next check.
			remainingTime = 0;
		}
	}

	public void update(Graphics g)
	{
		// Paints straight away, skipping the default clear of the background.
		paint(g);
	}

	public fxmod createEffect(int n)
	{
		// When fxCount is 0, fxIndex never wraps, every parameter lookup is null and each effect
		// is a liquidfxmod.
		fxmod fx;
		try
		{
		        // Any failure loading or creating the class falls back to liquidfxmod.
		        Class c = Class.forName(getParameter("fxmod" + n));
			fx = (fxmod)c.newInstance();
		}
		catch (Exception exception)
		{
			fx = new liquidfxmod();
		}
		return fx;
	}

	public Image makeFrame(int n)
	{
		Image image = createImage(imageWidth, imageHeight);
		Graphics g = image.getGraphics();
		g.setColor(bgColor);
		g.fillRect(0, 0, imageWidth, imageHeight);
		
		try
		{
			// Tracker IDs equal image indices, so this waits only for image n.
			tracker.waitForID(n);
		}
		catch(InterruptedException ie) {};

		// Centres the image; a larger image is cropped evenly on both sides.
		g.drawImage(images[n], (imageWidth - images[n].getWidth(this)) / 2, (imageHeight - images[n].getHeight(this)) / 2, this);
		g.dispose();
		return image;
	}

	/**
	 * A missing or unparsable parameter gives 0.
	 */
	public int getIntParam(String s, int radix)
	{
		try
		{
			// The radix lets bgcolor be given in hex, e.g. FFFFFF gives white; the other
			// parameters use 10.
			return Integer.parseInt(getParameter(s), radix);
		}
		catch (NumberFormatException numberFormatException)
		{
			return 0;
		}
	}

	/*
	 * main thread: for every image, set up the next effect, wait out the
	 * remaining pause, render the transition frames, then show the
	 * target image and advance to the next image and effect
	 */
	public void run()
	{
		double startTime;
		double currentTime;

		// stall when the developer parameter is wrong
		if (!dpc)
		{
			try
			{
				// About 27.8 hours.
				Thread.sleep(100000000);
			}
			catch (Exception e)
			{
			}
		}

		double delta = 0;

		// The first transition starts from a frame filled with bgColor.
		Image end = blankImage;

		while (true)
		{
			startTime = System.currentTimeMillis();

			fxmod eff = createEffect(fxIndex);

			Image begin = end;
			end = makeFrame(imageIndex);
			eff.setData(begin, end, imageWidth, imageHeight, this, bgColor);

			// call the effects init() routine.
			// this will be called at the beginning of every new effect
			eff.init();

			// Time spent building and initialising the effect counts against the pause.
			remainingTime -= (System.currentTimeMillis() - startTime);

			// delay the rendering to set right time
			while(remainingTime > 0)
			{
				try
				{
					Thread.sleep(50);
				}
				catch(InterruptedException e) { };
				remainingTime -= 50;
			}

			// Passes an event with id -2 to the ui before the transition starts.
			ui.handleEvent(new Event(null, -2, null));
			paused = false;
			System.gc();
			frame = eff.render(0);

			startTime = System.currentTimeMillis();
			ui.repaint();
			// Times one mid-transition frame to estimate the cost of a frame.
			eff.render(0.5);
			currentTime = System.currentTimeMillis() - startTime;

			// If fewer than minFrameNr frames would fit, the transition is stretched: transtime
			// 2000 with a 250 ms frame gives 8 frames, so delta becomes 2500. A 0 ms measurement
			// makes the ratio infinite and keeps transitionTime.
			if ((transitionTime / currentTime) < minFrameNr)
			{
				delta = currentTime * minFrameNr;
			}
			else
			{
				delta = transitionTime;
			}

			double currDelta = 0;

			while((currDelta <= delta) && (remainingTime <= 0))
			{
				startTime = System.currentTimeMillis();

				// call the effects render() routine.
				frame = eff.render(currDelta / delta);

				// short pause between frames
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e) { };

				ui.repaint();

                  		currentTime = System.currentTimeMillis();
				// Progress advances by wall time, including the sleep, so the last rendered pos
				// may stay below 1; setting frame = end afterwards shows the exact target.
				currDelta += currentTime - startTime;
			}

			// A pause keeps its own remainingTime instead of the normal pauseTime.
			if (!paused)
				remainingTime = pauseTime;

			frame = end;
			ui.repaint();

			imageIndex++;
			if (imageIndex == imageCount)
			{
				imageIndex = 0;
			}

			fxIndex++;
			if (fxIndex == fxCount)
			{
				fxIndex = 0;
			}

		}
       	}

	public synchronized void paint(Graphics g)
	{
		if ((frame == null)||(g == null))
			return;

		// are we calling paint(), or is it the main thread (which happens
		// during pause)
		if (Thread.currentThread() != thread)
		{
			// Off the run thread, frame is first drawn into the ui's image and that whole image is
			// drawn; frame is then drawn again at the insets.
			Graphics gi = ui.getImage().getGraphics();
			gi.drawImage(frame, insets.left, insets.top, this);
			gi.dispose();
			g.drawImage(ui.getImage(), 0, 0, this);
		}
		g.drawImage(frame, insets.left, insets.top, this);
	}

	public void init()
	{
		dpc = getParameter("developer").equalsIgnoreCase("Sample Studio (www.sample-studio.example)");

		transitionTime = getIntParam("transtime", 10);
		minFrameNr = getIntParam("minframenr", 10);
		pauseTime = getIntParam("pause", 10);
		appWidth = getIntParam("width", 10);
		appHeight = getIntParam("height", 10);
		bgColor = new Color(getIntParam("bgcolor", 16));

		try
		{
		        Class c = Class.forName(getParameter("userinterface"));
			ui = (standardui)c.newInstance();
		}
		catch (Exception exception) { ui = new standardui(); }

		ui.setData(appWidth, appHeight, this);

		insets = ui.getInsets();

		// The image area is the applet size minus the ui's insets on each side.
		imageWidth = appWidth - insets.left - insets.right;
		imageHeight = appHeight - insets.top - insets.bottom;

		// Counting stops at the first missing index, so numbering must be consecutive from 0.
		while (getParameter("image" + imageCount) != null)
		{
			imageCount++;
		}

		while (getParameter("fxmod" + fxCount) != null)
		{
			fxCount++;
		}

		images = new Image[imageCount+1];
		tracker = new MediaTracker(this);

		for (int i=0; i<imageCount; i++)
		{
			images[i] = getImage(getDocumentBase(), getParameter("image" + i));
			tracker.addImage(images[i], i);
		}

		blankImage = createImage(imageWidth, imageHeight);
		Graphics g = blankImage.getGraphics();
		g.setColor(bgColor);
		g.fillRect(0, 0, imageWidth, imageHeight);

		frame = createImage(imageWidth, imageHeight);
		g = frame.getGraphics();
		g.setColor(bgColor);
		g.fillRect(0, 0, imageWidth, imageHeight);
		g.setColor(Color.gray.brighter());
		Font f = new Font("Helvetica", Font.PLAIN, 16);
		g.setFont(f);

		FontMetrics fontmetrics = g.getFontMetrics(f);
		if (dpc)
		{
			g.drawString("Loading...", (appWidth - fontmetrics.stringWidth("Loading...")) / 2 - 10, appHeight / 2 - 35);
		}
		else
		{
			g.setFont(new Font("Helvetica", Font.PLAIN, 10));
			g.drawString("Error: Missing or incorrect", 10, appHeight / 2 - 35);
			g.drawString("developer parameter", 10, appHeight / 2 - 25);
			g.drawString("Should be:", 10, appHeight / 2 - 15);
			g.drawString("\"Sample Studio (www.sample-studio.example)\"", 10, appHeight / 2 - 5);
		}
	}

	public void start()
	{
		// A new thread is made only when none is running; image and effect indices carry over
		// across stop and start.
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}

	public void stop()
	{
		if (thread != null)
			thread.stop();
		thread = null;
	}

	public boolean handleEvent(Event evt)
	{
		// The ui sees every event before the default handling.
		ui.handleEvent(evt);
		return super.handleEvent(evt);
	}
}
