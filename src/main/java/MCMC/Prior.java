package MCMC;

import java.io.Serializable;

import simulation.RandomEngineSeedSetter;

import treebase.AlgorithmException;

// Interface that all prior distributions must implement


public interface Prior extends Serializable, RandomEngineSeedSetter {

	/**
	 * Returns a prior with the same parameters and its own sampler.
	 */
	public Prior makeCopy();

	public State sample();

	public double logDensity(State x) throws AlgorithmException;

	/**
	 * Returns log p(x) - log p(y).
	 */
	public double logDensityRatio(State x, State y) throws AlgorithmException;

	/**
	 * Throws when x is not a state this prior can evaluate; logDensity and logDensityRatio cast
	 * without checking.
	 */
	public void checkCompatibility(State x) throws AlgorithmException;

}
