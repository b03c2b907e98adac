/*
 * Plugin whose functionality list is an empty static array, so it adds no patterns or match
 * handlers to the engine.
 */
package com.prilaren.graph.engine.plugin;

import com.prilaren.graph.engine.Plugin;
import com.prilaren.graph.engine.PluginFunctionality;

public class BasicLogicOperations implements Plugin
{
	private static final PluginFunctionality[] _sFunctionalitys =
	{
	};

	@Override
	public PluginFunctionality[] getFunctionalityList()
	{
		return _sFunctionalitys;
	}
}
