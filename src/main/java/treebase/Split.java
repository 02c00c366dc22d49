package treebase;

import java.io.Serializable;
import java.util.Collection;
import java.util.TreeSet;

/**
 * The bipartition of the tips of a tree that one edge makes. Two splits are equal when they
 * separate the same taxa in the same way, whatever tree they come from. Splits are ordered by
 * the size of the side without the smallest taxon, then by toOrderedString().
 */
public class Split implements Serializable, Comparable<Split> {

	private static final long serialVersionUID = 0L;
	private TreeSet<String> part = new TreeSet<String>();	// the side without the smallest taxon
	private TreeSet<String> rest = new TreeSet<String>();	// the side with it

	/**
	 * @param side the taxa on one side of the edge
	 * @param taxa all taxa of the tree
	 */
	Split(Collection<String> side, Collection<String> taxa) {
		rest.addAll(taxa);
		rest.removeAll(side);
		part.addAll(side);
		// Swaps when part holds the smallest taxon. Side {A,B} of taxa A..E ends as part {C,D,E}
		// and rest {A,B}; an empty side and a side of all taxa both give an empty part.
		if (!part.isEmpty() && (rest.isEmpty() || part.first().compareTo(rest.first()) < 0)) {
			TreeSet<String> t = part;
			part = rest;
			rest = t;
		}
	}

	/**
	 * @return the two sides, each in alphabetical order, the side without the smallest taxon
	 *         first, e.g. "C,D|A,B,E"
	 */
	public String toOrderedString() {
		return String.join(",", part) + "|" + String.join(",", rest);
	}

	/**
	 * @param s a split of the same taxa
	 * @return the number of taxa that must change side to turn this split into s
	 */
	public int distance(Split s) {
		// A split can be labelled either way round, so both sides of s are tried. "C,D|A,B,E"
		// against "D,E|A,B,C" gives min(2, 3) = 2.
		return Math.min(symmetricDifference(part, s.part), symmetricDifference(part, s.rest));
	}

	private static int symmetricDifference(TreeSet<String> x, TreeSet<String> y) {
		int n = 0;
		for (String t : x)
			if (!y.contains(t))
				n++;
		for (String t : y)
			if (!x.contains(t))
				n++;
		return n;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Split))
			return false;
		Split s = (Split)o;
		return part.equals(s.part) && rest.equals(s.rest);
	}

	@Override
	public int hashCode() {
		return part.hashCode() * 31 + rest.hashCode();
	}

	@Override
	public int compareTo(Split s) {
		if (part.size() != s.part.size())
			return Integer.compare(part.size(), s.part.size());
		// Equal splits have equal strings and so compare as 0.
		return toOrderedString().compareTo(s.toOrderedString());
	}
}
