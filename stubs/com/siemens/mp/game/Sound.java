package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's speaker, a device: it prints the tone the phone would play.
 */
public class Sound
{
	public static void playTone(int frequency, int duration)
	{
		System.out.println("Sound: tone " + frequency + " Hz, " + duration + " ms");
	}
}
