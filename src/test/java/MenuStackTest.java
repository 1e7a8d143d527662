/*
 * Checks the stack of nested menus the MIDlet keeps: Back pops one level at a time, showMenu
 * rejects bad arguments and a full stack, and OK on a screen with no menu beneath it returns to
 * the game. The tests share one emulator run and depend on their order, since the five menus
 * opened in the second test are closed in the third.
 */
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import game.framework.GameUtils;

/**
 * GameMidlet's stack of nested menus.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuStackTest
{
	/**
	 * Two captions, so a selected index of 2 is out of range.
	 */
	private static final String[] CAPTIONS = {"a", "b"};

	@BeforeAll
	static void start()
	{
		Phone.start();
	}

	@Test
	@Order(1)
	void backLeavesNestedMenusOneAtATime()
	{
		List menu = Phone.mainMenu();
		Phone.choose(6);
		Phone.awaitList(" Wybierz gracza");
		Phone.back();
		Phone.await(() -> Phone.current() == menu);
		Phone.back();
		Phone.await(() -> Phone.current() == Phone.canvas);
	}

	@Test
	@Order(2)
	void showMenuChecksItsArguments()
	{
		Image mutable = Image.createImage(1, 1);
		// A null entry among the icons is refused, and so are mutable icons, while a null array is
		// taken as no icons.
		assertThrows(IllegalArgumentException.class, () -> show(new Image[1], "x", 0));
		assertThrows(IllegalArgumentException.class, () -> show(new Image[] {mutable, mutable}, "x", 0));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> show(null, "x", 2));
		for (int depth = 1; depth <= 5; depth++)
		{
			show(null, "menu " + depth, 0);
			Phone.awaitList(" menu " + depth);
		}
		// Five levels fit; a sixth is refused.
		assertThrows(IllegalStateException.class, () -> show(null, "x", 0));
	}

	@Test
	@Order(3)
	void okWithNoMenuOpenReturnsToTheGame()
	{
		for (int depth = 5; depth >= 1; depth--)
		{
			Phone.awaitList(" menu " + depth);
			Phone.back();
		}
		Phone.await(() -> Phone.current() == Phone.canvas);
		GameUtils.showTextForm("tekst", "tytul");
		Phone.awaitForm("tytul");
		Phone.ok();
		Phone.await(() -> Phone.current() == Phone.canvas);
		// The settings form is shown directly through showForm, with no menu pushed beneath it.
		Form settings = (Form) Phone.get(Phone.midlet, "settingsForm");
		Phone.call(Phone.midlet, "showForm", settings);
		Phone.await(() -> Phone.current() == settings);
		Phone.ok();
		Phone.await(() -> Phone.current() == Phone.canvas);
	}

	private static void show(Image[] icons, String title, int selected)
	{
		Phone.call(Phone.midlet, "showMenu", CAPTIONS, icons, title, selected);
	}
}
