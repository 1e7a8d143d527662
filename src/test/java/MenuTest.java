/*
 * Walks the main menu's entries on the emulated phone, opening each screen and checking its
 * content and how it closes. The tests run in order on one game. The player count set in one test
 * gives the player list its entries, and the last test exits the MIDlet. Each test either opens
 * the menu with the menu key or finds it still shown after the previous screen closed back to it.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import game.framework.GameMidlet;
import game.framework.GameUtils;

/**
 * The main menu's screens, each opened from the title screen as a user does.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest
{
	@BeforeAll
	static void start()
	{
		Phone.start();
	}

	@Test
	@Order(1)
	void menuKeyOpensTheMainMenu()
	{
		List menu = Phone.mainMenu();
		// Eleven entries, with Continue first and Exit last.
		assertEquals(11, menu.size());
		assertEquals("Kontynuuj", menu.getString(0));
		assertEquals("Wyjdź", menu.getString(10));
		Phone.back();
		Phone.await(() -> Phone.current() == Phone.canvas);
	}

	@Test
	@Order(2)
	void instructionsShowTheHelpAndOkReturnsToTheMenu()
	{
		List menu = Phone.mainMenu();
		Phone.choose(3);
		Form help = Phone.awaitForm("Instrukcje");
		// Ok on the help returns to the main menu, not to the game.
		assertTrue(Phone.text(help).startsWith("Prawy klawisz otwiera menu."));
		Phone.ok();
		Phone.await(() -> Phone.current() == menu);
	}

	@Test
	@Order(3)
	void bestListsEachHillWithItsRecord()
	{
		Phone.choose(4);
		String text = Phone.text(Phone.awaitForm("Najlepsze"));
		// Each hill is listed with its best name and distance in metres to one decimal; with no
		// records every line reads 0.0m.
		assertEquals("Wisla\nGracz 1 0.0m\n\nZakopane\nGracz 1 0.0m\n\nPlanica\nGracz 1 0.0m\n\n", text);
		Phone.ok();
	}

	@Test
	@Order(4)
	void playerCountMakesThatManyHumanJumpers()
	{
		// The start registers the one player in the last slot, as every round does.
		assertEquals("Gracz 1", ((String[]) Phone.get(Phone.canvas, "jumperNames"))[84]);
		Phone.awaitList(" Skoki");
		Phone.choose(5);
		Form form = Phone.awaitForm("Ilu graczy?");
		((ChoiceGroup) form.get(0)).setSelectedIndex(2, true);
		Phone.ok();
		// Choice 2 asks for three players. They take the last three slots, 82 to 84, and every
		// slot before them stays a computer jumper.
		boolean[] human = (boolean[]) Phone.get(Phone.canvas, "humanJumpers");
		for (int i = 0; i < human.length; i++)
			assertEquals(i >= 82, human[i], "slot " + i);
	}

	@Test
	@Order(5)
	void playerFormRenamesThePlayersJumper()
	{
		Phone.awaitList(" Skoki");
		Phone.choose(6);
		List players = Phone.awaitList(" Wybierz gracza");
		// Eight player entries; entry 1 edits the jumper in slot 83.
		assertEquals(8, players.size());
		assertEquals("Gracz 2", players.getString(1));
		Phone.choose(1);
		Form form = Phone.awaitForm("Gracz 2");
		((TextField) form.get(0)).setString("Ola");
		((ChoiceGroup) form.get(1)).setSelectedIndex(5, true);
		Phone.ok();
		// Ok returns to the player list, and Back from there goes to the main menu.
		Phone.await(() -> Phone.current() == players);
		assertEquals("Ola", ((String[]) Phone.get(Phone.canvas, "jumperNames"))[83]);
		assertEquals(5, ((byte[]) Phone.get(Phone.canvas, "jumperCountries"))[83]);
		Phone.back();
	}

	@Test
	@Order(6)
	void cheatsShowOnlyTheHintWhileNothingIsUnlocked()
	{
		Phone.awaitList(" Skoki");
		Phone.choose(7);
		Form form = Phone.awaitForm(null);
		// Before any championship is won, the form holds only the hint, and confirming it leaves
		// all five options off.
		assertEquals(1, form.size());
		assertEquals("Wygraj mistrzostwa, a odblokujesz pomoce.", ((StringItem) form.get(0)).getText());
		Phone.ok();
		assertArrayEquals(new boolean[5], Phone.canvas.getOptions());
	}

	@Test
	@Order(7)
	void settingsSwitchTheLightAndTheSound()
	{
		Phone.awaitList(" Skoki");
		Phone.choose(8);
		Form form = Phone.awaitForm("Ustawienia");
		((ChoiceGroup) form.get(0)).setSelectedFlags(new boolean[] {false, false});
		// The ok and a tone are both captured: with light and sound off, only the light switch
		// prints, and the tone prints nothing.
		String printed = Phone.printed(() ->
		{
			Phone.ok();
			GameUtils.playTone(550, 700);
		});
		assertEquals("Light: off", printed.trim());
	}

	@Test
	@Order(8)
	void creditsEndWithTheFrameworkLine()
	{
		Phone.awaitList(" Skoki");
		Phone.choose(9);
		String text = Phone.text(Phone.awaitForm("O grze"));
		assertTrue(text.startsWith("Skoki narciarskie\n\nStudio: "), text);
		// The credits start with the title and studio line and end with the framework's own
		// credits line.
		assertTrue(text.endsWith(GameMidlet.FRAMEWORK_CREDITS), text);
		Phone.ok();
	}

	@Test
	@Order(9)
	void continueGoesBackToTheGame()
	{
		Phone.awaitList(" Skoki");
		Phone.choose(0);
		Phone.await(() -> Phone.current() == Phone.canvas);
	}

	@Test
	@Order(10)
	void exitDestroysTheGameAndShowsTheLauncher()
	{
		Phone.mainMenu();
		Phone.choose(10);
		// Exit ends the game, and the emulator shows its launcher again.
		Phone.await(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
