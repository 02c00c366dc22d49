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

    // Exchangeabilities in Q: alpha1, alpha2 and 1, divided by the overall rate when Q is normalised
    protected double rhoGA, rhoTC, rhoTransversion;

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
        rhoGA = alpha1;
        rhoTC = alpha2;
        rhoTransversion = 1.0;

        piA = p[0];
        piG = p[1];
        piC = p[2];
        piT = p[3];

        stationaryDistrib = new double[4];
        for (int i = 0; i < 4; ++i)
            stationaryDistrib[i] = p[i];

        // Each off-diagonal entry is the exchangeability times the target base frequency, and
        // each diagonal entry is minus its row sum, so rows sum to zero.
        Q = new double[4][4];

        Q[0][1] = rhoGA * piG;
        Q[0][2] = rhoTransversion * piC;
        Q[0][3] = rhoTransversion * piT;
        Q[0][0] = -(Q[0][1] + Q[0][2] + Q[0][3]);

        Q[1][0] = rhoGA * piA;
        Q[1][2] = rhoTransversion * piC;
        Q[1][3] = rhoTransversion * piT;
        Q[1][1] = -(Q[1][0] + Q[1][2] + Q[1][3]);

        Q[2][0] = rhoTransversion * piA;
        Q[2][1] = rhoTransversion * piG;
        Q[2][3] = rhoTC * piT;
        Q[2][2] = -(Q[2][0] + Q[2][1] + Q[2][3]);

        Q[3][0] = rhoTransversion * piA;
        Q[3][1] = rhoTransversion * piG;
        Q[3][2] = rhoTC * piC;
        Q[3][3] = -(Q[3][0] + Q[3][1] + Q[3][2]);

        // Normalize matrix if required
        if (getNormQ()) {
            // alpha1 and alpha2 keep the given values, so makeCopy rebuilds the same model;
            // only the exchangeabilities are scaled with Q.
            double fac = getOverallRate();

            rhoGA = rhoGA / fac;
            rhoTC = rhoTC / fac;
            rhoTransversion = rhoTransversion / fac;

            normalizeQ();
        }

        computeDiagForm();
    }

    /**
     * The rho matrix is symmetric: A-G is rhoGA, C-T is rhoTC and every other pair is a
     * transversion.
     */
    public double getRhoEntry(int i, int j) throws AlgorithmException {

        if (i == j)
            throw new AlgorithmException("AlgorithmExcepion: diagonal elements in rho matrix not defined.");
        else {
            if (((i == 0) && (j == 1)) || ((i == 1) && (j == 0)))
                return rhoGA;
            else if (((i == 2) && (j == 3)) || ((i == 3) && (j == 2)))
                return rhoTC;
            else
                return rhoTransversion;
        }
    }
}
