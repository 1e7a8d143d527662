/*
 * Drives a whole championship through the emulated phone with the human in slot 84, then checks
 * what winning it unlocks. The two tests share one running game, and the order annotations keep
 * them in sequence: the second test relies on the standings the first leaves behind. Each round is
 * played by playRound, which presses through the computer jumps and plays the human one with
 * Phone.jump. At the human's turn it snapshots who has jumped into jumpedBeforeHuman, indexed by
 * round number. The assertions compare those snapshots and the distances array with the order the
 * game saved after the round before, to check who goes through and in what order.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import game.framework.GameUtils;

/**
 * The championship with one human jumper, then what winning it unlocks.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChampionshipTest
{
	/**
	 * Slot of the single human jumper; the field has 85 slots, so slots 0 to 83 hold the computer
	 * jumpers.
	 */
	private static final int HUMAN = 84;

	/** Jumpers that jumped in the round under way at the human's turn, by round. */
	private static final Set<?>[] jumpedBeforeHuman = new Set<?>[4];

	@BeforeAll
	static void start()
	{
		Phone.start();
		Phone.mainMenu();
		// Entry 2 of the main menu starts the championship, and its first hill overview shows as
		// game state 1.
		Phone.choose(2);
		Phone.awaitScreen(1);
	}

	@Test
	@Order(1)
	void championshipRunsOverAllHillsButTheLast()
	{
		// Only hill indices 0 and 1 are played here; index 2 is the hill the second test finds
		// unlocked.
		for (int hill = 0; hill < 2; hill++)
		{
			assertEquals(hill, Phone.num("hillIndex"));
			assertEquals(1, Phone.num("round"));
			if (hill == 1)
			{
				// The field far behind, so that the human leads after the last hill, which the
				// unlocking test needs.
				int[] points = (int[]) Phone.get(Phone.canvas, "pointsTotal");
				for (int jumper = 0; jumper < HUMAN; jumper++)
					points[jumper] -= 1000;
			}
			playRound();
			// Round 1 lets the whole field of 85 jump.
			assertEquals(85, jumped().size());

			// Cloned because savedOrder is replaced after the next round, and this order of round
			// 1 decides who jumps in round 2.
			int[] qualification = ((int[]) Phone.get(Phone.canvas, "savedOrder")).clone();
			playRound();
			// Only the best 50 of round 1 jump in round 2, and those ranked below the human go
			// before him. Example: with the human at index 9, indices 10 to 49 had jumped at his
			// turn.
			assertEquals(ranks(qualification, 0, 50), jumped());
			int place = indexOf(qualification, HUMAN);
			assertEquals(ranks(qualification, place + 1, 50), jumpedBeforeHuman[2]);

			int[] firstRound = ((int[]) Phone.get(Phone.canvas, "savedOrder")).clone();
			playRound();
			// After round 3 the game shows the cup standings, state 6, instead of another hill
			// overview.
			assertEquals(6, SkiJumpCanvas.gameState);
			// The final takes the best 30 of round 2, again with the lower ranks first.
			assertEquals(ranks(firstRound, 0, 30), jumped());
			place = indexOf(firstRound, HUMAN);
			assertEquals(ranks(firstRound, place + 1, 30), jumpedBeforeHuman[3]);

			int[] points = (int[]) Phone.get(Phone.canvas, "pointsTotal");
			int[] standings = (int[]) Phone.get(Phone.canvas, "standingOrder");
			// The standing order runs by cup points, highest first; equal points may stand either
			// way.
			for (int rank = 1; rank < 85; rank++)
				assertTrue(points[standings[rank - 1]] >= points[standings[rank]]);
			if (hill == 0)
			{
				// After the first hill the 30 finalists share 718 cup points and everyone else
				// keeps 0.
				assertEquals(718, Arrays.stream(points).sum());
				assertEquals(30, Arrays.stream(points).filter(p -> p > 0).count());
			}
			// Fire leaves the standings for the next hill, or ends the championship after the last
			// one.
			Phone.key(Phone.FIRE);
		}
		assertTrue(Phone.flag("finished"));
	}

	@Test
	@Order(2)
	void winningTheChampionshipUnlocksTheLastHillAndTheOptions()
	{
		// 31 has the five low bits set, one for each of the five aids the cheat form now offers.
		assertEquals(31, Phone.num("optionBits"));
		assertTrue(Phone.flag("lastHillUnlocked"));

		// With every aid ticked, the form lists all five, and getOptions hands back the same
		// flags.
		ChoiceGroup options = setOptions(true, true, true, true, true);
		String[] names = new String[options.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = options.getString(i);
		assertArrayEquals(new String[] {"Wybicie", "Siła", "Wiatr", "Lądowanie", "Pozycja"}, names);
		assertArrayEquals(new boolean[] {true, true, true, true, true}, Phone.canvas.getOptions());

		// Training again: key 4 steps back from hill 0, and now that the last hill is unlocked it
		// lands on index 2 rather than 1.
		Phone.choose(1);
		Phone.awaitScreen(1);
		Phone.key('4');
		assertEquals(2, Phone.num("hillIndex"));
		Phone.key(Phone.FIRE);
		// Fire on the start lights only once more than 41 frames have passed, the same wait
		// Phone.jump uses.
		Phone.await(() -> SkiJumpCanvas.gameState == 3 && Phone.num("frameCounter") > 41);
		Phone.key(Phone.FIRE);
		Phone.await(() -> SkiJumpCanvas.gameState == 4 && !Phone.flag("onRamp"));
		// With the aids on, the power bar and wind come out at 75 and 1, and the jumper stands the
		// landing although no lean key is pressed.
		assertEquals(75, Phone.num("powerBar"));
		assertEquals(1, Phone.num("windIndex"));
		Phone.await(() -> Phone.flag("landed") && Phone.num("landingFrames") > 6);
		assertFalse(Phone.flag("fell"));
		// A jump made with aids on leaves the record of hill 2 at 0.
		assertEquals(0, ((int[]) Phone.get(Phone.canvas, "bestScores"))[2]);

		Phone.key(Phone.FIRE);
		Phone.awaitScreen(5);
		// Aids off, then Continue goes back to the game for one more plain jump.
		setOptions(false, false, false, false, false);
		Phone.choose(0);
		Phone.await(() -> Phone.current() == Phone.canvas);
		Phone.key(Phone.FIRE);
		Phone.awaitScreen(1);
		Phone.key(Phone.FIRE);
		Phone.jump(true);
		Phone.key(Phone.FIRE);
		Phone.await(() -> SkiJumpCanvas.gameState == 5);
		// The last two bytes of the store hold the option bits and the unlock flag, in the layout
		// RulesTest checks.
		byte[] store = GameUtils.loadRecord("data");
		assertEquals(31, store[store.length - 2]);
		assertEquals(1, store[store.length - 1]);
	}

	/** Ticks the boxes of the Cheaty form, confirms it and returns to the main menu. */
	private static ChoiceGroup setOptions(boolean... ticked)
	{
		Phone.mainMenu();
		Phone.choose(7);
		ChoiceGroup options = (ChoiceGroup) Phone.awaitForm(null).get(0);
		options.setSelectedFlags(ticked);
		Phone.ok();
		Phone.awaitList(" Skoki");
		return options;
	}

	/** Plays the round from the hill overview to the next overview or the standings. */
	private static void playRound()
	{
		int round = Phone.num("round");
		Phone.key(Phone.FIRE);
		while (true)
		{
			// Idle first, so that the state is not read and acted on while an update is under way.
			Phone.idle();
			int state = SkiJumpCanvas.gameState;
			// State 1, the next hill overview, or state 6, the standings, ends the round.
			if (state == 1 || state == 6)
				return;
			// State 5 is the result list after a jump; fire moves on.
			if (state == 5)
				Phone.key(Phone.FIRE);
			else if (state == 7 && Phone.flag("waitingForPlayer"))
			{
				jumpedBeforeHuman[round] = jumped();
				Phone.key(Phone.FIRE);
				Phone.jump(true);
				Phone.key(Phone.FIRE);
			} else
				Phone.sleep(10);
		}
	}

	/** The jumpers with a distance in the round just played. */
	private static Set<Integer> jumped()
	{
		// -1 marks a jumper with no distance in this round, such as one who did not go through.
		int[] distances = (int[]) Phone.get(Phone.canvas, "jumperDistances");
		Set<Integer> result = new HashSet<>();
		for (int jumper = 0; jumper < distances.length; jumper++)
			if (distances[jumper] != -1)
				result.add(jumper);
		return result;
	}

	/**
	 * Jumpers at ranks from, inclusive, to to, exclusive. The set is empty when from is at or past
	 * to, as for a human ranked 50th or lower.
	 */
	private static Set<Integer> ranks(int[] order, int from, int to)
	{
		Set<Integer> result = new HashSet<>();
		for (int rank = from; rank < to; rank++)
			result.add(order[rank]);
		return result;
	}

	/**
	 * Rank of the jumper in a saved order. The jumper must be there, or the scan runs off the end
	 * with ArrayIndexOutOfBoundsException.
	 */
	private static int indexOf(int[] order, int jumper)
	{
		int rank = 0;
		while (order[rank] != jumper)
			rank++;
		return rank;
	}
}
