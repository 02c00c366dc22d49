package MCMC;

import java.io.Serializable;

import simulation.RandomEngineSeedSetter;

import treebase.AlgorithmException;

// The FCD distribution can produce two samples, it can produce a sample from its constrained state space, 
// or from within given bounds (leftWall, rightWall).

public interface FullConditionalDistribution extends Serializable, RandomEngineSeedSetter {
	
	public State sample(State x, Prior thePrior) throws AlgorithmException;
	public FullConditionalDistribution makeCopy();
	
	public State sample (State x, Prior thePrior, double leftWall, double rightWall) throws AlgorithmException;
	
}
