package treebase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * An undirected graph with lengths on its edges. The vertices and edges are kept in lists, so
 * they are always visited in the same order; the sets handed out are LinkedHashSets for the same
 * reason.
 */
public class Graph implements Serializable {

	private static final long serialVersionUID = 0L;
	protected ArrayList<Vertex> vertices = new ArrayList<Vertex>();
	protected ArrayList<Edge> edges = new ArrayList<Edge>();

	/**
	 * A vertex, which knows the edge to each of its neighbours.
	 */
	public static class Vertex implements Serializable {
		private static final long serialVersionUID = 0L;
		public String label;	// the taxon name of a tip, null for an internal vertex
		/**
		 * There is one entry per neighbour, so linking a second edge between the same two vertices
		 * replaces the first here.
		 */
		LinkedHashMap<Vertex, Edge> edgeTo = new LinkedHashMap<Vertex, Edge>();

		Vertex(String label) {
			this.label = label;
		}

		public int degree() {
			return edgeTo.size();
		}

		/**
		 * @return a new set of the neighbouring vertices, which the caller may change
		 */
		public HashSet<Vertex> getNeighbours() {
			return new LinkedHashSet<Vertex>(edgeTo.keySet());
		}

		/**
		 * @param v a neighbour of this vertex
		 * @return the length of the edge between this vertex and v
		 */
		public double getNeighbourDistance(Vertex v) {
			// v must be a neighbour; otherwise the lookup finds no edge.
			return edgeTo.get(v).getLength();
		}
	}

	/**
	 * An edge between two vertices, with a length. An edge removed from the graph keeps its
	 * ends and its length, so that it can be put back.
	 */
	public static class Edge implements Serializable {
		private static final long serialVersionUID = 0L;
		Vertex u, v;
		private double length;

		Edge(Vertex u, Vertex v, double length) {
			this.u = u;
			this.v = v;
			this.length = length;
		}

		public double getLength() {
			return length;
		}

		public void setLength(double length) {
			this.length = length;
		}

		/**
		 * @return a new set of the other edges that share a vertex with this one
		 */
		public HashSet<Edge> getNeighbouringEdges() {
			HashSet<Edge> s = new LinkedHashSet<Edge>(u.edgeTo.values());
			s.addAll(v.edgeTo.values());
			// This edge is in the maps of both ends. The LinkedHashSet already dropped the
			// duplicate, so one removal takes it out.
			s.remove(this);
			return s;
		}

		/**
		 * @param w one end of this edge
		 * @return the other end
		 */
		Vertex otherEnd(Vertex w) {
			// w must be u or v; any other vertex gives u.
			return (w == u) ? v : u;
		}
	}

	//-----------------------------------------------------------

	// Join the two ends of e to each other (e must already be in, or be put into, the edge list).
	void link(Edge e) {
		e.u.edgeTo.put(e.v, e);
		e.v.edgeTo.put(e.u, e);
	}

	/**
	 * Only the adjacency is removed; e stays in the edge list.
	 */
	void unlink(Edge e) {
		e.u.edgeTo.remove(e.v);
		e.v.edgeTo.remove(e.u);
	}

	/**
	 * Replace each edge oldEdges[i] by newEdges[i], in place in the edge list. All old edges are
	 * unlinked before any new one is linked, so old and new edges may join the same two vertices.
	 */
	void replaceEdges(Edge[] oldEdges, Edge[] newEdges) {
		for (int i = 0; i < oldEdges.length; i++)
			unlink(oldEdges[i]);
		for (int i = 0; i < oldEdges.length; i++) {
			// indexOf matches by identity, as Edge does not override equals, so each old edge must
			// be in the list.
			edges.set(edges.indexOf(oldEdges[i]), newEdges[i]);
			link(newEdges[i]);
		}
	}
}
