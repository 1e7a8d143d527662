package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Stand-in for the Siemens phone API's ExtendedImage, which no registry serves. It clears a mutable
 * image and copies it onto MicroEmulator's screen, where the phone copied it onto its display.
 */
public class ExtendedImage
{
	private final Image image;

	public ExtendedImage(Image image)
	{
		this.image = image;
	}

	/**
	 * Fills the whole image: 0 white, 1 black.
	 */
	public void clear(byte color)
	{
		Graphics g = image.getGraphics();
		g.setColor(color == 0 ? 0xffffff : 0x000000);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
	}

	/**
	 * Draws the image onto the screen at (x, y) from the shown canvas's origin.
	 */
	public void blitToScreen(int x, int y)
	{
		DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
		Image screen = display.getDisplayImage();
		if (screen == null)
			return;
		Rectangle origin = ((J2SEDeviceDisplay) display).getDisplayPaintable();
		screen.getGraphics().drawImage(image, origin.x + x, origin.y + y, Graphics.TOP | Graphics.LEFT);
	}
}
