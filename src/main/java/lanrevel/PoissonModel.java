/*
 * Builds the amino acid model in which every exchangeability is one, so each off-diagonal rate is
 * just the target residue's frequency. Both getTransitionMatrix overloads compute closed-form
 * transition probabilities from pi, with a rate factor that divides out the overall rate when
 * normalization is on. setParameters copies the composition into pi and stationaryDistrib, and the
 * constructor, changeParameters and both makeCopy variants all go through it.
 */
package lanrevel;

import treebase.AlgorithmException;

public class PoissonModel extends EmpiricalExchangeabilityMatrixModel {

        private static final long serialVersionUID = 0L;

		// Note, the parameters of the constructor are the stationary distribution
		// The stationary distribution should be supplied in the order defined by the AminoAcidAlphabet class
		public PoissonModel(double[] p) {
			setParameters(p);
		}
		
		public SubstitutionModel makeCopy() {
			return new PoissonModel(getStationaryDistrib());
		}
		
		public void changeParameters(double[] compositionVector, double[] exchangeabilities) throws AlgorithmException	 {
			setParameters(compositionVector);
		}
		
		public SubstitutionModel makeCopy(double[] compositionVector, double[] exchangeabilities) throws AlgorithmException {
			return new PoissonModel(compositionVector);
		}
		
		protected void setParameters(double[] p) {
			
			int numAminoAcids = theAlphabet.size();	
			System.arraycopy(p, 0, pi, 0, numAminoAcids);
			
			stationaryDistrib = new double[numAminoAcids];
			for (int i = 0; i < theAlphabet.size(); ++i)
				stationaryDistrib[i] = p[i];
			
			// Fill Q matrix			
			Q = new double[numAminoAcids][numAminoAcids];
			for (int i = 0; i < numAminoAcids; ++i) {
				for (int j = 0; j < numAminoAcids; ++j) {
					// The diagonal p[i] - 1 equals minus the rest of the row when p sums to one,
					// which keeps each row sum at zero.
					if (i != j)
						Q[i][j] = p[j];
					else
						Q[i][j] = p[j] - 1.0;
				}
			}
			
			if (getNormQ())
				normalizeQ();

		}
		
		public double getRhoEntry(int i, int j) throws AlgorithmException {
			
			if (i == j)
				throw new AlgorithmException("AlgorithmExcepion: diagonal elements in rho matrix not defined.");
			else {
				if (getNormQ())
					return 1.0 / getOverallRate();
				else
					return 1.0;
			}
		}
		
		public double [][] getTransitionMatrix(double t) {
	    	
	    	double lambda;
	    	double sum;
	    	
	    	// Q's overall rate is the sum of pi[i](1 - pi[i]), that is 1 - sum(pi^2). With every
	    	// pi equal to 0.05 that rate is 0.95, giving lambda about 1.0526.
	    	if (getNormQ()) {
				// Normalize so that the overall rate 1 - sum(pi^2) becomes one
				sum = 1.0;
				for (int i = 0; i < 20; ++i)
					sum -= (pi[i] * pi[i]);
				lambda = (1.0 / sum);
			}
			else
				lambda = 1.0;
	    	
	    	double [][] P = new double[20][20];
	    	
	    	// P[i][j] is pi[j](1 - e^(-lambda t)) off the diagonal and pi[i] + (1 -
	    	// pi[i])e^(-lambda t) on it, so rows sum to one and t = 0 gives the identity; clamping
	    	// keeps each entry within [0, 1].
	    	for (int i = 0; i < 20; ++i) {
	    		for (int j = 0; j < 20; ++j) {
	    			if (i == j) {
	    				P[i][j] = Math.min(Math.max(0.0, pi[i] + (1.0 - pi[i]) * Math.exp(-lambda * t)), 1.0);
	    			}
	    			else {
	    				P[i][j] = Math.min(Math.max(0.0, pi[j] * (1.0 - Math.exp(-lambda * t))), 1.0);
	    			}
	    		}
	    	}
	    	
	    	return P;    	
	    }
		
		/**
		 * Does the same computation but writes into a caller-supplied array, which must be at
		 * least 20 by 20.
		 */
		public void getTransitionMatrix(double t, double[][] P) {
	    	
	    	double lambda;
	    	double sum;
	    	
	    	if (getNormQ()) {
				// Normalize so that the overall rate 1 - sum(pi^2) becomes one
				sum = 1.0;
				for (int i = 0; i < 20; ++i)
					sum -= (pi[i] * pi[i]);
				lambda = (1.0 / sum);
			}
			else
				lambda = 1.0;
	    	
	    	for (int i = 0; i < 20; ++i) {
	    		for (int j = 0; j < 20; ++j) {
	    			if (i == j) {
	    				P[i][j] = Math.min(Math.max(0.0, pi[i] + (1.0 - pi[i]) * Math.exp(-lambda * t)), 1.0);
	    			}
	    			else {
	    				P[i][j] = Math.min(Math.max(0.0, pi[j] * (1.0 - Math.exp(-lambda * t))), 1.0);
	    			}
	    		}
	    	}
	    }
	    
	    /**
	     * Prints the unnormalized transition matrix for t = 0.001, using a fixed 20-entry
	     * composition.
	     */
	    public static void main(String[] args) throws AlgorithmException {
	    	
	    	SubstitutionModel.setNormQ(false);
	    	PoissonModel pois = new PoissonModel(new double [] {0.079066,0.055941,0.041977,0.053052,0.012937,0.071586,0.040767,0.057337,0.022355,0.062157,0.099081,0.064600,0.022951,0.042302,0.044040,0.061197,0.053287,0.012066,0.034155,0.069147});
	    	
	    	double t1 = 0.001;
	    	
	    	double[][] P = pois.getTransitionMatrix(t1);
	    	
	    	for (int i = 0; i < 20; ++i) {
	    		for (int j = 0; j < 20; ++j) {
	    			System.out.format("%7.7f ", P[i][j]);
	    		}
	    		System.out.println();
	    	}
	    	
	    }
	    
}
