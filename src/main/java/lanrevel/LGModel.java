/*
 * Builds an amino acid rate matrix from a fixed 20-by-20 exchangeability table and a composition
 * supplied by the caller. setParameters copies the composition into pi and stationaryDistrib and
 * scales each table entry by the target residue's frequency. It then fills each diagonal so rows
 * sum to zero, normalizes if asked, and prepares the diagonal form. The constructor,
 * changeParameters and both makeCopy variants all go through setParameters, so any
 * exchangeabilities passed to them are ignored.
 */
package lanrevel;

import treebase.AlgorithmException;

public class LGModel extends EmpiricalExchangeabilityMatrixModel {

    	private static final long serialVersionUID = 0L;
    	
		/**
		 * Only off-diagonal entries are read: setParameters skips the diagonal and getRhoEntry
		 * rejects it, so the diagonal values never reach Q.
		 */
		private static final double [][] rMatrix = {
		{-21.470777,0.425093,0.276818,0.395144,2.489084,1.038545,0.969894,2.066040,0.358858,0.149830,0.395337,0.536518,1.124035,0.253701,1.177651,4.727182,2.139501,0.180717,0.218959,2.547870},
		{0.425093,-17.964513,0.751878,0.123954,0.534551,0.363970,2.807908,0.390192,2.426601,0.126991,0.301848,6.326067,0.484133,0.052722,0.332533,0.858151,0.578987,0.593607,0.314440,0.170887},
		{0.276818,0.751878,-24.595410,5.076149,0.528768,0.541712,1.695752,1.437645,4.509238,0.191503,0.068427,2.145078,0.371004,0.089525,0.161787,4.008358,2.000679,0.045376,0.612025,0.083688},
        {0.395144,0.123954,5.076149,-15.812343,0.062556,5.243870,0.523386,0.844926,0.927114,0.010690,0.015076,0.282959,0.025548,0.017416,0.394456,1.240275,0.425860,0.029890,0.135107,0.037967},
        {2.489084,0.534551,0.528768,0.062556,-15.638196,0.003499,0.084808,0.569265,0.640543,0.320627,0.594007,0.013266,0.893680,1.105251,0.075382,2.784478,1.143480,0.670128,1.165532,1.959291},
        {1.038545,0.363970,0.541712,5.243870,0.003499,-16.285426,4.128591,0.348847,0.423881,0.044265,0.069673,1.807177,0.173735,0.018811,0.419409,0.611973,0.604545,0.077852,0.120037,0.245034},
        {0.969894,2.807908,1.695752,0.523386,0.084808,4.128591,-24.521957,0.267959,4.813505,0.072854,0.582457,3.234294,1.672569,0.035855,0.624294,1.223828,1.080136,0.236199,0.257336,0.210332},
        {2.066040,0.390192,1.437645,0.844926,0.569265,0.348847,0.267959,-9.281742,0.311484,0.008705,0.044261,0.296636,0.139538,0.089586,0.196961,1.739990,0.129836,0.268491,0.054679,0.076701},
		{0.358858,2.426601,4.509238,0.927114,0.640543,0.423881,4.813505,0.311484,-24.814324,0.108882,0.366317,0.697264,0.442472,0.682139,0.508851,0.990012,0.584262,0.597054,5.306834,0.119013},
        {0.149830,0.126991,0.191503,0.010690,0.320627,0.044265,0.072854,0.008705,0.108882,-22.894232,4.145067,0.159069,4.273607,1.112727,0.078281,0.064105,1.033739,0.111660,0.232523,10.649107},
        {0.395337,0.301848,0.068427,0.015076,0.594007,0.069673,0.582457,0.044261,0.366317,4.145067,-18.981328,0.137500,6.312358,2.592692,0.249060,0.182287,0.302936,0.619632,0.299648,1.702745},
		{0.536518,6.326067,2.145078,0.282959,0.013266,1.807177,3.234294,0.296636,0.697264,0.159069,0.137500,-18.959258,0.656604,0.023918,0.390322,0.748683,1.136863,0.049906,0.131932,0.185202},
        {1.124035,0.484133,0.371004,0.025548,0.893680,0.173735,1.672569,0.139538,0.442472,4.273607,6.312358,0.656604,-23.911510,1.798853,0.099849,0.346960,2.020366,0.696175,0.481306,1.898718},
        {0.253701,0.052722,0.089525,0.017416,1.105251,0.018811,0.035855,0.089586,0.682139,1.112727,2.592692,0.023918,1.798853,-19.410186,0.094464,0.361819,0.165001,2.457121,7.803902,0.654683},
        {1.177651,0.332533,0.161787,0.394456,0.075382,0.419409,0.624294,0.196961,0.508851,0.078281,0.249060,0.390322,0.099849,0.094464,-7.194145,1.338132,0.571468,0.095131,0.089613,0.296501},
        {4.727182,0.858151,4.008358,1.240275,2.784478,0.611973,1.223828,1.739990,0.990012,0.064105,0.182287,0.748683,0.346960,0.361819,1.338132,-28.446290,6.472279,0.248862,0.400547,0.098369},
        {2.139501,0.578987,2.000679,0.425860,1.143480,0.604545,1.080136,0.129836,0.584262,1.033739,0.302936,1.136863,2.020366,0.165001,0.571468,6.472279,-22.964762,0.140825,0.245841,2.188158},
        {0.180717,0.593607,0.045376,0.029890,0.670128,0.077852,0.236199,0.268491,0.597054,0.111660,0.619632,0.049906,0.696175,2.457121,0.095131,0.248862,0.140825,-10.459951,3.151815,0.189510},
		{0.218959,0.314440,0.612025,0.135107,1.165532,0.120037,0.257336,0.054679,5.306834,0.232523,0.299648,0.131932,0.481306,7.803902,0.089613,0.400547,0.245841,3.151815,-21.271389,0.249313},
        {2.547870,0.170887,0.083688,0.037967,1.959291,0.245034,0.210332,0.076701,0.119013,10.649107,1.702745,0.185202,1.898718,0.654683,0.296501,0.098369,2.188158,0.189510,0.249313,-23.563089}};
		
		// Note, the parameters of the constructor are the stationary distribution
		// The stationary distribution should be supplied in the order defined by the AminoAcidAlphabet class
		public LGModel(double[] p) {
			setParameters(p);
		}
		
		public void changeParameters(double[] compositionVector, double[] exchangeabilities) throws AlgorithmException	 {
			setParameters(compositionVector);
		}
		
		public SubstitutionModel makeCopy() {
			// The copy rebuilds Q from the current composition, and because setParameters copies
			// arrays, the two models do not share them.
			return new LGModel(getStationaryDistrib());
		}
		
		public SubstitutionModel makeCopy(double[] compositionVector, double[] exchangeabilities) throws AlgorithmException {
			return new LGModel(compositionVector);
		}
				
		protected void setParameters(double[] p) {

			// Copy array contents. DO NOT ASSIGN IT!
			// May cause bugs otherwise.
			int numAminoAcids = theAlphabet.size();	
			// pi receives a copy, so later changes to the caller's array do not alter it; a p
			// shorter than the alphabet throws here.
			System.arraycopy(p, 0, pi, 0, numAminoAcids);

			stationaryDistrib = new double[numAminoAcids];
			for (int i = 0; i < theAlphabet.size(); ++i)
				stationaryDistrib[i] = p[i];
			
			// Fill Q matrix			
			Q = new double[numAminoAcids][numAminoAcids];
			// The new Q starts at zero, which the running subtraction on the diagonal relies on.
			// With every p equal to 0.05, Q[i][j] is 0.05 times the table entry, and Q[i][i] is
			// minus 0.05 times the sum of row i's off-diagonal table entries.
			for (int i = 0; i < numAminoAcids; ++i) {
				for (int j = 0; j < numAminoAcids; ++j) {
					// Skipping the diagonal keeps the table's own diagonal out of Q and out of the
					// row sum.
					if (i==j) continue;
					Q[i][j] = rMatrix[i][j] * p[j];
					
					// Each diagonal element is equal to minus the sum of off-diagonal elements in same row
					// Minus sign as Q accounts for flow leaving a state 
					Q[i][i] -= Q[i][j];
				}
			}
			
			// The normalization flag is shared, set through SubstitutionModel.setNormQ, and read
			// here once per parameter change.
			if (getNormQ())
				normalizeQ();	
			
			computeDiagForm();
		}

		/**
		 * Indices go straight into the table, so each must lie within 0 to 19, and equal indices
		 * throw before any lookup.
		 */
		public double getRhoEntry(int i, int j) throws AlgorithmException {
			
			if (i == j)
				throw new AlgorithmException("AlgorithmExcepion: diagonal elements in rho matrix not defined.");
			else {
				// With normalization on, table entries are divided by getOverallRate(); with it
				// off, the raw table entries are returned.
				if (getNormQ())
					return rMatrix[i][j] / getOverallRate();
				else
					return rMatrix[i][j];
			}
		}

}
