package com.siemens.mp.color_game;

/**
 * Stand-in for the Siemens phone API's LayerManager, which no registry serves. It hands on to MIDP
 * 2.0's LayerManager, which does the same work.
 */
public class LayerManager extends javax.microedition.lcdui.game.LayerManager
{
}
