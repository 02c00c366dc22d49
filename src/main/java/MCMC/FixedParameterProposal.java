/*
 * Marks a parameter that must not change. Sampling always throws a FixedParameterException, which
 * tells the caller to leave the value alone. There is no random engine to reseed and nothing to
 * check, so those methods do nothing, and the density methods throw an AlgorithmError because no
 * proposed value ever exists.
 */
package MCMC;

import treebase.AlgorithmError;
import treebase.AlgorithmException;

// A proposal to attempt to sample a fixed parameter
// Sampling always throws a FixedParameterException, so the density methods should never be reached.

public class FixedParameterProposal extends Proposal {
private static final long serialVersionUID=0;

	
	public FixedParameterProposal(String s) {
		name=s;
	}
	
	
	public void resetRandomEngineSeed () {
	}
	

	
	public Proposal makeCopy() {
		return new FixedParameterProposal(name);
	}
	
	public void checkCompatibility (State x) throws AlgorithmException {
	}
	
	
	public State sample(State x) throws ProposalException {
		throw new FixedParameterException();
	}
	
	
	public double logDensity(State base, State destination) throws AlgorithmException {
		throw new AlgorithmError("LogDensity function called for a proposal (FixedParameterException) which throws a fixed-parameter exception. This should not be possible. ");
	}
		
	public double logDensityRatio (State currentState, State proposedState) throws AlgorithmException {
		throw new AlgorithmError("LogDensityRatio function called for a proposal (FixedParameterException) which throws a fixed-parameter exception. This should not be possible. ");
	}
	
}
