package lanrevel;

import cern.colt.matrix.tdouble.DoubleFactory2D;
import cern.colt.matrix.tdouble.DoubleMatrix2D;
import cern.colt.matrix.tdouble.algo.DenseDoubleAlgebra;
import cern.colt.matrix.tdouble.algo.decomposition.DenseDoubleEigenvalueDecomposition;
import cern.jet.random.tdouble.DoubleUniform;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import simulation.CategoricalDistribution;
import simulation.Random;

import treebase.AlgorithmError;
import treebase.AlgorithmException;
import treebase.Graph;
import treebase.Tree;

/**
 Partially abstract class for an instantaneous-rate continuous-time Markov chain for one character in a phylogenetic
 sequence evolution model. <p>

 Defines most but not all the functions needed for a stochastic process for a
 substitution model, e.g. needed for carrying out Markov chain Monte Carlo
 using a sequence model. Likelihood calculation and simulation are implemented here;
 terminal subclasses must define getRhoEntry, changeParameters and makeCopy,
 and set up the Q matrix and stationary distribution.
 */
public abstract class SubstitutionModel implements Serializable {

    private static final long serialVersionUID = 0;

    /** Alphabet of sequences */
    protected Alphabet theAlphabet;

    /** Q[i][j] = instantaneous rate from i to j */
    protected double[][] Q;

    /** stationaryDistrib[i] = stationary distribution prob of i */
    protected double[] stationaryDistrib;

    // Some matrices for eigen form
    /** U = eigenvector matrix */
    protected double[][] U;

    /** Uinv = inverse of U */
    protected double[][] Uinv;

    /** Eigenvalues of Q matrix */
    protected double[] evals;

    /** Temporary matrix for transition probability in likelihood calculation */
    private double[][] transMatrix;

    /** Constant for normalizing the Q matrix */
    private static boolean normQSetter = true;
    private static boolean freezeNormQ = false;

    /** Constant determining whether to use more CPU-efficient but less memory-efficient code for likelihood calculation */
    private static boolean saveCPUSetter = true;
    private static boolean freezeSaveCPU = false;


    /**
     Method for setting value for static field that determines whether substitution Q matrices are normalized to have unit mean rate.
     Should only be invoked once at beginning of a run. Donot invoke after any instances of SubstitutionModel have been created.
     @param b     boolean: If true, use normalized substitution model, with mean rate of substitution being 1. Otherwise, use unnormalized model.
     */
    public static synchronized void setNormQ(boolean b) throws AlgorithmError {
        // freezeNormQ is set by every constructor, so this call only works before the first
        // SubstitutionModel is built.
        if (freezeNormQ) throw new AlgorithmError("Attempting to set normQ now has no effect. Invoke SubstitutionModel.setNormQ before any instances of SubstitutionModel are created");
        normQSetter = b;
    }

    /**
     Private method for getting value of static field that determines whether substitution Q matrices are normalized to have unit mean rate.
     @return   boolean: If true, use normalized substitution model, with mean rate of substitution being 1. Otherwise, use unnormalized model.
     */
    private static synchronized boolean getNormQSetter() {
        return normQSetter;
    }

    /** Utility holder class fixing the normQ setting on first use
     */
    private static class NormQHolder {
        /**
         * The holder class is initialized only on the first call to getNormQ, and its INSTANCE is
         * fixed from then on. Any later change to normQSetter is never seen by getNormQ, which is
         * why setNormQ refuses once any instance exists.
         */
        private static final boolean INSTANCE = SubstitutionModel.getNormQSetter();
    }

    /** Returns whether Q matrices are normalized (having unit average rate of substitution). This method
     *  reports the setting of the static field normQSetter, which is either the default, or was set just after
     *  the runtime processor environment started. It does not report whether the current model has a normalized Q
     *  matrix.
     * @return boolean true if Q matrices are normalized, false otherwise
     */
    public static boolean getNormQ() {
        return NormQHolder.INSTANCE;
    }

    /**
     Method for setting value for static field that determines whether likelihoods are calculated using code that is faster but uses more memory.
     Should only be invoked once at beginning of a run. Donot invoke after any instances of SubstitutionModel have been created.
     @param b     boolean: If true, use the faster, more memory-intensive likelihood code. Otherwise, compute one site at a time.
     */
    public static synchronized void setSaveCPU(boolean b) throws AlgorithmError {
        // freezeSaveCPU is set by every constructor, so this call only works before the first
        // SubstitutionModel is built.
        if (freezeSaveCPU) throw new AlgorithmError("Attempting to set saveCPU now has no effect. Invoke SubstitutionModel.setSaveCPU before any instances of SubstitutionModel are created");
        saveCPUSetter = b;
    }

    /**
     Private method for getting value of static field that determines whether likelihoods are calculated using code that is faster but uses more memory.
     @return    boolean: If true, use the faster, more memory-intensive likelihood code. Otherwise, compute one site at a time.
     */
    private static synchronized boolean getSaveCPUSetter() {
        return saveCPUSetter;
    }

    /** Utility holder class fixing the saveCPU setting on first use
     */
    private static class SaveCPUHolder {
        /**
         * This is fixed on the first call to getSaveCPU, in the same way as NormQHolder.
         */
        private static final boolean INSTANCE = SubstitutionModel.getSaveCPUSetter();
    }

    /** Returns whether likelihoods are calculated using code that is faster but uses more memory. This method
     *  reports the setting of the static field saveCPUSetter, which is either the default, or was set just after
     *  the runtime processor environment started.
     * @return boolean true if cpueffcient code is set to be used, false otherwise
     */
    public static boolean getSaveCPU() {
        return SaveCPUHolder.INSTANCE;
    }

    /**
     * The four static settings are written with every instance, so a stream carries the setting
     * state as it was when the instance was written.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        synchronized (SubstitutionModel.class) {
            oos.writeBoolean(normQSetter);
            oos.writeBoolean(freezeNormQ);
            oos.writeBoolean(saveCPUSetter);
            oos.writeBoolean(freezeSaveCPU);
        }
    }

    /**
     * Reading any instance overwrites the class-wide static settings for every model in this
     * runtime. The holder values, if already fixed, stay unchanged.
     */
    private void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        synchronized (SubstitutionModel.class) {
            normQSetter = ois.readBoolean();
            freezeNormQ = ois.readBoolean();
            saveCPUSetter = ois.readBoolean();
            freezeSaveCPU = ois.readBoolean();
        }
    }

    /**
     Constructor given Alphabet. Parameters and the Q matrix are set up in a subclass' constructor.
     Freezes the normQ and saveCPU settings.
     */
    public SubstitutionModel(Alphabet alphabet) {
        // Subclass constructors run after this one and must fill Q and stationaryDistrib and call
        // computeDiagForm before any likelihood or simulation call.
        theAlphabet = alphabet;
        // This is the n x n workspace shared by the non-parallel recursive likelihood methods of
        // this instance.
        transMatrix = new double[theAlphabet.size()][theAlphabet.size()];
        synchronized (SubstitutionModel.class) {
            freezeNormQ = true;
            freezeSaveCPU = true;
        }
    }

    public double getQEntry(int i, int j) {
        return Q[i][j];
    }

    /** get rho[i][j] = exchangeability of i and j */
    public abstract double getRhoEntry(int i, int j) throws AlgorithmException;

    /**
     Compute a transition matrix for this model at the given time.
     @param t the parameter (usually a time duration) for the transition matrix
     @return the transition matrix
     This method can be overridden in subclasses to implement more efficient algorithms specialized to the particular
     model (e.g. models using analytic calculations to compute the matrix).

     */
    public double[][] getTransitionMatrix(double t) {
        int n = theAlphabet.size();
        double[][] res = new double[n][n];
        double[] diag = new double[n];
        // This uses P(t) = U diag(exp(t*lambda)) Uinv. At t = 0 every diag entry is 1, so the
        // result is U*Uinv, which is the identity.
        for (int k = 0; k < n; k++) diag[k] = Math.exp(t * evals[k]);
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++) {
                double x = 0.0;
                for (int k = 0; k < n; k++) x += U[i][k] * Uinv[k][j] * diag[k];
                // The clamp keeps each entry in [0,1]. After clamping, a row may not sum exactly
                // to 1.
                res[i][j] = Math.min(1.0, Math.max(0.0, x)); // constrain x to 0..1, since numerical error can
                // lead to negative values
            } // j
        return res;
    }

    /**
     Compute a transition matrix for this model at the given time.
     @param t the parameter (usually a time duration) for the transition matrix
     @param theMtx array to store the transition matrix
     */
    public void getTransitionMatrix(double t, double[][] theMtx) {
        int n = theAlphabet.size();
        double[] diag = new double[n];
        for (int k = 0; k < n; k++) diag[k] = Math.exp(t * evals[k]);
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++) {
                double x = 0.0;
                for (int k = 0; k < n; k++) x += U[i][k] * Uinv[k][j] * diag[k];
                // This fills the caller's matrix in place. theMtx must already be n x n.
                theMtx[i][j] = Math.min(1.0, Math.max(0.0, x)); // constrain x to 0..1, since numerical error can
                // lead to negative values
            } // j
    }

    public double getOverallRate() {
        double r = 0.0;
        // The overall rate is -sum_i pi_i * Q[i][i]. For example, pi = (0.5, 0.5) with diagonal
        // (-1, -2) gives r = 0.5 + 1.0 = 1.5.
        for (int i = 0; i < theAlphabet.size(); i++) r -= stationaryDistrib[i] * Q[i][i];
        return r;
    }

    /** divides Q matrix by overall rate so that normalized expected rate is 1 */
    public void normalizeQ() {
        // This only prints a warning; normalization still goes ahead.
        if (!SubstitutionModel.getNormQ()) {
            System.out.println("Error: request to normalize Q matrix, but the model suggests Q is unnormalized!");
        }
        // If r is 0, as when all diagonal entries are 0, the division below yields NaN or
        // infinity.
        double r = getOverallRate();
        for (int i = 0; i < theAlphabet.size(); i++)
            for (int j = 0; j < theAlphabet.size(); j++) {
                // After dividing by r, getOverallRate returns 1. U, Uinv and evals are not updated
                // here, so computeDiagForm must be called afterwards for the transition matrices
                // to match.
                Q[i][j] = Q[i][j] / r;
            }
    }

    /**
     Method to create a new instance of the subclass with new parameters.
     Used for copying model when making proposals. Copies via makeCopy() and then
     sets the parameters with changeParameters.
     @param stablePi vector of values of equilibrium (stable) distribution.  In some subclasses,
     this could require an additional parameter but providing it here allows more generality.
     Thus, vector stablePi might just contain one element, used to define the stable distrib
     for a 2-state model.
     @param newRhos equivalent to subclass-specific parameters, defines new exchangeability set.
     @return the subclass with new parameters
     */
    public SubstitutionModel makeCopy(double[] stablePi, double[] newRhos) throws AlgorithmException {
        // The copy gets the right dimensions from the subclass first, and only then are the new
        // parameters applied to it.
        SubstitutionModel newModel = makeCopy(); // copy defined by subclass gives instance with
        // dimensions correct
        newModel.changeParameters(stablePi, newRhos); // then set parameters to proper values
        return newModel;
    }

    public abstract void changeParameters(double[] stablePi, double[] newRhos) throws AlgorithmException;

    public abstract SubstitutionModel makeCopy();


    /*** getAlphabet returns the model's Alphabet
     @return the model's Alphabet
     */
    public Alphabet getAlphabet() {
        return theAlphabet;
    }

    public double[] getStationaryDistrib() {
        // This returns a copy, so callers cannot change the model's distribution.
        double[] x = new double[stationaryDistrib.length];
        System.arraycopy(stationaryDistrib, 0, x, 0, stationaryDistrib.length);
        return x;
    }

    public double stationaryProb(int i) {
        return stationaryDistrib[i];
    }

    /** Returns the Q matrix as a string
     */
    public String getQStr() {
        return DoubleFactory2D.dense.make(Q).toString();
    }


    /**
     Rate matrix must be set in order for this to work. Could be in subclass constructor
     */
    protected void computeDiagForm() {
        // Q must already be filled. Only the real parts of the eigenvalues are kept, so the eigen
        // form relies on Q having real eigenvalues.
        DoubleMatrix2D Qmtx = DoubleFactory2D.dense.make(Q);
        DenseDoubleEigenvalueDecomposition theDiagForm = new DenseDoubleEigenvalueDecomposition(Qmtx);
        DoubleMatrix2D Umtx = theDiagForm.getV();
        U = Umtx.toArray();
        // The inverse is taken of the eigenvector matrix itself, so U * diag * Uinv rebuilds Q.
        Uinv = DenseDoubleAlgebra.DEFAULT.inverse(Umtx).toArray();
        evals = theDiagForm.getRealEigenvalues().toArray();
    }

    /** Check that alphabet in model is same object as in Alignment. Note that we want it to be the same
     object, not just be equals()
     */
    protected boolean alphabetsMatch(Alignment alignment) {
        // This compares references, so an equal but separate Alphabet object does not match.
        return theAlphabet == alignment.getAlphabet();
    }

    /** arrayAdd - convenience method for adding multiple of one array times another, with result equal to y = y + wx
     *  This method does not check to ensure that arrays are the same dimension.
     * @param x vector x to be added to y
     * @param y vector y to add x into
     * @param w multiplicative constant for x
     */
    public static void arrayAdd(double[] x, double[] y, double w) {
        for (int i = 0; i < x.length; i++)
            y[i] += w * x[i];
    }

    /** arrayAdd - convenience method for adding multiple of one 2D array times another, with result equal to y = y + wx
     *  This method does not check to ensure that arrays are the same dimension.
     * @param x matrix  to be added to y
     * @param y matrix to add x into
     * @param w multiplicative constant for x
     */
    public static void arrayAdd(double[][] x, double[][] y, double w) {
        for (int i = 0; i < x.length; i++)
            for (int j = 0; j < x[0].length; j++)
                y[i][j] += w * x[i][j];
    }

    /** findBaseVertex - find a vertex to treat as tree root.
     * @param t Tree
     * @return Vertex
     */
    protected Graph.Vertex findBaseVertex(Tree t) {
        // find a vertex of degree > 1 to treat as root and compute from there
        Iterator<Graph.Vertex> it = t.getVertexIterator();
        Graph.Vertex v = null;
        // This returns the first vertex with degree greater than 1 in iterator order. If every
        // vertex has degree 1 or less, it returns null.
        for (int i = 0; i < t.numVertices(); i++) {
            Graph.Vertex w = it.next();
            if (w.degree() > 1) {
                v = w;
                break;
            }
        }
        return v;
    }

    /** logLikelihood
     * @param theTree Tree
     * @param theAlignment Alignment
     * @return double
     */
    public double logLikelihood(Tree theTree, Alignment theAlignment) throws AlgorithmError {
        Graph.Vertex v = findBaseVertex(theTree);
        return logLikelihood(theTree, theAlignment, v);
    }

    /** logLikelihood
     * @param theTree Tree
     * @param theAlignment Alignment
     * @param startingVertex Vertex
     * @return double
     */
    public double logLikelihood(Tree theTree, Alignment theAlignment, Graph.Vertex startingVertex) throws AlgorithmError {
        // This compares references, consistent with alphabetsMatch.
        if (theAlignment.getAlphabet() != theAlphabet) {
            throw new AlgorithmError("Wrong alphabet in sequence model likelihood calculation. ");
        }
        if (SubstitutionModel.getSaveCPU()) {
            // A fresh workspace is made here because the recursive methods below overwrite
            // transMatrix for every branch.
            transMatrix = new double[theAlphabet.size()][theAlphabet.size()];
            double[][] x = recursiveCalcLikelihood(startingVertex, null, theAlignment, 1.0);
            double l = 0.0;
            for (int site = 0; site < theAlignment.getNumSites(); site++) {
                double s = 0.0;
                for (int j = 0; j < theAlphabet.size(); j++)
                    s += x[site][j] * stationaryDistrib[j];
                // The site likelihood is sum_j pi_j * P[data | root = j]. If every tip is missing
                // at a site, each entry is 1, so s = 1 and the site adds log 1 = 0.
                l += Math.log(s);
            }
            return l;
        } else {
            double l = 0.0;
            transMatrix = new double[theAlphabet.size()][theAlphabet.size()];
            for (int site = 0; site < theAlignment.getNumSites(); site++) {
                // Each site runs its own full tree traversal, which trades CPU time for holding
                // only one vector per vertex.
                double[] x = recursiveCalcLikelihood(startingVertex, null, theAlignment, site, 1.0);
                double s = 0.0;
                for (int j = 0; j < theAlphabet.size(); j++)
                    s += x[j] * stationaryDistrib[j];
                l += Math.log(s);
            }
            return l;
        }
    }


    /** logLikelihood
     * @param theTree Tree
     * @param theAlignment Alignment
     * @param relativeRates double[]
     * @param rateProbabilities double[]
     * @return double
     */
    public double logLikelihood(Tree theTree, Alignment theAlignment, double[] relativeRates,
                                double[] rateProbabilities) throws AlgorithmError {
        Graph.Vertex v = findBaseVertex(theTree);
        return logLikelihood(theTree, theAlignment, relativeRates, rateProbabilities, v);
    }


    /** logLikelihood assuming rate variation: multiple substitution rates as expected by a general discretized
     * gamma model.
     * @param theTree Tree
     * @param theAlignment Alignment
     * @param relativeRates double[] multipliers for the various rates. The multipliers are applied to branch lengths
     * @param rateProbabilities double[] = probability of each possible rate.
     * @param startingVertex Vertex. This is useful when the tree has nodes of degree 2.
     * @return double
     */
    public double logLikelihood(Tree theTree, Alignment theAlignment, double[] relativeRates,
                                double[] rateProbabilities, Graph.Vertex startingVertex
    ) throws AlgorithmError {
        if (theAlignment.getAlphabet() != theAlphabet) {
            throw new AlgorithmError("Wrong alphabet in sequence model likelihood calculation. ");
        }
        if (SubstitutionModel.getSaveCPU()) {
            // This accumulates the rate-class mixture over all sites. It starts at zero, and each
            // class is added with its probability as weight.
            double[][] x = new double[theAlignment.getNumSites()][theAlphabet.size()];
            for (int k = 0; k < relativeRates.length; k++) {
                double[][] y = recursiveCalcLikelihood(startingVertex, null, theAlignment, relativeRates[k]);
                // relativeRates and rateProbabilities are read at the same index k, so
                // rateProbabilities must have at least as many entries as relativeRates.
                arrayAdd(y, x, rateProbabilities[k]);
            }
            double l = 0.0;
            for (int site = 0; site < theAlignment.getNumSites(); site++) {
                double s = 0.0;
                // Per site this computes sum_j pi_j * sum_k p_k * L_k[j]. For example, two classes
                // with p = (0.5, 0.5) and root vectors (0.2, 0.4) and (0.6, 0.0) with pi = (0.5,
                // 0.5) give 0.5 * 0.4 + 0.5 * 0.2 = 0.3.
                for (int j = 0; j < getAlphabet().size(); j++)
                    s += x[site][j] * stationaryDistrib[j];
                l += Math.log(s);
            }
            return l;
        } else {
            double l = 0.0;
            for (int site = 0; site < theAlignment.getNumSites(); site++) {
                // This is a per-site mixture vector that starts at zero for each site.
                double[] x = new double[theAlphabet.size()];
                for (int k = 0; k < relativeRates.length; k++) {
                    double[] y = recursiveCalcLikelihood(startingVertex, null, theAlignment, site, relativeRates[k]);
                    arrayAdd(y, x, rateProbabilities[k]);
                }
                double s = 0.0;
                for (int j = 0; j < theAlphabet.size(); j++)
                    s += x[j] * stationaryDistrib[j];
                l += Math.log(s);
            }
            return l;
        }
    }

    /**
     recursiveCalcLikelihood is version for 1 site at a time, so doesn't use more memory.
     Returns vector of non-log-transformed probabilities of data at a single site, given edge leading to v and all
     descendents (if any) of v.
     X[j] = P[data below v|state at v = letter index j]
     @param v     vertex v
     @param fromV vertex from which v is entered. If null (only at root), then final likelihoods are calculated by summing over possible states of v
     @param theAlignment   nucleotide sequences for taxa in tree
     @param siteNum Site number in multiple sequence alignment
     @param relRate     relative rate of substitution for the current rate class; multiplies branch lengths
     * @return double [] probabilities of the data below v at the requested site, one per letter at v
     */
    public double[] recursiveCalcLikelihood(Graph.Vertex v, Graph.Vertex fromV,
                                            Alignment theAlignment, int siteNum, double relRate) throws AlgorithmError {
        // return vector = P[data below this edge|state at v = letter index j].
        int n = theAlphabet.size();
        double[] x = new double[n];
        // A degree-1 vertex is treated as a tip, including the starting vertex if it has degree 1.
        // A negative letter means the state is unknown, so every state gets likelihood 1.
        if (v.degree() == 1) { // if terminal node
            int letter = theAlignment.getLetter(v.label, siteNum);
            if (letter >= 0) {
                x[letter] = 1.0;
                return x;
            } else {
                Arrays.fill(x, 1.0);
                return x;
            }
        } // if terminal
        // non-terminal
        for (int j = 0; j < n; j++) x[j] = 1.0;
        // fromV is dropped so the recursion moves only away from the vertex it came from, and each
        // edge is visited once.
        HashSet children = v.getNeighbours();
        if (fromV != null) children.remove(fromV); // remove the child we just came from
        Iterator it = children.iterator();
        // The loop count is taken from the set size after removal, so the iterator is advanced
        // exactly once per child.
        for (int i = 0; i < children.size(); i++) {
            Graph.Vertex w = (Graph.Vertex) (it.next());
            // recurse to get likelihoods
            double[] y = recursiveCalcLikelihood(w, v, theAlignment, siteNum, relRate);
            // get transition matrix for given branch
            getTransitionMatrix(w.getNeighbourDistance(v) * relRate, transMatrix);
            for (int j = 0; j < n; j++) {
                double s = 0.0;
                for (int k = 0; k < n; k++) s += transMatrix[j][k] * y[k];
                // Child contributions multiply together: x[j] = product over children of sum_k
                // P[j][k] * y[k].
                x[j] *= s;
            }
        } // for children
        return x;
    }

    /**
     This version computes likelihoods for all sites at once. Returned data structure is double[][] with data from
     recursiveCalcLikelihood in vector version, one row per site.

     X[site][j] = P[data below v at site|state at v = letter index j]
     @param v     vertex v
     @param fromV vertex from which v is entered. If null (only at root), then final likelihoods are calculated by summing over possible states of v
     @param theAlignment   nucleotide sequences for taxa in tree
     @param relRate     relative rate of substitution for the current rate class; multiplies branch lengths
     * @return double [][] probabilities of the data below v, per site and letter at v
     */
    public double[][] recursiveCalcLikelihood(Graph.Vertex v, Graph.Vertex fromV,
                                              Alignment theAlignment, double relRate) throws AlgorithmError {
        // return vector = P[data below this edge|state at v = letter index j].
        int n = theAlphabet.size();
        double[][] x;
        // Row i holds site i. A known letter gets a one-hot vector, and a negative (missing)
        // letter gets all ones.
        if (v.degree() == 1) { // if terminal node
            x = new double[theAlignment.getNumSites()][n];
            int[] seq = theAlignment.getRow(v.label);
            for (int i = 0; i < theAlignment.getNumSites(); i++) {
                if (seq[i] >= 0) {
                    x[i][seq[i]] = 1.0;
                }
                else {
                    Arrays.fill(x[i], 1.0);
                }
            }
            return x;
        } // if terminal
        // non-terminal
        x = new double[theAlignment.getNumSites()][n];
        HashSet children = v.getNeighbours();
        if (fromV != null) children.remove(fromV); // remove the child we just came from
        Iterator it = children.iterator();
        for (int i = 0; i < children.size(); i++) {
            Graph.Vertex w = (Graph.Vertex) (it.next());
            // recurse to get likelihoods
            double[][] y = recursiveCalcLikelihood(w, v, theAlignment, relRate);
            // get transition matrix for given branch
            getTransitionMatrix(w.getNeighbourDistance(v) * relRate, transMatrix);
            for (int site = 0; site < theAlignment.getNumSites(); site++) {
                double[] likeVec = y[site];
                for (int j = 0; j < n; j++) {
                    double s = 0.0;
                    for (int k = 0; k < n; k++) s += transMatrix[j][k] * likeVec[k];
                    // i counts children. The first child sets x[site][j], and later children
                    // multiply into it.
                    if (i == 0) {
                        x[site][j] = s;
                    } else {
                        x[site][j] = s * x[site][j];
                    }
                }
            }

        } // for children
        return x;
    }

    /* Variants of log-likelihood calculation that are computed in parallel. Usage:

       LnL = substitutionModel.logLikelihoodParallel(theTree, theAlignment, numProcessors);

       */

    /** logLikelihoodParallel is highly similar to logLikelihood, only differing in code used to compute likelihood at each site.
     Splits the alignment columns into chunks, each handled by its own thread, and sums the results.

     @param theTree  tree
     @param theAlignment sequence data
     @param numProcessors number of threads to use
     @return LnL = loglikelihood of data
     */
    public double logLikelihoodParallel(Tree theTree, Alignment theAlignment, int numProcessors)
            throws AlgorithmError {
        Graph.Vertex v = findBaseVertex(theTree);
        return logLikelihoodParallel(theTree, theAlignment, v, numProcessors);
    }

    public double logLikelihoodParallel(Tree theTree, Alignment theAlignment, Graph.Vertex startingVertex, int numProcessors)
            throws AlgorithmError {
        if (theAlignment.getAlphabet() != theAlphabet) {
            throw new AlgorithmError("Wrong alphabet in sequence model likelihood calculation. ");
        }
        // The chunk size is the rounded share per thread, and the last thread always runs to the
        // final site. For example, 10 sites on 4 threads gives chunk = round(2.5) = 3 and ranges
        // [0,3) [3,6) [6,9) [9,10). 10 sites on 3 threads gives [0,3) [3,6) [6,10).
        // No range runs past the final site, so a thread left without sites adds 0: 9 sites on
        // 6 threads gives chunk = round(1.5) = 2 and [0,2) [2,4) [4,6) [6,8) [8,9) [9,9).
        int chunk = Math.round(((float) theAlignment.getNumSites()) / numProcessors);
        int start = 0, end = chunk;
        //setup threads
        LikelihoodChunk[] processes;
        processes = new LikelihoodChunk[numProcessors];
        // Each thread is started as soon as it is built, so the chunks run concurrently while
        // later ones are set up.
        for (int i = 0; i < numProcessors; i++) {
            if (i==numProcessors-1) {
                end = theAlignment.getNumSites();
            }
            LikelihoodChunk p = new LikelihoodChunk(startingVertex, theAlignment, start, end);
            p.start();
            processes[i] = p;
            //compute next chunk start and end
            start = end;
            end = Math.min(start + chunk, theAlignment.getNumSites());
        }
        //get results and combine
        double loglike = 0.0;
        try {
            // Results are joined and summed in thread order. The total equals the serial
            // log-likelihood because the site log-likelihoods simply add.
            for (int i = 0; i < numProcessors; i++) {
                processes[i].join();
                loglike += processes[i].getResult();
            }
            return loglike;
        } catch (InterruptedException ex) {
            // Interruption during a join is reported as an AlgorithmError. Threads not yet joined
            // are left running.
            throw new AlgorithmError("Something funny happened with a thread interrupt.");
        }
    }


    /** Single-site likelihood as above, using the supplied matrix t as workspace for transition probabilities.
     */
    public double[] recursiveCalcLikelihood(Graph.Vertex v, Graph.Vertex fromV,
                                            Alignment theAlignment, int siteNum, double relRate, double[][] t) throws AlgorithmError {
        // return vector = P[data below this edge|state at v = letter index j].
        int n = theAlphabet.size();
        double[] x = new double[n];
        if (v.degree() == 1) { // if terminal node
            int letter = theAlignment.getLetter(v.label, siteNum);
            if (letter >= 0) {
                x[letter] = 1.0;
                return x;
            } else {
                Arrays.fill(x, 1.0);
                return x;
            }
        } // if terminal
        // non-terminal
        for (int j = 0; j < n; j++) x[j] = 1.0;
        HashSet children = v.getNeighbours();
        if (fromV != null) children.remove(fromV); // remove the child we just came from
        Iterator it = children.iterator();
        for (int i = 0; i < children.size(); i++) {
            Graph.Vertex w = (Graph.Vertex) (it.next());
            // recurse to get likelihoods
            double[] y = recursiveCalcLikelihood(w, v, theAlignment, siteNum, relRate, t);
            // get transition matrix for given branch
            getTransitionMatrix(w.getNeighbourDistance(v) * relRate, t);
            for (int j = 0; j < n; j++) {
                double s = 0.0;
                for (int k = 0; k < n; k++) s += t[j][k] * y[k];
                x[j] *= s;
            }
        } // for children
        return x;
    }

    /**
     This version computes likelihoods for the sites from start (inclusive) to end (exclusive) at once. Returned data
     structure is double[][] with data from recursiveCalcLikelihood in vector version; t is workspace for transition
     probabilities.
     */
    private double[][] recursiveCalcLikelihood(Graph.Vertex v, Graph.Vertex fromV,
                                               Alignment theAlignment, double relRate,
                                               int start, int end, double[][] t) throws AlgorithmError {
        // return vector = P[data below this edge|state at v = letter index j].
        int n = theAlphabet.size();
        int l = end - start;
        double[][] x;
        if (v.degree() == 1) { // if terminal node
            x = new double[l][n];
            int[] seq = theAlignment.getRow(v.label);
            for (int i = start; i < end; i++) {
                if (seq[i] >= 0) {
                    // The alignment column i is stored at row i - start.
                    x[i - start][seq[i]] = 1.0;
                }
                else {
                    Arrays.fill(x[i - start], 1.0);
                }
            }
            return x;
        } // if terminal
        // non-terminal
        x = new double[l][n];
        HashSet children = v.getNeighbours();
        if (fromV != null) children.remove(fromV); // remove the child we just came from
        Iterator it = children.iterator();
        for (int i = 0; i < children.size(); i++) {
            Graph.Vertex w = (Graph.Vertex) (it.next());
            // recurse to get likelihoods
            double[][] y = recursiveCalcLikelihood(w, v, theAlignment, relRate, start, end, t);
            // get transition matrix for given branch
            getTransitionMatrix(w.getNeighbourDistance(v) * relRate, t);
            for (int site = 0; site < l; site++) {
                double[] likeVec = y[site];
                for (int j = 0; j < n; j++) {
                    double s = 0.0;
                    for (int k = 0; k < n; k++) {
                        s += t[j][k] * likeVec[k];
                    }
                    // As in the all-sites version, the first child assigns and later children
                    // multiply.
                    if (i == 0) {
                        x[site][j] = s;
                    } else {
                        x[site][j] = s * x[site][j];
                    }
                }
            }
        } // for children
        return x;
    }

    /** LikelihoodChunk handles some number of the alignment columns, and computes sum of log-likelihood for these sites
     */
    public class LikelihoodChunk extends Thread implements Serializable {
        private Graph.Vertex startingVertex;
        private Alignment theAlignment;
        private int start, end;
        private double loglike = 0.0;
        private double[][] transMatrix;

        public LikelihoodChunk(Graph.Vertex v, Alignment alignment, int s, int e) {
            startingVertex = v;
            theAlignment = alignment;
            start = s;
            end = e;
            // The workspace is sized from the enclosing model's alphabet.
            transMatrix = new double[theAlphabet.size()][theAlphabet.size()];
        }

        @Override
        public void run() {
            try {
                // A relative rate of 1.0 is used, so the parallel path takes no rate variation.
                double[][] x = recursiveCalcLikelihood(startingVertex, null, theAlignment, 1.0, start, end, transMatrix);
                double l = 0.0;
                for (int site = 0; site < end - start; site++) {
                    double s = 0.0;
                    for (int j = 0; j < theAlphabet.size(); j++)
                        s += x[site][j] * stationaryDistrib[j];
                    l += Math.log(s);
                }
                loglike = l;
            } catch(AlgorithmError anError) {
                System.out.println("Algorithm error in parallel likelihood calculation. " + anError.getMessage());
                // On an error, this chunk contributes 0 to the summed log-likelihood. Only the
                // printed message shows that the failure happened.
                loglike = 0.0;

            }
        }

        /**
         * This is only meaningful after join; before run finishes it is 0.0.
         */
        public double getResult() {
            return loglike;
        }
    } // class LikelihoodChunk;

    /** simulateFromStationaryDistribution draws a random sequence of letters independently from the stationary distribution
     */
    public int[] simulateFromStationaryDistribution(int numSites) {
        // Each site is drawn independently from pi.
        CategoricalDistribution x = new CategoricalDistribution(stationaryDistrib);
        int[] res = new int[numSites];
        for (int i = 0; i < numSites; i++) res[i] = x.sample();
        return res;
    }

    /** evolveSequence
     @param startingSeq sequence at the start of the branch
     @param branchLength length of the branch
     @return int[] seq at the end of the branch
     */
    public int[] evolveSequence(int[] startingSeq, double branchLength) {
        // Row i of P is the distribution of the end letter given start letter i.
        double[][] P = getTransitionMatrix(branchLength);
        int n = theAlphabet.size();
        CategoricalDistribution[] samplers = new CategoricalDistribution[theAlphabet.size()];
        for (int i = 0; i < n; i++) samplers[i] = new CategoricalDistribution(P[i]);
        int[] seq = new int[startingSeq.length];
        for (int i = 0; i < startingSeq.length; i++) {
            // Each starting letter is used as a row index, so it must lie in 0..n-1. Negative
            // letters are not accepted here.
            seq[i] = samplers[startingSeq[i]].sample();
        }
        return seq;
    }

    /** simulateAlignment
     @param numSites Number of sites to generate in Alignment
     @param theTree tree to simulate on
     @return Alignment with sequences from stationary distribution
     */
    public Alignment simulateAlignment(int numSites, Tree theTree) {
        Graph.Vertex v = findBaseVertex(theTree);
        return simulateAlignment(numSites, theTree, v);
    }

    /** simulateAlignment
     @param numSites Number of sites to generate in Alignment
     @param theTree tree to simulate on
     @param v Vertex to begin simulations from
     @return Alignment with sequences from stationary distribution
     */
    public Alignment simulateAlignment(int numSites, Tree theTree, Graph.Vertex v) {
        new DoubleUniform(Random.getEngine());
        int[] startingSeq = simulateFromStationaryDistribution(numSites);
        // The root sequence is drawn once from pi and then evolved down every branch. All sites
        // share one rate.
        Alignment theAlignment = new Alignment(theTree.numTaxa(), numSites, theAlphabet);
        ArrayList<String> taxa = new ArrayList<>(theTree.getTaxa());
        // Taxon names are sorted, so the row order of the alignment does not depend on the tree's
        // set order.
        Collections.sort(taxa);
        try {
            theAlignment.setTaxonNames(taxa);
        } catch (AlgorithmError e) {
            System.out.println("Algorithm error setting taxon names when simulating an alignment. This should not be possible. ");
        }
        recursiveSimulateAlignment(v, null, startingSeq, theAlignment);
        return theAlignment;
    } // simulateAlignment

    /** recursiveSimulateAlignment - recursively simulate sequences at all nodes of tree. Calls method to simulate sequence forward from fromV to v.
     Then iterates over neighbours of v branching away from fromV
     @param v Vertex in the tree
     @param fromV Vertex by which v is entered. Might be null
     @param startingSeq sequence at fromV in tree simulation. For root, this is set from stationary distribution
     @param theAlignment Alignment
     */
    private void recursiveSimulateAlignment(Graph.Vertex v, Graph.Vertex fromV, int[] startingSeq, Alignment theAlignment) {
        int[] seq = null;
        // simulate this branch
        if (fromV != null) seq = evolveSequence(startingSeq, v.getNeighbourDistance(fromV));
        else seq = startingSeq; // v is root

        // store this sequence if v is a tip
        if (v.degree() == 1) {
            // Only degree-1 vertices are written to the alignment. Internal sequences are passed
            // down but not stored.
            try {
                theAlignment.setRow(v.label, seq);
            } catch (AlgorithmException e) {
                // This shouldn't happen, because arguments should be valid.
                System.out.println("Error simulating alignment for taxon " + v.label + ". This should not be possible. " + e.getMessage());
            }
        }
        // loop over neighbours other than fromV, recursively calling this function
        HashSet children = v.getNeighbours();
        if (fromV != null) children.remove(fromV);
        Iterator it = children.iterator();
        for (int i = 0; i < children.size(); i++) {
            Graph.Vertex w = (Graph.Vertex) (it.next());
            recursiveSimulateAlignment(w, v, seq, theAlignment);
        }
    } // recursiveSimulateAlignment

    /**
     * This simulates one column: it draws a letter on each branch from the row of P for the parent
     * letter, with the branch length scaled by relRate.
     */
    public void recursiveSimulateSite(int siteNum, int startingLetter, double relRate, Graph.Vertex v, Graph.Vertex fromV, Alignment theAlignment) {
        int nextLetter;
        // simulate this branch
        if (fromV != null) {
            // The transition matrix is recomputed for every branch and every site, since the
            // length varies by branch and the rate by site.
            double[][] P = getTransitionMatrix(v.getNeighbourDistance(fromV) * relRate);
            CategoricalDistribution x = new CategoricalDistribution(P[startingLetter]);
            nextLetter = x.sample();
        }
        else nextLetter = startingLetter;

        // store this letter if v is a tip
        if (v.degree() == 1) {
            try {
                theAlignment.setLetter(v.label, siteNum, nextLetter);
            } catch (AlgorithmException e) {
                // This shouldn't happen, because arguments should be valid.
                System.out.println("Error simulating alignment for taxon " + v.label + ". This should not be possible. " + e.getMessage());
            }
        }
        // loop over neighbours other than fromV, recursively calling this function
        HashSet children = v.getNeighbours();
        if (fromV != null) children.remove(fromV);
        Iterator it = children.iterator();
        for (int i = 0; i < children.size(); i++) {
            Graph.Vertex w = (Graph.Vertex) (it.next());
            recursiveSimulateSite(siteNum, nextLetter, relRate, w, v, theAlignment);
        }
    } // recursiveSimulateSite

    /** Simulate a whole Alignment for rate-heterogeneity models, one column at a time via simulateAlignmentColumn.
     *  Branch lengths are multiplied by the rate of each site.
     @param theTree  tree to simulate on
     @param rates vector of rates, one per site.
     @return Alignment
     */
    public Alignment simulateAlignment(Tree theTree, double[] rates) {
        Graph.Vertex v = findBaseVertex(theTree);
        return simulateAlignment(v, theTree, rates);
    }

    public Alignment simulateAlignment(Graph.Vertex v, Tree theTree, double[] rates) {
        // One column is made per rate entry, so rates.length sets the number of sites.
        Alignment theAlignment = new Alignment(theTree.numTaxa(), rates.length, theAlphabet);
        ArrayList<String> orderedTaxa = new ArrayList<>(theTree.getTaxa());
        Collections.sort(orderedTaxa);
        try {
            theAlignment.setTaxonNames(orderedTaxa);
        } catch (AlgorithmError e) {
            System.out.println("Algorithm error setting taxon names when simulating an alignment. This should not be possible. ");
        }
        // Each column has its own root draw and its own rate, which gives per-site rate
        // heterogeneity.
        for (int i = 0; i < rates.length; i++) {
            simulateAlignmentColumn(v, theAlignment, i, rates[i]);
        }
        return theAlignment;
    }

    /** simulate column of sequences directly, rather than usual order of sampling for different sites on a branch first
     @param v Vertex to start the simulation of the column from
     @param theAlignment Alignment to add sequence to
     @param colNum number of column to simulate
     @param rate rate multiplier for branch lengths at this column
     */
    public void simulateAlignmentColumn(Graph.Vertex v, Alignment theAlignment, int colNum, double rate) {
        // The root letter of each column is drawn independently from pi.
        int initialLetter = simulateFromStationaryDistribution(1)[0];
        recursiveSimulateSite(colNum, initialLetter, rate, v, null, theAlignment);
    }

	/**
	 * This is a timing run: it simulates 10000 sites on a fixed tree under an HKY85Model, then
	 * times 10000 parallel likelihood evaluations for 1 to 10 threads, three rounds over.
	 */
	public static void main(String[] args) throws AlgorithmException {
        String s = "((((((((((A:0.000823,B:0.000000):0.001646,C:0.003299):0.005830," +
	    	"(F:0.008188,G:0.001858):0.023690):0.001494," +
	    	"(E:0.002774,D:0.008300):0.004839):0.024146,H:0.014971):0.033628," +
	    	"I:0.063138):0.023511,(J:0.379444,((L:0.167332,K:0.205401):0.281474,M:0.087712):0.312971):0.061884):0.581414," +
	    	"((((P:0.063491,O:0.042990):0.574644,Q:0.445971):0.368403,R:0.492293):0.701007,N:2.456527):0.329389):0.562472," +
	    	"U:7.765066):2.306053,S:0.137783,T:0.350366);";
        Tree myTree = new Tree(s);
        double[] freqs = {0.2, 0.2, 0.3, 0.3};
        HKY85Model substModel = new HKY85Model(freqs, 2.0);
		int numSites = 10000;
		Alignment myAlignment = substModel.simulateAlignment(numSites, myTree);
        int n = 10000;
        PrintWriter out;
        try {
            // If the file cannot be opened, the timings go to the console instead.
            out = new PrintWriter(new BufferedWriter(new FileWriter(new File("/home/sampleuser/codeChecking/javaParallelTimings2.dat"))));
        } catch (IOException anErr) {
            System.out.println("Warning: output to file failed: writing output to console instead.");
            out= new PrintWriter(System.out);
        }
        long time;
        Date startTimer, finishTimer;
        for (int k = 1; k <= 10; k++) {
            startTimer = new Date();
            for (int i = 0; i < n; i++) {
                substModel.logLikelihoodParallel(myTree, myAlignment, k);
            }
            finishTimer = new Date();
            // The elapsed time is in milliseconds and is divided by 1000 below to print seconds.
            time = finishTimer.getTime() - startTimer.getTime();
            out.println("Time with " + k + " processors  = " + String.format("%7.2f", (time / 1000.0)) + " seconds");
        }
        out.println("");
        for (int k = 1; k <= 10; k++) {
            startTimer = new Date();
            for (int i = 0; i < n; i++) {
                substModel.logLikelihoodParallel(myTree, myAlignment, k);
            }
            finishTimer = new Date();
            time = finishTimer.getTime() - startTimer.getTime();
            out.println("Time with " + k + " processors  = " + String.format("%7.2f", (time / 1000.0)) + " seconds");
        }
        out.println("");
        for (int k = 1; k <= 10; k++) {
            startTimer = new Date();
            for (int i = 0; i < n; i++) {
                substModel.logLikelihoodParallel(myTree, myAlignment, k);
            }
            finishTimer = new Date();
            time = finishTimer.getTime() - startTimer.getTime();
            out.println("Time with " + k + " processors  = " + String.format("%7.2f", (time / 1000.0)) + " seconds");
        }
        out.println("");
        out.close();
        // These values are reassigned after the output is closed and are not used afterwards.
        numSites=1000;
        myAlignment = substModel.simulateAlignment(numSites, myTree);
        n=100000;
    }
}
