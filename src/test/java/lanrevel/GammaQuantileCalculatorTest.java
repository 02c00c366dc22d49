/*
 * Tests discrete gamma category rates. They check published category means at shape 0.5, and for
 * shapes 0.05, 1 and 20 with seven categories they check that the means strictly increase and
 * average to one. A shape of zero must throw AlgorithmException.
 */
package lanrevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import treebase.AlgorithmException;

public class GammaQuantileCalculatorTest {

    @Test
    public void categoryMeansIncreaseAndAverageToOne() throws Exception {
        GammaQuantileCalculator calc = GammaQuantileCalculator.getInstance();
        double[] rates = new double[4];
        // The array's length sets the number of categories, and the array is filled in place.
        calc.setRates(rates, 0.5);
        // Yang (1994), alpha = 0.5, four categories, category means
        assertArrayEquals(new double[] {0.0334, 0.2519, 0.8203, 2.8944}, rates, 1e-4);
        for (double shape : new double[] {0.05, 1.0, 20.0}) {
            rates = new double[7];
            calc.setRates(rates, shape);
            double sum = 0.0;
            for (int i = 0; i < rates.length; i++) {
                sum += rates[i];
                if (i > 0) assertTrue("shape " + shape, rates[i] > rates[i - 1]);
            }
            // A mean of one keeps the expected overall substitution rate the same whatever the
            // shape.
            assertEquals("shape " + shape, 1.0, sum / rates.length, 1e-9);
        }
    }

    @Test(expected = AlgorithmException.class)
    public void nonPositiveShapeIsRejected() throws Exception {
        GammaQuantileCalculator.getInstance().setRates(new double[4], 0.0);
    }
}
