/*
 * Computes distances between integer-coded sequences, singly or as an alignment's matrix, given
 * alpha.
 */
package lanrevel;

import treebase.AlgorithmError;

public interface DistanceCalculator {

	public double calcDistance(int [] seq1, int [] seq2, double alpha) throws AlgorithmError;

	public double[][] calcDistanceMatrix(Alignment align, double alpha);

}
