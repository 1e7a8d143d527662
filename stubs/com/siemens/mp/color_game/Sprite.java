package com.siemens.mp.color_game;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens phone API's Sprite, which no registry serves. It hands on to MIDP 2.0's
 * Sprite, which does the same work.
 */
public class Sprite extends javax.microedition.lcdui.game.Sprite
{
	public Sprite(Image image, int frameWidth, int frameHeight)
	{
		super(image, frameWidth, frameHeight);
	}

	public Sprite(Sprite sprite)
	{
		super(sprite);
	}
}
