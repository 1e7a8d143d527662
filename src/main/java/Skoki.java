/*
 * Builds the game's menus and forms once the splash screen is up, and turns the player's choices
 * into calls on the SkiJumpCanvas game object. The framework's splash thread calls onSplash, which
 * runs initMenus to localize the captions, cut the menu icons from one image strip, build the
 * settings, player-count, per-player and options forms, and register the first jumpers. Afterwards
 * the framework routes list choices to handleMenuAction and confirmed forms to handleFormAction.
 * These read the widgets and push names, colours, counts and option flags back into the game. The
 * player arrays and the count choice are shared state that every rebuild of the jumper list reads.
 */
import game.framework.GameMidlet;
import game.framework.GameUtils;
import game.framework.SplashCanvas;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class Skoki extends GameMidlet 
{
	protected String helpText;
	
	protected String creditsText;
	
	private static String[] mainMenuItems;

	private String mainMenuTitle;

	private Image[] mainMenuIcons;

	private Form settingsForm;

	private ChoiceGroup soundChoice;

	/**
	 * Index 0 mirrors the sound checkbox and index 1 the light checkbox; getSelectedFlags fills
	 * the array in place, and both start on.
	 */
	private boolean[] soundFlags = {true, true, true};

	private ChoiceGroup playerCountChoice;

	private Form playerCountForm;

	private Form[] playerForms;

	private TextField[] nameFields;

	private ChoiceGroup[] colorChoices;

	private String spareTitle;

	public String[] playerNames;

	/**
	 * Per-player index into SkiJumpCanvas.countryNames, used as the selected entry of that
	 * player's colour choice; player i starts on entry i.
	 */
	public byte playerColors[] = {0, 1, 2, 3, 4, 5, 6, 7};

	private Form optionsForm;

	public ChoiceGroup optionsChoice;

	private Image[] spareIcons;

	private String playersTitle;

	/**
	 * Index of the player whose form was opened from the players menu, so confirming that form
	 * writes back to the same player.
	 */
	private int currentPlayer;

	@Override
	public void onSplash()
	{
		initMenus();
	}

	public void initMenus() 
	{
		super.onSplash();
		
		currentPlayer = 0;

		mainMenuTitle = GameUtils.localize("tytulMenu");

		helpText = GameUtils.localize("pomoc");
		creditsText = GameUtils.localize("o grze1") + "Example Studio" + 
			GameUtils.localize("o grze2") + "Jan 'nick' Kowalski";
			

		mainMenuItems = new String[] 
		{
			GameUtils.localize("menuKontynuuj"),
			GameUtils.localize("menuTrening"),
			GameUtils.localize("menuMistrzostwa"),
			GameUtils.localize("menuInstrukcje"),
			GameUtils.localize("menuNaj"),
			GameUtils.localize("menuIlosc"),
			GameUtils.localize("menuGracze"),
			GameUtils.localize("menuCheaty"),
			GameUtils.localize("menuUstawienia"),
			GameUtils.localize("menuOgrze"),
			GameUtils.localize("menuWyjdz") 
		};
		
		// The strip holds one frame per menu item side by side, so it is split into
		// mainMenuItems.length equal-width frames.
		Image[] icons = GameUtils.loadImageStrip("/m_icons.png", mainMenuItems.length, true);
		
		mainMenuIcons = new Image[icons.length];
		for (int i = 0; i < mainMenuItems.length; i++)
		{
			// Image.createImage(Image) gives immutable copies, which showMenu requires; the frames
			// from splitImage are mutable because they were drawn into.
			mainMenuIcons[i] = Image.createImage(icons[i]);
		}
		
		settingsForm = new Form(GameUtils.localize("tytulUstawien"));
		soundChoice = new ChoiceGroup(null, Choice.MULTIPLE);
		
		soundChoice.append(GameUtils.localize("IDzwiek"), null);
		soundChoice.append(GameUtils.localize("ISwiatlo"), null);
		// Sets the checkboxes from the stored flags before the form is ever shown, so both start
		// ticked.
		soundChoice.setSelectedFlags(soundFlags);
		settingsForm.append(soundChoice);
		
	
		playerCountForm = new Form(GameUtils.localize("Ilu graczy?"));
		playerCountChoice = new ChoiceGroup(null, Choice.EXCLUSIVE);
		
		playerCountChoice.append("1", null);
		playerCountChoice.append("2", null);
		playerCountChoice.append("3", null);
		playerCountChoice.append("4", null);
		playerCountChoice.append("5", null);
		playerCountChoice.append("6", null);
		playerCountChoice.append("7", null);
		playerCountChoice.append("8", null);
		
		// getPlayerCount is one-based and the choice index zero-based: a count of 3 selects entry
		// "3" at index 2.
		playerCountChoice.setSelectedIndex(((SkiJumpCanvas)game).getPlayerCount() - 1, true);
		
		playerCountForm.append(playerCountChoice);
		
		
		playersTitle = GameUtils.localize("Wybierz gracza");
		
		
		playerForms = new Form[8];
		playerNames = new String[8];
		for (int i = 0; i < playerNames.length; i++) 
		{
			playerNames[i] = GameUtils.localize("Gracz") + " " + (i + 1);
		}
		nameFields = new TextField[8];
		colorChoices = new ChoiceGroup[8];

		for (int i = 0; i < 8; i++) 
		{
			playerForms[i] = new Form(playerNames[i]);

			nameFields[i] = new TextField(null, playerNames[i], 12, TextField.ANY);
			// The colour choice lists country names, so a player's colour is stored as an index
			// into SkiJumpCanvas.countryNames.
			colorChoices[i] = new ChoiceGroup(null, Choice.EXCLUSIVE, SkiJumpCanvas.countryNames, null);
			colorChoices[i].setSelectedIndex(playerColors[i], true);

			playerForms[i].append(nameFields[i]);
			playerForms[i].append(colorChoices[i]);
		}
		
		optionsForm = new Form(null);
		// With no option bits set, the form only shows a hint and optionsChoice is not created.
		// Otherwise createOptionsForm replaces optionsForm with the checkbox version.
		if (((SkiJumpCanvas)game).getOptionBits() == 0)
		{
			optionsForm.append(GameUtils.localize("wskazowkaPomocy"));
		} else
		{
			createOptionsForm();
		}

		((SkiJumpCanvas)game).loadJumpers();
		// Registers one jumper per selected player, in slots counting down from 84.
		for (int i = 0; i < playerCountChoice.getSelectedIndex() + 1; i++)
		{
			((SkiJumpCanvas)game).setJumper(84 - i, playerNames[i], playerColors[i]);
		}
		
		int sflags = 0;
		// Only MODE_SOUND is set from the first option. MODE_VIBRATE stays clear, so
		// GameUtils.vibrate does nothing.
		if (soundFlags[0])
			sflags |= GameUtils.MODE_SOUND;
		GameUtils.setSoundFlags(sflags);
		// soundFlags[1] switches the device backlight on or off, as the settings form does later.
		GameUtils.setLight(soundFlags[1]);
	}
	public void showMainMenu() 
	{
		// Opens the main list with its first item selected; handleMenuAction recognizes it by
		// mainMenuTitle.
		showMenu(mainMenuItems, mainMenuIcons, mainMenuTitle, 0);
	}

	public void showPlayersMenu()
	{
		// Lists the names as they stand now, so a renamed player appears under the new name.
		showMenu(playerNames, null, playersTitle, 0);
	}

	protected void handleMenuAction(String listTitle, int selected) 
	{
		// Menus are told apart by their title strings, so mainMenuTitle and playersTitle must
		// differ.
		if (listTitle.equals(mainMenuTitle)) 
		{
			switch (selected) 
			{
					case 0: // kontynuuj
						GameUtils.setCurrent(game);
						break;
					// Both modes pass the zero-based count index; false starts training and true
					// starts a championship.
					case 1: // trening
						((SkiJumpCanvas)game).startHill(playerCountChoice.getSelectedIndex(), false);
						GameUtils.setCurrent(game);
						break;
					case 2: // mistrzostwa
						((SkiJumpCanvas)game).startHill(playerCountChoice.getSelectedIndex(), true);
						GameUtils.setCurrent(game);
						break;
					case 3:
						GameUtils.showText(helpText, GameUtils.localize("tytulPomoc"));
						break;
					case 4:
						// One block per hill: its name, then the best result. describeResult
						// already ends in a newline, so the added one leaves a blank line between
						// hills.
						String text = "";
						for (int i = 0; i < ((SkiJumpCanvas)game).hillCount; i++)
						{
							text = text.concat(((SkiJumpCanvas)game).hillNames[i] + "\n");
							text = text.concat(describeResult(i) + "\n");
						}
						GameUtils.showText(text, GameUtils.localize("tytulNaj"));
						break;
					case 5:
						showForm(playerCountForm);
						break;
					case 6:
						showPlayersMenu();
						break;
					case 7: // cheaty
						showForm(optionsForm);
						break;
					case 8: //  Ustawienia
						showForm(settingsForm);
						break;
					case 9: // o grze
						GameUtils.showText(creditsText + FRAMEWORK_CREDITS, GameUtils.localize("tytulOgrze"));
						break;
					case 10: // wyjdz
						// destroyApp lets the game clean up before notifyDestroyed ends the
						// MIDlet.
						destroyApp(false);
						notifyDestroyed();
						break;
					default:
						break;
			}
		} else if (listTitle.equals(playersTitle))
		{
			// Remembers the chosen index so the confirmed form updates this player.
			currentPlayer = selected;
			showForm(playerForms[currentPlayer]);
		}
	}

	private String describeResult(int n)
	{
		String result;
		
		int r = ((SkiJumpCanvas) game).bestScores[n];
		
		// Treats r as tenths of a metre with the tenths rounded down to 0 or 5: r = 1237 gives
		// 123, then 7 / 5 * 5 = 5, shown as "123.5m".
		result = ((SkiJumpCanvas) game).bestNames[n] + " " + r / 10 + "." + (r % 10 / 5) * 5 + "m\n";

		return result;
	}

	protected void handleFormAction(Form form) 
	{
		if (form == settingsForm) 
		{
			// Copies the checkbox state into soundFlags so the stored flags match the form.
			soundChoice.getSelectedFlags(soundFlags);
			
			int sflags = 0;
			if (soundFlags[0])
				sflags |= GameUtils.MODE_SOUND;
			GameUtils.setSoundFlags(sflags);
			GameUtils.setLight(soundFlags[1]);
			
		} else if (form == playerCountForm)
		{
			// While gameState is above 1 or a championship is on, the form closes without applying
			// the new count.
			if (SkiJumpCanvas.gameState > 1 ||
				((SkiJumpCanvas)game).championship)
				return;

			((SkiJumpCanvas)game).setPlayerCount(playerCountChoice.getSelectedIndex());
			((SkiJumpCanvas)game).loadJumpers();
			// The new count goes in as the zero-based index, and the jumper list is reloaded and
			// refilled for that many players.
			for (int i = 0; i < playerCountChoice.getSelectedIndex() + 1; i++)
			{
				((SkiJumpCanvas)game).setJumper(84 - i, playerNames[i], playerColors[i]);			
			}
		} else if (form == optionsForm)
		{			
			// An option counts only if its bit is set in optionBits and its box is ticked. With
			// optionBits 0 the && stops before optionsChoice, which then was never created.
			boolean[] selected = new boolean[5];
			if ((((SkiJumpCanvas) game).optionBits & 1) == 1 &&
				optionsChoice.isSelected(0))
				selected[0] = true;
			if ((((SkiJumpCanvas) game).optionBits & 2) == 2 &&
				optionsChoice.isSelected(1))
				selected[1] = true;
			if ((((SkiJumpCanvas) game).optionBits & 4) == 4 &&
				optionsChoice.isSelected(2))
				selected[2] = true;
			if ((((SkiJumpCanvas) game).optionBits & 8) == 8 &&
				optionsChoice.isSelected(3))
				selected[3] = true;
			if ((((SkiJumpCanvas) game).optionBits & 16) == 16 &&
				optionsChoice.isSelected(4))
				selected[4] = true;
				
			 ((SkiJumpCanvas) game).applyOptions(selected);
		
		} else 
		{
			// Reached for a per-player form, under the same lock as the count form.
			if (SkiJumpCanvas.gameState > 1 ||
				((SkiJumpCanvas)game).championship)
				return;
			
			// Stores the edited name and country index, then rebuilds the jumpers so the change
			// takes effect.
			playerNames[currentPlayer] = nameFields[currentPlayer].getString();
			playerColors[currentPlayer] = (byte) colorChoices[currentPlayer].getSelectedIndex();
			((SkiJumpCanvas)game).loadJumpers();
			for (int i = 0; i < playerCountChoice.getSelectedIndex() + 1; i++)
			{
				((SkiJumpCanvas)game).setJumper(84 - i, playerNames[i], playerColors[i]);			
			}
		}
	}

	protected SplashCanvas createGame() throws Exception 
	{
		// The framework shows this canvas first as the splash screen and keeps it as game.
		return new SkiJumpCanvas(this);
	}
	
	/**
	 * Replaces optionsForm with a form of five checkboxes, whose indexes 0 to 4 match option bits
	 * 1, 2, 4, 8 and 16 as read in handleFormAction.
	 */
	public void createOptionsForm()
	{
		optionsForm = new Form(null);
			
		optionsChoice = new ChoiceGroup(null, Choice.MULTIPLE);
		optionsChoice.append(GameUtils.localize("wybicie"), null);
		optionsChoice.append(GameUtils.localize("sila"), null);
		optionsChoice.append(GameUtils.localize("wiatr"), null);
		optionsChoice.append(GameUtils.localize("ladowanie"), null);
		optionsChoice.append(GameUtils.localize("pozycja"), null);
		
		optionsForm.append(optionsChoice);
	}

	
}
