/*
 * Runs the manual's example programs under fixed seeds and checks their printed samples against
 * posteriors worked out by hand. The Example7 test also checks the files that Example7B and
 * Example7C write and that Example7A reads back. Where the row count is checked, a run keeps only
 * 500 samples, and the tolerances are wide to match.
 */
package MCMC.manualexamples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import MCMC.ProgramOutput;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ManualExamplesTest
{
	@Test
	public void example1GivesTheConjugateNormalPosterior() throws Exception
	{
		// Data mean 0.818, known sd 2, prior N(0, sd 4): posterior mean 0.798 and sd 0.625.
		ArrayList<double[]> rows = ProgramOutput.samples(ProgramOutput.capture(1, () -> Example1.main(null)));
		assertEquals(500, rows.size());
		double[] m = ProgramOutput.meanAndSd(rows, 0);
		assertEquals(0.798, m[0], 0.15);
		assertEquals(0.625, m[1], 0.12);
	}

	@Test
	public void example2SamplesMeanAndVariance() throws Exception
	{
		// Posterior means worked out on a grid: mu 0.80, sigma_sq 3.48.
		ArrayList<double[]> rows = ProgramOutput.samples(ProgramOutput.capture(2, () -> Example2.main(null)));
		assertEquals(0.80, ProgramOutput.meanAndSd(rows, 0)[0], 0.2);
		assertEquals(3.48, ProgramOutput.meanAndSd(rows, 1)[0], 0.6);
	}

	@Test
	public void examples6ABCGiveTheBetaPosteriors() throws Exception
	{
		// theta_i | y ~ Beta(y_i + 1, n_i - y_i + 1): 1/22 for the first site, 5/16 for the last.
		ProgramOutput.Program[] programs = { () -> Example6A.main(null), () -> Example6B.main(null), () -> Example6C.main(null) };
		for (ProgramOutput.Program p : programs)
		{
			ArrayList<double[]> rows = ProgramOutput.samples(ProgramOutput.capture(3, p));
			assertEquals(500, rows.size());
			// Column 0 is the site with 0 of 20, giving Beta(1, 21); column 70 is the site with 4
			// of 14, giving Beta(5, 11).
			assertEquals(1.0 / 22.0, ProgramOutput.meanAndSd(rows, 0)[0], 0.03);
			assertEquals(5.0 / 16.0, ProgramOutput.meanAndSd(rows, 70)[0], 0.06);
		}
	}

	@Test
	public void example7BSavesAndExample7CContinuesAndExample7AReadsTheSamples() throws Exception
	{
		// The old file is removed first, so the line counts below see only this test's runs.
		File dat = new File("mymcmc1.dat");
		dat.delete();
		ProgramOutput.capture(4, () -> Example7B.main(null));
		List<String> lines = Files.readAllLines(dat.toPath());
		assertEquals("mu sigma_sq LogLikelihood", lines.get(0));
		// One header line, 500 sample lines and three trailing lines.
		assertEquals(1 + 500 + 3, lines.size());

		// The restored chain appends its samples and rates, without a second header.
		ProgramOutput.capture(5, () -> Example7C.main(null));
		lines = Files.readAllLines(dat.toPath());
		assertEquals(1 + 500 + 3 + 500 + 3, lines.size());
		assertEquals(1, lines.stream().filter(l -> l.startsWith("mu")).count());
		// Indices 504 to 1003 are the second run's samples, after the first run's 504 lines; their
		// sigma_sq column must stay positive.
		assertTrue(ProgramOutput.samples(String.join("\n", lines.subList(504, 1004))).stream()
				.allMatch(r -> r[1] > 0.0));

		ProgramOutput.capture(6, () -> Example7A.main(null));
		List<String> cv = Files.readAllLines(new File("coeffVar.dat").toPath());
		assertEquals("coeffVar", cv.get(0));
		// A header plus one value for each of the 1000 samples from both runs.
		assertEquals(1001, cv.size());
		String[] first = lines.get(1).split(" ");
		double expected = Math.sqrt(Double.parseDouble(first[1])) / Double.parseDouble(first[0]);
		// The coefficient of variation is sqrt(sigma_sq) / mu of the first sample row. The file
		// values are rounded when printed, so a small relative and absolute slack is allowed.
		assertEquals(expected, Double.parseDouble(cv.get(1)), 1e-6 * Math.abs(expected) + 1e-6);
		List<String> y = Files.readAllLines(new File("response.dat").toPath());
		assertEquals(1001, y.size());
		assertEquals("y", y.get(0));
	}
}
