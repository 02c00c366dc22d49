/*
 * Parses Newick into Tree and checks its counts, total length and ordered string round trip, then
 * checks that malformed strings are refused with a "Malformed Newick" error. NNI and SPR moves on
 * TreeWithTopologicalOperations must change the set of splits, and their reverse operations must
 * restore the exact ordered string, lengths included. The same must hold after the tree passes
 * through Java serialization. Topologies are compared as sets of splits, so edge object identity
 * and order do not matter.
 */
package treebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeSet;

import org.junit.Test;

public class TreeTest {

	// the tree of HKY85Parameters.main
	static final String NEWICK = "((((((((((A:0.000823,B:0.000001):0.001646,C:0.003299):0.005830,(F:0.008188,G:0.001858):0.023690):0.001494,(E:0.002774,D:0.008300):0.004839):0.024146,H:0.014971):0.033628,I:0.063138):0.023511,(J:0.379444,((L:0.167332,K:0.205401):0.281474,M:0.087712):0.312971):0.061884):0.581414,((((P:0.063491,O:0.042990):0.574644,Q:0.445971):0.368403,R:0.492293):0.701007,N:2.456527):0.329389):0.562472,U:7.765066):2.306053,S:0.137783,T:0.350366);";

	/**
	 * Splits must be generated before they are read, and copying them into a HashSet makes the
	 * comparison ignore order.
	 */
	private static HashSet<Split> splits(Tree t) {
		t.generateSplits();
		return new HashSet<Split>(t.getSplits());
	}

	@Test
	public void parsesNewickAndReadsBackItsOrderedString() throws AlgorithmException {
		Tree t = new Tree(NEWICK);
		// The top level has three children, so the tree is unrooted and binary: 21 taxa give 2n -
		// 3 = 39 edges, 2n - 2 = 40 vertices and n - 3 = 18 internal edges.
		assertEquals(21, t.numTaxa());
		assertEquals(new TreeSet<String>(Arrays.asList("ABCDEFGHIJKLMNOPQRSTU".split(""))),
				     new TreeSet<String>(t.getTaxa()));
		assertEquals(39, t.numEdges());
		assertEquals(40, t.numVertices());
		assertEquals(18, t.getInternalEdges().size());
		// The sum of every branch length in the string.
		assertEquals(18.896223, t.getTotalEdgeLength(), 1e-9);
		String s = t.toOrderedString();
		assertFalse(s.contains(" "));
		// Lengths are written with seven decimals, so 0.000823 becomes 0.0008230, and the string
		// starts from taxon A.
		assertTrue(s, s.startsWith("(A:0.0008230,B:0.0000010,(C:0.0032990,"));
		// Re-parsing the ordered string must be a fixed point, with the same splits and total
		// length.
		Tree u = new Tree(s);
		assertEquals(s, u.toOrderedString());
		assertEquals(splits(t), splits(u));
		assertEquals(18.896223, u.getTotalEdgeLength(), 1e-9);
	}

	@Test
	public void refusesMalformedNewick() {
		// In order, the strings have a missing semicolon, trailing text, a missing branch length,
		// a non-numeric length, an empty taxon name, unbalanced parentheses, an internal node
		// label and a single taxon.
		String[] bad = {"((A:1,B:1):1,C:1,D:1)", "((A:1,B:1):1,C:1,D:1);x", "((A:1,B:1),C:1,D:1);",
				        "((A:1,B:1):1,C:1,D:x);", "((A:1,:1):1,C:1,D:1);", "((A:1,B:1:1,C:1,D:1);",
				        "((A:1,B:1)X:1,C:1,D:1);", "A:1;"};
		for (String s : bad) {
			try {
				new Tree(s);
				fail("accepted " + s);
			}
			catch (AlgorithmException anEx) {
				assertTrue(anEx.getMessage().startsWith("Malformed Newick"));
			}
		}
	}

	@Test
	public void nniChangesTopologyAndReverseRestoresIt() throws AlgorithmException {
		TreeWithTopologicalOperations t = new TreeWithTopologicalOperations(NEWICK);
		String before = t.toOrderedString();
		HashSet<Split> splitsBefore = splits(t);
		for (Graph.Edge e : t.getInternalEdges()) {
			// Each internal edge is tried with both choices, and each move is undone before the
			// next, so every move starts from the original tree.
			for (boolean choice : new boolean[] {true, false}) {
				double oldLength = e.getLength();
				Graph.Vertex[][] v = t.getVerticesAdjacentToEdge(e);
				// The move replaces e with a new edge f that carries the length given, while e
				// leaves the tree.
				Graph.Edge f = t.performNNI(e, v, 0.123, choice);
				assertEquals(0.123, f.getLength(), 0.0);
				assertTrue(t.getEdges().contains(f));
				assertFalse(t.getEdges().contains(e));
				assertEquals(39, t.numEdges());
				assertNotEquals(splitsBefore, splits(t));
				// The reverse needs the same vertex array and choice that were captured before the
				// move, and it puts e back with its old length.
				t.reverseNNI(e, f, v, choice);
				assertEquals(oldLength, e.getLength(), 0.0);
				assertEquals(before, t.toOrderedString());
			}
		}
	}

	@Test
	public void sprChangesTopologyAndReverseRestoresIt() throws AlgorithmException {
		TreeWithTopologicalOperations t = new TreeWithTopologicalOperations(NEWICK);
		String before = t.toOrderedString();
		HashSet<Split> splitsBefore = splits(t);
		for (Graph.Edge prune : t.getEdges()) {
			// Graft candidates are all edges except prune and its neighbours.
			HashSet<Graph.Edge> grafts = t.getEdgeSetComplement(prune.getNeighbouringEdges());
			grafts.remove(prune);
			for (Graph.Edge graft : grafts) {
				double g = graft.getLength();
				HashSet<Graph.Edge> around = prune.getNeighbouringEdges();
				// The graft edge is split into pieces of 0.25g and 0.75g, which sum back to g.
				Graph.Edge[][] r = t.performSPR(prune, graft, 1.0, 0.25 * g, 0.75 * g, prune.getLength());
				// m1 and m2 were the other edges at the end of prune, and keep their lengths
				assertTrue(around.containsAll(Arrays.asList(r[0][0], r[1][0])));
				assertTrue(t.getEdges().containsAll(Arrays.asList(r[0][1], r[1][1], r[2][1])));
				assertFalse(t.getEdges().contains(r[0][0]));
				// The two edges left at the end of prune are fused into r[2][1], whose length is
				// their sum.
				assertEquals(r[0][0].getLength() + r[1][0].getLength(), r[2][1].getLength(), 1e-15);
				assertEquals(g, r[0][1].getLength() + r[1][1].getLength(), 1e-15);
				assertEquals(39, t.numEdges());
				// Fusing and splitting both keep the length sums, and prune keeps its own length,
				// so the total is unchanged.
				assertEquals(18.896223, t.getTotalEdgeLength(), 1e-9);
				assertNotEquals(splitsBefore, splits(t));
				// Overwriting the fused length means the ordered string can only match if
				// reverseSPR restores the original lengths of the two edges on its own.
				r[2][1].setLength(0.5);
				t.reverseSPR(r);
				assertEquals(before, t.toOrderedString());
			}
		}
	}

	@Test
	public void serializedTreeCanStillBeChanged() throws Exception {
		TreeWithTopologicalOperations t = new TreeWithTopologicalOperations(NEWICK);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// After a serialization round trip, the tree's internal links must still support an NNI
		// and its reverse.
		new ObjectOutputStream(bytes).writeObject(t);
		t = (TreeWithTopologicalOperations)new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		String before = t.toOrderedString();
		Graph.Edge e = t.getInternalEdges().iterator().next();
		Graph.Vertex[][] v = t.getVerticesAdjacentToEdge(e);
		Graph.Edge f = t.performNNI(e, v, 1.0, true);
		assertNotEquals(before, t.toOrderedString());
		t.reverseNNI(e, f, v, true);
		assertEquals(before, t.toOrderedString());
	}
}
