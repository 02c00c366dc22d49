/*
 * Hands a parameter update to a full conditional distribution instead of drawing a proposal
 * itself. Its sample method always throws an AcceptanceException carrying the FCD, so the caller
 * draws the new value from the FCD. Because no proposal value is ever returned, both density
 * methods throw an AlgorithmError.
 */
package MCMC;

import treebase.AlgorithmError;
import treebase.AlgorithmException;

// Class for a proposal to update a parameter using a FCD

public class FCDProposal extends Proposal {
private static final long serialVersionUID=0;

	protected FullConditionalDistribution theFCD;
	
	public FCDProposal(FullConditionalDistribution f, String s) {
		theFCD=f;
		name=s;
	}
	
	
	public void resetRandomEngineSeed () {
		theFCD.resetRandomEngineSeed();
	}
	

	
	/**
	 * The copy gets its own FCD copy, so the two proposals share no FCD.
	 */
	public Proposal makeCopy() {
		return new FCDProposal(theFCD.makeCopy(), name);
	}
	
	/**
	 * Accepts every State. No checks are made here.
	 */
	public void checkCompatibility (State x) throws AlgorithmException {
	}
	
	
	public State sample(State x) throws ProposalException {
		throw new AcceptanceException(theFCD);
	}
	
	
	public double logDensity(State base, State destination) throws AlgorithmException {
		throw new AlgorithmError("LogDensity function called for a proposal (FCDProposal) which throws a Acceptance exception. This should not be possible. ");
	}
		
	public double logDensityRatio (State currentState, State proposedState) throws AlgorithmException {
		throw new AlgorithmError("LogDensityRatio function called for a proposal (FCDProposal) which throws a Acceptance exception. This should not be possible. ");
	}
}
