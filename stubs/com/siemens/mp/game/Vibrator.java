package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's vibrator, a device: it prints what the phone would do.
 */
public class Vibrator
{
	public static void triggerVibrator(int duration)
	{
		System.out.println("Vibrator: " + duration + " ms");
	}
}
