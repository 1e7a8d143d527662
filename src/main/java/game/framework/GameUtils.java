package game.framework;

import com.siemens.mp.game.Light;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Vibrator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Static helpers shared by the framework: display switching, text and error screens, images,
 * sound, light, random numbers, record stores and localized strings.
 */
public class GameUtils 
{
	public static final Command okCommand = new Command("OK ", Command.EXIT, 99);

	private static Display display;

	private static GameMidlet midlet;

	private static boolean errorShown = false;

	private static StringBuffer systemLog; // null if OFF!

	public static final int MODE_SOUND = 1;

	public static final int MODE_VIBRATE = 2;

	private static int soundFlags = MODE_SOUND | MODE_VIBRATE;
	
	public static Displayable lastDisplayable;

	/**
	 * Ustawia biezacy ekran, o ile nie wyswietlono komunikatu o bledzie.
	 */
	public static void setCurrent(Displayable d) 
	{
		// After an error report, every later screen change is ignored, so the error stays visible.
		if (!errorShown)
			display.setCurrent(d);
	}

	public static final Display getDisplay() 
	{
		return display;
	}

	/*
	 * * Prosta (naiwna!) metoda wyświetlania tekstu na ekranie. Szkaradne, ale do
	 * wywołania okazjonalnie.
	 * 
	 * @param text
	 */
	public static void showText(String text, String title) 
	{
		midlet.setPending();
		showTextForm(text, title);
	}

	public static void showTextForm(String text, String title) 
	{
		// Remembers the screen to go back to when OK is pressed and no menu is pending.
		lastDisplayable = display.getCurrent();

		Form form = new Form(title);

		form.append(text);
		form.addCommand(okCommand);
		form.setCommandListener(midlet);
		setCurrent(form);
	}

	public static void appendLog(String text) 
	{
		// The log is created on first use. Once it exists, its contents are appended to every
		// error report.
		if (systemLog == null) { // initLog
			systemLog = new StringBuffer(100);
			systemLog.append("\n\nSYSTEM LOG:\n");
		}
		systemLog.append("*" + text); // appendLog
	}

	public static void reportError(Exception ex) 
	{
		reportErrorIn(ex, "brak opisu");
	}

	public static void reportErrorIn(Exception ex, String context) 
	{
		String textContent = localize("framework.blad") + " <" + context + ">" +
			"\nIn thread :" + Thread.currentThread().toString() + "\n" +
			ex.toString() + ((systemLog == null) ? "" : systemLog.toString());
			
		System.err.println("<<<<-------------------WYJĄTEK-------------------->>>>>\n" +
			textContent);

		System.err.println("-------------------------------------------------------");
		ex.printStackTrace();
		System.err.println("-------------------------------------------------------");

		// Shown before errorShown is set, because setCurrent does nothing once the flag is set.
		// For the same reason, any later error report is not displayed.
		showTextForm(textContent, localize("framework.tytulBledu"));
		errorShown = true;
	}

	/**
	 * @param midlet
	 * @param display
	 */
	public static final void initUtils(GameMidlet midlet, Display display)
	{
		GameUtils.display = display;
		GameUtils.midlet = midlet;
	}

	/**
	 * Wczytuje obraz bez skalowania i dzieli go na klatki.
	 * 
	 * @param path
	 *            sciezka do pliku z obrazem
	 * @param frameCount
	 *            liczba klatek
	 * @param horizontal
	 *            true - klatki obok siebie, false - klatki jedna pod druga
	 * @return tablica klatek
	 */
	public static final Image[] loadImageStrip(String path, int frameCount,
			boolean horizontal) 
	{
		Image imageStrip = null;
		try
		{
			imageStrip = com.siemens.mp.ui.Image.createImageWithoutScaling(path);
		} catch (Exception ex)
		{
			reportErrorIn(ex, "loadImageTable " + path);
		}
		return splitImage(imageStrip, frameCount, horizontal);
	}

	public static final Image[] splitImage(Image imageStrip, int frameCount, boolean horizontal) 
	{
		Image[] result = new Image[frameCount];
		int frameHeight;
		int frameWidth;
		if (horizontal) 
		{
			frameHeight = imageStrip.getHeight();
			// With horizontal true, frames lie side by side: a 110 px strip with 11 frames gives 10
			// px frames, and frame i is drawn shifted left by i * 10.
			frameWidth = imageStrip.getWidth() / frameCount;
		} else 
		{
			frameHeight = imageStrip.getHeight() / frameCount;
			frameWidth = imageStrip.getWidth();
		}
		int dx, dy;

		// Creating image table
		for (int i = 0; i < result.length; i++) 
		{
			// Each frame is a new mutable image, so callers needing immutable images must copy
			// them.
			result[i] = Image.createImage(frameWidth, frameHeight);
			
			if (horizontal) 
			{
				dx = -i * frameWidth;
				dy = 0;
			} else 
			{
				dx = 0;
				dy = -i * frameHeight;
			}
			result[i].getGraphics().drawImage(imageStrip, dx, dy, Graphics.TOP | Graphics.LEFT);
		}
		
		return result;
	}

	/**
	 * Ustawia flagi dzwieku i wibracji
	 * 
	 * @param mode
	 *            MODE_SOUND - dzwiek, MODE_VIBRATE - wibracje
	 */
	public static void setSoundFlags(int mode) 
	{
		soundFlags = mode;
	}

	/**
	 * Odtwarza ton o podanej czestotliwosci i dlugosci, jesli dzwiek jest wlaczony.
	 * 
	 * @param frequency
	 * @param duration
	 */
	public static final void playTone(int frequency, long duration) 
	{
		// MODE_SOUND gates sound and MODE_VIBRATE gates vibration. The default is both on.
		if ((soundFlags & MODE_SOUND) != 0)
		{
			Sound.playTone(frequency, (int) duration);
		}
	}

	/**
	 * Wlacza wibracje na podany czas, jesli wibracje sa wlaczone.
	 * 
	 * @param frequency
	 *            nieuzywana
	 * @param duration
	 *            dlugosc wibrowania wyrazona w milisekundach
	 */
	public static final void vibrate(int frequency, long duration) 
	{
		if ((soundFlags & MODE_VIBRATE) != 0)
		{
			Vibrator.triggerVibrator((int) duration);
		}
	}

	public static void setLight(boolean on) 
	{
		if (on)
			Light.setLightOn();
		else
			Light.setLightOff();
	}

	public static final Random random = new Random(System.currentTimeMillis());

	public static final int nextPositiveRandom() 
	{
		int result = random.nextInt();
		// Equivalent to negation. Integer.MIN_VALUE has no positive counterpart and is returned
		// unchanged.
		if (result < 0)
			result = ~result + 1;
		return result;
	}

	private static final byte[] EMPTY_BYTES = {};

	/**
	 * Opened stores are cached by name and reused for the life of the class.
	 */
	private static Hashtable recordStores = new Hashtable();

	private static final String outOfMemoryMessage =
		"Pami\u0119\u0107 dla danych programu jest pe\u0142na. " +
		"Musisz zwolni\u0107 miejsce i ponownie uruchomi\u0107 aplikacj\u0119. ";
	
	public static final byte[] loadRecord(String name)
	{
		byte[] result = EMPTY_BYTES;
		try
		{
			Object o = recordStores.get(name);
			RecordStore rs;
			if (o == null)
			{
				// domyslnie tworzy ...
				rs = RecordStore.openRecordStore(name, true);
				recordStores.put(name, rs);
			}
			else
				rs = (RecordStore) o;
			
			// Each store keeps its data in record 1 only. A missing record yields the empty array,
			// and other failures are reported and also return it.
			result = rs.getRecord(1);
				
		} catch (RecordStoreFullException ex)
		{
			reportErrorIn(ex, outOfMemoryMessage);			
		} catch (InvalidRecordIDException ex)
		{
			// brak rekordu - zwracana jest pusta tablica
		} catch (Exception ex) 
		{			
			reportErrorIn(ex, "loadBytesFromRMS name=" + name);
		}
		return result;
	}

	public static final void saveRecord(String name, byte[] bytes) 
	{
		try 
		{
			Object o = recordStores.get(name);
			RecordStore rs;
			if (o == null)
			{
				// domyslnie tworzy ...
				rs = RecordStore.openRecordStore(name, true);
				recordStores.put(name, rs);
			}
			else
				rs = (RecordStore) o;
			
			try
			{
				// On a new store, addRecord creates ID 1, since RMS record IDs start at 1, so
				// later loads find it.
				rs.setRecord(1, bytes, 0, bytes.length);
			} 
			catch (InvalidRecordIDException ex)
			{
				// jesli pierwszy rekord nie istnieje - dodaj go
				rs.addRecord(bytes, 0, bytes.length);
			}
			
		} catch (RecordStoreFullException ex) 
		{	
			reportErrorIn(ex, outOfMemoryMessage);
		} catch (Exception ex) 
		{			
			reportErrorIn(ex, "writeBytesToRMS name=" + name);
		} 
	}

	/* ---------------------------- lokalizacja ----------------------------- */

	private static Hashtable localeStrings;
	
	/**
	 * Metoda do inicjowania danych lokalizacyjnych.
	 * Wczytuje klucze i teksty ze strumienia i wybiera jezyk
	 * zgodny z wlasciwoscia microedition.locale.
	 */
	public static final void initLocales(InputStream localeStream) throws Exception
	{
		DataInputStream in = new DataInputStream(localeStream);
		byte[] localeBinBytes = new byte[in.readInt()];
		// Layout is an int byte count, then a short key count, the keys, an unsigned byte locale
		// count, the locale names, and one string table per locale in that order.
		in.readFully(localeBinBytes);
		in.close();
		in = new DataInputStream(new ByteArrayInputStream(localeBinBytes));
		short numStrings = in.readShort();
		String[] keys = new String[numStrings];
		readStrings(in, keys);

		String locale = System.getProperty("microedition.locale");
		// A device with no locale property gets locale 0, as with no match below.
		if (locale == null)
			locale = "";

		// Only the language part is compared, so "pl-PL" matches "pl".
		int i = locale.indexOf('-');
		if (i >= 0)
		{
			locale = locale.substring(0, i);
		}

		int numLocales = in.readUnsignedByte();

		int foundLocale = 0;
		for (i = 0; i < numLocales; i++)
		{
			String localeFromBin = in.readUTF();
			if (localeFromBin.equals(locale))
			{
				// No match leaves locale 0 as the default. With duplicate names, the last one
				// wins.
				foundLocale = i;
			}
		}

		String[] strings = new String[numStrings];
		// Tables are read in order up to the chosen one. Each read overwrites the previous, so the
		// table kept is the match.
		for (i = 0; i <= foundLocale; i++)
		{
			readStrings(in, strings);
		}

		localeStrings = new Hashtable();
		for (i = 0; i < strings.length; i++)
		{
			localeStrings.put(keys[i], strings[i]);
		}
		
	}
	
	private static final void readStrings(DataInputStream in, String[] a)
		throws Exception
	{
		for (int i = 0; i < a.length; i++)
		{
			a[i] = in.readUTF();
		}
	}

	public static final String localize(String key)
	{
		// Missing keys throw rather than fall back, so every key used must exist in locale.bin.
		if (localeStrings == null)
			throw new IllegalStateException("zawołano metodę localize bez " +
				"uprzedniego zainicjalizowania metodą " +
				"initLocales");
			
		Object o = localeStrings.get(key);
		if (o == null)
			throw new IllegalArgumentException("Nie istnieje taki klucz do przetłumaczenia: \"" + 
				key + "\"");
			
		return (String) o;
	}	
}
