package MCMC;

import simulation.CategoricalDistribution;

import treebase.AlgorithmException;

/**
 Provides for distribution (proposal) arising from an arbitrary mixture of base distributions (proposals). As with
 any proposal, it has to be defined on the same "space" as that composed by a state of the Markov chain.
 Computation of a log probability density (log mass) is only possible if all the base distributions (proposals) have a
 method for computing log probability densities (log masses).
 */
public class MixtureDistributionProposal extends Proposal {
    
	private static final long serialVersionUID = 0;
    /**
     An array of distribution (proposals) that have the states of the Markov chain in their sample space (domain).
     */
    private Proposal[] mixtureComponents;
    /**
     Weight of each component in the mixture. The numbering corresponds to that in mixtureComponents.
     */
    private double[] mixtureWeights;
    /**
     The categorical sampler used to choose one of the proposals in the mixture.
     */
    private CategoricalDistribution catSampler;

    
    /**********************************************************************
     Constructors
     **********************************************************************/
    public MixtureDistributionProposal (Proposal[] props, double[] weights, String proposalName) {
        name = new String(proposalName);
        // Only the array is new; the component objects are shared with the caller, so mutating a
        // component through either reference affects both.
        mixtureComponents = new Proposal[props.length]; // makes a *shallow* copy of the array of component distributions (proposals)
        mixtureWeights = new double[props.length];
        System.arraycopy(props, 0, mixtureComponents, 0, props.length);
        // On a length mismatch the given weights are discarded entirely and each of the n
        // components gets 1/n, e.g. 0.25 each for four proposals.
        if (props.length != weights.length) {
            System.out.println("Number of proposals should equal number of weight probabilities. Assigning equal weights.");
            for (int i=0; i<props.length; i++)
                mixtureWeights[i] = 1.0 / props.length;
        } else
            System.arraycopy(weights, 0, mixtureWeights, 0, weights.length);
        // The weights are passed as given and are never checked or normalised here, so they should
        // already sum to one.
        catSampler = new CategoricalDistribution(mixtureWeights);
    }
    
    /**
     * Reseeds the component chooser and every component, so a reseeded run repeats both which
     * component is picked and what it draws.
     */
    public void resetRandomEngineSeed() {
        catSampler.resetRandomEngineSeed();
        for (int i=0; i<mixtureComponents.length; i++)
            mixtureComponents[i].resetRandomEngineSeed();
    }
    
    /**
     * Components are copied through their own makeCopy, so the copy shares no component objects
     * with this mixture.
     */
    @Override
    public Proposal makeCopy() {
        Proposal[] props = new Proposal[mixtureComponents.length];
        double[] weights = new double[mixtureWeights.length];
        System.arraycopy(mixtureWeights, 0, weights, 0, mixtureWeights.length);
        for (int i=0; i<mixtureComponents.length; i++)
            props[i] = mixtureComponents[i].makeCopy();
        return new MixtureDistributionProposal (props, weights, name);
    }
    
    @Override
    public State sample(State x) throws ProposalException {
        // choose a category (proposal component)
        int componentIndex = catSampler.sample();
        // apply the chosen component
        return mixtureComponents[componentIndex].sample(x);
    }

    /**
     * Gives the full mixture density sum_i w_i * q_i(destination | base), not the density of the
     * component that happened to be sampled. Each component's log density is exponentiated before
     * summing, so very negative values underflow to zero; if all of them do, the result is log(0)
     * = -infinity.
     */
    @Override
    public double logDensity (State base, State destination) throws AlgorithmException {
        double L = 0.0; // likelihood prior to taking log is accumulated in L
        for (int i=0; i<mixtureWeights.length; i++)
            L += mixtureWeights[i] * Math.exp(mixtureComponents[i].logDensity(base, destination));
        return Math.log(L);
    }
    
    /**
     * Hastings correction log q(current | proposed) - log q(proposed | current), both taken over
     * the whole mixture.
     */
    @Override
    public double logDensityRatio(State currentState, State proposedState) throws AlgorithmException {
        return logDensity(proposedState, currentState) - logDensity(currentState, proposedState);
    }
    
    /**
     * Every component must accept the state, because sample may pick any of them.
     */
    @Override
    public void checkCompatibility (State x) throws AlgorithmException {
        for (int i=0; i<mixtureWeights.length; i++)
            mixtureComponents[i].checkCompatibility(x);
    }
    

    /**
     * Demonstration of a random-walk normal proposal mixed 50/50 with an independence sampler,
     * estimating the mean of normal data whose standard deviation is known to be 2.
     */
    public static void main(String[] args) {
        
        State initialState = new RealParameter(1.0, "mu");
        Prior myPrior = new RealParameter.NormalPrior(0.0, 4.0);
        Proposal[] proposal = new Proposal[2];
        proposal[0] = new RealParameter.NormalProposal(2.5, "");
        proposal[1] = new RealParameter.NormalIndependenceSamplerProposal(0.0, 4.0, "");
        Proposal myProposal = new MixtureDistributionProposal(proposal, new double[] {0.5, 0.5}, "proposal for mu");
        
        class MyLikelihoodFunction implements LikelihoodFunction {

            private static final long serialVersionUID = 0;
            private double[] data = {2.54727922, 2.56699353, -0.05154237, 2.7850046, -0.9303851, 4.56560957, 0.41703805, -0.7408986, -1.85634829, -1.11857931};
            private double sd = 2.0;
            
            public double logLikelihood (State x) throws AlgorithmException {
                // the state is expected to be a RealParameter
                double mu = ((RealParameter)x).getValue();
                double s = 0.0;
                double v = sd * sd;
                for (int i=0; i<data.length; i++)
                    s += - (data[i] - mu) * (data[i] - mu) * 0.5 / v;
                // Normalising constant -n/2 * log(2 * pi * sd^2); with n = 10 and sd^2 = 4 this is
                // -5 * log(8 * pi).
                s += - 0.5 * data.length * Math.log(2 * Math.PI * v);
                // Caches the value on the state so logLikelihoodRatio can reuse it.
                x.setLogLikelihood(s);
                return s;
            }
            
            public double logLikelihoodRatio (State x, State y) throws AlgorithmException {
                double lx = x.getLogLikelihood();
                // NaN marks a state with no cached log likelihood, which is then computed and
                // cached.
                if (Double.isNaN(lx)) lx = logLikelihood(x);
                double ly = y.getLogLikelihood();
                if (Double.isNaN(ly)) ly = logLikelihood(y);
                return lx - ly;
            }
            
            public void checkCompatibility(State x) throws AlgorithmException {
                if (!(x instanceof RealParameter))
                    throw new AlgorithmException("Likelihood not compatible with given state.");
            }
        }
        
        LikelihoodFunction myLike = new MyLikelihoodFunction();
        Chain myChain = new Chain(initialState, myProposal, myPrior, myLike);
        myChain.run(200000, 2000, 2, null);
    }
    
}
