/*
 * Extends the single-mean model to an unknown mean and variance, held in a two-element
 * CompositeState with mu at index 0 and sigma squared at index 1. The likelihood, the composite
 * prior and the sweep proposal all address parameters by that position, so the three lists built
 * in main follow the same order. logLikelihood caches its result on the state, and
 * logLikelihoodRatio reuses any cached value that is not NaN.
 */
package MCMC.manualexamples;

import MCMC.Chain;
import MCMC.CompositeState;
import MCMC.LikelihoodFunction;
import MCMC.PositiveParameter;
import MCMC.Prior;
import MCMC.Proposal;
import MCMC.RealParameter;
import MCMC.State;

import java.util.ArrayList;

import treebase.AlgorithmException;

/**
 * Try Example 1, but now the variance is unknown too, and we are estimating sigma
 * squared instead of sigma.  This leads to a composite state.
 */
public class Example2 {

    /**
     * Run the sampler! 
     */
    public static void main(String args[]) throws AlgorithmException {
        LikelihoodFunction like = new LikelihoodFunction() {
            private static final long serialVersionUID = 0;
            // The data --- inputs from example.
            private double[] data = 
                new double[] {2.54727922, 2.56699353, -0.05154237, 2.7850046, -0.9303851, 
                                4.56560957, 0.41703805, -0.7408986, -1.85634829, -1.11857931};

            public double logLikelihood(State x) throws AlgorithmException {
		// The casts assume the layout tested in checkCompatibility; a state of another shape fails
		// here with a ClassCastException rather than an AlgorithmException.
		CompositeState xx = (CompositeState) x;
		double mu = ((RealParameter) xx.getSubState(0)).getValue();
                double sigmasq = ((PositiveParameter) xx.getSubState(1)).getValue();
                double s = 0.0;
                for (int i=0; i < data.length; i++) {
                    s += -(data[i]-mu)*(data[i]-mu)*0.5/sigmasq;
                }
                // sigmasq enters the normalizing term directly, so unlike Example1 this term
                // changes with every proposed variance and cannot be treated as constant.
                s += -0.5*data.length*Math.log(2*Math.PI*sigmasq);
                x.setLogLikelihood(s);
                return s;
            }

            public double logLikelihoodRatio(State x, State y) throws AlgorithmException {
                double lx = x.getLogLikelihood();
                // A NaN value on the state triggers a fresh computation, which logLikelihood also
                // stores back on the state.
                if (Double.isNaN(lx)) lx = logLikelihood(x);
                double ly = y.getLogLikelihood();
                if (Double.isNaN(ly)) ly = logLikelihood(y);
                return lx-ly;
            }

            public void checkCompatibility(State x) throws AlgorithmException {
                if (!(x instanceof CompositeState)) throw new AlgorithmException("Likelihood not compatible with given state.");
                if (!(((CompositeState) x).getSubState(0) instanceof RealParameter)) throw new AlgorithmException("Likelihood not compatible with given state.");
                // The three checks mirror the casts in logLikelihood, in the same order.
                if (!(((CompositeState) x).getSubState(1) instanceof PositiveParameter)) throw new AlgorithmException("Likelihood not compatible with given state.");
            }
	};
		
	// Initial state.
	State initialMu = new RealParameter(1.0, "mu");
        State initialSigmasq = new PositiveParameter(1.0, "sigma_sq");
        ArrayList<State> paramsList = new ArrayList<State>();
        paramsList.add(initialMu);
        paramsList.add(initialSigmasq);
        State initialState = new CompositeState(paramsList);

	// Priors for mean and variance.
	Prior muPrior = new RealParameter.NormalPrior(0.0, 4.0); 
        Prior sigmasqPrior = new PositiveParameter.InverseGammaPrior(3.0, 2.0);
        ArrayList<Prior> priorList = new ArrayList<Prior>();
        priorList.add(muPrior);
        priorList.add(sigmasqPrior);
        // priorList keeps the mu prior first and the sigma squared prior second, matching the
        // positions in paramsList.
        Prior myPrior = new CompositeState.CompositeStatePrior(priorList); 

	// Proposals for mu and sigmasq.
	Proposal muProposal = new RealParameter.NormalProposal(2.5, "proposal for mu");
        Proposal sigmasqProposal = new PositiveParameter.LogNormalProposal(1.0, "proposal for sigmasq");
        ArrayList<Proposal> proposalList = new ArrayList<Proposal>();
        proposalList.add(muProposal);
        proposalList.add(sigmasqProposal);
        // The same position rule holds for the proposals: the mu proposal comes first and the
        // sigma squared proposal second.
        Proposal myProposal = new CompositeState.SweepCompositeProposal(proposalList, "proposal for mu and sigmasq");

	Chain myChain = new Chain(initialState, myProposal, myPrior, like);
	myChain.run(1000,500, 2, null);
    }
}
