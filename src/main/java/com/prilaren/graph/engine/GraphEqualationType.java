package com.prilaren.graph.engine;

/**
 * Kinds of relation a GraphEquation can stand for; each constant's example shows the shape of the
 * relation.
 */
public enum GraphEqualationType {
	/**
	 * A GraphEquation-IF-THEN relation.
	 * For example: a GraphEquation-link between P1 and e1.
	 */
	IF_THAN,

	/**
	 * A GraphEquation-ABSTRACTION relation.
	 * For example: P1 are a abstracted GraphEquation of P3 if there are a strong connection between P3 and P1.
	 */
	ABSTRACTION,

	/**
	 * A GraphEquation-INTERCONNECTION relation.
	 * For example: P1 <--> P2
	 */
	INTERCONNECTION
}
