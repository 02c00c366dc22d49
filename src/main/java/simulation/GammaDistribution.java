package simulation;

import cern.jet.random.tdouble.Gamma;
import cern.jet.stat.tdouble.Probability;

import java.io.Serializable;

/**
 * Gamma distribution parameterized by shape alpha and scale theta, with mean alpha*theta. <p>
 * f(x) = x^(alpha-1) exp(-x/theta) / (Gamma(alpha) theta^alpha)
 */
public class GammaDistribution implements Serializable, RandomEngineSeedSetter {

    private static final long serialVersionUID = 0L;
    private double shape;
    private double scale;
    private Gamma coltObject;

    /**
     * Set parameters and initializes the random number generator.
     *
     * @param shape Shape param.
     * @param scale Scale param.
     */
    public GammaDistribution(double shape, double scale) {
        this.shape = shape; this.scale = scale;
        // Colt's Gamma takes a rate as its second argument, so it gets the reciprocal of the scale.
        coltObject = new Gamma(shape, 1.0 / scale, Random.getEngine());
    }

    @Override
    public void resetRandomEngineSeed() {
        // Rebuilds the sampler on the current thread's engine, keeping shape and scale.
        coltObject = new Gamma(shape, 1.0 / scale, Random.getEngine());
    }

    /**
     * Returns a random sample from the distribution.
     *
     * @return Sample.
     */
    public double sample() {
        // Draws with the shape and scale given to the constructor.
        return coltObject.nextDouble();
    }

    /**
     * Return a random sample.
     *
     * @param shape Shape.
     * @param scale Scale.
     * @return Sample.
     */
    public double sample(double shape, double scale) {
        // The per-call parameters are used only for this draw and leave shape and scale unchanged.
        return coltObject.nextDouble(shape, 1.0 / scale);
    }

    /**
     * Return the log pdf.
     *
     * @param x Input.
     * @param shape Shape.
     * @param scale Scale.
     * @return log pdf
     */
    public static double logpdf(double x, double shape, double scale) {
        // Log density: (alpha-1)*ln(x) - x/theta - lnGamma(alpha) - alpha*ln(theta). It is defined
        // only for x > 0; at x = 0 Math.log gives -infinity (NaN when alpha = 1).
        return (shape - 1.0) * Math.log(x) - x / scale - cern.jet.stat.tdouble.Gamma.logGamma(shape) - shape * Math.log(scale);
    }

    /**
     * Return the pdf.
     *
     * @param x Input.
     * @param shape Shape.
     * @param scale Scale.
     * @return pdf
     */
    public static double pdf(double x, double shape, double scale) {
        // With shape 1 and scale 1 this is exp(-x), e.g. about 0.6065 at x = 0.5.
        return Math.exp(logpdf(x, shape, scale));
    }

    /**
     * Calculates the inverse cdf.
     *
     * @param p Probability.
     * @param shape Shape.
     * @param scale Scale.
     * @return Quantile value.
     */
    public static double quantile(double p, double shape, double scale) {
        // p = 0 and p = 1 are the ends of the support.
        if (p <= 0.0) {
            return 0.0;
        }
        if (p >= 1.0) {
            return Double.POSITIVE_INFINITY;
        }
        // Solves cdf(y) = p for the unit-scale gamma and returns scale * y. The root is sought for
        // t = ln(y), which keeps the very small quantiles of small shapes within reach. The start
        // is the Wilson-Hilferty approximation or, when that is not positive, the small-y
        // approximation y^alpha / Gamma(alpha+1) = p.
        double c = 1.0 / (9.0 * shape);
        double wh = 1.0 - c + Probability.normalInverse(p) * Math.sqrt(c);
        // For shape 1 and p = 0.5: c = 1/9, wh = 8/9 and t = 3 ln(8/9) = -0.3534. That is a start
        // of 0.7023 against the true median ln 2 = 0.6931.
        double t = (wh > 0.0) ? Math.log(shape) + 3.0 * Math.log(wh)
                              : (Math.log(p) + cern.jet.stat.tdouble.Gamma.logGamma(shape + 1.0)) / shape;
        // Widens a bracket [lo, hi] around the root with growing steps.
        double lo = t, hi = t;
        // quantileEquation increases in t, so lo moves down until it is not above the root and hi
        // moves up until it is not below it. The offsets grow 1, 3, 7, ...
        for (double step = 1.0; quantileEquation(lo, p, shape) > 0.0; step *= 2.0) {
            lo -= step;
        }
        for (double step = 1.0; quantileEquation(hi, p, shape) < 0.0; step *= 2.0) {
            hi += step;
        }
        // Newton steps on t from the start, falling back to bisection whenever a step leaves the
        // bracket. The derivative of the cdf with respect to t is y times the density at y.
        for (int i = 0; i < 200; ++i) {
            double f = quantileEquation(t, p, shape);
            if (f == 0.0) {
                break;
            }
            // Each pass narrows the bracket by the sign at t, so a bisection step always stays
            // inside an interval holding the root.
            if (f < 0.0) {
                lo = t;
            } else {
                hi = t;
            }
            // Both forms of quantileEquation have this derivative, since (1 - p) - Q equals P - p.
            double next = t - f / Math.exp(shape * t - Math.exp(t) - cern.jet.stat.tdouble.Gamma.logGamma(shape));
            // The negated test also catches NaN and infinite steps from a derivative that
            // underflows to 0.
            if (!(next > lo && next < hi)) {
                next = 0.5 * (lo + hi);
            }
            // The tolerance is relative on t, and absolute once |t| is below 1.
            boolean converged = Math.abs(next - t) < 1.0e-13 * Math.max(1.0, Math.abs(t));
            t = next;
            if (converged) {
                break;
            }
        }
        return scale * Math.exp(t);
    }

    /**
     * Increasing function of t that is zero where the unit-scale gamma cdf at exp(t) equals p.
     * For p above one half it uses the upper tail, so 1 - p keeps its significant digits.
     */
    private static double quantileEquation(double t, double p, double shape) {
        double y = Math.exp(t);
        // Colt's incompleteGamma is the regularised lower tail P, and incompleteGammaComplement is
        // the upper tail 1 - P.
        if (p <= 0.5) {
            return cern.jet.stat.tdouble.Gamma.incompleteGamma(shape, y) - p;
        }
        return (1.0 - p) - cern.jet.stat.tdouble.Gamma.incompleteGammaComplement(shape, y);
    }
}
