/*
 * Plugin that gives the engine a single functionality, OAuth2AuthCode, held in a static array
 * built once and returned by reference on each call.
 */
package com.prilaren.graph.engine.plugin;

import com.prilaren.graph.engine.Plugin;
import com.prilaren.graph.engine.PluginFunctionality;
import com.prilaren.graph.engine.plugin.authentication.OAuth2AuthCode;

public class Authentication implements Plugin
{
	private static final PluginFunctionality[] _sFunctionalitys =
	{
		new OAuth2AuthCode()
	};

	@Override
	public PluginFunctionality[] getFunctionalityList()
	{
		return _sFunctionalitys;
	}
}
