package MCMC.parallelMCMC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import MCMC.LikelihoodFunction;
import MCMC.ProgramOutput;
import MCMC.RealParameter;
import MCMC.State;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import treebase.AlgorithmException;

public class ParallelProgramsTest
{
	private static int count(String s, String part)
	{
		// The limit -1 keeps trailing empty pieces, so a match at the very end still counts:
		// count("a#b#", "#") is 2. part is a regular expression.
		return s.split(part, -1).length - 1;
	}

	@Test
	public void parallelChainsRunTwoIndependentChains() throws Exception
	{
		// Both chains print to the console here, each with its own header and acceptance rates.
		String out = ProgramOutput.capture(12, () -> ParallelChains.main(null));
		assertEquals(2, count(out, "mu sigma_sq LogLikelihood"));
		assertEquals(2, count(out, "#Overall acceptance rate"));
		ArrayList<double[]> rows = ProgramOutput.samples(out);
		ArrayList<double[]> chainRows = new ArrayList<double[]>();
		// Chain samples have three values (mu, sigma_sq, log likelihood); the between-chain lines
		// have four.
		for (double[] r : rows) if (r.length == 3) chainRows.add(r);
		// 1000 samples from each chain, and the 10 between-chain lines of four values.
		assertEquals(2000, chainRows.size());
		assertEquals(10, rows.size() - chainRows.size());
		assertEquals(0.80, ProgramOutput.meanAndSd(chainRows, 0)[0], 0.2);
		assertEquals(3.48, ProgramOutput.meanAndSd(chainRows, 1)[0], 0.5);
		// Each thread has its own engine, so the two chains do not repeat each other.
		double[] last = rows.get(rows.size() - 1);
		assertNotEquals(last[0], last[2], 0.0);
	}

	@Test
	public void metropolisCoupledChainsVisitBothModes() throws Exception
	{
		String out = ProgramOutput.capture(13, () -> MCMCMC.main(null));
		assertTrue(out.contains("#Overall acceptance rate for swaps"));
		// Cold-chain samples (temperature 1): one group near -5 with weight 0.2, the other near 5.
		int n = 0, low = 0, consistent = 0;
		for (double[] r : ProgramOutput.samples(out))
		{
			// Only rows of five values whose last value, the temperature, is 1.0 come from the
			// cold chain.
			if (r.length != 5 || r[4] != 1.0) continue;
			n++;
			boolean first = r[0] < 0.0;
			if (first) low++;
			// The two components can swap labels, so the one with the negative mean is taken as
			// the low one, and its weight is r[2] or 1 - r[2] to match.
			double lowMean = first ? r[0] : r[1], highMean = first ? r[1] : r[0], lowWeight = first ? r[2] : 1.0 - r[2];
			if (Math.abs(lowMean + 5.0) < 1.0 && Math.abs(highMean - 5.0) < 1.0 && Math.abs(lowWeight - 0.2) < 0.12) consistent++;
		}
		assertEquals(10000, n);
		assertTrue(consistent > 0.95 * n);
		// Swaps with the hotter chains carry the cold chain between the two labellings.
		assertTrue(low > 0.1 * n && low < 0.9 * n);
	}

	/// Normal data around 0.8 with sd 2; mu below zero is outside the model and throws
	static class PositiveMean implements LikelihoodFunction
	{
		private static final long serialVersionUID = 0L;

		public double logLikelihood(State x) throws AlgorithmException
		{
			double mu = ((RealParameter) x).getValue();
			if (mu < 0.0) throw new AlgorithmException("mu below zero");
			// Ten observations of variance 4 with mean 0.8 give -10 (mu - 0.8)^2 / (2 * 4), up to
			// a constant.
			x.setLogLikelihood(-10.0 * (mu - 0.8) * (mu - 0.8) / 8.0);
			return x.getLogLikelihood();
		}

		public double logLikelihoodRatio(State x, State y) throws AlgorithmException
		{
			return logLikelihood(x) - logLikelihood(y);
		}

		public void checkCompatibility(State x) throws AlgorithmException { }
	}

	@Test
	public void chainFilesAreNamedAfterTheFileAndMovesTheLikelihoodRefusesAreRejected() throws Exception
	{
		new File("split.dir").mkdir();
		// Files left by an earlier run are removed, so the reads below see only this run's output.
		for (int i = 0; i < 2; i++) new File("split.dir/chainsChain" + i).delete();
		ParallelChains c = new ParallelChains(new State[] { new RealParameter(1.0, "mu"), new RealParameter(1.0, "mu") },
				new RealParameter.NormalProposal(2.0, "walk"), new RealParameter.NormalPrior(0.0, 4.0), new PositiveMean())
		{
			private static final long serialVersionUID = 0L;
			// With the summary and header emptied, the test depends only on the sample lines.
			protected String computeBetweenChainSummary(State[] x) { return ""; }
			protected String getHeader() { return ""; }
			protected void printFinalBetweenChainSummary(File f) { }
		};
		ProgramOutput.capture(14, () -> c.run(500, 50, 1, 100, "split.dir/chains", null, null));
		for (int i = 0; i < 2; i++)
		{
			// The dotted folder stays whole and a name without an extension just gets the suffix.
			List<String> lines = Files.readAllLines(new File("split.dir/chainsChain" + i).toPath());
			ArrayList<double[]> rows = ProgramOutput.samples(String.join("\n", lines));
			assertEquals(500, rows.size());
			// A proposed mu below zero makes the likelihood throw; such a move must be rejected,
			// never kept.
			assertTrue(rows.stream().allMatch(r -> r[0] >= 0.0));
		}
	}

	@Test
	public void savedChainsThatCannotBeReadAreReported() throws Exception
	{
		File missing = new File("no-such-chains.ser");
		// A file that cannot be read surfaces as IllegalArgumentException from both constructors.
		assertThrows(IllegalArgumentException.class, () -> new MCMCMC(missing));
		assertThrows(IllegalArgumentException.class, () -> new CompareSplitFrequencies(missing));
	}
}
