/*
 * Plays the online client end to end against a local game server started from
 * stubs/GameServer.java once per class, with a fresh MIDlet at the main menu for each test. login
 * fills the login form and waits for the main menu, whether the login succeeds or fails. serve
 * builds an in-process HTTP server that wraps any reply in the same HTML page. forward relays a
 * body to the game server, so a test can put a server in front of it that changes chosen answers.
 * ConnectorTest and OnlineFormsTest reuse these helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The online jobs, through the real client and its forms against the stand-in server in stubs/. */
public class OnlineJobsTest
{
	static Process server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Runs the server's source file on port 18080, the port forward uses.
		server = new ProcessBuilder("java", "stubs/GameServer.java", "18080").redirectErrorStream(true).start();
		// Blocks until the server prints its first byte, taken as its sign that it is listening.
		server.getInputStream().read();
	}

	@AfterClass
	public static void stopServer()
	{
		server.destroy();
	}

	/** A server on this machine that answers each body with the payload reply gives, in the stand-in's page. */
	static HttpServer serve(Function<String, String> reply) throws IOException
	{
		// Port 0 lets the system pick a free port, which url() reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// A pooled executor lets one handler block, as in ConnectorTest, while another request is
		// answered.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The same page wrapper that the connector's extractBody strips.
			byte[] page = ("<HTML><BODY>" + reply.apply(body) + "</BODY></HTML>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(page);
			}
		});
		server.start();
		return server;
	}

	static String url(HttpServer server)
	{
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	/** The stand-in's payload for a request body. */
	static String forward(String body)
	{
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:18080/").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
			String page = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// Strips "<HTML><BODY>" (12 characters) and "</BODY></HTML>" (14 characters) to leave
			// the payload.
			return page.substring(12, page.length() - 14);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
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
		// Menu item 5 opens the login form, which must be current before its fields are filled.
		OfflineJobsTest.choose(5);
		Emu.waitFor(() -> Emu.current() instanceof Form);
		type("inputField", phone);
		type("passwordField", password);
		Emu.command("cmdLogin");
		// Success and failure both return to screen 12, so callers check gameStage or the error
		// afterwards.
		Emu.waitFor(() -> Emu.screen() == 12);
	}

	@Test
	public void loginShowsTheOnlineMenuAndAWrongPasswordTheServersError()
	{
		login("0811", "pw");
		assertEquals(2, num("gameStage"));
		// A fresh login starts with a bankroll of 10000.
		assertEquals(10000, num("bankRoll"));
		OfflineJobsTest.choose(4);
		Emu.waitFor(() -> Emu.screen() == 12 && num("gameStage") == 0);
		login("0811", "nope");
		assertEquals(0, num("gameStage"));
		// errorShown is static, so it is read from the class.
		assertTrue((Boolean) Emu.get(game().getClass(), "errorShown"));
		assertEquals("Wrong password", Emu.get(game(), "displayError"));
		// SELECT dismisses the error before the next login.
		Emu.key(OfflineJobsTest.SELECT);
		// An empty phone number is refused with a message from the client itself.
		login("", "pw");
		assertEquals(0, num("gameStage"));
		assertEquals("Please enter your phone number and password", Emu.get(game(), "displayError"));
	}

	/**
	 * The sum over every seat, used to check that a hand neither makes nor loses chips.
	 */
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
		// && binds tighter than ||, so this waits for either the hero's full turn or the hand's
		// end.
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
		// The 200 buy-in lists ten tables on the first page. RIGHT_KEY shows the next page at
		// offset 10, with the last two tables.
		Emu.waitFor(() -> Emu.screen() == 81);
		assertEquals(10, num("tableCount"));
		Emu.key(OfflineJobsTest.RIGHT_KEY);
		Emu.waitFor(() -> Emu.screen() == 81 && num("pageOffset") == 10);
		assertEquals(2, num("tableCount"));
		assertTrue((Boolean) Emu.get(game(), "lastPage"));
		// DOWN selects the second row of that page, table 112.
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
				// In the fold hand, the menu's last entry is pressed as its digit, for example '3'
				// when there are three entries.
				Emu.key(hand == 1 ? (char) ('0' + num("actionMenuCount")) : options[0] == 1 ? '2' : '1');
				Emu.waitFor(() -> num("actionMenuCount") == 0 || num("handResult") != 0);
				waitForTurn();
			}
			// Checked before SELECT, when the result is shown.
			assertEquals(before, total());
			Emu.key(OfflineJobsTest.SELECT);
			Emu.waitFor(() -> "1.Sit In".equals(((String[]) Emu.get(game(), "actionLabels"))[0]));
		}

		// a turn left alone folds when the countdown runs out
		Emu.key('1');
		waitForTurn();
		// The hero's turn is left alone until it leaves the hand, or the hand ends.
		Emu.waitFor(() -> !((boolean[]) Emu.get(game(), "inHand"))[seat] || num("handResult") != 0);

		Emu.key(OfflineJobsTest.LEFT);
		// LEFT at the table opens the resume menu, and its SELECT leaves the table for the offline
		// main menu.
		assertTrue((Boolean) Emu.get(game(), "resumeMenu"));
		Emu.key(OfflineJobsTest.SELECT);
		Emu.waitFor(() -> Emu.screen() == 12 && num("gameStage") == 0);
	}

	@Test
	public void anEmptyTableListIgnoresSelectAndAFailedHoleCardFetchIsTriedAgain() throws Exception
	{
		// in front of the stand-in: the first table list is empty, the first hole cards are one card twice
		AtomicInteger lists = new AtomicInteger(), fetches = new AtomicInteger();
		// The && short-circuits, so each counter counts only its own request type. The first table
		// list comes back empty, and the first hole cards give one card twice.
		HttpServer proxy = serve(body -> body.contains("q=1007|") && lists.getAndIncrement() == 0 ? "200|0|"
				: body.contains("q=2006|") && fetches.getAndIncrement() == 0 ? "200|5|5|" : forward(body));
		// Points the game's connection at the proxy before logging in, so every request passes
		// through it.
		Emu.set(Emu.get(game(), "connection"), "url", url(proxy));
		login("0877", "pw");
		OfflineJobsTest.choose(0);
		Emu.keys(OfflineJobsTest.SELECT, '2', '0', '0', OfflineJobsTest.LEFT);
		Emu.waitFor(() -> Emu.screen() == 81);
		assertEquals(0, num("tableCount"));
		// SELECT on an empty list must leave the list screen.
		Emu.key(OfflineJobsTest.SELECT);
		assertEquals(81, Emu.screen());
		Emu.key(OfflineJobsTest.RIGHT);
		Emu.waitFor(() -> Emu.screen() == 80);
		Emu.keys(OfflineJobsTest.SELECT, '2', '0', '0', OfflineJobsTest.LEFT);
		Emu.waitFor(() -> Emu.screen() == 81 && num("tableCount") == 10);
		Emu.key(OfflineJobsTest.SELECT);
		Emu.waitFor(() -> Emu.screen() == 91);

		// the error the duplicate check raises has no text of its own, and still paints
		Emu.set(game().getClass(), "errorShown", true);
		Emu.call(game(), "paint", Image.createImage(240, 320).getGraphics());
		Emu.set(game().getClass(), "errorShown", false);

		Emu.key('1');
		Emu.waitFor(() -> num("gameStage") == 3 || Emu.screen() != 91);
		assertEquals(91, Emu.screen());
		// The bad hand is rejected and fetched again, so the table stays open after two fetches.
		assertEquals(2, fetches.get());
		Emu.keys(OfflineJobsTest.LEFT, OfflineJobsTest.SELECT);
		Emu.waitFor(() -> Emu.screen() == 12 && num("gameStage") == 0);
		proxy.stop(0);
	}
}
