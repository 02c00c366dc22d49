package MCMC.standardmodel;

import MCMC.CompositeState;
import MCMC.LikelihoodFunction;
import MCMC.OutputStringProcessing;
import MCMC.State;

import lanrevel.Alignment;
import lanrevel.SubstitutionModel;

import treebase.AlgorithmException;
import treebase.Tree;

/** An abstract superclass for all state types that represent substitution model parameters
 * 
 *
 */
public abstract class SubstitutionModelParameters extends CompositeState {

	private static final long serialVersionUID = 0L;
	
	public SubstitutionModel theModel;
	
	public abstract void updateModel();
	
	/**
	 * The model must be rebuilt after component values are parsed, or it keeps the old parameters.
	 */
	public void setFromString(String str) throws AlgorithmException, OutputStringProcessing.InsufficientInformationException {
		super.setFromString(str);
		updateModel();
	}

	/** update the runningMean parameter with the current values */
	public void updateRunningMean(State runningMean, int runningCount) throws AlgorithmException {
		super.updateRunningMean(runningMean, runningCount);
		((SubstitutionModelParameters)runningMean).updateModel();
	}
	
	/** A (log) likelihood function for general substitution model parameters */
	public static class Likelihood implements LikelihoodFunction {
		private static final long serialVersionUID = 0L;
		
		private Tree theTree;
		private Alignment theAlignment;
		
		/** Basic constructor
		 * 
		 * @param a the alignment
		 * @param t the tree
		 */
		public Likelihood(Alignment a, Tree t) {
			theTree = t;
			theAlignment = a;
		}

		/** Checks compatibility between likelihood function and state. Throws AlgorithmException
		 * if a problem exists. */
		public void checkCompatibility(State x) throws AlgorithmException {
			if (!(x instanceof SubstitutionModelParameters)) throw new AlgorithmException("Parameter likelhood function not compatible with given state.");
		}

		/**
		 * Caches the value on the state so logLikelihoodRatio can reuse it.
		 */
		public double logLikelihood(State x) throws AlgorithmException {
			double l = ((SubstitutionModelParameters)x).theModel.logLikelihood(theTree, theAlignment);
			x.setLogLikelihood(l);
			return l;
		}

		/**
		 * Only states whose cached value is NaN are evaluated again. Returns log L(x) - log L(y).
		 */
		public double logLikelihoodRatio(State x, State y)
				throws AlgorithmException {
			double lx = x.getLogLikelihood();
			if (Double.isNaN(lx)) lx = logLikelihood(x);
			double ly = y.getLogLikelihood();
			if (Double.isNaN(ly)) ly = logLikelihood(y);
			return lx - ly;
		}

		
	} // end class SubstitutionModelParameters.Likelihood

}
