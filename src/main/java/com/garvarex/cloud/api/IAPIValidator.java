/*
 * Contract for a named value check with an id, a description and a Validate result.
 */
package com.garvarex.cloud.api;

public interface IAPIValidator 
{
	public static class ValidateResponse
	{
		public boolean success;
		public int error_number;
		public String error;
	}
	
	public String GetID();
	public String GetDescription();
	public ValidateResponse Validate(String value);
}
