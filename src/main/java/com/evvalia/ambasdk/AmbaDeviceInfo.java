/*
 * A plain holder of device description fields on top of a raw HashMap; the fields are ordinary
 * members, not map entries.
 */
package com.evvalia.ambasdk;

import java.util.HashMap;

public class AmbaDeviceInfo extends HashMap
{
	public String 				brand				= null;
	public String 				model				= null;
	public String 				appLogo				= null;
	public String 				appType				= null;
	public String 				apiVersion			= null;
	public String 				fwVersion			= null;
	public String 				chip				= null;
	public String  				secPosfix			= null;
	public String 				mediaFolder			= null;
	public String 				eventFolder			= null;
	public String 				http				= null;
}
