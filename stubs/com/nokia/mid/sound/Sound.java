package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia phone API's Sound, which no registry serves. The game only declares
 * fields of this type.
 */
public class Sound
{
}
