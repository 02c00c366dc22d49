/*
 * Checks the parameter types' priors, proposals, string parsing and running means, both against
 * closed forms and against averages of 20000 draws. The @Before method reseeds the shared engine,
 * so each test gets the same stream whatever order the tests run in. Chain runs go through
 * ProgramOutput.capture, which reseeds again.
 */
package MCMC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cern.jet.random.tdouble.engine.DoubleMersenneTwister;
import cern.jet.stat.tdouble.Gamma;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import simulation.Random;

import treebase.AlgorithmException;

public class ParametersTest
{
	@Before
	public void seed()
	{
		Random.setEngine(new DoubleMersenneTwister(11));
	}

	private static State pos(double x) { return new PositiveParameter(x, "p"); }

	private static State vec(double... p) { return new ProbabilityVector(p, "a b c"); }

	/**
	 * Averages n draws from p. The cast requires each draw to be a RealParameter, so the Dirichlet
	 * mean is taken separately below.
	 */
	private static double mean(Prior p, int n)
	{
		double s = 0.0;
		for (int i = 0; i < n; i++) s += ((RealParameter) p.sample()).getValue();
		return s / n;
	}

	@Test
	public void priorsHaveTheirDensitiesAndMeans() throws AlgorithmException
	{
		// The second argument is the sd: the closed form checked at x = 1 is -1/(2 * 4^2) - log(4
		// sqrt(2 pi)).
		Prior normal = new RealParameter.NormalPrior(0.0, 4.0);
		// Shape 3 and scale 2, checked at 1.5 as 3 log 2 - 4 log 1.5 - 2/1.5 - log Gamma(3), where
		// Gamma(3) = 2.
		Prior invGamma = new PositiveParameter.InverseGammaPrior(3.0, 2.0);
		// Shape 2 and scale 3, checked at 1.5 as log 1.5 - 1.5/3 - log Gamma(2) - 2 log 3.
		Prior gamma = new PositiveParameter.GammaPrior(2.0, 3.0);
		// Rate 2, checked at 1.5 as log 2 - 2 * 1.5.
		Prior exp = new PositiveParameter.ExponentialPrior(2.0);
		// A concentration of 4 times the probabilities (0.25, 0.25, 0.5) gives the Dirichlet
		// parameters (1, 1, 2).
		Prior dir = new ProbabilityVector.DirichletPrior(new double[] { 0.25, 0.25, 0.5 }, 4.0);

		// Normalised log densities at one point each, against closed forms.
		assertEquals(-0.5 / 16.0 - Math.log(4.0 * Math.sqrt(2.0 * Math.PI)), normal.logDensity(new RealParameter(1.0, "")), 1e-12);
		assertEquals(3.0 * Math.log(2.0) - 4.0 * Math.log(1.5) - 2.0 / 1.5 - Math.log(2.0), invGamma.logDensity(pos(1.5)), 1e-12);
		assertEquals(Math.log(1.5) - 0.5 - Gamma.logGamma(2.0) - 2.0 * Math.log(3.0), gamma.logDensity(pos(1.5)), 1e-12);
		assertEquals(Math.log(2.0) - 3.0, exp.logDensity(pos(1.5)), 1e-12);
		// Dirichlet(1, 1, 2): density 6 * x3.
		assertEquals(Math.log(6.0 * 0.6), dir.logDensity(vec(0.1, 0.3, 0.6)), 1e-12);

		// Each ratio is log p(x) - log p(y).
		Object[][] pairs = { { normal, new RealParameter(1.0, ""), new RealParameter(-2.5, "") }, { invGamma, pos(1.5), pos(0.4) },
				{ gamma, pos(1.5), pos(7.0) }, { exp, pos(1.5), pos(0.2) }, { dir, vec(0.1, 0.3, 0.6), vec(0.5, 0.2, 0.3) } };
		for (Object[] c : pairs)
		{
			Prior p = (Prior) c[0];
			// logDensityRatio must agree to 1e-10 with the difference of two logDensity calls,
			// including for pairs far apart such as the gamma at 1.5 and 7.0.
			assertEquals(p.logDensity((State) c[1]) - p.logDensity((State) c[2]), p.logDensityRatio((State) c[1], (State) c[2]), 1e-10);
		}

		// Draws follow the same parameterisation: means 0, b/(a-1) = 1, a*b = 6, 1/rate = 0.5, p.
		assertEquals(0.0, mean(normal, 20000), 0.1);
		assertEquals(1.0, mean(invGamma, 20000), 0.05);
		// The gamma's sd is sqrt(2) * 3, about 4.24, so with 20000 draws the standard error is
		// about 0.03, well inside the 0.15 allowed.
		assertEquals(6.0, mean(gamma, 20000), 0.15);
		assertEquals(0.5, mean(exp, 20000), 0.02);
		double[] s = new double[3];
		for (int i = 0; i < 20000; i++)
		{
			// Each Dirichlet draw is a whole vector, so its entries are averaged column by column
			// and must match the prior's probabilities.
			double[] d = ((ProbabilityVector) dir.sample()).getValue();
			for (int j = 0; j < 3; j++) s[j] += d[j] / 20000;
		}
		assertArrayEquals(new double[] { 0.25, 0.25, 0.5 }, s, 0.01);
	}

	@Test
	public void proposalRatiosAndStepSizes() throws AlgorithmException, ProposalException
	{
		Proposal normal = new RealParameter.NormalProposal(2.5, "n");
		Proposal logNormal = new PositiveParameter.LogNormalProposal(0.5, "l");
		Proposal dir = new ProbabilityVector.DirichletProposal(3, 50.0, "d");
		Proposal indep = new RealParameter.NormalIndependenceSamplerProposal(1.0, 2.0, "i");
		// from[k] is the current state for props[k]; the positive and vector proposals need states
		// of their own types.
		State[] from = { new RealParameter(0.3, "mu"), pos(2.0), vec(0.2, 0.3, 0.5), new RealParameter(0.3, "mu") };
		Proposal[] props = { normal, logNormal, dir, indep };

		// The ratio is log q(proposed -> current) - log q(current -> proposed).
		for (int k = 0; k < props.length; k++)
		{
			State y = props[k].sample(from[k]);
			// A proposed state keeps the name of the state it was drawn from.
			assertEquals(from[k].getName(), y.getName());
			// The 1e-9 tolerance allows only rounding, and it is checked on a single draw per
			// proposal.
			assertEquals(props[k].logDensity(y, from[k]) - props[k].logDensity(from[k], y), props[k].logDensityRatio(from[k], y), 1e-9);
		}

		// Step sizes: sd 2.5 for the random walk, sd 0.5 of log(y/x), Dirichlet(50 x) centred on x,
		// and N(1, sd 2) independently of the current value.
		double[] s = new double[6];
		int n = 20000;
		for (int i = 0; i < n; i++)
		{
			// Every pass draws from the same current states, so each sum below is an average over
			// n independent steps.
			double d = ((RealParameter) normal.sample(from[0])).getValue() - 0.3;
			double l = Math.log(((PositiveParameter) logNormal.sample(from[1])).getValue() / 2.0);
			double[] v = ((ProbabilityVector) dir.sample(from[2])).getValue();
			double z = ((RealParameter) indep.sample(from[3])).getValue();
			// The mean squared step from 0.3; its root is the step sd when the step's mean is 0.
			s[0] += d * d / n;
			// s[1] and s[2] are the mean and mean square of log(y/x); with mean 0, the root of
			// s[2] is that log's sd of 0.5.
			s[1] += l / n;
			s[2] += l * l / n;
			// A Dirichlet centred on x has mean x, so the third entry averages x3 = 0.5.
			s[3] += v[2] / n;
			// s[4] and s[5] give the independence sampler's mean and its mean square about 1; the
			// current value 0.3 must not shift either.
			s[4] += z / n;
			s[5] += (z - 1.0) * (z - 1.0) / n;
		}
		assertEquals(2.5, Math.sqrt(s[0]), 0.05);
		assertEquals(0.0, s[1], 0.02);
		assertEquals(0.5, Math.sqrt(s[2]), 0.02);
		assertEquals(0.5, s[3], 0.01);
		assertEquals(1.0, s[4], 0.05);
		assertEquals(2.0, Math.sqrt(s[5]), 0.05);
	}

	@Test
	public void dirichletProposalsWithAZeroEntryAreRejected() throws Exception
	{
		// A log likelihood of zero leaves acceptance to the prior and the proposal alone.
		LikelihoodFunction flat = new LikelihoodFunction()
		{
			private static final long serialVersionUID = 0L;
			public double logLikelihood(State x) { return 0.0; }
			public double logLikelihoodRatio(State x, State y) { return 0.0; }
			public void checkCompatibility(State x) { }
		};
		// From an entry of 1e-300 every draw gives that entry exactly 0, outside the simplex's
		// interior: each move is rejected and the chain runs to its end.
		Chain chain = new Chain(vec(1e-300, 0.5, 0.5), new ProbabilityVector.DirichletProposal(3, 100.0, "d"),
				new ProbabilityVector.DirichletPrior(new double[] { 0.25, 0.25, 0.5 }, 4.0), flat);
		// The test expects one printed row for each of the 500 requested steps, even though no
		// move is accepted.
		String out = ProgramOutput.capture(12, () -> chain.run(500, 0, 1, null));
		assertEquals(500, ProgramOutput.samples(out).size());
		assertEquals(true, out.contains("#Acceptance rate for d = 0.0000000"));
	}

	@Test
	public void compositeStringsAreParsedByTokenCountsAndBadValuesAreRefused() throws Exception
	{
		// CompositeState.main prints two lines of seven values each. Both are compared as exact
		// text, so a change in how strings are split among sub-states, or in the seven-decimal
		// format, shows up here.
		String out = ProgramOutput.capture(1, () -> CompositeState.main(null));
		assertEquals(Arrays.asList("-0.5000000 6.0000000 0.5000000 0.1000000 0.5000000 0.2000000 0.2000000",
				"-5.0000000 0.6000000 0.8000000 0.2500000 0.1000000 0.3000000 0.3500000"), Arrays.asList(out.trim().split("\\R")));

		State[] states = { pos(1.0), new RealParameter(1.0, ""), vec(0.2, 0.3, 0.5), vec(0.2, 0.3, 0.5) };
		// Each bad string goes with the state at the same index: a negative value for the positive
		// parameter, a non-number, two entries for a three-entry vector, and entries that sum to 1
		// but include a negative.
		String[] bad = { "-1.0", "one", "0.5 0.5", "0.5 0.7 -0.2" };
		for (int i = 0; i < states.length; i++)
		{
			String before = states[i].getValueString();
			try
			{
				states[i].setFromString(bad[i]);
				fail("accepted " + bad[i]);
			}
			catch (AlgorithmException expected)
			{
				// A refused string must leave the earlier value in place, so parsing cannot
				// half-update the state.
				assertEquals(before, states[i].getValueString());
			}
		}
	}

	@Test
	public void runningMeansAreUpdatedInPlace() throws AlgorithmException
	{
		ArrayList<State> a = new ArrayList<State>(Arrays.asList(pos(1.0), vec(0.2, 0.3, 0.5)));
		ArrayList<State> b = new ArrayList<State>(Arrays.asList(pos(4.0), vec(0.5, 0.3, 0.2)));
		CompositeState avg = new CompositeState(a);
		new CompositeState(b).updateRunningMean(avg, 2);
		// The expected text equals avg + (b - avg) / 3 in each entry, with b counted as the third
		// value: 1 + (4 - 1)/3 = 2 and 0.5 + (0.2 - 0.5)/3 = 0.4. It is read from avg itself,
		// which is therefore changed in place.
		assertEquals("2.0000000 0.3000000 0.3000000 0.4000000", avg.getValueString());
	}
}
