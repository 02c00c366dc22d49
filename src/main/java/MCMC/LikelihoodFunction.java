/*
 * Defines how a model checks a State and returns its log likelihood, or the log likelihood ratio
 * of two States.
 */
package MCMC;

import java.io.Serializable;

import treebase.AlgorithmException;

// Interface that all likelihood functions must implement


public interface LikelihoodFunction extends Serializable {
	
	public void checkCompatibility (State x) throws AlgorithmException;
	
	public double logLikelihood(State x) throws AlgorithmException;
	
	public double logLikelihoodRatio(State x, State y) throws AlgorithmException;
	
}
