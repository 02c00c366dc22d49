package MCMC;

// Class for an exception from Likelihood calculations that should still result in a rejection of a proposal

@SuppressWarnings("serial")
public class LikelihoodException extends ProposalException {
	
	public State theState;
	public double logLikeRatio;
	public LikelihoodException(State s, double like) {
		logLikeRatio=like;
		theState = s;
	}
}
