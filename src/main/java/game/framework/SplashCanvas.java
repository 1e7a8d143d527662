/*
 * Shows a centred splash image on a white screen and keeps a small state machine for the game
 * canvas built on it. GameMidlet's thread calls loadSplash, waits, then calls finish, which leaves
 * the splash state so paint here draws nothing more, and drops the image. pause and resume switch
 * only between running and paused, driven by the canvas's hide and show notifications.
 */
package game.framework;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas 
{
	public static final int splashWidth = 101;

	public static final int splashHeight = 80;

	protected static final int STATE_RUNNING = 10;

	protected static final int STATE_PAUSED = 20;

	protected static final int STATE_DONE = 30;

	protected static final int STATE_SPLASH = 40;

	public static int LEFT_KEY = -1;

	public static int RIGHT_KEY = -4;

	public static int defaultKey = RIGHT_KEY;

	/**
	 * Aktualny stan automatu stanów.
	 */
	protected volatile int state = STATE_SPLASH;

	protected GameMidlet gameMidlet;

	private static Image splashImage;

	public SplashCanvas(GameMidlet midlet) 
	{
		gameMidlet = midlet;
	}

	public void loadSplash() throws Exception 
	{
		try 
		{
			splashImage = Image.createImage("/splash.png");
			if (splashImage == null)
				state = STATE_DONE;
			else
				repaint();
		} catch (Exception ex) 
		{
		}
	}

	public void onDestroy() 
	{
	}

	public void paint(Graphics g) 
	{
		if (state == STATE_SPLASH) 
		{
			// These hold the full width and height; halving them gives the centre where the image
			// is drawn.
			int centerX = getWidth();
			int centerY = getHeight();

			g.setColor(0xffffff);
			g.fillRect(0, 0, centerX, centerY);

			if (splashImage != null) {
				g.drawImage(splashImage, centerX / 2, centerY / 2, Graphics.HCENTER
						| Graphics.VCENTER);
			}
		}
	}

	/**
	 * Pauzuje aplikację
	 */
	public void pause() 
	{
		if (state == STATE_RUNNING) 
		{
			state = STATE_PAUSED;
		}
	}

	/**
	 * Anuluje pauzę
	 */
	public void resume() 
	{
		if (state == STATE_PAUSED) 
		{
			state = STATE_RUNNING;
		}
	}

	protected void hideNotify() 
	{
		pause();
	}

	protected void showNotify() 
	{
		if (!isShown())
			resume();

	}

	/**
	 * Rozpoczyna grę
	 */
	public void start() 
	{
		state = STATE_RUNNING;
	}

	public void finish() 
	{
		state = STATE_DONE;
		splashImage = null; // allow garbage collector
	}

}
