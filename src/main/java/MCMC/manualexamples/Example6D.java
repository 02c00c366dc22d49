package MCMC.manualexamples;

import MCMC.Chain;
import MCMC.FullConditionalDistribution;
import MCMC.LikelihoodFunction;
import MCMC.Prior;
import MCMC.Proposal;
import MCMC.State;
import MCMC.UnitIntervalParameter;

import treebase.AlgorithmException;

/**
 * Same as Example 6C, but we will use an expanded info state with the thetas and the mean of the thetas.  This involves new FCD and ExpandedState instances.
 */
public class Example6D {

    /**
     * Run the sampler! 
     */
    public static void main(String args[]) throws AlgorithmException {
        // The data --- inputs from example.
        int[] y =             new int[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,1,1,1,1,1,1,3,2,2,2,2,2,2,2,
                                               2,2,1,5,2,5,2,7,7,3,3,2,9,10,4,4,4,4,4,4,4,10,4,4,4,5,11,12,5,
                                               5,6,5,6,6,6,6,16,15,15,9,4};
        // Must have the same length as y.
        int[] n =             new int[] {20,20,20,20,20,20,20,19,19,19,19,18,18,17,20,20,20,20,19,19,
                                               18,18,27,25,24,23,20,20,20,20,20,20,10,49,19,46,17,49,47,20,
                                               20,13,48,50,20,20,20,20,20,20,20,48,19,19,19,22,46,49,20,20,
                                               23,19,22,20,20,20,52,46,47,24,14};
        // Likelihood --- implementation of a class for likelihood of a state of class SetOfProbabilities.
        LikelihoodFunction like = new SetOfProbabilities.SetOfProbabilitiesLikelihood(y, n);
        // Full Conditional Distribution --- implementation of a class for full conditional distribution of a state of class SetOfProbabilitiesAndMean.
        FullConditionalDistribution fcd = new SetOfProbabilitiesAndMean.SetOfProbabilitiesAndMeanFCD(y, n);
        // Initial state --- a SetOfProbabilitiesAndMean with one probability per sample site and a mean theta.
        int sampleSize = y.length;
	State initialState = new SetOfProbabilitiesAndMean(sampleSize);
	// Prior --- prior for the thetas and their mean.
        Prior myPrior = new SetOfProbabilitiesAndMean.SetOfProbabilitiesAndMeanPrior(1000.0, sampleSize);
	// Proposal --- FCD for the thetas combined with a Beta proposal for the mean theta.
        Proposal meanThetaProposal = new UnitIntervalParameter.BetaProposalWithNudge(2000.0, 0.005, "proposal for mean theta");
        // Combines the FCD draw for the thetas with the Beta proposal for the mean theta.
        Proposal myProposal = new SetOfProbabilitiesAndMean.SetOfProbabiltiesAndMeanProposal(fcd, meanThetaProposal);

	Chain myChain = new Chain(initialState, myProposal, myPrior, like);
	myChain.run(1000, 500, 2, null);
    }
}
