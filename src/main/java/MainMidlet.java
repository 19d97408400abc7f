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
	public Command cmdAddBuddy = new Command("Add Buddy", Command.SCREEN, 1);
	public Command cmdClear = new Command("Clear", Command.SCREEN, 1);
	public Command cmdWrite = new Command("Write", Command.SCREEN, 2);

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

	/**
	 * Moves the game canvas to the next screen and shows it; its paint opens the screen's form. The
	 * screen changes first, so the canvas does not paint the form it is leaving again.
	 */
	private void show(int next)
	{
		mainScreen.changeScreen(next);
		display.setCurrent(mainScreen);
	}

	/** Handles the commands of the game's forms, by the screen they belong to. */
	public void commandAction(Command command, Displayable screen)
	{
		PokerCanvas game = mainScreen;
		int state = PokerCanvas.screenState;

		if (state == 95)
		{
			if (command == cmdLogin)
			{
				game.sessionPrefix = inputField.getString() + "|" + PokerCanvas.gameId + "|" + game.playerName + "|"
						+ passwordField.getString() + "|" + game.platform + "|" + game.profile.timestamp + "|";
				game.changeScreen(101);
			}
			else
			{
				show(12);
			}
		}
		else if (state == 60)
		{
			if (command == cmdFindTable)
			{
				show(87);
			}
			else if (command == cmdFindBuddies)
			{
				game.changeScreen(1005);
			}
			else if (command == cmdChangeInfo)
			{
				show(84);
			}
			else if (command == cmdRanking)
			{
				game.changeScreen(1008);
			}
			else if (command == cmdAbout)
			{
				show(85);
			}
			else
			{
				game.changeScreen(1003);
			}
		}
		else if (state == 84 || state == 85 || state == 87 || state == 89)
		{
			if (command != cmdOk)
			{
				show(60);
			}
			else if (state == 84)
			{
				game.playerName = inputField.getString();
				show(89);
			}
			else if (state == 85)
			{
				game.aboutMe = textBox.getString();
				show(60);
			}
			else if (state == 89)
			{
				String password = newPasswordField.getString();

				if (password.length() > 0 && password.equals(confirmPasswordField.getString()))
				{
					game.password = password;
					game.oldPassword = passwordField.getString();
				}

				show(86);
			}
			else if (tableNoField.getString().length() == 0)
			{
				show(60);
			}
			else
			{
				game.tableIds = new int[]{ Integer.parseInt(tableNoField.getString()) };
				PokerCanvas.selectedRow = 0;
				game.changeScreen(2001);
			}
		}
		else if (state == 94)
		{
			if (command == cmdAddBuddy)
			{
				game.changeScreen(1004);
			}
			else
			{
				show(93);
			}
		}
		else if (state == 92 || state == 91)
		{
			// an arriving message opens the Message Box over the table (91)
			if (screen == textBox)
			{
				if (command == cmdOk)
				{
					game.changeScreen(205);
				}
				else
				{
					messageState = 0;
					show(92);
				}
			}
			else if (command == cmdClear)
			{
				for (int slot = 0; slot < 10; slot++)
				{
					game.messageSenders[slot] = "";
				}

				show(92);
			}
			else if (command == cmdWrite)
			{
				messageState = 1;
				textBox = new TextBox("Message", "", 100, TextField.ANY);
				textBox.addCommand(cmdOk);
				textBox.addCommand(cmdBack);
				textBox.setCommandListener(this);
				display.setCurrent(textBox);
			}
			else
			{
				show(91);
			}
		}
	}
}
