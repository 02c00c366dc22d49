package MCMC;

/**
 * If thrown during a MH step, it forces acceptance: the proposed state is 
 * sampled from the associated full conditional distribution and accepted 
 * with probability 1, as in a Gibbs sampler.
 */

public class AcceptanceException extends ProposalException {
	
	/**
	 * Full conditional that the step samples from in place of the proposal; the result is accepted
	 * outright.
	 */
	public FullConditionalDistribution theFCD;
	
	public AcceptanceException(FullConditionalDistribution f){
		theFCD = f;
	}

}
