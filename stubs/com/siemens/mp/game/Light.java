package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's backlight, a device: it prints what the phone would do.
 */
public class Light
{
	public static void setLightOn()
	{
		System.out.println("Light: on");
	}

	public static void setLightOff()
	{
		System.out.println("Light: off");
	}
}
