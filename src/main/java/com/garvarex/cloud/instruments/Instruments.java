/*
 * Holds one Temperature reader as a public field for callers to query.
 */
package com.garvarex.cloud.instruments;

public class Instruments
{
	public Temperature temperature = new Temperature();

}
