package MCMC;

import java.util.ArrayList;

import simulation.CategoricalDistribution;

import treebase.AlgorithmError;
import treebase.AlgorithmException;

/**
 Class defines mixture of arbitrary number of proposals. The probability of choosing
 a given proposal must be supplied at the time of construction.
 Arguments for constructor are the list of proposals to be mixed, the probability of selecting the respective
 proposal (as probabilities of a categorical distribution), and a proposal name.
 
 Note: The number of proposals and the number of probabilities must be equal.
 This is checked at run-time.
 */
public class MixtureProposal extends Proposal {	
    
	private static final long serialVersionUID = 0;
	/**
     List of proposals.
     */
    protected ArrayList<Proposal> theProposals;
    protected double[] probabilities;
    /**
     The sampler used to choose one of the proposals in the mixture.
     */
    protected CategoricalDistribution sampler;
    /**
     The index of the component chosen in the most recent proposal step.
     */
    protected int proposalIndex;
    
    /**
     Constructor
     
     @param props is the list of proposals in the mix.
     @param p is an array of **un-normalized** probabilities for each proposal in the mix.
     @param theName is the name of the MixtureProposal.
     */
    public MixtureProposal(ArrayList<Proposal> props, double[] p, String theName) throws AlgorithmError {
        // A size mismatch is an error here, unlike the equal-weight fallback in
        // MixtureDistributionProposal.
        if (p.length != props.size())
            throw new AlgorithmError("Number of proposals in a mixture doesn't match length of probability vector.");
        probabilities = new double[p.length];
        theProposals = new ArrayList<Proposal>();
        double s = 0;
        for (int i=0; i<p.length; i++) {
            // Zero weights are allowed, which leaves that component never chosen.
            if (p[i] < 0)
                throw new AlgorithmError("Negative probability passed to MixtureProposal.");
            s += p[i];
            probabilities[i] = p[i];
            theProposals.add(props.get(i));
        }
        // Only rescales when the sum is more than 1e-6 away from one; e.g. weights {2, 1, 1}
        // become {0.5, 0.25, 0.25}. An all-zero vector divides by zero.
        if (Math.abs(s-1.0) > 1.0E-6)
            // probabilities do not sum to 1. Normalise.
            for (int i=0; i<p.length; i++)
                probabilities[i] = p[i] / s;

        sampler = new CategoricalDistribution(probabilities);
        // -1 means no component has been chosen yet; logDensity, logDensityRatio and the counters
        // need sample to have run first.
        proposalIndex = -1;
        name = theName;
    }
    
    public void resetRandomEngineSeed() {
        sampler.resetRandomEngineSeed();
        for (int i=0; i<theProposals.size(); i++)
            theProposals.get(i).resetRandomEngineSeed();
    }

    @Override
    public Proposal makeCopy() {
        ArrayList<Proposal> props = new ArrayList<Proposal>();
        double[] p = new double[probabilities.length];
        System.arraycopy(probabilities, 0, p, 0, p.length);
        for (int i=0; i<theProposals.size(); i++)
            props.add(theProposals.get(i).makeCopy());
        Proposal proposal;
        // The copied weights are non-negative and match the list size, so the constructor cannot
        // fail here.
        try {
            proposal = new MixtureProposal(props, p, name);
        } catch (AlgorithmError anErr) {
            System.out.println("Problem making copy of MixtureProposal. This should not be possible.");
            proposal = null;
        }
        return proposal;
    }

    @Override
    public void checkCompatibility(State x) throws AlgorithmException {
        // check compatibility with all component proposals
        for (int i=0; i<probabilities.length; i++)
            theProposals.get(i).checkCompatibility(x);
    }

    @Override
    public State sample(State x) throws ProposalException {
        // The index is kept so density and acceptance bookkeeping for this step are routed to the
        // same component that produced the proposal.
        proposalIndex = sampler.sample();
        return theProposals.get(proposalIndex).sample(x);
    }

    @Override
    public double logDensity(State base, State destination) throws AlgorithmException {
        // Uses only the component chosen by the last sample call, not the mixture sum.
        return theProposals.get(proposalIndex).logDensity(base, destination);
    }

    @Override
    public double logDensityRatio (State currentState, State proposedState) throws AlgorithmException {
        return theProposals.get(proposalIndex).logDensityRatio(currentState, proposedState);
    }
    
    @Override
    public void incrementAcceptanceCount() {
        theProposals.get(proposalIndex).incrementAcceptanceCount();
    }
    
    @Override
    public void incrementProposalCount() {
        theProposals.get(proposalIndex).incrementProposalCount();
    }
    
    @Override
    public String getAcceptanceRate() {
        String str = new String();
        // The mixture's own totals are rebuilt from the components' counts, because increments go
        // only to the chosen component. With zero proposals the overall rate is NaN.
        acceptanceCount = 0;
        proposalCount = 0;
        for (int i=0; i<theProposals.size(); i++) {
            str += theProposals.get(i).getAcceptanceRate();
            acceptanceCount += theProposals.get(i).acceptanceCount;
            proposalCount += theProposals.get(i).proposalCount;
        }
        str += String.format("#Overall acceptance rate for " + name + " = %7.7f%n", (double)acceptanceCount/proposalCount);
        return str;
    }
    
    @Override
    public void resetAcceptanceRate() {
        acceptanceCount = 0;
        proposalCount = 0;
        for (int i=0; i<theProposals.size(); i++)
            theProposals.get(i).resetAcceptanceRate();
    }
    
    @Override
    public int getNumProposalPerSweep() {
        double minProb = 1.0;
        for (int i=0; i<probabilities.length; i++)
            if (probabilities[i] > 0 && probabilities[i] < minProb)
                minProb = probabilities[i];
        // Enough steps per sweep that the rarest component is expected about once, e.g. a minimum
        // weight of 0.1 gives 10. A zero weight is never chosen, so it is not the rarest.
        return (int)Math.ceil(1.0 / minProb);
    }
    
    @Override
    public void printNumericalSummary() {
        for (int i=0; i<theProposals.size(); i++)
            theProposals.get(i).printNumericalSummary();
    }
    
}
