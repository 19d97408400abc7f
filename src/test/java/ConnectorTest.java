/*
 * Runs ServerConnector's parsing, result queue, request queue and error reporting inside the
 * emulated game, since the class only exists in the MIDlet's class loader. Every call and field
 * access goes through Emu by name. Each test first calls fresh() for a new instance and a zeroed
 * static entry count, then drives it with canned bodies or a local HTTP server. Some state lives
 * in statics, such as the request queue and the results that takeResult hands out, so tests leave
 * the queue emptied.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** ServerConnector's rules, on a connector made in the running game's class loader. */
public class ConnectorTest
{
	/**
	 * Loaded once per class, after the game starts, because the loader comes from the running
	 * MIDlet.
	 */
	static Class<?> type;
	/**
	 * The instance from the last fresh(); each test's calls share it.
	 */
	static Object connector;

	@BeforeClass
	public static void start() throws Exception
	{
		// Must come before Emu.type, which asks the started MIDlet for its class loader.
		Emu.start();
		type = Emu.type("ServerConnector");
	}

	@AfterClass
	public static void stop()
	{
		Emu.stop();
	}

	static Object fresh() throws Exception
	{
		connector = type.getDeclaredConstructor().newInstance();
		// entryCount is static, so without this reset a count left by an earlier test would carry
		// into the next.
		Emu.set(type, "entryCount", 0);
		return connector;
	}

	static String[] first(String[] record, int n)
	{
		// Keeps the first n fields, so the assertions ignore whatever the record array holds past
		// them.
		return Arrays.copyOf(record, n);
	}

	@Test
	public void recordsAreSplitOnDelimitersUpToThirtyFields() throws Exception
	{
		fresh();
		assertEquals("200|2|", Emu.call(type, "extractBody", "<HTML><BODY>200|2|</BODY></HTML>"));
		// The text after the last delimiter is not a field: the fourth entry comes back as "", not
		// "x".
		Emu.call(connector, "parseRecord", "1007|200|2|x");
		String[] response = (String[]) Emu.call(type, "takeResult", 1007);
		assertArrayEquals(new String[]{ "1007", "200", "2", "" }, first(response, 4));

		// "101|" plus 1| through 29| gives exactly thirty fields, so index 29 holds "29".
		StringBuilder thirty = new StringBuilder("101|");
		for (int i = 1; i < 30; i++)
		{
			thirty.append(i).append('|');
		}
		Emu.call(connector, "parseRecord", thirty.toString());
		assertEquals("29", ((String[]) Emu.call(type, "takeResult", 101))[29]);
		try
		{
			// Thirty-one fields overflow the record array. Emu.call wraps the
			// InvocationTargetException in a RuntimeException, hence the two getCause calls.
			Emu.call(connector, "parseRecord", thirty + "30|");
			throw new AssertionError("a 31st field was taken");
		}
		catch (RuntimeException e)
		{
			assertTrue(e.getCause().getCause() instanceof ArrayIndexOutOfBoundsException);
		}
	}

	@Test
	public void pollRecordsAreKeptOnlyInSequenceAndTenAtATime() throws Exception
	{
		fresh();
		Emu.call(connector, "setSequence", 5);
		// After the leading "200|200|", records split on '#' carry sequences 4, 5, 7 and 6. With
		// the expected sequence at 5, 4 is old and 7 is ahead, so only 5 then 6 are taken and the
		// sequence ends at 7.
		Emu.call(connector, "handleResponse", "200|200|4|2007|1|#5|2002|3|#7|2002|4|#6|2007|2|#");
		assertEquals(7, Emu.call(type, "getSequence"));
		// Results for one code come out in the order they were accepted.
		assertArrayEquals(new String[]{ "200", "5", "2002", "3" }, first((String[]) Emu.call(type, "takeResult", 200), 4));
		assertArrayEquals(new String[]{ "200", "6", "2007", "2" }, first((String[]) Emu.call(type, "takeResult", 200), 4));
		assertEquals(0, Emu.call(connector, "getStatus", 200));

		// Twelve records numbered 7 to 18 arrive in order, but only ten are kept, so the sequence
		// stops at 17.
		StringBuilder many = new StringBuilder("200|200|");
		for (int seq = 7; seq < 19; seq++)
		{
			many.append(seq).append("|205|a|b|#");
		}
		Emu.call(connector, "handleResponse", many.toString());
		assertEquals(17, Emu.call(type, "getSequence"));

		// a body whose status is not 200 is ignored
		Emu.call(connector, "handleResponse", "200|500|17|205|a|b|#");
		assertEquals(17, Emu.call(type, "getSequence"));
	}

	@Test
	public void requestsQueueBehindARunningOneAndTheEleventhIsDropped() throws Exception
	{
		fresh();
		// The queue array is static and shared with later tests, so it is blanked before and
		// after.
		String[] queue = (String[]) Emu.get(type, "queue");
		Arrays.fill(queue, "");
		// A running flag makes submit queue the body instead of sending it.
		Emu.set(connector, "running", true);
		Emu.set(connector, "groupId", "7");
		// Eleven submits against ten slots: queue[9] holds the tenth, and the eleventh is not
		// stored.
		for (int i = 0; i < 11; i++)
		{
			Emu.call(connector, "submit", "q=205|" + i + "|");
		}
		assertEquals("gid=7&q=205|0|", queue[0]);
		assertEquals("gid=7&q=205|9|", queue[9]);
		// Dequeue returns the head and shifts the rest down one slot, blanking the last.
		assertEquals("gid=7&q=205|0|", Emu.call(type, "dequeue"));
		assertEquals("gid=7&q=205|1|", queue[0]);
		assertEquals("", queue[9]);
		Arrays.fill(queue, "");
	}

	@Test
	public void aFailedRequestReportsItsErrorOnceAndCancelStopsWaiting() throws Exception
	{
		fresh();
		// A localhost port the test expects nothing to answer, so the request fails quickly.
		Emu.set(connector, "url", "http://localhost:1/");
		Emu.call(connector, "submit", "q=101|x|");
		Emu.waitFor(() -> (Boolean) Emu.get(connector, "finished"));
		// The first read reports -1 and leaves a message. The second read gives 0, so an error is
		// reported only once.
		assertEquals(-1, Emu.call(connector, "getStatus", 101));
		assertFalse(((String) Emu.call(connector, "getPendingMessage")).isEmpty());
		assertEquals(0, Emu.call(connector, "getStatus", 101));

		Emu.call(connector, "cancel");
		assertEquals(-1, Emu.call(connector, "getStatus", 200));
		assertEquals("Connection Cancel.", Emu.call(connector, "getPendingMessage"));
		assertFalse((Boolean) Emu.get(connector, "running"));
	}

	/**
	 * The server holds the 1007 answer until the 1001 request reaches it, then sleeps 500 ms on
	 * 1001, so the cancelled request ends while the new one is still waiting.
	 */
	@Test
	public void aRequestSentAfterACancelKeepsItsConnectionWhenTheCancelledOneEnds() throws Exception
	{
		// the cancelled table list still waits for its answer when the bankroll query goes out; that
		// answer comes, and the cancelled request ends, while the query waits for its own
		CountDownLatch waiting = new CountDownLatch(1), asked = new CountDownLatch(1);
		HttpServer server = OnlineJobsTest.serve(body -> {
			if (body.contains("q=1007|"))
			{
				waiting.countDown();
				Emu.waitFor(() -> asked.getCount() == 0);
				return "200|1|301|2|";
			}
			asked.countDown();
			Emu.pause(500);
			return "200|5000|";
		});
		fresh();
		Emu.set(connector, "url", OnlineJobsTest.url(server));
		Emu.call(connector, "submit", "q=1007|1|0|");
		// Cancelling only after the 1007 request has reached the server makes the cancel race a
		// live connection.
		waiting.await();
		Emu.pause(300);
		Emu.call(connector, "cancel");
		// Reads the message the cancel leaves, as the earlier test shows it does.
		Emu.call(connector, "getPendingMessage");
		Emu.call(connector, "submit", "q=1001|");
		Emu.waitFor(() -> !(Boolean) Emu.get(connector, "running"));
		// The bankroll answer still arrives intact although the cancelled request finished first.
		assertArrayEquals(new String[]{ "1001", "200", "5000" }, first((String[]) Emu.call(type, "takeResult", 1001), 3));
		server.stop(0);
	}
}
