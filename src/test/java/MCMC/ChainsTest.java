/*
 * Checks that chains driven by mixture and random-composite proposals reproduce the conjugate
 * normal posterior for the mean, N(0.798, sd 0.625). Each chain runs inside ProgramOutput.capture,
 * which seeds the random engine and collects the printed text. The assertions then read the
 * numeric sample rows and the acceptance-rate lines from that text.
 */
package MCMC;

import static org.junit.Assert.assertEquals;

import cern.jet.random.tdouble.engine.DoubleMersenneTwister;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import simulation.Random;

import treebase.AlgorithmException;

public class ChainsTest
{
	@Test
	public void mixtureDistributionProposalProgramGivesTheConjugatePosterior() throws Exception
	{
		// Seed 7 makes the run repeatable, and the tolerance of 0.03 allows for Monte Carlo error
		// around the exact posterior.
		ArrayList<double[]> rows = ProgramOutput.samples(ProgramOutput.capture(7, () -> MixtureDistributionProposal.main(null)));
		double[] m = ProgramOutput.meanAndSd(rows, 0);
		assertEquals(0.798, m[0], 0.03);
		assertEquals(0.625, m[1], 0.03);
	}

	/// Normal data with mean mu (sub-state 0) and sd 2; sub-state 1 is a parameter held fixed
	static class NormalMean implements LikelihoodFunction
	{
		private static final long serialVersionUID = 0L;
		private double[] data = { 2.54727922, 2.56699353, -0.05154237, 2.7850046, -0.9303851, 4.56560957, 0.41703805,
				-0.7408986, -1.85634829, -1.11857931 };

		public double logLikelihood(State x) throws AlgorithmException
		{
			double mu = ((RealParameter) ((CompositeState) x).getSubState(0)).getValue();
			double s = 0.0;
			// Each datum adds -(d - mu)^2 / (2 * 2^2), the log density of a normal with sd 2
			// without its constant, which cancels in the ratio below. With prior N(0, sd 4) the
			// posterior precision is 10/4 + 1/16 = 2.5625, giving sd 0.625 and mean 2.5 * 0.818 /
			// 2.5625 = 0.798, the values asserted.
			for (double d : data) s -= (d - mu) * (d - mu) / 8.0;
			return s;
		}

		public double logLikelihoodRatio(State x, State y) throws AlgorithmException
		{
			return logLikelihood(x) - logLikelihood(y);
		}

		/**
		 * No checks are made, so any state is accepted.
		 */
		public void checkCompatibility(State x) throws AlgorithmException { }
	}

	@Test
	public void randomCompositeOfAMixtureAndAFixedParameterProposal() throws Exception
	{
		Random.setEngine(new DoubleMersenneTwister(8));
		// Sub-state 0 is mu, starting at 1.0, and sub-state 1 is the fixed parameter at 3.0; the
		// priors and proposals below are listed in the same order.
		State start = new CompositeState(new ArrayList<State>(Arrays.asList(new RealParameter(1.0, "mu"), new PositiveParameter(3.0, "fixed"))));
		Prior prior = new CompositeState.CompositeStatePrior(new ArrayList<Prior>(Arrays.asList(
				new RealParameter.NormalPrior(0.0, 4.0), new PositiveParameter.GammaPrior(2.0, 1.0))));
		Proposal mix = new MixtureProposal(new ArrayList<Proposal>(Arrays.asList(new RealParameter.NormalProposal(2.5, "walk"),
				new RealParameter.NormalIndependenceSamplerProposal(0.0, 4.0, "independent"))), new double[] { 2.0, 2.0 }, "mix");
		// Each step picks either the mu mixture or the fixed-parameter proposal, with equal
		// weights.
		Proposal prop = new CompositeState.RandomCompositeProposal(new ArrayList<Proposal>(Arrays.asList(mix,
				new FixedParameterProposal("fixed"))), new double[] { 0.5, 0.5 }, "random");
		Chain chain = new Chain(start, prop, prior, new NormalMean());
		String out = ProgramOutput.capture(9, () -> chain.run(20000, 1000, 1, null));

		ArrayList<double[]> rows = ProgramOutput.samples(out);
		// Two proposals per sweep, one of them on the fixed parameter, which never moves.
		assertEquals(20000, rows.size());
		assertEquals(0.798, ProgramOutput.meanAndSd(rows, 0)[0], 0.05);
		assertEquals(0.625, ProgramOutput.meanAndSd(rows, 0)[1], 0.05);
		// Column 1 holds the fixed parameter, so every row must still show its starting value of
		// 3.0.
		assertEquals(true, rows.stream().allMatch(r -> r[1] == 3.0));
		// The fixed parameter counts every step as accepted.
		assertEquals(true, out.contains("#Acceptance rate for fixed = 1.0000000"));

		// Components of weight zero are never chosen, so one proposal makes a sweep.
		Proposal walk = new MixtureProposal(new ArrayList<Proposal>(Arrays.asList(new RealParameter.NormalProposal(2.5, "walk"),
				new RealParameter.NormalIndependenceSamplerProposal(0.0, 4.0, "independent"))), new double[] { 1.0, 0.0 }, "mix");
		assertEquals(1, walk.getNumProposalPerSweep());
		Proposal muOnly = new CompositeState.RandomCompositeProposal(new ArrayList<Proposal>(Arrays.asList(walk,
				new FixedParameterProposal("fixed"))), new double[] { 1.0, 0.0 }, "random");
		// Weights {1, 0} leave only the mu proposal, and 300 requested steps must give 300 rows.
		String few = ProgramOutput.capture(10, () -> new Chain(start, muOnly, prior, new NormalMean()).run(300, 10, 1, null));
		assertEquals(300, ProgramOutput.samples(few).size());
	}
}
