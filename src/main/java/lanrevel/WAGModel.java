package lanrevel;

import treebase.AlgorithmException;

/**
 * WAG amino acid model (Whelan and Goldman 2001): a fixed exchangeability table with the
 * composition as the only parameter; both follow AminoAcidAlphabet order.
 */
public class WAGModel extends EmpiricalExchangeabilityMatrixModel {

	private static final long serialVersionUID = 0L;

	/**
	 * The published WAG exchangeabilities in AminoAcidAlphabet order (E before Q). The table is
	 * symmetric, and its zero diagonal is never read.
	 */
	private static final double [][] rMatrix = {
		{0.000000,0.551571,0.509848,0.738998,1.027040,1.582850,0.908598,1.416720,0.316954,0.193335,0.397915,0.906265,0.893496,0.210494,1.438550,3.370790,2.121110,0.113133,0.240735,2.006010},
		{0.551571,0.000000,0.635346,0.147304,0.528191,0.439157,3.035500,0.584665,2.137150,0.186979,0.497671,5.351420,0.683162,0.102711,0.679489,1.224190,0.554413,1.163920,0.381533,0.251849},
		{0.509848,0.635346,0.000000,5.429420,0.265256,0.947198,1.543640,1.125560,3.956290,0.554236,0.131528,3.012010,0.198221,0.096162,0.195081,3.974230,2.030060,0.071917,1.086000,0.196246},
		{0.738998,0.147304,5.429420,0.000000,0.030295,6.174160,0.616783,0.865584,0.930676,0.039437,0.084805,0.479855,0.103754,0.046730,0.423984,1.071760,0.374866,0.129767,0.325711,0.152335},
		{1.027040,0.528191,0.265256,0.030295,0.000000,0.021352,0.098818,0.306674,0.248972,0.170135,0.384287,0.074034,0.390482,0.398020,0.109404,1.407660,0.512984,0.717070,0.543833,1.002140},
		{1.582850,0.439157,0.947198,6.174160,0.021352,0.000000,5.469470,0.567717,0.570025,0.127395,0.154263,2.584430,0.315124,0.081134,0.682355,0.704939,0.822765,0.156557,0.196303,0.588731},
		{0.908598,3.035500,1.543640,0.616783,0.098818,5.469470,0.000000,0.330052,4.294110,0.113917,0.869489,3.894900,1.545260,0.099921,0.933372,1.028870,0.857928,0.215737,0.227710,0.301281},
		{1.416720,0.584665,1.125560,0.865584,0.306674,0.567717,0.330052,0.000000,0.249410,0.030450,0.061304,0.373558,0.174100,0.049931,0.243570,1.341820,0.225833,0.336983,0.103604,0.187247},
		{0.316954,2.137150,3.956290,0.930676,0.248972,0.570025,4.294110,0.249410,0.000000,0.138190,0.499462,0.890432,0.404141,0.679371,0.696198,0.740169,0.473307,0.262569,3.873440,0.118358},
		{0.193335,0.186979,0.554236,0.039437,0.170135,0.127395,0.113917,0.030450,0.138190,0.000000,3.170970,0.323832,4.257460,1.059470,0.099929,0.319440,1.458160,0.212483,0.420170,7.821300},
		{0.397915,0.497671,0.131528,0.084805,0.384287,0.154263,0.869489,0.061304,0.499462,3.170970,0.000000,0.257555,4.854020,2.115170,0.415844,0.344739,0.326622,0.665309,0.398618,1.800340},
		{0.906265,5.351420,3.012010,0.479855,0.074034,2.584430,3.894900,0.373558,0.890432,0.323832,0.257555,0.000000,0.934276,0.088836,0.556896,0.967130,1.386980,0.137505,0.133264,0.305434},
		{0.893496,0.683162,0.198221,0.103754,0.390482,0.315124,1.545260,0.174100,0.404141,4.257460,4.854020,0.934276,0.000000,1.190630,0.171329,0.493905,1.516120,0.515706,0.428437,2.058450},
		{0.210494,0.102711,0.096162,0.046730,0.398020,0.081134,0.099921,0.049931,0.679371,1.059470,2.115170,0.088836,1.190630,0.000000,0.161444,0.545931,0.171903,1.529640,6.454280,0.649892},
		{1.438550,0.679489,0.195081,0.423984,0.109404,0.682355,0.933372,0.243570,0.696198,0.099929,0.415844,0.556896,0.171329,0.161444,0.000000,1.613280,0.795384,0.139405,0.216046,0.314887},
		{3.370790,1.224190,3.974230,1.071760,1.407660,0.704939,1.028870,1.341820,0.740169,0.319440,0.344739,0.967130,0.493905,0.545931,1.613280,0.000000,4.378020,0.523742,0.786993,0.232739},
		{2.121110,0.554413,2.030060,0.374866,0.512984,0.822765,0.857928,0.225833,0.473307,1.458160,0.326622,1.386980,1.516120,0.171903,0.795384,4.378020,0.000000,0.110864,0.291148,1.388230},
		{0.113133,1.163920,0.071917,0.129767,0.717070,0.156557,0.215737,0.336983,0.262569,0.212483,0.665309,0.137505,0.515706,1.529640,0.139405,0.523742,0.110864,0.000000,2.485390,0.365369},
		{0.240735,0.381533,1.086000,0.325711,0.543833,0.196303,0.227710,0.103604,3.873440,0.420170,0.398618,0.133264,0.428437,6.454280,0.216046,0.786993,0.291148,2.485390,0.000000,0.314730},
		{2.006010,0.251849,0.196246,0.152335,1.002140,0.588731,0.301281,0.187247,0.118358,7.821300,1.800340,0.305434,2.058450,0.649892,0.314887,0.232739,1.388230,0.365369,0.314730,0.000000}};

	/** Overall rate that Q was divided by when normalised; 1 otherwise */
	private double rateScale = 1.0;

	// Note, the parameters of the constructor are the stationary distribution
	// The stationary distribution should be supplied in the order defined by the AminoAcidAlphabet class
	public WAGModel(double[] p) {
		// Q and its diagonal form are ready once the constructor returns, since setParameters
		// builds them.
		setParameters(p);
	}

	/**
	 * The exchangeabilities are fixed, so the second argument is ignored and may be null.
	 */
	public void changeParameters(double[] compositionVector, double[] exchangeabilities) throws AlgorithmException {
		// Rebuilds pi, Q, rateScale and the diagonal form from the new composition alone.
		setParameters(compositionVector);
	}

	public SubstitutionModel makeCopy() {
		// The copy builds its own stationaryDistrib, Q and diagonal form from this composition.
		return new WAGModel(getStationaryDistrib());
	}

	public SubstitutionModel makeCopy(double[] compositionVector, double[] exchangeabilities) throws AlgorithmException {
		// Only the composition is used; a WAG copy always gets the fixed exchangeability table.
		return new WAGModel(compositionVector);
	}

	/**
	 * Needs p of length at least 20; the values are copied into pi and stationaryDistrib.
	 */
	protected void setParameters(double[] p) {

		// rMatrix is 20 by 20, so the alphabet may have at most 20 letters. p needs at least as
		// many entries as the alphabet, and any extra ones are ignored.
		int numAminoAcids = theAlphabet.size();
		System.arraycopy(p, 0, pi, 0, numAminoAcids);

		stationaryDistrib = new double[numAminoAcids];
		for (int i = 0; i < numAminoAcids; ++i)
			stationaryDistrib[i] = p[i];

		// The rate from i to j is the exchangeability times the target frequency, and each
		// diagonal entry is minus the sum of the off-diagonal entries in its row.
		Q = new double[numAminoAcids][numAminoAcids];
		// Q is freshly zeroed, so each diagonal entry starts at 0 and every row sums to zero after
		// the loop.
		for (int i = 0; i < numAminoAcids; ++i) {
			for (int j = 0; j < numAminoAcids; ++j) {
				if (i == j) continue;
				// With every frequency 0.05, Q[0][1] = 0.551571 * 0.05 = 0.0275786, and row 0 ends
				// with Q[0][0] = -0.05 * 18.944412 = -0.9472206.
				Q[i][j] = rMatrix[i][j] * p[j];
				Q[i][i] -= Q[i][j];
			}
		}

		// The overall rate is read before normalizeQ, so getRhoEntry can scale the table by the
		// same factor as Q.
		rateScale = 1.0;
		// rateScale was reset just above, so with normalisation off getRhoEntry returns the raw
		// table, even after an earlier normalised call.
		if (getNormQ()) {
			rateScale = getOverallRate();
			normalizeQ();
		}

		// Called last, once Q is final.
		computeDiagForm();
	}

	/**
	 * Returns the table value, divided by the factor Q was normalised with, so it stays
	 * consistent with Q.
	 */
	public double getRhoEntry(int i, int j) throws AlgorithmException {

		// Indices outside 0..19 are not checked here and fail on the array access.
		if (i == j)
			throw new AlgorithmException("AlgorithmExcepion: diagonal elements in rho matrix not defined.");
		else
			return rMatrix[i][j] / rateScale;
	}

}
