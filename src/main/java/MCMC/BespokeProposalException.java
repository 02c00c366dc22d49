package MCMC;

/**
 * If thrown during a MH step, it will trigger the calling of the <code>update()</code> 
 * method of the associated {@link BespokeProposal}.
 */

public class BespokeProposalException extends ProposalException {
	
	public BespokeProposal theBespokeProposal;
	
	/**
	 * Carries the proposal whose update() the chain runs on the current state, with no move.
	 */
	public BespokeProposalException(BespokeProposal m){
		theBespokeProposal = m;
	}

}
