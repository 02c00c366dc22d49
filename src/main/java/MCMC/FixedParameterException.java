package MCMC;

// Class for an exception for an attempt to conditionally sample a fixed parameter
@SuppressWarnings("serial")
public class FixedParameterException extends ProposalException {
	
}
