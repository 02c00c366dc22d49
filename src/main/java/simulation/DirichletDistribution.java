package simulation;

import cern.jet.random.tdouble.Gamma;

import java.io.Serializable;

/**
 * Dirichlet distribution on the simplex of dimension dim, sampled by normalising independent
 * gamma draws.
 */
public class DirichletDistribution implements Serializable, RandomEngineSeedSetter {

    private static final long serialVersionUID = 0L;
    private int dim;
    private Gamma coltObject;

    /**
     * @param dim Number of components.
     */
    public DirichletDistribution(int dim) {
        // dim fixes the length of every sample; alpha must have at least dim entries.
        this.dim = dim;
        // The shapes are given per draw; the ones here are placeholders.
        coltObject = new Gamma(1.0, 1.0, Random.getEngine());
    }

    @Override
    public void resetRandomEngineSeed() {
        // Rebuilds the sampler on the current thread's engine.
        coltObject = new Gamma(1.0, 1.0, Random.getEngine());
    }

    /**
     * Returns a random point of the simplex whose components sum to x.
     *
     * @param alpha Dirichlet parameters, one per component.
     * @param x Total of the components; 1.0 gives proportions.
     * @return Sample.
     */
    public double[] sample(double[] alpha, double x) {
        // With y_k ~ Gamma(alpha_k, 1) independent, y / sum(y) is Dirichlet(alpha).
        double[] y = new double[dim];
        double sum = 0.0;
        for (int k = 0; k < dim; k++) {
            // Colt's second argument is a rate, and rate 1 is also scale 1.
            y[k] = coltObject.nextDouble(alpha[k], 1.0);
            sum += y[k];
        }
        for (int k = 0; k < dim; k++) {
            // With draws {1, 3} and x = 2 the result is {0.5, 1.5}.
            y[k] = x * y[k] / sum;
        }
        return y;
    }
}
