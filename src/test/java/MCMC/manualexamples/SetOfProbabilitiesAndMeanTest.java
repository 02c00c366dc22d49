package MCMC.manualexamples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import MCMC.Prior;
import MCMC.ProgramOutput;

import cern.jet.stat.tdouble.Gamma;

import java.util.ArrayList;

import org.junit.Test;

public class SetOfProbabilitiesAndMeanTest
{
	@Test
	public void example6DPullsTheThetasTowardsTheirPooledMean() throws Exception
	{
		// Pooled rate: total y / total n = 0.154; posterior mean of the mean theta 0.153 (sd 0.009)
		// worked out on a grid. Alone, the first site (0 of 20) would give about 1/22 and the last
		// (4 of 14) about 5/16.
		String out = ProgramOutput.capture(11, () -> Example6D.main(null));
		ArrayList<double[]> rows = ProgramOutput.samples(out);
		assertEquals(500, rows.size());
		assertEquals(0.153, ProgramOutput.meanAndSd(rows, 71)[0], 0.02);
		assertEquals(0.154, ProgramOutput.meanAndSd(rows, 0)[0], 0.025);
		assertEquals(0.154, ProgramOutput.meanAndSd(rows, 70)[0], 0.025);
		assertTrue(out.contains("#Acceptance rate for proposal for mean theta = "));
	}

	static SetOfProbabilitiesAndMean state(String s) throws Exception
	{
		// Two thetas plus their mean make three values.
		SetOfProbabilitiesAndMean x = new SetOfProbabilitiesAndMean(2);
		x.setFromString(s);
		// The string must already be in printed form to round-trip.
		assertEquals(s, x.getValueString());
		return x;
	}

	/// log Beta(t; a, b) density
	static double logBeta(double t, double a, double b)
	{
		return (a - 1) * Math.log(t) + (b - 1) * Math.log(1 - t) + Gamma.logGamma(a + b) - Gamma.logGamma(a) - Gamma.logGamma(b);
	}

	@Test
	public void priorRatioIsTheRatioOfTheThetasDensitiesGivenTheirMeans() throws Exception
	{
		// Concentration 10 with 2 thetas.
		Prior prior = new SetOfProbabilitiesAndMean.SetOfProbabilitiesAndMeanPrior(10.0, 2);
		SetOfProbabilitiesAndMean x = state("0.2000000 0.3000000 0.2500000");
		SetOfProbabilitiesAndMean y = state("0.2000000 0.3000000 0.4000000");
		// Given mean m each theta is Beta(10m, 10(1-m)); the uniform mean adds nothing.
		double lx = logBeta(0.2, 2.5, 7.5) + logBeta(0.3, 2.5, 7.5);
		double ly = logBeta(0.2, 4.0, 6.0) + logBeta(0.3, 4.0, 6.0);
		assertEquals(lx, prior.logDensity(x), 1e-9);
		assertEquals(lx - ly, prior.logDensityRatio(x, y), 1e-9);
		// A zero mean gives a log density of minus infinity.
		assertEquals(Double.NEGATIVE_INFINITY, prior.logDensity(state("0.2000000 0.3000000 0.0000000")), 0.0);
	}
}
