package treebase;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * A tree with labelled tips and branch lengths, read from a Newick string such as
 * "((A:0.1,B:0.2):0.3,C:0.4,D:0.5);". Every node other than the outermost one must carry a
 * branch length; tips must carry a label and internal nodes must not. The tips are the vertices
 * of degree 1.
 */
public class Tree extends Graph {

	private static final long serialVersionUID = 0L;
	private HashSet<Split> splits = null;	// set by generateSplits()

	/**
	 * Construct a tree from a Newick string.
	 * @param newick the tree in Newick format, ending with ';'
	 * @throws AlgorithmException if the string is not a tree in the format described above
	 */
	public Tree(String newick) throws AlgorithmException {
		new NewickReader(newick).readInto(this);
	}

	/**
	 * Reads a Newick string into the vertices and edges of a tree.
	 */
	private static class NewickReader {
		private String newick;
		private int pos = 0;	// the next character to read
		private Tree tree;

		NewickReader(String newick) {
			this.newick = newick;
		}

		void readInto(Tree t) throws AlgorithmException {
			tree = t;
			// The string must start with '(' with no leading space, so a lone tip is not accepted
			// as a tree.
			if (!nextIs('('))
				throw error("expected '('");
			readInternal();
			// Nothing may follow ';', not even a newline.
			if (!nextIs(';') || pos + 1 != newick.length())
				throw error("expected ';' at the end of the tree");
		}

		// Reads "(child:length,child:length,...)" at pos and returns the vertex it makes.
		private Vertex readInternal() throws AlgorithmException {
			Vertex v = new Vertex(null);
			// The parent is added before its children, so vertices are in preorder with the
			// outermost vertex first. A child's edge is added after the edges of its subtree.
			tree.vertices.add(v);
			do {
				// On the first pass pos is at '(' (checked by the caller); on later passes it is
				// at ','.
				pos++;	// skip '(' or ','
				Vertex child;
				if (nextIs('('))
					child = readInternal();
				else {
					String label = readToken();
					if (label.isEmpty())
						throw error("missing taxon label");
					child = new Vertex(label);
					tree.vertices.add(child);
				}
				if (!nextIs(':'))
					throw error("missing branch length");
				pos++;
				// The length text may be surrounded by spaces, which parseDouble ignores. Spaces
				// in labels are kept, as only the characters (),:; end a token.
				String length = readToken();
				Edge e;
				try {
					// The parent is always u and the child v, which generateSplits and getSplit
					// rely on.
					e = new Edge(v, child, Double.parseDouble(length));
				}
				catch (NumberFormatException anEx) {
					throw error("bad branch length '" + length + "'");
				}
				tree.edges.add(e);
				tree.link(e);
			} while (nextIs(','));
			if (!nextIs(')'))
				throw error("expected ',' or ')'");
			// Only ':', or ';' at the top, may follow ')', so a label on an internal node or a
			// length on the outermost node is rejected.
			pos++;
			return v;
		}

		// Reads a label or a number: the characters up to the next Newick delimiter.
		private String readToken() {
			int start = pos;
			// Quotes and square brackets are ordinary characters here.
			while (pos < newick.length() && "(),:;".indexOf(newick.charAt(pos)) < 0)
				pos++;
			return newick.substring(start, pos);
		}

		private boolean nextIs(char c) {
			return pos < newick.length() && newick.charAt(pos) == c;
		}

		private AlgorithmException error(String what) {
			return new AlgorithmException("Malformed Newick string: " + what + " at position " + pos
					                      + " of \"" + newick + "\".");
		}
	}

	//-----------------------------------------------------------

	public int numVertices() {
		return vertices.size();
	}

	public Iterator<Vertex> getVertexIterator() {
		return vertices.iterator();
	}

	public int numEdges() {
		return edges.size();
	}

	public Iterator<Edge> getEdgeIterator() {
		return edges.iterator();
	}

	/**
	 * @return a new set of all edges
	 */
	public HashSet<Edge> getEdges() {
		return new LinkedHashSet<Edge>(edges);
	}

	/**
	 * @return a new set of the edges with no tip at either end
	 */
	public HashSet<Edge> getInternalEdges() {
		HashSet<Edge> s = new LinkedHashSet<Edge>();
		for (Edge e : edges)
			if (e.u.degree() > 1 && e.v.degree() > 1)
				s.add(e);
		return s;
	}

	/**
	 * @param someEdges a set of edges
	 * @return a new set of the edges of this tree that are not in someEdges
	 */
	public HashSet<Edge> getEdgeSetComplement(HashSet<Edge> someEdges) {
		HashSet<Edge> s = new LinkedHashSet<Edge>(edges);
		s.removeAll(someEdges);
		return s;
	}

	public double getTotalEdgeLength() {
		double l = 0.0;
		for (Edge e : edges)
			l += e.getLength();
		return l;
	}

	public int numTaxa() {
		int n = 0;
		for (Vertex v : vertices)
			if (v.degree() == 1)
				n++;
		return n;
	}

	/**
	 * @return a new set of the labels of the tips
	 */
	public HashSet<String> getTaxa() {
		HashSet<String> taxa = new LinkedHashSet<String>();
		for (Vertex v : vertices)
			if (v.degree() == 1)
				taxa.add(v.label);
		return taxa;
	}

	//-----------------------------------------------------------

	/**
	 * Store the splits made by the internal edges (splits that separate single tips are left out,
	 * as every tree has them), to be read by getSplits(). They are not updated when the tree
	 * changes.
	 */
	public void generateSplits() {
		splits = new LinkedHashSet<Split>();
		HashSet<String> taxa = getTaxa();
		for (Edge e : getInternalEdges())
			splits.add(new Split(tipsBehind(e.v, e.u), taxa));
	}

	/**
	 * @return the splits stored by the last call of generateSplits(), or null before the first
	 */
	public HashSet<Split> getSplits() {
		return splits;
	}

	/**
	 * @param e an edge of this tree
	 * @return the split of the tips that e makes
	 */
	public Split getSplit(Edge e) {
		return new Split(tipsBehind(e.v, e.u), getTaxa());
	}

	// The labels of the tips reached from v without passing through its neighbour from.
	private ArrayList<String> tipsBehind(Vertex v, Vertex from) {
		ArrayList<String> tips = new ArrayList<String>();
		for (Vertex w : verticesBehind(v, from))
			if (w.degree() == 1)
				tips.add(w.label);
		return tips;
	}

	/**
	 * @return the vertices reached from v (v included) without passing through its neighbour from
	 */
	HashSet<Vertex> verticesBehind(Vertex v, Vertex from) {
		HashSet<Vertex> seen = new LinkedHashSet<Vertex>();
		seen.add(from);
		seen.add(v);
		ArrayDeque<Vertex> stack = new ArrayDeque<Vertex>();
		stack.push(v);
		// An explicit stack means deep trees cannot overflow the call stack. from was marked seen
		// first, so the walk never crosses it.
		while (!stack.isEmpty())
			for (Vertex w : stack.pop().edgeTo.keySet())
				if (seen.add(w))
					stack.push(w);
		seen.remove(from);
		return seen;
	}

	//-----------------------------------------------------------

	/**
	 * A canonical Newick string of this tree, without spaces, which the constructor reads back.
	 * It is written from the vertex next to the tip with the smallest label, the children of each
	 * node in the order of the smallest tip label below them, and the lengths with 7 decimals,
	 * so two trees with the same topology and lengths give the same string.
	 * @return the string
	 */
	public String toOrderedString() {
		Vertex first = null;
		for (Vertex v : vertices)
			if (v.degree() == 1 && (first == null || v.label.compareTo(first.label) < 0))
				first = v;
		// Writing starts from the tip's only neighbour, so the outermost node of the output may
		// differ from the one read, though the unrooted tree is the same.
		Vertex base = first.edgeTo.keySet().iterator().next();
		return orderedString(base, null, new String[1]) + ";";
	}

	// Writes the subtree of v away from its neighbour from, and puts its smallest tip label in
	// smallest[0].
	private String orderedString(Vertex v, Vertex from, String[] smallest) {
		// The from != null test keeps the starting vertex from being written as a tip.
		if (v.degree() == 1 && from != null) {
			smallest[0] = v.label;
			return v.label;
		}
		ArrayList<String[]> children = new ArrayList<String[]>();	// {smallest label, string}
		for (Vertex w : v.edgeTo.keySet()) {
			if (w == from)
				continue;
			String[] min = new String[1];
			// Locale.ROOT keeps '.' as the decimal separator whatever the default locale, so the
			// constructor can read the string back; 0.1 is written 0.1000000.
			String str = orderedString(w, v, min) + ":" 
					     + String.format(Locale.ROOT, "%7.7f", v.getNeighbourDistance(w));
			children.add(new String[] {min[0], str});
		}
		children.sort((a, b) -> a[0].compareTo(b[0]));
		// Children were sorted by their smallest label, so the first one holds the subtree's
		// smallest.
		smallest[0] = children.get(0)[0];
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < children.size(); i++) {
			if (i > 0)
				sb.append(',');
			sb.append(children.get(i)[1]);
		}
		return sb.append(')').toString();
	}
}
