/*
 * Declares a zThread subclass that adds no fields or methods.
 */
package com.garvarex.cloud.eventengine;

import com.garvarex.tools.zThread;

public class Rs232InEventClient extends zThread
{
}
