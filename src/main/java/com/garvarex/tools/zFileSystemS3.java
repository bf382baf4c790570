/*
 * Declares an empty class with no fields or methods.
 */
package com.garvarex.tools;

public class zFileSystemS3 {
}
