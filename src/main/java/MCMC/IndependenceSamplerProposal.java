package MCMC;

import treebase.AlgorithmException;

// Independence Sampler. Proposes a new value for a parameter independently of its current value.


public abstract class IndependenceSamplerProposal extends Proposal {
private static final long serialVersionUID=0;
	
	protected String parameterName;
	
	public State sample(State x) throws ProposalException {
		// The name of the current state is recorded before drawing, since the draw itself does not
		// see the current state.
		parameterName = x.name;
		return sample();
	}
	
	public double logDensity(State base, State destination) throws AlgorithmException {
		return logDensity(destination);		// the proposal density does not depend on the base state
	}

	public abstract State sample() throws ProposalException;
	public abstract double logDensity(State destination) throws AlgorithmException;
	
	public String getParameterName() {		// Getter for parameterName
		return parameterName;
	}
}
