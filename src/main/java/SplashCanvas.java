/*
 * Shows a white full-screen canvas with the logo centred, and its run method builds the game
 * canvas and sets it to screen 11.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Company logo splash screen shown on startup.
 * Its {@link #run()} creates the {@link PokerCanvas} and switches it to screen 11.
 */
public final class SplashCanvas extends Canvas implements Runnable
{

    /** Reference back to the MIDlet entry point for creating the game canvas. */
    public MainMidlet midlet;
    /** Thread reference held for this canvas. */
    public Thread thread;
    /** Company logo bitmap loaded from jar resource. */
    public Image logoImage;
    /** Connection reference, cleared when the game canvas takes over. */
    public ServerConnector connection;

    /**
     * Creates the splash canvas and loads the logo image resource.
     * Sets fullscreen mode so the logo fills the entire display.
     * The game canvas is not created here -- that happens in {@link #run()}.
     */
    public SplashCanvas(MainMidlet midlet)
    {
        this.midlet = midlet;

        try
        {
            logoImage = Image.createImage("/Companylogo.i");
        }
        catch (Exception e)
        {
            // logo is optional; if missing we just show a blank screen
        }
        setFullScreenMode(true);
    }

    /** Paints a white background and draws the logo centered; repaints while no logo is loaded. */
    public final void paint(Graphics g)
    {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (logoImage != null)
        {
            // Placing the bottom at half the screen plus half the logo height centres the logo
            // vertically; a 100-pixel logo on a 320-pixel screen spans 110 to 210.
            g.drawImage(logoImage, getWidth() / 2,
                        getHeight() / 2 + logoImage.getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
        else
        {
            repaint();
        }
    }

    /** Creates PokerCanvas, switches it to screen 11, and runs GC. */
    public final void run()
    {
        // The new canvas is stored on the midlet before changeScreen is called on it.
        midlet.game = new PokerCanvas(midlet);
        midlet.mainScreen = midlet.game;
        midlet.game.changeScreen(11);
        System.gc();
    }
}
