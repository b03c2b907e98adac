/*
 * Declares an empty public class holding no fields or methods.
 */
package com.prilaren.graph.engine;

public class PluginLoader {
}
