package simulation;

import cern.jet.random.tdouble.Normal;

import java.io.Serializable;

/**
 * Normal distribution parameterized by its mean and standard deviation (not the variance).
 */
public class NormalDistribution implements Serializable, RandomEngineSeedSetter {

    private static final long serialVersionUID = 0L;
    private double mean;
    private double sd;
    private Normal coltObject;

    /**
     * Set parameters and initializes the random number generator.
     *
     * @param mean Mean.
     * @param sd Standard deviation.
     */
    public NormalDistribution(double mean, double sd) {
        this.mean = mean; this.sd = sd;
        // Colt's Normal takes the standard deviation, as this class does; the sampler uses the
        // constructing thread's engine.
        coltObject = new Normal(mean, sd, Random.getEngine());
    }

    @Override
    public void resetRandomEngineSeed() {
        // Rebuilds the sampler on the current thread's engine, keeping mean and standard deviation.
        coltObject = new Normal(mean, sd, Random.getEngine());
    }

    /**
     * Return a random sample.
     *
     * @param mean Mean.
     * @param sd Standard deviation.
     * @return Sample.
     */
    public double sample(double mean, double sd) {
        // The per-call parameters are used only for this draw and leave the stored ones unchanged.
        return coltObject.nextDouble(mean, sd);
    }

    /**
     * Return the pdf.
     *
     * @param x Input.
     * @param mean Mean.
     * @param sd Standard deviation.
     * @return pdf
     */
    public static double pdf(double x, double mean, double sd) {
        // At one standard deviation from the mean with sd = 1 this is about 0.2420.
        return Math.exp(logpdf(x, mean, sd));
    }

    /**
     * Return the log pdf.
     *
     * @param x Input.
     * @param mean Mean.
     * @param sd Standard deviation.
     * @return log pdf
     */
    public static double logpdf(double x, double mean, double sd) {
        // log of exp(-(x-mu)^2 / (2 sd^2)) / (sd sqrt(2 pi)); at x = mu with sd = 1 the pdf is
        // about 0.3989.
        double z = (x - mean) / sd;
        // sd must be positive, since 0 makes z infinite or NaN. For sd = 1 the subtracted term is
        // about 0.9189.
        return -0.5 * z * z - Math.log(sd * Math.sqrt(2.0 * Math.PI));
    }
}
