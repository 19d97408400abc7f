/*
 * The MIDlet the host starts. startApp shows the splash canvas and runs it on its own thread; the
 * splash builds the game canvas. Holds the display, the screens and the form items that the game
 * canvas fills, and the commands that its forms offer.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet implements CommandListener
{
	public Display display;
	public SplashCanvas canvas;
	public PokerCanvas game;
	public PokerCanvas mainScreen;
	public Form form;
	public TextField inputField;
	public TextField passwordField;
	public TextField newPasswordField;
	public TextField confirmPasswordField;
	public TextField tableNoField;
	public TextBox textBox;
	public StringItem nameItem;
	public StringItem bankRollItem;
	public StringItem aboutItem;
	public int messageState;
	public Command cmdLogin = new Command("Login", Command.OK, 1);
	public Command cmdOk = new Command("OK", Command.OK, 1);
	public Command cmdBack = new Command("Back", Command.BACK, 2);
	public Command cmdFindTable = new Command("Find Table", Command.SCREEN, 1);
	public Command cmdFindBuddies = new Command("Find Buddies", Command.SCREEN, 2);
	public Command cmdChangeInfo = new Command("Change Info", Command.SCREEN, 3);
	public Command cmdRanking = new Command("Ranking", Command.SCREEN, 4);
	public Command cmdAbout = new Command("About Me", Command.SCREEN, 5);
	public Command cmdEdit = new Command("Edit", Command.SCREEN, 1);
	public Command cmdClear = new Command("Clear", Command.SCREEN, 1);

	protected void startApp()
	{
		if (display != null)
		{
			return;
		}

		display = Display.getDisplay(this);
		canvas = new SplashCanvas(this);
		display.setCurrent(canvas);
		canvas.thread = new Thread(canvas);
		canvas.thread.start();
	}

	protected void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}

	public void commandAction(Command command, Displayable screen)
	{
	}
}
