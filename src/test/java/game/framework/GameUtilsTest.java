/*
 * Tests GameUtils on a bare MicroEmulator device with no game started, covering the locale strings
 * and the sound flags. localize refuses every lookup until initLocales has read a locale table,
 * then maps the keys and rejects unknown ones. The sound test captures standard output to see
 * which effects are printed.
 */
package game.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.microemu.app.Headless;

class GameUtilsTest
{
	@Test
	void localizeNeedsTheLocalesAndAKnownKey() throws Exception
	{
		// MicroEmulator with its launcher only: the device is there, no game has run.
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[0]);
		// Before initLocales, any lookup throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> GameUtils.localize("pts"));
		// Set before initLocales, so the table is read for this locale.
		System.setProperty("microedition.locale", "pl-PL");
		GameUtils.initLocales(getClass().getResourceAsStream("/locale.bin"));
		assertEquals("pkt", GameUtils.localize("pts"));
		assertThrows(IllegalArgumentException.class, () -> GameUtils.localize("brak klucza"));
		// A stream may hand out fewer bytes than a read asks for.
		GameUtils.initLocales(new FilterInputStream(getClass().getResourceAsStream("/locale.bin"))
		{
			public int read(byte[] b, int off, int len) throws IOException
			{
				// At most 8 bytes per read, so initLocales must keep reading until each field is
				// full.
				return super.read(b, off, Math.min(len, 8));
			}
		});
		assertEquals("pkt", GameUtils.localize("pts"));
	}

	@Test
	void soundOnlyPlaysTonesAndDoesNotVibrate()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			// With only MODE_SOUND set, the tone prints and the vibration prints nothing.
			GameUtils.setSoundFlags(GameUtils.MODE_SOUND);
			GameUtils.playTone(550, 700);
			GameUtils.vibrate(0, 300);
		} finally
		{
			System.setOut(out);
		}
		assertEquals("Sound: tone 550 Hz, 700 ms", printed.toString().trim());
	}
}
