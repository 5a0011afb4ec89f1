/*
 * Nests a MachineData under the key "Submit" as the body posted to SubmitJson.
 */
package com.bririria.mobileservicerequest.dal.objects;

public class SubmitRequest
{
	public MachineData Submit;
	
	public SubmitRequest(MachineData md)
	{
		Submit = md;
	}
}
