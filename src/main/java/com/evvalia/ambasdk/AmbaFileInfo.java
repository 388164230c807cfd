/*
 * Media dimensions and duration, each defaulting to 0.
 */
package com.evvalia.ambasdk;

public class AmbaFileInfo
{
	public int height					= 0;
	public int width					= 0;
	public int duration					= 0;
}
