/*
 * Checks that CompareSplitFrequencies, run with two chains that both start from topologies sharing
 * no split with the simulating tree, reports split frequencies that agree with that tree. An HKY85
 * likelihood over a simulated 1000-site alignment drives a composite state that holds only a tree.
 * A sweep of nine log-normal branch-length proposals sits inside a tree proposal. The captured
 * output is read in two parts: first a block of between-chain difference lines up to the
 * "SplitIndex" header, then split rows. Each numeric row "k …" is followed by its "#k: split"
 * line, with k counting from 0.
 */
package MCMC.parallelMCMC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import MCMC.CompositeState;
import MCMC.LikelihoodFunction;
import MCMC.PositiveParameter;
import MCMC.Proposal;
import MCMC.ProgramOutput;
import MCMC.State;
import MCMC.SweepProposal;
import MCMC.standardmodel.HomoTreeState;

import cern.jet.random.tdouble.engine.DoubleMersenneTwister;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import lanrevel.Alignment;
import lanrevel.HKY85Model;

import org.junit.Test;

import simulation.Random;

import treebase.AlgorithmException;
import treebase.Tree;
import treebase.TreeWithTopologicalOperations;

public class CompareSplitFrequenciesTest
{
	// HKY85 likelihood of the tree of a composite state's HomoTreeState
	static class TreeLikelihood implements LikelihoodFunction
	{
		/**
		 * Shared by every chain through the one likelihood instance, which is why the call below
		 * locks on it.
		 */
		private static final long serialVersionUID = 0L;
		HKY85Model model;
		/**
		 * Simulated once before the chains start and only read afterwards.
		 */
		Alignment data;

		public void checkCompatibility(State x) {}

		public double logLikelihood(State x) throws AlgorithmException
		{
			// Throws ClassCastException unless x is a CompositeState; the tree is looked up by
			// sub-state class, so the composite needs a HomoTreeState.
			Tree t = ((HomoTreeState) ((CompositeState) x).getSubState(HomoTreeState.class)).getTree();
			double l;
			// All chain threads share this likelihood, and a model keeps one transition-matrix
			// workspace: one thread at a time uses it.
			synchronized (model)
			{
				l = model.logLikelihood(t, data);
			}
			// Stores the value on the state as well as returning it, so later code can read it
			// without recomputing.
			x.setLogLikelihood(l);
			return l;
		}

		public double logLikelihoodRatio(State x, State y) throws AlgorithmException
		{
			// Recomputes both likelihoods on every call rather than reading the values stored on
			// the states.
			return logLikelihood(x) - logLikelihood(y);
		}
	}

	/**
	 * Wraps a Newick tree as the only sub-state of a CompositeState, the shape logLikelihood
	 * expects.
	 */
	private static State start(String newick) throws Exception
	{
		return new CompositeState(new ArrayList<State>(Arrays.asList(new HomoTreeState(new TreeWithTopologicalOperations(newick)))));
	}

	@Test
	public void chainsAgreeOnTheSplitsOfTheSimulatingTree() throws Exception
	{
		// A fixed engine seed makes the simulated alignment, and with it the test's outcome,
		// repeatable.
		Random.setEngine(new DoubleMersenneTwister(3));
		TreeLikelihood like = new TreeLikelihood();
		// Equal base frequencies with ratio parameter 2.0.
		like.model = new HKY85Model(new double[] { 0.25, 0.25, 0.25, 0.25 }, 2.0);
		like.data = like.model.simulateAlignment(1000,
				new Tree("((A:0.1,B:0.1):0.2,(C:0.1,D:0.1):0.2,(E:0.1,F:0.1):0.2);"));
		ArrayList<Proposal> bl = new ArrayList<Proposal>();
		// Nine proposals, one per edge: an unrooted six-leaf tree has 6 tip edges plus 3 inner
		// edges.
		for (int i = 0; i < 9; i++) bl.add(new PositiveParameter.LogNormalProposal(0.5, "bl"));
		Proposal tp = new HomoTreeState.OverallTreeStateProposal(new SweepProposal(bl, "bls"), false, true, null, 1.0);
		Proposal prop = new CompositeState.SweepCompositeProposal(new ArrayList<Proposal>(Arrays.asList(tp)), "p");
		CompositeState.CompositeStatePrior prior = new CompositeState.CompositeStatePrior(
				new ArrayList<>(Arrays.asList(new HomoTreeState.HomoTreeStatePrior(10, 9))));
		// the chains start from wrong topologies and must find the simulating tree's splits
		State[] init = { start("((A:0.1,C:0.1):0.1,(B:0.1,E:0.1):0.1,(D:0.1,F:0.1):0.1);"),
				start("((A:0.1,F:0.1):0.1,(B:0.1,D:0.1):0.1,(C:0.1,E:0.1):0.1);") };
		CompareSplitFrequencies c = new CompareSplitFrequencies(init, prop, prior, like);
		String out = ProgramOutput.capture(4, () -> c.run(100, 100, 10, 5, "splits.dat", null, null));

		String[] lines = out.split("\n");
		int head = Arrays.asList(lines).indexOf("SplitIndex freq[1] freq[2] overallFreq");
		assertTrue(out, head == 21 && lines[0].equals("meandiff[1,2] maxdiff[1,2]"));
		for (int i = 1; i < head; i++)
			for (String v : lines[i].split(" ")) assertTrue(Double.parseDouble(v) <= 1.0);
		ArrayList<String[]> rows = new ArrayList<String[]>();
		HashSet<String> splits = new HashSet<String>();
		for (int i = head + 1; i < lines.length; i++)
			if (lines[i].startsWith("#" + splits.size() + ": "))
			{
				// The split text is everything after "#k: ".
				String s = lines[i].substring(lines[i].indexOf(' ') + 1);
				// add returns false on a repeat, so each split must be listed only once.
				assertTrue(s, splits.add(s));
				// After the add, splits.size() - 1 is this split's index k, and that picks the
				// numeric row printed just before it.
				String[] f = rows.get(splits.size() - 1);
				// Column 0 is the index; columns 1 to 3 are freq[1], freq[2] and overallFreq.
				for (int j = 1; j <= 3; j++)
				{
					double v = Double.parseDouble(f[j]);
					assertTrue(v >= 0.0 && v <= 1.0);
					// the simulating tree's splits are in (almost) every sample of every chain
					if (s.matches("C,D,E,F\\|A,B|C,D\\|A,B,E,F|E,F\\|A,B,C,D")) assertEquals(1.0, v, 0.1);
				}
				// With two chains weighted equally, the overall frequency is the plain mean of the
				// two chain frequencies.
				assertEquals((Double.parseDouble(f[1]) + Double.parseDouble(f[2])) / 2, Double.parseDouble(f[3]), 1e-6);
			}
			else if (lines[i].matches(rows.size() + " [0-9. ]+")) rows.add(lines[i].split(" "));
		// Every numeric row was matched by a named split.
		assertEquals(rows.size(), splits.size());
		assertTrue(splits.containsAll(Arrays.asList("C,D,E,F|A,B", "C,D|A,B,E,F", "E,F|A,B,C,D")));
	}
}
