/*
 * Stand-in for the game's server (no real one can be had): a small in-memory HTTP server that
 * answers the client's '|' protocol of shared/PROTOCOL.md on localhost. Users register on their
 * first login; a dozen tables per table type seat stand-in players who call when facing a bet and
 * check otherwise; hands start when a user sits in and are played in the client's turn order.
 * Start: java stubs/GameServer.java [port]   (port 18080 unless given)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer
{
	static final int START_BANKROLL = 10000;
	static final int[][] BUY_IN = { { 50, 250 }, { 100, 2000 }, { 2000, 100000 } };
	static final int[][] BLINDS = { { 2, 4 }, { 6, 12 }, { 50, 100 } };
	static final String[] NAMES = { "Ann", "Bob", "Chen", "Dara", "Eve", "Finn", "Gus", "Hana", "Ivo", "Jade" };
	static final String[] HANDS = { "High Card", "Pair", "Two Pairs", "Three Of A Kind", "Straight", "Flush",
			"Full House", "Four Of A Kind", "Straight Flush", "Royal Flush" };

	static class Player
	{
		int id, avatar, bankroll, chips, seat;
		String phone, password, name, about = "";
		boolean standIn, online, sitIn;
		Table table;
		List<Integer> buddies = new ArrayList<>();
	}

	static class Table
	{
		int id, type, handNo, dealer = -1;
		Player[] seats = new Player[8];
		List<List<String>> logs = new ArrayList<>();
		Hand hand;

		int level()
		{
			return (type - 1) % 3;
		}

		String token()
		{
			return id + "x" + (logs.size() - 1);
		}

		List<String> log()
		{
			return logs.get(logs.size() - 1);
		}
	}

	static class Hand
	{
		Player[] players = new Player[8];
		boolean[] inHand = new boolean[8], acted = new boolean[8], allIn = new boolean[8];
		int[] roundBets = new int[8], paid = new int[8], deck;
		int toCall, acting, round = 1, last = -1, raises, raiser = -1, minBet, smallBet;
	}

	static final Map<String, Player> users = new HashMap<>();
	static final List<Player> players = new ArrayList<>();
	static final List<Table> tables = new ArrayList<>();

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		for (int type = 1; type <= 6; type++)
		{
			for (int n = 1; n <= 12; n++)
			{
				Table table = new Table();
				table.id = type * 100 + n;
				table.type = type;
				table.logs.add(new ArrayList<>());
				tables.add(table);
				for (int seat = 0; seat < 2 + n % 3; seat++)
				{
					seatStandIn(table, seat);
				}
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String payload;
			synchronized (GameServer.class)
			{
				try
				{
					payload = handle(body.substring(body.indexOf("q=") + 2).split("\\|", -1));
				}
				catch (RuntimeException e)
				{
					payload = "400|Bad request|";
				}
			}
			byte[] out = ("<HTML><BODY>" + payload + "</BODY></HTML>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream stream = exchange.getResponseBody())
			{
				stream.write(out);
			}
		});
		server.start();
		System.out.println("game server stand-in on localhost:" + port);
	}

	static Player seatStandIn(Table table, int seat)
	{
		Player p = new Player();
		p.id = players.size() + 1;
		p.standIn = true;
		p.name = NAMES[(p.id + seat) % NAMES.length];
		p.avatar = p.id % 6;
		p.chips = BUY_IN[table.level()][1];
		p.about = "Plays at table " + table.id;
		p.table = table;
		p.seat = seat;
		table.seats[seat] = p;
		players.add(p);
		return p;
	}

	static String refuse(String text)
	{
		return "400|" + text + "|";
	}

	static String handle(String[] f)
	{
		int code = Integer.parseInt(f[0]);
		if (code == 1003)
		{
			Player user = users.get(f[1]);
			if (user == null || !user.password.equals(f[8]))
			{
				return refuse("Wrong old password");
			}
			user.name = f[7];
			user.password = f[4];
			user.avatar = Integer.parseInt(f[9]);
			user.about = f[10];
			return "200|";
		}
		if (code == 101)
		{
			if (f[1].isEmpty() || f[4].isEmpty())
			{
				return refuse("Please enter your phone number and password");
			}
			Player user = users.get(f[1]);
			if (user == null)
			{
				user = new Player();
				user.id = players.size() + 1;
				user.phone = f[1];
				user.password = f[4];
				user.name = f[3].isEmpty() ? "Guest" : f[3];
				user.bankroll = START_BANKROLL;
				users.put(user.phone, user);
				players.add(user);
			}
			else if (!user.password.equals(f[4]))
			{
				return refuse("Wrong password");
			}
			user.online = true;
			return "200|";
		}
		Player user = users.get(f[1]);
		if (user == null)
		{
			return refuse("Please log in");
		}
		switch (code)
		{
			case 102:
				leave(user);
				user.online = false;
				return "200|";
			case 1001:
				return "200|" + user.bankroll + "|";
			case 1002:
				return info(user, 0);
			case 1005:
				StringBuilder list = new StringBuilder("200|" + user.buddies.size() + "|");
				for (int id : user.buddies)
				{
					Player buddy = players.get(id - 1);
					list.append(buddy.name).append('|')
							.append(!buddy.online && !buddy.standIn ? 10 : buddy.table == null ? 0 : buddy.table.id)
							.append('|').append(id).append('|');
				}
				return list.toString();
			case 1006:
				user.buddies.remove(Integer.valueOf(f[7]));
				return "200|";
			case 1007:
				int type = Integer.parseInt(f[7]);
				int offset = Integer.parseInt(f[8]);
				StringBuilder rows = new StringBuilder();
				int count = 0;
				for (Table t : tables)
				{
					if (t.type == type && count < 10 && offset-- <= 0)
					{
						rows.append(t.id).append('|').append(seated(t)).append('|');
						count++;
					}
				}
				return "200|" + count + "|" + rows;
			case 1008:
				int rank = 1;
				for (Player other : users.values())
				{
					rank += other.bankroll > user.bankroll ? 1 : 0;
				}
				return "200|" + rank + "|" + rank + "|" + rank + "|";
			case 2001:
				return join(user, table(Integer.parseInt(f[7])), Integer.parseInt(f[8]));
			case 200:
				return poll(f[7], Integer.parseInt(f[8]));
			default:
				break;
		}
		Table table = user.table;
		if (table == null || !f[7].startsWith(table.id + "x"))
		{
			return refuse("Unknown table");
		}
		Hand hand = table.hand;
		switch (code)
		{
			case 1004:
			case 1009:
				Player other = table.seats[Integer.parseInt(f[8])];
				if (other == null)
				{
					return refuse("No player in that seat");
				}
				if (code == 1009)
				{
					return info(other, user.buddies.contains(other.id) ? 1 : 0);
				}
				if (other == user || user.buddies.contains(other.id) || user.buddies.size() >= 9)
				{
					return refuse("Can not add this buddy");
				}
				user.buddies.add(other.id);
				return "200|";
			case 205:
				table.log().add("205|" + user.name + "|" + f[8]);
				return "200|";
			case 2002:
				if (user.chips < BLINDS[table.level()][0])
				{
					return refuse("Not enough chips");
				}
				user.sitIn = true;
				table.log().add("2002|" + user.seat);
				if (hand == null)
				{
					startHand(table);
				}
				return "200|";
			case 2003:
				if (hand == null || hand.players[hand.acting] != user)
				{
					return refuse("Not your turn");
				}
				act(table, Integer.parseInt(f[8]));
				run(table);
				return "200|";
			case 2006:
				if (hand == null || hand.players[user.seat] != user)
				{
					return refuse("You are not in this hand");
				}
				return "200|" + hand.deck[2 * user.seat] + "|" + hand.deck[2 * user.seat + 1] + "|";
			default:
				return refuse("Unknown request");
		}
	}

	static Table table(int id)
	{
		for (Table t : tables)
		{
			if (t.id == id)
			{
				return t;
			}
		}
		return null;
	}

	static int seated(Table t)
	{
		int n = 0;
		for (Player p : t.seats)
		{
			n += p == null ? 0 : 1;
		}
		return n;
	}

	static String info(Player p, int level)
	{
		return "200|" + p.name + "|" + p.avatar + "|" + p.about + "|" + (p.standIn ? p.chips : p.bankroll) + "|"
				+ level + "|";
	}

	static String poll(String token, int seq)
	{
		String[] parts = token.split("x");
		Table t = table(Integer.parseInt(parts[0]));
		int epoch = Integer.parseInt(parts[1]);
		if (t == null || epoch >= t.logs.size())
		{
			return refuse("Unknown table");
		}
		StringBuilder out = new StringBuilder("200|");
		List<String> log = t.logs.get(epoch);
		for (int i = Math.max(seq, 0); i < log.size() && i < seq + 10; i++)
		{
			out.append(i).append('|').append(log.get(i)).append("|#");
		}
		return out.toString();
	}

	static String join(Player user, Table table, int buyIn)
	{
		if (table == null)
		{
			return refuse("Unknown table");
		}
		int[] range = BUY_IN[table.level()];
		if (buyIn != 0 && (buyIn < range[0] || buyIn > range[1]) || buyIn > user.bankroll)
		{
			return refuse("Buy in out of range");
		}
		leave(user);
		int seat = Arrays.asList(table.seats).indexOf(null);
		if (seat < 0)
		{
			return refuse("Table is full");
		}
		user.table = table;
		user.seat = seat;
		user.chips = buyIn;
		user.bankroll -= buyIn;
		user.sitIn = false;
		table.seats[seat] = user;
		table.log().add("2001|" + user.name + "|" + buyIn + "|" + user.avatar + "|" + seat);
		StringBuilder out = new StringBuilder("200|" + table.token() + "|" + table.log().size() + "|");
		for (Player p : table.seats)
		{
			out.append(p == null ? "-99||0|" : p.avatar + "|" + p.name + "|" + p.chips + "|");
		}
		return out.append(seat).append('|').toString();
	}

	static void leave(Player user)
	{
		Table table = user.table;
		if (table == null)
		{
			return;
		}
		Hand hand = table.hand;
		if (hand != null && hand.players[user.seat] == user && hand.inHand[user.seat])
		{
			if (hand.acting == user.seat)
			{
				act(table, 3);
			}
			else
			{
				hand.inHand[user.seat] = false;
			}
		}
		table.seats[user.seat] = null;
		table.log().add("2007|" + user.seat);
		user.bankroll += user.chips;
		user.chips = 0;
		user.table = null;
		if (hand != null)
		{
			run(table);
		}
	}

	static void startHand(Table t)
	{
		Hand h = new Hand();
		h.minBet = BLINDS[t.level()][0];
		h.smallBet = BLINDS[t.level()][1];
		int ready = 0;
		for (int seat = 0; seat < 8; seat++)
		{
			Player p = t.seats[seat];
			h.players[seat] = p;
			h.inHand[seat] = p != null && (p.standIn || p.sitIn) && p.chips >= h.minBet;
			ready += h.inHand[seat] ? 1 : 0;
		}
		if (ready < 2)
		{
			return;
		}
		do
		{
			t.dealer = (t.dealer + 1) % 8;
		}
		while (!h.inHand[t.dealer]);
		List<Integer> cards = new ArrayList<>();
		for (int c = 0; c < 52; c++)
		{
			cards.add(c);
		}
		Collections.shuffle(cards);
		h.deck = cards.stream().limit(21).mapToInt(Integer::intValue).toArray();
		StringBuilder flags = new StringBuilder();
		for (int seat = 0; seat < 8; seat++)
		{
			flags.append('|').append(h.inHand[seat] ? 1 : 0);
			if (h.players[seat] != null)
			{
				h.players[seat].sitIn = false;
			}
		}
		t.hand = h;
		t.log().add("2004|" + ++t.handNo + "|" + t.id + "|" + t.dealer + flags);
		// blinds: the first seat after the dealer that can pay half the minimum, then the next that
		// can pay it all; they count as a raise to minBet
		int small = nextSeat(h, t.dealer, h.minBet / 2);
		int big = nextSeat(h, small, h.minBet);
		pay(h, small, h.minBet / 2);
		pay(h, big, h.minBet);
		h.toCall = h.minBet;
		h.last = 1;
		h.raises = 2;
		h.raiser = big;
		h.acting = big;
		advanceSeat(h);
		run(t);
	}

	static int nextSeat(Hand h, int from, int chips)
	{
		do
		{
			from = (from + 1) % 8;
		}
		while (!h.inHand[from] || h.players[from].chips < chips);
		return from;
	}

	static void pay(Hand h, int seat, int amount)
	{
		h.players[seat].chips -= amount;
		h.paid[seat] += amount;
		h.roundBets[seat] += amount;
	}

	static void advanceSeat(Hand h)
	{
		for (int step = 0; step < 8; step++)
		{
			h.acting = (h.acting + 1) % 8;
			if (h.inHand[h.acting])
			{
				return;
			}
		}
	}

	static boolean allActed(Hand h)
	{
		int active = 0;
		boolean done = true;
		for (int seat = 0; seat < 8; seat++)
		{
			if (h.inHand[seat])
			{
				active++;
				done &= (h.roundBets[seat] == h.toCall || h.allIn[seat]) && (h.acted[seat] || h.round == 1);
			}
		}
		return done || active < 2;
	}

	/** Applies an action of the acting seat as the client does, and tells the table. */
	static void act(Table t, int code)
	{
		Hand h = t.hand;
		int seat = h.acting;
		Player p = h.players[seat];
		h.acted[seat] = true;
		int owed = h.toCall - h.roundBets[seat];
		if (code == 0)
		{
			h.allIn[seat] = p.chips < owed;
			pay(h, seat, Math.min(p.chips, owed));
		}
		else if (code == 3)
		{
			h.inHand[seat] = false;
		}
		else if (code != 4)
		{
			h.raiser = seat;
			h.raises++;
			h.toCall += code == 1 || code == 2 ? (h.round <= 2 ? h.minBet : h.smallBet) : Math.abs(code);
			pay(h, seat, h.toCall - h.roundBets[seat]);
		}
		if (code != 3)
		{
			h.last = code;
		}
		t.log().add("2003|" + seat + "|" + code);
		advanceSeat(h);
	}

	/** Plays the stand-ins' turns and the streets until a user is to act or the hand is over. */
	static void run(Table t)
	{
		Hand h = t.hand;
		while (t.hand == h)
		{
			int active = 0;
			for (boolean in : h.inHand)
			{
				active += in ? 1 : 0;
			}
			if (active < 2)
			{
				finish(t, 1);
			}
			else if (allActed(h))
			{
				if (h.round == 4)
				{
					finish(t, 2);
					continue;
				}
				t.log().add("2006|" + (h.round - 1) + (h.round == 1
						? "|" + h.deck[16] + "|" + h.deck[17] + "|" + h.deck[18] : "|" + h.deck[17 + h.round]));
				h.round++;
				Arrays.fill(h.acted, false);
				Arrays.fill(h.roundBets, 0);
				h.last = -1;
				h.raises = 0;
				h.raiser = -1;
				h.toCall = 0;
				h.acting = t.dealer;
				advanceSeat(h);
			}
			else if (!h.players[h.acting].standIn && h.players[h.acting].table == t)
			{
				return;
			}
			else
			{
				Player p = h.players[h.acting];
				boolean facing = p.chips == 0 ? h.last != -1 && h.last != 4 : h.toCall > h.roundBets[h.acting];
				act(t, !p.standIn ? 3 : facing ? 0 : 4);
			}
		}
	}

	/** Pays the pot (side pots by what each seat put in), tells the table and starts a new token. */
	static void finish(Table t, int outcome)
	{
		Hand h = t.hand;
		int[] won = new int[8];
		long[] score = new long[8];
		long best = -1;
		for (int seat = 0; seat < 8; seat++)
		{
			if (h.inHand[seat])
			{
				score[seat] = bestScore(h, seat);
				best = Math.max(best, score[seat]);
			}
		}
		int level = 0;
		boolean split = false;
		while (true)
		{
			int next = Integer.MAX_VALUE;
			for (int seat = 0; seat < 8; seat++)
			{
				if (h.inHand[seat] && h.paid[seat] > level)
				{
					next = Math.min(next, h.paid[seat]);
				}
			}
			if (next == Integer.MAX_VALUE)
			{
				break;
			}
			int pot = 0;
			for (int seat = 0; seat < 8; seat++)
			{
				pot += Math.max(0, Math.min(h.paid[seat], next) - level);
			}
			long top = -1;
			List<Integer> winners = new ArrayList<>();
			for (int seat = 0; seat < 8; seat++)
			{
				if (h.inHand[seat] && h.paid[seat] >= next)
				{
					if (score[seat] > top)
					{
						top = score[seat];
						winners.clear();
					}
					if (score[seat] == top)
					{
						winners.add(seat);
					}
				}
			}
			split |= level == 0 && winners.size() > 1;
			for (int i = 0; i < winners.size(); i++)
			{
				won[winners.get(i)] += pot / winners.size() + (i == 0 ? pot % winners.size() : 0);
			}
			level = next;
		}
		// what folded seats put in above the last stake still in the hand goes to the best hand
		int left = Arrays.stream(h.paid).sum() - Arrays.stream(won).sum();
		for (int seat = 0; seat < 8 && left > 0; seat++)
		{
			if (h.inHand[seat] && score[seat] == best)
			{
				won[seat] += left;
				left = 0;
			}
		}
		StringBuilder event = new StringBuilder("2005");
		for (int seat = 0; seat < 8; seat++)
		{
			event.append('|').append(won[seat]).append('|').append(h.deck[2 * seat]).append('|')
					.append(h.deck[2 * seat + 1]);
			if (h.players[seat] != null)
			{
				h.players[seat].chips += won[seat];
			}
		}
		int category = (int) (best / 1000000);
		if (category == 8 && best % 1000000 / 50625 == 14)
		{
			category = 9;
		}
		t.hand = null;
		t.logs.add(new ArrayList<>());
		t.logs.get(t.logs.size() - 2).add(event + "|" + (outcome == 1 ? "" : HANDS[category]) + "|"
				+ (outcome == 1 ? 1 : split ? 3 : 2) + "|" + t.token());
		boolean again = false;
		for (int seat = 0; seat < 8; seat++)
		{
			Player p = t.seats[seat];
			if (p != null && p.standIn && p.chips < BLINDS[t.level()][0])
			{
				t.log().add("2007|" + seat);
				Player fresh = seatStandIn(t, seat);
				t.log().add("2001|" + fresh.name + "|" + fresh.chips + "|" + fresh.avatar + "|" + seat);
			}
			again |= p != null && p.sitIn;
		}
		if (again)
		{
			startHand(t);
		}
	}

	/** The best five of the seat's seven cards: category * 10^6 plus the ranks that decide ties. */
	static long bestScore(Hand h, int seat)
	{
		int[] seven = { h.deck[2 * seat], h.deck[2 * seat + 1], h.deck[16], h.deck[17], h.deck[18], h.deck[19],
				h.deck[20] };
		long best = 0;
		for (int a = 0; a < 7; a++)
		{
			for (int b = a + 1; b < 7; b++)
			{
				int[] five = new int[5];
				for (int i = 0, n = 0; i < 7; i++)
				{
					if (i != a && i != b)
					{
						five[n++] = seven[i];
					}
				}
				best = Math.max(best, score(five));
			}
		}
		return best;
	}

	static long score(int[] cards)
	{
		int[] count = new int[15];
		boolean flush = true;
		for (int card : cards)
		{
			count[card % 13 == 0 ? 14 : card % 13 + 1]++;
			flush &= card / 13 == cards[0] / 13;
		}
		// ranks ordered by how often they appear, then by rank, ace high
		List<Integer> order = new ArrayList<>();
		for (int n = 4; n >= 1; n--)
		{
			for (int rank = 14; rank >= 2; rank--)
			{
				if (count[rank] == n)
				{
					order.add(rank);
				}
			}
		}
		int top = order.size() == 5 && order.get(0) - order.get(4) == 4 ? order.get(0)
				: order.size() == 5 && order.get(0) == 14 && order.get(1) == 5 ? 5 : 0;
		int category = top > 0 && flush ? 8 : count[order.get(0)] == 4 ? 7
				: count[order.get(0)] == 3 && order.size() == 2 ? 6 : flush ? 5 : top > 0 ? 4
				: count[order.get(0)] == 3 ? 3 : order.size() == 3 ? 2 : order.size() == 4 ? 1 : 0;
		long ranks = 0;
		for (int i = 0; i < 5; i++)
		{
			ranks = ranks * 15 + (top > 0 ? (i == 0 ? top : 0) : i < order.size() ? order.get(i) : 0);
		}
		return category * 1000000L + ranks;
	}
}
