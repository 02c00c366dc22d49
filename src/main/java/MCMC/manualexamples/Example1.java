/*
 * Samples the mean mu of ten fixed data points, modelled as normal with standard deviation 2. It
 * builds an anonymous likelihood, a starting value of 1.0, a normal prior and a normal proposal,
 * and hands them to a Chain. The likelihood stores each computed log-likelihood on the state, so
 * later ratio calls can reuse it.
 */
package MCMC.manualexamples;

import MCMC.Chain;
import MCMC.LikelihoodFunction;
import MCMC.Prior;
import MCMC.Proposal;
import MCMC.RealParameter;
import MCMC.State;

import treebase.AlgorithmException;

/**
 * Estimate the mean of normal data with known standard deviation.
 */
public class Example1 {

    /**
     * Run the sampler! 
     */
    public static void main(String args[]) {
        // The likelihood function anonymous class awaits! Woo!
	LikelihoodFunction like = new LikelihoodFunction() {
            private static final long serialVersionUID = 0;
            // The data --- inputs from example.
            private double[] data = 
                new double[] {2.54727922, 2.56699353, -0.05154237, 2.7850046, -0.9303851, 
                                4.56560957, 0.41703805, -0.7408986, -1.85634829, -1.11857931};
            // The standard deviation.
            private double sd = 2.0; 

            public double logLikelihood(State x) throws AlgorithmException {
		double mu = ((RealParameter) x).getValue();
                double s = 0.0;
                double v = sd*sd;
                for (int i=0; i < data.length; i++) {
                    // Gaussian kernel for each point; with mu 1 and v 4, the first point adds
                    // -(1.5473)^2*0.5/4, about -0.299.
                    s += -(data[i]-mu)*(data[i]-mu)*0.5/v;
                }
                // Normalizing term -n/2 times log(2*pi*v), about -16.121 for n 10 and v 4. It
                // stays constant while sd is fixed.
                s += -0.5*data.length*Math.log(2*Math.PI*v);
                x.setLogLikelihood(s);
                return s;
            }

            public double logLikelihoodRatio(State x, State y) throws AlgorithmException {
                double lx = x.getLogLikelihood();
                // A NaN cached value is recomputed here, and logLikelihood also stores the fresh
                // value on the state.
                if (Double.isNaN(lx)) lx = logLikelihood(x);
                double ly = y.getLogLikelihood();
                if (Double.isNaN(ly)) ly = logLikelihood(y);
                // Difference of logs, that is, log of L(x)/L(y).
                return lx-ly;
            }

            public void checkCompatibility(State x) throws AlgorithmException {
                // logLikelihood casts the state to RealParameter, so this check rejects any other
                // state type up front.
                if (!(x instanceof RealParameter)) throw new AlgorithmException("Likelihood not compatible with given state.");
            }
	};

	// Initial state.
	State initialState = new RealParameter(1.0, "mu");

	// Prior for mean.
	Prior myPrior = new RealParameter.NormalPrior(0.0, 4.0); 

	// Proposal for mu.
	Proposal myProposal = new RealParameter.NormalProposal(2.5, "proposal for mu");

	Chain myChain = new Chain(initialState, myProposal, myPrior, like);
	myChain.run(1000,500, 2, null);

    }

}
