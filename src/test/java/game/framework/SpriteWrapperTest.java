package game.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;
import org.microemu.app.Headless;

class SpriteWrapperTest
{
	@Test
	void insertedLayersAreCounted()
	{
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[0]);
		Image strip = Image.createImage(4, 4);
		SpriteWrapper.initLayers();
		SpriteWrapper.appendLayer(new SpriteWrapper(strip, null, 0, 0, 1));
		SpriteWrapper.insertLayer(0, new SpriteWrapper(strip, null, 0, 0, 1));
		// Index 2 is the end once both layers are counted, so this one is appended.
		SpriteWrapper.insertLayer(2, new SpriteWrapper(strip, null, 0, 0, 1));
		assertEquals(3, SpriteWrapper.getLayerCount());
	}
}
