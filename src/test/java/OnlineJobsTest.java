import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The online jobs, through the real client and its forms against the stand-in server in stubs/. */
public class OnlineJobsTest
{
	static Process server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = new ProcessBuilder("java", "stubs/GameServer.java", "18080").redirectErrorStream(true).start();
		server.getInputStream().read();
	}

	@AfterClass
	public static void stopServer()
	{
		server.destroy();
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

	static Object game()
	{
		return Emu.game();
	}

	static int num(String name)
	{
		return OfflineJobsTest.num(name);
	}

	static void type(String field, String text)
	{
		((TextField) Emu.get(Emu.midlet, field)).setString(text);
	}

	static void login(String phone, String password)
	{
		OfflineJobsTest.choose(5);
		Emu.waitFor(() -> Emu.current() instanceof Form);
		type("inputField", phone);
		type("passwordField", password);
		Emu.command("cmdLogin");
		Emu.waitFor(() -> Emu.screen() == 12);
	}

	@Test
	public void loginShowsTheOnlineMenuAndAWrongPasswordTheServersError()
	{
		login("0811", "pw");
		assertEquals(2, num("gameStage"));
		assertEquals(10000, num("bankRoll"));
		OfflineJobsTest.choose(4);
		Emu.waitFor(() -> Emu.screen() == 12 && num("gameStage") == 0);
		login("0811", "nope");
		assertEquals(0, num("gameStage"));
		assertTrue((Boolean) Emu.get(game().getClass(), "errorShown"));
		assertEquals("Wrong password", Emu.get(game(), "displayError"));
		Emu.key(OfflineJobsTest.SELECT);
		login("", "pw");
		assertEquals(0, num("gameStage"));
		assertEquals("Please enter your phone number and password", Emu.get(game(), "displayError"));
	}

	static int total()
	{
		int total = 0;
		for (int c : (int[]) Emu.get(game(), "chips"))
		{
			total += c;
		}
		return total;
	}

	static void waitForTurn()
	{
		Emu.waitFor(() -> num("actionMenuCount") > 0 && num("actingSeat") == num("heroSeat") && num("dealStep") == 0
				&& num("gameStage") == 3 || num("handResult") != 0);
	}

	@Test
	public void findJoinPlayAndLeaveATable()
	{
		login("0822", "pw");
		OfflineJobsTest.choose(0);
		assertEquals(80, Emu.screen());
		Emu.key(OfflineJobsTest.SELECT);
		OfflineJobsTest.typeDigits("200");
		Emu.key(OfflineJobsTest.LEFT);
		Emu.waitFor(() -> Emu.screen() == 81);
		assertEquals(10, num("tableCount"));
		Emu.key(OfflineJobsTest.RIGHT_KEY);
		Emu.waitFor(() -> Emu.screen() == 81 && num("pageOffset") == 10);
		assertEquals(2, num("tableCount"));
		assertTrue((Boolean) Emu.get(game(), "lastPage"));
		Emu.key(OfflineJobsTest.DOWN);
		Emu.key(OfflineJobsTest.SELECT);
		Emu.waitFor(() -> Emu.screen() == 91);
		assertEquals(112, num("selectedTableId"));
		int seat = num("heroSeat");
		assertEquals(200, ((int[]) Emu.get(game(), "chips"))[seat]);

		for (int hand = 0; hand < 2; hand++)
		{
			int before = total();
			Emu.key('1');
			waitForTurn();
			// first hand: call or check each turn; second: fold
			while (num("handResult") == 0)
			{
				short[] options = (short[]) Emu.get(game(), "actionOptions");
				Emu.key(hand == 1 ? (char) ('0' + num("actionMenuCount")) : options[0] == 1 ? '2' : '1');
				Emu.waitFor(() -> num("actionMenuCount") == 0 || num("handResult") != 0);
				waitForTurn();
			}
			assertEquals(before, total());
			Emu.key(OfflineJobsTest.SELECT);
			Emu.waitFor(() -> "1.Sit In".equals(((String[]) Emu.get(game(), "actionLabels"))[0]));
		}

		// a turn left alone folds when the countdown runs out
		Emu.key('1');
		waitForTurn();
		Emu.waitFor(() -> !((boolean[]) Emu.get(game(), "inHand"))[seat] || num("handResult") != 0);

		Emu.key(OfflineJobsTest.LEFT);
		assertTrue((Boolean) Emu.get(game(), "resumeMenu"));
		Emu.key(OfflineJobsTest.SELECT);
		Emu.waitFor(() -> Emu.screen() == 12 && num("gameStage") == 0);
	}
}
