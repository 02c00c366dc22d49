package MCMC;

/**
 * Interface for a pseudo-proposal that, rather than proposing a new point in parameter 
 * space, simply updates the model appropriately.
 */

public interface BespokeProposal {

	/**
	 * Updates current state to reflect a new combination of parameters and distributions.
	 */
	
	public void update(LikelihoodFunction like, Prior prior, State currentState);
	
	/**
	 * Updates current state to reflect a new combination of parameters and distributions, 
	 * additionally given the log likelihood and log prior ratios.
	 */
	
	public void update(LikelihoodFunction like, Prior prior, State currentState, 
			double logLikeRatio, double logPriorRatio);
	
}
