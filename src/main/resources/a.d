Instruction
Offline Game

You play Texas Hold'em
against seven players
run by the phone.

Start Game opens the
table choice. Move with
the arrow keys and press
5 or Select on a table:
2/4 Limit, Pot Limit or
No Limit. Then type your
buy-in with the keypad
and press Buy In. It
must lie in the range of
the table and within
your credit.

2/4 Limit: buy-in 50 to
250, bets of 2 and 4.
Pot Limit: buy-in 100
to 2000, bets of 6 and
12, no raise above the
pot. No Limit: buy-in
2000 to 100000, bets of
50 and 100.

Press 1 to start a hand.
The blinds are posted
and two cards are dealt
to every player. When it
is your turn the menu
shows your choices on
keys 1 to 3: call,
raise, bet, check or
fold. On Pot and No
Limit tables a raise or
bet asks for the amount:
type it and press the
left soft key, or the
right soft key to clear.

Three cards come on the
flop, one on the turn and
one on the river. The
best five cards of your
two and the five on the
board win the pot. Press
a key to collect and go
on to the next hand.

The left soft key opens
the game menu: Main Menu
leaves the table and
saves your stacks, Sound
turns the music on or
off, and Exit saves and
quits. A saved game can
be continued from Start
Game.

The game ends when you
or all the others have
no chips left. High
Score shows your best
score and the credit
left.





Online Game

Online logs you in to
the game server with
your phone number and a
password. Find a table
by its limit and buy-in,
sit in with key 1 and
play against other
players. Each turn has a
time limit; when it runs
out you fold. The game
menu also shows the
players at the table and
the messages they send.












































































