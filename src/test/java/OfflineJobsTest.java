/*
 * Plays the offline game only through key presses sent to the emulated device, then checks the
 * canvas fields and the saved profile scores by reflection. Each test gets its own fresh MIDlet
 * from @Before, and @After cancels the canvas timer. The helpers build on each other: toMainMenu
 * leaves the title screen, choose walks the menu, newGame buys in at a table, and playHand answers
 * the hero's turns until a hand ends. The online tests reuse num, toMainMenu, choose, typeDigits
 * and the key constants.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The offline jobs, played through the game canvas's keys inside MicroEmulator. */
public class OfflineJobsTest
{
	/**
	 * UP, DOWN, LEFT_KEY, RIGHT_KEY and SELECT are the character codes of '2', '8', '4', '6' and
	 * '5', so those digit keys move and select. LEFT and RIGHT are the two negative codes the
	 * device sends for its other keys.
	 */
	static final int LEFT = -6, RIGHT = -7, UP = 50, DOWN = 56, LEFT_KEY = 52, RIGHT_KEY = 54, SELECT = 53;

	@Before
	public void start() throws Exception
	{
		Emu.start();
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
		return ((Number) Emu.get(game(), name)).intValue();
	}

	/**
	 * Index 1 is the credit, which the buy-in test sees drop from 2000 to 1900. Index 11 is the
	 * hero's saved stack.
	 */
	static int[] scores()
	{
		return (int[]) Emu.get(Emu.get(game(), "profile"), "scores");
	}

	/**
	 * Only works from the title screen, which Emu.start waits for.
	 */
	static void toMainMenu()
	{
		Emu.key(SELECT);
		assertEquals(12, Emu.screen());
	}

	/**
	 * Presses DOWN until the selection matches, so the item must be reachable that way or the loop
	 * never ends.
	 */
	static void choose(int item)
	{
		while (num("menuSelection") != item)
		{
			Emu.key(DOWN);
		}
		Emu.key(SELECT);
	}

	/**
	 * A digit's character code is also its key code, so each char is sent as a key.
	 */
	static void typeDigits(String digits)
	{
		for (char c : digits.toCharArray())
		{
			Emu.key(c);
		}
	}

	/** Main menu -> Start Game -> table (0 2/4, 1 Pot, 2 No limit) -> buy-in. */
	static void newGame(int table, String buyIn)
	{
		toMainMenu();
		choose(0);
		assertEquals(80, Emu.screen());
		for (int i = 0; i < table; i++)
		{
			Emu.key(RIGHT_KEY);
		}
		Emu.key(SELECT);
		typeDigits(buyIn);
		Emu.key(LEFT);
	}

	/** Presses check or call whenever the hero's menu is up; returns when the hand has a result. */
	static void playHand(boolean raiseOnce)
	{
		// Key '1' deals the hand; the game must then be in stage 3.
		Emu.key('1');
		assertEquals(3, num("gameStage"));
		Emu.waitFor(() -> {
			if (num("handResult") != 0 || (Boolean) Emu.get(game(), "showingDecision"))
			{
				return true;
			}
			// The hero may act only when its menu is up and no pause or dealing animation is
			// running; a key sent earlier would be ignored.
			if (num("actionMenuCount") > 0 && num("actingSeat") == 0 && num("pauseTicks") == 0
					&& num("dealStep") == 0)
			{
				short[] options = (short[]) Emu.get(game(), "actionOptions");
				// When the first option code is 1, the second menu entry is pressed; otherwise the
				// first.
				Emu.key(options[0] == 1 && !raiseOnce ? '2' : '1');
			}
			return false;
		}, 180);
	}

	@Test
	public void startShowsSplashTitleAndMainMenu()
	{
		// the host shows a new current screen on its own event thread
		Emu.waitFor(() -> Emu.current() == game());
		// The splash canvas drops its reference once it has handed over to the game canvas.
		assertEquals(null, Emu.get(Emu.midlet, "canvas"));
		toMainMenu();
		assertEquals("Start Game", ((String[]) Emu.get(game(), "menuItems"))[0]);
	}

	@Test
	public void buyInIsCheckedAgainstTheTableAndTheCredit()
	{
		// 300 is refused on table 0, leaving the buy-in screen open in menu mode 3. The accepted
		// 100 then takes the credit from 2000 to 1900.
		newGame(0, "300");
		assertEquals(80, Emu.screen());
		assertEquals(3, num("menuMode"));
		Emu.key(SELECT);
		Emu.key(SELECT);
		typeDigits("100");
		Emu.key(LEFT);
		Emu.waitFor(() -> Emu.screen() == 90);
		assertEquals(100, ((int[]) Emu.get(game(), "chips"))[0]);
		assertEquals(1900, scores()[1]);
		assertEquals("1.Start Game", ((String[]) Emu.get(game(), "actionLabels"))[0]);
	}

	@Test
	public void handIsPlayedToTheShowdownAndPaidOnAKey()
	{
		newGame(0, "250");
		Emu.waitFor(() -> Emu.screen() == 90);
		// Hands won by folds are dismissed with one SELECT; only a showdown goes through the
		// payout checks.
		for (int hand = 0; hand < 15; hand++)
		{
			playHand(false);
			if ((Boolean) Emu.get(game(), "showingDecision"))
			{
				// Copies are taken before the key, because the key changes the arrays in place.
				int[] winnings = ((int[]) Emu.get(game(), "winnings")).clone();
				int[] before = ((int[]) Emu.get(game(), "chips")).clone();
				int pot = num("pot");
				Emu.key(SELECT);
				int[] after = (int[]) Emu.get(game(), "chips");
				int paid = 0;
				for (int seat = 0; seat < 8; seat++)
				{
					assertEquals(before[seat] + winnings[seat], after[seat]);
					paid += winnings[seat];
				}
				// What is paid out must be positive and no more than the pot.
				assertTrue(paid > 0 && paid <= pot);
				assertTrue(num("handResult") >= 2);
				assertTrue(num("handResult") == 3 || !((String) Emu.get(game(), "handName")).isEmpty());
				Emu.key(SELECT);
				assertEquals(1, num("gameStage"));
				return;
			}
			Emu.key(SELECT);
		}
		throw new AssertionError("no showdown in 15 hands");
	}

	@Test
	public void raiseAmountIsTypedOnTheNoLimitTable()
	{
		// Table 2 with the whole 2000 credit as the stack.
		newGame(2, "2000");
		Emu.waitFor(() -> Emu.screen() == 90);
		Emu.key('1');
		Emu.waitFor(() -> {
			if (num("handResult") != 0 || (Boolean) Emu.get(game(), "showingDecision"))
			{
				// A finished hand is paid, dismissed and the next one dealt within the same wait.
				Emu.keys(SELECT, SELECT, '1');
			}
			if (num("actionMenuCount") == 0 || num("actingSeat") != 0 || num("pauseTicks") != 0)
			{
				return false;
			}
			short[] options = (short[]) Emu.get(game(), "actionOptions");
			if (options[0] != 1 && options[1] != 2)
			{
				// A bet the stack cannot raise is folded, or calling it could leave the hero broke.
				Emu.key(options[0] == 0 ? '2' : '1');
				return false;
			}
			return true;
		}, 300);
		// Option code 4 means the raise entry is second and opens input mode 3; otherwise the
		// first entry opens mode 1.
		boolean bet = ((short[]) Emu.get(game(), "actionOptions"))[0] == 4;
		Emu.key(bet ? '2' : '1');
		assertEquals(bet ? 3 : 1, num("betInputMode"));
		int stack = ((int[]) Emu.get(game(), "chips"))[0];
		int owed = num("toCall") - ((int[]) Emu.get(game(), "roundBets"))[0];
		typeDigits("200");
		Emu.key(LEFT);
		assertEquals(0, num("betInputMode"));
		// The typed 200 comes on top of the amount owed. For example, with a stack of 1990, toCall
		// 20 and 10 already bet, the stack drops to 1990 - 10 - 200 = 1780.
		assertEquals(stack - owed - 200, ((int[]) Emu.get(game(), "chips"))[0]);
	}

	@Test
	public void gameEndsWhenTheBotsAreBroke()
	{
		newGame(0, "100");
		Emu.waitFor(() -> Emu.screen() == 90);
		playHand(false);
		// the game takes a key while the round is open and no pause runs; a showdown waits for the
		// key that pays it, while a hand won by folds is paid already
		Emu.waitFor(() -> (Boolean) Emu.get(game(), "roundOpen") && num("pauseTicks") == 0);
		if ((Boolean) Emu.get(game(), "showingDecision"))
		{
			Emu.key(SELECT);
		}
		// Editing the live chips array empties every bot and leaves the hero 500, so the next key
		// ends the game.
		int[] chips = (int[]) Emu.get(game(), "chips");
		for (int seat = 1; seat < 8; seat++)
		{
			chips[seat] = 0;
		}
		chips[0] = 500;
		Emu.key(SELECT);
		assertTrue((Boolean) Emu.get(game(), "gameOver"));
		Emu.key(SELECT);
		assertEquals(12, Emu.screen());
		// The hero's final 500 is written to the profile on the way back to the menu.
		assertEquals(500, scores()[11]);
	}

	@Test
	public void handThatEndsBeforeTheHerosTurnTakesTheNextKey()
	{
		newGame(0, "250");
		Emu.waitFor(() -> Emu.screen() == 90);
		Emu.key('1');
		// Clearing the bots' inHand while the cards are still being dealt makes the hand end
		// before the hero's turn, with result 1.
		boolean[] inHand = (boolean[]) Emu.get(game(), "inHand");
		for (int seat = 1; seat < 8; seat++)
		{
			inHand[seat] = false;
		}
		assertTrue(num("dealStep") > 0);
		Emu.waitFor(() -> num("handResult") == 1);
		Emu.key(SELECT);
		assertEquals(1, num("gameStage"));
	}

	@Test
	public void mainMenuMidHandSavesAndContinueRestores()
	{
		// Table 1 with a 1000 buy-in; the test later expects its minimum bet to be 6.
		newGame(1, "1000");
		Emu.waitFor(() -> Emu.screen() == 90);
		playHand(false);
		// deals the next hand and waits for the hero's turn, where nothing moves on, since the key
		// is ignored while a bot moves
		Emu.waitFor(() -> {
			if (num("handResult") != 0 || (Boolean) Emu.get(game(), "showingDecision"))
			{
				Emu.key(SELECT);
			}
			else if (num("gameStage") == 1)
			{
				Emu.key('1');
			}
			return num("gameStage") == 3 && num("actionMenuCount") > 0 && num("actingSeat") == 0
					&& num("pauseTicks") == 0 && num("dealStep") == 0;
		});
		// The hero's menu is open here, so LEFT pauses instead of acting.
		Emu.key(LEFT);
		assertTrue((Boolean) Emu.get(game(), "paused"));
		int[] chips = ((int[]) Emu.get(game(), "chips")).clone();
		int pot = num("pot");
		Emu.key(SELECT);
		assertEquals(12, Emu.screen());
		int[] saved = scores();
		int total = 0;
		for (int seat = 1; seat < 8; seat++)
		{
			// Bot seats 1 to 7 are saved at indices 3 to 9. Their saved stacks must exceed the
			// shown ones by exactly the pot, while the hero's saved value matches its stack.
			total += saved[seat + 2] - chips[seat];
		}
		assertEquals(pot, total);
		assertEquals(chips[0], saved[11]);
		assertEquals(2, saved[12]);

		// The first choose resumes the saved game at stage 1. The second starts a hand there, and
		// the restored stack and table's 6 minimum bet must come back.
		choose(0);
		assertEquals(1, num("gameStage"));
		choose(0);
		Emu.waitFor(() -> Emu.screen() == 90);
		assertEquals(chips[0], ((int[]) Emu.get(game(), "chips"))[0]);
		assertEquals(6, num("minBet"));
	}

	@Test
	public void inGameSoundAndExit()
	{
		newGame(0, "100");
		Emu.waitFor(() -> Emu.screen() == 90);
		// LEFT opens the in-game menu; its second entry turns the intro sound off and its third
		// exits.
		Emu.key(LEFT);
		Emu.key(DOWN);
		Emu.key(SELECT);
		assertFalse((Boolean) Emu.get(Emu.get(game(), "introSound"), "enabled"));
		Emu.key(DOWN);
		Emu.key(SELECT);
		assertEquals(20, Emu.screen());
		Emu.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != Emu.midlet);
		// Exiting mid-game still saves the hero's 100.
		assertEquals(100, scores()[11]);
	}

	@Test
	public void instructionScrollsByPages()
	{
		toMainMenu();
		choose(1);
		assertEquals(41, Emu.screen());
		String[] help = (String[]) Emu.get(game(), "helpLines");
		// Checks the length and a line far down, so the whole text must load.
		assertEquals(164, help.length);
		assertFalse(help[73].isEmpty());
		Emu.key(DOWN);
		// One DOWN scrolls a page of 270 pixels up, and UP scrolls back to the top.
		assertEquals(-270, num("scrollY"));
		Emu.key(UP);
		assertEquals(0, num("scrollY"));
		Emu.key(RIGHT);
		assertEquals(12, Emu.screen());
	}

	@Test
	public void highScoreResetsTheCredit()
	{
		toMainMenu();
		// A credit of 15 is set so the reset to 2000 on LEFT can be seen.
		scores()[1] = 15;
		choose(2);
		assertEquals(50, Emu.screen());
		Emu.key(LEFT);
		assertEquals(2000, scores()[1]);
		Emu.key(RIGHT);
		assertEquals(12, Emu.screen());
	}

	@Test
	public void soundIsSwitchedFromTheMainMenu()
	{
		toMainMenu();
		choose(3);
		// Sound starts off, so the item offers "Sound On" and flips its label on SELECT.
		assertEquals("Sound On", ((String[]) Emu.get(game(), "menuItems"))[3]);
		assertFalse((Boolean) Emu.get(Emu.get(game(), "cardSound"), "enabled"));
		Emu.key(SELECT);
		assertEquals("Sound Off", ((String[]) Emu.get(game(), "menuItems"))[3]);
	}

	@Test
	public void aboutIsShown()
	{
		toMainMenu();
		choose(4);
		assertEquals(42, Emu.screen());
		assertEquals("Developed by:", ((String[]) Emu.get(game(), "aboutLines"))[3]);
	}

	@Test
	public void exitFromTheMainMenuEndsTheMidlet()
	{
		toMainMenu();
		choose(6);
		assertEquals(20, Emu.screen());
		Emu.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != Emu.midlet);
	}
}
