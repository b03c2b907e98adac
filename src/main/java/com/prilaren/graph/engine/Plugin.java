package com.prilaren.graph.engine;

/**
 * The main plugin interface
 *
 */
public interface Plugin {

  /**
   * Must not return null: PluginContainer passes the array to Arrays.asList, which throws on null.
   */
  public PluginFunctionality[] getFunctionalityList();

}
