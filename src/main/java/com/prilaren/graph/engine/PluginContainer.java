package com.prilaren.graph.engine;

import com.prilaren.graph.engine.plugin.Authentication;
import com.prilaren.graph.engine.plugin.Http;
import com.prilaren.graph.engine.plugin.NativeArithmetics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PluginContainer {

	/**
	 * Shared by every container and filled on the first construction, so all containers hold the
	 * same built-in plugin instances.
	 */
	private static List<Plugin> staticPluginLists;

	private List<Plugin> dynamicPluginList; // runtime plugins

	private List<Plugin> disableStaticPluginList; // add plugins to filter out the default plugins.

	private List<Plugin> allActivPlugins; // fusion of static and dynamic

	private static void initStaticPlugins() {
		staticPluginLists = new ArrayList<Plugin>();
		staticPluginLists.add(new Http());
		staticPluginLists.add(new NativeArithmetics());
		staticPluginLists.add(new Authentication());
	}

	public PluginContainer() {
		super();
		if (staticPluginLists==null)
			initStaticPlugins();
		dynamicPluginList = new ArrayList<Plugin>();
		disableStaticPluginList = new ArrayList<Plugin>();
		allActivPlugins = new ArrayList<Plugin>();
		allActivPlugins.addAll(staticPluginLists);
		// The disable list was just created, so this removes nothing here; removal matches plugins
		// by equals.
		allActivPlugins.removeAll(disableStaticPluginList);
	}

	/**
	 * @return the list
	 */
	public List<Plugin> getList() {
		// Returns the live list, so changes by the caller change this container.
		return allActivPlugins;
	}

	/**
	 * Adds a runtime plugin
	 * @param plugin
	 * @return true if plugin was added. See Collection#add
	 */
	public boolean add(Plugin plugin) {
		// Duplicates are kept, and the result is always true.
		dynamicPluginList.add(plugin);
		allActivPlugins.add(plugin);
		return true;
	}

	/**
	 * Collects all plugin Functionalities.
	 * @return all Plugin Functionalities in one list.
	 */
	public List<PluginFunctionality> getFunctionalityList() {
		List<PluginFunctionality> ret = new ArrayList<PluginFunctionality>();
		for(Plugin plugin: allActivPlugins) {
			ret.addAll(Arrays.asList(plugin.getFunctionalityList()));
		}

		// Sorted so functionalities whose pattern has more variable-node-to-node edges come first,
		// for example 5 before 2; the sort is stable, so equal counts keep plugin order.
		Collections.sort(ret, new Comparator<PluginFunctionality>() {
			@Override
			public int compare(PluginFunctionality o1, PluginFunctionality o2) {
				return o2.getPattern().getVariableNodeToNodeEdgeCount()-o1.getPattern().getVariableNodeToNodeEdgeCount();
			}
		});


		return ret;
	}
}
