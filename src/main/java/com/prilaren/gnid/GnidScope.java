package com.prilaren.gnid;

import java.math.BigInteger;

/**
 * The scope of a Gnid: all of its components but the last one.
 */
public class GnidScope {

	final BigInteger[] components;

	public GnidScope(long... components) {
		this.components = new BigInteger[components.length];
		for(int i = 0; i < components.length; i++)
			this.components[i] = BigInteger.valueOf(components[i]);
	}

	/**
	 * Takes the array as is, without copying; callers must not change it afterwards.
	 */
	GnidScope(BigInteger[] components) {
		this.components = components;
	}
}
