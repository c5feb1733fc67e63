/*
 * Builds and manages an offscreen frame image for a photoalbum. setData reads the applet
 * parameters, sizes three nested borders, fills the background, optionally draws a Pause/Continue
 * button, and then shades the borders into img through imgG. Every drawing method paints into that
 * shared image, so setData must run before any of them; getImage hands the result out. handleEvent
 * turns button presses into a pressed look, a toggle of currentButtonType and a setPaused call,
 * and turns presses inside displayRect into showNextImage.
 */
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

class standardui {
    /**
     * Sum of the three border widths, set in setData; the defaults 8, 10 and 2 give 20.
     */
    int totalBorderWidth;
    int outerBorderWidth = 8;
    int middleBorderWidth = 10;
    int innerBorderWidth = 2;
    boolean usePauseButton;
    Rectangle displayRect;
    /**
     * 1 while playing and 2 while paused; it flips on each release over the button.
     */
    int currentButtonType = 1;
    /**
     * Where the pause button sits; setData places it, and clicks are tested against it.
     */
    Rectangle PCBRect;
    photoalbum parent;
    int height;
    int width;
    /**
     * Graphics of img that every draw method writes through, so it is null until setData runs.
     */
    Graphics imgG;
    Image img;

    // Draw a chiseled border into the offscreen image, width determines the
    // thickness; top and left edges get the darker shade,
    // bottom and right edges the brighter one
    public void drawBorder2 (Color bgcolor, Rectangle rectangle,
            int width) {
        int l = rectangle.x;
        // r and b are the last pixel inside the rectangle, hence the minus one.
        int r = rectangle.x + rectangle.width - 1;
        int t = rectangle.y;
        int b = rectangle.y + rectangle.height - 1;

        for (int i = width; i > 0; i--) {
            imgG.setColor (bgcolor.darker ());
            // top and left
            imgG.drawLine (l, t, r, t);
            imgG.drawLine (l, t, l, b);
            // bottom and right
            imgG.setColor (bgcolor.brighter ());
            imgG.drawLine (l, b, r, b);
            imgG.drawLine (r, t, r, b);

            // Each pass moves one pixel inward on every side, so width passes make a band width
            // pixels thick.
            l++;
            r--;
            t++;
            b--;
        }

    }

    // Draw a rounded-looking border whose shading per ring depends on
    // the angle of the light source
    public void drawBorder (Color color, Rectangle rectangle,
            double lightSourceAngle, int width) {
        // Only the low 24 bits are split into channels, so the shaded colors are opaque.
        int rgb = color.getRGB ();

        int red = (rgb & 0xff0000) >> 16;
        int green = (rgb & 0x00ff00) >> 8;
        int blue = rgb & 0x0000ff;

        int l = rectangle.x;
        int r = rectangle.x + rectangle.width - 1;
        int t = rectangle.y;
        int b = rectangle.y + rectangle.height - 1;

        // flat is the base brightness, and it drops as the light angle grows: at PI/4 it is 1 -
        // 0.4 = 0.6.
        double flat = 1.0 - Math.abs ((.8 * lightSourceAngle)
                / (Math.PI / 2));

        for (int i = width; i > 0; i--) {
            // These trace a quarter circle across the band. The outermost ring (i = width) gets 0
            // and PI, and inner rings approach PI/2, which gives a rounded profile.
            double offset = Math.acos ((double) i / width);
            double offset2 = Math.acos (-(double) i / width);

            double a1 = (Math.PI / 2) - lightSourceAngle - offset;
            double a2 = (Math.PI / 2) - lightSourceAngle - offset2;

            // Each angle is scaled and clamped to [-1, 1], then turned into a highlight from 0 to
            // 1. On the outer ring at PI/4, a1 = PI/4 gives m1 = 0.5 and mul1 = 1.0. a2 = -3PI/4
            // clamps to -1, so m2 = 0 and mul2 = 0.6.
            double m1 = 1.0 - Math.abs (Math.min (1, Math.max (-1, a1
                            / (Math.PI / 2))));
            double m2 = 1.0 - Math.abs (Math.min (1, Math.max (-1, a2
                            / (Math.PI / 2))));

            double mul1 = flat + m1 * .8;
            double mul2 = flat + m2 * .8;

            // Multipliers can exceed 1, so each channel is capped at 255.
            int red1 = Math.min (255, (int) (mul1 * red));
            int green1 = Math.min (255, (int) (mul1 * green));
            int blue1 = Math.min (255, (int) (mul1 * blue));

            int red2 = Math.min (255, (int) (mul2 * red));
            int green2 = Math.min (255, (int) (mul2 * green));
            int blue2 = Math.min (255, (int) (mul2 * blue));

            imgG.setColor (new Color (red1, green1, blue1));
            // top and left
            imgG.drawLine (l, t, r, t);
            imgG.drawLine (l, t, l, b);
            // bottom and right
            imgG.setColor (new Color (red2, green2, blue2));
            imgG.drawLine (l, b, r, b);
            imgG.drawLine (r, t, r, b);

            l++;
            r--;
            t++;
            b--;

        }
    }

    public void drawString (Rectangle rectangle, String title, Font f,
            Color c, boolean highlight) {
        FontMetrics fm = imgG.getFontMetrics (f);
        // Centers on the whole image width, not on rectangle, then shifts 6 pixels right. A width
        // of 400 and text 35 wide give x = 188.
        int tx = (width - fm.stringWidth (title)) / 2 + 6;
        int ty = rectangle.y + fm.getAscent () + 2;
        imgG.setColor (c);
        imgG.setFont (f);
        // The unhighlighted (pressed) state draws the text one pixel down and right.
        if (highlight)
            imgG.drawString (title, tx, ty);
        else
            imgG.drawString (title, tx + 1, ty + 1);
    }

    // button type 1 = playing (shows "Pause"), 2 = paused (shows "Continue")
    public void drawButton (Rectangle r, boolean highlight,
            int currentbuttonType) {

        Font f = new Font ("Arial", Font.PLAIN, 13);
        String title = null;
        if (currentbuttonType == 1) title = "Pause";
        else if (currentbuttonType == 2) title = "Continue";

        Color facecolor = new Color (195, 195, 195);
        imgG.setColor (facecolor);

        imgG.fillRect (r.x, r.y, r.width, r.height);

        int l = r.x;
        int ri = r.x + r.width;
        int t = r.y;
        int b = r.y + r.height;

        // highlight true draws a raised bevel with white top and left edges; false swaps the
        // colors so the button looks pushed in.
        if (highlight)
            imgG.setColor (Color.white);
        else
            imgG.setColor (Color.black);
        imgG.drawLine (l, t, ri, t);
        imgG.drawLine (l, t, l, b);

        if (!highlight)
            imgG.setColor (Color.white);
        else
            imgG.setColor (Color.black);
        imgG.drawLine (l, b, ri, b);
        imgG.drawLine (ri, t, ri, b);

        // A second bevel ring sits one pixel inside, in softer grays.
        l += 1;
        ri -= 1;
        t += 1;
        b -= 1;

        if (highlight)
            imgG.setColor (new Color (222, 222, 222));
        else
            imgG.setColor (facecolor.darker ());

        imgG.drawLine (l, t, ri, t);
        imgG.drawLine (l, t, l, b);

        if (!highlight)
            imgG.setColor (new Color (222, 222, 222));
        else
            imgG.setColor (facecolor.darker ());
        imgG.drawLine (l, b, ri, b);
        imgG.drawLine (ri, t, ri, b);

        // The text position comes from PCBRect, not from r.
        drawString (PCBRect, title, f, Color.black, highlight);

        // The icon shifts one pixel along with the text when pressed.
        int nx = l + (highlight ? 5 : 6);
        int ny = t + (highlight ? 4 : 5);

        if (currentbuttonType == 1) {
            imgG.setColor (Color.blue);

            // The type 1 icon is two three-pixel bars, eleven pixels tall.
            imgG.drawLine (nx, ny, nx, ny + 10);
            imgG.drawLine (nx + 1, ny, nx + 1, ny + 10);
            imgG.drawLine (nx + 2, ny, nx + 2, ny + 10);

            imgG.drawLine (nx + 5, ny, nx + 5, ny + 10);
            imgG.drawLine (nx + 6, ny, nx + 6, ny + 10);
            imgG.drawLine (nx + 7, ny, nx + 7, ny + 10);
        } else if (currentbuttonType == 2) {
            // The type 2 icon is a right-pointing triangle, 10 pixels wide and 11 tall.
            int xp[] = new int[3];
            int yp[] = new int[3];

            xp[0] = nx;
            xp[1] = nx + 9;
            xp[2] = nx;
            yp[0] = ny;
            yp[1] = ny + 5;
            yp[2] = ny + 10;
            imgG.setColor (new Color (69, 239, 19));
            imgG.fillPolygon (xp, yp, 3);
        }
    }

    public void handleEvent (Event evt) {
        // The button branches are tried first and need usePauseButton; without it, only a press
        // inside displayRect does anything.
        if (evt.id == Event.MOUSE_DOWN &&
                        PCBRect.inside (evt.x, evt.y) &&
                        usePauseButton) {
            // A press only redraws the button pressed and paints at once; the state stays the
            // same.
            drawButton (PCBRect, false, currentButtonType);
            repaint ();
        } else if (evt.id == Event.MOUSE_UP &&
                        PCBRect.inside (evt.x, evt.y) &&
                        usePauseButton) {
            // A release flips the state, and setPaused gets true exactly when the button now
            // offers Continue.
            currentButtonType = currentButtonType == 1 ? 2
                                            : 1;
            parent.setPaused (currentButtonType != 1);
            drawButton (PCBRect, true, currentButtonType);
            repaint ();
        } else if (evt.id == -2 &&
                        usePauseButton) {
            // Event id -2 resets to the playing state and asks parent.repaint, not the immediate
            // repaint below.
            currentButtonType = 1;
            drawButton (PCBRect, true, currentButtonType);
            parent.repaint ();
        } else if (evt.id == Event.MOUSE_DOWN &&
                        displayRect.inside (evt.x, evt.y))
            parent.showNextImage ();
    }

    // Paints the album at once, on the calling thread.
    public void repaint () {
        Graphics g = parent.getGraphics ();
        parent.paint (g);
        // getGraphics hands out a fresh context, which is disposed once painting ends.
        if (g != null)
            g.dispose ();
    }

    public Insets getInsets () {
        // The order is top, left, bottom, right. The bottom grows by 18 for the button bar, so the
        // defaults give 20, 20, 38, 20.
        return new Insets (totalBorderWidth, 
                totalBorderWidth, 
                usePauseButton ?
                totalBorderWidth + 18 : totalBorderWidth,
                totalBorderWidth);
    }

    public void setData (int width, int height, photoalbum a) {
        parent = a;
        this.width = width;
        this.height = height;
        // Only the first character counts, so "y", "Y" and "yes" all turn the button on; a
        // missing or empty value leaves it off.
        String s = parent.getParameter ("standardui.usepausebutton");
        usePauseButton = s != null && s.regionMatches (true, 0, "y", 0, 1);

        // All three widths are read only when innerBorderWidth is given, each with 10 passed as
        // the default; otherwise the field values 8, 10 and 2 stay.
        if (parent.getParameter ("standardui.innerBorderWidth") != null) {
            innerBorderWidth = parent.getIntParam (
                            "standardui.innerBorderWidth", 10);
            middleBorderWidth = parent.getIntParam (
                            "standardui.middleBorderWidth", 10);
            outerBorderWidth = parent.getIntParam (
                            "standardui.outerBorderWidth", 10);
        }

        totalBorderWidth = innerBorderWidth + middleBorderWidth + 
            outerBorderWidth;
        // With the button, the bottom margin is the border plus 20. Width 400, height 300 and a
        // total of 20 give displayRect (20, 20, 360, 240), or a height of 260 without the button.
        int bottomOffset = usePauseButton ? totalBorderWidth + 20
                        : totalBorderWidth;

        displayRect = new Rectangle (totalBorderWidth,
                totalBorderWidth,
                width - 2 * totalBorderWidth,
                // remove 20 pixels for the pause/continue bar
                height - totalBorderWidth - bottomOffset);
        

        // The parameter is taken as a packed RGB int.
        Color bk = new Color (parent.getIntParam ("standardui.maincolor", 0x10));

        img = parent.createImage (width, height);
        imgG = img.getGraphics ();

        // main background
        imgG.setColor (bk);
        // The background goes first, and the button and borders are painted over it.
        imgG.fillRect (0, 0, width, height);

        // The button is 73 by 20, centered across, with 12 pixels below it. Width 400 and height
        // 300 put it at (163, 268).
        PCBRect = new Rectangle ((width - 73) / 2, height - 20 - 12, 73, 20);
        currentButtonType = 1;
        if (usePauseButton)
            drawButton (PCBRect, true, currentButtonType);

        // The outer band starts at the image edge, lit from PI/4.
        drawBorder (bk, new Rectangle (0, 0, width, height),
                Math.PI / 4, outerBorderWidth);

        // The inner band starts inside the outer and middle bands. With the button, its bottom
        // edge sits another off pixels higher.
        int off = middleBorderWidth + outerBorderWidth;
        drawBorder2 (bk, new Rectangle (off, off,
                        width - off * 2,
                        height - off -
                        (usePauseButton ? off * 2 : off)),
                innerBorderWidth);
    }

    public Image getImage () {
        // Null until setData has run.
        return img;
    }
}
