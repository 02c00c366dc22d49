/*
 * Draws vectors whose components are independent gamma variables constrained to sum to t, and
 * evaluates their density. Components are first sorted by ascending scale, so the last one carries
 * the largest scale. A forward convolution builds, row by row, the probability of each total
 * latent count. One total is then chosen, and a backward pass splits it among the components. A
 * Dirichlet draw with shape plus count is finally mapped back to the caller's order and multiplied
 * by t. The density methods reuse the same forward table, truncated at a tolerance, to form the
 * normalizer.
 */
package simulation;

import cern.jet.random.tdouble.DoubleUniform;
import cern.jet.random.tdouble.Poisson;
import cern.jet.random.tdouble.engine.DoubleMersenneTwister;
import cern.jet.stat.tdouble.Gamma;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Product of K independent gamma densities restricted to the simplex on which
 * the components sum to t. <p/>
 * Sampling augments the components with latent counts N_k, which are drawn
 * with a forward recursion over the components ordered by their scale
 * parameters followed by a backward pass; the proportions are then drawn from
 * a Dirichlet with parameters shape_k + N_k and multiplied by t.
 *
 * @see DirichletDistribution
 * @see GammaDistribution
 */
public class SimplexTruncatedGammaDistribution implements Serializable, RandomEngineSeedSetter {

  private static final long serialVersionUID = 0L;

  /**
   * Gamma shape parameter. Dirichlet exponent parameter.
   */
  private double[] shape;

  /**
   * Gamma scale parameter.
   */
  private double[] scale;

  /**
   * Maximum truncation for marginalization required to keep the joint density
   * within fraction epsilon of unity.
   */
  private double epsilon;

  /**
   * Draws the proportion vector from the shifted shapes; it is built for the component count given
   * at construction.
   */
  private DirichletDistribution dirichletObject;

  /**
   * Total t that the components sum to.
   */
  private double scaleTotal;

  /**
   * Poisson generator; its mean is set while sampling.
   */
  private Poisson poissonObject;

  /**
   * Uniform generator driving the sampler.
   */
  private DoubleUniform uniformObject;

  /**
   * Relative size below which a new series term in _kf_gammap no longer matters, ending the
   * summation.
   */
  private final static double KF_GAMMA_EPS = 1.0e-14;

  /**
   * The parameter arrays are copied, so later edits to a or b do not reach this object; a and b
   * are expected to have the same length.
   */
  public SimplexTruncatedGammaDistribution(double[] a, double[] b, double t, double e) {
    shape = new double[a.length];
    scale = new double[b.length];
    System.arraycopy(a, 0, shape, 0, a.length);
    System.arraycopy(b, 0, scale, 0, b.length);
    scaleTotal = t;
    dirichletObject = new DirichletDistribution(a.length);
    epsilon = e;
    poissonObject = new Poisson(1.0,Random.getEngine());
    uniformObject = new DoubleUniform(Random.getEngine());
  }

  /**
   * Shape and scale start as all zeros, so setShapeAndScale must be called before any sampling or
   * density call on the instance arrays.
   */
  public SimplexTruncatedGammaDistribution(int dim, double t) {
    shape = new double[dim];
    scale = new double[dim];
    scaleTotal = t;
    dirichletObject = new DirichletDistribution(dim);
    epsilon = 1e-7;
    poissonObject = new Poisson(1.0,Random.getEngine());
    uniformObject = new DoubleUniform(Random.getEngine());
  }

  /**
   * Each generator gets its own twister built from the same seed, so repeated runs with one seed
   * reproduce the same draws.
   */
  public SimplexTruncatedGammaDistribution(double[] a, double[] b, double t, double e, int seed) {
    shape = new double[a.length];
    scale = new double[b.length];
    System.arraycopy(a, 0, shape, 0, a.length);
    System.arraycopy(b, 0, scale, 0, b.length);
    scaleTotal = t;
    dirichletObject = new DirichletDistribution(a.length);
    epsilon = e;
    poissonObject = new Poisson(1.0,new DoubleMersenneTwister(seed));
    uniformObject = new DoubleUniform(new DoubleMersenneTwister(seed));
  }

  /**
   * Both generators share the caller's engine, so their draws interleave on one stream.
   */
  public SimplexTruncatedGammaDistribution(double[] a, double[] b, double t, double e, DoubleMersenneTwister randomEngine) {
    shape = new double[a.length];
    scale = new double[b.length];
    System.arraycopy(a, 0, shape, 0, a.length);
    System.arraycopy(b, 0, scale, 0, b.length);
    scaleTotal = t;
    dirichletObject = new DirichletDistribution(a.length);
    epsilon = e;
    poissonObject = new Poisson(1.0,randomEngine);
    uniformObject = new DoubleUniform(randomEngine);
  }

  public SimplexTruncatedGammaDistribution(int dim, double t, int seed) {
    shape = new double[dim];
    scale = new double[dim];
    scaleTotal = t;
    dirichletObject = new DirichletDistribution(dim);
    epsilon = 1e-7;
    poissonObject = new Poisson(1.0,new DoubleMersenneTwister(seed));
    uniformObject = new DoubleUniform(new DoubleMersenneTwister(seed));
  }

  public SimplexTruncatedGammaDistribution(int dim, double t, DoubleMersenneTwister randomEngine) {
    shape = new double[dim];
    scale = new double[dim];
    scaleTotal = t;
    dirichletObject = new DirichletDistribution(dim);
    epsilon = 1e-7;
    poissonObject = new Poisson(1.0,randomEngine);
    uniformObject = new DoubleUniform(randomEngine);
  }

  /**
   * Rebinds the generators to the shared engine from Random, which drops any seed or engine passed
   * to a constructor.
   */
  public void resetRandomEngineSeed() {
    dirichletObject.resetRandomEngineSeed();
    poissonObject = new Poisson(1.0,Random.getEngine());
    uniformObject = new DoubleUniform(Random.getEngine());
  }

  /**
   * Copies into the existing arrays, so the new arrays may not be longer than the construction
   * dimension; if they are shorter, the trailing entries keep their old values.
   */
  public void setShapeAndScale(double[] a, double[] b) {
    System.arraycopy(a, 0, shape, 0, a.length);
    System.arraycopy(b, 0, scale, 0, b.length);
  }

  /**
   * Forward recursion over the latent counts, extended until the accumulated
   * probability of the total count reaches 1 - err.
   *
   * @param orderedShape a <code>double[]</code> value
   * @param orderedScale a <code>double[]</code> value
   * @param err          a <code>double</code> value
   * @return an <code>ArrayList&lt;double[]&gt;</code> value
   */
  private static ArrayList<double[]> forwardAlgorithm(double[] orderedShape, double[] orderedScale, double err) {
    // Row n of probS holds, in entry k, the probability that the counts of ordered components 0..k
    // add up to n.
    int K = orderedShape.length;
    int n = 0;
    ArrayList<double[]> probS = new ArrayList<double[]>();
    double sum;
    do {
      probS.add(new double[K]);
      for (int k = 0; k < K; k++) {
        double tmp;
        if (k == 0) {
          // The first component's count alone gives row n, so no convolution is needed.
          tmp = Math.exp(computeLogPrN(orderedShape[k], n, orderedScale[k], orderedScale[K - 1]));
        } else {
          tmp = 0;
          // Convolves the previous column with component k's count distribution; log(0) becomes
          // negative infinity and exp turns it back into 0, so empty entries contribute nothing.
          for (int i = 0; i <= n; i++) {
            tmp += Math.exp(Math.log(probS.get(n - i)[k - 1]) + computeLogPrN(orderedShape[k], i, orderedScale[k], orderedScale[K - 1]));
          }
        }
        probS.get(n)[k] = tmp;
      }
      sum = 0;
      if (n > 0) {
        for (int i = 0; i < n; i++) {
          sum += probS.get(i)[K - 1];
        }
      }
      n++;
    } while ((sum >= (1 - err)) || ((1 - err) > (sum + probS.get(n - 1)[K - 1])));
    return probS;
  }

  /**
   * Extends the forward recursion until lower and upper bounds on the
   * cumulative distribution of the total count select the same count for u.
   *
   * @param u            a <code>double</code>
   * @param orderedShape a <code>double[]</code>
   * @param orderedScale a <code>double[]</code>
   * @param t            a <code>double</code>
   * @param probS        an <code>ArrayList&lt;double[]&gt;</code>
   * @return an <code>int</code>
   */
  private int forwardAlgorithmForSampling(double u, double[] orderedShape, double[] orderedScale, double t, ArrayList<double[]> probS) {
    int K = orderedShape.length;
    int n = 0;
    double sumShape = 0.0;
    
    ArrayList<Double> prob = new ArrayList<Double>();
    for (int i = 0; i < orderedShape.length; i++) {
      sumShape += orderedShape[i];
    }
    
    // sminus is the weight summed over the totals computed so far; splus adds a tail term to it,
    // and the two index searches below compare u against each.
    double sminus = 0;
    int xminus = 0;
    int xplus = 0;

    while (true) {
      probS.add(new double[K]);
      for (int k = 0; k < K; k++) {
        double tmp;
        if (k == 0) {
          tmp = Math.exp(computeLogPrN(orderedShape[k], n, orderedScale[k], orderedScale[K - 1]));
        } else {
          tmp = 0;
          for (int i = 0; i <= n; i++) {
            tmp += Math.exp(Math.log(probS.get(n - i)[k - 1]) + computeLogPrN(orderedShape[k], i, orderedScale[k], orderedScale[K - 1]));
          }
        }
        probS.get(n)[k] = tmp;
      }

      // Weight of total n: the count probability times a gamma density at t with shape sumShape +
      // n and third argument 1/orderedScale[K-1].
      double weight = Math.exp(Math.log(probS.get(n)[K - 1]) + GammaDistribution.logpdf(t, sumShape + n, 1.0 / orderedScale[K - 1]));
      prob.add(weight);
      sminus += weight;
      
      poissonObject.setMean(orderedScale[K-1]*t);
      double splus;
      // The tail term uses a Poisson upper tail at index floor(sumShape) + n - 1. For example,
      // sumShape = 2.5 and n = 3 give index 4. When n is 0 and sumShape < 1, that index would be
      // -1, so index 0 is used and a gamma density term with shape sumShape + 1 is added.
      if(n==0 && sumShape<1.0){
    	  splus = sminus + GammaDistribution.pdf(t, sumShape + 1, 1.0 / orderedScale[K - 1]) + Math.exp((sumShape - Math.floor(sumShape)) * (Math.log(orderedScale[K - 1]) + Math.log(t)) + Math.log(orderedScale[K - 1]) + lppois_upperTail((int) Math.floor(sumShape), orderedScale[K - 1] * t));
      }
      else{
    	  splus = sminus + Math.exp((sumShape - Math.floor(sumShape)) * (Math.log(orderedScale[K - 1]) + Math.log(t)) + Math.log(orderedScale[K - 1]) + lppois_upperTail((int) Math.floor(sumShape)+n-1, orderedScale[K - 1] * t));	      
      }
      
      // Rebuilt from the stored weights each round, so entry n includes the new weight.
      double[] cumulativeWeight = new double[n + 1];
      for (int i = 0; i <= n; i++) {
        if (i == 0) {
          cumulativeWeight[i] = prob.get(i).doubleValue();
        } else {
          cumulativeWeight[i] = cumulativeWeight[i - 1] + prob.get(i).doubleValue();
        }
      }

      // Once sminus is positive, the last entry divided by sminus is 1, so an index is found for
      // any u up to 1.
      for (int i = 0; i <= n; i++) {
        if ((cumulativeWeight[i] / sminus) >= u) {
          xplus = i;
          break;
        }
      }

      // Each pass starts xminus at n + 1, which stays if no scaled cumulative weight reaches u.
      for (int i = 0; i <= n; i++) {
        xminus = n + 1;
        if (cumulativeWeight[i] / splus >= u) {
          xminus = i;
          break;
        }
      }

      // Example: with a single weight 0.2, splus 1.0 and u = 0.5, xplus is 0 but 0.2/1.0 < 0.5
      // gives xminus 1, so another row is added. With weight 0.6 and splus 0.7, both searches give
      // 0 and the total is 0.
      if (xplus == xminus) return xplus;
      n++;
    }
  }

  /**
   * Returns a negative binomial log probability for n with success ratio b/maxb. For example, a =
   * 2, n = 1 and b/maxb = 0.5 give log 2 + 2·log 0.5 + log 0.5, which is log 0.25.
   */
  private static double computeLogPrN(double a, int n, double b, double maxb) {
    double ret;

    // When b equals maxb, log(1 - 1) is negative infinity, and n = 0 would give 0 times infinity,
    // which is NaN. The count is therefore pinned to 0 here.
    if (b != maxb) {
      ret = Gamma.logGamma(a + n) - Gamma.logGamma(a) - Gamma.logGamma(n + 1.0) + a * (Math.log(b) - Math.log(maxb)) + n * Math.log(1.0 - (b / maxb));
    }

    else {
      if (n == 0) {
        ret = 0.0;
      } else {
        ret = Double.NEGATIVE_INFINITY;
      }
    }
    return ret;
  }

  /**
   * @param orderedShape a <code>double[]</code> value
   * @param orderedScale a <code>double[]</code> value
   * @param s_K          an <code>int</code> value
   * @param probS        an <code>ArrayList&lt;double[]&gt;</code> value
   * @return an <code>int[]</code> value
   */
  private static int[] backwardAlgorithm(double[] orderedShape, double[] orderedScale, int s_K, ArrayList<double[]> probS) {
    // Needs probS rows up to s_K. Walking from the last component down, each count is drawn given
    // the remaining total, so the counts add up to s_K.
    int K = orderedShape.length;

    int[] N = new int[K];
    int n = s_K;

    for (int k = K - 1; k > 0; k--) {
      double[] prob = new double[n + 1];
      for (int i = 0; i <= n; i++) {
        // P(N_k = i | first k+1 counts total n): the earlier components take n - i, component k
        // takes i, and the result is divided by row n's entry for k.
        prob[i] = Math.exp(Math.log(probS.get(n - i)[k - 1]) + computeLogPrN(orderedShape[k], i, orderedScale[k], orderedScale[K - 1]) - Math.log(probS.get(n)[k]));
      }

      CategoricalDistribution catSampler = new CategoricalDistribution(prob);
      N[k] = catSampler.sample();
      n -= N[k];
    }
    // Whatever total remains belongs to the first component, since its count is not drawn
    // separately.
    N[0] = n;

    return N;
  }

  /**
   * Samples using the forward recursion truncated at epsilon.
   *
   * @return an <code>double[]</code>
   */
  public double[] sampleOld() {
    return sampleOld(shape, scale, scaleTotal, epsilon);
  }
  
  /**
   * Samples, extending the forward recursion only as far as needed to fix
   * the total count.
   */
  public double[] sample(){
    return sample(shape, scale, scaleTotal);
  }
  
  public double[] sampleOld(double[] a, double[] b, double t, double err) {
    int K = a.length;

    // Object sort over boxed indices is stable, so components with equal scales keep their input
    // order.
    DoubleArrayIndexComparator comparatord = new DoubleArrayIndexComparator(b);
    Integer[] indexesd = comparatord.createIndexArray();
    Arrays.sort(indexesd, comparatord);

    double[] orderedShape = new double[K];
    double[] orderedScale = new double[K];

    for (int i = 0; i < K; i++) {
      orderedShape[i] = a[indexesd[i].intValue()];
      orderedScale[i] = b[indexesd[i].intValue()];
    }
    
    // Inverts the sorting permutation. For b = [3, 1, 2], indexesd is [1, 2, 0] and indexesI
    // becomes [2, 0, 1], so the output entry for input 0 is read from sorted position 2.
    IntegerObjectArrayIndexComparator comparatorI = new IntegerObjectArrayIndexComparator(indexesd);
    Integer[] indexesI = comparatorI.createIndexArray();
    Arrays.sort(indexesI, comparatorI);

    ArrayList<double[]> forwardProbs = forwardAlgorithm(orderedShape, orderedScale, err);
    double[] prob = new double[forwardProbs.size()];
    for (int i = 0; i < forwardProbs.size(); i++) {
      prob[i] = forwardProbs.get(i)[K - 1];
    }

    double sum = 0;

    double sumShape = 0;
    for (int i = 0; i < K; i++) {
      sumShape += a[i];
    }

    // Weights each truncated total by the gamma density at t, then normalizes so the weights sum
    // to 1.
    for (int i = 0; i < prob.length; i++) {
      prob[i] = Math.exp(Math.log(prob[i]) + GammaDistribution.logpdf(t, sumShape + i, 1.0 / orderedScale[K - 1]));
      sum += prob[i];
    }
    for (int i = 0; i < prob.length; i++) {
      prob[i] /= sum;
    }

    CategoricalDistribution catSampler = new CategoricalDistribution(prob);
    int s_K = catSampler.sample();

    int[] N = backwardAlgorithm(orderedShape, orderedScale, s_K, forwardProbs);

    double[] dirichletParameter = new double[K];
    for (int k = 0; k < K; k++) {
      dirichletParameter[k] = orderedShape[k] + N[k];
    }

    // Proportions on the unit simplex; multiplying by t below puts them on the simplex of total t.
    double[] x = dirichletObject.sample(dirichletParameter, 1.0);
    double[] xreorder = new double[K];
    for (int i = 0; i < K; i++) {
      xreorder[i] = x[indexesI[i].intValue()] * t;
    }

    return xreorder;
  }
  
  public double[] sample(double[] a, double[] b, double t){
	    int K = a.length;

	    DoubleArrayIndexComparator comparatord = new DoubleArrayIndexComparator(b);
	    Integer[] indexesd = comparatord.createIndexArray();
	    Arrays.sort(indexesd, comparatord);

	    double[] orderedShape = new double[K];
	    double[] orderedScale = new double[K];

	    for (int i = 0; i < K; i++) {
	      orderedShape[i] = a[indexesd[i].intValue()];
	      orderedScale[i] = b[indexesd[i].intValue()];
	    }
	    
	    IntegerObjectArrayIndexComparator comparatorI = new IntegerObjectArrayIndexComparator(indexesd);
	    Integer[] indexesI = comparatorI.createIndexArray();
	    Arrays.sort(indexesI, comparatorI);
	    
	    ArrayList<double[]> forwardProbs = new ArrayList<double[]>();
	    // forwardProbs must start empty, because the sampler appends row n at index n and the
	    // backward pass reads those same rows.
	    int s_K = forwardAlgorithmForSampling(uniformObject.nextDouble(), orderedShape, orderedScale, t, forwardProbs);
	    
	    int[] N = backwardAlgorithm(orderedShape, orderedScale, s_K, forwardProbs);
	    
	    double[] dirichletParameter = new double[K];
	    for (int k = 0; k < K; k++) {
	      dirichletParameter[k] = orderedShape[k] + N[k];
	    }

	    double[] x = dirichletObject.sample(dirichletParameter, 1.0);

	    double[] xreorder = new double[K];
	    for (int i = 0; i < K; i++) {
	      xreorder[i] = x[indexesI[i].intValue()] * t;
	    }
	    
	    return xreorder;
  }

  /**
   * log of the probability density.
   *
   * @param x     a <code>double[]</code>
   * @param a     a <code>double[]</code>
   * @param b     a <code>double[]</code>
   * @param t     a <code>double</code>
   * @param error a <code>double</code>
   * @return a <code>double</code>
   */
  public static double logpdf(double[] x, double[] a, double[] b, double t, double error) {

    int K = a.length;

    DoubleArrayIndexComparator comparatord = new DoubleArrayIndexComparator(b);
    Integer[] indexesd = comparatord.createIndexArray();
    Arrays.sort(indexesd, comparatord);

    double[] orderedShape = new double[K];
    double[] orderedScale = new double[K];
    double[] orderedX = new double[K];

    for (int i = 0; i < K; i++) {
      orderedShape[i] = a[indexesd[i].intValue()];
      orderedScale[i] = b[indexesd[i].intValue()];
      orderedX[i] = x[indexesd[i].intValue()];
    }

    // Unlike sample, the table here is cut at the fixed tolerance error instead of being driven by
    // a uniform draw.
    ArrayList<double[]> forwardProbs = forwardAlgorithm(orderedShape, orderedScale, error);
    double[] prob = new double[forwardProbs.size()];
    for (int i = 0; i < forwardProbs.size(); i++) {
      prob[i] = forwardProbs.get(i)[K - 1];
    }

    double sum = 0;
    double sumShape = 0;
    for (int i = 0; i < K; i++) {
      sumShape += a[i];
    }

    for (int i = 0; i < prob.length; i++) {
      // sum is the truncated normalizer: the total over counts of count probability times the
      // gamma density at t.
      prob[i] = Math.exp(Math.log(prob[i]) + GammaDistribution.logpdf(t, sumShape + i, 1.0 / orderedScale[K - 1]));
      sum += prob[i];
    }

    double logDens = 0;
    for (int i = 0; i < K; i++) {
      // The unconstrained joint log density of the components. The point x is not checked to lie
      // on the simplex.
      logDens += GammaDistribution.logpdf(orderedX[i], orderedShape[i], 1.0 / orderedScale[i]);
    }

    return logDens - Math.log(sum);
  }

  /**
   * Return the probability density.
   *
   * @param x     a <code>double[]</code>
   * @param a     a <code>double[]</code>
   * @param b     a <code>double[]</code>
   * @param t     a <code>double</code>
   * @param error a <code>double</code>
   * @return a <code>double</code>
   */
  public static double pdf(double[] x, double[] a, double[] b, double t, double error) {
    // Exponentiates the log density, so very negative log values underflow to 0.
    return Math.exp(logpdf(x, a, b, t, error));
  }

  public double logpdf(double[] x) {
    return logpdf(x, shape, scale, scaleTotal, epsilon);
  }

  /**
   * Return the probability density.
   *
   * @param x a <code>double[]</code>
   * @return a <code>double</code>
   */
  public double pdf(double[] x) {
    return Math.exp(logpdf(x));
  }

  /*
  * returns a comparator that can be used to sort
  * an array using an indirect key. For example,
  * C =[3.4 , -1.0, 15, 0.0]
  * Index | C (value) 
  *  0 | 3.4 
  *  1 | -1.0 
  *  2 | 15
  *  3 | 0.0  
  *
  * Using the method in this class, we can sort
  * C in increasing numerical order by the key:
  * index:  = [1,3,0,2]
  * Index | C (value) 
  *  1 | -1.0 
  *  3 | 0.0 
  *  0 | 3.4 
  *  2 | 15
  */
  private static class DoubleArrayIndexComparator implements Comparator<Integer>, Serializable {
    /**
     * Keeps a reference to the array rather than a copy, so the key values must not change while
     * sorting.
     */
    private final double[] array;

    public DoubleArrayIndexComparator(double[] array) {
      this.array = array;
    }

    public Integer[] createIndexArray() {
      Integer[] indexes = new Integer[array.length];
      for (int i = 0; i < array.length; i++) {
        indexes[i] = i; // Autoboxing
      }
      return indexes;
    }

    public int compare(Integer index1, Integer index2) {
      // Double.compare puts NaN after all numbers and -0.0 before 0.0.
      return Double.compare(array[index1], array[index2]);
    }
  }

  private static class IntegerObjectArrayIndexComparator implements Comparator<Integer>, Serializable {
    private final Integer[] array;

    public IntegerObjectArrayIndexComparator(Integer[] array) {
      this.array = array;
    }

    public Integer[] createIndexArray() {
      Integer[] indexes = new Integer[array.length];
      for (int i = 0; i < array.length; i++) {
        indexes[i] = i; // Autoboxing
      }
      return indexes;
    }

    public int compare(Integer index1, Integer index2) {
      // Sorting positions by the stored sorted indices yields the inverse permutation.
      return array[index1].compareTo(array[index2]);
    }
  }
  
  /**
   * Sums eight terms of the form c/(z + j) plus a constant, then combines their log with z and
   * log(z + 6.5). It is used as the log-gamma term in _kf_gammap and needs z > 0 to avoid dividing
   * by zero.
   */
  private static double kf_lgamma(double z)
  {
    double x = 0;
    x += 1.659470187408462e-07/(z+7);
    x += 9.934937113930748e-06/(z+6);
    x -= 0.1385710331296526/(z+5);
    x += 12.50734324009056/(z+4);
    x -= 176.6150291498386/(z+3);
    x += 771.3234287757674/(z+2);
    x -= 1259.139216722289/(z+1);
    x += 676.5203681218835/z;
    x += 0.9999999999995183;
    return Math.log(x) - 5.58106146679532777 - z + (z-0.5) * Math.log(z+6.5);
  }
  
  /**
   * Sums z^k / ((s+1)…(s+k)) and returns log of z^s·e^(-z)/Γ(s+1) times that sum, which is the
   * series for the log of the regularized lower incomplete gamma P(s, z). At most 99 terms are
   * added.
   */
  private static double _kf_gammap(double s, double z)
  {
    double x = 1.;
    double sum = x;
    for (int k = 1; k < 100; ++k)
    {
      x *= z / (s + k);
      sum += x;
      // Stops when the newest term is below KF_GAMMA_EPS relative to the running sum.
      if (x / sum < KF_GAMMA_EPS) {
		break;
	}
    }
    return s * Math.log(z) - z - kf_lgamma(s + 1.) + Math.log(sum);
  }

  /**
   * Returns log P(s+1, z), which equals the log probability that a Poisson variable with mean z
   * exceeds s. For example, s = 0 and z = 1 give the series sum e - 1 and the result log(1 -
   * e^(-1)).
   */
  public static double lppois_upperTail(int s, double z)
  {
    return _kf_gammap(s + 1., z);
  }

  /**
   * Seeds the sampler with 52 and prints 10000 draws for the four given components with t = 1, one
   * space-separated line per draw.
   */
  public static void main(String[] args) {
    double[] a = new double[4];
    a[0] = 2648.0;
    a[1] = 2599;
    a[2] = 3713;
    a[3] = 3762;
    double[] b = new double[4];
    b[0] = 11811;
    b[1] = 12111;
    b[2] = 11892;
    b[3] = 11689;
    double t = 1.0;
    double err = 1e-7;

    double[] y = new double[4];

    double[][] x = {{0.435, 0.276, 0.265, 0.024}, {0.345, 0.332, 0.027, 0.296}, {0.056, 0.185, 0.532, 0.227}, {0.371, 0.050, 0.264, 0.316}, {0.010, 0.143, 0.054, 0.793}, {0.116, 0.246, 0.609, 0.030}, {0.206, 0.111, 0.165, 0.518}, {0.016, 0.468, 0.194, 0.322}, {0.534, 0.243, 0.170, 0.052}, {0.101, 0.360, 0.012, 0.527}};

    int rpts = 10000;
    SimplexTruncatedGammaDistribution distribution = new SimplexTruncatedGammaDistribution(a, b, t, err,52);
    for (int i = 0; i < rpts; i++) {
      y = distribution.sample(a, b, 1.0);
      System.out.println(y[0] + " " + y[1] + " " + y[2] + " " + y[3]);
    }
  }
}
