package treebase;

/**
 * A tree read from a Newick string. It adds nothing to Tree: it is the type that
 * TreeAlignment compares and that TreeWithTopologicalOperations extends.
 */
public class RootedTree extends Tree {

	private static final long serialVersionUID = 0L;

	/**
	 * @param newick the tree in Newick format
	 * @throws AlgorithmException if the string is malformed
	 */
	public RootedTree(String newick) throws AlgorithmException {
		// All parsing and its checks come from Tree; nothing is added here.
		super(newick);
	}
}
