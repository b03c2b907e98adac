/*
 * Plugin that gives the engine three HTTP-related functionalities, HttpRequest, RESTCallInit and
 * RESTCallFinish, held in one static array created at class load and returned by reference.
 */
package com.prilaren.graph.engine.plugin;

import com.prilaren.graph.engine.Plugin;
import com.prilaren.graph.engine.PluginFunctionality;
import com.prilaren.graph.engine.plugin.http.HttpRequest;
import com.prilaren.graph.engine.plugin.http.RESTCallFinish;
import com.prilaren.graph.engine.plugin.http.RESTCallInit;

public class Http implements Plugin
{
	private static final PluginFunctionality[] _sFunctionalitys =
	{
		new HttpRequest(), new RESTCallInit(), new RESTCallFinish()
	};

	@Override
	public PluginFunctionality[] getFunctionalityList()
	{
		return _sFunctionalitys;
	}
}
