/*
 * Checks TreeAlignment.getBestMatch on rooted trees. Against an identical copy, every edge must
 * map to the edge with the same split, one-to-one. A split missing from the second tree must map
 * to a split at distance 1.
 */
package treecomparison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.HashSet;
import java.util.Iterator;

import org.junit.Test;

import treebase.AlgorithmException;
import treebase.Graph;
import treebase.RootedTree;

public class TreeAlignmentTest {

	@Test
	public void matchesEveryEdgeWithItsCopy() throws AlgorithmException {
		// All lengths are distinct, so equal lengths show that the match is the exact copy and not
		// just some edge with the same split.
		RootedTree t1 = new RootedTree("((((A:0.1,B:0.2):0.3,C:0.4):0.5,D:0.6):0.7,(E:0.8,F:0.9):1.0,G:1.1);");
		RootedTree t2 = new RootedTree(t1.toOrderedString());
		TreeAlignment align = new TreeAlignment(t1, t2);
		HashSet<Graph.Edge> matched = new HashSet<Graph.Edge>();
		for (Iterator<Graph.Edge> it = t1.getEdgeIterator(); it.hasNext();) {
			Graph.Edge e = it.next();
			Graph.Edge m = align.getBestMatch(e);
			assertEquals(t1.getSplit(e), t2.getSplit(m));
			assertEquals(e.getLength(), m.getLength(), 1e-12);	// the lengths are all distinct
			matched.add(m);
		}
		// Every edge of t2 is matched, so the matching is a bijection.
		assertEquals(t2.getEdges(), matched);
	}

	@Test
	public void matchesAMissingSplitWithTheClosestOne() throws AlgorithmException {
		// AB|CDE is not in t2; the closest splits in t2 (one taxon moving) are A|BCDE and B|ACDE
		RootedTree t1 = new RootedTree("((A:1,B:1):1,C:1,(D:1,E:1):1);");
		RootedTree t2 = new RootedTree("((A:1,C:1):1,B:1,(D:1,E:1):1);");
		TreeAlignment align = new TreeAlignment(t1, t2);
		for (Iterator<Graph.Edge> it = t1.getEdgeIterator(); it.hasNext();) {
			Graph.Edge e = it.next();
			Graph.Edge m = align.getBestMatch(e);
			if (t1.getSplit(e).toOrderedString().equals("C,D,E|A,B")) {
				String s = t2.getSplit(m).toOrderedString();
				assertEquals(s, 1, t1.getSplit(e).distance(t2.getSplit(m)));
				// Besides DE|ABC, the only nontrivial split in t2 is AC|BDE, and it must not be
				// chosen.
				assertNotEquals(s, "B,D,E|A,C", s);
			}
			else
				assertEquals(t1.getSplit(e), t2.getSplit(m));
		}
	}
}
