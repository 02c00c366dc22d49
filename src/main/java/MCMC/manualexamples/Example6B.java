package MCMC.manualexamples;

import MCMC.Chain;
import MCMC.LikelihoodFunction;
import MCMC.Prior;
import MCMC.Proposal;
import MCMC.State;
import MCMC.SweepProposal;
import MCMC.UnitIntervalParameter;

import java.util.ArrayList;

import treebase.AlgorithmException;

/**
 * Same as Example 6A, but we will use a SetOfProbabilities encapsulated in its own Hyperstate class.
 * This involves specific implementations of Likelihood and Prior for a SetOfProbabilities state.
 * We also use a different constructor for SweepProposal to streamline the code by putting all the
 * Beta Proposals in a list.
 */
public class Example6B {

    /**
     * Run the sampler! 
     */
    public static void main(String args[]) throws AlgorithmException {
        // The data --- inputs from example.
        int[] y =             new int[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,1,1,1,1,1,1,3,2,2,2,2,2,2,2,
                                               2,2,1,5,2,5,2,7,7,3,3,2,9,10,4,4,4,4,4,4,4,10,4,4,4,5,11,12,5,
                                               5,6,5,6,6,6,6,16,15,15,9,4};
        // Must have the same length as y, since entries are paired by index.
        int[] n =             new int[] {20,20,20,20,20,20,20,19,19,19,19,18,18,17,20,20,20,20,19,19,
                                               18,18,27,25,24,23,20,20,20,20,20,20,10,49,19,46,17,49,47,20,
                                               20,13,48,50,20,20,20,20,20,20,20,48,19,19,19,22,46,49,20,20,
                                               23,19,22,20,20,20,52,46,47,24,14};
        // Likelihood --- implementation of a class for likelihood of a state of class SetOfProbabilities.
        LikelihoodFunction like = new SetOfProbabilities.SetOfProbabilitiesLikelihood(y, n);
        // Initial state --- a SetOfProbabilities with one probability per sample site.
        int sampleSize = y.length;
	State initialState = new SetOfProbabilities(sampleSize);
	// Prior --- same as we had before.
        Prior myPrior = new SetOfProbabilities.SetOfProbabilitiesPrior(1.0,1.0,sampleSize);
	// Proposal --- a SweepProposal of UnitIntervalParameter Beta proposals.
	ArrayList<Proposal> proposalList = new ArrayList<Proposal>();
        // The list order must match the order of probabilities inside the state.
        for (int i = 0; i < sampleSize; i++) proposalList.add(
            new UnitIntervalParameter.BetaProposalWithNudge(2.5, 0.005, "proposal for theta["+(i+1)+"]") );
        SweepProposal sweepProps = new SweepProposal(proposalList, "proposal for thetas");
        // Wraps the sweep so that it acts on the SetOfProbabilities state.
        Proposal myProposal = new SetOfProbabilities.SetOfProbabilitiesProposal(sweepProps);

	Chain myChain = new Chain(initialState, myProposal, myPrior, like);
	myChain.run(1000, 500, 2, null);
    }
}
