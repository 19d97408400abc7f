/*
 * Drives the online forms through MainMidlet's commands, against the game server that
 * OnlineJobsTest starts once for the class. Each test begins at a fresh main menu, logs in, and
 * walks form and canvas screens through command(), which fires a command on the current
 * displayable and waits for the expected screen. Results are checked by logging out and back in or
 * reopening a form, so they must round-trip through the server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The online forms, through MainMidlet's commands and the real canvas against the stand-in. */
public class OnlineFormsTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		OnlineJobsTest.startServer();
	}

	@AfterClass
	public static void stopServer()
	{
		OnlineJobsTest.stopServer();
	}

	@Before
	public void start() throws Exception
	{
		Emu.start();
		OfflineJobsTest.toMainMenu();
	}

	@After
	public void stop()
	{
		Emu.stop();
	}

	static int num(String name)
	{
		return OfflineJobsTest.num(name);
	}

	static void command(String name, int next)
	{
		// Fired on whatever is current, so the command lands on the screen that is showing.
		Emu.command(name);
		Emu.waitFor(() -> Emu.screen() == next);
		// These screens stay on the game canvas. Every other next screen opens a form when
		// painted, so the wait also covers that form replacing the canvas.
		if (next != 12 && next != 86 && next != 91 && next != 93)
		{
			Emu.waitFor(() -> Emu.current() != Emu.game());
		}
	}

	/**
	 * Online, main-menu item 2 shows the form for screen 60.
	 */
	static void changeInfo()
	{
		OfflineJobsTest.choose(2);
		Emu.waitFor(() -> Emu.screen() == 60 && Emu.current() != Emu.game());
	}

	@Test
	public void changeInfoIsSavedAndReadBack()
	{
		// The mismatched confirmation "other" must leave the password at "pw".
		OnlineJobsTest.login("0833", "pw");
		changeInfo();
		command("cmdChangeInfo", 84);
		OnlineJobsTest.type("inputField", "Zed");
		command("cmdOk", 89);
		OnlineJobsTest.type("passwordField", "pw");
		OnlineJobsTest.type("newPasswordField", "new");
		OnlineJobsTest.type("confirmPasswordField", "other");
		command("cmdOk", 86);
		assertEquals("pw", Emu.get(Emu.game(), "password"));
		// Screen 86 picks the avatar: RIGHT_KEY moves to avatar 1, and LEFT saves and returns to
		// 60.
		Emu.key(OfflineJobsTest.RIGHT_KEY);
		Emu.key(OfflineJobsTest.LEFT);
		assertEquals(60, Emu.screen());
		command("cmdAbout", 85);
		((TextBox) Emu.get(Emu.midlet, "textBox")).setString("hello");
		command("cmdOk", 60);
		command("cmdBack", 12);
		// Blanked locally so the name read after reopening must come from the server.
		Emu.set(Emu.game(), "playerName", "");
		changeInfo();
		assertEquals("Zed", Emu.get(Emu.game(), "playerName"));
		assertEquals("hello", Emu.get(Emu.game(), "aboutMe"));
		assertEquals(1, num("avatarIndex"));
		// a save that skips the avatar picker keeps the avatar; a matching new password is saved
		command("cmdChangeInfo", 84);
		command("cmdOk", 89);
		OnlineJobsTest.type("passwordField", "pw");
		OnlineJobsTest.type("newPasswordField", "new");
		OnlineJobsTest.type("confirmPasswordField", "new");
		command("cmdOk", 86);
		Emu.key(OfflineJobsTest.RIGHT);
		command("cmdBack", 12);
		changeInfo();
		assertEquals(1, num("avatarIndex"));
		command("cmdBack", 12);
		// Item 4 logs out, and only the new password then logs in, at stage 2.
		OfflineJobsTest.choose(4);
		Emu.waitFor(() -> num("gameStage") == 0);
		OnlineJobsTest.login("0833", "new");
		assertEquals(2, num("gameStage"));
	}

	@Test
	public void rankingIsShown()
	{
		OnlineJobsTest.login("0844", "pw");
		OfflineJobsTest.choose(3);
		Emu.waitFor(() -> Emu.screen() == 51);
		// Screen 51 lists rankings, and the first entry must hold at least 1.
		assertTrue(((int[]) Emu.get(Emu.game(), "rankings"))[0] >= 1);
	}

	@Test
	public void searchedTableSeatsGiveBuddiesThatAreListedAndDeleted()
	{
		OnlineJobsTest.login("0855", "pw");
		changeInfo();
		command("cmdFindTable", 87);
		Emu.waitFor(() -> Emu.get(Emu.midlet, "tableNoField") != null);
		OnlineJobsTest.type("tableNoField", "305");
		command("cmdOk", 91);
		assertEquals(305, num("selectedTableId"));
		// Adds the players in two seats as buddies. The first pass opens User Details from the
		// in-game menu. The second only presses SELECT, since that menu is still open.
		for (int seat = 0; seat < 2; seat++)
		{
			// the in-game menu stays open on User Details after the seat picker
			Emu.keys(seat == 0 ? new int[]{ OfflineJobsTest.LEFT, OfflineJobsTest.DOWN, OfflineJobsTest.SELECT }
					: new int[]{ OfflineJobsTest.SELECT });
			Emu.waitFor(() -> Emu.screen() == 93);
			if (seat == 1)
			{
				// Moves the seat picker to the next seat so the second buddy differs from the
				// first.
				Emu.key(OfflineJobsTest.RIGHT_KEY);
			}
			Emu.key(OfflineJobsTest.LEFT);
			Emu.waitFor(() -> Emu.screen() == 94 && Emu.current() != Emu.game());
			command("cmdAddBuddy", 93);
			Emu.key(OfflineJobsTest.RIGHT);
		}
		// Leaves the table for the main menu and logs in again, so the buddy list comes from the
		// server.
		Emu.keys(OfflineJobsTest.UP, OfflineJobsTest.SELECT);
		Emu.waitFor(() -> Emu.screen() == 12);
		OnlineJobsTest.login("0855", "pw");
		OfflineJobsTest.choose(1);
		Emu.waitFor(() -> Emu.screen() == 82);
		assertEquals(2, num("tableCount"));
		// Each SELECT deletes the first row, and the remaining buddy moves up into it.
		Emu.key(OfflineJobsTest.SELECT);
		Emu.waitFor(() -> num("tableCount") == 1);
		// the buddy that moved up into the first row is the one deleted next
		Emu.key(OfflineJobsTest.SELECT);
		Emu.waitFor(() -> num("tableCount") == 0);
		Emu.key(OfflineJobsTest.RIGHT);
		OfflineJobsTest.choose(1);
		Emu.waitFor(() -> Emu.screen() == 82);
		assertEquals(0, num("tableCount"));
		// Painting the empty list must not throw.
		Emu.call(Emu.game(), "paint", Image.createImage(240, 320).getGraphics());
	}

	@Test
	public void chatMessagesAreSentShownAndCleared()
	{
		OnlineJobsTest.login("0866", "pw");
		changeInfo();
		command("cmdFindTable", 87);
		Emu.waitFor(() -> Emu.get(Emu.midlet, "tableNoField") != null);
		OnlineJobsTest.type("tableNoField", "101");
		command("cmdOk", 91);
		String[] senders = (String[]) Emu.get(Emu.game(), "messageSenders");
		for (String text : new String[]{ "hello all", "good luck" })
		{
			// After the first message the textbox's OK returns to the table canvas, so the Message
			// Box is reopened from the in-game menu.
			if (!(Emu.current() instanceof javax.microedition.lcdui.Form))
			{
				Emu.keys(OfflineJobsTest.LEFT, OfflineJobsTest.DOWN, OfflineJobsTest.DOWN, OfflineJobsTest.SELECT);
				Emu.waitFor(() -> Emu.screen() == 92 && Emu.current() instanceof javax.microedition.lcdui.Form);
			}
			Emu.command("cmdWrite");
			((TextBox) Emu.get(Emu.midlet, "textBox")).setString(text);
			command("cmdOk", 91);
		}
		// Waits until the second sender slot has been filled, with the Message Box form showing,
		// before clearing.
		Emu.waitFor(() -> !"".equals(senders[1]) && Emu.current() instanceof javax.microedition.lcdui.Form);
		command("cmdClear", 92);
		assertEquals("", senders[0]);
		command("cmdBack", 91);
	}
}
