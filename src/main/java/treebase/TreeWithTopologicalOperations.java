package treebase;

import java.util.ArrayList;

/**
 * A tree that can be changed in place by nearest neighbour interchange (NNI) and by subtree
 * prune and regraft (SPR), and changed back by the matching reverse operation, which restores
 * the topology and the branch lengths.
 */
public class TreeWithTopologicalOperations extends RootedTree {

	private static final long serialVersionUID = 0L;

	/**
	 * @param newick the tree in Newick format (for instance as written by toOrderedString())
	 * @throws AlgorithmException if the string is malformed
	 */
	public TreeWithTopologicalOperations(String newick) throws AlgorithmException {
		super(newick);
	}

	//-----------------------------------------------------------

	/**
	 * The vertices around an internal edge, as used by performNNI and reverseNNI.
	 * @param e an internal edge
	 * @return two rows, one for each end of e: the end first, then its other neighbours
	 * @throws AlgorithmException if an end of e has fewer than two other neighbours
	 */
	public Vertex[][] getVerticesAdjacentToEdge(Edge e) throws AlgorithmException {
		// Each row is the end itself followed by its other neighbours in key-set order. Pass the
		// same array to reverseNNI, since after the interchange the neighbours of each end differ.
		Vertex[] ends = {e.u, e.v};
		Vertex[][] v = new Vertex[2][];
		for (int i = 0; i < 2; i++) {
			// Degree 3 or more gives each row at least three entries, so v[1][2], read by
			// performNNI when choice is false, always exists.
			if (ends[i].degree() < 3)
				throw new AlgorithmException("An NNI needs an edge with at least two other edges at each end.");
			ArrayList<Vertex> row = new ArrayList<Vertex>();
			row.add(ends[i]);
			for (Vertex w : ends[i].edgeTo.keySet())
				if (w != ends[1 - i])
					row.add(w);
			v[i] = row.toArray(new Vertex[0]);
		}
		return v;
	}

	/**
	 * Swap the subtree at v[0][1] on one side of e with the subtree at v[1][1] (if choice is true)
	 * or at v[1][2] (if false) on the other side. The subtrees keep their branch lengths. Edge e
	 * is replaced by a new edge with length newLength; e itself keeps its old length.
	 * @param e an internal edge
	 * @param v the vertices around e, as returned by getVerticesAdjacentToEdge(e)
	 * @param newLength the length of the edge that replaces e
	 * @param choice which of the two interchanges to make
	 * @return the edge that replaces e
	 */
	public Edge performNNI(Edge e, Vertex[][] v, double newLength, boolean choice) {
		Vertex x = v[0][0], y = v[1][0];
		Vertex a = v[0][1], b = v[1][choice ? 1 : 2];
		// Each edge is looked up before it is moved. After the first move a hangs on y, but b is
		// still found on y.
		moveEnd(x.edgeTo.get(a), x, y);
		moveEnd(y.edgeTo.get(b), y, x);
		// The replacement edge has the same ends as e. This leaves e untouched, so reverseNNI can
		// put it back.
		Edge f = new Edge(x, y, newLength);
		replaceEdges(new Edge[] {e}, new Edge[] {f});
		return f;
	}

	/**
	 * Undo performNNI(e, v, newLength, choice), putting e back in place of the edge it returned.
	 * @param e the edge passed to performNNI
	 * @param f the edge returned by performNNI
	 * @param v the vertices passed to performNNI
	 * @param choice the choice passed to performNNI
	 * @throws AlgorithmException not thrown: declared for callers that handle failures of moves
	 */
	public void reverseNNI(Edge e, Edge f, Vertex[][] v, boolean choice) throws AlgorithmException {
		Vertex x = v[0][0], y = v[1][0];
		Vertex a = v[0][1], b = v[1][choice ? 1 : 2];
		// After performNNI, a hangs on y and b hangs on x, hence these lookups. Moving the same
		// Edge objects back keeps their branch lengths.
		replaceEdges(new Edge[] {f}, new Edge[] {e});
		moveEnd(y.edgeTo.get(a), y, x);
		moveEnd(x.edgeTo.get(b), x, y);
	}

	// Detach end from of edge e and attach it to vertex to instead.
	private void moveEnd(Edge e, Vertex from, Vertex to) {
		// unlink must see the old ends and link the new ones, so the end is changed between the
		// two calls.
		unlink(e);
		if (e.u == from)
			e.u = to;
		else
			e.v = to;
		link(e);
	}

	//-----------------------------------------------------------

	/**
	 * Prune the subtree behind the prune edge (the side away from the graft edge), join the two
	 * edges m1 and m2 it leaves at the vertex where it hung into one edge of length m1 + m2,
	 * and regraft the subtree on the graft edge, which is replaced by two edges of lengths
	 * a * m1Length and a * m2Length, meeting at that vertex. The prune edge is replaced by an
	 * edge of length pruneLength. The graft edge must be neither the prune edge nor share a vertex
	 * with it. Replaced edges keep their ends and lengths.
	 * @param prune the edge above the subtree to move
	 * @param graft the edge to graft the subtree on
	 * @param a a factor on m1Length and m2Length
	 * @param m1Length the length of the piece of the graft edge at its first end
	 * @param m2Length the length of the piece of the graft edge at its second end
	 * @param pruneLength the length of the edge above the moved subtree
	 * @return the edges replaced and their replacements, one {old, new} pair per row:
	 *         {m1, first piece of the graft edge}, {m2, second piece}, {graft, joined edge},
	 *         {prune, new prune edge}
	 * @throws AlgorithmException if the vertex where the subtree hangs does not have degree 3
	 */
	public Edge[][] performSPR(Edge prune, Edge graft, double a, double m1Length, double m2Length,
			                   double pruneLength) throws AlgorithmException {
		// join is the end of prune on the side that holds graft.u. The moved subtree stays
		// attached to the other end.
		Vertex join = verticesBehind(prune.u, prune.v).contains(graft.u) ? prune.u : prune.v;
		// Degree exactly 3 leaves two edges besides prune. A higher degree would overrun m.
		if (join.degree() != 3)
			throw new AlgorithmException("An SPR needs a vertex of degree 3 where the pruned subtree hangs.");
		Edge[] m = new Edge[2];
		int i = 0;
		// The order of m[0] and m[1] follows the map's iteration order. The returned rows record
		// which was which, so the reverse does not depend on it.
		for (Edge x : join.edgeTo.values())
			if (x != prune)
				m[i++] = x;
		// For example, m lengths 0.2 and 0.3 give a joined edge of 0.5 between join's two former
		// neighbours.
		Edge joined = new Edge(m[0].otherEnd(join), m[1].otherEnd(join),
				               m[0].getLength() + m[1].getLength());
		// join is reused as the graft point, so prune keeps its ends and only its length changes.
		Edge[][] edgesFromTo = {{m[0], new Edge(join, graft.u, a * m1Length)},
				                {m[1], new Edge(join, graft.v, a * m2Length)},
				                {graft, joined},
				                {prune, new Edge(prune.u, prune.v, pruneLength)}};
		// All four replacements are made in one call.
		replaceEdges(column(edgesFromTo, 0), column(edgesFromTo, 1));
		return edgesFromTo;
	}

	/**
	 * Undo performSPR, putting back the edges it replaced.
	 * @param edgesFromTo the array returned by performSPR
	 * @throws AlgorithmException not thrown: declared for callers that handle failures of moves
	 */
	public void reverseSPR(Edge[][] edgesFromTo) throws AlgorithmException {
		// Swapping the columns puts the old edges back with their original ends and lengths.
		replaceEdges(column(edgesFromTo, 1), column(edgesFromTo, 0));
	}

	private static Edge[] column(Edge[][] edgesFromTo, int j) {
		Edge[] c = new Edge[edgesFromTo.length];
		for (int i = 0; i < c.length; i++)
			c[i] = edgesFromTo[i][j];
		return c;
	}
}
