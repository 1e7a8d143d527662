/*
 * Plays training rounds as a user would, with the single human in slot 84 jumping after the 84
 * computer jumpers. The tests run in order on one game, and each starts on the screen the one
 * before left. Phone.jump plays the human flight, with or without the break-off near the ground.
 * The tests check the score, the fall, the result list, the pause states and the saved record.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import game.framework.GameUtils;

/**
 * Training rounds with one human jumper, played on the game screen.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrainingTest
{
	@BeforeAll
	static void start()
	{
		Phone.start();
		Phone.mainMenu();
		Phone.choose(1);
		Phone.awaitScreen(1);
	}

	@Test
	@Order(1)
	void trainingRoundPlaysThrough()
	{
		// Round 0 is the training round.
		assertEquals(0, Phone.num("round"));
		Phone.key('6');
		assertEquals(1, Phone.num("hillIndex"));
		Phone.key('4');
		assertEquals(0, Phone.num("hillIndex"));

		String printed = Phone.printed(() ->
		{
			Phone.key(Phone.FIRE);
			// The start tone is printed while fire is handled, so the capture covers both the
			// press and the wait for the start lights.
			Phone.await(() -> SkiJumpCanvas.gameState == 3 && Phone.num("frameCounter") > 41);
		});
		assertTrue(printed.contains("Sound: tone 550 Hz, 700 ms"), printed);
		assertEquals(84, Phone.num("currentJumper"));
		int[] distances = (int[]) Phone.get(Phone.canvas, "jumperDistances");
		// By the human's turn every computer jumper has a distance.
		for (int jumper = 0; jumper < 84; jumper++)
			assertNotEquals(-1, distances[jumper]);

		assertTrue(Phone.jump(true) > 0);
		assertFalse(Phone.flag("fell"));
		// The stored distance is jumpDistance divided by 20, in tenths of a metre.
		assertEquals(Phone.num("jumpDistance") / 20, distances[84]);
		Phone.await(() -> Phone.flag("scoresComputed"));
		assertTrue(Phone.flag("showSpeed"));
		// A standing landing draws every mark from 101 to 200.
		for (int score : (int[]) Phone.get(Phone.canvas, "judgeScores"))
			assertTrue(score > 100 && score <= 200, "judge " + score);

		Phone.key(Phone.FIRE);
		Phone.awaitScreen(5);
		// The list opens scrolled to the human's place.
		int place = Phone.num("listScroll");
		assertEquals(84, ((int[]) Phone.get(Phone.canvas, "standingOrder"))[place]);
		Phone.key('8');
		Phone.key('6');
		// Keys 8 then 6 move the list by 11 in all, wrapping at 85 entries, and keys 2 then 4 undo
		// it.
		assertEquals((place + 11) % 85, Phone.num("listScroll"));
		Phone.key('2');
		Phone.key('4');
		assertEquals(place, Phone.num("listScroll"));

		Phone.key(Phone.FIRE);
		Phone.awaitScreen(1);
		// Fire from the list returns to the overview with slot 0 up first.
		assertEquals(0, Phone.num("currentJumper"));
	}

	@Test
	@Order(2)
	void aFlightNotBrokenOffEndsInAFall()
	{
		Phone.key(Phone.FIRE);
		// Without the break-off the jumper falls, and the first judge gives at most 100.
		Phone.jump(false);
		assertTrue(Phone.flag("fell"));
		assertTrue(((int[]) Phone.get(Phone.canvas, "judgeScores"))[0] <= 100);
	}

	@Test
	@Order(3)
	void menuKeyPausesTheRoundAndContinueResumesIt()
	{
		// Before the result list, the menu key leaves the canvas shown; the 200 ms sleep lets the
		// key be handled first.
		Phone.key(Phone.MENU);
		Phone.sleep(200);
		assertEquals(Phone.canvas, Phone.current());

		Phone.key(Phone.FIRE);
		Phone.awaitScreen(5);
		Phone.mainMenu();
		// State 20 holds while the menu covers the game, and 10 once Continue resumes it, with the
		// result list still in game state 5.
		assertEquals(20, Phone.num("state"));
		Phone.choose(0);
		Phone.await(() -> Phone.current() == Phone.canvas && Phone.num("state") == 10);
		assertEquals(5, SkiJumpCanvas.gameState);
		Phone.key(Phone.FIRE);
		Phone.awaitScreen(1);
	}

	@Test
	@Order(4)
	void aCleanJumpPastTheRecordIsKept()
	{
		// Key 6 moves to hill 1 for this jump.
		Phone.key('6');
		Phone.key(Phone.FIRE);
		Phone.jump(true);
		assertTrue(Phone.num("newRecordTimer") > 0);
		int distance = ((int[]) Phone.get(Phone.canvas, "jumperDistances"))[84];

		Phone.key(Phone.FIRE);
		Phone.await(() -> SkiJumpCanvas.gameState == 5);
		byte[] store = GameUtils.loadRecord("data");
		// The record of hill 1 sits in bytes 2 and 3, seven bits each.
		assertEquals(distance, (store[2] << 7) + store[3]);

		Phone.mainMenu();
		Phone.choose(4);
		String text = Phone.text(Phone.awaitForm("Najlepsze"));
		// The best list shows the tenths rounded down to 0 or 5: 1037 reads 103.5m and 1034 reads
		// 103.0m.
		assertTrue(text.contains("Zakopane\nGracz 1 " + distance / 10 + "." + distance % 10 / 5 * 5 + "m\n"), text);
		Phone.ok();

		int[] best = (int[]) Phone.get(Phone.canvas, "bestScores");
		best[1] = 0;
		// Zeroed in memory, then read back from the store.
		Phone.call(Phone.canvas, "loadRecords");
		assertEquals(distance, ((int[]) Phone.get(Phone.canvas, "bestScores"))[1]);
		assertEquals("Gracz 1", ((String[]) Phone.get(Phone.canvas, "bestNames"))[1]);
	}
}
