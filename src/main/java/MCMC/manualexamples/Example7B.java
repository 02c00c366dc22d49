/*
 * Runs the same mean-and-variance sampler as Example2 but passes output files to Chain.run, with
 * samples going to mymcmc1.dat and the chain saved to mymcmc1.ser. Example7A reads mymcmc1.dat
 * using a two-slot template state in the same order, mu then sigma squared. Example7C rebuilds the
 * chain from mymcmc1.ser and writes further samples to mymcmc1.dat, so this program must run
 * before either of them.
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

import java.io.File;
import java.util.ArrayList;

import treebase.AlgorithmException;

/**
 * Try Example 2 and write output to a file for analysis.
 */
public class Example7B {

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
		CompositeState xx = (CompositeState) x;
		double mu = ((RealParameter) xx.getSubState(0)).getValue();
                double sigmasq = ((PositiveParameter) xx.getSubState(1)).getValue();
                double s = 0.0;
                for (int i=0; i < data.length; i++) {
                    // Each point adds -(x-mu)^2/(2*sigmasq); with mu 1 and sigmasq 1, the first
                    // point, 2.5473, adds about -1.197.
                    s += -(data[i]-mu)*(data[i]-mu)*0.5/sigmasq;
                }
                // With sigmasq 1 this term is -5 times log(2*pi), about -9.189.
                s += -0.5*data.length*Math.log(2*Math.PI*sigmasq);
                x.setLogLikelihood(s);
                return s;
            }

            public double logLikelihoodRatio(State x, State y) throws AlgorithmException {
                double lx = x.getLogLikelihood();
                // A NaN cached value is recomputed, and logLikelihood also stores it back on the
                // state.
                if (Double.isNaN(lx)) lx = logLikelihood(x);
                double ly = y.getLogLikelihood();
                if (Double.isNaN(ly)) ly = logLikelihood(y);
                // Log of the likelihood ratio of x to y.
                return lx-ly;
            }

            public void checkCompatibility(State x) throws AlgorithmException {
                if (!(x instanceof CompositeState)) throw new AlgorithmException("Likelihood not compatible with given state.");
                if (!(((CompositeState) x).getSubState(0) instanceof RealParameter)) throw new AlgorithmException("Likelihood not compatible with given state.");
                // These checks mirror the casts in logLikelihood, which would otherwise fail with
                // a ClassCastException.
                if (!(((CompositeState) x).getSubState(1) instanceof PositiveParameter)) throw new AlgorithmException("Likelihood not compatible with given state.");
            }
	};
		
	// Initial state.
	State initialMu = new RealParameter(1.0, "mu");
        State initialSigmasq = new PositiveParameter(1.0, "sigma_sq");
        ArrayList<State> paramsList = new ArrayList<State>();
        paramsList.add(initialMu);
        paramsList.add(initialSigmasq);
        // This order, mu first and sigma squared second, is the layout that Example7A's reader
        // expects in mymcmc1.dat.
        State initialState = new CompositeState(paramsList);

	// Priors for mean and variance.
	Prior muPrior = new RealParameter.NormalPrior(0.0, 4.0); 
        Prior sigmasqPrior = new PositiveParameter.InverseGammaPrior(3.0, 2.0);
        ArrayList<Prior> priorList = new ArrayList<Prior>();
        priorList.add(muPrior);
        priorList.add(sigmasqPrior);
        Prior myPrior = new CompositeState.CompositeStatePrior(priorList); 

	// Proposals for mu and sigmasq.
	Proposal muProposal = new RealParameter.NormalProposal(2.5, "proposal for mu");
        Proposal sigmasqProposal = new PositiveParameter.LogNormalProposal(1.0, "proposal for sigmasq");
        ArrayList<Proposal> proposalList = new ArrayList<Proposal>();
        proposalList.add(muProposal);
        proposalList.add(sigmasqProposal);
        Proposal myProposal = new CompositeState.SweepCompositeProposal(proposalList, "proposal for mu and sigmasq");

	Chain myChain = new Chain(initialState, myProposal, myPrior, like);
	// Example7C restores the chain from mymcmc1.ser and writes further samples to mymcmc1.dat, so
	// both files must stay in the working directory.
	myChain.run(1000,500, 2, new File("mymcmc1.dat"), new File("mymcmc1.ser"), false, true);
    }
}
