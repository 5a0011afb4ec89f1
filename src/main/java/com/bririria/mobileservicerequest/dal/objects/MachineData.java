/*
 * Carries one machine's site, address, problem and contact fields as public fields that Gson
 * writes to and reads from JSON. It is both the body of a submit request and the parsed reply of a
 * search. The machine type is kept as text: the constructor writes it from the enum's toString,
 * and getMachineTypeEnum reads it back, so both must match MachineType's display names.
 */
package com.bririria.mobileservicerequest.dal.objects;

import com.bririria.mobileservicerequest.resources.MachineType;

import java.io.Serializable;

public class MachineData implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public String LicensePlate;
	public String SiteID;
	public String SiteName;
	public String Address;
	public String City;
	public String State;
	public String Zip;
	public String ProblemCode;
	public String Note;
	public String Email;
	// Serialized by name, so the field name is also the JSON key
	public String MachineType_2;
	
	/**
	 * Joins the site name, the street and "City, State Zip" on three lines; a null field prints as
	 * "null".
	 */
	public String getAddress()
	{
		return SiteName + "\n" + Address + "\n" + City + ", " + State + " " + Zip;
	}
	
	/**
	 * Compares the text case-insensitively with each display name and falls back to Unknown for
	 * null or unmatched text. For example, "air machine" gives AirMachine, but the enum name
	 * "AirMachine" matches nothing and gives Unknown.
	 */
	public MachineType getMachineTypeEnum()
	{
		MachineType retVal = MachineType.Unknown;
		
		if (MachineType_2 == null)
			retVal = MachineType.Unknown;
		else if (MachineType_2.equalsIgnoreCase("Washer"))
			retVal = MachineType.Washer;
		else if (MachineType_2.equalsIgnoreCase("Dryer"))
			retVal = MachineType.Dryer;
		else if (MachineType_2.equalsIgnoreCase("Air Machine"))
			retVal = MachineType.AirMachine;
		else if (MachineType_2.equalsIgnoreCase("Card Machine") || MachineType_2.equalsIgnoreCase(MachineType.CardReader.toString()))
			retVal = MachineType.CardReader;
		else if (MachineType_2.equalsIgnoreCase("Changer"))
			retVal = MachineType.Changer;
		
		return retVal;
	}
	
	/**
	 * Set only from a server reply; the constructor leaves them null and false.
	 */
	public String ErrorMessage;
	public boolean Success;
	
	/**
	 * _Machine must be non-null because its toString is stored; Unknown is stored as "Unknown" and
	 * reads back as Unknown through the fallback.
	 */
	public MachineData(String _siteID,
			String _siteName,
			String _address,
			String _city,
			String _state,
			String _postal,
			String _LicensePlate,
			MachineType _Machine,
			String _problemCode,
			String _email,
			String _note)
	{
		SiteID = _siteID;
		SiteName = _siteName;
		Address = _address;
		City = _city;
		State = _state;
		Zip = _postal;
				
		LicensePlate = _LicensePlate;
		MachineType_2 = _Machine.toString();
		ProblemCode = _problemCode;
		Email = _email;
		Note = _note;
	}
}
