/*
 * Specialises the TN93 model by passing a single kappa as both of its rate parameters.
 */
package lanrevel;

import treebase.AlgorithmException;

public class HKY85Model extends TN93Model {
    private static final long serialVersionUID = 0L;

    public HKY85Model(double[] p, double kappa) {
        super(p, kappa, kappa);
    }

    public void changeParameters(double[] p, double kappa) {
        setParameters(p, kappa, kappa);
    }

    public void changeParameters(double[] compositionVector, double[] exchangeabilities) throws AlgorithmException {
        // Only the first exchangeability is read, as kappa.
        setParameters(compositionVector, exchangeabilities[0], exchangeabilities[0]);
    }

    public SubstitutionModel makeCopy() {
        double[] p = new double[4];
        p[0] = piA;
        p[1] = piG;
        p[2] = piC;
        p[3] = piT;
        // alpha1 is read back as kappa, and the copy again sets both TN93 parameters to it.
        return new HKY85Model(p, alpha1);
    }

    public SubstitutionModel makeCopy(double[] compositionVector, double[] exchangeabilities) throws AlgorithmException {
        return new HKY85Model(compositionVector, exchangeabilities[0]);
    }
}
