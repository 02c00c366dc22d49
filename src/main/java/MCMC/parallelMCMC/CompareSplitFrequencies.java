package MCMC.parallelMCMC;

import MCMC.CompositeState;
import MCMC.LikelihoodFunction;
import MCMC.Prior;
import MCMC.Proposal;
import MCMC.State;
import MCMC.standardmodel.HomoTreeState;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import treebase.AlgorithmException;
import treebase.Split;
import treebase.Tree;

/**
 * Compares chains in terms of split frequencies
 */
public class CompareSplitFrequencies extends ParallelChains {

	private static final long serialVersionUID = 0;

	protected HashMap<Split, long[]> tally;

	/**
	 * Number of between-chain summaries tallied
	 */
	protected long total;

	public CompareSplitFrequencies(State[] initialState, Proposal proposal, Prior prior,
			LikelihoodFunction likelihood) {
		super(initialState, proposal, prior, likelihood);
		tally = new HashMap<Split, long[]>();
		total = 0;
	}

	public CompareSplitFrequencies(State[] initialState, Proposal[] proposal, Prior[] prior,
			LikelihoodFunction likelihood) {
		super(initialState, proposal, prior, likelihood);
		tally = new HashMap<Split, long[]>();
		total = 0;
	}

	/**
	 * Restores the chains and tallies from a serialised CompareSplitFrequencies and marks each
	 * chain so it reuses its saved random engine.
	 */
	public CompareSplitFrequencies(File savedChain) {
		CompareSplitFrequencies chains = null;
		try (FileInputStream fileIn = new FileInputStream(savedChain);
				ObjectInputStream in = new ObjectInputStream(fileIn)) {
			chains = (CompareSplitFrequencies) in.readObject();
		} catch (IOException anEx) {
			anEx.printStackTrace();
		} catch (ClassNotFoundException anEx) {
			System.out.println("ParallelChains class not found.");
			anEx.printStackTrace();
		}
		// If reading failed there is nothing to restore; the cause is printed above.
		if (chains == null)
			throw new IllegalArgumentException("Saved chains could not be read from " + savedChain.getPath() + ".");
		theChains = chains.theChains;
		numChains = chains.numChains;
		for (int i = 0; i < numChains; i++)
			theChains[i].setInitialisedFromSavedChain(true);

		tally = chains.tally;
		total = chains.total;
	}

	/**
	 * Constructs a header listing the mean and max difference in split frequencies for all pairs of chains
	 */
	@Override
	protected String getHeader() {
		// The pair order (i < j) matches summariseSplitTallies. Example: 3 chains give pairs
		// (1,2), (1,3), (2,3), which is six columns.
		String str = new String();
		for (int i = 0; i < numChains - 1; i++) {
			for (int j = i + 1; j < numChains; j++) {
				str += "meandiff[" + (i + 1) + "," + (j + 1) + "] maxdiff[" + (i + 1) + "," + (j + 1) + "] ";
			}
		}
		return str.trim(); // Trim needed to remove trailing white space (otherwise it creates and empty column)
	}

	/**
	 * Computes mean and max differences between pairs of chains in terms of split frequencies. Assumes that the state is a
	 * composite object containing a HomoTreeState sub-object.
	 */
	@Override
	protected String computeBetweenChainSummary(State[] x) throws AlgorithmException {
		// One call adds one tree per chain, so each count divided by total is that chain's split
		// frequency.
		total++;
		for (int i = 0; i < numChains; i++) {
			CompositeState xx = (CompositeState) x[i];
			Tree theTree = extractTree(xx);
			theTree.generateSplits();
			for (Iterator<Split> it = theTree.getSplits().iterator(); it.hasNext();) {
				Split split = it.next();
				if (tally.isEmpty()) {
					// New count arrays start at zero, so chains that have not sampled this split
					// keep a zero count.
					tally.put(split, new long[numChains]);
					tally.get(split)[i]++;
				} else {
					if (tally.containsKey(split))
						tally.get(split)[i]++;
					else {
						tally.put(split, new long[numChains]);
						tally.get(split)[i]++;
					}
				}
			}
		}
		return summariseSplitTallies();
	}

	@Override
	protected void printFinalBetweenChainSummary(File endSummaryFile) {
		PrintWriter out;
		if (endSummaryFile == null) {
			out = new PrintWriter(System.out);
		} else {
			try {
				out = new PrintWriter(new BufferedWriter(new FileWriter(endSummaryFile)));
			} catch (IOException anErr) {
				System.out.println("Warning: output to file " + endSummaryFile.getName() + " failed: "
						+ "writing output to console instead.");
				out = new PrintWriter(System.out);
				// The console writer is only flushed at the end, so System.out stays open.
				endSummaryFile = null;
			}
		}
		String str = "SplitIndex ";
		for (int i = 0; i < numChains; i++)
			str += "freq[" + (i + 1) + "] ";
		str += "overallFreq";
		out.println(str);
		// Sorting by Split's ordering gives the same index to a split in the table and in the list
		// below.
		TreeMap<Split, long[]> orderedTally = new TreeMap<Split, long[]>(tally);
		Iterator<Split> it = orderedTally.keySet().iterator();
		for (int i = 0; i < orderedTally.size(); i++) {
			Split split = it.next();
			long[] counts = orderedTally.get(split);
			str = String.format("%d ", i); // Use split index instead of split id
			long sum = 0;
			for (int j = 0; j < numChains; j++) {
				// Example: counts {30, 10} with total 40 give 0.75 and 0.25.
				str += String.format("%7.7f ", (double) counts[j] / total);
				sum += counts[j];
			}
			// This is the mean of the per-chain frequencies; for the example above it is 40 / 80 =
			// 0.5.
			str += String.format("%7.7f", (double) sum / (total * numChains));
			out.println(str);
		}

		// The same sorted order is used again, so #i names the split in row i.
		it = orderedTally.keySet().iterator();
		for (int i = 0; i < orderedTally.size(); i++) {
			Split split = it.next();
			str = "#" + i + ": " + split.toOrderedString();
			out.println(str);
		}
		if (endSummaryFile == null)
			out.flush();
		else
			out.close();
	}

	/**
	 * Extracts the tree from the HomoTreeState component; without one the summary cannot be made,
	 * so the exception is passed on.
	 */
	protected Tree extractTree(CompositeState xx) throws AlgorithmException {
		Tree theTree;
		try {
			theTree = ((HomoTreeState) xx.getSubState(HomoTreeState.class)).getTree();
		} catch (AlgorithmException anEx) {
			System.out.println("Problem finding HomoTreeState in computeBetweenChainSummary.");
			throw anEx;
		}

		return theTree;
	}

	/**
	 * List the difference in split frequencies for all pairs of chains
	 */
	private String summariseSplitTallies() {
		String str = new String();
		for (int i = 0; i < numChains - 1; i++) {
			for (int j = i + 1; j < numChains; j++) {
				// Differences are never negative, so the first one replaces -1.
				double maxdiff = -1;
				double sumdiff = 0;
				double absdiff;
				Iterator<Split> it = tally.keySet().iterator();
				for (int k = 0; k < tally.size(); k++) {
					Split split = it.next();
					// Example: 8 of 10 summaries against 5 of 10 gives a difference of 0.3.
					absdiff = Math.abs((double) tally.get(split)[i] / total - (double) tally.get(split)[j] / total);
					if (absdiff > maxdiff)
						maxdiff = absdiff;
					sumdiff += absdiff;
				}
				// The mean is taken over every split seen by any chain so far.
				sumdiff /= tally.size();
				str += sumdiff + " " + maxdiff + " ";
			}
		}
		return str.trim(); // Trim removes trailing space created by using " " in last line
	}
}
