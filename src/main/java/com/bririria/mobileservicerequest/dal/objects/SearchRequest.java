/*
 * Wraps a license plate so Gson serializes it as {"Search":{"LicensePlate":...}}, the body that
 * WebServiceClient posts to SearchJson.
 */
package com.bririria.mobileservicerequest.dal.objects;

public class SearchRequest
{
	public class SearchData
	{
		public String LicensePlate;
		
		public SearchData(String _license)
		{
			LicensePlate = _license;
		}
	}

	public SearchData Search;
	
	public SearchRequest(String license)
	{
		Search = new SearchData(license);
	}
}
