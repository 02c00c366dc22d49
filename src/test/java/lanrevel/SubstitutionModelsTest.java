/*
 * Tests substitution models. At a long time every row of the transition matrix must equal the
 * composition, and rows must sum to one. At short times HKY85 must show its
 * transition/transversion ratios. The tests also check that the normalised rate is one, that
 * copies give the same matrices, and that WAG keeps its exchangeability ratios and takes a new
 * composition.
 */
package lanrevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class SubstitutionModelsTest {

    private static final double[] WAG_FREQS = {0.0866279, 0.0439720, 0.0390894, 0.0570451, 0.0193078, 0.0580589,
            0.0367281, 0.0832518, 0.0244313, 0.0484660, 0.0862090, 0.0620286, 0.0195027, 0.0384319, 0.0457631,
            0.0695179, 0.0610127, 0.0143859, 0.0352742, 0.0708956};

    private static void assertRowsEqualComposition(SubstitutionModel m, double[] pi) {
        // At t = 200 every row has converged to the stationary distribution.
        double[][] p = m.getTransitionMatrix(200.0);
        for (double[] row : p) assertArrayEquals(pi, row, 1e-6);
    }

    @Test
    public void tn93TransitionMatrices() throws Exception {
        double[] pi = {0.1, 0.2, 0.3, 0.4};
        HKY85Model m = new HKY85Model(pi, 4.0);
        assertRowsEqualComposition(m, pi);
        double[][] p = m.getTransitionMatrix(0.01);
        for (double[] row : p) {
            double sum = 0.0;
            for (double x : row) sum += x;
            assertEquals(1.0, sum, 1e-9);
        }
        // A->G is a transition (rate kappa * piG), A->C a transversion (rate piC); C->T a transition
        double[][] q = m.getTransitionMatrix(1e-5);
        // For small t, P is close to Qt, so the ratio is kappa*piG/piC = 4*0.2/0.3 ≈ 2.67.
        assertEquals(4.0 * 0.2 / 0.3, q[0][1] / q[0][2], 1e-3);
        // C to T against C to A: 4*0.4/0.1 = 16.
        assertEquals(4.0 * 0.4 / 0.1, q[2][3] / q[2][0], 1e-3);
        assertEquals(1.0, m.getOverallRate(), 1e-9);
        assertEquals(4.0, m.getRhoEntry(1, 0) / m.getRhoEntry(3, 0), 1e-9);
        assertEquals(4.0, m.getRhoEntry(3, 2) / m.getRhoEntry(1, 2), 1e-9);
        // the normalised model copies to the same model
        assertArrayEquals(p, m.makeCopy().getTransitionMatrix(0.01));
    }

    @Test
    public void normalisedGtrModelCopiesToTheSameRates() throws Exception {
        GTRModel m = new GTRModel(new double[] {0.1, 0.2, 0.3, 0.4}, new double[] {2.0, 0.5, 0.7, 1.5, 3.0});
        SubstitutionModel c = m.makeCopy();
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++) assertEquals(m.getQEntry(i, j), c.getQEntry(i, j), 1e-12);
    }

    @Test
    public void wagModelBuildsAndTakesNewComposition() throws Exception {
        WAGModel m = new WAGModel(WAG_FREQS);
        assertRowsEqualComposition(m, WAG_FREQS);
        // D-E (letters 3 and 5) is the largest exchangeability besides I-V; A-R is 0.551571
        assertEquals(6.174160 / 0.551571, m.getRhoEntry(3, 5) / m.getRhoEntry(0, 1), 1e-9);
        assertEquals(1.0, m.getOverallRate(), 1e-9);

        double[] uniform = new double[20];
        java.util.Arrays.fill(uniform, 0.05);
        m.changeParameters(uniform, null);
        // A tolerance of 0 requires the stored composition to equal the given one exactly.
        assertArrayEquals(uniform, m.getStationaryDistrib(), 0.0);
        assertRowsEqualComposition(m, uniform);
        assertEquals(1.0, m.getOverallRate(), 1e-9);
        // Q = rho * pi, and its rates are scaled the same way as the exchangeabilities
        assertEquals(m.getRhoEntry(3, 5) * 0.05, m.getQEntry(3, 5), 1e-12);
        // A different composition changes the Q entry, so the new model differs from one built on
        // the default frequencies.
        assertNotEquals(m.getQEntry(3, 5), new WAGModel(WAG_FREQS).getQEntry(3, 5), 1e-6);
    }
}
