/*
 * Checks HKY85 likelihoods against a sum written out by hand. A closed-form transition function p
 * is summed over the inner vertex of a three-leaf star tree. The test then checks that the
 * threaded likelihood matches the serial one, and runs PoissonModel's main in a separate JVM to
 * compare its printed matrix with the closed form.
 */
package lanrevel;

import static org.junit.Assert.assertEquals;

import cern.jet.random.tdouble.engine.DoubleMersenneTwister;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import simulation.Random;
import treebase.Tree;

public class LikelihoodTest {

    // HKY85 in closed form; letters A, G, C, T, so 0-1 and 2-3 are the transition pairs
    private static double p(double[] pi, double k, double mu, int i, int j, double t) {
        // Total frequency of the pair that j belongs to; for j = 0 that is pi[0] + pi[1].
        double grp = j < 2 ? pi[0] + pi[1] : pi[2] + pi[3];
        // e1 decays at the base rate mu, and e2 at the within-pair rate mu*(grp*k + 1 - grp).
        double e1 = Math.exp(-mu * t), e2 = Math.exp(-mu * t * (grp * k + 1.0 - grp));
        // Letters in different pairs are a transversion, and its probability depends only on
        // pi[j].
        if (i / 2 != j / 2) return pi[j] * (1.0 - e1);
        double x = pi[j] + pi[j] * (1.0 / grp - 1.0) * e1;
        return i == j ? x + (grp - pi[j]) / grp * e2 : x - pi[j] / grp * e2;
    }

    @Test
    public void likelihoodSumsOverTheInnerVertexAndParallelAgrees() throws Exception {
        double[] pi = {0.1, 0.2, 0.3, 0.4};
        double k = 3.0;
        HKY85Model m = new HKY85Model(pi, k);
        Alignment a = new Alignment(3, 2, DNAAlphabet.getInstance());
        a.setTaxonNames(new ArrayList<String>(Arrays.asList("A", "B", "C")));
        // -1 marks missing data; B's second site is missing and is left out of the product below.
        int[][] rows = {{0, 2}, {1, -1}, {3, 2}};
        for (int s = 0; s < 3; s++) a.setRow("ABC".substring(s, s + 1), rows[s]);
        double r = 0.0; // unnormalised overall rate
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                if (i != j) r += pi[i] * pi[j] * (i / 2 == j / 2 ? k : 1.0);
        double mu = SubstitutionModel.getNormQ() ? 1.0 / r : 1.0;
        double[] len = {0.1, 0.2, 0.3};
        double expected = 0.0;
        for (int site = 0; site < 2; site++) {
            double s = 0.0;
            // The inner vertex state x is weighted by the stationary frequency and summed out.
            for (int x = 0; x < 4; x++) {
                double f = pi[x];
                for (int leaf = 0; leaf < 3; leaf++)
                    if (rows[leaf][site] >= 0) f *= p(pi, k, mu, x, rows[leaf][site], len[leaf]);
                s += f;
            }
            expected += Math.log(s);
        }
        // The star tree has exactly the one inner vertex that the hand sum assumes.
        assertEquals(expected, m.logLikelihood(new Tree("(A:0.1,B:0.2,C:0.3);"), a), 1e-12);

        // SubstitutionModel.main's job: the threaded likelihood of a simulated alignment
        Random.setEngine(new DoubleMersenneTwister(5));
        Tree t = new Tree("(((A:0.1,B:0.2):0.05,(C:0.3,D:0.1):0.2):0.1,E:0.4,(F:0.2,G:0.1):0.3);");
        Alignment big = m.simulateAlignment(500, t);
        double serial = m.logLikelihood(t, big);
        // One thread and three threads must both reproduce the serial value.
        assertEquals(serial, m.logLikelihoodParallel(t, big, 1), 1e-9);
        assertEquals(serial, m.logLikelihoodParallel(t, big, 3), 1e-9);
        // rounded chunks of 2 would run past 9 sites on 6 threads
        Alignment nine = m.simulateAlignment(9, t);
        assertEquals(m.logLikelihood(t, nine), m.logLikelihoodParallel(t, nine, 6), 1e-9);
    }

    @Test
    public void poissonMainPrintsClosedFormTransitionMatrix() throws Exception {
        // main turns normalisation off for the whole runtime, so it runs in a JVM of its own
        Process proc = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "lanrevel.PoissonModel").redirectErrorStream(true).start();
        String out = new String(proc.getInputStream().readAllBytes());
        // The exit code must be 0; on failure the captured output is shown.
        assertEquals(out, 0, proc.waitFor());
        double[] pi = {0.079066, 0.055941, 0.041977, 0.053052, 0.012937, 0.071586, 0.040767, 0.057337, 0.022355,
                0.062157, 0.099081, 0.064600, 0.022951, 0.042302, 0.044040, 0.061197, 0.053287, 0.012066, 0.034155,
                0.069147};
        String[] lines = out.trim().split("\n");
        assertEquals(20, lines.length);
        double e = Math.exp(-0.001); // lambda = 1 when unnormalised, t = 0.001
        for (int i = 0; i < 20; i++) {
            String[] f = lines[i].trim().split(" ");
            assertEquals(20, f.length);
            double sum = 0.0;
            for (int j = 0; j < 20; j++) {
                // Diagonal entries are pi[i] + (1 - pi[i])e and off-diagonal ones pi[j](1 - e),
                // compared as printed to seven decimals.
                assertEquals(String.format("%7.7f", i == j ? pi[i] + (1 - pi[i]) * e : pi[j] * (1 - e)), f[j]);
                sum += Double.parseDouble(f[j]);
            }
            // Each printed row must still sum to one despite the rounding.
            assertEquals(1.0, sum, 1e-5);
        }
    }
}
