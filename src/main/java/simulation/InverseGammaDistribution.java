package simulation;

import cern.jet.random.tdouble.Gamma;
import cern.jet.random.tdouble.engine.DoubleMersenneTwister;

import java.io.Serializable;

public class InverseGammaDistribution implements Serializable, RandomEngineSeedSetter {

    private static final long serialVersionUID = 0L;
    private double shape;
    private double scale;
    private Gamma coltObject;

    /**
     * Set parameters and initializes the random number generator.
     *
     * @param alpha Shape param.
     * @param beta Scale param.
     */
    public InverseGammaDistribution(double alpha, double beta) {
        shape = alpha; scale = beta;
        // Shares the global engine from Random, so draws here advance the same stream as other
        // users of that engine.
        coltObject = new Gamma(shape, scale, Random.getEngine());
    }

    /**
     * Set parameters and initializes the random number generator.
     *
     * @param alpha Shape param.
     * @param beta Scale param.
     * @param seed The random number generator seed.
     */
    public InverseGammaDistribution(double alpha, double beta, int seed) {
        shape = alpha; scale = beta;
        coltObject = new Gamma(shape, scale, new DoubleMersenneTwister(seed));
    }

    public InverseGammaDistribution(double alpha, double beta, DoubleMersenneTwister randomEngine) {
        shape = alpha; scale = beta;
        coltObject = new Gamma(shape, scale, randomEngine);
    }

    @Override
    public void resetRandomEngineSeed() {
        // Rebuilds the sampler on the current global engine, keeping shape and scale, so a
        // reseeded engine takes effect.
        coltObject = new Gamma(shape, scale, Random.getEngine());
    }

    /**
     * Set the shape and scale parameters.
     *
     * @param alpha Shape.
     * @param beta Scale.
     */
    public void setParams(double alpha, double beta) {
        shape = alpha; scale = beta;
        // The sampler must be updated too, or sample() would keep drawing with the old parameters.
        coltObject.setState(alpha, beta);
    }

    /**
     * Return the shape parameter.
     *
     * @return shape parameter.
     */
    public double getShape() {
        return shape;
    }

    /**
     * Return the scale parameter.
     *
     * @return scale parameter.
     */
    public double getScale() {
        return scale;
    }

    /**
     * Return the log pdf.
     *
     * @param x Input.
     * @return log pdf
     */
    public double logpdf(double x) {
        // Log density: alpha*ln(beta) - (alpha+1)*ln(x) - beta/x - lnGamma(alpha). It is defined
        // only for x > 0; x = 0 or below gives NaN or infinities from Math.log.
        return getShape() * Math.log(scale) - (getShape() + 1.0) * Math.log(x) - scale / x - cern.jet.stat.tdouble.Gamma.logGamma(getShape());
    }

    /**
     * Return the pdf.
     *
     * @param x Input.
     * @return pdf
     */
    public double pdf(double x) {
        return Math.exp(logpdf(x));
    }

    /**
     * Return the cdf.
     *
     * @param x Input.
     * @return Cdf.
     */
    public double cdf(double x) {
        // P(Y <= x) = P(1/Y >= 1/x), the upper regularized incomplete gamma at beta/x. With alpha
        // = 2, beta = 3 and x = 3 this is Q(2, 1) = 2/e, about 0.7358.
        return cern.jet.stat.tdouble.Gamma.incompleteGammaComplement(getShape(), scale / x);
    }

    /**
     * Return the log pdf.
     *
     * @param x Input.
     * @param alpha Shape.
     * @param beta Scale.
     * @return log pdf
     */
    public static double logpdf(double x, double alpha, double beta) {
        return alpha * Math.log(beta) - (alpha + 1.0) * Math.log(x) - beta / x - cern.jet.stat.tdouble.Gamma.logGamma(alpha);
    }

    /**
     * Return the pdf.
     *
     * @param x Input.
     * @param alpha Shape.
     * @param beta Scale.
     * @return pdf
     */
    public static double pdf(double x, double alpha, double beta) {
        return Math.exp(logpdf(x, alpha, beta));
    }

    /**
     * Return the cdf.
     *
     * @param x Input.
     * @param alpha Shape.
     * @param beta Scale.
     * @return Cdf.
     */
    public static double cdf(double x, double alpha, double beta) {
        return cern.jet.stat.tdouble.Gamma.incompleteGammaComplement(alpha, beta / x);
    }

    /**
     * Returns a random sample from the distribution.
     * @return Sample.
     */
    public double sample() {
        // Colt's Gamma takes a rate as its second argument, so the reciprocal of a Gamma(shape,
        // rate = scale) draw follows an inverse gamma with this scale.
        return 1.0 / coltObject.nextDouble();
    }

    /**
     * Return a random sample.
     *
     * @param alpha Shape.
     * @param beta Scale.
     * @return Sample.
     */
    public double sample(double alpha, double beta) {
        // The per-call parameters are used only for this draw and leave shape and scale unchanged.
        return 1.0 / coltObject.nextDouble(alpha, beta);
    }

    /**
     * Calculates the inverse cdf.
     *
     * @param prob Probability.
     * @return Quantile value.
     */
    public double quantile(double prob) {
        return InverseGammaDistribution.quantile(prob, getShape(), scale);
    }

    /**
     * Calculates the inverse cdf.
     *
     * @param p Probability.
     * @param alpha Shape
     * @param beta Scale.
     * @return Quantile value.
     */
    public static double quantile(double p, double alpha, double beta) {
        // Taking the reciprocal reverses order, so the p quantile here is the reciprocal of the (1
        // - p) gamma quantile. Passes 1/beta to match the gamma parameterization used there.
        return 1.0 / GammaDistribution.quantile(1.0 - p, alpha, 1.0 / beta);
    }

    /**
     * Test function.
     *
     * @param args Command line arguments.
     */
    public static void main(String[] args) {

        double alpha = 2.0;
        double beta = 3.0;
        InverseGammaDistribution igam = new InverseGammaDistribution(alpha, beta);

        System.out.format("%7.7f %7.7f%n%n", igam.getShape(), igam.getScale());

        // Prints samples, then compares the static and instance pdf, cdf and quantile over a grid;
        // each pair should match.
        for (int i = 0; i < 1000; ++i) {
            System.out.printf("%7.7f%n", igam.sample());
        }

        for (int i = 1; i <= 99; ++i) {
            double x = i * 0.1;
            System.out.println(i + " " + InverseGammaDistribution.pdf(x, alpha, beta) + " " + igam.pdf(x));
        }

        System.out.println("");

        for (int i = 1; i <= 99; ++i) {
            double x = i * 0.1;
            System.out.println(i + " " + InverseGammaDistribution.cdf(x, alpha, beta) + " " + igam.cdf(x));
        }

        System.out.println("");

        for (int i = 1; i <= 99; ++i) {
            double x = i * 0.01;
            System.out.println(i + " " + InverseGammaDistribution.quantile(x, alpha, beta) + " " + igam.quantile(x));
        }

    }
}
