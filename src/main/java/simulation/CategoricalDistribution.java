package simulation;

import cern.jet.random.tdouble.DoubleUniform;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Categorical distribution over the indices 0..n-1, drawn by inverting the cumulative probabilities.
 */
public class CategoricalDistribution implements Serializable, RandomEngineSeedSetter {

    private static final long serialVersionUID = 0L;

    /**
     * Category probabilities, normalised to sum to one.
     */
    private double[] probabilities;
    private DoubleUniform coltObject;

    /**
     * @param p Category weights; they need not sum to one, e.g. {2, 1, 1} gives {0.5, 0.25, 0.25}.
     */
    public CategoricalDistribution(double[] p) {
        double s = 0.0;
        for (int i = 0; i < p.length; i++) {
            s += p[i];
        }
        probabilities = new double[p.length];
        for (int i = 0; i < p.length; i++) {
            probabilities[i] = p[i] / s;
        }
        // The sampler uses the engine of the constructing thread until resetRandomEngineSeed is
        // called.
        coltObject = new DoubleUniform(Random.getEngine());
    }

    /**
     * Uniform distribution over 0..n-1.
     *
     * @param n Number of categories.
     */
    public CategoricalDistribution(int n) {
        probabilities = new double[n];
        for (int i = 0; i < n; i++) {
            probabilities[i] = 1.0 / n;
        }
        coltObject = new DoubleUniform(Random.getEngine());
    }

    @Override
    public void resetRandomEngineSeed() {
        // Rebuilds the sampler on the current thread's engine, keeping the probabilities.
        coltObject = new DoubleUniform(Random.getEngine());
    }

    /**
     * Returns a random category index.
     *
     * @return index in 0..n-1
     */
    public int sample() {
        // The first index whose cumulative probability exceeds a uniform draw
        double u = coltObject.nextDouble();
        double s = 0.0;
        for (int i = 0; i < probabilities.length; i++) {
            s += probabilities[i];
            // The comparison is strict, so a zero-probability category leaves s unchanged and is
            // never chosen. For {0.5, 0.25, 0.25} and u = 0.6, s first exceeds u at 0.75, index 1.
            if (s > u) {
                return i;
            }
        }
        // Rounding left the sum at or below u: the last category with a positive weight
        int i = probabilities.length - 1;
        // Trailing zero-weight categories are skipped, so this fallback also never returns one.
        while (probabilities[i] == 0.0) {
            i--;
        }
        return i;
    }

    /**
     * Returns an element drawn uniformly from the set; the set is left unchanged.
     *
     * @param set a non-empty set.
     * @param unif the uniform generator used for the draw.
     * @return the drawn element.
     */
    public static <T> T sampleFromSetWithReplacement(HashSet<T> set, DoubleUniform unif) {
        // nextIntFromTo includes both ends, hence size - 1; the set must be non-empty.
        return elementAt(set, unif.nextIntFromTo(0, set.size() - 1));
    }

    /**
     * Returns an element drawn uniformly from the set and removes it, so repeated calls on the
     * same set never return an element twice.
     *
     * @param set a non-empty set.
     * @param unif the uniform generator used for the draw.
     * @return the drawn element.
     */
    public static <T> T sampleFromSetWithoutReplacement(HashSet<T> set, DoubleUniform unif) {
        T x = elementAt(set, unif.nextIntFromTo(0, set.size() - 1));
        // Which element a position maps to follows the set's iteration order, which for a plain
        // HashSet depends on the elements' hashes.
        set.remove(x);
        return x;
    }

    /**
     * Returns the element at position k of the set's iteration order.
     */
    private static <T> T elementAt(HashSet<T> set, int k) {
        Iterator<T> it = set.iterator();
        // Walks k elements, so each draw costs time linear in the set size.
        for (int i = 0; i < k; i++) {
            it.next();
        }
        return it.next();
    }
}
