package game.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
		assertThrows(IllegalStateException.class, () -> GameUtils.localize("pts"));
		System.setProperty("microedition.locale", "pl-PL");
		GameUtils.initLocales(getClass().getResourceAsStream("/locale.bin"));
		assertEquals("pkt", GameUtils.localize("pts"));
		assertThrows(IllegalArgumentException.class, () -> GameUtils.localize("brak klucza"));
	}
}
