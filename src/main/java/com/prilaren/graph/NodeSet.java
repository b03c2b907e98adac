/*
 * Set of nodes that adds cloning, a BigInteger size and a first element.
 */
package com.prilaren.graph;

import java.math.BigInteger;
import java.util.Set;

public interface NodeSet extends Set<Node>
{
	NodeSet clone() throws CloneNotSupportedException;
	
	/* BigSet */
	public BigInteger bsize(); 
	
	public Node first(); 

}
