/*
 * Runs single MCMC chains on standard substitution models and checks the samples against the
 * values used to simulate. Each test seeds the engine, simulates an alignment and builds a
 * composite state, a prior and a proposal with the helpers. It then runs a Chain through run(),
 * which captures the console output under a second seed. The tests parse the sample lines with
 * rows or ProgramOutput.samples and compare column means, recovered splits or acceptance rates
 * with the truth.
 */
package MCMC.standardmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import MCMC.Chain;
import MCMC.CompositeState;
import MCMC.LikelihoodFunction;
import MCMC.PositiveParameter;
import MCMC.Prior;
import MCMC.ProgramOutput;
import MCMC.Proposal;
import MCMC.State;
import MCMC.SweepProposal;

import cern.jet.random.tdouble.engine.DoubleMersenneTwister;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lanrevel.Alignment;
import lanrevel.GTRModel;
import lanrevel.GammaQuantileCalculator;
import lanrevel.HKY85Model;
import lanrevel.LGModel;
import lanrevel.WAGModel;

import org.junit.Test;

import simulation.GammaDistribution;
import simulation.Random;

import treebase.AlgorithmException;
import treebase.Tree;
import treebase.TreeWithTopologicalOperations;

public class StandardModelTest
{
	/**
	 * Its total edge length is 0.10+0.05+0.20+0.10+0.15+0.005+0.10+0.05+0.30 = 1.055. The A,B and
	 * E,F splits sit on long edges, while C,D sits on a 0.005 edge that data hardly resolve.
	 */
	static final String TRUTH = "((A:0.10,B:0.05):0.20,(C:0.10,D:0.15):0.005,(E:0.10,F:0.05):0.30);";
	/**
	 * Uniform composition, used both as a starting value and as a prior centre.
	 */
	static final double[] UNIFORM4 = { .25, .25, .25, .25 };

	/// Likelihood as the mains write it: the tree comes from the HomoTreeState, or is fixed;
	/// with cats > 0 a PositiveParameter is the discrete gamma shape.
	static class Like implements LikelihoodFunction
	{
		private static final long serialVersionUID = 0L;
		Alignment a;
		/**
		 * When non-null this tree is used and any HomoTreeState in the state is ignored.
		 */
		Tree fixed;
		/**
		 * Work arrays of length cats: rates is refilled for the current gamma shape on every call,
		 * and probs holds equal category weights.
		 */
		double[] rates, probs;

		Like(Alignment a, Tree fixed, int cats)
		{
			this.a = a;
			this.fixed = fixed;
			rates = new double[cats];
			probs = new double[cats];
			// With cats = 0 both arrays are empty, so the fill touches nothing and logLikelihood
			// takes the rate-free branch.
			Arrays.fill(probs, 1.0 / cats);
		}

		public void checkCompatibility(State x) throws AlgorithmException {}

		public double logLikelihood(State x) throws AlgorithmException
		{
			CompositeState xx = (CompositeState) x;
			SubstitutionModelParameters p = (SubstitutionModelParameters) xx.getSubState(SubstitutionModelParameters.class);
			// A fixed tree lets the state leave out the HomoTreeState altogether.
			Tree t = fixed != null ? fixed : ((HomoTreeState) xx.getSubState(HomoTreeState.class)).getTree();
			double l;
			if (rates.length == 0) l = p.theModel.logLikelihood(t, a);
			else
			{
				// Fills rates with the category rates for the current shape. The shape is read
				// from the state's PositiveParameter, so that sub-state is required whenever cats
				// > 0.
				GammaQuantileCalculator.getInstance().setRates(rates, ((PositiveParameter) xx.getSubState(PositiveParameter.class)).getValue());
				l = p.theModel.logLikelihood(t, a, rates, probs);
			}
			x.setLogLikelihood(l);
			return l;
		}

		public double logLikelihoodRatio(State x, State y) throws AlgorithmException
		{
			// Uses the values stored on the states when present; a NaN is treated as not yet
			// computed and triggers a fresh calculation.
			double lx = x.getLogLikelihood(), ly = y.getLogLikelihood();
			if (Double.isNaN(lx)) lx = logLikelihood(x);
			if (Double.isNaN(ly)) ly = logLikelihood(y);
			return lx - ly;
		}
	}

	static void seed(int s)
	{
		// Replaces the global random engine, so everything drawn afterwards follows from s.
		Random.setEngine(new DoubleMersenneTwister(s));
	}

	static State composite(State... s)
	{
		return new CompositeState(new ArrayList<State>(Arrays.asList(s)));
	}

	static Prior priors(Prior... p)
	{
		return new CompositeState.CompositeStatePrior(new ArrayList<Prior>(Arrays.asList(p)));
	}

	/// Substitution proposal and tree proposal, each repeated as often as one sweep of it needs
	static Proposal proposals(Proposal subst, Proposal tree) throws Exception
	{
		// Each proposal is repeated as many times per overall sweep as its own
		// getNumProposalPerSweep reports.
		return new CompositeState.SweepCompositeProposal(new ArrayList<Proposal>(Arrays.asList(subst, tree)),
				new int[] { subst.getNumProposalPerSweep(), tree.getNumProposalPerSweep() }, "Overall proposal");
	}

	static SweepProposal branchLengthProposal(int n) throws Exception
	{
		ArrayList<Proposal> l = new ArrayList<Proposal>();
		for (int i = 0; i < n; i++) l.add(new PositiveParameter.LogNormalProposal(.5, "Branch length proposal"));
		return new SweepProposal(l, "Branch lengths proposal");
	}

	static String run(int seed, State x, Proposal p, Prior pr, LikelihoodFunction l, int nits, int burn) throws Exception
	{
		// The seed goes to ProgramOutput.capture, and the returned string is everything the chain
		// printed.
		return ProgramOutput.capture(seed, () -> new Chain(x, p, pr, l).run(nits, burn, 1, null));
	}

	/// Sample lines split into tokens (the tree string is one token)
	static ArrayList<String[]> rows(String out)
	{
		ArrayList<String[]> r = new ArrayList<String[]>();
		for (String line : out.split("\n"))
			if (line.matches("^[0-9].*")) r.add(line.trim().split("\\s+"));
		return r;
	}

	static double rate(String out, String name)
	{
		Matcher m = Pattern.compile("#Acceptance rate for " + name + " = ([0-9.]+)").matcher(out);
		// Fails with the proposal's name when the output carries no rate line for it.
		assertTrue(name, m.find());
		return Double.parseDouble(m.group(1));
	}

	static int sharedSplits(String a, String b) throws AlgorithmException
	{
		Tree x = new Tree(a), y = new Tree(b);
		x.generateSplits();
		y.generateSplits();
		// Keeps only the splits shared with the second tree; for TRUTH against itself the count is
		// 3.
		x.getSplits().retainAll(y.getSplits());
		return x.getSplits().size();
	}

	static double l1(double[] p, double[] q)
	{
		double d = 0.0;
		// L1 distance, used to compare compositions.
		for (int i = 0; i < p.length; i++) d += Math.abs(p[i] - q[i]);
		return d;
	}

	static double[] meanComposition(ArrayList<double[]> rows, int n)
	{
		double[] m = new double[n];
		// Means of the first n columns across all sample rows.
		for (int i = 0; i < n; i++) m[i] = ProgramOutput.meanAndSd(rows, i)[0];
		return m;
	}

	@Test
	public void hky85ChainWithNNIAndSPRFindsTheTopologyAndParameters() throws Exception
	{
		seed(11);
		// Composition .2,.2,.3,.3 with ratio parameter 3.0, and 600 sites.
		Alignment a = new HKY85Model(new double[] { .2, .2, .3, .3 }, 3.0).simulateAlignment(600, new Tree(TRUTH));
		// Pairs A,C / B,E / D,F, none of which is a split of TRUTH.
		TreeWithTopologicalOperations start = new TreeWithTopologicalOperations("((A:0.1,C:0.1):0.1,(B:0.1,E:0.1):0.1,(D:0.1,F:0.1):0.1);");
		Proposal tp = new HomoTreeState.OverallTreeStateProposal(branchLengthProposal(start.numEdges()), false, true, null, 1.0);
		String out = run(12, composite(new HKY85Parameters(UNIFORM4, 1.0), new HomoTreeState(start)),
				proposals(new HKY85Parameters.HKY85Proposal(1500, .5), tp),
				priors(new HKY85Parameters.HKY85Prior(UNIFORM4, 4, 1, 1), new HomoTreeState.HomoTreeStatePrior(10, start.numEdges())),
				new Like(a, null, 0), 400, 100);
		ArrayList<String[]> r = rows(out);
		assertEquals(400, r.size());
		ArrayList<double[]> v = new ArrayList<double[]>();
		for (String[] t : r)
		{
			// The printed log likelihood is that of the printed state, so rejected moves were undone.
			double[] x = new double[5];
			// Columns 0 to 3 are the frequencies and column 4 the ratio parameter; t[5] is the
			// tree and t[6] the printed log likelihood.
			for (int i = 0; i < 5; i++) x[i] = Double.parseDouble(t[i]);
			double fresh = new HKY85Model(Arrays.copyOf(x, 4), x[4]).logLikelihood(new TreeWithTopologicalOperations(t[5]), a);
			assertEquals(fresh, Double.parseDouble(t[6]), 1e-3);
			v.add(x);
		}
		// The start shares no split with the truth; the chain finds its two long-edged splits.
		assertTrue(sharedSplits(TRUTH, r.get(r.size() - 1)[5]) >= 2);
		assertEquals(3.0, ProgramOutput.meanAndSd(v, 4)[0], 0.8);
		// The two 0.3 frequencies add to 0.6.
		assertEquals(0.6, ProgramOutput.meanAndSd(v, 2)[0] + ProgramOutput.meanAndSd(v, 3)[0], 0.05);
		assertTrue(rate(out, "NNI proposal") > 0.0);
		assertTrue(rate(out, "SPR proposal") > 0.0);
	}

	/// The same likelihood for every state, so a chain samples its prior
	static class Flat implements LikelihoodFunction
	{
		private static final long serialVersionUID = 0L;

		public void checkCompatibility(State x) throws AlgorithmException {}

		public double logLikelihood(State x) throws AlgorithmException
		{
			// Every state gets the same value and the ratio below is 0, so acceptance is governed
			// by the prior and the proposal alone.
			x.setLogLikelihood(0.0);
			return 0.0;
		}

		public double logLikelihoodRatio(State x, State y) throws AlgorithmException
		{
			return 0.0;
		}
	}

	@Test
	public void sprMovesKeepTheBranchLengthPriorUnderAFlatLikelihood() throws Exception
	{
		TreeWithTopologicalOperations start = new TreeWithTopologicalOperations("((A:0.1,B:0.1):0.1,(C:0.1,D:0.1):0.1,(E:0.1,F:0.1):0.1);");
		Proposal tp = new HomoTreeState.OverallTreeStateProposal(branchLengthProposal(start.numEdges()), false, false, null, 1.0);
		String out = run(70, composite(new HomoTreeState(start)), new CompositeState.SweepCompositeProposal(
				new ArrayList<Proposal>(Arrays.asList(tp)), "Tree proposal"), priors(new HomoTreeState.HomoTreeStatePrior(10, 9)), new Flat(), 4000, 200);
		double length = 0.0, tips = 0.0;
		int n = 0;
		for (String line : out.split("\n"))
		{
			// The state holds only a tree, so here the sample lines start with the Newick string.
			if (!line.startsWith("(")) continue;
			Tree t = new Tree(line.trim().split("\\s+")[0]);
			double tip = 0.0;
			// Adds the lengths written after the leaf labels A to F, that is, the six tip edges.
			for (Matcher m = Pattern.compile("[A-F]:([0-9.]+)").matcher(line); m.find();) tip += Double.parseDouble(m.group(1));
			length += t.getTotalEdgeLength();
			// Fraction of this sample's total length that lies on tip edges.
			tips += tip / t.getTotalEdgeLength();
			n++;
		}
		assertEquals(4000, n);
		// Nine branch lengths of prior mean 0.1, six of them at tips. Over 31 runs the two means had
		// standard deviations 0.029 and 0.007; an SPR Jacobian entered as a plain ratio gives
		// about 0.68 and 0.79.
		assertEquals(0.9, length / n, 0.15);
		assertEquals(6.0 / 9.0, tips / n, 0.05);
	}

	@Test
	public void lgAndWagChainsMoveTheCompositionTowardTheSimulatingOne() throws Exception
	{
		double[] pi = new double[20], u = new double[20];
		Arrays.fill(u, 0.05);
		// The first five letters take 0.12 each (0.6 in all) and the other fifteen share 0.4,
		// which is about 0.0267 each.
		for (int i = 0; i < 20; i++) pi[i] = i < 5 ? 0.12 : 0.4 / 15;
		Tree tree = new Tree("((A:0.3,B:0.4):0.3,(C:0.3,D:0.4):0.3,(E:0.3,F:0.4):0.3);");
		for (int k = 0; k < 2; k++)
		{
			seed(20 + k);
			Alignment a = (k == 0 ? new LGModel(pi) : new WAGModel(pi)).simulateAlignment(300, tree);
			State x = k == 0 ? new LGModelParameters(u) : new WAGModelParameters(u);
			Proposal p = k == 0 ? new LGModelParameters.LGModelProposal(2000) : new WAGModelParameters.WAGModelProposal(2000);
			Prior pr = k == 0 ? new LGModelParameters.LGModelPrior(u, 1) : new WAGModelParameters.WAGModelPrior(u, 1);
			// The tree is fixed at the simulating one, so only the composition is sampled.
			String out = run(30 + k, x, p, pr, new SubstitutionModelParameters.Likelihood(a, tree), 300, 300);
			double[] m = meanComposition(ProgramOutput.samples(out), 20);
			// Uniform starts at L1 distance 5*0.07 + 15*0.0233 = 0.7 from pi, so the sampled mean
			// must come within 0.28.
			assertTrue(k + ": " + Arrays.toString(m), l1(m, pi) < 0.4 * l1(u, pi));
		}
	}

	@Test
	public void correlatedBranchLengthPriorSamplesTheMeanBranchLength() throws Exception
	{
		seed(40);
		Alignment a = new HKY85Model(new double[] { .2, .2, .3, .3 }, 2.0).simulateAlignment(400, new Tree(TRUTH));
		TreeWithTopologicalOperations start = new TreeWithTopologicalOperations(TRUTH);
		Proposal tp = new HomoTreeState.OverallTreeStateProposal(branchLengthProposal(start.numEdges()), true);
		// The second constructor argument is the mean branch-length parameter that the correlated
		// prior works with.
		String out = run(41, composite(new HKY85Parameters(UNIFORM4, 2.0), new HomoTreeState(start, 1.0)),
				proposals(new HKY85Parameters.HKY85Proposal(1500, .5), tp),
				priors(new HKY85Parameters.HKY85Prior(UNIFORM4, 4, 1, 1), new HomoTreeState.HomoTreeStateCorrelatedBLPrior(2, 0.1, start.numEdges())),
				new Like(a, null, 0), 300, 100);
		double mu = 0.0, bl = 0.0;
		ArrayList<String[]> r = rows(out);
		for (String[] t : r)
		{
			// Column 5 is that parameter and column 6 the tree.
			mu += Double.parseDouble(t[5]) / r.size();
			Tree tree = new Tree(t[6]);
			// Mean edge length within a sample, then averaged over the samples.
			bl += tree.getTotalEdgeLength() / tree.numEdges() / r.size();
		}
		// Truth: mean branch length 1.055 / 9 = 0.117; the chain started the parameter at 1.0.
		assertEquals(0.117, bl, 0.05);
		// Given the tree the sampled mean is near (0.1 + 9 * bl) / 10.
		assertEquals(bl, mu, 0.15 * bl);
	}

	@Test
	public void poissonMainSimulatesWithoutItsFileAndRecoversTheComposition() throws Exception
	{
		String out = ProgramOutput.capture(50, () -> PoissonModelParameters.main(null));
		// The main is run with null args, and the output must begin with its notice that it fell
		// back to a simulated alignment.
		assertTrue(out.startsWith("IOException: problem reading alignment data file. Simulating alignment instead."));
		ArrayList<double[]> rows = ProgramOutput.samples(out);
		assertEquals(1000, rows.size());
		// Composition the sampled mean must approach.
		double[] pi = { 0.079066, 0.055941, 0.041977, 0.053052, 0.012937, 0.071586, 0.040767, 0.057337, 0.022355, 0.062157,
				0.099081, 0.064600, 0.022951, 0.042302, 0.044040, 0.061197, 0.053287, 0.012066, 0.034155, 0.069147 };
		double[] u = new double[20];
		Arrays.fill(u, 0.05);
		// The same criterion as in the LG/WAG test: close at least 60% of the uniform start's L1
		// distance.
		assertTrue(l1(meanComposition(rows, 20), pi) < 0.4 * l1(u, pi));
	}

	@Test
	public void gtrWithDiscreteGammaRecoversRatiosAndShape() throws Exception
	{
		seed(60);
		Tree tree = new Tree(TRUTH);
		double[] rates = new double[500];
		// Shape 0.4 and scale 2.5, so site rates have mean 1 but are strongly spread out.
		GammaDistribution g = new GammaDistribution(0.4, 1.0 / 0.4);
		for (int i = 0; i < rates.length; i++) rates[i] = g.sample();
		// The first exchangeability is four times each of the other four.
		Alignment a = new GTRModel(new double[] { .2, .2, .3, .3 }, new double[] { 4, 1, 1, 1, 1 }).simulateAlignment(tree, rates);
		Proposal sub = new GTRParameters.GTRProposal(1500, .5);
		Proposal shape = new PositiveParameter.LogNormalProposal(0.25, "Gamma shape parameter proposal");
		// Four discrete gamma categories; the shape starts at 1.0, well above the simulating 0.4.
		String out = run(61, composite(new GTRParameters(UNIFORM4, new double[] { 1, 1, 1, 1, 1 }), new PositiveParameter(1.0, "gammaShape")),
				proposals(sub, shape), priors(new GTRParameters.GTRPrior(UNIFORM4, 1, 1, 1), new PositiveParameter.GammaPrior(1.0, 1.0)),
				new Like(a, tree, 4), 200, 100);
		// Columns: piA piG piC piT, the five rho ratios (only their ratios are identified), gammaShape.
		ArrayList<double[]> v = ProgramOutput.samples(out);
		assertEquals(200, v.size());
		// Column 4 is the first rho, and columns 5 to 8 are the other four, averaged.
		double ga = ProgramOutput.meanAndSd(v, 4)[0], rest = 0.0;
		for (int i = 5; i < 9; i++) rest += ProgramOutput.meanAndSd(v, i)[0] / 4;
		assertEquals(4.0, ga / rest, 1.5);
		// The shape starts at 1.0, so a mean below 0.8 shows it moved toward 0.4.
		assertTrue(ProgramOutput.meanAndSd(v, 9)[0] < 0.8);
	}
}
