package lanrevel;

import treebase.AlgorithmException;

/**
 * Tamura-Nei (1993) DNA model with composition order A, G, C, T: purine transitions (A<->G) have
 * exchangeability alpha1, pyrimidine transitions (C<->T) alpha2, and transversions 1. Subclasses
 * supply changeParameters and makeCopy.
 */
public abstract class TN93Model extends SubstitutionModel {

    private static final long serialVersionUID = 0L;

    // Model parameters, as given
    protected double piA, piG, piC, piT;
    protected double alpha1, alpha2;

    // The overall rate Q was divided by when it was normalised, 1 otherwise
    private double rateScale = 1.0;

    public TN93Model(double[] p, double alpha1, double alpha2) {
        super(DNAAlphabet.getInstance());
        setParameters(p, alpha1, alpha2);
    }

    /**
     * Expects p of length 4 in the order A, G, C, T.
     */
    protected void setParameters(double[] p, double alpha1, double alpha2) {

        this.alpha1 = alpha1;
        this.alpha2 = alpha2;

        // Indices follow DNAAlphabet: 0,1 are the purines A,G and 2,3 the pyrimidines C,T.
        piA = p[0];
        piG = p[1];
        piC = p[2];
        piT = p[3];

        // A copy, so later changes to p do not alter the model.
        stationaryDistrib = new double[4];
        for (int i = 0; i < 4; ++i)
            stationaryDistrib[i] = p[i];

        // Each off-diagonal entry is the exchangeability times the target base frequency, and
        // each diagonal entry is minus its row sum, so rows sum to zero.
        Q = new double[4][4];

        // Row A: the transition to G is weighted by alpha1; the transversions to C and T have
        // weight 1.
        Q[0][1] = alpha1 * piG;
        Q[0][2] = piC;
        Q[0][3] = piT;
        Q[0][0] = -(Q[0][1] + Q[0][2] + Q[0][3]);

        Q[1][0] = alpha1 * piA;
        Q[1][2] = piC;
        Q[1][3] = piT;
        Q[1][1] = -(Q[1][0] + Q[1][2] + Q[1][3]);

        Q[2][0] = piA;
        Q[2][1] = piG;
        Q[2][3] = alpha2 * piT;
        Q[2][2] = -(Q[2][0] + Q[2][1] + Q[2][3]);

        Q[3][0] = piA;
        Q[3][1] = piG;
        Q[3][2] = alpha2 * piC;
        Q[3][3] = -(Q[3][0] + Q[3][1] + Q[3][2]);

        // Normalize matrix if required; alpha1 and alpha2 keep the given values, so makeCopy
        // rebuilds the same model, and getRhoEntry scales them by the same factor as Q.
        rateScale = 1.0;
        if (getNormQ()) {
            // Read before normalizeQ changes Q, since it is the factor Q is divided by.
            rateScale = getOverallRate();
            normalizeQ();
        }

        // Done last, so the diagonal form matches the final, possibly normalised, Q.
        computeDiagForm();
    }

    /**
     * The rho matrix is symmetric: A-G is alpha1, C-T is alpha2 and every other pair is a
     * transversion (1), each divided by the rate Q was normalised by.
     */
    public double getRhoEntry(int i, int j) throws AlgorithmException {

        if (i == j)
            throw new AlgorithmException("AlgorithmExcepion: diagonal elements in rho matrix not defined.");
        else {
            // A-G is (0,1) and C-T is (2,3) in either order, so the result is symmetric.
            if (((i == 0) && (j == 1)) || ((i == 1) && (j == 0)))
                return alpha1 / rateScale;
            else if (((i == 2) && (j == 3)) || ((i == 3) && (j == 2)))
                return alpha2 / rateScale;
            else
                return 1.0 / rateScale;
        }
    }
}
