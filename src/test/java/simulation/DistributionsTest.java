/*
 * Checks the random distributions against closed forms and sample moments, drawing from a
 * per-thread engine that fixSeed reseeds before every test so that the tolerance-based assertions
 * pass or fail the same way on each run. Categorical draws are checked by counting frequencies,
 * directly and through a simulated alignment. The gamma quantile and density are checked against
 * the regularised incomplete gamma, and the beta, normal and Dirichlet distributions against
 * textbook densities and means. The last two tests check that resetRandomEngineSeed rebinds each
 * distribution to the current engine and that each thread has its own engine.
 */
package simulation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import cern.jet.random.tdouble.DoubleUniform;
import cern.jet.random.tdouble.engine.DoubleMersenneTwister;
import cern.jet.stat.tdouble.Gamma;
import lanrevel.Alignment;
import lanrevel.PoissonModel;
import treebase.Tree;

public class DistributionsTest {

	@Before
	public void fixSeed() {
		// Without a fixed seed, a statistical assertion could fail by chance on an unlucky run.
		Random.setEngine(new DoubleMersenneTwister(2024));
	}

	@Test
	public void categoricalFollowsUnnormalisedWeights() throws Exception {
		// The weights need not sum to 1: they sum to 4 here, so the expected frequencies are 2/4 =
		// 0.5, 0, 0.25 and 0.25.
		CategoricalDistribution cat = new CategoricalDistribution(new double[] {2.0, 0.0, 1.0, 1.0});
		int n = 40000;
		int[] count = new int[4];
		for (int i = 0; i < n; i++)
			count[cat.sample()]++;
		// With n = 40000, the standard deviation of a frequency near 0.5 is sqrt(0.25 / 40000) =
		// 0.0025, so 0.01 allows four of them.
		assertEquals(0.5, count[0] / (double) n, 0.01);
		assertEquals(0, count[1]);	// a zero weight is never drawn
		assertEquals(0.25, count[2] / (double) n, 0.01);
		assertEquals(0.25, count[3] / (double) n, 0.01);

		// tied weights, which an alias table can get wrong
		double[] equal = new double[20];
		Arrays.fill(equal, 0.05);
		cat = new CategoricalDistribution(equal);
		count = new int[20];
		for (int i = 0; i < n; i++)
			count[cat.sample()]++;
		for (int c : count)
			assertEquals(0.05, c / (double) n, 0.01);

		// the root and branch letters of a simulated alignment are categorical draws
		Tree tree = new Tree("((A:0.1,B:0.2):0.05,(C:0.3,D:0.1):0.2,(E:0.2,F:0.1):0.3);");
		// Twenty equal frequencies of 0.05 give each letter an expected share of 1/20.
		Alignment a = new PoissonModel(equal).simulateAlignment(10000, tree);
		int letter0 = 0;
		for (String taxon : tree.getTaxa())
			for (int x : a.getRow(taxon))
				if (x == 0)
					letter0++;
		// The divisor 60000 counts six taxa of 10000 sites each.
		assertEquals(0.05, letter0 / 60000.0, 0.01);
	}

	@Test
	public void drawingWithoutReplacementEmptiesTheSetOnce() {
		// HomoTreeState draws prune edges from the same set until one fits
		HashSet<Integer> set = new HashSet<Integer>();
		// Five draws from a five-element set must yield every element once, so each draw has to
		// remove what it returns.
		for (int i = 0; i < 5; i++)
			set.add(i);
		// The uniform generator sits on the seeded engine, so the draws are repeatable.
		DoubleUniform unif = new DoubleUniform(Random.getEngine());
		HashSet<Integer> drawn = new HashSet<Integer>();
		for (int i = 0; i < 5; i++)
			drawn.add(CategoricalDistribution.sampleFromSetWithoutReplacement(set, unif));
		assertEquals(5, drawn.size());
		assertTrue(set.isEmpty());
	}

	@Test
	public void gammaQuantileInvertsTheCdf() {
		// the cdf of Gamma(shape, scale) at q is the regularised incomplete gamma at q / scale
		double[] shapes = {0.3, 2.5, 400.0};
		// The 1e-6 level probes the far left tail, where a quantile search is most likely to lose
		// precision.
		double[] ps = {1e-6, 0.05, 0.5, 0.9, 0.999};
		for (double a : shapes)
			for (double p : ps) {
				double q = GammaDistribution.quantile(p, a, 2.0);
				// The incomplete gamma is for unit scale, so q is divided by the scale, 2.0. The
				// tolerance is relative to the nearer tail; for example, at p = 0.999 it is 1e-12.
				assertEquals(p, Gamma.incompleteGamma(a, q / 2.0), 1e-9 * Math.min(p, 1.0 - p));
			}
		// Probability zero maps exactly to the lower end of the support.
		assertEquals(0.0, GammaDistribution.quantile(0.0, 2.5, 2.0), 0.0);
	}

	@Test
	public void gammaDensityIsTheDerivativeOfTheCdf() {
		double a = 2.5, scale = 2.0, x = 3.0, h = 1e-5;
		// A central difference has an error of order h squared, about 1e-10 here, well inside the
		// 1e-7 allowed on the log.
		double slope = (Gamma.incompleteGamma(a, (x + h) / scale) - Gamma.incompleteGamma(a, (x - h) / scale)) / (2 * h);
		assertEquals(Math.log(slope), GammaDistribution.logpdf(x, a, scale), 1e-7);
	}

	@Test
	public void gammaSamplesHaveMeanShapeTimesScale() {
		GammaDistribution g = new GammaDistribution(0.5, 4.0);
		int n = 20000;
		double m1 = 0, m2 = 0;
		for (int i = 0; i < n; i++) {
			m1 += g.sample();
			// The per-call parameters give a mean of 3.0 * 0.1 = 0.3. Interleaving these draws
			// with sample() shows that they do not overwrite the stored 0.5 and 4.0.
			m2 += g.sample(3.0, 0.1);
		}
		assertEquals(2.0, m1 / n, 0.06);	// sd of the mean is 0.02
		assertEquals(0.3, m2 / n, 0.005);
	}

	@Test
	public void betaAndNormalLogDensitiesMatchClosedForms() {
		// Beta(2, 3) at 0.3: 12 * 0.3 * 0.7^2
		assertEquals(Math.log(12 * 0.3 * 0.49), BetaDistribution.logpdf(0.3, 2.0, 3.0), 1e-12);
		// The instance logpdf must use the shapes from setParams, not those passed to the
		// constructor.
		BetaDistribution b = new BetaDistribution(1.0, 1.0);
		b.setParams(0.5, 0.5);	// arcsine density 1 / (pi sqrt(x (1 - x)))
		assertEquals(-Math.log(Math.PI * Math.sqrt(0.25 * 0.75)), b.logpdf(0.25), 1e-12);
		// With mean 0 and standard deviation 2 at x = 1, the exponent is -1 / (2 * 4) = -0.125,
		// which shows that the third argument is a standard deviation, not a variance.
		assertEquals(Math.exp(-0.125) / (2 * Math.sqrt(2 * Math.PI)), NormalDistribution.pdf(1.0, 0.0, 2.0), 1e-15);
	}

	@Test
	public void betaPerCallShapesLeaveTheStoredOnes() {
		BetaDistribution b = new BetaDistribution(1.0, 1.0);
		b.setParams(9.0, 1.0);	// sample() draws with the shapes set last
		int n = 20000;
		double m1 = 0, m2 = 0;
		for (int i = 0; i < n; i++) {
			// Beta(1, 9) has mean 1/10 and Beta(9, 1) has mean 9/10, so a per-call draw that
			// changed the stored shapes would pull m2 away from 0.9.
			m1 += b.sample(1.0, 9.0);
			m2 += b.sample();
		}
		assertEquals(0.1, m1 / n, 0.005);
		assertEquals(0.9, m2 / n, 0.005);
	}

	@Test
	public void dirichletDrawsLieOnTheSimplexWithTheRightMean() {
		// The alphas sum to 8, so the expected means are 0.125, 0.25 and 0.625.
		double[] alpha = {1.0, 2.0, 5.0};
		DirichletDistribution d = new DirichletDistribution(3);
		int n = 20000;
		double[] mean = new double[3];
		for (int i = 0; i < n; i++) {
			double[] x = d.sample(alpha, 1.0);
			assertEquals(1.0, x[0] + x[1] + x[2], 1e-12);
			for (int k = 0; k < 3; k++)
				mean[k] += x[k] / n;
		}
		for (int k = 0; k < 3; k++)
			assertEquals(alpha[k] / 8.0, mean[k], 0.005);
	}

	@Test
	public void resetRandomEngineSeedRebuildsOnTheCurrentEngine() {
		CategoricalDistribution c = new CategoricalDistribution(5);
		NormalDistribution z = new NormalDistribution(0.0, 1.0);
		GammaDistribution g = new GammaDistribution(2.0, 1.0);
		BetaDistribution b = new BetaDistribution(2.0, 2.0);
		DirichletDistribution d = new DirichletDistribution(2);
		double[][] draws = new double[2][];
		// Both rounds set a fresh engine with seed 77. Only if every reset binds its distribution
		// to that new engine do the two rounds give identical draws; a distribution keeping its
		// earlier engine would continue that engine's stream instead.
		for (int r = 0; r < 2; r++) {
			Random.setEngine(new DoubleMersenneTwister(77));
			c.resetRandomEngineSeed();
			z.resetRandomEngineSeed();
			g.resetRandomEngineSeed();
			b.resetRandomEngineSeed();
			d.resetRandomEngineSeed();
			draws[r] = new double[] {c.sample(), z.sample(0.0, 1.0), g.sample(), b.sample(), d.sample(new double[] {1.0, 1.0}, 1.0)[0]};
		}
		// A zero tolerance demands bit-identical draws.
		assertArrayEquals(draws[0], draws[1], 0.0);
	}

	@Test
	public void eachThreadHasItsOwnEngine() throws InterruptedException {
		DoubleMersenneTwister mine = Random.getEngine();
		// The array carries results out of the lambda, which may only capture effectively final
		// locals.
		final DoubleMersenneTwister[] other = new DoubleMersenneTwister[2];
		Thread t = new Thread(() -> {
			other[0] = Random.getEngine();
			Random.setEngine(new DoubleMersenneTwister(1));
			other[1] = Random.getEngine();
		});
		t.start();
		// join makes the other thread's writes visible here before they are read.
		t.join();
		assertNotSame(mine, other[0]);
		assertNotSame(other[0], other[1]);	// setEngine replaced the other thread's engine...
		assertSame(mine, Random.getEngine());	// ...and left this one alone
	}
}
