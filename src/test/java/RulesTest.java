/*
 * Checks the game's hand rules against the live game object. The areas covered are hand naming,
 * player placing, pot splitting with all-in caps, blinds and turn order, the bots' legal choices,
 * buy-in refusal, the save record and the PNG builder. All tests share one game started once
 * before them. Each test sets through Emu every field its call reads, since an earlier test may
 * have left other values there. Cards are written as two-character text and turned into the game's
 * short codes by card, cards and seats.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the offline jobs rest on, called on the running game's own objects. */
public class RulesTest
{
	/**
	 * Shared by every test and set in start, so no test can use it before start has run.
	 */
	static Object game;

	@BeforeClass
	public static void start() throws Exception
	{
		// Emu must be started before game() is asked for the object.
		Emu.start();
		game = Emu.game();
	}

	@AfterClass
	public static void stop()
	{
		Emu.stop();
	}

	/** A card as the game codes it: suit * 13 + face, face 0 the ace; rank "A23456789TJQK". */
	static short card(char rank, int suit)
	{
		// Example: card('K', 2) is 2 * 13 + 12 = 38, and card('A', 0) is 0.
		return (short) (suit * 13 + "A23456789TJQK".indexOf(rank));
	}

	static short[] cards(String text)
	{
		// Cards must be separated by single spaces, one two-character card per part.
		String[] parts = text.split(" ");
		short[] out = new short[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			// The digit minus '0' gives the suit, so "K2" becomes card('K', 2).
			out[i] = card(parts[i].charAt(0), parts[i].charAt(1) - '0');
		}
		return out;
	}

	/**
	 * Exactly eight hand strings are needed, one per seat, even for seats out of the hand; fewer
	 * make hands[seat] throw.
	 */
	static void seats(String board, boolean[] inHand, String... hands)
	{
		Emu.set(game, "communityCards", cards(board));
		short[][] hole = new short[8][];
		for (int seat = 0; seat < 8; seat++)
		{
			hole[seat] = cards(hands[seat]);
		}
		Emu.set(game, "holeCards", hole);
		Emu.set(game, "inHand", inHand);
	}

	@Test
	public void handsAreNamed()
	{
		// Each row holds two hole cards, five board cards and the expected name. The first row is
		// an ace-high straight flush in suit 0, so it must read Royal Flush. In the sixth row, A 2
		// 3 4 5 counts the ace low, so the straight is named by its 5.
		String[][] cases = {
			{ "A0 K0", "Q0 J0 T0 21 32", "Royal Flush" },
			{ "91 81", "71 61 51 K2 K3", "Straight Flush with 9" },
			{ "70 71", "72 73 K0 21 32", "Four Of A Kind of 7" },
			{ "K0 K1", "K2 20 21 93 41", "K Full of 2" },
			{ "A2 32", "72 92 J2 K1 41", "Flush High Card A" },
			{ "A0 21", "32 43 51 K0 91", "Straight High Card 5" },
			{ "Q0 Q1", "Q2 20 71 93 41", "Three Of A Kind of Q" },
			{ "J0 J1", "40 41 72 93 21", "Two Pairs of J and 4" },
			{ "T0 T1", "40 61 72 93 21", "Pair of T" },
			{ "A0 T1", "40 61 72 93 21", "High card of A" },
		};
		for (String[] c : cases)
		{
			assertEquals(c[2], Emu.call(game, "describeHand", cards(c[0]), cards(c[1])));
		}
	}

	@Test
	public void playersAreRankedWithTiesSharingAPlace()
	{
		// Seats 0 and 1 both pair kings and share place 1. Seat 2, with ace-queen high, comes next
		// but gets 3, because two seats fill places 1 and 2. Seat 3 is out of the hand and gets 9.
		boolean[] inHand = { true, true, true, false, false, false, false, false };
		seats("20 71 92 J3 40", inHand, "K0 K1", "K2 K3", "A0 Q1", "30 31", "30 31", "30 31", "30 31", "30 31");
		short[][] ranks = (short[][]) Emu.call(game, "rankPlayers", Emu.get(game, "holeCards"));
		assertEquals(1, ranks[0][0]);
		assertEquals(1, ranks[1][0]);
		assertEquals(3, ranks[2][0]);
		assertEquals(9, ranks[3][0]);
	}

	/**
	 * pot is set on the class rather than the object, and allInCaps holds each seat's cap; both
	 * are set before splitPot reads them.
	 */
	static int[] split(int pot, boolean[] allIn, int[] caps)
	{
		Emu.set(game.getClass(), "pot", pot);
		Emu.set(game, "allInCaps", caps);
		return (int[]) Emu.call(game, "splitPot", (Object) allIn);
	}

	@Test
	public void potIsSplitAmongWinnersAndCappedForAllIns()
	{
		boolean[] inHand = { true, false, false, true, false, true, false, false };
		String none = "30 31";
		// seats 0 and 3 tie with kings, seat 5 has aces
		seats("20 71 92 J3 40", inHand, "K0 K1", none, none, "K2 K3", none, "A0 A1", none, none);
		// Fresh all-false and all-zero arrays mean no seat is all-in, so seat 5's aces take all
		// 200.
		int[] shares = split(200, new boolean[8], new int[8]);
		assertEquals(200, shares[5]);

		// seat 5 out: the kings split evenly, the odd chip stays
		inHand[5] = false;
		shares = split(201, new boolean[8], new int[8]);
		assertEquals(100, shares[0]);
		assertEquals(100, shares[3]);

		// a tie between an all-in capped at 60 and a covered seat: the all-in takes half its cap
		boolean[] allIn = { true, false, false, false, false, false, false, false };
		shares = split(200, allIn, new int[]{ 60, 0, 0, 0, 0, 0, 0, 0 });
		// The tie halves seat 0's cap of 60 to 30, and seat 3 takes 200 - 30 = 170.
		assertEquals(30, shares[0]);
		assertEquals(170, shares[3]);

		// side pots: aces all-in for 60, kings all-in for 90, the rest to the next place
		inHand[5] = true;
		inHand[0] = true;
		seats("20 71 92 J3 40", inHand, "K0 K1", none, none, "Q2 Q3", none, "A0 A1", none, none);
		allIn = new boolean[]{ true, false, false, false, false, true, false, false };
		shares = split(200, allIn, new int[]{ 90, 0, 0, 0, 0, 60, 0, 0 });
		// The three shares, 60 + 90 + 50, add back to the 200 pot.
		assertEquals(60, shares[5]);
		assertEquals(90, shares[0]);
		assertEquals(50, shares[3]);

		// two all-ins for 60 tie with kings; of the two covered seats the better one takes the rest
		inHand = new boolean[]{ true, true, true, true, false, false, false, false };
		seats("20 71 92 J3 40", inHand, "K0 K1", "K2 K3", "Q0 Q1", "61 33", none, none, none, none);
		allIn = new boolean[]{ true, true, false, false, false, false, false, false };
		// Seats 0 and 1 tie with kings and each take half of a 240 cap, 120. The 280 left of 520
		// goes to seat 2, whose queens beat seat 3's six-three.
		shares = split(520, allIn, new int[]{ 240, 240, 0, 0, 0, 0, 0, 0 });
		assertArrayEquals(new int[]{ 120, 120, 280, 0 }, java.util.Arrays.copyOf(shares, 4));
	}

	@Test
	public void blindsSkipSeatsOutOfTheHandAndTurnsFollowSeatOrder()
	{
		Emu.set(game, "seatNames", new String[]{ "a", "b", "c", "d", "e", "f", "g", "h" });
		Emu.set(game, "chips", new int[]{ 100, 100, 100, 100, 100, 100, 100, 100 });
		Emu.set(game, "roundBets", new int[8]);
		Emu.set(game, "allIn", new boolean[8]);
		Emu.set(game, "acted", new boolean[8]);
		// Seats 1 and 7 are out. With the dealer at 5, the small blind of 3 falls on seat 6.
		// Skipping seat 7, the big blind of 6 falls on seat 0, so the pot reaches 3 + 6 = 9.
		Emu.set(game, "inHand", new boolean[]{ true, false, true, true, true, true, true, false });
		Emu.set(game, "minBet", (short) 6);
		Emu.set(game, "dealerSeat", (short) 5);
		Emu.set(game.getClass(), "pot", 0);
		Emu.set(game.getClass(), "bettingRound", (short) 1);
		Emu.call(game, "postBlinds");
		int[] bets = (int[]) Emu.get(game, "roundBets");
		assertArrayEquals(new int[]{ 6, 0, 0, 0, 0, 0, 3, 0 }, bets);
		assertEquals(9, Emu.get(game.getClass(), "pot"));
		// After the big blind at seat 0, seat 1 is out, so the turn passes to seat 2.
		Emu.call(game, "advanceSeat");
		assertEquals((short) 2, Emu.get(game, "actingSeat"));
		assertEquals(false, Emu.call(game, "allActed"));
		// Once every seat still in has 6 in this round, with seat 0 already there, the test
		// expects allActed to turn true.
		for (int seat : new int[]{ 2, 3, 4, 5, 6 })
		{
			bets[seat] = 6;
		}
		assertEquals(true, Emu.call(game, "allActed"));

		// The new round starts from the first seat in the hand after dealer 5, which is seat 6,
		// and no one has acted in it yet.
		Emu.call(game, "advanceRound");
		assertEquals((short) 6, Emu.get(game, "actingSeat"));
		assertEquals(false, Emu.call(game, "allActed"));
	}

	@Test
	public void botsChooseOnlyLegalActions()
	{
		boolean[] inHand = { true, true, true, true, true, true, true, true };
		seats("20 71 92 J3 40", inHand, "K0 K1", "A0 A1", "30 31", "30 31", "30 31", "30 31", "30 31", "30 31");
		Emu.set(game.getClass(), "bettingRound", (short) 2);
		// Each case is repeated 300 times, so a rule must hold on every repetition, not only once.
		for (int i = 0; i < 300; i++)
		{
			// Reset on each pass, because the last case in the loop sets stakeLevel to 3.
			Emu.set(game, "stakeLevel", (short) 1);
			int open = (Integer) Emu.call(game, "decideAction", (short) 1, 2, Emu.get(game, "holeCards"), 100, -1,
					new short[]{ 0, -1 }, 0);
			assertTrue("nothing to call: bet or fold, got " + open, open == 2 || open == 3);
			int capped = (Integer) Emu.call(game, "decideAction", (short) 1, 2, Emu.get(game, "holeCards"), 100, 1,
					new short[]{ 4, 3 }, 4);
			assertNotEquals("four raises made", 1, capped);
			assertEquals(0, Emu.call(game, "decideAction", (short) 1, 2, Emu.get(game, "holeCards"), 0, 1,
					new short[]{ 1, 3 }, 4));
			assertEquals(4, Emu.call(game, "decideAction", (short) 1, 2, Emu.get(game, "holeCards"), 0, -1,
					new short[]{ 0, -1 }, 0));
			Emu.set(game, "stakeLevel", (short) 3);
			int sized = (Integer) Emu.call(game, "decideAction", (short) 1, 2, Emu.get(game, "holeCards"), 60, 1,
					new short[]{ 1, 3 }, 5);
			assertTrue("a sized raise stays below the stack, got " + sized, sized < 5 || sized < 60);
		}
	}

	@Test
	public void buyInOutsideTheTableRangeOrTheCreditIsRefused()
	{
		int[] scores = (int[]) Emu.get(Emu.get(game, "profile"), "scores");
		scores[1] = 3000;
		// Each pair is a table stage and a buy-in just past a limit: 49 and 251 around stage 0, 99
		// and 2001 around stage 1, 1999 below stage 2, and 3001 above the 3000 put in scores[1].
		int[][] refused = { { 0, 49 }, { 0, 251 }, { 1, 99 }, { 1, 2001 }, { 2, 1999 }, { 2, 3001 } };
		for (int[] c : refused)
		{
			Emu.set(game, "gameStage", c[0]);
			// menuMode and menuSelection are reset on each pass, because a refusal leaves menuMode
			// at 3.
			Emu.set(game, "menuMode", (short) 1);
			Emu.set(game, "menuSelection", (byte) 0);
			Emu.set(game, "currentBet", c[1]);
			Emu.call(game, "handleLimitKey", -6);
			assertEquals("table " + c[0] + " buy-in " + c[1], (short) 3, Emu.get(game, "menuMode"));
		}
	}

	@Test
	public void saveDataKeepsItsRecordAndTheGameReadsThePhoneAndName() throws Exception
	{
		Class<?> type = Emu.type("SaveData");
		Object data = type.getDeclaredConstructor().newInstance();
		Emu.call(data, "saveSettings", "0812345", "Ann");
		// Read before saveScore, so the expected second score entry is before + 500.
		int before = ((int[]) Emu.get(data, "scores"))[1];
		Emu.call(data, "saveScore", 500, new int[]{ 1, 2, 3, 4, 5, 6, 7, 8 }, 3, 2);
		// A second, newly built SaveData must read back what the first one stored, so the check
		// covers the stored record and not just the fields held in data.
		Object read = type.getDeclaredConstructor().newInstance();
		assertEquals("0812345", Emu.get(read, "phoneNumber"));
		assertEquals("Ann", Emu.get(read, "playerName"));
		// The first entry is the larger of before + 500 and data's own first entry after saving.
		// Then come the new total, the eight numbers, and the three trailing values in the order
		// 3, 500, 2.
		assertArrayEquals(new int[]{ Math.max(before + 500, ((int[]) Emu.get(data, "scores"))[0]), before + 500,
				1, 2, 3, 4, 5, 6, 7, 8, 3, 500, 2 }, (int[]) Emu.get(read, "scores"));

		// The canvas's timer is cancelled at once so its tasks stop. The canvas must still have
		// picked up the phone number and name saved above.
		Object canvas = Emu.type("PokerCanvas").getConstructor(Emu.type("MainMidlet")).newInstance(Emu.midlet);
		((java.util.Timer) Emu.get(canvas, "timer")).cancel();
		assertEquals("0812345", Emu.get(canvas, "phoneNumber"));
		assertEquals("Ann", Emu.get(canvas, "playerName"));
	}

	@Test
	public void pngBuilderOutputDecodesRotatedWithItsTransparentColour() throws Exception
	{
		// two frames of 3x2; the second is 0 1 2 / 2 1 0
		byte[] strip = { 9, 9, 9, 9, 9, 9, 0, 1, 2, 2, 1, 0 };
		byte[] palette = { 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255 };
		// The result is 2 wide and 3 high: the 3x2 second frame turned a quarter turn.
		Image image = (Image) Emu.call(Emu.type("PngImageBuilder"), "buildImage", 3, 2, 3, strip, palette, 1, 1, 1, 1);
		assertEquals(2, image.getWidth());
		assertEquals(3, image.getHeight());
		int[] argb = new int[6];
		// Reads all six pixels into argb row by row with a scan length of 2.
		image.getRGB(argb, 0, 2, 0, 0, 2, 3);
		// rotated clockwise: rows (d a), (e b), (f c); the palette starts at entry 1, so 0 is red,
		// 1 green and transparent, 2 blue
		int red = 0xffff0000, blue = 0xff0000ff;
		// Traced through the rotation: row 0 is (d a) = (2, 0), giving blue and red. Row 1 is (1,
		// 1), both transparent. Row 2 is (0, 2), giving red and blue. For the two transparent
		// pixels only the alpha byte, shifted down by 24, is compared, and it must be 0.
		assertArrayEquals(new int[]{ blue, red, 0, 0, red, blue }, new int[]{ argb[0], argb[1], argb[2] >>> 24,
				argb[3] >>> 24, argb[4], argb[5] });
	}
}
