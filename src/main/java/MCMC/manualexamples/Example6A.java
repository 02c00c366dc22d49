package MCMC.manualexamples;

import MCMC.Chain;
import MCMC.CompositeState;
import MCMC.LikelihoodFunction;
import MCMC.Prior;
import MCMC.Proposal;
import MCMC.State;
import MCMC.UnitIntervalParameter;

import java.util.ArrayList;

import treebase.AlgorithmException;

/**
 * We have k unknown probabilities theta1,..,thetak.  The data come from 
 * a binomial with parameters n1,..,nk for yi/ni.  Therefore, the likelihood
 * is a product of k binomials.  The prior is a product of k beta densities.
 * Each beta is a conjugate prior for its corresponding binomial likelihood,
 * so there are closed-form expressions for the full conditional densities
 * of each theta parameter.
 *
 * Each full conditional density is the product of a beta and corresponding
 * binomial:
 * 
 * [p(theta_i|...) ~ binom(y_i|theta_i,n_i) * beta(theta_i,1,1)]
 * ==> [p(theta_i|...) = beta(theta_i,y_i+1,n_i-y_i+1)]
 * 
 * Use specific implementations for Beta prior and proposal.
 */
public class Example6A {

    /**
     * Run the sampler! 
     */
    public static void main(String args[]) throws AlgorithmException {
        LikelihoodFunction like = new LikelihoodFunction() {
            private static final long serialVersionUID = 0;
            // The data --- inputs from example.
            private int[] y = 
                new int[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,1,1,1,1,1,1,3,2,2,2,2,2,2,2,
                       2,2,1,5,2,5,2,7,7,3,3,2,9,10,4,4,4,4,4,4,4,10,4,4,4,5,11,12,5,
                       5,6,5,6,6,6,6,16,15,15,9,4};
            private int[] n = 
                new int[] {20,20,20,20,20,20,20,19,19,19,19,18,18,17,20,20,20,20,19,19,
                       18,18,27,25,24,23,20,20,20,20,20,20,10,49,19,46,17,49,47,20,
                       20,13,48,50,20,20,20,20,20,20,20,48,19,19,19,22,46,49,20,20,
                       23,19,22,20,20,20,52,46,47,24,14};

            // Binomial log-likelihood summed over sites, leaving out the binomial coefficients
            // because they do not depend on theta. A theta of exactly 0 or 1 gives an infinite
            // term whenever the matching count is positive.
            public double logLikelihood(State x) throws AlgorithmException {
		CompositeState xx = (CompositeState) x;
                double[] theta = new double[y.length];
                // Copies all y.length substates, so the state must hold at least that many
                // parameters; here there are 71.
                for (int i = 0; i < y.length; i++) theta[i] = ((UnitIntervalParameter) xx.getSubState(i)).getValue();
                double s = 0.0;
                for (int i = 0; i < y.length; i++) {
                    // For example, with y=2, n=20 and theta=0.1, the term is
                    // 2*log(0.1)+18*log(0.9), about -6.50.
                    s += y[i]*Math.log(theta[i]) + (n[i]-y[i])*Math.log(1.0-theta[i]);
                }
                x.setLogLikelihood(s);
                return s;
            }

            // Recomputes both likelihoods every time rather than reading the cached values, so
            // each call costs two full passes over all 71 sites.
            public double logLikelihoodRatio(State x, State y) throws AlgorithmException {
                return logLikelihood(x) - logLikelihood(y);
            }

            // Checks every index that logLikelihood reads.
            public void checkCompatibility(State x) throws AlgorithmException {
                if (!(x instanceof CompositeState)) throw new AlgorithmException("Likelihood not compatible with given state.");
                for (int i = 0; i < y.length; i++) 
                    if (!(((CompositeState) x).getSubState(i) instanceof UnitIntervalParameter)) 
                        throw new AlgorithmException("Likelihood not compatible with given state.");
            }
	};
		
	// Initial state.
        int sampleSize = 71;
        State[] initialTheta = new UnitIntervalParameter[sampleSize];
        for (int i = 0; i < sampleSize; i++) initialTheta[i] = new UnitIntervalParameter(0.5, "theta["+(i+1)+"]");
	ArrayList<State> paramsList = new ArrayList<State>();
        for (int i = 0; i < sampleSize; i++) paramsList.add(initialTheta[i]);
        State initialState = new CompositeState(paramsList);

	// Priors for thetas.
        Prior[] thetaPrior = new UnitIntervalParameter.BetaPrior[sampleSize];
        // Beta(1,1) is uniform on the unit interval, which gives the full conditional Beta(y+1,
        // n-y+1) described above.
        for (int i = 0; i < sampleSize; i++) thetaPrior[i] = new UnitIntervalParameter.BetaPrior(1.0, 1.0);
        ArrayList<Prior> priorList = new ArrayList<Prior>();
        for (int i = 0; i < sampleSize; i++) priorList.add(thetaPrior[i]);
        Prior myPrior = new CompositeState.CompositeStatePrior(priorList); 

	// Proposals for thetas.
        Proposal[] thetaProposal = new UnitIntervalParameter.BetaProposalWithNudge[sampleSize];
        // One proposal per theta, in the same order as the substates.
        for (int i = 0; i < sampleSize; i++) thetaProposal[i] = 
            new UnitIntervalParameter.BetaProposalWithNudge(2.5, 0.005, "proposal for theta["+(i+1)+"]");
        ArrayList<Proposal> proposalList = new ArrayList<Proposal>();
        for (int i = 0; i < sampleSize; i++) proposalList.add(thetaProposal[i]);
        Proposal myProposal = new CompositeState.SweepCompositeProposal(proposalList, "proposal for thetas");

	Chain myChain = new Chain(initialState, myProposal, myPrior, like);
	myChain.run(1000, 500, 2, null);
    }
}
