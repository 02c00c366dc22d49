package MCMC;

import java.util.ArrayList;

import treebase.AlgorithmError;
import treebase.AlgorithmException;

/**
 * @brief Combines proposals together
 * 
 * The proposals can be repeated multiple times before moving on to the next one.
 * 
 */
public class SweepProposal extends Proposal
{

	private static final long serialVersionUID = 0L;
	protected ArrayList<Proposal> subProposals;
	protected int proposalIndex;
	protected int[] repeats;
	protected int repCounter;

	/**
	 * @brief Creates a proposal out of one or more existing proposals
	 * 
	 * @param props a list of proposals to combine
	 * @param propName the name of the enclosing proposal.
	 * @throws AlgorithmError
	 */
	public SweepProposal(ArrayList<Proposal> props, String propName) throws AlgorithmError
	{
		subProposals = new ArrayList<Proposal>();
		repeats = new int[props.size()];
		for (int i = 0; i < props.size(); i++)
		{
			subProposals.add(props.get(i));
			repeats[i] = 1;
		}
		// The cursor starts on the last subproposal with its repeat count used up, so the first
		// sample() call wraps round to subproposal 0. An empty list fails here with an index
		// error.
		proposalIndex = props.size() - 1;
		repCounter = repeats[props.size() - 1] - 1;
		name = propName;
	} // constructor

	/**
	 * @brief Creates a proposal out of one or more existing proposals
	 * 
	 * @param props a list of proposals to combine
	 * @param reps a list of the corresponding number of times the subproposals should be repeated.
	 * @param propName the name of the enclosing proposal.
	 * @throws AlgorithmError
	 */
	public SweepProposal(ArrayList<Proposal> props, int[] reps, String propName) throws AlgorithmError
	{
		if (reps.length != props.size())
		{
			throw new AlgorithmError("Mismatch in sweep proposal between number of proposals and number of repeats.");
		}

		subProposals = new ArrayList<Proposal>();
		repeats = new int[props.size()];
		for (int i = 0; i < props.size(); i++)
		{
			subProposals.add(props.get(i));
		}
		// Repeat counts are copied, so later changes to the caller's array do not affect this
		// sweep. A repeat count of zero or less makes sample() step past the matching bound
		// without resetting, and the index then runs off the end.
		System.arraycopy(reps, 0, repeats, 0, reps.length);
		proposalIndex = props.size() - 1;
		repCounter = repeats[props.size() - 1] - 1;
		name = propName;
	} // constructor

	/**
	 * @brief Empty constructor so that derived classes may initialize name and subProposals later.
	 * 
	 */
	protected SweepProposal()
	{
		subProposals = null;
	} // constructor

	public void resetRandomEngineSeed()
	{
		for (int i = 0; i < subProposals.size(); i++)
		{
			subProposals.get(i).resetRandomEngineSeed();
		} // i
	} // resetRandomEngineSeed

	/**
	 * @brief Creates an identical proposal
	 * 
	 * @return A Proposal object that is a clone of the SweepProposal.
	 */
	public Proposal makeCopy()
	{
		ArrayList<Proposal> props = new ArrayList<Proposal>();
		int[] repsCopy = new int[repeats.length];
		System.arraycopy(repeats, 0, repsCopy, 0, repsCopy.length);
		for (int i = 0; i < subProposals.size(); i++)
		{
			props.add(subProposals.get(i).makeCopy());
		}
		Proposal proposal;
		try
		{
			// The arrays here always have matching lengths, so the mismatch check in the
			// constructor cannot fire.
			proposal = new SweepProposal(props, repsCopy, name);
		}
		catch (AlgorithmError anErr)
		{ // should never happen
			System.out.println("Problem making copy of SweepProposal. This should not be possible.");
			proposal = null;
		}
		return proposal;
	} // makeCopy

	public int getNumSubProposals()
	{
		return subProposals.size();
	} // getNumSubProposals

	public void checkCompatibility(State x) throws AlgorithmException
	{
		for (int i = 0; i < subProposals.size(); i++)
		{
			subProposals.get(i).checkCompatibility(x);
		}
	} // checkCompatibility

	public State sample(State x) throws ProposalException
	{
		// Each call advances the repeat counter; once it reaches the current repeat count the next
		// subproposal is taken. With repeats {2,1} the calls use indices 0,0,1,0,0,1,...
		repCounter++;
		if (repCounter == repeats[proposalIndex])
		{
			repCounter = 0;
			proposalIndex++;
		}
		// Wrap after the last subproposal so the sweep cycles indefinitely.
		if (proposalIndex == subProposals.size())
		{
			proposalIndex = 0;
		}
		return (subProposals.get(proposalIndex).sample(x));
	} // sample

	public double logDensity(State base, State destination) throws AlgorithmException
	{
		// Density calls use whichever subproposal the latest sample() chose, so they are only
		// meaningful after sample() and before the next one.
		return (subProposals.get(proposalIndex).logDensity(base, destination));
	}

	public double logDensityRatio(State currentState, State proposedState) throws AlgorithmException
	{
		return (subProposals.get(proposalIndex).logDensityRatio(currentState, proposedState));
	}

	// Proposals in a SweepProposal should each have delegates keeping track of their own acceptance counts.
	// By keeping the overall acceptance rates of the SweepProposals synchronized with that of their subproposals, we
	// can simply recurse the calls to increment when needed.
	public void incrementAcceptanceCount()
	{
		// Counts go to the subproposal that made the current move; the sweep's own totals are
		// rebuilt from them in getAcceptanceRate().
		subProposals.get(proposalIndex).incrementAcceptanceCount();
	}

	public void incrementProposalCount()
	{
		subProposals.get(proposalIndex).incrementProposalCount();
	}

	public String getAcceptanceRate()
	{
		String result = new String();
		// Overall counts are recomputed as sums over subproposals each time; with no proposals yet
		// the overall rate prints as NaN (0/0).
		acceptanceCount = 0;
		proposalCount = 0;
		for (int i = 0; i < subProposals.size(); i++)
		{
			result += subProposals.get(i).getAcceptanceRate();
			acceptanceCount += subProposals.get(i).acceptanceCount;
			proposalCount += subProposals.get(i).proposalCount;
		}
		result += String.format("#Overall acceptance rate for " + name + " = %7.7f%n", ((double) acceptanceCount)
				/ ((double) proposalCount));
		return result;
	}

	public void resetAcceptanceRate()
	{
		acceptanceCount = 0;
		proposalCount = 0;
		for (int i = 0; i < subProposals.size(); i++)
		{
			subProposals.get(i).resetAcceptanceRate();
		}
	}

	/**
	 * One sweep is the sum of all repeat counts, e.g. repeats {2,1,3} give 6 proposals per sweep.
	 */
	public int getNumProposalPerSweep()
	{
		int ret = 0;
		for (int i = 0; i < repeats.length; i++)
		{
			ret += repeats[i];
		}
		return ret;
	}

	public void printNumericalSummary()
	{
		for (int i = 0; i < subProposals.size(); i++)
		{
			subProposals.get(i).printNumericalSummary();
		} // i
	} // printNumericalSummary

} // SweepProposal
