/*
 * Plugin that bundles Arithmetics and ValuePusher in a static array built once when the class
 * loads; getFunctionalityList returns that same array to each caller.
 */
package com.prilaren.graph.engine.plugin;

import com.prilaren.graph.engine.Plugin;
import com.prilaren.graph.engine.PluginFunctionality;
import com.prilaren.graph.engine.plugin.arithmetics.Arithmetics;
import com.prilaren.graph.engine.plugin.arithmetics.ValuePusher;

public class NativeArithmetics implements Plugin
{
	private static final PluginFunctionality[] _sFunctionalitys =
	{
		new Arithmetics(), new ValuePusher()
	};

	@Override
	public PluginFunctionality[] getFunctionalityList()
	{
		return _sFunctionalitys;
	}
}
