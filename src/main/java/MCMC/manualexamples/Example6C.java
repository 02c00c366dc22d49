package MCMC.manualexamples;

import MCMC.Chain;
import MCMC.FCDProposal;
import MCMC.FullConditionalDistribution;
import MCMC.LikelihoodFunction;
import MCMC.Prior;
import MCMC.Proposal;
import MCMC.State;

import treebase.AlgorithmException;

/**
 * Same as 6A, 6B, but now using the family of full conditional densities in a FCD object
 * which is an implemented FullConditionalDistribution instance.
 */
public class Example6C {

    /**
     * Run the sampler! 
     */
    public static void main(String args[]) throws AlgorithmException {
        // The data --- inputs from example.
        int[] y =             new int[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,1,1,1,1,1,1,3,2,2,2,2,2,2,2,
                                               2,2,1,5,2,5,2,7,7,3,3,2,9,10,4,4,4,4,4,4,4,10,4,4,4,5,11,12,5,
                                               5,6,5,6,6,6,6,16,15,15,9,4};
        // Must have the same length as y; the likelihood and FCD each take the same pair of
        // arrays.
        int[] n =             new int[] {20,20,20,20,20,20,20,19,19,19,19,18,18,17,20,20,20,20,19,19,
                                               18,18,27,25,24,23,20,20,20,20,20,20,10,49,19,46,17,49,47,20,
                                               20,13,48,50,20,20,20,20,20,20,20,48,19,19,19,22,46,49,20,20,
                                               23,19,22,20,20,20,52,46,47,24,14};
        // Likelihood --- implementation of a class for likelihood of a state of class SetOfProbabilities.
        LikelihoodFunction like = new SetOfProbabilities.SetOfProbabilitiesLikelihood(y, n);
        // Full Conditional Distribution --- implementation of a class for full conditional distribution of a state of class SetOfProbabilities.
        FullConditionalDistribution fcd = new SetOfProbabilities.SetOfProbabilitiesFCD(y, n);
        // Initial state --- a SetOfProbabilities with one probability per sample site.
        int sampleSize = y.length;
	State initialState = new SetOfProbabilities(sampleSize);
	// Prior --- same as we had before.
        Prior myPrior = new SetOfProbabilities.SetOfProbabilitiesPrior(1.0,1.0,sampleSize);
	// Proposal --- FCDProposal from FullConditionalDistribution (FCD) instance.
        Proposal myProposal = new FCDProposal(fcd, "proposal for thetas");

	Chain myChain = new Chain(initialState, myProposal, myPrior, like);
	// The prior is still passed to the chain even though the thetas are drawn from their full
	// conditionals.
	myChain.run(1000, 500, 2, null);
    }
}
