/*
 * Models an identifier as a private array of BigInteger components, split into a scope (all but
 * the last) and an identifier (the last). Every constructor copies its input, and add and
 * increment build a new Gnid from getScope plus a changed identifier, so the original never
 * changes. valueOf parses the dot-joined hex form that toString prints. equals, hashCode and
 * compareTo all work on the component array.
 */
package com.prilaren.gnid;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * A global node identifier: a sequence of non-negative components.
 * Its string form is the components in lower-case hex joined by dots, e.g. "0.0.f4243.5".
 */
public class Gnid implements Comparable<Gnid> {

	public static class Comparator implements java.util.Comparator<Gnid> {
		@Override
		public int compare(Gnid first, Gnid second) {
			return first.compareTo(second);
		}
	}

	private final BigInteger[] components;

	public Gnid(long... components) {
		// GnidScope is used here only to turn the longs into BigIntegers; the delegated
		// constructor then clones that array.
		this(new GnidScope(components).components);
	}

	public Gnid(BigInteger[] components) {
		this.components = components.clone();
	}

	public Gnid(GnidScope scope, long identifier) {
		this(scope, BigInteger.valueOf(identifier));
	}

	public Gnid(GnidScope scope, BigInteger identifier) {
		// copyOf extends a copy of the scope's array by one empty slot, which the identifier
		// fills, so scope and Gnid share no array; scope 1337 with identifier 10 gives 1337.a.
		components = Arrays.copyOf(scope.components, scope.components.length + 1);
		components[scope.components.length] = identifier;
	}

	public Gnid(Gnid other) {
		this(other.components);
	}

	public static Gnid valueOf(String str) throws IllegalArgumentException {
		// Each part needs at least one hex digit, so "", "1..2", ".1" and "1." fail here; split
		// alone would drop the trailing empty part of "1." and accept it.
		if(!str.matches("[0-9a-fA-F]+(\\.[0-9a-fA-F]+)*"))
			throw new IllegalArgumentException("Malformed gnid: " + str);

		String[] parts = str.split("\\.");
		BigInteger[] components = new BigInteger[parts.length];
		for(int i = 0; i < parts.length; i++)
			components[i] = new BigInteger(parts[i], 16);
		return new Gnid(components);
	}

	public BigInteger getIdentifier() {
		return components[components.length - 1];
	}

	public GnidScope getScope() {
		// A fresh copy of all but the last component, so changing the returned scope cannot reach
		// this Gnid.
		return new GnidScope(Arrays.copyOf(components, components.length - 1));
	}

	public Gnid add(BigInteger value) {
		return new Gnid(getScope(), getIdentifier().add(value));
	}

	public Gnid increment() {
		return add(BigInteger.ONE);
	}

	/*
	 * true if this gnid begins with the components of the scope and is longer
	 */
	public boolean isSubsetOf(GnidScope scope) {
		// Equal length fails as well, so a Gnid is never a subset of a scope as long as itself: 0
		// is not in scope 0.
		if(components.length <= scope.components.length)
			return false;
		for(int i = 0; i < scope.components.length; i++) {
			if(!components[i].equals(scope.components[i]))
				return false;
		}
		return true;
	}

	@Override
	public int compareTo(Gnid other) {
		// Components compare as numbers, not as text, so 1.2 comes before 1.a, which is 1.10 in
		// decimal.
		int length = Math.min(components.length, other.components.length);
		for(int i = 0; i < length; i++) {
			int comp = components[i].compareTo(other.components[i]);
			if(comp != 0)
				return comp;
		}
		// a shorter prefix comes first
		return components.length - other.components.length;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Gnid)
			return Arrays.equals(components, ((Gnid) obj).components);
		return false;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(components);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < components.length; i++) {
			if(i > 0)
				sb.append('.');
			// toString(16) writes lower case with no leading zeros, so 1000003 prints as f4243.
			sb.append(components[i].toString(16));
		}
		return sb.toString();
	}

	public String toJSONString() {
		return "\"" + toString() + "\"";
	}
}
