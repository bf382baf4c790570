/*
 * Fields for a JWT header: signing algorithm and x5t certificate thumbprint.
 */
package com.garvarex.cloud.calendar.google;

public class AssertionHeader {
	String alg = "RS256";
	public String x5t;
}
