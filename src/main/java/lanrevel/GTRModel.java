/*
 * Builds a DNA rate matrix from four base frequencies and five exchangeabilities, with the sixth
 * fixed at one. setParameters fills Q, can rescale both Q and the stored exchangeabilities, and
 * then prepares the diagonal form. The constructor, changeParameters and the two-argument makeCopy
 * all pass caller arrays straight to it, and the no-argument makeCopy rebuilds a model the same
 * way from the current values. getRhoEntry reports the stored exchangeabilities, which are
 * rescaled when normalization is on.
 */
package lanrevel;

import treebase.AlgorithmException;

public class GTRModel extends SubstitutionModel {

    	private static final long serialVersionUID = 0L;
    	
		// Model parameters
		protected double piA, piG, piC, piT;
        protected double rhoGA, rhoCA, rhoTA, rhoCG, rhoTG, rhoTC;

		public GTRModel(double[] p,  double[] rho) {

			super(DNAAlphabet.getInstance());
			setParameters(p, rho);		
		}
		
		public void changeParameters(double[] compositionVector, double[] exchangeabilities) throws AlgorithmException	 {
			setParameters(compositionVector, exchangeabilities);
		}
		
		/**
		 * Only five rho values are passed back, each relative to rhoTC, because setParameters
		 * sets rhoTC to 1 again; normalisation divides all six by the same rate, so the ratios hold.
		 */
		public SubstitutionModel makeCopy() {
			double [] p = new double[4];
			
			p[0] = piA;
			p[1] = piG;
			p[2] = piC;
			p[3] = piT;
			
			double[] rho = new double[5];
			
			rho[0] = rhoGA / rhoTC;
			rho[1] = rhoCA / rhoTC;
			rho[2] = rhoTA / rhoTC;
			rho[3] = rhoCG / rhoTC;
			rho[4] = rhoTG / rhoTC;
			
			return new GTRModel(p, rho);
		}
		
		public SubstitutionModel makeCopy(double[] compositionVector, double[] exchangeabilities) throws AlgorithmException {
			return new GTRModel(compositionVector, exchangeabilities);
		}
				
		/**
		 * p must have at least four entries in the order A, G, C, T, and rho at least five in the
		 * order GA, CA, TA, CG, TG.
		 */
		protected void setParameters(double[] p, double[] rho) {
			
			rhoGA = rho[0];
			rhoCA = rho[1];
			rhoTA = rho[2];
			rhoCG = rho[3];
			rhoTG = rho[4];
			rhoTC = 1.0;
			
			piA = p[0];
			piG = p[1];
			piC = p[2];
			piT = p[3];
			
			stationaryDistrib = new double[4];
			for (int i = 0; i < 4; ++i)
				stationaryDistrib[i] = p[i];
			
			Q = new double[4][4];
			
			// Each off-diagonal Q[i][j] is the pair's exchangeability times the target frequency,
			// and each diagonal makes its row sum to zero; with all frequencies 0.25 and all
			// exchangeabilities 1, off-diagonals are 0.25 and diagonals -0.75.
			Q[0][1] = rhoGA * piG;
		    Q[0][2] = rhoCA * piC;
		    Q[0][3] = rhoTA * piT;	
		    
		    Q[0][0] = -(Q[0][1] + Q[0][2] + Q[0][3]);
		    
		    Q[1][0] = rhoGA * piA;
			Q[1][2] = rhoCG * piC;
			Q[1][3] = rhoTG * piT;
			
			Q[1][1] = -(Q[1][0] + Q[1][2] + Q[1][3]);
			
			Q[2][0] = rhoCA * piA;
			Q[2][1] = rhoCG * piG;
			Q[2][3] = rhoTC * piT;
			
			Q[2][2] = -(Q[2][0] + Q[2][1] + Q[2][3]);
			
			Q[3][0] = rhoTA * piA;
			Q[3][1] = rhoTG * piG;
			Q[3][2] = rhoTC * piC;
			
			Q[3][3] = -(Q[3][0] + Q[3][1] + Q[3][2]);
			
			// Normalize matrix if required
			if (getNormQ()) {
				// fac is read before normalizeQ changes Q, and all six exchangeabilities, rhoTC
				// included, are divided by it.
				double fac = getOverallRate();
				
				rhoGA = rhoGA / fac;
				rhoCA = rhoCA / fac;
				rhoTA = rhoTA / fac;
				rhoCG = rhoCG / fac;
				rhoTG = rhoTG / fac;
				rhoTC = rhoTC / fac;
				
				normalizeQ();
			}
			
			computeDiagForm();			
		}
		
		public double getRhoEntry(int i, int j) throws AlgorithmException {

			if (i == j)
				throw new AlgorithmException("AlgorithmExcepion: diagonal elements in rho matrix not defined.");
			else {
				// Pairs are symmetric; any off-diagonal pair not matched above, such as (2,3) or
				// (3,2), returns rhoTC.
				if (((i ==  0) && (j == 1)) || ((i ==  1) && (j == 0)))
					return rhoGA;
				else if (((i ==  0) && (j == 2)) || ((i ==  2) && (j == 0)))
					return rhoCA;
				else if (((i ==  0) && (j == 3)) || ((i ==  3) && (j == 0)))
					return rhoTA;	
				else if (((i ==  1) && (j == 2)) || ((i ==  2) && (j == 1)))
					return rhoCG;
				else if (((i ==  1) && (j == 3)) || ((i ==  3) && (j == 1)))
					return rhoTG;				
				else
					return rhoTC;
			}

		}
}
