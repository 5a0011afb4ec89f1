/*
 * Reply type that Gson fills from the SubmitJson response and passes to the submit callback.
 */
package com.bririria.mobileservicerequest.dal.objects;

public class SubmitResponse
{
	public String Message;
	public String ErrorMessage;
	public boolean Success;
}
