/*
 * Runs a 240x320 Texas hold'em game on one J2ME canvas: an offline table against seven computer
 * seats, and an online table driven by ServerConnector replies. A Timer task fires every 83 ms to
 * animate dealing and zoom transitions, let offline bots act, count down the online turn timer and
 * poll the server. paint draws the current screenState into a static back buffer and copies it
 * out, and keyPressed routes keys by screenState. changeScreen shows a loading state and starts a
 * worker thread that sends any server request (codes above 100) through the blocking sendRequest,
 * which parses reply fields into shared fields; enterScreen then loads assets and switches
 * screens. A hand flows through resetRound or server events, postBlinds, beginDealing, applyAction
 * with advanceSeat and advanceRound, then evaluateHand, rankPlayers and splitPot, with most state
 * in public or static fields touched from the timer, worker and key-event threads.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PokerCanvas extends Canvas
{
	/**
	 * Owner whose display, forms, text fields and commands this canvas builds and switches between
	 * screens.
	 */
	public MainMidlet midlet;
	/**
	 * Saved settings and scores: scores[0] is the offline score and scores[1] the offline credit
	 * shown on screen 50, and setupPlayers reads scores[3..12] to restore a saved table.
	 */
	public SaveData profile;
	/**
	 * Shared by every instance and every worker thread; each query string is given to submit, and
	 * sendRequest then waits for the reply through finished, getStatus and takeResult.
	 */
	public static ServerConnector connection;
	/**
	 * Drives the 83 ms game tick started in the constructor.
	 */
	public Timer timer;
	/**
	 * Drawing context of backBuffer; every draw method paints here and paint copies the buffer to
	 * the real screen.
	 */
	public static Graphics graphics;
	/**
	 * Set when the hero starts an offline hand and cleared when the hand is settled; the timer
	 * only moves offline streets on while it is true.
	 */
	public boolean handInPlay = false;
	/**
	 * Set by sendRequest for menu requests (codes other than 200, below 2000) and cleared when it
	 * returns; handleGameKey ignores action and bet keys while it is set.
	 */
	public static boolean requestPending;
	/**
	 * Whether the hero may sit in or act online; resetTable clears it when the hero's chips are
	 * below minBet.
	 */
	public static boolean canAct;
	public static String gameId;
	/**
	 * Raised by sendRequest on a failed or rejected reply; paint then draws the error panel,
	 * changeScreen's worker checks it to pick the follow-up screen, and any key press or
	 * changeScreen clears it.
	 */
	public static boolean errorShown = false;
	public static boolean errorFatal = false;
	/**
	 * Set once a hand has been dealt; the timer builds the hero's action menu only while it is
	 * true, and an accepted sit-in (reply 2002) clears it until event 2004 deals again.
	 */
	public static boolean dealtHand = false;
	/**
	 * performAction sets it; online key handlers clear it once the hero's choice is sent, so the
	 * timer stops rebuilding the hero's menu until the next action event arrives.
	 */
	public static boolean turnPending;
	public int tableCount = 0;
	/**
	 * Number of the first row on the current table-list page; moves in steps of 10 and is sent
	 * with request 1007.
	 */
	public int pageOffset = 0;
	public int bankCount = 0;
	/**
	 * gameStage + 1 of the chosen limit table, 1 to 6, sent with request 1007; values above 3
	 * select the 12 s timer label in drawTable.
	 */
	public int tableType = 0;
	public int avatarIndex = 0;
	public int selectedBuddy = 0;
	/**
	 * Counts timer ticks; drives blinking (modulo 10), garbage collection (every 100 ticks) and
	 * the online countdown (every 12 ticks).
	 */
	public int frameTick;
	public int[] tableIds;
	public int[] tableSeats;
	public int[] buddyTables;
	public String[] buddyIds;
	public String[] buddyNames;
	public boolean lastPage;
	public String playerName = "PLAYER";
	public int savedAvatar = 0;
	public String aboutMe = "";
	public String lastAction = "";
	public int[] rankings = new int[3];
	public String errorText = "";
	public String sessionToken = "";
	public String displayError = "";
	public int[] seatAvatars;
	/**
	 * Up to ten chat senders, slot 0 the oldest; an empty string marks a free slot, and when all
	 * are taken the oldest is shifted out.
	 */
	public String[] messageSenders = { "", "", "", "", "", "", "", "", "", "" };
	/**
	 * Wrapped lines of each sender's message, paired by index with messageSenders; an entry stays
	 * null until a message lands in its slot.
	 */
	public Vector[] messageBoxes = new Vector[10];
	/**
	 * First seat shown on screen 93's four-seat page, 0 or 4.
	 */
	public int avatarPage;
	/**
	 * Seat highlighted on screen 93, 0 to 7, sent with requests 1004 and 1009.
	 */
	public int seatCursor;
	public boolean sitOutFlag;
	public boolean resumeMenu;
	public boolean buyInSent;
	public boolean serverBusy;
	/**
	 * When set, the online hero's action keys do not send request 2003.
	 */
	public boolean isObserver;
	public boolean showTimer;
	public boolean loggedIn = false;
	/**
	 * Sequence number from the join-table reply, handed to connection.setSequence.
	 */
	public int firstSequence = -99;
	public int selectedTableId = 0;
	public int usedTime = 0;
	public static Image backBuffer;
	public static Image mainLogo;
	public static Image darkLogo;
	public static Image playbackImage;
	public static Image smallTable;
	public static Image titleImage;
	public static Image cardHolder;
	public static Image smallCard;
	public static Image dealerChip;
	public static Image publisherLogo;
	public static Image winImage;
	public static Image[] arrowImages;
	public static Image[] avatarImages;
	public static Image[] decisionImages = new Image[6];
	public static Image[][] cardImages = new Image[4][13];
	public short dealStep;
	/**
	 * Screen positions of the deck (dealerX, dealerY) and of the top-left seat's cards (seatBaseX,
	 * seatBaseY); seat rows are 45 px apart.
	 */
	public short dealerX = 110;
	public short dealerY = 15;
	public short seatBaseX = 70;
	public short seatBaseY = 58;
	public short cardSpacing = 17;
	public short cardOffset = 20;
	public static String[] helpLines;
	public static String[] aboutLines;
	public static String[] menuItems;
	/**
	 * Offline bot style per seat, 0 to 3 from setupPlayers; decideAction plays 3 as raise-or-fold
	 * on the turn and lets 2 or more bluff.
	 */
	public short[] seatPersonality = new short[8];
	public static Random random = new Random();
	public static boolean gameOver;
	public static boolean paused;
	public static boolean roundOpen;
	public static boolean blindsPosted;
	/**
	 * 0 none, 1 won because everyone else folded, 2 won at showdown, 3 split; picks the result
	 * banner drawn by drawTable.
	 */
	public short handResult = 0;
	/**
	 * Digits typed so far for the amount being entered, at most six.
	 */
	public short digitCount;
	/**
	 * Ticks to wait before the timer lets the next seat act or moves on to the next street.
	 */
	public short pauseTicks;
	public short dealOffsetX;
	public short dealOffsetY;
	/**
	 * Stage of screen 80: 0 choosing a table, 1 typing the buy-in, 3 showing the range error.
	 */
	public short menuMode = 0;
	/**
	 * Amount entry at the table: 0 none, 1 typing a raise, 3 typing a bet, 2 showing the range
	 * error.
	 */
	public short betInputMode = 0;
	/**
	 * Number of action menu entries shown at the table; 0 hides the menu.
	 */
	public short actionMenuCount;
	/**
	 * Set to 1 by beginDealing; the timer animates dealing only while it is 1.
	 */
	public short dealPhase;
	/**
	 * Seat of the local player: 0 offline, taken from the join reply online.
	 */
	public short heroSeat;
	/**
	 * Vertical scroll of the help or about text in pixels, 0 or negative in steps of 270 (18 lines
	 * of 15 px).
	 */
	public static int scrollY;
	/**
	 * Seconds left on the online turn timer, or -1 when no timer runs; the timer task decrements
	 * it every 12 ticks (about 1 s) and folds for the hero at 0.
	 */
	public static int countdown;
	/**
	 * Current screen: 11 title, 12 menu, 20 exit splash, 30 in transition, 31 and 32 loading or
	 * connecting, 41 help, 42 about, 50 and 51 scores and ranks, 60 and 94 user info, 80 table
	 * limits, 81 tables, 82 buddies, 84 to 89 forms and the avatar picker, 90 offline table, 91
	 * online table, 92 messages, 93 seat picker, 95 login.
	 */
	public static int screenState;
	/**
	 * Reused by screen: on the menu it picks the submenu (0 main, 1 continue or new, 2 online), on
	 * screen 80 it is the highlighted table 0 to 5, and at a table 1 means waiting to start and 3
	 * a hand under way.
	 */
	public static int gameStage;
	public static int selectedRow = 0;
	public static int loadingFrame = 0;
	public int currentBet;
	/**
	 * Side of the square of the back buffer shown during a transition; 320 means fully shown and
	 * lets keys through.
	 */
	public int zoomSize;
	public int userLevel = 0;
	public int animTick = 0;
	/**
	 * Action codes offered to the hero, built by computeOptions, with -1 ending a list shorter
	 * than three.
	 */
	public short[] actionOptions;
	public byte menuSelection;
	public boolean handFinished = false;
	public boolean showingDecision = false;
	/**
	 * Per-seat badge: an index into decisionImages for the seat's last action, -1 for none or -2
	 * for a winner.
	 */
	public int[] seatMarks = new int[8];
	public String[] actionLabels;
	/**
	 * 21 cards drawn by shuffleDeck: pairs in 0..15 are hole cards for seats 0..7 and 16..20 are
	 * the board.
	 */
	public short[] deck = new short[21];
	/**
	 * Cards are 0..51: card / 13 is the suit and card % 13 the rank with 0 as ace (see cardIndex);
	 * cardImages is indexed [3 - suit][rank].
	 */
	public short[][] holeCards = new short[8][2];
	public short[] communityCards = new short[5];
	/**
	 * [0] counts raises this betting round, blinds included; [1] is the seat that made the last
	 * raise, or -1.
	 */
	public short[] roundCounts = new short[2];
	public int[] chips = new int[8];
	/**
	 * Chips each seat has put in during the whole hand.
	 */
	public int[] totalBets = new int[8];
	/**
	 * Chips each seat has put in this betting round; advanceRound zeroes it after computeAllInCaps
	 * has read it.
	 */
	public int[] roundBets = new int[8];
	/**
	 * Largest pot share an all-in seat can win, fixed by computeAllInCaps and used by splitPot; 0
	 * means not yet fixed.
	 */
	public int[] allInCaps = new int[8];
	/**
	 * Per-seat payout, from splitPot offline or from event 2005 online; settleRound adds it to
	 * chips.
	 */
	public int[] winnings;
	public boolean[] allIn = new boolean[8];
	public boolean[] inHand = new boolean[8];
	public boolean[] acted = new boolean[8];
	public static int pot;
	/**
	 * Code of the last non-fold action this round (see applyAction): -1 none yet, 4 check, 1 after
	 * the blinds; computeOptions reads it to offer check and bet or call and raise.
	 */
	public static int lastActionCode;
	/**
	 * Round bet every in-hand seat must match; a seat owes toCall - roundBets[seat].
	 */
	public static int toCall;
	public short dealerSeat;
	public short actingSeat;
	/**
	 * minBet is the big blind and the minimum bet before the flop, smallBet the bet size on later
	 * rounds; stake 1 uses 2 and 4, stake 2 uses 6 and 12, stake 3 uses 50 and 100.
	 */
	public short smallBet;
	public short minBet;
	/**
	 * 1 to 3 at an offline table, 1 to 6 online by table; on the menu and screen 80, 1 marks the
	 * online path and 0 the offline one.
	 */
	public short stakeLevel;
	public short winnerSeat;
	/**
	 * 1 before the flop, 2 flop, 3 turn, 4 river; advanceRound increments it, and 5 or more ends
	 * betting.
	 */
	public static short bettingRound;
	public String handName;
	public String[] seatNames;
	/**
	 * Identity fields, each followed by '|', placed before most queries; rebuilt after a profile
	 * update (request 1003).
	 */
	public String sessionPrefix;
	public String password = "";
	public String oldPassword = "";
	public String phoneNumber = "";
	public String platform = "";
	/**
	 * Counts timer ticks while a finished online hand is shown; event 2005 resets it.
	 */
	public int secondsIdle = 0;
	public boolean keysLocked = false;
	public boolean tableReady = false;
	/**
	 * Set when the hero's online action is sent; blocks another send until event 2003 arrives or
	 * the send fails.
	 */
	public boolean actionSent = false;
	public static SoundPlayer introSound;
	public static SoundPlayer winSound;
	public static SoundPlayer loseSound;
	public static SoundPlayer betSound;
	public static SoundPlayer cardSound;
	public static SoundPlayer loseWavSound;
	/**
	 * Bank roll reported by the server, shown on user info and used to check online buy-ins.
	 */
	public int bankRoll;

	/**
	 * Loads the first card strip, points the shared connector at the application's url and gid
	 * properties, creates the back buffer and starts the 83 ms timer task that drives the game;
	 * the six sound players are created last.
	 */
	public PokerCanvas(MainMidlet owner)
	{
		midlet = owner;

		try
		{
			// If SaveData cannot be built the exception is swallowed and profile stays null.
			profile = new SaveData();
		}
		catch (Exception e)
		{
		}

		// drawLoading draws frames of cardImages[0] before any table assets are loaded.
		cardImages[0] = loadImageStrip("/Cards1", 20, 24, 13, 34, 0);
		connection = new ServerConnector();
		connection.url = owner.getAppProperty("url");
		// The gid property becomes both the connector's group and the static gameId sent in
		// profile updates.
		connection.groupId = gameId = owner.getAppProperty("gid");
		platform = System.getProperty("microedition.platform");
		phoneNumber = profile.phoneNumber;
		playerName = profile.playerName;
		zoomSize = 320;

		if (graphics == null)
		{
			// Static, so any later PokerCanvas draws into the same buffer.
			backBuffer = Image.createImage(240, 320);
			graphics = backBuffer.getGraphics();
		}

		if (timer == null)
		{
			timer = new Timer();
			// 83 ms is about 12 ticks a second, the unit behind every tick count below.
			timer.schedule(new TimerTask()
			{
				public final void run()
				{
					// online tables poll the server for hand updates
					if ((screenState == 91 || screenState == 92) && !serverBusy)
					{
						// Online tables poll with request 200; serverBusy keeps a second request
						// from starting. sendRequest blocks, so the timer thread waits here for
						// the reply before doing the rest of this tick.
						sendRequest(200);
					}

					// secondsIdle advances only while a finished hand is shown; the post-increment
					// comparison fires on the 122nd such tick, about 10 s, and the table is reset
					// for the next hand.
					if ((screenState == 91 || screenState == 92) && handFinished && secondsIdle++ > 120)
					{
						handFinished = false;
						showingDecision = false;
						resetTable();
					}

					// State 30 is the moment inside changeScreen before a loading state is chosen;
					// ticks are skipped while it is set or while the offline pause menu is up.
					if (!paused && screenState != 30)
					{
						// zoomSize grows by 20 per tick up to 320, the height of the back
						// buffer. Example: from 0 it takes 16 ticks to reveal the whole screen.
						if (zoomSize < 320)
						{
							zoomSize += 20;

							if (zoomSize >= 320)
							{
								zoomSize = 320;
								repaint();

								// The exit splash closes the application once its zoom-in
								// completes.
								if (screenState == 20)
								{
									midlet.destroyApp(false);
									midlet.notifyDestroyed();
								}
							}
						}

						if (++frameTick == 9999)
						{
							frameTick = 49;
						}

						if (frameTick % 100 == 0)
						{
							System.gc();
						}

						if (screenState == 90 || screenState == 91 || screenState == 92)
						{
							// The online turn timer runs only on screen 91 and drops by one every
							// 12 ticks; at 0 the hero folds (code 3) automatically.
							if (countdown != -1 && screenState == 91 && frameTick % 12 == 0)
							{
								if (--countdown == 0)
								{
									actionMenuCount = 0;
									turnPending = false;

									if (screenState == 91)
									{
										actionSent = true;
										connection.submit("q=2003|" + sessionPrefix + sessionToken + "|3|");
										sendRequest(2003);
									}

									if (!errorShown)
									{
										countdown = -1;
										actionMenuCount = 0;
										betInputMode = 0;
									}
								}

								repaint();
								serviceRepaints();
							}

							// animate the dealt card towards its seat
							if (dealStep != 0 && dealPhase == 1)
							{
								// Target column of the card being dealt: steps 16..13 give column
								// 0, 12..9 column 3, 8..5 column 1 and 4..1 column 2, so every
								// seat's first card is dealt before any second card.
								int column;

								if ((column = 3 - (dealStep - 1) / 4) == 1)
								{
									column = 3;
								}
								else if (column == 2)
								{
									column = 1;
								}
								else if (column == 3)
								{
									column = 2;
								}

								// Each step belongs to one seat (steps 13 and 5 to seat 0, 14 and
								// 6 to seat 1, up to 16 and 8 to seat 3, then 12 and 4 to seat 4
								// down to 9 and 1 to seat 7); if that seat has no chips or is out,
								// the else branch skips the step without moving the card.
								if ((chips[7] != 0 && inHand[7] || dealStep != 1 && dealStep != 9)
										&& (chips[6] != 0 && inHand[6] || dealStep != 2 && dealStep != 10)
										&& (chips[5] != 0 && inHand[5] || dealStep != 3 && dealStep != 11)
										&& (chips[4] != 0 && inHand[4] || dealStep != 4 && dealStep != 12)
										&& (chips[3] != 0 && inHand[3] || dealStep != 16 && dealStep != 8)
										&& (chips[2] != 0 && inHand[2] || dealStep != 15 && dealStep != 7)
										&& (chips[1] != 0 && inHand[1] || dealStep != 14 && dealStep != 6)
										&& (chips[0] != 0 && inHand[0] || dealStep != 13 && dealStep != 5))
								{
									if (!inHand[0] && (dealStep == 13 || dealStep == 5)
											|| !inHand[1] && (dealStep == 14 || dealStep == 6)
											|| !inHand[2] && (dealStep == 15 || dealStep == 7)
											|| !inHand[3] && (dealStep == 16 || dealStep == 8)
											|| !inHand[4] && (dealStep == 12 || dealStep == 4)
											|| !inHand[5] && (dealStep == 11 || dealStep == 3)
											|| !inHand[6] && (dealStep == 10 || dealStep == 2)
											|| !inHand[7] && (dealStep == 9 || dealStep == 1))
									{
										dealStep--;
									}
									else if (dealerX + dealOffsetX == seatBaseX
											+ (column % 2 == 0 ? 0 : cardOffset) + (column < 2 ? 0 : 58)
											&& dealerY + dealOffsetY >= seatBaseY + (3 - (dealStep - 1) % 4) * 45)
									{
										dealStep--;
										dealOffsetX = 0;
										dealOffsetY = 0;
										playSound(4);
									}
									else if (dealerY + dealOffsetY < seatBaseY + (3 - (dealStep - 1) % 4) * 45)
									{
										dealOffsetY += 40;

										if (dealerY + dealOffsetY > seatBaseY + (3 - (dealStep - 1) % 4) * 45)
										{
											dealOffsetY = (short) (seatBaseY + (3 - (dealStep - 1) % 4) * 45
													- dealerY);
										}
									}
									else if (dealerX + dealOffsetX != seatBaseX
											+ (column % 2 == 0 ? 0 : cardOffset) + (column < 2 ? 0 : 58))
									{
										for (int step = 0; step < 35 && dealerX + dealOffsetX != seatBaseX
												+ (column % 2 == 0 ? 0 : cardOffset) + (column < 2 ? 0 : 58); step++)
										{
											if (dealerX + dealOffsetX < seatBaseX
													+ (column % 2 == 0 ? 0 : cardOffset) + (column < 2 ? 0 : 58))
											{
												dealOffsetX++;
											}
											else
											{
												dealOffsetX--;
											}
										}
									}
								}
								else
								{
									dealStep--;
									dealOffsetX = 0;
									dealOffsetY = 0;
								}
							}

							// pauseTicks, normally 6 (about 0.5 s), spaces out actions and
							// streets.
							if (pauseTicks != 0)
							{
								pauseTicks--;
							}
							else if (gameStage > 1 && dealStep == 0)
							{
								// Betting continues until allActed reports the round complete.
								if (!allActed())
								{
									// Other seats act here only offline, through decideAction;
									// online their actions arrive as event 2003 in sendRequest.
									if (actingSeat != heroSeat && bettingRound < 5)
									{
										if (screenState == 90)
										{
											// The amount passed is what the seat still owes:
											// toCall - roundBets.
											int action = decideAction(actingSeat, seatPersonality[actingSeat],
													holeCards, chips[actingSeat], lastActionCode, roundCounts,
													toCall - roundBets[actingSeat]);
											performAction(action);
										}
									}
									else if (chips[heroSeat] >= minBet
											&& (screenState == 90 || inHand[heroSeat] && !actionSent) && dealtHand
											&& (turnPending || screenState == 90))
									{
										actionOptions = new short[3];
										short option = 0;
										actionOptions = computeOptions(lastActionCode, roundCounts, actingSeat);
										actionLabels = new String[3];

										// Labels follow the option order, so in handleGameKey key
										// 1 picks option 0, key 2 option 1 and key 3 option 2.
										while (actionOptions[option] != -1)
										{
											switch (actionOptions[option])
											{
												case 0:
													actionLabels[option] = (option + 1) + ".CALL $"
															+ (toCall - roundBets[actingSeat]);
													break;
												case 1:
													actionLabels[option] = (option + 1) + ".RAISE";
													break;
												case 2:
													actionLabels[option] = (option + 1) + ".BET";
													break;
												case 3:
													actionLabels[option] = (option + 1) + ".FOLD";
													break;
												case 4:
													actionLabels[option] = (option + 1) + ".CHECK";
													break;
												default:
													break;
											}

											if (++option > 2)
											{
												break;
											}
										}

										actionMenuCount = option;
										// roundOpen lets handleGameKey accept the hero's action
										// keys.
										roundOpen = true;

										// The online turn timer starts at 20 s for stake levels 1
										// to 3 and at 12 s for the others.
										if (screenState == 91 && countdown == -1)
										{
											if (stakeLevel != 1 && stakeLevel != 2 && stakeLevel != 3)
											{
												countdown = 12;
											}
											else
											{
												countdown = 20;
											}
										}
									}
									else if (turnPending && chips[actingSeat] == 0)
									{
										if (lastActionCode != -1 && lastActionCode != 4)
										{
											actionMenuCount = 0;

											if (screenState == 91 && !isObserver && !actionSent)
											{
												actionSent = true;
												countdown = -1;
												connection.submit("q=2003|" + sessionPrefix + sessionToken + "|0|");
												sendRequest(2003);
											}

											if (screenState == 90 || screenState == 91 && !errorShown)
											{
												if (screenState == 90)
												{
													performAction(0);
												}
												else
												{
													turnPending = false;
												}

												actionMenuCount = 0;
											}
										}
										else
										{
											actionMenuCount = 0;

											if (screenState == 91 && !isObserver && !actionSent)
											{
												actionSent = true;
												connection.submit("q=2003|" + sessionPrefix + sessionToken + "|4|");
												sendRequest(2003);
											}

											if (screenState == 90 || screenState == 91 && !errorShown)
											{
												countdown = -1;

												if (screenState == 90)
												{
													performAction(4);
												}
												else
												{
													turnPending = false;
												}

												actionMenuCount = 0;
											}
										}
									}
								}
								else
								{
									// Round complete: count the seats still in the hand.
									int active = 0;

									for (int seat = 0; seat < 8; seat++)
									{
										if (inHand[seat])
										{
											active++;
										}
									}

									if (active > 1)
									{
										if (bettingRound < 4)
										{
											// The handInPlay condition means bots only advance
											// streets offline once the hand has been started by
											// the player.
											if (screenState == 90 && (handInPlay || screenState == 91))
											{
												advanceTurn();
											}
										}
										else if (handResult == 0 && !handFinished && !showingDecision && screenState == 90)
										{
											computeAllInCaps(roundBets, allIn);
											winnings = splitPot(allIn);

											for (int pass = 0; pass < 8; pass++)
											{
												for (int seat = 0; seat < 8; seat++)
												{
													seatMarks[seat] = -1;

													if (winnings[seat] != 0)
													{
														seatMarks[seat] = -2;
													}
												}
											}

											handFinished = true;
											showingDecision = true;
											roundOpen = true;
										}
									}
									else if (handResult == 0 && screenState == 90)
									{
										handFinished = true;
										awardLastPlayer();
										roundOpen = true;
									}
								}
							}

							repaint();
						}
						else if (screenState == 11)
						{
							// The title screen redraws every 5 ticks for its blinking prompt.
							if (frameTick % 5 == 0)
							{
								repaint();
							}
						}
						else if (screenState != 31 && screenState != 32)
						{
							// Screens 60, 94, 95, 84, 85 and 89 are forms that paint rebuilds and
							// shows anew, so they, and the avatar picker 86, are not repainted
							// each tick.
							if (screenState != 60 && screenState != 94 && screenState != 95 && screenState != 84
									&& screenState != 85 && screenState != 89 && screenState != 86)
							{
								repaint();
							}
						}
						else
						{
							// Loading screens repaint the midlet's canvas each tick and this
							// canvas every 6 ticks; each paint of drawLoading advances its card
							// animation.
							if (midlet.canvas != null)
							{
								midlet.canvas.repaint();
							}

							if (frameTick % 6 == 0)
							{
								repaint();
							}
						}
					}
					else if (screenState == 90)
					{
						repaint();
					}
				}
			}, 0L, 83L);
		}

		// All six players start at volume 150; playSound picks them by number 0 to 5.
		introSound = new SoundPlayer("/Introduction.mid", "audio/midi");
		introSound.setVolume(150);
		winSound = new SoundPlayer("/Win.mid", "audio/midi");
		winSound.setVolume(150);
		loseSound = new SoundPlayer("/Lose.mid", "audio/midi");
		loseSound.setVolume(150);
		betSound = new SoundPlayer("/Bet.mid", "audio/midi");
		betSound.setVolume(150);
		cardSound = new SoundPlayer("/Card.mid", "audio/midi");
		cardSound.setVolume(150);
		loseWavSound = new SoundPlayer("/Lose.wav", "audio/midi");
		loseWavSound.setVolume(150);
		setFullScreenMode(true);
	}

	/**
	 * Draws the current screen into the back buffer, lays the error panel over it when one is
	 * raised, then copies the buffer out, clipped to the zoom square while a transition runs.
	 */
	public final void paint(Graphics screen)
	{
		// Drawing methods narrow the back buffer's clip, so it is reset first.
		graphics.setClip(0, 0, 240, 320);

		switch (screenState)
		{
			case 11:
			case 12:
				drawMainMenu();
				break;
			case 20:
				drawSplash();
				break;
			case 31:
			case 32:
				drawLoading();
				break;
			case 41:
			case 42:
				drawAboutOrHelp();
				break;
			case 50:
			case 51:
				drawHighScore();
				break;
			case 60:
			case 94:
				showUserInfoForm();
				break;
			case 80:
				drawTableLimitSelect();
				break;
			case 81:
			case 82:
				drawTableSelector(5, 80, 229, 18);
				break;
			case 84:
				showChangeNameForm();
				break;
			case 85:
				showAboutMeForm();
				break;
			case 86:
				drawAvatarPicker();
				break;
			case 87:
				showTableSearchForm();
				break;
			case 89:
				showChangePasswordForm();
				break;
			case 90:
			case 91:
				drawTable();
				break;
			case 92:
				showMessageBox();
				break;
			case 93:
				drawUserSelect();
				break;
			case 95:
				showLoginForm();
				break;
			default:
				break;
		}

		// The error text is printed one space-separated word per line, 14 px apart: "No response
		// from server." fills lines at y 40, 54, 68 and 82.
		if (errorShown)
		{
			drawButton(graphics, 5, 5, 230, 310, 1);

			// displayError keeps the last non-empty message, because the next sendRequest clears
			// errorText while the panel may still be showing.
			if (errorText != "")
			{
				displayError = errorText;
			}

			String word = "";
			int line = 0;
			BitmapFont.drawText(graphics, "ERROR", 120, 20, 3, 1);

			for (int index = 0; index < displayError.length(); index++)
			{
				if (displayError.charAt(index) != ' ')
				{
					word = word + displayError.charAt(index);
				}
				else
				{
					BitmapFont.drawText(graphics, word, 120, 40 + line * 14, 2, 1);
					word = "";
					line++;
				}
			}

			BitmapFont.drawText(graphics, word, 120, 40 + line * 14, 2, 1);
		}

		// During the zoom transition only a centered square of the buffer, zoomSize wide, is
		// copied to the screen.
		if (zoomSize != 320)
		{
			drawZoomed(screen);
			return;
		}

		screen.drawImage(backBuffer, 0, 0, 0);
	}

	/**
	 * Online screens skip this repaint on visibility changes; the timer repaints them each tick.
	 */
	public final void showNotify()
	{
		if (screenState != 91 && screenState != 92)
		{
			repaint();
		}
	}

	public final void hideNotify()
	{
		if (screenState != 91 && screenState != 92)
		{
			repaint();
		}
	}

	private void drawZoomed(Graphics screen)
	{
		// The clip is a zoomSize square centred on (120, 160): at zoomSize 160 it covers x 40 to
		// 199 and y 80 to 239.
		screen.setClip(120 - zoomSize / 2, 160 - zoomSize / 2, zoomSize, zoomSize);
		screen.drawImage(backBuffer, 0, 0, 0);
	}

	/**
	 * Routes a key by screen once no worker holds keysLocked and any zoom has finished.
	 */
	public final void keyPressed(int keyCode)
	{
		// While changeScreen's worker runs, only key -7 does anything: it cancels the connector's
		// request.
		if (!keysLocked)
		{
			// Any key dismisses the error panel.
			errorShown = false;

			if (zoomSize >= 320)
			{
				switch (screenState)
				{
					case 11:
					case 12:
						handleMenuKey(keyCode);
						break;
					case 41:
					case 42:
						handleAboutScroll(keyCode);
						break;
					case 50:
						if (keyCode == -7)
						{
							changeScreen(12);
							break;
						}

						if (keyCode == -6)
						{
							// Key -6 on the score screen resets the offline credit to 2000.
							profile.scores[1] = 2000;
							repaint();
						}

						break;
					case 51:
						if (keyCode == -7)
						{
							changeScreen(12);
							// Leaving the rankings returns to the online submenu.
							gameStage = 2;
						}

						break;
					case 80:
						handleLimitKey(keyCode);
						break;
					case 81:
					case 82:
						handleTableKey(keyCode);
						break;
					case 86:
					case 93:
						handleSeatKey(keyCode);
						break;
					case 90:
					case 91:
						handleGameKey(keyCode);
						break;
					default:
						break;
				}
			}
		}
		else if (keyCode == -7)
		{
			connection.cancel();
		}
	}

	/**
	 * Applies an action code for the acting seat (see applyAction), coming from offline bots, the
	 * offline hero or online event 2003, then waits 6 ticks before the next turn.
	 */
	public final void performAction(int action)
	{
		turnPending = true;

		// The first action after the blinds clears the blind badges on the other seats.
		if (blindsPosted)
		{
			for (int seat = 0; seat < 8; seat++)
			{
				if (seat != actingSeat)
				{
					seatMarks[seat] = -1;
				}
			}

			blindsPosted = false;
		}

		applyAction(action);
		pauseTicks = 6;
	}

	/**
	 * Prepares an offline table. Mode 2 starts fresh with the typed buy-in (currentBet) at the
	 * chosen stake; any other mode restores the saved table from profile.scores, where 11 holds
	 * the hero's chips, 3 to 9 the bots', 10 the dealer and 12 the stake.
	 */
	private void setupPlayers(int mode)
	{
		if (mode == 2)
		{
			// Tables 0 to 2 on the limit screen give stake levels 1 to 3.
			stakeLevel = (short) (gameStage + 1);
			// The buy-in leaves the credit and becomes the hero's stack.
			profile.scores[1] -= currentBet;
			chips[0] = currentBet;

			if (stakeLevel == 1)
			{
				smallBet = 4;
				minBet = 2;
			}
			else if (stakeLevel == 2)
			{
				smallBet = 12;
				minBet = 6;
			}
			else if (stakeLevel == 3)
			{
				smallBet = 100;
				minBet = 50;
			}

			for (int seat = 1; seat < 8; seat++)
			{
				inHand[seat] = true;
				// nextInt() % 3 + 1 lies in -1..3, so after abs the personality is 0, 1, 2 or 3.
				seatPersonality[seat] = (short) Math.abs(random.nextInt() % 3 + 1);

				// Bots start with the largest buy-in of each stake: 250, 2000 or 100000.
				if (stakeLevel == 1)
				{
					chips[seat] = 250;
				}
				else if (stakeLevel == 2)
				{
					chips[seat] = 2000;
				}
				else
				{
					chips[seat] = 100000;
				}
			}

			// resetRound moves the dealer one funded seat on before the first hand.
			dealerSeat = (short) Math.abs(random.nextInt() % 8);
			return;
		}

		stakeLevel = (short) profile.scores[12];
		profile.scores[1] -= profile.scores[11];
		chips[0] = profile.scores[11];

		if (stakeLevel == 1)
		{
			smallBet = 4;
			minBet = 2;
		}
		else if (stakeLevel == 2)
		{
			smallBet = 12;
			minBet = 6;
		}
		else if (stakeLevel == 3)
		{
			smallBet = 100;
			minBet = 50;
		}

		for (int seat = 1; seat < 8; seat++)
		{
			inHand[seat] = true;
			seatPersonality[seat] = (short) Math.abs(random.nextInt() % 3 + 1);
			chips[seat] = profile.scores[seat + 2];
		}

		dealerSeat = (short) profile.scores[10];
	}

	/**
	 * Maps the keys KEY_NUM1..KEY_NUM9 to 1..9. Anything else, including KEY_NUM0, gives 0.
	 */
	private static int digitValue(int keyCode)
	{
		if (keyCode == KEY_NUM1)
		{
			return 1;
		}

		if (keyCode == KEY_NUM2)
		{
			return 2;
		}

		if (keyCode == KEY_NUM3)
		{
			return 3;
		}

		if (keyCode == KEY_NUM4)
		{
			return 4;
		}

		if (keyCode == KEY_NUM5)
		{
			return 5;
		}

		if (keyCode == KEY_NUM6)
		{
			return 6;
		}

		if (keyCode == KEY_NUM7)
		{
			return 7;
		}

		if (keyCode == KEY_NUM8)
		{
			return 8;
		}

		if (keyCode == KEY_NUM9)
		{
			return 9;
		}

		return 0;
	}

	/**
	 * Ends an uncontested hand: settleRound(1) pays the only seat left and handResult 1 shows the
	 * fold banner. The win sound plays when the hero's name string is the same object as the
	 * winner's, otherwise the lose sound.
	 */
	public final void awardLastPlayer()
	{
		handInPlay = false;
		settleRound(1);
		handResult = 1;

		if (seatNames[heroSeat] == seatNames[winnerSeat])
		{
			playSound(1);
			return;
		}

		playSound(2);
	}

	/**
	 * Settles a contested hand. A split (settleRound returns true) shows the draw banner;
	 * otherwise handName describes the hand of a seat ranked first, and the lose sound plays only
	 * when the hero's name differs from the winner's.
	 */
	private void showdown()
	{
		handInPlay = false;

		if (settleRound(2))
		{
			handResult = 3;
		}
		else
		{
			handResult = 2;
			short[][] ranks = rankPlayers(holeCards);

			for (int seat = 0; seat < 8; seat++)
			{
				if (ranks[seat][0] == 1)
				{
					handName = describeHand(holeCards[seat], communityCards);
				}
			}
		}

		if (seatNames[heroSeat] != seatNames[winnerSeat] && handResult != 3)
		{
			playSound(2);
			return;
		}

		playSound(1);
	}

	/**
	 * Waits 6 ticks, then moves on to the next street.
	 */
	public final void advanceTurn()
	{
		pauseTicks = 6;
		advanceRound();
	}

	/**
	 * Clears per-hand state between online hands and offers "1.Sit In"; a hero below minBet gets
	 * no menu, and canAct is cleared so keys cannot act.
	 */
	public final void resetTable()
	{
		turnPending = true;
		countdown = -1;
		gameOver = false;
		buyInSent = false;
		pauseTicks = 0;
		handResult = 0;
		actionMenuCount = 0;
		betInputMode = 0;
		digitCount = 0;
		frameTick = 0;
		gameStage = 0;
		currentBet = 0;
		bettingRound = 1;
		actionMenuCount = 1;
		gameStage = 1;
		paused = false;
		showingDecision = false;
		handFinished = false;
		blindsPosted = false;
		roundOpen = true;
		roundCounts[0] = 0;
		pot = 0;
		toCall = 0;
		bettingRound = 1;
		roundCounts[1] = -1;
		lastActionCode = -1;

		for (int seat = 0; seat < 8; seat++)
		{
			acted[seat] = false;
			allIn[seat] = false;
			allInCaps[seat] = 0;
			roundBets[seat] = 0;
			seatMarks[seat] = -1;
		}

		bettingRound = 1;
		canAct = true;
		actionLabels = new String[]{ "1.Sit In" };

		if (chips[heroSeat] < minBet)
		{
			actionMenuCount = 0;
			canAct = false;
		}
	}

	/**
	 * Offline: sets gameOver when all seven bots are broke, clears per-hand state, deals through
	 * resetRound and waits for key 1 ("Start Game").
	 */
	private void startNewGame()
	{
		if (chips[1] == 0 && chips[2] == 0 && chips[3] == 0 && chips[4] == 0 && chips[5] == 0 && chips[6] == 0
				&& chips[7] == 0)
		{
			gameOver = true;
		}

		lastAction = "";
		pauseTicks = 0;
		handResult = 0;
		actionMenuCount = 0;
		betInputMode = 0;
		digitCount = 0;
		frameTick = 0;
		gameStage = 0;
		currentBet = 0;
		bettingRound = 1;
		actionMenuCount = 1;
		gameStage = 1;
		paused = false;
		showingDecision = false;
		handFinished = false;
		blindsPosted = false;
		roundOpen = true;
		dealtHand = true;
		resetRound();
		actionLabels = new String[]{ "1.Start Game" };
	}

	/**
	 * Reads resource a.d, relative to this class, into helpLines, one entry per newline-terminated
	 * line; text after the last newline is dropped and unused entries stay null. A file of more
	 * than 164 lines would throw ArrayIndexOutOfBoundsException, which this catch does not cover.
	 */
	private void loadHelpText()
	{
		helpLines = new String[164];
		InputStream input = getClass().getResourceAsStream("a.d");
		StringBuffer buffer = new StringBuffer();

		try
		{
			if (input != null)
			{
				int line = 0;
				int read;

				while ((read = input.read()) != -1)
				{
					if (read != '\n')
					{
						buffer.append((char) read);
					}
					else
					{
						helpLines[line++] = buffer.toString();
						buffer = new StringBuffer();
					}
				}

				input.close();
			}
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Fills aboutLines for the about screen only; other screen codes leave it unchanged.
	 */
	private static void loadAboutText(int screen)
	{
		if (screen == 42)
		{
			aboutLines = new String[]{ "", "", "", "Developed by:", "Sample Studio", "www.sample.example" };
		}
	}

	/**
	 * Starts a screen change: keys lock, a loading or zoom state shows, and a worker thread sends
	 * any server request the target needs, then calls enterScreen with the screen to show and
	 * unlocks keys.
	 */
	public final void changeScreen(final int next)
	{
		errorShown = false;
		keysLocked = true;
		paused = true;
		// State 30 makes the timer skip its work until a loading state or the next screen is set.
		screenState = 30;
		paused = false;

		// Table screens and the title load under state 31 "Loading"; server codes above 100 show
		// 32 "Connecting" with Cancel; every other screen zooms in from 0.
		if (next != 90 && next != 11 && next != 91)
		{
			if (next > 100)
			{
				screenState = 32;
			}
			else if (next != 11)
			{
				zoomSize = 0;
			}
		}
		else
		{
			screenState = 31;
		}

		// codes above 100 are server requests; the thread ends on the screen to show next
		new Thread()
		{
			// Copy of next that the worker replaces with the screen to show after its request.
			public int action = next;

			public final void run()
			{
				try
				{
					if (action > 100)
					{
						// midlet.mainScreen replaces any form on display while the request runs.
						midlet.display.setCurrent(midlet.mainScreen);
					}

					// Login: request 101, then 1001 for the bank roll; on success the online
					// submenu (gameStage 2) opens and the phone number and name are saved.
					if (action == 101)
					{
						ServerConnector.clearBuffers();
						connection.submit("q=101|" + sessionPrefix);
						sendRequest(101);

						if (!errorShown)
						{
							connection.submit("q=1001|" + sessionPrefix);
							sendRequest(1001);

							if (!errorShown)
							{
								gameStage = 2;
								menuSelection = 0;
								profile.saveSettings(midlet.inputField.getString(), playerName);
								phoneNumber = midlet.inputField.getString();
								password = midlet.passwordField.getString();
							}
						}

						// Screen 12 is shown whether or not the requests succeeded; a failure
						// leaves errorShown drawing its panel.
						action = 12;
						loggedIn = true;
					}
					else if (action == 102)
					{
						// Logout: the request is sent and the connector is shut down; leaveTable
						// and the online submenu's Back both come here.
						connection.cancelWorker();
						connection.submit("q=102|" + sessionPrefix);
						sendRequest(102);
						action = 12;
						loggedIn = false;
						connection.shutdown();
					}
					else if (action == 1002)
					{
						// Fetches the user's own profile; on success another changeScreen starts a
						// fresh worker for screen 60, and oldPassword remembers the password used
						// so far.
						connection.submit("q=1002|" + sessionPrefix);
						sendRequest(1002);

						if (!errorShown)
						{
							oldPassword = password;
							changeScreen(60);
						}
						else
						{
							midlet.display.setCurrent(midlet.mainScreen);
						}
					}
					else if (action == 1003)
					{
						// Profile update; aboutMe goes through escapeField so it cannot add '|'
						// field separators.
						connection.submit("q=1003|" + phoneNumber + "|" + gameId + "|" + playerName + "|"
								+ password + "|" + platform + "|" + profile.timestamp + "|" + playerName + "|"
								+ oldPassword + "|" + savedAvatar + "|" + escapeField(aboutMe) + "|");
						sendRequest(1003);

						if (!errorShown)
						{
							profile.saveSettings(phoneNumber, playerName);
							// sessionPrefix, placed before most later queries, is rebuilt with the
							// new name.
							sessionPrefix = phoneNumber + "|" + gameId + "|" + playerName + "|" + oldPassword + "|"
									+ platform + "|" + profile.timestamp + "|";
						}

						action = 12;
					}
					else if (action == 1004)
					{
						// Sends the seat picked on screen 93, then returns to it.
						connection.submit("q=1004|" + sessionPrefix + sessionToken + "|" + seatCursor + "|");
						sendRequest(1004);
						action = 93;
					}
					else if (action == 1005)
					{
						// Buddy list, shown on screen 82 from page 0; on failure back to the menu.
						connection.submit("q=1005|" + sessionPrefix);
						pageOffset = 0;
						sendRequest(1005);

						if (!errorShown)
						{
							action = 82;
						}
						else
						{
							action = 12;
						}
					}
					else if (action == 1006)
					{
						// Removes the selected buddy by id; the reply handler shifts the rows.
						connection.submit("q=1006|" + sessionPrefix + buddyIds[selectedBuddy] + "|");
						pageOffset = 0;
						sendRequest(1006);
						action = 82;
					}
					else if (action == 1007)
					{
						// Table list for the chosen limit: tableType is gameStage + 1, 1 to 6, and
						// pageOffset picks the page of 10.
						stakeLevel = (short) (gameStage + 1);
						selectedRow = 0;
						tableType = gameStage + 1;
						connection.submit("q=1007|" + sessionPrefix + tableType + "|" + pageOffset + "|");
						sendRequest(1007);

						if (!errorShown)
						{
							action = 81;
						}
						else
						{
							action = 80;
						}
					}
					else if (action == 1008)
					{
						// Rankings, shown on screen 51.
						connection.submit("q=1008|" + sessionPrefix);
						sendRequest(1008);

						if (!errorShown)
						{
							action = 51;
						}
						else
						{
							action = 12;
						}
					}
					else if (action == 1009)
					{
						// Player details for the seat chosen on screen 93, shown on 94; tableReady
						// stays true so returning to the table does not reload it.
						connection.submit("q=1009|" + sessionPrefix + sessionToken + "|" + seatCursor + "|");
						sendRequest(1009);
						tableReady = true;
						action = 94;
					}
					else if (action == 2001)
					{
						// Joins the highlighted table with currentBet as the buy-in; clearing
						// tableReady makes enterScreen(91) load table assets and start the poll.
						selectedTableId = tableIds[selectedRow];
						connection.submit("q=2001|" + sessionPrefix + selectedTableId + "|" + currentBet + "|");
						sendRequest(2001);

						if (!errorShown)
						{
							tableReady = false;
							action = 91;
						}
						else
						{
							action = 81;
						}
					}
					else if (action == 205)
					{
						// Chat message from the text box, escaped, then back to the table.
						connection.submit("q=205|" + sessionPrefix + sessionToken + "|"
								+ escapeField(midlet.textBox.getString()) + "|");
						midlet.textBox.setString("");
						sendRequest(205);
						midlet.messageState = 0;
						tableReady = true;
						action = 91;
					}
					else
					{
						// Screens with no request just wait 50 ms.
						Thread.sleep(50L);
					}
				}
				catch (Exception e)
				{
				}

				// Runs on the worker thread; keys unlock only after the next screen is entered.
				enterScreen(action);
				keysLocked = false;
			}
		}.start();
	}

	/**
	 * Loads what the target screen needs and makes it current, then repaints at once. Each image
	 * is cached in a static field so it loads once per run; a failed load is swallowed and leaves
	 * the field null.
	 */
	public final void enterScreen(int next)
	{
		if (next != 90 && next != 91)
		{
			// Screen 11 plays the intro, makes midlet.mainScreen current, and clears the midlet's
			// canvas reference and the shared connector.
			if (next == 11)
			{
				try
				{
					if (mainLogo == null)
					{
						mainLogo = Image.createImage("/Mainlogo.i");
					}

					if (titleImage == null)
					{
						titleImage = Image.createImage("/Title.i");
					}

					if (publisherLogo == null)
					{
						publisherLogo = Image.createImage("/Ozura.i");
					}
				}
				catch (Exception e)
				{
				}

				playSound(0);
				midlet.display.setCurrent(midlet.mainScreen);
				midlet.canvas.connection = null;
				midlet.canvas = null;
			}
			else if (next == 12)
			{
				gameOver = false;

				// The intro tune replays on returning to the top menu, but not on the first entry
				// while menuItems is still unbuilt.
				if (menuItems != null && gameStage == 0)
				{
					playSound(0);
				}

				if (menuItems == null)
				{
					// menuItems[3] is the sound label that toggleSound rewrites.
					menuItems = new String[]{ "Start Game", "Instruction", "HighScore", "Sound Off", "About", "Online", "Exit" };
				}

				try
				{
					if (darkLogo == null)
					{
						darkLogo = Image.createImage("/Mainlogodark.i");
					}

					if (titleImage == null)
					{
						titleImage = Image.createImage("/Title.i");
					}

					if (publisherLogo == null)
					{
						publisherLogo = Image.createImage("/Ozura.i");
					}
				}
				catch (Exception e)
				{
				}
			}
			else if (next != 42 && next != 41 && next != 50 && next != 80 && next != 51 && next != 82 && next != 60
					&& next != 81)
			{
				// The exit splash needs only the dark logo and the title.
				if (next == 20)
				{
					try
					{
						if (darkLogo == null)
						{
							darkLogo = Image.createImage("/Mainlogodark.i");
						}

						if (titleImage == null)
						{
							titleImage = Image.createImage("/Title.i");
						}
					}
					catch (Exception e)
					{
					}
				}
			}
			else
			{
				// Help, about, score, limit and table-list screens share this path; scrolling
				// restarts at the top.
				if (next != 50 && next != 51)
				{
					loadAboutText(next);
				}

				// The limit screen starts with an empty buy-in.
				if (next == 80)
				{
					digitCount = 0;
					currentBet = 0;
				}

				scrollY = 0;

				try
				{
					if (darkLogo == null)
					{
						darkLogo = Image.createImage("/Mainlogodark.i");
					}

					if (next != 50 && next != 51)
					{
						if (next != 80)
						{
							if (arrowImages == null)
							{
								byte[] palette = PngImageBuilder.readResource("/Lrud.p");
								arrowImages = new Image[4];
								byte[] data = PngImageBuilder.readResource("/Lrud.d");
								// Arrow frames as used elsewhere: 0 up, 1 down, 2 left or
								// previous, 3 right or next.
								arrowImages[0] = PngImageBuilder.buildImage(10, 10, 6, data, palette, 0, 0, 0, 0);
								arrowImages[1] = PngImageBuilder.buildImage(10, 10, 6, data, palette, 0, 2, 0, 0);
								arrowImages[2] = PngImageBuilder.buildImage(10, 10, 6, data, palette, 0, 3, 0, 0);
								arrowImages[3] = PngImageBuilder.buildImage(10, 10, 6, data, palette, 0, 1, 0, 0);
							}

							if (avatarImages == null)
							{
								byte[] palette = PngImageBuilder.readResource("/Avatar.p");
								avatarImages = new Image[6];
								byte[] data = PngImageBuilder.readResource("/Avatar.d");
								avatarImages[0] = PngImageBuilder.buildImage(60, 72, 77, data, palette, 0, 0, 0, 0);
								avatarImages[1] = PngImageBuilder.buildImage(60, 72, 77, data, palette, 0, 0, 1, 0);
								avatarImages[2] = PngImageBuilder.buildImage(60, 72, 77, data, palette, 0, 0, 2, 0);
								avatarImages[3] = PngImageBuilder.buildImage(60, 72, 77, data, palette, 0, 0, 3, 0);
								avatarImages[4] = PngImageBuilder.buildImage(60, 72, 77, data, palette, 0, 0, 4, 0);
								avatarImages[5] = PngImageBuilder.buildImage(60, 72, 77, data, palette, 0, 0, 5, 0);
							}
						}
						else
						{
							if (smallTable == null)
							{
								smallTable = Image.createImage("/Smalltable.i");
							}

							// The limit screen opens with table 0 highlighted.
							gameStage = 0;
						}
					}

					if (next == 41 && helpLines == null)
					{
						loadHelpText();
					}
				}
				catch (Exception e)
				{
				}

				frameTick = 0;
			}
		}
		else
		{
			// tableReady stops table assets and the polling request from being set up twice when
			// returning to a table screen.
			if (!tableReady)
			{
				try
				{
					if (playbackImage == null)
					{
						playbackImage = Image.createImage("/Playback.i");
					}

					if (cardHolder == null)
					{
						cardHolder = Image.createImage("/Cardholder.i");
					}

					if (smallCard == null)
					{
						smallCard = Image.createImage("/Smallcard.i");
					}

					if (dealerChip == null)
					{
						dealerChip = Image.createImage("/Dealerchip.i");
					}

					if (winImage == null)
					{
						winImage = Image.createImage("/Win.i");
					}
				}
				catch (Exception e)
				{
				}

				// One strip of 13 card faces per remaining suit; index 0 came from the
				// constructor.
				cardImages[1] = loadImageStrip("/Cards2", 20, 24, 13, 36, 0);
				cardImages[2] = loadImageStrip("/Cards3", 20, 24, 13, 34, 0);
				cardImages[3] = loadImageStrip("/Cards4", 20, 24, 13, 35, 0);
				// Six action badges; seatMarks values 0 to 4, and 5 for a winner, index into them.
				decisionImages = loadImageStrip("/Decision", 46, 15, 6, 19, -1);

				if (next == 91)
				{
					// Online, the repeating table poll starts with the session token and the table
					// is reset for the first hand.
					connection.startRequest("q=200|" + sessionPrefix + sessionToken + "|", 10);
					resetTable();
				}

				tableReady = true;
			}

			if (next == 90)
			{
				// Offline seat names; the hero sits at seat 0.
				seatNames = new String[]{ "You", "F.P.", "Poh", "MJ", "Liam", "B.K.", "Terry", "CKS" };
				heroSeat = 0;
				startNewGame();
			}
		}

		screenState = next;
		repaint();
		serviceRepaints();
		System.gc();
	}

	/**
	 * Flips every sound player's mute state; when sound was on, playback stops and the menu label
	 * becomes "Sound On", the action it now offers.
	 */
	private void toggleSound()
	{
		try
		{
			if (introSound.enabled)
			{
				stopSounds();
				menuItems[3] = "Sound On";
			}
			else
			{
				menuItems[3] = "Sound Off";
			}

			introSound.toggleMute();
			winSound.toggleMute();
			loseSound.toggleMute();
			betSound.toggleMute();
			cardSound.toggleMute();
			loseWavSound.toggleMute();
		}
		catch (Exception e)
		{
		}
	}

	private static void stopSounds()
	{
		introSound.stopPlayback();
		winSound.stopPlayback();
		loseSound.stopPlayback();
		betSound.stopPlayback();
		cardSound.stopPlayback();
		loseWavSound.stopPlayback();
	}

	/**
	 * Sound numbers: 0 intro, 1 win, 2 lose, 3 bet, 4 card, 5 the second lose sound; failures,
	 * including players not yet created, are ignored.
	 */
	public static void playSound(int sound)
	{
		try
		{
			switch (sound)
			{
				case 0:
					introSound.replay();
					break;
				case 1:
					winSound.replay();
					break;
				case 2:
					loseSound.replay();
					break;
				case 3:
					betSound.replay();
					break;
				case 4:
					cardSound.replay();
					break;
				case 5:
					loseWavSound.replay();
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
		}
	}

	private void showLoginForm()
	{
		// Called from paint on screen 95, so every repaint builds and shows a new login form whose
		// commands go to the midlet.
		midlet.form = new Form("Login");
		midlet.inputField = new TextField("Phone No:", phoneNumber, 11, TextField.PHONENUMBER);
		midlet.passwordField = new TextField("Password:", "", 10, TextField.PASSWORD);
		midlet.form.append(midlet.inputField);
		midlet.form.append(midlet.passwordField);
		midlet.form.addCommand(midlet.cmdLogin);
		midlet.form.addCommand(midlet.cmdBack);
		midlet.display.setCurrent(midlet.form);
		midlet.form.setCommandListener(midlet);
	}

	private void showChangeNameForm()
	{
		midlet.form = new Form("Change Name");
		// Name limited to 6 characters, the length above which server names are replaced by
		// "player".
		midlet.inputField = new TextField("Name:", playerName, 6, TextField.ANY);
		midlet.form.append(midlet.inputField);
		midlet.form.addCommand(midlet.cmdOk);
		midlet.form.addCommand(midlet.cmdBack);
		midlet.display.setCurrent(midlet.form);
		midlet.form.setCommandListener(midlet);
	}

	private void showAboutMeForm()
	{
		// About-me text of up to 255 characters; escapeField prepares it for request 1003.
		midlet.textBox = new TextBox("About Me:", aboutMe, 255, TextField.ANY);
		midlet.textBox.addCommand(midlet.cmdOk);
		midlet.textBox.addCommand(midlet.cmdBack);
		midlet.display.setCurrent(midlet.textBox);
		midlet.textBox.setCommandListener(midlet);
	}

	/**
	 * Shows one avatar at a time, clipped to 50x60, with arrows for handleSeatKey to cycle through
	 * the six.
	 */
	private void drawAvatarPicker()
	{
		graphics.drawImage(darkLogo, 120, 0, Graphics.TOP | Graphics.HCENTER);
		BitmapFont.drawText(graphics, "Change Avatar", 120, 30, 3, 1);
		graphics.setClip(63, 60, 50, 60);
		graphics.drawImage(avatarImages[avatarIndex], 63, 60, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(arrowImages[2], 50, 85, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(arrowImages[3], 190, 85, Graphics.TOP | Graphics.HCENTER);
		BitmapFont.drawText(graphics, "Select", 5, 310, 1, 0);
		BitmapFont.drawText(graphics, "Cancel", 235, 310, 1, 2);
	}

	private void showTableSearchForm()
	{
		midlet.form = new Form("SEARCH TABLE");
		// Digits only, up to six.
		midlet.tableNoField = new TextField("Table No: ", "", 6, TextField.NUMERIC);
		midlet.form.append(midlet.tableNoField);
		midlet.form.addCommand(midlet.cmdOk);
		midlet.form.addCommand(midlet.cmdBack);
		midlet.display.setCurrent(midlet.form);
		midlet.form.setCommandListener(midlet);
	}

	private void showChangePasswordForm()
	{
		midlet.form = new Form("Change Password");
		midlet.passwordField = new TextField("Password:", "", 10, TextField.PASSWORD);
		midlet.newPasswordField = new TextField("New Password:", "", 10, TextField.PASSWORD);
		midlet.confirmPasswordField = new TextField("Confirm New Password:", "", 10, TextField.PASSWORD);
		midlet.form.append(midlet.passwordField);
		midlet.form.append(midlet.newPasswordField);
		midlet.form.append(midlet.confirmPasswordField);
		midlet.form.addCommand(midlet.cmdOk);
		midlet.form.addCommand(midlet.cmdBack);
		midlet.display.setCurrent(midlet.form);
		midlet.form.setCommandListener(midlet);
	}

	/**
	 * Screen 60 shows the user's own profile with navigation commands; screen 94 shows another
	 * seat's details and offers Add Buddy only when userLevel is 0.
	 */
	private void showUserInfoForm()
	{
		midlet.form = new Form("User Info");
		midlet.nameItem = new StringItem("Name: ", playerName + "\n");
		midlet.bankRollItem = new StringItem("Bank Roll: ", "" + bankRoll + "\n");
		midlet.aboutItem = new StringItem("About Me: ", aboutMe);
		midlet.form.append(midlet.nameItem);
		midlet.form.append(midlet.bankRollItem);
		midlet.form.append(midlet.aboutItem);

		if (screenState == 60)
		{
			midlet.form.addCommand(midlet.cmdFindTable);
			midlet.form.addCommand(midlet.cmdFindBuddies);
			midlet.form.addCommand(midlet.cmdChangeInfo);
			midlet.form.addCommand(midlet.cmdRanking);
			midlet.form.addCommand(midlet.cmdAbout);
		}
		else if (userLevel == 0)
		{
			midlet.form.addCommand(midlet.cmdAddBuddy);
		}

		midlet.form.addCommand(midlet.cmdBack);
		midlet.form.setCommandListener(midlet);
		midlet.display.setCurrent(midlet.form);
	}

	/**
	 * Lists non-empty chat slots from 9 down to 0, so the newest appears first once slots fill in
	 * order.
	 */
	private void showMessageBox()
	{
		midlet.form = null;
		midlet.form = new Form("Message Box");

		for (int slot = 9; slot >= 0; slot--)
		{
			if (messageSenders[slot] != "")
			{
				midlet.form.append(messageSenders[slot] + ":\n");
				int size = messageBoxes[slot].size();

				for (int line = 0; line < size; line++)
				{
					midlet.form.append(messageBoxes[slot].elementAt(line) + "\n");
				}
			}
		}

		midlet.form.addCommand(midlet.cmdClear);
		midlet.form.addCommand(midlet.cmdWrite);
		midlet.form.addCommand(midlet.cmdBack);
		midlet.form.setCommandListener(midlet);
		midlet.display.setCurrent(midlet.form);
	}

	/**
	 * Draws screen 81 (tables with their seated count out of 8) or 82 (buddies, where a table
	 * value of 10 shows Offline) as rows rowHeight apart. Called with top 80, the list box ends at
	 * y 290, where the footer bar starts.
	 */
	private void drawTableSelector(int left, int top, int width, int rowHeight)
	{
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 240, 320);
		BitmapFont.drawText(graphics, "Select A Table", 3, 20, 3, 0);
		String[] headers = { "Table No", "Player" };

		if (screenState == 82)
		{
			headers = new String[]{ "Name", "Table" };
		}

		BitmapFont.drawText(graphics, headers[0], 35, 60, 2, 0);
		BitmapFont.drawText(graphics, headers[1], 225, 60, 2, 2);
		graphics.setColor(255, 255, 255);
		drawButton(graphics, left - 4, top - 4, width + 8, 320 - (top - 4) - 30, 1);
		graphics.setColor(114, 222, 71);
		// The highlight bar sits at top + 2 + selectedRow * rowHeight: row 3 starts at y 136.
		graphics.fillRect(left + 2, top + 2 + selectedRow * rowHeight, width + 4 - 7 - 1, rowHeight);

		for (int row = 0; row < tableCount; row++)
		{
			BitmapFont.drawText(graphics, "" + (pageOffset + row + 1) + ".", 10 + left, top + row * rowHeight + 8, 1, 0);
			BitmapFont.drawText(graphics, "" + (screenState != 82
					? "Table " + tableIds[row]
					: "" + buddyNames[row]), 40 + left, top + row * rowHeight + 8, 1, 0);

			if (screenState != 82)
			{
				BitmapFont.drawText(graphics, "(" + tableSeats[row] + "/8)", 200, top + row * rowHeight + 8, 1, 1);
			}
			else
			{
				BitmapFont.drawText(graphics, buddyTables[row] != 10 ? "Online" : "Offline", 180,
						top + row * rowHeight + 8, 1, 0);
			}
		}

		graphics.setColor(114, 222, 71);
		graphics.fillRect(left - 4, top - 4 + 320 - (top - 4) - 30, width + 16, rowHeight);

		if (screenState != 82)
		{
			// Page arrows only on the table list: Previous when not on the first page, Next while
			// the last reply held a full page.
			if (pageOffset > 0)
			{
				graphics.drawImage(arrowImages[2], 40, 265, Graphics.TOP | Graphics.HCENTER);
				BitmapFont.drawText(graphics, "Previous", 85, 265, 1, 1);
			}

			if (!lastPage)
			{
				graphics.drawImage(arrowImages[3], 190, 265, Graphics.TOP | Graphics.HCENTER);
				BitmapFont.drawText(graphics, "Next", 160, 265, 1, 1);
			}
		}

		BitmapFont.drawText(graphics, "Selected : " + (screenState != 82
				? "Table " + (tableCount > 0 ? "" + tableIds[selectedRow] : "")
				: "" + (tableCount > 0 ? buddyNames[selectedRow] : "")), left - 2, top - 4 + 320 - (top - 4) - 25, 1, 0);
		BitmapFont.drawText(graphics, screenState != 82 ? "Select" : "Delete", 3, 309, 1, 0);
		BitmapFont.drawText(graphics, "Back", 237, 309, 1, 2);
	}

	/**
	 * Draws an offline or online table: deck and moving card, seats in two columns (3 to 0 on the
	 * left from the top, 4 to 7 on the right), cards, badges, board, action menu, result banner
	 * and amount-entry box; while paused it draws the pause menu instead.
	 */
	private void drawTable()
	{
		graphics.drawImage(playbackImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		if (countdown != -1 && screenState == 91)
		{
			BitmapFont.drawText(graphics, countdown + "s", 235, 12, 1, 2);
		}

		if (!paused && !resumeMenu)
		{
			if (!gameOver)
			{
				graphics.drawImage(smallCard, dealerX, dealerY, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(smallCard, dealerX + dealOffsetX, dealerY + dealOffsetY, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(cardHolder, 240 - cardHolder.getWidth(), 283 - cardHolder.getHeight(), Graphics.TOP | Graphics.LEFT);
				short active = 0;

				for (int seat = 0; seat < 8; seat++)
				{
					if (inHand[seat])
					{
						active++;
					}
				}

				// Showdown: every in-hand seat's cards are drawn face up; right seat r and left
				// seat 7 - r share a row.
				if (handFinished && active > 1)
				{
					// seats 4..7 sit on the right, 3..0 on the left
					int right = 4;
					int left = 3;

					while (right < 8)
					{
						for (int card = 0; card < 2; card++)
						{
							if (inHand[right])
							{
								graphics.drawImage(cardImages[3 - holeCards[right][card] / 13][holeCards[right][card] % 13],
										seatBaseX + card * cardSpacing + 50, seatBaseY + right % 4 * 45 - 5 + 5, Graphics.TOP | Graphics.LEFT);
							}

							if (inHand[left])
							{
								graphics.drawImage(cardImages[3 - holeCards[left][card] / 13][holeCards[left][card] % 13],
										seatBaseX + card * cardSpacing, seatBaseY + right % 4 * 45 - 5 + 5, Graphics.TOP | Graphics.LEFT);
							}
						}

						right++;
						left--;
					}
				}
				else if (gameStage > 1)
				{
					// Each step already dealt (step > dealStep) leaves a face-down card at its
					// seat; steps 1 to 4 and 9 to 12 are right-hand seats 7 down to 4, the rest
					// left-hand seats 0 to 3.
					for (int step = 16; step > 0; step--)
					{
						if (step > dealStep)
						{
							int column;

							if ((column = 3 - (step - 1) / 4) == 1)
							{
								column = 3;
							}
							else if (column == 2)
							{
								column = 1;
							}
							else if (column == 3)
							{
								column = 2;
							}

							if (step > 0 && step < 5 || step > 8 && step < 13)
							{
								if (inHand[7 - (step - 1) % 4])
								{
									graphics.drawImage(smallCard,
											seatBaseX + (step > 0 && step < 5
													? (column % 2 == 0 ? cardOffset / 3 * 2 : 0) + (column < 2 ? 0 : 58)
													: column % 2 * cardOffset + (column < 2 ? 0 : 58)),
											seatBaseY + (3 - (step - 1) % 4) * 45, Graphics.TOP | Graphics.LEFT);
								}
							}
							else if ((step > 4 && step < 9 || step > 12 && step < 17) && inHand[(step - 1) % 4])
							{
								graphics.drawImage(smallCard,
										seatBaseX + (step > 12 && step < 17
												? column % 2 * cardOffset + (column < 2 ? 0 : 58)
												: (column % 2 == 0 ? 0 : -cardOffset / 3 * 2 + cardOffset)
														+ (column < 2 ? 0 : 58)),
										seatBaseY + (3 - (step - 1) % 4) * 45, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				}

				// Once dealing ends, the hero's own cards are drawn face up over the backs.
				if (gameStage > 1 && dealStep == 0 && inHand[heroSeat])
				{
					for (int card = 0; card < 2; card++)
					{
						graphics.drawImage(cardImages[3 - holeCards[heroSeat][card] / 13][holeCards[heroSeat][card] % 13],
								seatBaseX + card * cardSpacing + (heroSeat < 4 ? 0 : 50),
								seatBaseY + (heroSeat < 4 ? 3 - heroSeat : heroSeat - 4) * 45 - 5 + 5, Graphics.TOP | Graphics.LEFT);
					}
				}

				BitmapFont.drawText(graphics, "Pot $" + pot, 7, 5, 1, 0);
				int right = 4;
				int left = 3;

				while (right < 8)
				{
					boolean rightTimer = false;
					boolean leftTimer = false;

					if (showTimer && right == heroSeat)
					{
						// With showTimer on, the hero's name is replaced by the seconds left: 12
						// or 20, by tableType, minus usedTime.
						BitmapFont.drawText(graphics, "" + ((tableType > 3 ? 12 : 20) - usedTime), 20,
								seatBaseY + (right - 4) * 45, 1, 1);
						rightTimer = true;
					}

					if (showTimer && left == heroSeat)
					{
						BitmapFont.drawText(graphics, "" + ((tableType > 3 ? 12 : 20) - usedTime), 220,
								seatBaseY + (3 - left) * 45, 1, 1);
						leftTimer = true;
					}

					if (!rightTimer)
					{
						BitmapFont.drawText(graphics, seatNames[right] + "", 220, seatBaseY + (right - 4) * 45, 1, 1);
					}

					BitmapFont.drawText(graphics, "$" + chips[right], 217, 70 + (right - 4) * 45, 1, 1);

					if (!leftTimer)
					{
						BitmapFont.drawText(graphics, seatNames[left] + "", 20, seatBaseY + (3 - left) * 45, 1, 1);
					}

					BitmapFont.drawText(graphics, "$" + chips[left], 21, 70 + (3 - left) * 45, 1, 1);

					// A badge of 0 or more is the last action image; -2 shows image 5, the winner
					// mark.
					if (seatMarks[right] >= 0)
					{
						graphics.drawImage(decisionImages[seatMarks[right]], 220, 55 + (right - 4) * 45, Graphics.TOP | Graphics.HCENTER);
					}
					else if (seatMarks[right] == -2)
					{
						graphics.drawImage(decisionImages[5], 220, 55 + (right - 4) * 45, Graphics.TOP | Graphics.HCENTER);
					}

					if (seatMarks[left] >= 0)
					{
						graphics.drawImage(decisionImages[seatMarks[left]], 20, 55 + (3 - left) * 45, Graphics.TOP | Graphics.HCENTER);
					}
					else if (seatMarks[left] == -2)
					{
						graphics.drawImage(decisionImages[5], 20, 55 + (3 - left) * 45, Graphics.TOP | Graphics.HCENTER);
					}

					// The dealer chip is drawn beside the dealer's seat on whichever side it sits.
					if (dealerSeat > 3)
					{
						if (dealerSeat == right)
						{
							graphics.drawImage(dealerChip, 176, 60 + (right - 4) * 45, Graphics.TOP | Graphics.LEFT);
						}
					}
					else if (dealerSeat == left)
					{
						graphics.drawImage(dealerChip, 55, 66 + (3 - left) * 45, Graphics.TOP | Graphics.LEFT);
					}

					right++;
					left--;
				}

				// Board cards appear by round: the flop from round 2, the turn from 3, the river
				// from 4.
				if (bettingRound >= 2)
				{
					if (bettingRound >= 2)
					{
						for (int card = 0; card < 3; card++)
						{
							graphics.drawImage(cardImages[3 - communityCards[card] / 13][communityCards[card] % 13],
									132 + 21 * card, 256, Graphics.TOP | Graphics.LEFT);
						}
					}

					if (bettingRound >= 3)
					{
						graphics.drawImage(cardImages[3 - communityCards[3] / 13][communityCards[3] % 13], 195, 256, Graphics.TOP | Graphics.LEFT);
					}

					if (bettingRound >= 4)
					{
						graphics.drawImage(cardImages[3 - communityCards[4] / 13][communityCards[4] % 13], 216, 256, Graphics.TOP | Graphics.LEFT);
					}
				}

				graphics.setColor(240, 240, 240);
				graphics.fillRect(0, 283, 240, 37);

				// The menu shows offline when waiting to start or when seat 0 acts, online when
				// waiting, in a hand or not sitting out, as long as betting is open and the acting
				// seat has chips.
				if (actionMenuCount != 0
						&& (screenState == 90 ? gameStage == 1 || actingSeat == 0 : gameStage == 1 || gameStage == 3 || !sitOutFlag)
						&& bettingRound <= 4 && chips[actingSeat] != 0)
				{
					// The menu panel grows upward from y 283: with three entries it spans y 230 to
					// 283, and buttons stack bottom-up so label 1 is at the top.
					graphics.fillRect(0, 283 - actionMenuCount * 18 - 1 + (actionMenuCount - 1), 91,
							actionMenuCount * 18 + 1 - (actionMenuCount - 1));
					int row = 0;
					int label = actionMenuCount - 1;

					while (row < actionMenuCount)
					{
						drawButton(graphics, 1, 283 - (row + 1) * 17 - 1, 89, 18, 30);

						try
						{
							BitmapFont.drawText(graphics, actionLabels[label], 45, 283 - (row + 1) * 17 + 3, 1, 1);
						}
						catch (Exception e)
						{
						}

						row++;
						label--;
					}
				}

				drawButton(graphics, 1, 284, 238, 18, 30);
				drawButton(graphics, 1, 302, 238, 18, 30);

				if (gameStage > 1 && dealStep == 0 && inHand[heroSeat])
				{
					// Unseen board cards become -1, which evaluateHand skips, so the hero's hand
					// name uses only the cards shown so far: on the flop (round 2) three are kept.
					short[] visible = new short[5];

					for (int card = 0; card < 5; card++)
					{
						visible[card] = communityCards[card];

						if (bettingRound <= 1)
						{
							visible[card] = -1;
						}

						if (bettingRound <= 2 && (card == 3 || card == 4))
						{
							visible[card] = -1;
						}

						if (bettingRound <= 3 && card == 4)
						{
							visible[card] = -1;
						}
					}

					BitmapFont.drawText(graphics, describeHand(holeCards[heroSeat], visible), 4, 288, 1, 0);
				}

				// Result banners blink: their text shows when frameTick % 10 is 6 to 9.
				if (handResult == 1)
				{
					graphics.drawImage(winImage, 120, 145, Graphics.HCENTER | Graphics.VCENTER);

					if (frameTick % 10 > 5)
					{
						BitmapFont.drawText(graphics, "Pot : " + pot, 120, 133, 1, 1);
						BitmapFont.drawText(graphics, "All player fold", 120, 144, 1, 1);
						BitmapFont.drawText(graphics, "The pot goes to", 120, 155, 1, 1);
						BitmapFont.drawText(graphics, seatNames[winnerSeat], 120, 166, 1, 1);
					}
				}
				else if (handResult == 2)
				{
					graphics.drawImage(winImage, 120, 145, Graphics.HCENTER | Graphics.VCENTER);

					if (frameTick % 10 > 5)
					{
						BitmapFont.drawText(graphics, "Pot : " + pot, 120, 133, 1, 1);
						BitmapFont.drawText(graphics, seatNames[winnerSeat] + " win with", 120, 144, 1, 1);
						BitmapFont.drawText(graphics, handName, 120, 155, 1, 1);
					}
				}
				else if (handResult == 3)
				{
					graphics.drawImage(winImage, 120, 145, Graphics.HCENTER | Graphics.VCENTER);

					if (frameTick % 10 > 5)
					{
						BitmapFont.drawText(graphics, "Pot : " + pot, 120, 133, 1, 1);
						BitmapFont.drawText(graphics, "Draw! The pot", 120, 144, 1, 1);
						BitmapFont.drawText(graphics, "divided equally.", 120, 155, 1, 1);
					}
				}

				// betInputMode 2 shows the range error; 1 or 3 shows the amount being typed next
				// to the hero's stack.
				if (betInputMode != 0)
				{
					drawButton(graphics, 50, 134, 140, 40, 10);

					if (betInputMode != 1 && betInputMode != 3)
					{
						BitmapFont.drawText(graphics, "Please enter in", 120, 143, 1, 1);
						BitmapFont.drawText(graphics, "range of the bets", 120, 157, 1, 1);
					}
					else
					{
						drawButton(graphics, 133, 141, 50, 13, 4);
						BitmapFont.drawText(graphics, "Raise", 59, 143, 1, 0);
						BitmapFont.drawText(graphics, ": $", 110, 143, 1, 0);
						BitmapFont.drawText(graphics, ": $", 110, 157, 1, 0);
						BitmapFont.drawText(graphics, "" + currentBet, 182, 143, 1, 2);
						BitmapFont.drawText(graphics, "BankRoll", 59, 157, 1, 0);
						BitmapFont.drawText(graphics, "" + chips[heroSeat], 182, 157, 1, 2);
					}
				}

				BitmapFont.drawText(graphics, lastAction, 2, 20, 1, 0);
			}
			else if (chips[heroSeat] <= minBet)
			{
				// Game over offline: the hero loses with chips at or below minBet, otherwise wins.
				BitmapFont.drawText(graphics, "You Lose...", 120, 133, 1, 1);
				BitmapFont.drawText(graphics, "Try Again!", 120, 144, 1, 1);
			}
			else
			{
				BitmapFont.drawText(graphics, "You Win...", 120, 133, 1, 1);
				BitmapFont.drawText(graphics, "Congratulation", 120, 144, 1, 1);
			}
		}
		else
		{
			graphics.drawImage(darkLogo, 0, 0, Graphics.TOP | Graphics.LEFT);
			String[] items;

			// Pause menus have three items offline and five online; the sound item copies
			// menuItems[3], which screen 12 builds.
			if (screenState == 90)
			{
				items = new String[]{ "Main Menu", "Sound On", "Exit" };
				items[1] = menuItems[3];
			}
			else
			{
				items = new String[]{ "Main Menu", "User Details", "Messages", "Sound On", "Exit" };
				items[3] = menuItems[3];
			}

			graphics.setColor(252, 252, 252);
			// The highlight is the item's width plus 10 px, centred at x 120, with items 25 px
			// apart.
			graphics.fillRect(120 - BitmapFont.measureWidth(items[menuSelection], 2) / 2 - 5, 49 + menuSelection * 25,
					BitmapFont.measureWidth(items[menuSelection], 2) + 10, 15);

			for (int item = 0; item < items.length; item++)
			{
				BitmapFont.drawText(graphics, items[item], 120, 50 + item * 25, 2, 1);
			}
		}

		// Soft-key labels: Menu normally, Raise or Bet with Clear while typing an amount, Select
		// and Resume in the pause menu.
		if (!paused && !resumeMenu)
		{
			if (betInputMode == 0)
			{
				BitmapFont.drawText(graphics, "Menu", 4, 306, 1, 0);
				return;
			}

			BitmapFont.drawText(graphics, betInputMode == 1 ? "Raise" : "Bet", 3, 310, 1, 0);
			BitmapFont.drawText(graphics, "Clear", 237, 310, 1, 2);
			return;
		}

		BitmapFont.drawText(graphics, "Select", 5, 305, 1, 0);
		BitmapFont.drawText(graphics, "Resume", 235, 305, 1, 2);
	}

	/**
	 * Fills nested rectangles to draw a panel; style picks the colours: 2 to 4 small three-layer
	 * boxes, 1 and 10 larger framed panels, 20 and 30 flat two-layer buttons. The back buffer's
	 * clip is reset first.
	 */
	private static void drawButton(Graphics target, int x, int y, int width, int height, int style)
	{
		graphics.setClip(0, 0, 240, 320);

		if (style > 1 && style <= 4)
		{
			if (style != 2 && style != 4)
			{
				target.setColor(163, 1, 1);
			}
			else
			{
				target.setColor(90, 185, 52);
			}

			target.fillRect(x, y, width, height);

			if (style == 2)
			{
				target.setColor(0, 128, 192);
			}
			else if (style == 4)
			{
				target.setColor(49, 114, 22);
			}
			else
			{
				target.setColor(253, 244, 0);
			}

			target.fillRect(x + 1, y + 1, width - 2, height - 2);

			switch (style)
			{
				case 2:
					target.setColor(0, 0, 0);
					break;
				case 3:
					target.setColor(180, 180, 220);
					break;
				case 4:
					target.setColor(114, 222, 71);
					break;
				default:
					break;
			}

			target.fillRect(x + 2, y + 2, width - 4, height - 4);
		}
		else if (style == 10 || style == 1)
		{
			if (style == 10)
			{
				target.setColor(255, 154, 53);
			}
			else
			{
				target.setColor(49, 114, 22);
			}

			target.fillRect(x, y, width, height);

			if (style == 10)
			{
				target.setColor(255, 221, 187);
			}
			else
			{
				target.setColor(90, 185, 52);
			}

			target.fillRect(x + 1, y + 1, width - 2, height - 2);

			if (style == 1)
			{
				target.setColor(0, 0, 0);
				target.fillRect(x + 2, y + 2, width - 4, height - 4);
			}

			target.setColor(49, 114, 22);

			if (style == 10)
			{
				target.fillRect(x + 2, y + 2, width - 4, height - 4);
			}
			else
			{
				target.fillRect(x + 3, y + 3, width - 6, height - 6);
			}

			target.setColor(90, 185, 52);

			if (style == 10)
			{
				target.fillRect(x + 3, y + 3, width - 6, height - 6);
			}
			else
			{
				target.fillRect(x + 4, y + 4, width - 8, height - 8);
			}

			target.setColor(49, 114, 22);

			if (style == 10)
			{
				target.fillRect(x + 4, y + 4, width - 8, height - 8);
			}
			else
			{
				target.fillRect(x + 5, y + 5, width - 10, height - 10);
			}
		}
		else if (style == 20)
		{
			target.setColor(0, 0, 128);
			target.fillRect(x, y, width, height);
			target.setColor(0, 128, 192);
			target.fillRect(x + 1, y + 1, width - 2, height - 2);
		}
		else if (style == 30)
		{
			target.setColor(15, 68, 144);
			target.fillRect(x, y, width, height);
			target.setColor(176, 203, 225);
			target.fillRect(x + 1, y + 1, width - 2, height - 2);
		}
	}

	/**
	 * Draws loadingFrame card faces in a box and advances loadingFrame on every paint, cycling 0
	 * to 5; frame 0 sits at x 83 and each next one 19 px further right.
	 */
	private static void drawLoading()
	{
		graphics.drawImage(mainLogo, 120, 0, Graphics.TOP | Graphics.HCENTER);
		BitmapFont.drawText(graphics, screenState == 32 ? "Connecting" : "Loading", 120, 130, 2, 1);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(72, 99, 97, 25);

		for (int frame = 0; frame < loadingFrame; frame++)
		{
			graphics.drawImage(cardImages[0][frame], 120 + frame * 19 - 42 + 5, 100, Graphics.TOP | Graphics.HCENTER);
		}

		if (++loadingFrame > 5)
		{
			loadingFrame = 0;
		}

		if (screenState == 32)
		{
			BitmapFont.drawText(graphics, "Cancel", 235, 305, 1, 2);
		}
	}

	/**
	 * Shows the limit tables in a 3-wide grid (three when stakeLevel is 0, six online) with
	 * gameStage highlighted, the chosen column's rules and buy-in range, and the buy-in entry or
	 * range-error box for menuMode 1 or 3.
	 */
	private void drawTableLimitSelect()
	{
		graphics.drawImage(darkLogo, 120, 0, Graphics.TOP | Graphics.HCENTER);
		BitmapFont.drawText(graphics, "Please Select", 120, 20, 3, 1);
		BitmapFont.drawText(graphics, "a Table", 120, 40, 3, 1);
		drawButton(graphics, 30, 210, 180, 80, 10);
		String[] labels = { "2/4", "Pot", "No", "2/4(T)", "Pot(T)", "No(T)" };
		String[] info = { "Structure limit with", "minima bet of $2 and", "maxima bet of $4.", "With Time Limit" };
		int buyIn = 50;
		int maximum = 250;

		// Columns 0, 1 and 2 (and 3, 4, 5 below them) give buy-in ranges 50..250, 100..2000 and
		// 2000..100000, the same ranges handleLimitKey checks.
		if (gameStage != 1 && gameStage != 4)
		{
			if (gameStage == 2 || gameStage == 5)
			{
				info = new String[]{ "No limit with ", "minima bet of $50 and", "maxima bet of $100.", "With Time Limit" };
				buyIn = 2000;
				maximum = 100000;
			}
		}
		else
		{
			info = new String[]{ "Pot Limit with", "minima bet of $6 and", "maxima bet of $12.", "With Time Limit" };
			buyIn = 100;
			maximum = 2000;
		}

		for (short table = 0; table < (stakeLevel == 0 ? 3 : 6); table++)
		{
			int frame = 1;

			if (table == gameStage)
			{
				frame = 0;
			}

			// Each table is a 48x24 window on smallTable, moved 24 px up to show the unhighlighted
			// frame; table 4 sits at (96, 140).
			graphics.setClip(30 + table % 3 * 66, 80 + table / 3 * 60, 48, 24);
			graphics.drawImage(smallTable, 30 + table % 3 * 66, 80 + table / 3 * 60 + frame * -24, Graphics.TOP | Graphics.LEFT);
			BitmapFont.drawText(graphics, labels[table], 50 + table % 3 * 66, 110 + table / 3 * 60,
					table == gameStage ? 2 : 1, 1);
			BitmapFont.drawText(graphics, "Limit", 50 + table % 3 * 66, 125 + table / 3 * 60,
					table == gameStage ? 2 : 1, 1);
		}

		short lines = (short) info.length;

		// The "With Time Limit" line is shown only for the timed tables 3 to 5.
		if (gameStage < 3)
		{
			lines--;
		}

		for (short line = 0; line < lines; line++)
		{
			BitmapFont.drawText(graphics, info[line], 120, 220 + line * 12, 1, 1);
		}

		BitmapFont.drawText(graphics, "Buy In:" + buyIn, 40, 272, 1, 0);
		BitmapFont.drawText(graphics, "Max:" + maximum, 200, 272, 1, 2);

		if (menuMode == 1 || menuMode == 3)
		{
			drawButton(graphics, 50, 130, 140, 40, 10);

			if (menuMode == 1)
			{
				drawButton(graphics, 133, 137, 50, 13, 4);
				BitmapFont.drawText(graphics, "Buy In", 59, 139, 1, 0);
				BitmapFont.drawText(graphics, "  $", 110, 139, 1, 0);
				BitmapFont.drawText(graphics, "  $", 110, 153, 1, 0);
				BitmapFont.drawText(graphics, "" + currentBet, 182, 139, 1, 2);
				BitmapFont.drawText(graphics, "BankRoll", 59, 153, 1, 0);
				// Offline entry is compared with the saved credit, online with the server's bank
				// roll.
				BitmapFont.drawText(graphics, "" + (menuSelection == 0 ? profile.scores[1] : bankRoll), 182, 153, 1, 2);
			}
			else
			{
				BitmapFont.drawText(graphics, "Please enter in", 120, 139, 1, 1);
				BitmapFont.drawText(graphics, "range of the bets", 120, 153, 1, 1);
			}
		}

		BitmapFont.drawText(graphics, "Buy In", 5, 305, 1, 0);
		BitmapFont.drawText(graphics, "Back", 235, 305, 1, 2);
	}

	/**
	 * Screen 50 shows the offline score and credit; 51 shows the three online ranks, any above 100
	 * as "Not in 100 Rank".
	 */
	private void drawHighScore()
	{
		graphics.drawImage(darkLogo, 120, 0, Graphics.TOP | Graphics.HCENTER);
		BitmapFont.drawText(graphics, "High Score", 120, 25, 3, 1);

		if (screenState == 50)
		{
			BitmapFont.drawText(graphics, "Standalone Score:", 32, 70, 1, 0);
			BitmapFont.drawText(graphics, String.valueOf(profile.scores[0]), 210, 95, 2, 2);
			BitmapFont.drawText(graphics, "Credit Left:", 34, 105, 1, 0);
			BitmapFont.drawText(graphics, String.valueOf(profile.scores[1]), 210, 120, 2, 2);
		}
		else
		{
			BitmapFont.drawText(graphics, "Daily Rank:", 12, 75, 1, 0);
			BitmapFont.drawText(graphics, rankings[0] > 100 ? "Not in 100 Rank" : "" + rankings[0], 17, 90, 2, 0);
			BitmapFont.drawText(graphics, "Weekly Rank:", 12, 110, 1, 0);
			BitmapFont.drawText(graphics, rankings[1] > 100 ? "Not in 100 Rank" : "" + rankings[1], 17, 125, 2, 0);
			BitmapFont.drawText(graphics, "Monthly Rank:", 12, 145, 1, 0);
			BitmapFont.drawText(graphics, rankings[2] > 100 ? "Not in 100 Rank" : "" + rankings[2], 17, 160, 2, 0);
		}

		if (screenState == 50)
		{
			BitmapFont.drawText(graphics, "Reset Credit", 5, 305, 1, 0);
		}

		BitmapFont.drawText(graphics, "Back", 235, 305, 1, 2);
	}

	/**
	 * Shows the four seats of the current page in a 2x2 grid; a seat whose avatar is -99 is empty
	 * and drawn as a crossed box, the cursor's seat gets a yellow frame, and an arrow points to
	 * the other page.
	 */
	private void drawUserSelect()
	{
		graphics.drawImage(darkLogo, 120, 0, Graphics.TOP | Graphics.HCENTER);
		BitmapFont.drawText(graphics, "SELECT USER", 120, 10, 3, 1);

		for (int slot = 0; slot < 4; slot++)
		{
			graphics.setColor(255, 255, 255);
			int x;

			if (slot % 2 == 0)
			{
				x = 65;
			}
			else
			{
				x = 125;
			}

			int y;

			if (slot < 2)
			{
				y = 50;
			}
			else
			{
				y = 125;
			}

			if (seatAvatars[avatarPage + slot] != -99)
			{
				graphics.drawImage(avatarImages[seatAvatars[avatarPage + slot]], x, y, Graphics.TOP | Graphics.LEFT);
				BitmapFont.drawText(graphics, seatNames[avatarPage + slot], x, y + 62, 1, 0);
			}
			else
			{
				graphics.drawLine(x, y, x + 50, y + 60);
				graphics.drawLine(x + 50, y, x, y + 60);
				graphics.drawRect(x, y, 50, 60);
				BitmapFont.drawText(graphics, "No Player", x, y + 62, 1, 0);
			}

			graphics.setColor(255, 255, 0);

			if (seatCursor == avatarPage + slot)
			{
				graphics.drawRect(x, y, 50, 60);
			}
		}

		if (avatarPage == 0)
		{
			graphics.drawImage(arrowImages[1], 120, 310, Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			graphics.drawImage(arrowImages[0], 120, 35, Graphics.TOP | Graphics.HCENTER);
		}

		BitmapFont.drawText(graphics, "Select", 5, 305, 1, 0);
		BitmapFont.drawText(graphics, "Back", 235, 305, 1, 2);
	}

	private static void drawAboutOrHelp()
	{
		graphics.drawImage(darkLogo, 120, 0, Graphics.TOP | Graphics.HCENTER);

		if (screenState == 42)
		{
			BitmapFont.drawText(graphics, "About", 120, 30, 3, 1);
		}

		int end = -scrollY / 15 + 18;

		if (screenState == 41)
		{
			if (end > helpLines.length)
			{
				end = helpLines.length;
			}
		}
		else if (end > aboutLines.length)
		{
			end = aboutLines.length;
		}

		for (int line = -scrollY / 15; line < end; line++)
		{
			if (screenState == 41 ? (line == 0 || line == 1 || line == 73) && 41 == screenState
					: line != 0 && aboutLines[line - 1].equals("") && screenState == 42)
			{
				BitmapFont.drawText(graphics, screenState == 41 ? helpLines[line] : aboutLines[line], 120,
						(screenState == 41 ? 22 : 50) + 15 * line + scrollY - 1, 2, 1);
			}
			else
			{
				BitmapFont.drawText(graphics, screenState == 41 ? helpLines[line] : aboutLines[line],
						screenState == 41 ? 9 : 120, (screenState == 41 ? 20 : 52) + 15 * line + scrollY, 1,
						screenState == 41 ? 0 : 1);
			}
		}

		if (scrollY < 0)
		{
			graphics.drawImage(arrowImages[0], 125, 305, Graphics.TOP | Graphics.LEFT);
		}

		// The down arrow stays while more lines lie below the screen.
		if (17 - scrollY / 15 < (screenState == 41 ? helpLines.length : aboutLines.length) - 1)
		{
			graphics.drawImage(arrowImages[1], 110, 305, Graphics.TOP | Graphics.LEFT);
		}

		BitmapFont.drawText(graphics, "Back", 235, 305, 1, 2);
	}

	/**
	 * Screen 11 blinks "Press Any Key" (frameTick % 10 below 5); screen 12 lists the items for
	 * gameStage and highlights menuSelection on three paints out of four as animTick cycles 0 to
	 * 3.
	 */
	private void drawMainMenu()
	{
		if (screenState == 11)
		{
			graphics.drawImage(mainLogo, 120, 0, Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			graphics.drawImage(darkLogo, 120, 0, Graphics.TOP | Graphics.HCENTER);
		}

		graphics.drawImage(titleImage, 120, 10, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(publisherLogo, 120, 306, Graphics.TOP | Graphics.HCENTER);

		if (screenState == 11)
		{
			if (frameTick % 10 < 5)
			{
				BitmapFont.drawText(graphics, "Press Any Key", 120, 280, 2, 1);
			}
		}
		else
		{
			String[] items = menuItems;

			if (gameStage == 1)
			{
				items = new String[]{ "Continue", "New Game", "Back" };
			}
			else if (gameStage == 2)
			{
				items = new String[]{ "Find(Table)", "Find(Buddies)", "Change Info", "Ranking", "Back" };
			}

			graphics.setColor(252, 252, 252);

			if (animTick >= 1)
			{
				graphics.fillRect(120 - BitmapFont.measureWidth(items[menuSelection], 2) / 2 - 5, 119 + menuSelection * 20,
						BitmapFont.measureWidth(items[menuSelection], 2) + 10, 15);
			}

			animTick++;

			if (animTick > 3)
			{
				animTick = 0;
			}

			for (int item = 0; item < items.length; item++)
			{
				BitmapFont.drawText(graphics, items[item], 120, 120 + item * 20, 2, 1);
			}
		}
	}

	/**
	 * Exit splash; stops all sounds while shown, and the timer closes the application once its
	 * zoom completes.
	 */
	private void drawSplash()
	{
		graphics.drawImage(darkLogo, 120, 0, Graphics.TOP | Graphics.HCENTER);
		stopSounds();
		graphics.drawImage(titleImage, 120, 100, Graphics.TOP | Graphics.HCENTER);
		BitmapFont.drawText(graphics, "Powered by", 120, 200, 2, 1);
		BitmapFont.drawText(graphics, "Sample Studio", 120, 220, 1, 1);
		BitmapFont.drawText(graphics, "www.sample.example", 120, 235, 1, 1);
	}

	/**
	 * Menu keys: FIRE, 5 or -6 select; LEFT, 4, UP or 2 move up; RIGHT, 6, DOWN or 8 move down; -7
	 * leaves a submenu. Any key on the title screen opens the menu.
	 */
	private void handleMenuKey(int keyCode)
	{
		int action = 0;

		try
		{
			action = getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}

		if (screenState == 11)
		{
			changeScreen(12);
			return;
		}

		if (action != FIRE && keyCode != KEY_NUM5 && keyCode != -6)
		{
			if (action != LEFT && keyCode != KEY_NUM4 && action != UP && keyCode != KEY_NUM2)
			{
				if (action != RIGHT && keyCode != KEY_NUM6 && action != DOWN && keyCode != KEY_NUM8)
				{
					// Back from the online submenu logs out through request 102; from the continue
					// submenu it just returns.
					if (gameStage != 0 && keyCode == -7)
					{
						if (gameStage != 1)
						{
							changeScreen(102);
						}

						menuSelection = 0;
						menuMode = 0;
						stakeLevel = 0;
						gameStage = 0;
					}
				}
				else if (gameStage == 0)
				{
					menuSelection++;

					if (menuSelection > menuItems.length - 1)
					{
						menuSelection = 0;
					}
				}
				else if (++menuSelection > (gameStage == 1 ? 2 : 4))
				{
					// Submenus wrap over 3 items (gameStage 1) or 5 (gameStage 2).
					menuSelection = 0;
				}
			}
			else if (gameStage == 0)
			{
				menuSelection--;

				if (menuSelection < 0)
				{
					menuSelection = (byte) (menuItems.length - 1);
				}
			}
			else if (--menuSelection < 0)
			{
				menuSelection = (byte) (gameStage == 1 ? 2 : 4);
			}
		}
		else if (gameStage == 0)
		{
			if (menuSelection == 0)
			{
				// With credit and a saved hero stack, Start Game offers Continue or New Game;
				// otherwise it opens the limit screen, topping an empty credit up to 2000.
				if (profile.scores[1] != 0 && profile.scores[11] != 0)
				{
					gameStage = 1;
				}
				else
				{
					stakeLevel = 0;

					if (profile.scores[1] == 0)
					{
						profile.scores[1] = 2000;
					}

					menuMode = 0;
					changeScreen(80);
				}

				menuSelection = 0;
			}
			else if (menuSelection == 1)
			{
				changeScreen(41);
			}
			else if (menuSelection == 2)
			{
				changeScreen(50);
			}
			else if (menuSelection == 3)
			{
				toggleSound();
			}
			else if (menuSelection == 4)
			{
				changeScreen(42);
			}
			else if (menuSelection == 5)
			{
				changeScreen(95);
			}
			else
			{
				changeScreen(20);
			}
		}
		else if (gameStage == 1)
		{
			if (menuSelection == 0)
			{
				// Continue restores the saved table from profile.
				setupPlayers(1);
				changeScreen(90);
			}
			else if (menuSelection == 1)
			{
				stakeLevel = 0;

				// New Game tops the credit up to 2000 when it is below 50, the smallest buy-in.
				if (profile.scores[1] < 50)
				{
					profile.scores[1] = 2000;
				}

				menuSelection = 0;
				changeScreen(80);
			}
			else
			{
				menuSelection = 0;
				gameStage = 0;
			}
		}
		else if (gameStage == 2)
		{
			if (menuSelection == 0)
			{
				// stakeLevel 1 makes the limit screen show all six tables, and menuSelection 1
				// sends its buy-in down the online path.
				stakeLevel = 1;
				changeScreen(80);
				menuSelection = 1;
			}
			else if (menuSelection == 1)
			{
				changeScreen(1005);
			}
			else if (menuSelection == 2)
			{
				changeScreen(1002);
			}
			else if (menuSelection == 3)
			{
				changeScreen(1008);
			}
			else if (menuSelection == 4)
			{
				changeScreen(102);
				menuSelection = 0;
				menuMode = 0;
				stakeLevel = 0;
				gameStage = 0;
			}
		}

		repaint();
	}

	/**
	 * On the avatar picker, LEFT or RIGHT cycle avatars 0 to 5 and -6 keeps the choice in
	 * savedAvatar for the next profile update. On the seat picker the cursor moves over seats 0 to
	 * 7, two per row: LEFT and RIGHT by 1, UP and DOWN by 2, clamped, with the page following it;
	 * -6 on an occupied seat requests its details.
	 */
	private void handleSeatKey(int keyCode)
	{
		int action = 0;

		try
		{
			action = getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}

		if (screenState == 86)
		{
			if (keyCode == -6)
			{
				savedAvatar = avatarIndex;
				screenState = 60;
			}
			else if (keyCode == -7)
			{
				screenState = 60;
			}
			else if (action != LEFT && keyCode != KEY_NUM4)
			{
				if (action == RIGHT || keyCode == KEY_NUM6)
				{
					avatarIndex++;

					if (avatarIndex > 5)
					{
						avatarIndex = 0;
					}
				}
			}
			else
			{
				avatarIndex--;

				if (avatarIndex < 0)
				{
					avatarIndex = 5;
				}
			}
		}
		else if (screenState == 93)
		{
			if (keyCode == -6)
			{
				if (seatAvatars[seatCursor] != -99)
				{
					changeScreen(1009);
				}
			}
			else if (keyCode == -7)
			{
				screenState = 91;
			}
			else if (action != LEFT && keyCode != KEY_NUM4)
			{
				if (action != RIGHT && keyCode != KEY_NUM6)
				{
					if (action != UP && keyCode != KEY_NUM2)
					{
						if ((action == DOWN || keyCode == KEY_NUM8) && seatCursor + 2 <= 7)
						{
							seatCursor += 2;
						}
					}
					else if (seatCursor - 2 >= 0)
					{
						seatCursor -= 2;
					}
				}
				else if (seatCursor + 1 <= 7)
				{
					seatCursor++;
				}
			}
			else if (seatCursor - 1 >= 0)
			{
				seatCursor--;
			}

			if (seatCursor > 3)
			{
				avatarPage = 4;
			}
			else
			{
				avatarPage = 0;
			}
		}

		repaint();
	}

	private void handleAboutScroll(int keyCode)
	{
		if (keyCode == -7)
		{
			changeScreen(12);
			return;
		}

		int action = 0;

		try
		{
			action = getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}

		if (action != DOWN && keyCode != KEY_NUM8)
		{
			if ((action == UP || keyCode == KEY_NUM2) && scrollY < 0)
			{
				scrollY += 270;
			}
		}
		else if (18 - scrollY / 15 < (screenState == 41 ? helpLines.length : aboutLines.length))
		{
			scrollY -= 270;
		}

		repaint();
		serviceRepaints();
	}

	/**
	 * Screen 80 keys in three modes: choosing a table (arrows move over columns gameStage % 3 and,
	 * online only, the second row), typing a buy-in of up to six digits, and dismissing the range
	 * error with any key.
	 */
	private void handleLimitKey(int keyCode)
	{
		int action = 0;

		try
		{
			action = getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}

		if (menuMode == 0)
		{
			if (action != FIRE && keyCode != KEY_NUM5 && keyCode != -6)
			{
				// Back returns to the main menu offline (menuSelection 0) or to the online
				// submenu.
				if (keyCode == -7)
				{
					if (menuSelection == 0)
					{
						gameStage = 0;
					}
					else
					{
						gameStage = 2;
					}

					menuSelection = 0;
					changeScreen(12);
				}
				else if (action != UP && keyCode != KEY_NUM2)
				{
					if (action != DOWN && keyCode != KEY_NUM8)
					{
						if (action != LEFT && keyCode != KEY_NUM4)
						{
							if ((action == RIGHT || keyCode == KEY_NUM6) && gameStage % 3 != 2)
							{
								gameStage++;
							}
						}
						else if (gameStage % 3 != 0)
						{
							gameStage--;
						}
					}
					else if (stakeLevel == 1 && gameStage < 3)
					{
						gameStage += 3;
					}
				}
				else if (gameStage > 2)
				{
					gameStage -= 3;
				}
			}
			else
			{
				menuMode = 1;
			}
		}
		else if (menuMode == 1)
		{
			if (keyCode == -6)
			{
				if (menuSelection == 0)
				{
					byte limit;

					// An offline buy-in must fit the table's range (50..250, 100..2000,
					// 2000..100000) and the saved credit; a valid one starts the offline table,
					// anything else shows the range error.
					if ((limit = (byte) (gameStage + 1)) == 1 && currentBet >= 50 && currentBet <= 250
							&& currentBet <= profile.scores[1]
							|| limit == 2 && currentBet >= 100 && currentBet <= 2000 && currentBet <= profile.scores[1]
							|| limit == 3 && currentBet >= 2000 && currentBet <= 100000 && currentBet <= profile.scores[1])
					{
						if (menuSelection == 0)
						{
							setupPlayers(2);
							changeScreen(90);
						}
					}
					else
					{
						menuMode = 0;
						digitCount = 0;
						currentBet = 0;
						menuMode = 3;
					}
				}
				else
				{
					byte limit;

					// An online buy-in is checked against the same ranges for tables 1 and 4, 2
					// and 5, 3 and 6 and against the bank roll; a valid one sets the blinds and
					// requests the first page of tables.
					if ((limit = (byte) (gameStage + 1)) != 1 && limit != 4 || currentBet < 50 || currentBet > 250
							|| currentBet > (menuSelection == 0 ? profile.scores[1] : bankRoll))
					{
						if (limit != 2 && limit != 5 || currentBet < 100 || currentBet > 2000
								|| currentBet > (menuSelection == 0 ? profile.scores[1] : bankRoll))
						{
							if (limit != 3 && limit != 6 || currentBet < 2000 || currentBet > 100000
									|| currentBet > (menuSelection == 0 ? profile.scores[1] : bankRoll))
							{
								menuMode = 0;
								digitCount = 0;
								currentBet = 0;
								menuMode = 3;
							}
							else
							{
								smallBet = 100;
								minBet = 50;
								pageOffset = 0;
								changeScreen(1007);
							}
						}
						else
						{
							smallBet = 12;
							minBet = 6;
							pageOffset = 0;
							changeScreen(1007);
						}
					}
					else
					{
						smallBet = 4;
						minBet = 2;
						pageOffset = 0;
						changeScreen(1007);
					}
				}
			}
			else if (keyCode == -7)
			{
				menuMode = 0;
				digitCount = 0;
				currentBet = 0;
			}
			else if ((keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5
					|| keyCode == KEY_NUM6 || keyCode == KEY_NUM7 || keyCode == KEY_NUM8 || keyCode == KEY_NUM9 || keyCode == KEY_NUM0)
					&& digitCount <= 5)
			{
				// Digits append: keys 2, 5, 0 give 250. Zeros typed first keep digitCount at 0, so
				// only significant digits count towards the six allowed.
				currentBet = currentBet * 10 + digitValue(keyCode);
				digitCount++;

				if (currentBet == 0)
				{
					digitCount = 0;
				}
			}
		}
		else
		{
			menuMode = 0;
		}

		repaint();
	}

	/**
	 * On the table list, FIRE, 5 or -6 joins the highlighted table; on the buddy list they delete
	 * the highlighted buddy. UP and DOWN wrap within the rows, RIGHT and LEFT page the table list
	 * by 10, and -7 goes back.
	 */
	private void handleTableKey(int keyCode)
	{
		int action = 0;

		try
		{
			action = getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}

		if (keyCode != KEY_NUM5 && action != FIRE && keyCode != -6)
		{
			if (keyCode != KEY_NUM6 && action != RIGHT)
			{
				if (keyCode != KEY_NUM4 && action != LEFT)
				{
					if (keyCode != KEY_NUM2 && action != UP)
					{
						if (keyCode != KEY_NUM8 && action != DOWN)
						{
							if (keyCode == -7)
							{
								if (screenState == 81)
								{
									menuMode = 0;
									betInputMode = 0;
									digitCount = 0;
									currentBet = 0;
									menuSelection = 1;
									stakeLevel = 1;
									changeScreen(80);
								}
								else
								{
									changeScreen(12);
									gameStage = 2;
								}
							}
						}
						else if (tableCount <= 0)
						{
							selectedRow = 0;
						}
						else
						{
							selectedRow++;

							if (selectedRow >= tableCount)
							{
								selectedRow = 0;
							}
						}
					}
					else if (tableCount <= 0)
					{
						selectedRow = 0;
					}
					else
					{
						selectedRow--;

						if (selectedRow < 0)
						{
							selectedRow = tableCount - 1;
						}
					}
				}
				else if (pageOffset != 0 && screenState == 81)
				{
					selectedRow = 0;

					if (pageOffset != 0)
					{
						pageOffset -= 10;

						if (pageOffset < 0)
						{
							pageOffset = 0;
						}

						changeScreen(1007);
					}
				}
			}
			else if (pageOffset + tableCount >= 10 && screenState == 81)
			{
				// The next page is requested only when the current page came back full with 10
				// rows.
				selectedRow = 0;

				if (tableCount == 10)
				{
					pageOffset += 10;
					changeScreen(1007);
				}
			}
		}
		else if (screenState != 81)
		{
			if (tableCount > 0)
			{
				selectedBuddy = selectedRow;
				changeScreen(1006);
			}
		}
		else if (tableCount > 0)
		{
			changeScreen(2001);
		}

		repaint();
		serviceRepaints();
	}

	/**
	 * Clears table and menu state and logs out through request 102, which ends on the menu.
	 */
	private void leaveTable()
	{
		menuSelection = 0;
		menuMode = 0;
		stakeLevel = 0;
		gameStage = 0;
		usedTime = 0;
		showTimer = false;
		sitOutFlag = false;
		isObserver = false;
		changeScreen(102);
		paused = false;
		resumeMenu = false;
	}

	/**
	 * Table keys. In play, 1 to 3 pick the numbered action or start a hand, -6 opens the pause
	 * menu, and digits with -6 and -7 drive amount entry. Offline a choice goes straight to
	 * performAction; online it is only sent as request 2003, and local state changes through event
	 * 2003 in sendRequest. After game over any key saves and returns to the menu.
	 */
	private void handleGameKey(int keyCode)
	{
		int action = 0;

		try
		{
			action = getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}

		if (!gameOver)
		{
			// Online key 1 before sitting in sends request 2002 once; a failed reply restores the
			// "1.Sit In" menu and clears buyInSent.
			if (screenState == 91 && keyCode == KEY_NUM1 && !sitOutFlag && !buyInSent && chips[heroSeat] >= minBet)
			{
				actionMenuCount = 0;

				if (screenState == 91)
				{
					connection.submit("q=2002|" + sessionPrefix + sessionToken + "|");
					buyInSent = true;
					sendRequest(2002);
				}
			}

			if (!paused && !resumeMenu)
			{
				// Offline, keys act only after the timer opens the round and no pause is pending;
				// online they are always read.
				if (roundOpen && pauseTicks == 0 || screenState == 91)
				{
					// Any key dismisses the range error.
					if (betInputMode == 2)
					{
						betInputMode = 0;
						return;
					}

					if (betInputMode == 0)
					{
						// With the result shown, the next key resets an online table, or offline
						// starts the next hand unless the hero or every bot is out of chips.
						if (handFinished && !showingDecision)
						{
							if (canAct || screenState == 90)
							{
								if (screenState == 91)
								{
									resetTable();
									return;
								}

								if (chips[heroSeat] < minBet)
								{
									gameOver = true;
									return;
								}

								if (screenState == 90)
								{
									int funded = 0;

									for (int seat = 0; seat < 8; seat++)
									{
										if (chips[seat] != 0)
										{
											funded++;
										}
									}

									if (funded <= 1)
									{
										gameOver = true;
										return;
									}

									startNewGame();
									return;
								}
							}
						}
						else if (showingDecision)
						{
							// Winners were marked when betting ended; offline this key settles the
							// pot through showdown, online it just resets the table.
							if (screenState == 90)
							{
								showdown();
								showingDecision = false;
								return;
							}

							if (screenState == 91)
							{
								handFinished = false;
								showingDecision = false;
								resetTable();
								return;
							}
						}
						else
						{
							// Pause: offline sets paused, which also halts the timer's game
							// progress; online resumeMenu leaves the table running underneath.
							if (keyCode == -6)
							{
								if (screenState == 90)
								{
									paused = true;
									menuSelection = 0;
								}
								else
								{
									resumeMenu = true;
									menuSelection = 0;
								}

								repaint();
								return;
							}

							// Action keys wait until no menu request is pending.
							if (!gameOver && !requestPending && (canAct && screenState == 91 || screenState == 90))
							{
								if (keyCode == KEY_NUM1)
								{
									// Offline key 1 at the start posts blinds, hands the turn to
									// the seat after the big blind and starts the deal animation.
									if (gameStage == 1)
									{
										gameStage = 3;

										if (screenState == 90)
										{
											bettingRound = 1;
											postBlinds();
											blindsPosted = true;
											advanceSeat();
											beginDealing();
											pauseTicks = 6;
											actionMenuCount = 0;
											handInPlay = true;
											return;
										}

										// Online, after sitting in, key 1 clears local hand state;
										// the hand starts when event 2004 arrives.
										if (buyInSent)
										{
											gameOver = false;
											pauseTicks = 0;
											handResult = 0;
											actionMenuCount = 0;
											betInputMode = 0;
											digitCount = 0;
											frameTick = 0;
											gameStage = 0;
											currentBet = 0;
											bettingRound = 1;
											gameStage = 1;
											paused = false;
											showingDecision = false;
											handFinished = false;
											blindsPosted = false;
											roundOpen = true;

											for (int seat = 0; seat < 8; seat++)
											{
												seatMarks[seat] = -1;
											}

											bettingRound = 1;
											return;
										}
									}
									else if (gameStage == 3 && actingSeat == heroSeat && pauseTicks == 0)
									{
										// Key 1 takes the first listed option: check when it is 4;
										// with three options it is raise, sent at once at
										// fixed-limit stakes 1 and 4 and opening amount entry
										// otherwise; else call.
										if (actionOptions[0] == 4)
										{
											actionMenuCount = 0;

											// countdown != 0 keeps a key from sending after the
											// timer has already folded for the hero.
											if (screenState == 91 && !isObserver && countdown != 0 && !actionSent)
											{
												actionSent = true;
												connection.submit("q=2003|" + sessionPrefix + sessionToken + "|4|");
												sendRequest(2003);
											}

											if (screenState == 90 || screenState == 91 && !errorShown)
											{
												countdown = -1;

												if (screenState == 90)
												{
													performAction(4);
												}
												else
												{
													turnPending = false;
												}

												actionMenuCount = 0;
											}
										}
										else if (actionMenuCount == 3)
										{
											actionMenuCount = 0;

											if (stakeLevel != 1 && stakeLevel != 4)
											{
												digitCount = 0;
												currentBet = 0;
												betInputMode = 1;
											}
											else
											{
												if (screenState == 91 && !isObserver && countdown != 0 && !actionSent)
												{
													actionSent = true;
													connection.submit("q=2003|" + sessionPrefix + sessionToken + "|1|");
													sendRequest(2003);
												}

												if (screenState == 90 || screenState == 91 && !errorShown)
												{
													countdown = -1;

													if (screenState == 90)
													{
														performAction(1);
													}
													else
													{
														turnPending = false;
													}

													actionMenuCount = 0;
												}
											}
										}
										else
										{
											actionMenuCount = 0;

											if (screenState == 91 && !isObserver && countdown != 0 && !actionSent)
											{
												actionSent = true;
												connection.submit("q=2003|" + sessionPrefix + sessionToken + "|0|");
												sendRequest(2003);
											}

											if (screenState == 90 || screenState == 91 && !errorShown)
											{
												countdown = -1;

												if (screenState == 90)
												{
													performAction(0);
												}
												else
												{
													turnPending = false;
												}

												actionMenuCount = 0;
											}
										}

										playSound(3);
										return;
									}
								}
								else if (keyCode == KEY_NUM2)
								{
									// Key 2 takes the second option: fold when only two are
									// listed; bet after check, which at stakes other than 1 and 4
									// opens amount entry; otherwise call behind the raise option.
									if (gameStage == 3 && actingSeat == heroSeat && pauseTicks == 0)
									{
										if (actionMenuCount == 2)
										{
											actionMenuCount = 0;

											if (screenState == 91 && !isObserver && countdown != 0 && !actionSent)
											{
												actionSent = true;
												connection.submit("q=2003|" + sessionPrefix + sessionToken + "|3|");
												sendRequest(2003);
											}

											if (screenState == 90 || screenState == 91 && !errorShown)
											{
												countdown = -1;

												if (screenState == 90)
												{
													performAction(3);
												}
												else
												{
													turnPending = false;
												}

												actionMenuCount = 0;
											}
										}
										else if (actionOptions[0] == 4)
										{
											if (stakeLevel != 1 && stakeLevel != 4)
											{
												digitCount = 0;
												currentBet = 0;
												betInputMode = 3;
											}
											else
											{
												actionMenuCount = 0;

												if (screenState == 91 && !isObserver && countdown != 0 && !actionSent)
												{
													actionSent = true;
													connection.submit("q=2003|" + sessionPrefix + sessionToken + "|2|");
													sendRequest(2003);
												}

												if (screenState == 90 || screenState == 91 && !errorShown)
												{
													countdown = -1;

													if (screenState == 90)
													{
														performAction(2);
													}
													else
													{
														turnPending = false;
													}

													actionMenuCount = 0;
												}
											}
										}
										else
										{
											actionMenuCount = 0;

											if (screenState == 91 && !isObserver && countdown != 0 && !actionSent)
											{
												actionSent = true;
												connection.submit("q=2003|" + sessionPrefix + sessionToken + "|0|");
												sendRequest(2003);
											}

											if (screenState == 90 || screenState == 91 && !errorShown)
											{
												countdown = -1;

												if (screenState == 90)
												{
													performAction(0);
												}
												else
												{
													turnPending = false;
												}

												actionMenuCount = 0;
											}
										}

										playSound(3);
										return;
									}
								}
								else if (keyCode == KEY_NUM3)
								{
									// Key 3 is fold, the third of three options.
									if (gameStage == 3 && actingSeat == heroSeat && pauseTicks == 0 && actionMenuCount == 3)
									{
										actionMenuCount = 0;

										if (screenState == 91 && !isObserver && countdown != 0 && !actionSent)
										{
											actionSent = true;
											connection.submit("q=2003|" + sessionPrefix + sessionToken + "|3|");
											sendRequest(2003);
										}

										if (screenState == 90 || screenState == 91 && !errorShown)
										{
											countdown = -1;

											if (screenState == 90)
											{
												performAction(3);
											}
											else
											{
												turnPending = false;
											}

											actionMenuCount = 0;
										}
									}

									playSound(3);
									return;
								}
							}
						}
					}
					else
					{
						if (betInputMode != 1 && betInputMode != 3)
						{
							betInputMode = 0;
							return;
						}

						// -6 confirms the typed amount after checking it; an amount out of range
						// is cleared and the range error (mode 2) shows.
						if (keyCode == -6 && !requestPending)
						{
							// betInputMode 1 is a raise on top of the call, 3 is an opening bet
							if (betInputMode == 1)
							{
								// Not pot limit: the stack must cover raise plus call, and the
								// raise must be at least minBet before the flop or smallBet later.
								// Example: owing 4 (toCall 6, roundBets 2), a raise of 12 needs 16
								// chips.
								if (stakeLevel != 2 && stakeLevel != 5)
								{
									if (chips[actingSeat] >= currentBet + (toCall - roundBets[actingSeat])
											&& currentBet >= (bettingRound < 2 ? minBet : smallBet))
									{
										betInputMode = 0;
										actionMenuCount = 0;

										if (screenState == 91 && !isObserver && countdown != 0 && !actionSent)
										{
											actionSent = true;
											// Raises are sent as positive amounts and bets, below,
											// as negative ones, matching applyAction's codes.
											connection.submit("q=2003|" + sessionPrefix + sessionToken + "|" + currentBet + "|");
											sendRequest(2003);
										}

										if (screenState == 90 || screenState == 91 && !errorShown)
										{
											countdown = -1;

											if (screenState == 90)
											{
												performAction(currentBet);
											}
											else
											{
												turnPending = false;
											}

											betInputMode = 0;
											actionMenuCount = 0;
										}

										playSound(3);
										return;
									}

									betInputMode = 2;
									digitCount = 0;
									currentBet = 0;
									return;
								}

								// Pot limit (stakes 2 and 5) also caps the raise at the pot plus
								// what the seat owes.
								if (chips[actingSeat] >= currentBet + (toCall - roundBets[actingSeat])
										&& currentBet <= pot + (toCall - roundBets[actingSeat])
										&& currentBet >= (bettingRound < 2 ? minBet : smallBet))
								{
									betInputMode = 0;
									actionMenuCount = 0;

									if (screenState == 91 && !isObserver && countdown != 0 && !actionSent)
									{
										actionSent = true;
										connection.submit("q=2003|" + sessionPrefix + sessionToken + "|" + currentBet + "|");
										sendRequest(2003);
									}

									if (screenState == 90 || screenState == 91 && !errorShown)
									{
										countdown = -1;

										if (screenState == 90)
										{
											performAction(currentBet);
										}
										else
										{
											turnPending = false;
										}

										betInputMode = 0;
										actionMenuCount = 0;
									}

									playSound(3);
									return;
								}

								digitCount = 0;
								currentBet = 0;
								betInputMode = 2;
								return;
							}

							if (stakeLevel != 2 && stakeLevel != 5)
							{
								if (chips[actingSeat] >= currentBet && currentBet >= (bettingRound < 2 ? minBet : smallBet))
								{
									betInputMode = 0;
									actionMenuCount = 0;

									if (screenState == 91 && !isObserver && countdown != 0 && !actionSent)
									{
										actionSent = true;
										connection.submit("q=2003|" + sessionPrefix + sessionToken + "|" + -currentBet + "|");
										sendRequest(2003);
									}

									if (screenState == 90 || screenState == 91 && !errorShown)
									{
										countdown = -1;

										if (screenState == 90)
										{
											performAction(-currentBet);
										}
										else
										{
											turnPending = false;
										}

										betInputMode = 0;
										actionMenuCount = 0;
									}

									playSound(3);
									return;
								}

								betInputMode = 2;
								digitCount = 0;
								currentBet = 0;
								return;
							}

							// Pot-limit bets are also capped at the pot.
							if (chips[actingSeat] >= currentBet && currentBet <= pot
									&& currentBet >= (bettingRound < 2 ? minBet : smallBet))
							{
								betInputMode = 0;
								actionMenuCount = 0;

								if (screenState == 91 && !isObserver && countdown != 0 && !actionSent)
								{
									actionSent = true;
									connection.submit("q=2003|" + sessionPrefix + sessionToken + "|" + -currentBet + "|");
									sendRequest(2003);
								}

								if (screenState == 90 || screenState == 91 && !errorShown)
								{
									countdown = -1;

									if (screenState == 90)
									{
										performAction(-currentBet);
									}
									else
									{
										turnPending = false;
									}

									betInputMode = 0;
									actionMenuCount = 0;
								}

								playSound(3);
								return;
							}

							digitCount = 0;
							currentBet = 0;
							betInputMode = 2;
							return;
						}

						// -7 clears the amount and closes entry.
						if (keyCode == -7 && !requestPending)
						{
							betInputMode = 0;
							digitCount = 0;
							currentBet = 0;
							return;
						}

						if ((keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5
								|| keyCode == KEY_NUM6 || keyCode == KEY_NUM7 || keyCode == KEY_NUM8 || keyCode == KEY_NUM9 || keyCode == KEY_NUM0)
								&& digitCount <= 5)
						{
							currentBet = currentBet * 10 + digitValue(keyCode);
							digitCount++;

							if (currentBet == 0)
							{
								digitCount = 0;
							}

							// Typed amounts are clamped to what the hero can afford: with 100
							// chips and 10 owed, a raise typed as 150 becomes 90.
							if (stakeLevel != 2 && stakeLevel != 5)
							{
								if (betInputMode == 1)
								{
									if (currentBet >= (bettingRound < 2 ? minBet : smallBet)
											&& currentBet + (toCall - roundBets[heroSeat]) > chips[heroSeat])
									{
										currentBet = chips[heroSeat] - (toCall - roundBets[heroSeat]);
									}
								}
								else if (currentBet >= (bettingRound < 2 ? minBet : smallBet) && currentBet > chips[heroSeat])
								{
									currentBet = chips[heroSeat];
								}
							}
							else if (betInputMode == 1)
							{
								// Pot limit clamps a raise above the pot plus what is owed to the
								// pot, then to the stack.
								if (currentBet > pot + (toCall - roundBets[heroSeat]))
								{
									currentBet = pot;

									if (chips[heroSeat] < currentBet + (toCall - roundBets[heroSeat]))
									{
										currentBet = chips[actingSeat] - (toCall - roundBets[heroSeat]);
									}

									if (currentBet > chips[heroSeat])
									{
										currentBet = chips[heroSeat];
									}
								}
							}
							else if (currentBet > pot - (toCall - roundBets[actingSeat]))
							{
								// A pot-limit bet is clamped to the pot less what is owed.
								currentBet = pot - (toCall - roundBets[actingSeat]);
							}
						}
					}
				}
			}
			else
			{
				// Pause menu: -7 resumes, UP and DOWN wrap over 3 items offline or 5 online, and
				// select runs the item.
				if (keyCode == -7)
				{
					if (screenState == 90)
					{
						paused = false;
						return;
					}

					paused = false;
					resumeMenu = false;
					repaint();
					return;
				}

				if (action == UP || keyCode == KEY_NUM2)
				{
					if (--menuSelection < 0)
					{
						if (screenState == 90)
						{
							menuSelection = 2;
						}
						else
						{
							menuSelection = 4;
						}
					}

					repaint();
					return;
				}

				if (action == DOWN || keyCode == KEY_NUM8)
				{
					int last;

					if (screenState == 90)
					{
						last = 2;
					}
					else
					{
						last = 4;
					}

					if (++menuSelection > last)
					{
						menuSelection = 0;
					}

					repaint();
					return;
				}

				if (keyCode == KEY_NUM5 || action == FIRE || keyCode == -6)
				{
					if (menuSelection == 0)
					{
						if (screenState == 90)
						{
							// leaving mid-hand hands the pot to a random remaining opponent
							int seat;

							do
							{
								seat = Math.abs(random.nextInt() % 8);
							}
							while (!inHand[seat] || seat == heroSeat);

							chips[seat] += pot;
							profile.saveScore(chips[heroSeat], chips, dealerSeat, stakeLevel);
							menuSelection = 0;
							menuMode = 0;
							stakeLevel = 0;
							gameStage = 0;
							changeScreen(12);
							return;
						}

						leaveTable();
						return;
					}

					// Sound is item 1 offline and item 3 online.
					if (screenState == 90 ? menuSelection == 1 : menuSelection == 3)
					{
						toggleSound();
						return;
					}

					// Online item 1 opens the seat picker for user details.
					if (menuSelection == 1)
					{
						changeScreen(93);
						return;
					}

					// Online item 2 shows the message box.
					if (menuSelection == 2 && screenState == 91)
					{
						midlet.messageState = 0;
						screenState = 92;
						repaint();
						return;
					}

					// Exit: offline saves the table first; screen 20 closes the application once
					// its zoom ends.
					if (screenState != 91)
					{
						profile.saveScore(chips[heroSeat], chips, dealerSeat, stakeLevel);
					}

					changeScreen(20);
				}
			}
		}
		else
		{
			// Game over: any key saves the final stack and returns to the menu.
			if (chips[heroSeat] == 0)
			{
				profile.saveScore(0, chips, 0, 0);
			}
			else
			{
				profile.saveScore(chips[0], chips, 0, 0);
			}

			menuSelection = 0;
			menuMode = 0;
			stakeLevel = 0;
			gameStage = 0;
			changeScreen(12);
		}
	}

	/**
	 * Starts the deal animation at step 16 with the card at the deck; roundOpen stays false until
	 * the timer builds the hero's menu.
	 */
	private void beginDealing()
	{
		roundOpen = false;
		dealOffsetX = 0;
		dealOffsetY = 0;
		dealStep = 16;
		dealPhase = 1;
	}

	/**
	 * Decodes UTF-8 text and cuts it into 30-character lines, the last ending in a newline: 65
	 * characters give 30, 30 and 5 plus a newline, and an empty string gives no lines.
	 */
	private Vector wrapText(String text)
	{
		Vector lines = new Vector();
		String decoded = decodeUtf8(text);
		Vector chunks = new Vector();
		int length = decoded.length();

		for (int start = 0; start < length; start += 30)
		{
			if (start + 30 < length)
			{
				chunks.addElement(decoded.substring(start, start + 30));
			}
			else
			{
				chunks.addElement(decoded.substring(start, length) + "\n");
			}
		}

		int size = chunks.size();

		for (int index = 0; index < size; index++)
		{
			lines.addElement(chunks.elementAt(index).toString());
		}

		return lines;
	}

	/**
	 * Prepares free text for a '|'-separated query: tab, newline and carriage return become
	 * backslash sequences, '|' becomes 'l' and ';' becomes ':'. Example: "a|b;c" becomes "alb:c".
	 */
	public static String escapeField(String text)
	{
		int length = text.length();
		String escaped = "";

		for (int index = 0; index < length; index++)
		{
			if (text.charAt(index) == '\t')
			{
				escaped = escaped + "\\t";
			}
			else if (text.charAt(index) == '\n')
			{
				escaped = escaped + "\\n";
			}
			else if (text.charAt(index) == '\r')
			{
				escaped = escaped + "\\r";
			}
			else if (text.charAt(index) == '\\')
			{
				escaped = escaped + "\\";
			}
			else if (text.charAt(index) == '|')
			{
				escaped = escaped + "l";
			}
			else if (text.charAt(index) == ';')
			{
				escaped = escaped + ":";
			}
			else
			{
				escaped = escaped + text.charAt(index);
			}
		}

		return escaped;
	}

	/**
	 * Turns backslash-t, backslash-n, backslash-r and a doubled backslash back into one character;
	 * the loop steps two characters per pass and steps back one when no escape matched. A string
	 * ending in a lone backslash makes charAt read past its end and throw.
	 */
	private static String unescapeField(String text)
	{
		int length = text.length();
		String unescaped = "";

		for (int index = 0; index < length; index++, index++)
		{
			if (text.charAt(index) == '\\' && text.charAt(index + 1) == 't')
			{
				unescaped = unescaped + '\t';
			}
			else if (text.charAt(index) == '\\' && text.charAt(index + 1) == 'n')
			{
				unescaped = unescaped + '\n';
			}
			else if (text.charAt(index) == '\\' && text.charAt(index + 1) == 'r')
			{
				unescaped = unescaped + '\r';
			}
			else if (text.charAt(index) == '\\' && text.charAt(index + 1) == '\\')
			{
				unescaped = unescaped + '\\';
			}
			else
			{
				unescaped = unescaped + text.charAt(index);
				index--;
			}
		}

		return unescaped;
	}

	/**
	 * Decodes UTF-8 held one byte per character: a lead byte below 224 takes one continuation
	 * byte, a higher one two. Example: bytes C3 A9 give (3 << 6) | 41 = 233. The result holds at
	 * most one char per input char.
	 */
	private static String decodeUtf8(String text)
	{
		int length;
		char[] chars = new char[length = text.length()];
		int count = 0;
		byte[] bytes = text.getBytes();

		for (int index = 0; index < length; index++)
		{
			int code;

			if ((code = bytes[index] & 0xff) >= 128)
			{
				if (code < 224)
				{
					index++;
					code = (code & 0x1f) << 6 | bytes[index] & 0x3f;
				}
				else
				{
					index++;
					int high = (code & 0xf) << 12 | (bytes[index] & 0x3f) << 6;
					index++;

					// skip the byte order mark
					if ((code = high | bytes[index] & 0x3f) == 65279)
					{
						continue;
					}
				}
			}

			chars[count++] = (char) code;
		}

		return new String(chars, 0, count);
	}

	/**
	 * Blocks the calling thread until the reply to request arrives, then parses its fields into
	 * canvas state. The reply must echo the request code; code 200 carries table events named in
	 * fields[2], other codes a status in fields[1] followed by data or an error text. Failures set
	 * errorText, errorShown or errorFatal instead of throwing.
	 */
	public final void sendRequest(int request)
	{
		// serverBusy keeps the timer from starting another poll.
		serverBusy = true;

		// Menu requests (not the 200 poll, below 2000) set requestPending so game keys wait; table
		// requests 2000 and up do not.
		if (request != 200 && request <= 1999)
		{
			requestPending = true;
		}

		repaint();
		serviceRepaints();
		errorText = "";
		errorFatal = false;
		int attempts = 0;
		int status = 0;

		// Waits for the connector to finish its earlier work, checking every 2 s.
		while (!connection.finished)
		{
			try
			{
				Thread.sleep(2000L);
			}
			catch (Exception e)
			{
			}

			System.gc();
		}

		while (connection.getStatus(request) <= 0)
		{
			status = connection.getStatus(request);

			// Status -1 is a connector error with a message.
			if (connection.getStatus(request) == -1)
			{
				errorText = connection.getPendingMessage();
				errorFatal = true;
				status = 1;
				break;
			}

			// A poll with no reply yet is dropped at once; errorFatal skips parsing.
			if (request == 200)
			{
				errorFatal = true;
				break;
			}

			try
			{
				Thread.sleep(2000L);
			}
			catch (Exception e)
			{
			}

			// Other requests retry every 2 s and give up after 21 waits, about 42 s.
			if (++attempts > 20)
			{
				errorText = "No response from server.";
				errorFatal = true;
				status = 1;
				break;
			}
		}

		if (!errorFatal)
		{
			try
			{
				String[] fields;

				// fields[0] must echo the request code.
				if (Integer.parseInt((fields = ServerConnector.takeResult(request))[0]) == request)
				{
					if (fields[0].equals("200"))
					{
						// table events pushed by the server
						if (fields[2].equals("2001"))
						{
							// Event 2001, a player sat down: name, chips, avatar and seat in
							// fields 3 to 6; names longer than 6 characters show as "player".
							int seat = Integer.parseInt(fields[6]);
							seatNames[seat] = fields[3];

							if (seatNames[seat].length() > 6)
							{
								seatNames[seat] = "player";
							}

							chips[seat] = Integer.parseInt(fields[4]);
							seatAvatars[seat] = Integer.parseInt(fields[5]);
						}
						else if (fields[2].equals("2002"))
						{
							// Event 2002: the seat in fields[3] joins the hand.
							int seat = Integer.parseInt(fields[3]);
							inHand[seat] = true;
						}
						else if (fields[2].equals("2003"))
						{
							// Event 2003: an action by any seat, applied with applyAction's codes;
							// the hero may then send again.
							Integer.parseInt(fields[3]);
							performAction(Integer.parseInt(fields[4]));
							actionSent = false;
						}
						else if (fields[2].equals("2004"))
						{
							// Event 2004, new hand: the dealer seat and eight in-hand flags. It
							// then fetches the hero's hole cards (2006) up to twice, each try judged
							// on its own. Two identical cards count as a failed fetch.
							actionMenuCount = 0;
							dealerSeat = Short.parseShort(fields[5]);

							for (int seat = 0; seat < 8; seat++)
							{
								if (Integer.parseInt(fields[6 + seat]) == 1)
								{
									inHand[seat] = true;
								}
								else
								{
									inHand[seat] = false;
								}
							}

							int tries = 0;

							do
							{
								tries++;
								errorShown = false;
								connection.submit("q=2006|" + sessionPrefix + sessionToken + "|");
								// This nested call clears serverBusy and requestPending on return,
								// while the outer call is still parsing.
								sendRequest(2006);

								if (holeCards[heroSeat][0] == holeCards[heroSeat][1])
								{
									errorShown = true;
								}
							}
							while (errorShown && tries <= 1);

							// Two failed fetches leave the table and log out.
							if (errorShown)
							{
								leaveTable();
							}
							else
							{
								gameStage = 3;
								postBlinds();
								blindsPosted = true;
								advanceSeat();
								beginDealing();
								pauseTicks = 6;
								dealtHand = true;
							}
						}
						else if (fields[2].equals("2005"))
						{
							// Event 2005, hand result: from field 3, three values per seat
							// (winnings and two hole cards; seat 2 uses 9, 10 and 11), then the
							// hand name in 27, the outcome in 28 (1 handled as a win by folds, 2
							// or 3 as a showdown) and a new session token in 29.
							winnings = new int[8];

							for (int seat = 0; seat < 8; seat++)
							{
								winnings[seat] = Integer.parseInt(fields[3 + seat * 3]);
								holeCards[seat][0] = Short.parseShort(fields[4 + seat * 3]);
								holeCards[seat][1] = Short.parseShort(fields[5 + seat * 3]);
							}

							handName = fields[27];
							short outcome = Short.parseShort(fields[28]);
							sessionToken = fields[29];

							if (outcome == 1)
							{
								handFinished = true;
								awardLastPlayer();
								pauseTicks = 0;
								roundOpen = true;
							}

							if (outcome == 2 || outcome == 3)
							{
								showdown();
								pauseTicks = 0;
								roundOpen = true;

								for (int pass = 0; pass < 8; pass++)
								{
									for (int seat = 0; seat < 8; seat++)
									{
										seatMarks[seat] = -1;

										if (winnings[seat] != 0)
										{
											seatMarks[seat] = -2;
										}
									}
								}

								handFinished = true;
								showingDecision = true;
							}

							// The poll restarts from sequence 1 with the new token.
							secondsIdle = 0;
							connection.shutdown();
							ServerConnector.clearBuffers();
							connection.setSequence(1);
							ServerConnector.resetSequence();
							connection.startRequest("q=200|" + sessionPrefix + sessionToken + "|", 10);
							sitOutFlag = false;
							buyInSent = false;
						}
						else if (fields[2].equals("2006"))
						{
							// Event 2006, board cards: street 0 brings the three flop cards in
							// fields 4 to 6, street 1 or 2 one card stored at index 3 or 4; the
							// next betting round then starts.
							int street = Integer.parseInt(fields[3]);

							if (street == 0)
							{
								for (int card = 0; card < 3; card++)
								{
									communityCards[card] = Short.parseShort(fields[4 + card]);
								}
							}
							else
							{
								communityCards[street + 2] = Short.parseShort(fields[4]);
							}

							pauseTicks = 6;
							advanceRound();
						}
						else if (fields[2].equals("2007"))
						{
							// Event 2007, a seat left; if it was the hero's, the table is left.
							int seat = Integer.parseInt(fields[3]);
							seatNames[seat] = "";
							chips[seat] = 0;
							seatAvatars[seat] = -99;
							inHand[seat] = false;

							if (seat == heroSeat)
							{
								leaveTable();
							}
						}
						else if (fields[2].equals("205"))
						{
							// Event 205, chat: the first empty slot takes it; when none is free,
							// the slots shift down, dropping slot 0, and slot 9 takes it.
							int slot = 0;

							while (slot < 10)
							{
								if (!messageSenders[slot].equals(""))
								{
									// all slots full: drop the oldest message
									if (slot == 9)
									{
										for (int shift = 0; shift < 10; shift++)
										{
											if (shift == 9)
											{
												messageSenders[shift] = fields[3];

												if (messageSenders[slot].length() > 6)
												{
													messageSenders[slot] = "player";
												}

												messageBoxes[shift] = wrapText(unescapeField(fields[4]));
											}
											else
											{
												messageSenders[shift] = messageSenders[shift + 1];
												messageBoxes[shift] = messageBoxes[shift + 1];
											}
										}
									}

									slot++;
								}
								else
								{
									messageSenders[slot] = fields[3];

									if (messageSenders[slot].length() > 6)
									{
										messageSenders[slot] = "player";
									}

									messageBoxes[slot] = wrapText(unescapeField(fields[4]));
									break;
								}
							}

							// Unless the midlet's messageState is 1, the message box is rebuilt
							// and shown at once.
							if (midlet.messageState != 1)
							{
								midlet.messageState = 0;
								showMessageBox();
							}
						}
					}
					else if (fields[1].equals("200"))
					{
						// Replies to other requests, where fields[1] of "200" means success: 101,
						// 102 and 205 carry no data to keep, and 1001 brings the bank roll.
						if (!fields[0].equals("101") && !fields[0].equals("102") && !fields[0].equals("205"))
						{
							if (fields[0].equals("1001"))
							{
								bankRoll = Integer.parseInt(fields[2]);
							}
							else if (!fields[0].equals("1002") && !fields[0].equals("1009"))
							{
								if (!fields[0].equals("1003") && !fields[0].equals("1004") && !fields[0].equals("2003"))
								{
									if (fields[0].equals("1005"))
									{
										// 1005: a count, then name, table and id per buddy.
										tableCount = Integer.parseInt(fields[2]);
										buddyNames = new String[tableCount];
										buddyTables = new int[tableCount];
										buddyIds = new String[tableCount];

										for (int row = 0; row < tableCount; row++)
										{
											buddyNames[row] = fields[3 + row * 3];

											if (buddyNames[row].length() > 6)
											{
												buddyNames[row] = "player";
											}

											buddyTables[row] = Integer.parseInt(fields[4 + row * 3]);
											buddyIds[row] = fields[5 + row * 3];
										}
									}
									else if (fields[0].equals("1006"))
									{
										// 1006: rows after the deleted buddy move up one and the
										// count drops: with 3 rows and row 0 deleted, rows 1 and 2
										// move to 0 and 1.
										for (int row = selectedBuddy; row < tableCount; row++)
										{
											if (row + 1 < tableCount)
											{
												buddyNames[row] = buddyNames[row + 1];

												if (buddyNames[row].length() > 6)
												{
													buddyNames[row] = "player";
												}

												buddyTables[row] = buddyTables[row + 1];
												buddyIds[row] = buddyIds[row + 1];
											}
											else
											{
												buddyNames[row] = "";
												buddyTables[row] = 0;
												tableCount--;
											}
										}

										// Keeps the highlight on an existing row.
										if (selectedRow >= tableCount && tableCount > 0)
										{
											selectedRow = tableCount - 1;
										}
									}
									else if (fields[0].equals("1007"))
									{
										// 1007: a count, then table id and seated players per row;
										// a full page of 10 means more may follow.
										tableCount = Integer.parseInt(fields[2]);
										tableIds = new int[tableCount];
										tableSeats = new int[tableCount];

										if (tableCount == 10)
										{
											lastPage = false;
										}
										else
										{
											lastPage = true;
										}

										for (int row = 0; row < tableCount; row++)
										{
											tableIds[row] = Integer.parseInt(fields[3 + row * 2]);
											tableSeats[row] = Integer.parseInt(fields[4 + row * 2]);
										}
									}
									else if (fields[0].equals("1008"))
									{
										rankings[0] = Integer.parseInt(fields[2]);
										rankings[1] = Integer.parseInt(fields[3]);
										rankings[2] = Integer.parseInt(fields[4]);
									}
									else if (fields[0].equals("2001"))
									{
										// 2001, joined: token, starting sequence, then avatar,
										// name and chips per seat from field 4 (seat 7 uses 25 to
										// 27) and the hero's seat in field 28; the chat slots are
										// cleared.
										sessionToken = fields[2];
										firstSequence = Integer.parseInt(fields[3]);
										connection.setSequence(firstSequence);
										seatAvatars = new int[]{ -99, -99, -99, -99, -99, -99, -99, -99 };

										try
										{
											for (int slot = 0; slot < 10; slot++)
											{
												messageSenders[slot] = "";

												if (!messageBoxes[slot].isEmpty())
												{
													messageBoxes[slot].removeAllElements();
												}
											}
										}
										catch (Exception e)
										{
										}

										seatNames = new String[8];
										chips = new int[8];

										for (int seat = 0; seat < 8; seat++)
										{
											seatAvatars[seat] = Integer.parseInt(fields[4 + seat * 3]);
											seatNames[seat] = fields[5 + seat * 3];

											if (seatNames[seat].length() > 6)
											{
												seatNames[seat] = "player";
											}

											chips[seat] = Integer.parseInt(fields[6 + seat * 3]);
										}

										heroSeat = Short.parseShort(fields[28]);
									}
									else if (fields[0].equals("2002"))
									{
										// 2002 accepted: the sit-in menu disappears until event
										// 2004 deals.
										actionLabels = null;
										actionMenuCount = 0;
										dealtHand = false;
									}
									else if (fields[0].equals("2006"))
									{
										// 2006: the hero's two hole cards.
										holeCards[heroSeat][0] = Short.parseShort(fields[2]);
										holeCards[heroSeat][1] = Short.parseShort(fields[3]);
									}
								}
							}
							else
							{
								// 1002 and 1009: name, avatar, about-me text, bank roll and user
								// level.
								playerName = fields[2];

								if (playerName.length() > 6)
								{
									playerName = "player";
								}

								savedAvatar = avatarIndex = Integer.parseInt(fields[3]);
								aboutMe = decodeUtf8(fields[4]);
								bankRoll = Integer.parseInt(fields[5]);
								userLevel = Integer.parseInt(fields[6]);
							}
						}
					}
					else
					{
						// Rejected: fields[2] is the server's error text; a failed sit-in restores
						// the Sit In menu.
						if (request == 2002)
						{
							buyInSent = false;
							actionMenuCount = 1;
							actionLabels = new String[]{ "1.Sit In" };
						}

						errorText = fields[2];
						errorShown = true;
						repaint();
						serviceRepaints();
					}
				}
				else
				{
					// The reply code did not match the request.
					if (request == 2002)
					{
						buyInSent = false;
						actionMenuCount = 1;
						actionLabels = new String[]{ "1.Sit In" };
					}

					errorShown = true;
					errorText = "Get wrong data.";
					repaint();
					serviceRepaints();
				}
			}
			catch (Exception e)
			{
				// Any parse failure, such as a missing field or a non-number.
				errorShown = true;
				errorText = "Invalid data.";
				repaint();
				serviceRepaints();
			}
		}
		else if (status == 1)
		{
			// Timeout or connector error (status 1): the panel shows with errorText already set.
			if (request == 2002)
			{
				buyInSent = false;
				actionMenuCount = 1;
				actionLabels = new String[]{ "1.Sit In" };
			}

			errorShown = errorFatal;
			repaint();
			serviceRepaints();
		}

		// A failed action or sit-in lets the hero send again.
		if ((errorFatal || errorShown) && (request == 2003 || request == 2002))
		{
			actionSent = false;
		}

		serverBusy = false;
		requestPending = false;
	}

	/**
	 * Names the hand that evaluateHand scores: 83 royal flush, 82 straight flush, 81 quads, 80
	 * full house, 76 to 79 flush, 75 straight, 74 trips, 61 to 72 two pair, 60 pair; anything
	 * lower is a high card's index (0..51) whose rank is index / 4. Example: kings and sevens
	 * score 72 with 5 next, giving "Two Pairs of K and 7".
	 */
	private String describeHand(short[] hole, short[] board)
	{
		String name = "";
		short[] value = evaluateHand(hole, board);

		for (int pass = 0; pass < 8; pass++)
		{
			short category;

			if ((category = value[0]) == 83)
			{
				name = "Royal Flush";
			}
			else if (category == 82)
			{
				name = "Straight Flush with " + cardName(value[1] / 4);
			}
			else if (category == 81)
			{
				name = "Four Of A Kind of " + cardName(value[1]);
			}
			else if (category == 80)
			{
				name = cardName(value[1]) + " Full of " + cardName(value[2]);
			}
			else if (category >= 76)
			{
				name = "Flush High Card " + cardName(value[1] / 4);
			}
			else if (category == 75)
			{
				name = "Straight High Card " + cardName(value[1] / 4);
			}
			else if (category == 74)
			{
				name = "Three Of A Kind of " + cardName(value[1]);
			}
			else if (category >= 61)
			{
				name = "Two Pairs of " + cardName(value[0] - 61) + " and " + cardName(value[1]);
			}
			else if (category == 60)
			{
				name = "Pair of " + cardName(value[1]);
			}
			else
			{
				name = "High card of " + cardName(category / 4);
			}
		}

		return name;
	}

	/**
	 * Rank 0..12 maps to 2..A; a negative rank gives an empty string.
	 */
	private static String cardName(int rank)
	{
		String name = "";

		if (rank > -1)
		{
			name = rank == 12 ? "A"
					: rank == 11 ? "K"
					: rank == 10 ? "Q"
					: rank == 9 ? "J"
					: rank == 8 ? "T"
					: rank == 7 ? "9"
					: rank == 6 ? "8"
					: rank == 5 ? "7" : rank == 4 ? "6" : rank == 3 ? "5" : rank == 2 ? "4" : rank == 1 ? "3" : "2";
		}

		return name;
	}

	/**
	 * Makes a bot's choice legal. With no chips: check when nothing was bet, otherwise call unless
	 * the last code was a fold. Facing a check: check 2 times in 5, otherwise bet. With nothing
	 * bet yet, call or raise becomes bet. A raise becomes a call after more than 3 raises or when
	 * the seat made the last one, and a raise amount of at least the stack becomes a call.
	 */
	private static int adjustAction(int seat, int choice, int lastCode, short[] counts, int stack)
	{
		if (stack == 0)
		{
			if (lastCode != -1 && lastCode != 4)
			{
				if (lastCode != 4 && lastCode != 3)
				{
					choice = 0;
				}
			}
			else
			{
				choice = 4;
			}
		}
		else if (lastCode == 4)
		{
			if (Math.abs(random.nextInt() % 5) > 2)
			{
				choice = 4;
			}
			else
			{
				choice = 2;
			}
		}
		else if (lastCode == -1 && (choice == 0 || choice == 1))
		{
			choice = 2;
		}
		else if (choice == 1)
		{
			if (counts[0] > 3 || counts[1] == seat)
			{
				choice = 0;
			}
		}
		else if (choice >= 5 && choice >= stack)
		{
			choice = 0;
		}

		return choice;
	}

	/**
	 * Builds count frames of width x height from the name.p palette and name.d data; any failure
	 * returns null.
	 */
	private static Image[] loadImageStrip(String name, int width, int height, int count, int colors, int transparent)
	{
		try
		{
			byte[] palette = PngImageBuilder.readResource(name + ".p");
			byte[] data = PngImageBuilder.readResource(name + ".d");
			Image[] images = new Image[count];

			for (int frame = 0; frame < count; frame++)
			{
				images[frame] = PngImageBuilder.buildImage(width, height, colors, data, palette, transparent, 0, frame, 0);
			}

			return images;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Offline bot choice from hand strength, a roll of 0..99 and personality. ranks[seat][1] is
	 * the seat's evaluateHand score and ranks[seat][0] its place. The result is an action code or,
	 * at stakes 2 and up, sometimes a raise amount, passed through adjustAction.
	 */
	public final int decideAction(short seat, int personality, short[][] hands, int stack, int lastCode, short[] counts,
			int callAmount)
	{
		short[][] ranks = rankPlayers(hands);
		int roll = Math.abs(random.nextInt() % 100);
		int choice;

		// Before the flop a score of 48 or more (an ace high card, or any pair or better) raises
		// 60% of the time and calls otherwise; weaker hands call 89% and fold 11%.
		if (bettingRound == 1)
		{
			if (ranks[seat][1] >= 48)
			{
				choice = roll >= 40 ? 1 : 0;
			}
			else
			{
				choice = roll > 10 ? 0 : 3;
			}
		}
		else if (bettingRound == 2)
		{
			// On the flop a pair or better raises 60%, calls 35% and folds 5%; weaker hands call
			// 80% and fold 20%.
			if (ranks[seat][1] >= 60)
			{
				choice = roll >= 40 ? 1 : (roll >= 5 ? 0 : 3);
			}
			else
			{
				choice = roll >= 20 ? 0 : 3;
			}
		}
		else if (bettingRound == 3)
		{
			// On the turn personality 3 raises only when placed first and otherwise folds; trips
			// or better raise 75%; a pair below tens or worse calls 35% and folds 65%; pairs of
			// tens or better and two pair raise 55%, call 35% and fold 10%.
			if (personality == 3)
			{
				choice = ranks[seat][0] == 1 ? 1 : 3;
			}
			else if (ranks[seat][1] >= 74)
			{
				choice = roll >= 25 ? 1 : 0;
			}
			else if (ranks[seat][1] <= 60 && (ranks[seat][1] != 60 || ranks[seat][2] < 8))
			{
				choice = roll >= 65 ? 0 : 3;
			}
			else
			{
				choice = roll >= 45 ? 1 : (roll >= 10 ? 0 : 3);
			}
		}
		else if (ranks[seat][0] == 1)
		{
			// On the river a seat placed first raises 80% and calls otherwise; other seats call
			// 20% and fold 80%.
			choice = roll >= 20 ? 1 : 0;
		}
		else
		{
			choice = roll >= 80 ? 0 : 3;
		}

		// occasional bluff or slow play
		if (Math.abs(random.nextInt() % 20) < 2 && personality >= 2)
		{
			// For personality 2 or 3, one time in 10 a raise turns into a call and a call or fold
			// into a raise.
			if (choice == 1)
			{
				choice = 0;
			}
			else if (choice == 0 || choice == 3)
			{
				choice = 1;
			}
		}

		// At stakes 2 and 3 a raise is sized one time in 5, when the stack covers the call and the
		// call is at most a tenth of it; otherwise it becomes a call. Of 25 draws, 1 goes all in,
		// 5 raise call + 100 when over 100 remains, and the rest scale with the stack (stake 3) or
		// the call: at stake 3 with 4900 left after the call the raise is 98.
		if (stakeLevel >= 2 && choice == 1)
		{
			if (Math.abs(random.nextInt() % 5) < 1 && stack - callAmount > 0 && callAmount <= stack / 10)
			{
				int size = Math.abs(random.nextInt() % 25);

				if (size < 1)
				{
					choice = stack;
				}
				else if (size < 6)
				{
					if (stack - callAmount > 100)
					{
						choice = callAmount + 100;
					}
				}
				else if (stakeLevel == 3)
				{
					choice = stack - callAmount > 1000 ? (stack - callAmount) / 50
							: stack - callAmount > 500 ? 20 : stack - callAmount > 100 ? 10 : 5;
				}
				else
				{
					choice = callAmount > 1000 ? callAmount / 50 : callAmount > 500 ? 20 : callAmount > 100 ? 10 : 5;
				}
			}
			else
			{
				choice = 0;
			}
		}

		return adjustAction(seat, choice, lastCode, counts, stack);
	}

	/**
	 * The round is over when every in-hand seat not all in has matched toCall and, after the first
	 * round, every in-hand seat has acted, or when fewer than two seats remain. In round 1
	 * matching is enough, so once everyone has called the big blind the round ends.
	 */
	public final boolean allActed()
	{
		boolean done = true;

		for (int seat = 0; seat < 8; seat++)
		{
			if (roundBets[seat] != toCall && inHand[seat] && !allIn[seat])
			{
				done = false;
				break;
			}

			if (!acted[seat] && inHand[seat] && bettingRound != 1)
			{
				done = false;
				break;
			}
		}

		int active = 0;

		for (int seat = 0; seat < 8; seat++)
		{
			if (inHand[seat])
			{
				active++;
			}
		}

		if (active < 2)
		{
			done = true;
		}

		return done;
	}

	/**
	 * Offline deal: clears round state, moves the dealer to the next seat with chips, seats every
	 * player with more than minBet, and deals hole cards from deck pairs (seat 3 gets deck[6] and
	 * deck[7]) and the board from deck[16..20].
	 */
	private void resetRound()
	{
		roundCounts[0] = 0;
		pot = 0;
		toCall = 0;
		bettingRound = 1;
		roundCounts[1] = -1;
		lastActionCode = -1;
		dealerSeat++;

		if (dealerSeat > 7)
		{
			dealerSeat = 0;
		}

		while (chips[dealerSeat] == 0)
		{
			dealerSeat++;

			if (dealerSeat > 7)
			{
				dealerSeat = 0;
			}
		}

		actingSeat = dealerSeat;
		deck = shuffleDeck();

		for (int seat = 0; seat < 8; seat++)
		{
			if (chips[seat] > minBet)
			{
				inHand[seat] = true;
			}
			else
			{
				inHand[seat] = false;
			}

			acted[seat] = false;
			allIn[seat] = false;
			holeCards[seat][0] = deck[2 * seat];
			holeCards[seat][1] = deck[2 * seat + 1];
			allInCaps[seat] = 0;
			roundBets[seat] = 0;
			seatMarks[seat] = -1;

			if (seat < 5)
			{
				communityCards[seat] = deck[16 + seat];
			}
		}
	}

	/**
	 * A fold takes the seat out of the hand; a check only marks it as having acted.
	 */
	private void recordFoldOrCheck(int code)
	{
		if (code == 3)
		{
			inHand[actingSeat] = false;
			acted[actingSeat] = true;
			lastAction = seatNames[actingSeat] + " Fold";
			return;
		}

		if (code == 4)
		{
			acted[actingSeat] = true;
			lastAction = seatNames[actingSeat] + " Check";
		}
	}

	/**
	 * Mode 1 pays an uncontested pot to the first seat still in the hand (offline the whole pot,
	 * online the server's winnings). Mode 2 adds winnings to chips and returns true for a split:
	 * more than one paid seat, all with equal shares, such as 50 and 50 but not 60 and 40; with no
	 * paid seat it also returns true. Otherwise winnerSeat becomes a seat ranked first.
	 */
	private boolean settleRound(int mode)
	{
		if (mode == 1)
		{
			for (int seat = 0; seat < 8; seat++)
			{
				seatMarks[seat] = -1;

				if (inHand[seat])
				{
					winnerSeat = (short) seat;
					seatMarks[seat] = -2;
					break;
				}
			}

			if (screenState == 90)
			{
				chips[winnerSeat] += pot;
			}
			else
			{
				for (int seat = 0; seat < 8; seat++)
				{
					chips[seat] += winnings[seat];
				}
			}

			return false;
		}

		boolean split = true;
		int winners = 0;
		int share = 0;

		if (screenState == 90)
		{
			splitPot(allIn);
		}

		for (int seat = 0; seat < 8; seat++)
		{
			chips[seat] += winnings[seat];

			if (winnings[seat] != 0)
			{
				winners++;

				if (share == 0)
				{
					share = winnings[seat];
				}

				if (share != 0 && share != winnings[seat])
				{
					split = false;
				}
			}
		}

		if (winners == 1)
		{
			split = false;
		}

		if (!split)
		{
			short[][] ranks = rankPlayers(holeCards);

			for (int seat = 0; seat < 8; seat++)
			{
				if (ranks[seat][0] == 1)
				{
					winnerSeat = (short) seat;
				}
			}
		}

		return split;
	}

	/**
	 * Action codes: 0 call, 1 raise, 2 bet, 3 fold, 4 check. A code of 5 or more is a raise
	 * amount, and a negative code is a bet amount. acted[] marks the seats that have acted this
	 * round and is cleared by advanceRound.
	 */
	private void applyAction(int code)
	{
		acted[actingSeat] = true;

		// The badge uses the raise image for raise amounts and the bet image for bet amounts.
		if (code >= 5)
		{
			seatMarks[actingSeat] = 1;
		}
		else if (code < 0)
		{
			seatMarks[actingSeat] = 2;
		}
		else
		{
			seatMarks[actingSeat] = code;
		}

		for (int seat = 0; seat < 8; seat++)
		{
			if (seat != actingSeat)
			{
				seatMarks[seat] = -1;
			}
		}

		if (actingSeat == 0)
		{
			seatMarks[7] = -1;
		}
		else
		{
			seatMarks[actingSeat - 1] = -1;
		}

		// Call and fold or check are handled directly; raise (1), bet (2) and amounts go through
		// raiseBet.
		if (code != 2 && code != 1 && code < 5 && code >= 0)
		{
			if (code == 0)
			{
				callBet();
			}
			else if (code == 3 || code == 4)
			{
				recordFoldOrCheck(code);
			}
		}
		else
		{
			raiseBet(code);
		}

		// A fold leaves lastActionCode unchanged, so the next seat still faces the previous bet.
		if (code != 3)
		{
			lastActionCode = code;
		}

		advanceSeat();
	}

	/**
	 * Starts the next street: all-in caps are fixed from this round's bets before they are
	 * cleared, and the first in-hand seat after the dealer acts first.
	 */
	private void advanceRound()
	{
		computeAllInCaps(roundBets, allIn);
		bettingRound++;

		for (int seat = 0; seat < 8; seat++)
		{
			acted[seat] = false;
			roundBets[seat] = 0;
			seatMarks[seat] = -1;
		}

		lastActionCode = -1;
		roundCounts[0] = 0;
		roundCounts[1] = -1;
		toCall = 0;
		actingSeat = dealerSeat;
		advanceSeat();
	}

	/**
	 * Moves the turn to the next in-hand seat, wrapping 7 to 0; with no seat in the hand, eight
	 * steps bring it back to where it started.
	 */
	private void advanceSeat()
	{
		for (int pass = 0; pass < 8; pass++)
		{
			if (++actingSeat > 7)
			{
				actingSeat = 0;
			}

			if (inHand[actingSeat])
			{
				return;
			}
		}
	}

	/**
	 * Posts half of minBet for the first in-hand seat after the dealer that can afford it, then
	 * minBet for the next such seat; at stake 1 (minBet 2) that is 1 and 2, pot 3, toCall 2.
	 * Recording the big blind as last raiser, with two raises counted and code 1, makes the next
	 * seat face a raise and keeps the big blind from raising its own blind.
	 */
	private void postBlinds()
	{
		short smallBlind = dealerSeat;

		do
		{
			if (++smallBlind > 7)
			{
				smallBlind = 0;
			}
		}
		while (chips[smallBlind] < minBet / 2 || !inHand[smallBlind]);

		chips[smallBlind] -= minBet / 2;
		totalBets[smallBlind] += minBet / 2;
		roundBets[smallBlind] += minBet / 2;
		roundCounts[1] = smallBlind;
		actingSeat = smallBlind;
		seatMarks[actingSeat] = 2;
		short bigBlind = actingSeat;

		do
		{
			if (++bigBlind > 7)
			{
				bigBlind = 0;
			}
		}
		while (chips[bigBlind] < minBet || !inHand[bigBlind]);

		chips[bigBlind] -= minBet;
		totalBets[bigBlind] += minBet;
		roundBets[bigBlind] += minBet;
		roundCounts[1] = bigBlind;
		actingSeat = bigBlind;
		pot += minBet + minBet / 2;
		toCall = minBet;
		lastActionCode = 1;
		seatMarks[actingSeat] = 1;
		lastAction = seatNames[actingSeat] + " RAISE $" + minBet;
		roundCounts[0] = 2;
	}

	/**
	 * Lists the hero's options in menu order. Facing a bet: raise when allowed, then call, then
	 * fold; raising needs the seat not to have made the last raise, fewer than 4 raises at
	 * fixed-limit stakes 1 and 4, and chips for the call plus a minimum raise (fixed limit) or
	 * plus 1 (other stakes). With nothing to call: check, bet if the hero has the minimum, fold.
	 * Example: four raises at stake 1 give call, fold, -1.
	 */
	public final short[] computeOptions(int code, short[] counts, short seat)
	{
		short[] options = new short[3];
		int next = 0;
		short last;

		if (code != 4 && code != -1)
		{
			if ((counts[0] < 4 || stakeLevel != 1 && stakeLevel != 4) && seat != counts[1]
					&& (chips[seat] >= toCall - roundBets[seat] + (bettingRound < 2 ? minBet : smallBet)
							&& (stakeLevel == 1 || stakeLevel == 4)
							|| chips[seat] >= toCall - roundBets[seat] + 1 && stakeLevel != 1 && stakeLevel != 4))
			{
				next = 1;
				options[0] = 1;
			}

			last = (short) (next + 1);
			options[next] = 0;
		}
		else
		{
			last = 1;
			options[0] = 4;

			if (chips[heroSeat] >= (bettingRound < 2 ? minBet : smallBet))
			{
				last = 2;
				options[1] = 2;
			}
		}

		options[last] = 3;

		if (last != 2)
		{
			options[2] = -1;
		}

		return options;
	}

	/**
	 * Scores up to seven cards (hole plus board, -1 entries skipped) as five numbers compared in
	 * order by rankPlayers. Cards are counted by cardIndex, by rank and by suit; the first value
	 * is the category named in describeHand and the rest break ties.
	 */
	private short[] evaluateHand(short[] hole, short[] board)
	{
		boolean straightFlush = false;
		boolean quads = false;
		boolean flush = false;
		boolean straight = false;
		boolean trips = false;
		boolean twoPair = false;
		boolean pair = false;
		boolean firstPairFree = true;
		boolean secondPairFree = true;
		short primary = 1;
		short secondary = 1;
		short[] cards = { hole[0], hole[1], board[0], board[1], board[2], board[3], board[4] };
		short[] byIndex = new short[52];
		short[] byRank = new short[13];
		short[] bySuit = new short[4];
		boolean straightTopFound = false;

		for (short card = 0; card < 7; card++)
		{
			if (cards[card] != -1)
			{
				byIndex[cardIndex(cards[card])]++;
				byRank[cardIndex(cards[card]) / 4]++;
				bySuit[cards[card] / 13]++;
			}
		}

		// Straight flush: five indices 4 apart (same suit, consecutive ranks) found from the top
		// down; for a five-high one the ace at index 48 + suit completes it.
		for (short index = 51; index >= 0; index--)
		{
			if (index > 15 && byIndex[index] == 1 && byIndex[index - 4] == 1 && byIndex[index - 8] == 1
					&& byIndex[index - 12] == 1 && byIndex[index - 16] == 1)
			{
				straightFlush = true;
			}
			else if (index <= 15 && index > 11 && byIndex[index] == 1 && byIndex[index - 4] == 1
					&& byIndex[index - 8] == 1 && byIndex[index - 12] == 1 && byIndex[index % 4 + 48] == 1)
			{
				straightFlush = true;
			}

			if (straightFlush)
			{
				short[] result;

				// A straight flush topped by an ace (indices 48..51) is reported as royal.
				// Every other straight flush carries its top index.
				if (index / 4 == 12)
				{
					result = new short[]{ 83, 0, 0, 0, 0 };
				}
				else
				{
					result = new short[]{ 82, index, 0, 0, 0 };
				}

				return result;
			}
		}

		boolean flushTopFound = false;

		for (short rank = 12; rank >= 0; rank--)
		{
			// The rank loop doubles as a suit loop on its last four passes: a suit (rank < 4) with
			// 5 or more cards is a flush, and secondary takes its highest card index.
			if (rank < 4 && bySuit[rank] >= 5)
			{
				flush = true;
				primary = rank;

				for (int index = 48 + rank; index >= 0 && !flushTopFound; index -= 4)
				{
					if (byIndex[index] == 1)
					{
						secondary = (short) index;
						flushTopFound = true;
					}
				}
			}

			// Rank counts: a second trips is kept as the pair of a full house; pairs are noted
			// only while no flush, straight or quads has been found, the first (highest) in
			// secondary and the next in primary.
			if (byRank[rank] == 4)
			{
				quads = true;
				secondary = rank;
			}
			else if (byRank[rank] == 3)
			{
				if (trips)
				{
					pair = true;
					secondary = rank;
				}
				else
				{
					primary = rank;
				}

				trips = true;
			}
			else if (byRank[rank] == 2 && !flush && !straight && !quads)
			{
				if (firstPairFree)
				{
					firstPairFree = false;
					pair = true;
					secondary = rank;
				}
				else if (secondPairFree)
				{
					twoPair = true;
					primary = rank;
					secondPairFree = false;
				}
			}

			// A straight ends at this rank when it and the four ranks below are present; at rank 3
			// an ace can stand for the low card.
			if (rank > 3)
			{
				if (byRank[rank] >= 1 && byRank[rank - 1] >= 1 && byRank[rank - 2] >= 1 && byRank[rank - 3] >= 1
						&& byRank[rank - 4] >= 1)
				{
					straight = true;
				}
			}
			else if (rank == 3 && byRank[rank] >= 1 && byRank[rank - 1] >= 1 && byRank[rank - 2] >= 1
					&& byRank[rank - 3] >= 1 && byRank[12] >= 1)
			{
				// ace-low straight
				straight = true;
			}

			// primary takes the highest card of the straight's top rank: for 9-8-7-6-5 it is found
			// when the loop reaches the 9.
			if (straight)
			{
				for (short index = 51; index >= 0 && !straightTopFound; index--)
				{
					if (index / 4 == rank && byIndex[index] == 1)
					{
						primary = index;
						straightTopFound = true;
					}
				}
			}
		}

		short[] result;

		// Results: quads [81, rank], full house [80, trips rank, pair rank], flush [76 + suit, top
		// index], straight [75, top index].
		if (quads)
		{
			result = new short[]{ 81, secondary, 0, 0, 0 };
		}
		else if (trips && pair)
		{
			result = new short[]{ 80, primary, secondary, 0, 0 };
		}
		else if (flush)
		{
			result = new short[]{ (short) (76 + primary), secondary, 0, 0, 0 };
		}
		else if (straight)
		{
			result = new short[]{ 75, primary, 0, 0, 0 };
		}
		else
		{
			// Kickers are cards whose rank appears once, highest first, up to five.
			short[] kickers = new short[5];
			short count = 0;

			for (short index = 51; index >= 0 && count < 5; index--)
			{
				if (byIndex[index] == 1 && byRank[index / 4] == 1)
				{
					kickers[count] = index;
					count++;
				}
			}

			// Trips [74, rank, two kickers]; two pair [61 + higher pair, lower pair, kicker]; pair
			// [60, rank, three kickers]; otherwise the five kickers themselves.
			if (trips)
			{
				result = new short[]{ 74, primary, 0, 0, 0 };
				short position = 2;

				for (short kicker = 0; kicker < 5 && position < 4; kicker++)
				{
					if (kickers[kicker] / 4 != primary)
					{
						result[position] = kickers[kicker];
						position++;
					}
				}
			}
			else if (twoPair)
			{
				result = new short[]{ (short) (61 + secondary), primary, kickers[0], 0, 0 };
			}
			else if (pair)
			{
				result = new short[]{ 60, secondary, kickers[0], kickers[1], kickers[2] };
			}
			else
			{
				result = kickers;
			}
		}

		return result;
	}

	private static short cardIndex(short card)
	{
		// rank (ace high) times four plus suit
		short rank;

		// Rank 0 of a card is the ace, moved to the top: card 13 (ace, suit 1) gives 12 * 4 + 1 =
		// 49, and card 1 (two, suit 0) gives 0.
		if ((rank = (short) (card % 13 - 1)) < 0)
		{
			rank = 12;
		}

		return (short) (rank * 4 + card / 13);
	}

	/**
	 * Returns per seat [place, score...]: place is 1 plus the number of in-hand seats with a
	 * strictly better score compared value by value, so tied seats share a place; seats out of the
	 * hand get 9.
	 */
	private short[][] rankPlayers(short[][] hands)
	{
		short[][] values = new short[8][6];
		short[][] ranks = new short[8][6];

		for (int seat = 0; seat < 8; seat++)
		{
			values[seat] = evaluateHand(hands[seat], communityCards);
		}

		for (int seat = 0; seat < 8; seat++)
		{
			short place;

			if (inHand[seat])
			{
				place = 1;

				for (int other = 0; other < 8; other++)
				{
					if (seat != other && inHand[other])
					{
						if (values[seat][0] < values[other][0])
						{
							place++;
						}
						else if (values[seat][0] == values[other][0])
						{
							if (values[seat][1] < values[other][1])
							{
								place++;
							}
							else if (values[seat][1] == values[other][1])
							{
								if (values[seat][2] < values[other][2])
								{
									place++;
								}
								else if (values[seat][2] == values[other][2])
								{
									if (values[seat][3] < values[other][3])
									{
										place++;
									}
									else if (values[seat][3] == values[other][3] && values[seat][4] < values[other][4])
									{
										place++;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				place = 9;
			}

			ranks[seat][0] = place;
			int length = values[seat].length;

			for (int index = 0; index < length; index++)
			{
				ranks[seat][index + 1] = values[seat][index];
			}
		}

		return ranks;
	}

	/**
	 * Distributes pot by ranking place, starting at 1. Non-all-in winners split the current
	 * portion equally. All-in winners are capped by their allInCaps entry. Whatever the eligible
	 * non-all-in seats leave over is handed down to the next place. The loop stops after place 8
	 * or when a further split would round to zero.
	 */
	public final int[] splitPot(boolean[] allInFlags)
	{
		int[] shares = new int[8];
		short[] tied = new short[8];
		short[] eligible = new short[8];
		int tiedCount = 0;
		int eligibleCount = 0;
		short[][] ranks = rankPlayers(holeCards);
		int portion;
		int remaining = portion = pot;
		int place = 1;

		// Example: pot 100, seat A all in with cap 60 and placed first, seat B not all in and
		// placed second: A takes 60 and B the remaining 40.
		while (remaining > 0)
		{
			int found = 0;

			for (int seat = 0; seat < 8; seat++)
			{
				if (ranks[seat][0] == place && inHand[seat] && place < 9)
				{
					tied[found] = (short) seat;

					if (!allInFlags[seat])
					{
						eligible[eligibleCount] = (short) seat;
						eligibleCount++;
					}

					found++;
					tiedCount = found;
				}
			}

			for (int index = 0; index < found; index++)
			{
				short seat = tied[index];

				if (!allInFlags[seat])
				{
					// A non-all-in seat at this place takes an equal part of the current portion.
					shares[seat] += portion / tiedCount;
				}
				else if (tiedCount > 1)
				{
					portion = Math.min(allInCaps[seat], pot);
					shares[seat] = Math.min(allInCaps[seat], portion / tiedCount);
				}
				else
				{
					if (remaining > allInCaps[seat])
					{
						shares[seat] = allInCaps[seat];
					}
					else
					{
						shares[seat] = remaining;
					}

					allInCaps[seat] = 0;
				}

				remaining -= shares[seat];
			}

			place++;
			int leftover = remaining;

			for (int index = 0; index < eligibleCount; index++)
			{
				short seat = eligible[index];
				shares[seat] += leftover / eligibleCount;
				remaining -= shares[seat];
			}

			portion = remaining;

			if (place <= 8 && portion / tiedCount != 0)
			{
				continue;
			}

			remaining = 0;
			portion = 0;
		}

		return shares;
	}

	/**
	 * An all-in seat's cap is fixed once, the first time it is seen with allInCaps 0. The cap is
	 * the pot from earlier rounds plus, from each seat, the smaller of that seat's bet and the
	 * all-in seat's bet. Example: pot 100 holding round bets 20, 50 and 30 (all-in at 20) gives
	 * rest 0 and overlap 20 + 20 + 20, so the cap is 60.
	 */
	private void computeAllInCaps(int[] bets, boolean[] allInFlags)
	{
		for (int seat = 0; seat < 8; seat++)
		{
			if (allInFlags[seat] && allInCaps[seat] == 0)
			{
				int overlap = 0;
				int rest = pot;

				for (int other = 0; other < 8; other++)
				{
					rest -= bets[other];
					overlap += Math.min(bets[seat], bets[other]);
				}

				allInCaps[seat] = rest + overlap;
			}
		}
	}

	/**
	 * Pays what the seat owes; a short stack goes all in for what it has: owing 6 with 5 chips
	 * puts 5 in and sets allIn.
	 */
	private void callBet()
	{
		if (chips[actingSeat] < toCall - roundBets[actingSeat])
		{
			allIn[actingSeat] = true;
			totalBets[actingSeat] += chips[actingSeat];
			pot += chips[actingSeat];
			roundBets[actingSeat] += chips[actingSeat];
			lastAction = seatNames[actingSeat] + " call $" + chips[actingSeat];
			chips[actingSeat] -= chips[actingSeat];
			return;
		}

		chips[actingSeat] -= toCall - roundBets[actingSeat];
		lastAction = seatNames[actingSeat] + " call $" + (toCall - roundBets[actingSeat]);
		totalBets[actingSeat] += toCall - roundBets[actingSeat];
		pot += toCall - roundBets[actingSeat];
		roundBets[actingSeat] = toCall;
	}

	/**
	 * Raises toCall and pays the seat up to it. Codes 1 and 2 add minBet in rounds 1 and 2 and
	 * smallBet later; amounts add their own size. Example at stake 1 before the flop: toCall 2 and
	 * the small blind, 1 in, raises with code 1, so toCall becomes 4 and it pays 3.
	 */
	private void raiseBet(int amount)
	{
		roundCounts[1] = actingSeat;
		roundCounts[0]++;

		if (amount != 1 && amount != 2)
		{
			if (amount < 0)
			{
				toCall += -amount;
				lastAction = seatNames[actingSeat] + " BET $" + (-amount);
			}
			else
			{
				toCall += amount;
				lastAction = seatNames[actingSeat] + " RAISE $" + amount;
			}
		}
		else
		{
			toCall += bettingRound <= 2 ? minBet : smallBet;

			if (amount == 1)
			{
				lastAction = seatNames[actingSeat] + " RAISE $" + (bettingRound <= 2 ? minBet : smallBet);
			}
			else
			{
				lastAction = seatNames[actingSeat] + " Bet $" + (bettingRound <= 2 ? minBet : smallBet);
			}
		}

		totalBets[actingSeat] += toCall - roundBets[actingSeat];
		chips[actingSeat] -= toCall - roundBets[actingSeat];
		pot += toCall - roundBets[actingSeat];
		roundBets[actingSeat] = toCall;
	}

	/**
	 * Draws 21 distinct cards from 0..51: a repeat is redrawn, and earlier = -1 restarts the
	 * duplicate check from the first card.
	 */
	private static short[] shuffleDeck()
	{
		short[] cards = new short[21];

		for (int index = 0; index < 21; index++)
		{
			cards[index] = -1;
		}

		for (int index = 0; index < 21; index++)
		{
			short card = (short) Math.abs(random.nextInt() % 52);

			for (int earlier = 0; earlier < index; earlier++)
			{
				if (card == cards[earlier])
				{
					card = (short) Math.abs(random.nextInt() % 52);
					earlier = -1;
				}
			}

			cards[index] = card;
		}

		return cards;
	}
}
