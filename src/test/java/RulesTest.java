/*
 * Calls the canvas's scoring, sorting, record and option code directly through reflection, with
 * its fields set by hand, while the title screen runs. score prepares one jump for slot 0 and runs
 * computeJumpScore. middleJudges then rebuilds the judges' share from the marks actually drawn, so
 * the expected totals do not depend on those marks. The tests share the canvas and run in order,
 * and later ones refill the arrays the earlier ones used.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import game.framework.GameUtils;

/**
 * The rules the rounds rest on, run on the game's own canvas while its title screen shows.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RulesTest
{
	@BeforeAll
	static void start()
	{
		Phone.start();
		// loadJumpers fills the jumper arrays that the scoring and sorting read.
		Phone.canvas.loadJumpers();
	}

	/** Scores a jump of the jumper in slot 0 and returns its points. */
	private static int score(int hillSize, int tenthsOfMetre, boolean fall, int round)
	{
		// hillPoint is the size the distance is measured against, and distances are in tenths of a
		// metre.
		Phone.set(Phone.canvas, "hillPoint", hillSize);
		Phone.set(Phone.canvas, "round", round);
		Phone.set(Phone.canvas, "currentJumper", 0);
		Phone.set(Phone.canvas, "fell", fall);
		// One balance sample at 0, so that every call starts from the same flight record.
		Phone.set(Phone.canvas, "balanceSum", 0);
		Phone.set(Phone.canvas, "balanceSamples", 1);
		Phone.set(Phone.canvas, "scoresComputed", false);
		((int[]) Phone.get(Phone.canvas, "jumperDistances"))[0] = tenthsOfMetre;
		Phone.call(Phone.canvas, "computeJumpScore", false);
		return ((int[]) Phone.get(Phone.canvas, "jumperPoints"))[0];
	}

	/** The three judges left when the best and the worst are set apart. */
	private static int middleJudges()
	{
		int[] judges = (int[]) Phone.get(Phone.canvas, "judgeScores");
		int best = Phone.num("bestIndex");
		int worst = Phone.num("worstIndex");
		assertEquals(Arrays.stream(judges).max().getAsInt(), judges[best]);
		assertEquals(Arrays.stream(judges).min().getAsInt(), judges[worst]);
		// Sum of all marks minus the highest and the lowest.
		return Arrays.stream(judges).sum() - judges[best] - judges[worst];
	}

	@Test
	@Order(1)
	void scoreCountsMetresAgainstTheHillSizeAndTheMiddleJudges()
	{
		// On a 90 m hill, 95.0 m is 50 tenths over: 600 plus 2 per tenth gives 700 before the
		// judges.
		int points = score(90, 950, false, 0);
		assertEquals(600 + 50 * 2 + middleJudges(), points);
		points = score(120, 1100, false, 0);
		// On a 120 m hill, 110.0 m is 100 tenths short at 1.8 each: 600 - 180 = 420 before the
		// judges.
		assertEquals(600 - 100 * 18 / 10 + middleJudges(), points);
		points = score(200, 2100, false, 0);
		// At 200 m the base is 1200 and each tenth counts 1.2, so 210.0 m gives 1200 + 120.
		assertEquals(1200 + 100 * 12 / 10 + middleJudges(), points);
		// A standing jump draws every mark from 181 to 200.
		for (int judge : (int[]) Phone.get(Phone.canvas, "judgeScores"))
			assertTrue(judge > 180 && judge <= 200, "judge " + judge);

		// Round 3 adds to the points of round 2, so a second 90.0 m jump brings 600 plus the
		// judges on top.
		int firstRound = score(90, 900, false, 2);
		points = score(90, 900, false, 3);
		assertEquals(firstRound + 600 + middleJudges(), points);

		// A fall drops every mark to 81..100, and a fall with no distance totals 0.
		score(90, 900, true, 0);
		for (int judge : (int[]) Phone.get(Phone.canvas, "judgeScores"))
			assertTrue(judge > 80 && judge <= 100, "judge " + judge);
		assertEquals(0, score(90, 0, true, 0));
	}

	@Test
	@Order(2)
	void standingsGoByPointsThenDistanceAndByCupPoints()
	{
		int[] points = (int[]) Phone.get(Phone.canvas, "jumperPoints");
		int[] distances = (int[]) Phone.get(Phone.canvas, "jumperDistances");
		int[] cupPoints = (int[]) Phone.get(Phone.canvas, "pointsTotal");
		Arrays.fill(points, 0);
		Arrays.fill(distances, 0);
		// Jumpers 5 and 9 tie on 1200; 9 goes first for its longer distance, 100.0 m against 90.0
		// m.
		points[5] = 1200;
		points[7] = 1300;
		points[9] = 1200;
		distances[9] = 1000;
		distances[5] = 900;
		cupPoints[3] = 80;
		cupPoints[4] = 100;
		Phone.call(Phone.canvas, "sortStandings");
		int[] order = (int[]) Phone.get(Phone.canvas, "standingOrder");
		assertArrayEquals(new int[] {7, 9, 5}, Arrays.copyOf(order, 3));

		// In state 6 the same sort goes by cup points, so 4 with 100 comes before 3 with 80.
		SkiJumpCanvas.gameState = 6;
		Phone.call(Phone.canvas, "sortStandings");
		SkiJumpCanvas.gameState = 0;
		assertArrayEquals(new int[] {4, 3}, Arrays.copyOf(order, 2));
	}

	@Test
	@Order(3)
	void recordsAreSavedAndReadBackInTheStoresLayout()
	{
		Phone.set(Phone.canvas, "bestScores", new int[] {300, 16383, 0});
		Phone.set(Phone.canvas, "bestNames", new String[] {"Ala", "Bo", ""});
		Phone.set(Phone.canvas, "optionBits", 31);
		Phone.set(Phone.canvas, "lastHillUnlocked", true);
		Phone.call(Phone.canvas, "saveRecords");
		// Each best score takes two 7-bit bytes, high byte first: 300 = 2*128 + 44 and 16383 =
		// 127*128 + 127. Then comes each name with its length before it (3 Ala, 2 Bo, 0 for the
		// empty one), and last the option bits and the unlock flag.
		assertArrayEquals(new byte[] {2, 44, 127, 127, 0, 0, 3, 'A', 'l', 'a', 2, 'B', 'o', 0, 31, 1},
				GameUtils.loadRecord("data"));

		// Cleared so that loadRecords must bring them back from the store.
		Phone.set(Phone.canvas, "optionBits", 0);
		Phone.set(Phone.canvas, "lastHillUnlocked", false);
		Phone.call(Phone.canvas, "loadRecords");
		assertArrayEquals(new int[] {300, 16383, 0}, (int[]) Phone.get(Phone.canvas, "bestScores"));
		assertArrayEquals(new String[] {"Ala", "Bo", ""}, (String[]) Phone.get(Phone.canvas, "bestNames"));
		assertEquals(31, Phone.num("optionBits"));
		assertTrue(Phone.flag("lastHillUnlocked"));
	}

	@Test
	@Order(4)
	void optionsStayAsTheyAreDuringAJump()
	{
		// Options applied in state 4 are ignored, so getOptions still reports all five off.
		SkiJumpCanvas.gameState = 4;
		Phone.canvas.applyOptions(new boolean[] {true, true, true, true, true});
		SkiJumpCanvas.gameState = 0;
		assertArrayEquals(new boolean[5], Phone.canvas.getOptions());
	}

	@Test
	@Order(5)
	void updatesAreLockedForOneThreadAtATime() throws Exception
	{
		// Looked up once: Phone.call searches the methods on every call, too slow for this loop.
		Method lock = SkiJumpCanvas.class.getDeclaredMethod("lockUpdates");
		Method unlock = SkiJumpCanvas.class.getDeclaredMethod("unlockUpdates");
		lock.setAccessible(true);
		unlock.setAccessible(true);
		// Counts threads between lock and unlock; any count above 1 means both got in at once.
		AtomicInteger inside = new AtomicInteger();
		boolean[] overlap = new boolean[1];
		Runnable worker = () ->
		{
			try
			{
				// Two million rounds per thread make it likely that the two threads meet at the
				// lock.
				for (int i = 0; i < 2000000; i++)
				{
					lock.invoke(Phone.canvas);
					if (inside.incrementAndGet() > 1)
						overlap[0] = true;
					inside.decrementAndGet();
					unlock.invoke(Phone.canvas);
				}
			} catch (ReflectiveOperationException ex)
			{
				throw new AssertionError(ex);
			}
		};
		Thread other = new Thread(worker);
		other.start();
		// The test thread runs the same loop as the second thread, so two threads compete for the
		// lock.
		worker.run();
		other.join();
		assertFalse(overlap[0]);
	}

	@Test
	@Order(6)
	void theLastHillIsChosenOnlyOnceUnlocked()
	{
		// Training from the main menu, to the hill overview where keys 4 and 6 step through the
		// hills.
		Phone.mainMenu();
		Phone.choose(1);
		Phone.awaitScreen(1);
		Phone.set(Phone.canvas, "lastHillUnlocked", false);
		// Locked: 4 from hill 0 wraps to hill 1, leaving out index 2.
		Phone.key('4');
		assertEquals(1, Phone.num("hillIndex"));
		Phone.key('6');
		assertEquals(0, Phone.num("hillIndex"));

		Phone.set(Phone.canvas, "lastHillUnlocked", true);
		// Unlocked: 4 from hill 0 wraps to index 2, and 6 from there wraps back to 0.
		Phone.key('4');
		assertEquals(2, Phone.num("hillIndex"));
		Phone.key('6');
		assertEquals(0, Phone.num("hillIndex"));
	}
}
