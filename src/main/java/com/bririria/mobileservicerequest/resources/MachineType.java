/*
 * Machine kinds; AirMachine and CardReader override toString with spaced names, which MachineData
 * stores and matches when converting back.
 */
package com.bririria.mobileservicerequest.resources;

public enum MachineType
{
	Washer,
	Dryer,
	AirMachine {
	    public String toString()
	    {
	        return "Air Machine";
	    }
	},
	CardReader {
	    public String toString()
	    {
	        return "Card Reader";
	    }
	},		
	Changer,
	Unknown
}
