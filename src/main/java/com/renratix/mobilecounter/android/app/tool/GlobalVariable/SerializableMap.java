/*
 * Wraps a string-keyed map in a Serializable holder.
 */
package com.renratix.mobilecounter.android.app.tool.GlobalVariable;

import java.io.Serializable;
import java.util.Map;

public class SerializableMap implements Serializable {

	/**
	 * Serializing fails unless the map and its values are serializable.
	 */
	private Map<String, Object> map;

	public final Map getMap()
	{
		return map;
	}

	public final void setMap(Map map)
	{
		this.map = map;
	}
}
