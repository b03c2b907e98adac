/*
 * JUnit tests of Gnid: the hex string form and its parsing, the ordering, the split into scope and
 * identifier with arithmetic on the identifier, and the prefix test isSubsetOf.
 */
package com.prilaren.gnid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GnidTest {

	@Test
	public void stringFormRoundTrips() {
		Gnid gnid = new Gnid(0, 0, 1000003, 5);
		// 1000003 is f4243 in hex, and a zero component prints as a single 0.
		assertEquals("0.0.f4243.5", gnid.toString());
		assertEquals(gnid, Gnid.valueOf("0.0.f4243.5"));
		assertEquals(gnid.hashCode(), Gnid.valueOf("0.0.f4243.5").hashCode());
		assertEquals("\"1337.0\"", Gnid.valueOf("1337.0").toJSONString());
	}

	@Test
	public void malformedStringsAreRefused() {
		// Each string breaks the pattern valueOf checks: empty input, an empty part, a leading or
		// trailing dot, a sign, and a letter that is not hex.
		for(String str : new String[] { "", "1..2", ".1", "1.", "1.-2", "1.g" }) {
			try {
				Gnid.valueOf(str);
				// An AssertionError is not caught by the IllegalArgumentException clause, so an
				// accepted string fails the test.
				throw new AssertionError("accepted " + str);
			} catch(IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void ordersComponentByComponentShorterPrefixFirst() {
		// The list is in the expected order: 1 before 1.0 because a shorter prefix comes first,
		// and 1.2 before 1.10 because components compare as numbers.
		List<Gnid> sorted = Arrays.asList(new Gnid(1), new Gnid(1, 0), new Gnid(1, 2), new Gnid(1, 10), new Gnid(2));
		for(int i = 0; i + 1 < sorted.size(); i++) {
			assertTrue(sorted.get(i) + " < " + sorted.get(i + 1), sorted.get(i).compareTo(sorted.get(i + 1)) < 0);
			assertTrue(new Gnid.Comparator().compare(sorted.get(i + 1), sorted.get(i)) > 0);
		}
		assertEquals(0, new Gnid(1, 2).compareTo(new Gnid(new BigInteger[] { BigInteger.ONE, BigInteger.valueOf(2) })));
	}

	@Test
	public void scopeAndIdentifier() {
		Gnid gnid = Gnid.valueOf("1337.a");
		assertEquals(BigInteger.TEN, gnid.getIdentifier());
		assertEquals(gnid, new Gnid(gnid.getScope(), 10));
		assertEquals(Gnid.valueOf("1337.0"), new Gnid(gnid.getScope(), BigInteger.ZERO));
		assertEquals(Gnid.valueOf("1337.c"), gnid.add(BigInteger.valueOf(2)));
		assertEquals(Gnid.valueOf("1337.b"), gnid.increment());
		// add and increment returned new Gnids, so the original still reads 1337.a.
		assertEquals(Gnid.valueOf("1337.a"), gnid);
	}

	@Test
	public void isSubsetOfNeedsThePrefixAndMoreComponents() {
		GnidScope scope = new GnidScope(0);
		assertTrue(new Gnid(0, 0, 5).isSubsetOf(scope));
		assertTrue(new Gnid(0, 1).isSubsetOf(scope));
		assertFalse(new Gnid(0).isSubsetOf(scope));
		assertFalse(new Gnid(1, 0).isSubsetOf(scope));
		assertTrue(Gnid.valueOf("1337.1").isSubsetOf(Gnid.valueOf("1337.0").getScope()));
	}
}
