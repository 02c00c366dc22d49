package simulation;

import cern.jet.random.tdouble.Beta;

import java.io.Serializable;

/**
 * Beta distribution on the unit interval with shape parameters a and b. <p>
 * f(x) = x^(a-1) (1-x)^(b-1) / B(a, b)
 */
public class BetaDistribution implements Serializable, RandomEngineSeedSetter {

    private static final long serialVersionUID = 0L;
    private double shape1;
    private double shape2;
    /**
     * Bound to the engine of the thread that built it; resetRandomEngineSeed rebuilds it on the
     * caller's engine.
     */
    private Beta coltObject;

    /**
     * Set parameters and initializes the random number generator.
     *
     * @param shape1 First shape param.
     * @param shape2 Second shape param.
     */
    public BetaDistribution(double shape1, double shape2) {
        this.shape1 = shape1; this.shape2 = shape2;
        // A distribution made on one thread and sampled on another keeps drawing from the first
        // thread's engine until resetRandomEngineSeed runs there.
        coltObject = new Beta(shape1, shape2, Random.getEngine());
    }

    /**
     * Call this on the sampling thread after Random.setEngine, so that later draws follow the new
     * engine.
     */
    @Override
    public void resetRandomEngineSeed() {
        // Rebuilds the sampler on the current thread's engine, keeping both shapes.
        coltObject = new Beta(shape1, shape2, Random.getEngine());
    }

    /**
     * Set the shape parameters.
     *
     * @param shape1 First shape.
     * @param shape2 Second shape.
     */
    public void setParams(double shape1, double shape2) {
        this.shape1 = shape1; this.shape2 = shape2;
        // The sampler must be updated too, or sample() would keep drawing with the old shapes.
        coltObject.setState(shape1, shape2);
    }

    /**
     * Return the first shape parameter.
     *
     * @return first shape parameter.
     */
    public double getShape1() {
        return shape1;
    }

    /**
     * Return the second shape parameter.
     *
     * @return second shape parameter.
     */
    public double getShape2() {
        return shape2;
    }

    /**
     * Return the log pdf.
     *
     * @param x Input.
     * @return log pdf
     */
    public double logpdf(double x) {
        // With both shapes 1 the log density is 0 at every x in (0, 1).
        return logpdf(x, shape1, shape2);
    }

    /**
     * Return the log pdf.
     *
     * @param x Input.
     * @param shape1 First shape.
     * @param shape2 Second shape.
     * @return log pdf
     */
    public static double logpdf(double x, double shape1, double shape2) {
        // Log density: (a-1)*ln(x) + (b-1)*ln(1-x) - ln B(a, b), with ln B(a, b) = lnGamma(a) +
        // lnGamma(b) - lnGamma(a+b). Outside (0, 1) Math.log gives NaN or infinities.
        return (shape1 - 1.0) * Math.log(x) + (shape2 - 1.0) * Math.log(1.0 - x)
                - cern.jet.stat.tdouble.Gamma.logGamma(shape1) - cern.jet.stat.tdouble.Gamma.logGamma(shape2)
                + cern.jet.stat.tdouble.Gamma.logGamma(shape1 + shape2);
    }

    /**
     * Returns a random sample from the distribution.
     *
     * @return Sample.
     */
    public double sample() {
        // Uses the shapes last set by the constructor or setParams.
        return coltObject.nextDouble();
    }

    /**
     * Return a random sample.
     *
     * @param shape1 First shape.
     * @param shape2 Second shape.
     * @return Sample.
     */
    public double sample(double shape1, double shape2) {
        // The per-call shapes are used only for this draw and leave the stored ones unchanged.
        return coltObject.nextDouble(shape1, shape2);
    }
}
