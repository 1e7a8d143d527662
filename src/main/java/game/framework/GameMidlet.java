package game.framework;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet. It shows the game canvas with a splash, keeps a stack of up to five nested menu
 * lists, and routes form and menu commands to subclasses.
 */
public abstract class GameMidlet extends MIDlet implements CommandListener,
		Runnable 
{
	public static final String FRAMEWORK_CREDITS =
		"\n\nFramework: Adam Nowak";

	/**
	 * Czas rozpoczecia watku
	 */
	private long startTime;

	public static final int TYPE_ONE = 1;

	public static final int TYPE_TWO = 2;

	public static final int TYPE_THREE = 3;

	public static final int TYPE_FOUR = 4;
	
	public static final int TYPE_FIVE = 5;

	public static final int TYPE_SIX = 6;
	
	public static final int TYPE_SEVEN = 7;
	
	public static final int TYPE_FIVE_ALT = 5;

	protected int splashDelay = 1000; // czas splash screena w ms

	protected SplashCanvas game;
	
	private Displayable returnDisplayable;

	private Command okCommand = new Command("OK ", Command.EXIT, 1);

	private Command backCommand;

	private static final int MAX_MENU_DEPTH = 5;

	private List[] menuLists = new List[MAX_MENU_DEPTH];

	private String[] menuTitles = new String[MAX_MENU_DEPTH];

	private int menuDepth = 0;

	private Form currentForm;

	private boolean pending = false;

	public GameMidlet() 
	{
		try 
		{
			// The start time is taken first so the splash delay counts everything done during
			// construction.
			startTime = System.currentTimeMillis();

			// Inicjalizacja menadzera GameUtils
			GameUtils.initUtils(this, Display.getDisplay(this));

			// Wczytanie danych lokalizacyjnych
			InputStream localeStream = getClass().getResourceAsStream("locale.bin");
			if (localeStream == null)
				throw new IllegalStateException(
						"nie znaleziono pliku \"locale.bin\" w katalogu takim jak klasa " +
						getClass().toString()
				);
			// Locales must be loaded before any localize call below, including the command labels.
			GameUtils.initLocales(localeStream);
			localeStream = null;

			System.gc();

			backCommand = new Command(GameUtils.localize("framework.backCommand"), Command.BACK, 0);
			okCommand = new Command(GameUtils.localize("framework.selectCommand"), Command.OK, 0);

			game = createGame();
			GameUtils.setCurrent(game);
			game.repaint();

			// Splash loading and onSplash run on this thread so the constructor returns at once.
			new Thread(this).start();
		} catch (Exception ex) 
		{
			GameUtils.reportErrorIn(ex, "MIDletGame.<init>");
		}
	}

	/**
	 * Metoda uruchamiana w watku. Wczytuje splash screen, wywoluje onSplash,
	 * czeka do uplywu splashDelay od startu i konczy splash screen.
	 */
	public final void run() 
	{
		try {
			game.loadSplash(); // splash

			onSplash();
			
			// Turns splashDelay into the time left: with 1000 ms and 300 ms already spent, the
			// thread sleeps 700 ms. If setup took longer, there is no sleep.
			splashDelay += startTime - System.currentTimeMillis();
			if (splashDelay > 0)
				Thread.sleep(splashDelay);

			game.finish();
			game.repaint();
		} catch (Exception ex) 
		{
			GameUtils.reportErrorIn(ex, "MIDletGame.run");
		}

	}

	public void startApp() 
	{
	}

	public final void commandAction(Command c, Displayable d) 
	{
		// Checked first: confirming a form applies it and returns to the top menu list, or to the
		// game screen when no menu is open.
		if (d == currentForm) 
		{
			handleFormAction(currentForm);
			GameUtils.setCurrent(menuDepth > 0 ? menuLists[menuDepth - 1] : game);
		} else
		if (menuDepth > 0 && d == menuLists[menuDepth - 1]) 
		{
			// Any command other than Back on a list counts as selecting the highlighted item.
			if (c != backCommand) 
			{
				handleMenuAction(menuTitles[menuDepth - 1],
						((List) d).getSelectedIndex());
			} else 
			{
				if (menuDepth == 1) 
				{
					// Leaving the outermost menu returns to the screen shown before it opened.
					GameUtils.setCurrent(returnDisplayable);
					menuDepth = 0;
				} else 
				{
					menuDepth--;
					GameUtils.setCurrent(menuLists[menuDepth - 1]);
				}
			}
		} else if (c == GameUtils.okCommand) 
		{
			// pending is set by showText, so closing a text opened from a menu returns to that
			// menu rather than to lastDisplayable.
			if (pending) 
			{
				GameUtils.setCurrent(menuLists[menuDepth - 1]);
				pending = false;
			} else
				GameUtils.setCurrent(GameUtils.lastDisplayable);
		}
	}

	/**
	 * 
	 * @param captions
	 * @param icons
	 * @param title
	 * @param selectedIndex
	 * @throws IllegalStateException Rzucane w przypadku przekroczenia maksymalnej
	 * liczby menu MAX_MENU_DEPTH
	 * @throws IllegalArgumentException Rzucane w przypadku, gdy przekazano ikony
	 * o innym kształcie niż tytuły
	 * @throws ArrayIndexOutOfBoundsException Rzucane w przypadku, gdy przekazano niepoprawny
	 * indeks elementu zaznaczonego
	 */
	protected final void showMenu(String[] captions, Image[] icons, String title, int selectedIndex)
	{
		if (menuDepth >= MAX_MENU_DEPTH) 
		{
			throw new IllegalStateException("przekroczono maksymaln\u0105 liczb\u0119 zagnie\u017cd\u017ce\u0144 menu" +
			", r\u00f3wn\u0105 " + MAX_MENU_DEPTH);
		}

		// Sprawdzenie poprawności tablicy ikon
		if (icons != null)
		{
			// Rozmiar tablicy z opisami nie zgadza się z rozmiarem tablicy ikon
			if (captions.length != icons.length)
				throw new IllegalArgumentException("captions.length musi byc rowne " +
				"icons.length");
	
			// Ikony muszą być Immutable
			if (icons[0].isMutable())
				throw new IllegalArgumentException("tablica obrazow icons musi zawiera\u0107 " +
						"obiekty Immutable");
		}
		
		// Indeks elementu zaznaczonego wykracza po za obszar dostepny w tablicy
		if (selectedIndex >= captions.length)
			throw new ArrayIndexOutOfBoundsException("selectedIndex > captions.length");

		// Opening a menu from a non-list screen starts a new stack, so depth only grows while
		// menus open from menus.
		if (!(GameUtils.getDisplay().getCurrent() instanceof List))
			menuDepth = 0;

		// The leading space is only in the displayed title. menuTitles keeps the plain title that
		// handleMenuAction compares with.
		menuLists[menuDepth] = new List(
				// odstęp przed tytułem
				" " + title, List.IMPLICIT, captions, icons);
		menuTitles[menuDepth] = title;

		menuLists[menuDepth].setSelectedIndex(selectedIndex, true);
		menuLists[menuDepth].setCommandListener(this);
		menuLists[menuDepth].addCommand(backCommand);

		// Only the first menu records where Back should finally lead.
		if (menuDepth == 0)
			returnDisplayable = GameUtils.getDisplay().getCurrent();
		GameUtils.setCurrent(menuLists[menuDepth]);
		menuDepth++;
	}
	
	protected final void showForm(Form form)
	{
		// Adding a command already on a Displayable has no effect, so reopening a form does not
		// duplicate OK.
		form.addCommand(okCommand);
		form.setCommandListener(this);
		currentForm = form;
		GameUtils.setCurrent(currentForm);
	}

	protected abstract void handleMenuAction(String menuTitle, int itemIndex);

	protected abstract void handleFormAction(Form form);

	public void pauseApp() 
	{
		game.pause();
	}

	public void destroyApp(boolean unconditional) 
	{
		if (game != null) 
		{
			game.onDestroy();
		}
	}

	protected abstract SplashCanvas createGame() throws Exception;

	protected void onSplash() 
	{
	}
	
	public final void setPending()
	{
		pending = true;
	}
}
