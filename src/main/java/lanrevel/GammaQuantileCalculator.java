package lanrevel;

import cern.jet.stat.tdouble.Gamma;

import java.io.ObjectStreamException;
import java.io.Serializable;

import simulation.GammaDistribution;

import treebase.AlgorithmException;

/**
 * Relative rates of the discrete gamma model of rate variation across sites (Yang 1994): the
 * gamma distribution with the given shape and mean 1 is cut into equal-probability categories,
 * and each category's rate is its mean. Single shared instance.
 */
public class GammaQuantileCalculator implements Serializable {

    private static final long serialVersionUID = 0L;

    private static final GammaQuantileCalculator INSTANCE = new GammaQuantileCalculator();

    public static GammaQuantileCalculator getInstance() {
        return INSTANCE;
    }

    private GammaQuantileCalculator() {

    }

    /**
     * Deserialisation returns the shared instance.
     */
    private Object readResolve() throws ObjectStreamException {
        return INSTANCE;
    }

    /**
     * Fills rates with the mean rates of rates.length equal-probability categories of the
     * gamma distribution with shape alpha and scale 1/alpha (mean 1), in increasing order; the
     * rates average to 1.
     * @param rates array to fill; its length is the number of categories
     * @param shape gamma shape parameter alpha
     * @throws AlgorithmException if shape is not positive
     */
    public void setRates(double[] rates, double shape) throws AlgorithmException {
        // Written as !(shape > 0.0) so that NaN is rejected as well.
        if (!(shape > 0.0))
            throw new AlgorithmException("Gamma shape parameter must be positive, not " + shape + ".");
        // An empty array is left as it is; one category gets rate 1.
        int k = rates.length;
        // The mean of a gamma(alpha, 1/alpha) variable below the cut point c is
        // P(alpha + 1, alpha * c), with P the regularised lower incomplete gamma function, so a
        // category's mean is k times the difference of P at its two cut points.
        double lower = 0.0;
        for (int i = 0; i < k; i++) {
            double upper;
            // The last cut point is infinity, where P is 1, so no quantile at probability 1 is
            // needed.
            if (i == k - 1)
                upper = 1.0;
            else
                upper = Gamma.incompleteGamma(shape + 1.0, shape * GammaDistribution.quantile((i + 1.0) / k, shape, 1.0 / shape));
            // The differences sum to P at infinity, 1, so the rates sum to k and average 1.
            rates[i] = k * (upper - lower);
            lower = upper;
        }
    }
}
