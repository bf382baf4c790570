/*
 * Maps property names to validator type ids, and type ids to IAPIValidator instances. Callers get
 * a property's type from GetValidatorType and pass it, with the value, to Validate.
 */
package com.garvarex.cloud.api;

import java.util.HashMap;
import java.util.Map;

public class zPropertyValidatorEngine 
{
	
	/**
	 * Accepts only the exact strings "true" and "false"; "True", "1" and null fail with the same
	 * message.
	 */
	class Validator_Boolean implements IAPIValidator
	{

		@Override
		public String GetID() 
		{
			return "boolean";
		}

		@Override
		public String GetDescription() 
		{
			return "'true' or 'false'";
		}

		@Override
		public ValidateResponse Validate(String value) 
		{
			ValidateResponse vr = new ValidateResponse();
			
			if (value!=null)
			{
				if( (value.equals("true")) || (value.equals("false")))
				{
					vr.success = true;
				}
				else
				{
					vr.success = false;
					vr.error = "Value must be either 'true' or 'false'";
				}
			}
			else
			{
				vr.success = false;
				vr.error = "Value must be either 'true' or 'false'";
			}
			return vr;
		}
	}
	
	Map<String, String> map_propertyvalidator = new HashMap<String, String>();
	Map<String, IAPIValidator> map_propertyvalidatorfunction = new HashMap<String, IAPIValidator>();
	
	public zPropertyValidatorEngine()
	{
		Init();
	}
	
	public void Init()
	{
		InitializeValidators();
		InitializeValidatorFunctions();
	}
	
	void InitializeValidators()
	{
		
	}
	
	void InitializeValidatorFunctions()
	{
		map_propertyvalidatorfunction.put("boolean", new Validator_Boolean());
	}
	
	public String GetValidatorType(String property)
	{
		String validatortype = "";
		
		// A property missing from the map gives "" rather than null.
		validatortype = map_propertyvalidator.getOrDefault(property, "");		
		
		return validatortype;
	}
	
	public IAPIValidator.ValidateResponse Validate(String validatortype, String value)
	{
		IAPIValidator.ValidateResponse resp = null;
		
		// An unknown type id, including "", gives a null response, so callers must check for null
		// before reading success.
		IAPIValidator func = map_propertyvalidatorfunction.get(validatortype);
		
		if (func!=null)
		{
			resp = func.Validate(value);
		}
		
		return resp;
		
	}
}
