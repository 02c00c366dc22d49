package simulation;

import cern.jet.random.tdouble.DoubleUniform;
import cern.jet.random.tdouble.engine.DoubleMersenneTwister;

import java.io.Serializable;

/**
 * Weibull distribution parameterized by shape parameter c and scale parameter
 * lambda. <p> f(x) = (c/lambda)*(x/lambda)**(c-1)*\exp{-(x/lambda)**c}
 * @see GammaDistribution
 */
public class WeibullDistribution implements Serializable, RandomEngineSeedSetter {

  private static final long serialVersionUID = 0L;

  /**
   * Shape parameter c.
   */
  private double shape;

  /**
   * Scale parameter lambda.
   */
  private double scale;

  /**
   * Uniform generator used for inverse-transform sampling.
   */
  private DoubleUniform coltObject;

  public WeibullDistribution(double c, double lambda) {
    shape = c;
    scale = lambda;
    coltObject = new DoubleUniform(Random.getEngine());
  }

  public WeibullDistribution(double c, double lambda, int seed) {
    shape = c;
    scale = lambda;
    coltObject = new DoubleUniform(new DoubleMersenneTwister(seed));
  }

  public WeibullDistribution(double c, double lambda, DoubleMersenneTwister randomEngine) {
    shape = c;
    scale = lambda;
    coltObject = new DoubleUniform(randomEngine);
  }

  /**
   * Switches to the shared engine, dropping any seed or engine given at construction.
   */
  public void resetRandomEngineSeed() {
    coltObject = new DoubleUniform(Random.getEngine());
  }

  /**
   * @param c a <code>double</code>.
   * @param lambda a <code>double</code>.
   */
  public void setParams(double c, double lambda) {
    shape = c;
    scale = lambda;
  }

  /**
   *
   * @return a <code>double</code>
   */
  public double getShape() {
    return shape;
  }

  /**
   *
   * @return a <code>double</code>
   */
  public double getScale() {
    return scale;
  }

  /**
   * @param x a <code>double</code> x value
   * @return a <code>double</code> y value = log(f(x))
   */
  public double logpdf(double x) {
    return Math.log(shape) - shape * Math.log(scale) + (shape - 1) * Math.log(x) - Math.pow((x / scale), shape);
  }

  /**
   * Probability density function.
   * @param x a <code>double</code> x value
   * @return a <code>double</code> y value = f(x)
   */
  public double pdf(double x) {
    return Math.exp(logpdf(x));
  }

  /**
   * @param x a <code>double</code> x value
   * @return a <code>double</code> y value
   */
  public double cdf(double x) {
    // Negative x with non-integer shape makes pow return NaN.
    return 1.0 - Math.exp(-Math.pow((x / scale), shape));
  }

  /**
   * @param x a <code>double</code> x value
   * @return a <code>double</code> y value = log(f(x))
   */
  public static double logpdf(double x, double c, double lambda) {
    return Math.log(c) - c * Math.log(lambda) + (c - 1) * Math.log(x) - Math.pow((x / lambda), c);
  }

  /**
   * Probability density function.
   * @param x a <code>double</code> x value
   * @return a <code>double</code> y value = f(x)
   */
  public static double pdf(double x, double c, double lambda) {
    return Math.exp(logpdf(x, c, lambda));
  }

  /**
   * @param x a <code>double</code> x value
   * @return a <code>double</code> y value
   */
  public static double cdf(double x, double c, double lambda) {
    return 1.0 - Math.exp(-Math.pow((x / lambda), c));
  }

  /**
   * Returns a random number from the distribution.
   * @return a <code>double</code> containing the random number
   */
  public double sample() {
    // Inverse-transform sampling: the quantile function applied to a uniform draw, so the result
    // has the Weibull law.
    double x = coltObject.nextDouble();
    return scale * Math.pow(-Math.log(1 - x), 1 / shape);
  }

  /**
   * Returns a random number from the distribution.
   * @param c a <code>double</code> shape parameter
   * @param lambda a <code>double</code> scale parameter
   * @return a <code>double</code> containing the random number
   */
  public double sample(double c, double lambda) {
    double x = coltObject.nextDouble();
    return lambda * Math.pow(-Math.log(1 - x), 1 / c);
  }

  /**
   * Returns n quantiles at the evenly spaced probabilities (i + 0.5) / n.
   * @param n number of quantiles
   * @return a <code>double[]</code> of quantile values
   */
  public static double[] getQuantileSet(int n, double c, double lambda) {
    double[] q = new double[n];
    double delta = 1.0 / n;
    for (int i = 0; i < n; i++) {
      double p = (i + 0.5) * delta;
      q[i] = quantile(p, c, lambda);
    }
    return q;
  }

  /**
   * Inverse of cdf: -log(1 - prob) = (x/scale)^shape, solved for x. prob = 1 gives infinity.
   */
  public double quantile(double prob) {
    return scale * Math.pow(-Math.log(1 - prob), (1 / shape));
  }

  public static double quantile(double p, double c, double lambda) {
    return lambda * Math.pow(-Math.log(1 - p), 1 / c);
  }

  public static void main(String[] args) {
    double alpha = 2.5;
    double beta = 0.6;
    double alpha2 = 0.6;
    double beta2 = 2.5;

    WeibullDistribution weibd = new WeibullDistribution(alpha, beta);
    
    for (int i = 1; i <= 99; i++) {
      double x = i * 0.1;
      System.out.println(i + " " + pdf(x, alpha, beta) + " " + weibd.pdf(x));
    }
    System.out.println("");
    for (int i = 1; i <= 99; i++) {
      double x = i * 0.1;
      System.out.println(i + " " + cdf(x, alpha, beta) + " " + weibd.cdf(x));
    }
    System.out.println("");
    for (int i = 1; i <= 99; i++) {
      double x = i * 0.01;
      System.out.println(i + " " + quantile(x, alpha, beta) + " " + weibd.quantile(x));
    }
    System.out.println("");

    for (int i = 0; i < 1000; i++) {
      System.out.printf("%7.7f%n", weibd.sample());
    }
  }
}
