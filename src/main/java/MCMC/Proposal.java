package MCMC;

import java.io.Serializable;

import simulation.RandomEngineSeedSetter;

import treebase.AlgorithmException;

/**
 * 
 * the abstract superclass of all MCMC proposals
 */
public abstract class Proposal implements Serializable, RandomEngineSeedSetter
{
    /**
     * the serialVersionUID 0L
    */
    private static final long serialVersionUID= 0L;
    /**
     * Counters are only changed through the increment and reset methods; callers decide when a
     * proposal counts as made or accepted.
     */
    protected int acceptanceCount= 0;
    protected int proposalCount= 0;
    protected String name;

    public abstract void checkCompatibility(State s) throws AlgorithmException;

    /**
     * 
     * @param s the current state for sampling new state
     * @return the new State sampled from s using the current proposal
     * @throws ProposalException
     */
    public abstract State sample(State s) throws ProposalException;

    /**
     * 
     * @param stateNew the new state
     * @param stateOld the old state
     * @return the log of density of proposing stateNew from the stateOld
     * @throws AlgorithmException 
     */
    public abstract double logDensity(State stateNew, State stateOld) throws AlgorithmException;

    /**
     * 
     * @param stateNew the new state
     * @param stateOld the old state
     * @return the log of the ratio between densities of proposing stateNew from stateOld and proposing stateOld from stateNew.
     * @throws AlgorithmException
     */
    public abstract double logDensityRatio(State stateNew, State stateOld) throws AlgorithmException;

    /**
     * Returns a new Proposal for subclasses to build, since cloning is not used here.
     */
    public abstract Proposal makeCopy();

    /**
     * Subclasses may override this to be applied more than once in each sweep; the default is one
     * application.
     */
    public int getNumProposalPerSweep() { return 1; }

    public void incrementAcceptanceCount() { acceptanceCount++; }

    public void incrementProposalCount() { proposalCount++; }

    public String getName() { return name; }

    public String getAcceptanceRate() {
        // When proposalCount is 0 the division is 0.0/0.0, so the rate prints as NaN rather than
        // throwing; e.g. 3 accepted of 12 proposed gives 0.2500000.
        return String.format("#Acceptance rate for " + name + " = %7.7f%n", (double)acceptanceCount / (double)proposalCount);
    }

    public int getAcceptanceCount() {return acceptanceCount; }

    public int getProposalCount() {return proposalCount; }

    /**
     * Both counters are cleared together so the rate always refers to the same interval.
     */
    public void resetAcceptanceRate() { acceptanceCount = 0; proposalCount = 0; }

    public void printNumericalSummary() { }
}
