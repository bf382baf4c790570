/*
 * Maps product models between the enum, a short config name for parsing, and a display string. The
 * two directions use different strings.
 */
package com.garvarex.cloud;

public class Product {
	public enum Model {Unknown, SW510W, BYOD, VelocityGateway};
	
	public static String GetModelString(Model model) {
		String retval = "Unknown";
		
		if(model == Model.BYOD) 
			retval="BYOD";
		else if(model==Model.SW510W)
			retval="AT-UHD-SW-510W";
		else if(model==Model.VelocityGateway)
			retval="AT-VGW-250";
		return retval;
	}
	
	public static Model 	GetModel(String model) {
		Model retval=Model.Unknown;
		
		if(model!=null) {
			if(model.equalsIgnoreCase("Unknown")) 
				retval=Model.Unknown;
			else if(model.equalsIgnoreCase("SW510W")) 
				retval=Model.SW510W;
			else if(model.equalsIgnoreCase("BYOD")) 
				retval=Model.BYOD;
			else if(model.equalsIgnoreCase("Velocity")) 
				retval=Model.VelocityGateway;
		}

		return retval;
	}
}
