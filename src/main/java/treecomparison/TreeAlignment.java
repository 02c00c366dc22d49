package treecomparison;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import treebase.Graph;
import treebase.RootedTree;
import treebase.Split;

/**
 * A matching of the edges of one tree to the edges of another tree on the same taxa, by the
 * splits they make.
 */
public class TreeAlignment {

	private HashMap<Graph.Edge, Graph.Edge> bestMatch = new HashMap<Graph.Edge, Graph.Edge>();

	/**
	 * Match each edge of t1 to the edge of t2 that makes the same split or, if t2 has no such
	 * edge, the split closest to it (the fewest taxa changing side; the first such edge of t2).
	 * @param t1 the tree whose edges are matched
	 * @param t2 the tree whose edges they are matched to
	 */
	public TreeAlignment(RootedTree t1, RootedTree t2) {
		// The linked map keeps t2's edge order, so distance ties go to the first edge. If two
		// edges of t2 make the same split, the later one overwrites the earlier.
		LinkedHashMap<Split, Graph.Edge> splits2 = new LinkedHashMap<Split, Graph.Edge>();
		for (Iterator<Graph.Edge> it = t2.getEdgeIterator(); it.hasNext();) {
			Graph.Edge e2 = it.next();
			splits2.put(t2.getSplit(e2), e2);
		}
		for (Iterator<Graph.Edge> it = t1.getEdgeIterator(); it.hasNext();) {
			Graph.Edge e1 = it.next();
			Split s = t1.getSplit(e1);
			Graph.Edge e2 = splits2.get(s);
			if (e2 == null) {
				// If t2 has no edges, e2 stays null and e1 is matched to null.
				int best = Integer.MAX_VALUE;
				for (Split s2 : splits2.keySet()) {
					int d = s.distance(s2);
					// A strict comparison keeps the first of equally close splits.
					if (d < best) {
						best = d;
						e2 = splits2.get(s2);
					}
				}
			}
			bestMatch.put(e1, e2);
		}
	}

	/**
	 * @param e an edge of the first tree
	 * @return the edge of the second tree matched to e
	 */
	public Graph.Edge getBestMatch(Graph.Edge e) {
		return bestMatch.get(e);
	}
}
