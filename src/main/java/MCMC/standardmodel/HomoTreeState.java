package MCMC.standardmodel;

import MCMC.BespokeProposal;
import MCMC.BespokeProposalException;
import MCMC.CompositeState;
import MCMC.FCDProposal;
import MCMC.FullConditionalDistribution;
import MCMC.IndependenceSamplerProposal;
import MCMC.LikelihoodFunction;
import MCMC.PositiveParameter;
import MCMC.Prior;
import MCMC.Proposal;
import MCMC.ProposalException;
import MCMC.State;
import MCMC.SweepProposal;
import MCMC.UnitIntervalParameter;

import cern.jet.random.tdouble.DoubleUniform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import simulation.CategoricalDistribution;
import simulation.GammaDistribution;
import simulation.InverseGammaDistribution;
import simulation.Random;

import treebase.AlgorithmError;
import treebase.AlgorithmException;
import treebase.Graph;
import treebase.RootedTree;
import treebase.Tree;
import treebase.TreeWithTopologicalOperations;

import treecomparison.TreeAlignment;

/**
 * A state representing both the topology of a rooted tree and the branch lengths.
 *
 */
public class HomoTreeState extends State {
	
	private static final long serialVersionUID = 0L;  // this has to be updated if serialization changed
	private	Tree theTree;	// a rooted tree topology, which can potentially be updated by moves of the state space,
							// and a vector of branch lengths
	protected PositiveParameter meanBranchLength = null;	// the mean branch length is optionally a parameter of the model which is estimated, 
										// with a prior imposed on the individual values, which are themselves parameters
										// in the state space of the Markov chain, and a prior on the parameter itself
										// This is useful in hierarchical specifications of the model on the branch lengths.
	
	/**
	 * Construct a tree state given an arbitrary rooted tree, without a mean branch length parameter
	 * (i.e. for use with a prior on independent branch lengths).
	 * Note: this state is not fully (appropriately) initialized until an appropriate prior is specified.
	 * @param t rooted tree, initial state.
	 */
	public HomoTreeState(TreeWithTopologicalOperations t) {
		theTree = t;
		name = "Topology_and_branch_lengths";
	}
	
	/**
	 * Construct a tree state given an arbitrary rooted tree and set the initial mean branch length.
	 * Note: this state is not fully (appropriately) initialized until an appropriate prior is specified.
	 * @param t rooted tree, initial state.
	 * @param l initial branch length mean value
	 */	
	public HomoTreeState(TreeWithTopologicalOperations t, double l) {
		theTree = t;
		name = "Topology_and_branch_lengths";
		meanBranchLength = new PositiveParameter(l, "mean_branch_length"); 
	}
	
	//----------------------------------------------------------- 
	
	/**
	 * Return the tree which occurs in this state. Note that this method simply returns a reference to
	 * the tree bound to this object; it does not return a copy. In other words, it is not guaranteed to 
	 * return a defensive copy, and if you must have a defensive copy, you will have to make it for yourself.
	 * @return the tree
	 */
	public TreeWithTopologicalOperations getTree() {
		return (TreeWithTopologicalOperations)theTree;
	}
	
	//----------------------------------------------------------- 
	 
	/**
	 * Get a reference to the PositiveParameter object representing 
	 * the mean branch length
	 * 
	 * @return reference to the mean branch length
	 */
	public PositiveParameter getMeanBranchLength() {
		return meanBranchLength;
	}
	
	public double getMeanBranchLengthValue() {
		if (meanBranchLength == null)
			return Double.NaN;
		else
			return meanBranchLength.getValue();
	}

	//-----------------------------------------------------------
	@Override
	public String getName() {
		String str = new String();
		if (meanBranchLength != null)
			str += "mean_branch_length ";
		return str + name;		
	}
	
	//--------------------------------------------------------------------------------------------
	@Override
	public String getValueString() {
		String str = new String(); 		
		if (meanBranchLength != null)
			str += meanBranchLength.getValue() + " ";
		// The mean branch length comes first when present, matching the order that setFromString
		// expects.
		return str + theTree.toOrderedString();			
	}

	/**
	 * Set the state of this object from a string representation, which must be exactly
	 * as returned by getValueString().
	 * 
	 * @param str a string representation of a tree state.
	 * @throws AlgorithmException should not occur except in case of error.
	 */
	@Override
	public void setFromString(String str) throws AlgorithmException {
		if (meanBranchLength == null) {
			theTree = new TreeWithTopologicalOperations(str);
		}
		else {
			// The string is split on a space into the mean value and the tree string. This assumes
			// the output of toOrderedString contains no spaces.
			String[] strArray  = str.split(" ");
			meanBranchLength.setFromString(strArray[0]);	
			theTree = new TreeWithTopologicalOperations(strArray[1]);		
		}	
	}

	@Override
	public int getLengthStringRepr() {
		if (meanBranchLength == null) {
			// The count matches the number of space-separated fields written by getValueString.
			return 1;
		}
		else 
			return 2;
	}

	@Override
	public void updateRunningMean(State runningMean, int runningCount) 
												  throws AlgorithmException {
		HomoTreeState x = (HomoTreeState)runningMean; 
		// The alignment matches each edge of this tree to an edge of the running-mean tree, so
		// lengths can be averaged across trees whose edges are different objects.
		TreeAlignment align = new TreeAlignment((RootedTree)theTree, 
				                                (RootedTree)x.theTree);
		Iterator<Graph.Edge> it = getTree().getEdgeIterator();
		while (it.hasNext()) {
			Graph.Edge e1 = it.next(); 
			Graph.Edge e2 = align.getBestMatch(e1);
			// This is an incremental mean: with count 3, stored mean 0.2 and new length 0.6, the
			// result is (0.6 + 0.6) / 4 = 0.3.
			e2.setLength((e2.getLength() * runningCount + e1.getLength())
					  / (runningCount+1)); 
		}
		if (meanBranchLength != null)
			meanBranchLength.updateRunningMean(x.meanBranchLength, 
					                           runningCount);
	}

	/**
	 * Interface for priors over the branch lengths of a tree.
	 *
	 */
	public interface BranchLengthPrior extends Prior {

		/**
		 * Returns the shape parameter of the gamma distribution...
		 * @param x argument (typically mean branch length)
		 * @return shape parameter
		 */
		double getGammaShape(double x) throws AlgorithmException;
	    
	    /**
		 * Returns the scale parameter of the gamma distribution...
		 * @param x argument (typically mean branch length)
		 * @return scale parameter
		 */
		double getGammaScale(double x) throws AlgorithmException;

		/**
		 * Evaluate the log prior density (up to a normalizing constant) for a branch length
		 * @param newVal the parameter value at which to evaluate the log prior 
		 * @param currentVal the current value of the parameter (which may be useful, or may be unused,
		 *        depending on how the prior is dfined -- currentVal may point to the same object as newVal
		 *        otherwise, and must not be modified by this method.)
		 * @param x argument (typically mean branch length)
		 * @return the log density
		 */
		double branchLengthLogDensity(PositiveParameter newVal, 
				                      PositiveParameter currentVal,
				                      double x) throws AlgorithmException;
		
		/**
		 * Sample a branch length value
		 * @param x argument (typically mean branch length)
		 * @return the sampled value
		 */
		public State sampleBranchLength(double x);
	}

	//---------------------------------------------------------- 
	/**
	 * A subclass of {@link Prior} for this class. This is designed because we would like priors on branch lengths to strongly influence
	 * moves in branch lengths, but we want a general method for performing Metropolis-Hastings corrections to branch length proposals when 
	 * the proposal is not straight from the prior which can be used with a wide range of priors on branch lengths. 
	 * Each branch length is given the same (delegate) prior on positive parameters, independently of the others.
	 */
	public static class HomoTreeStatePrior implements BranchLengthPrior {
		private static final long serialVersionUID = 0L;
		protected Prior branchLengthPrior; // we use a delegate class
		protected int numBranches; // an effective number of branches is used for hierarchical priors
								   // on branch lengths.

		/**
		 * Construct a prior on the tree state using an exponential prior on branch lengths
		 * @param lambda the rate parameter for an exponential prior on branch lengths.
		 * @param n the number of branches in the tree (hyper-parameter, not parameter - must be specified).
		 */
		public HomoTreeStatePrior(double lambda, int n) {
			branchLengthPrior = new PositiveParameter.ExponentialPrior(lambda);
			this.numBranches = n;
		}

		/**
		 * Construct a prior on the tree topology state
		 * @param p the prior to use for branch lengths.
		 * @param n the number of branches in the tree.
		 */
		public HomoTreeStatePrior(Prior p, int n) {
			branchLengthPrior = p;
			this.numBranches = n;
		}

		/**
		 * Reset the chain for random number generators of this object, setting
		 * a new seed.
		 */
		public void resetRandomEngineSeed() {
			branchLengthPrior.resetRandomEngineSeed();
		}
		
		@Override
		public Prior makeCopy() {
			return new HomoTreeStatePrior(branchLengthPrior.makeCopy(), numBranches);
		}

		/**
		 * Check compatibility between this prior and a specific state object
		 *
		 * @param x the state object to check compatibility
		 * @throws AlgorithmException if not compatible
		 */
		@Override
		public void checkCompatibility(State x) throws AlgorithmException {
			if (!(x instanceof HomoTreeState))
				throw new AlgorithmException("HomoTreeStatePrior can only be used as " +
						                     "a prior for HomoTreeState.");
			if (this.numBranches != ((HomoTreeState)x).getTree().numEdges())
				throw new AlgorithmException("HomoTreeStatePrior must be initialised " +
		                                     "with the correct number of branches.");
			if (((HomoTreeState)x).getMeanBranchLength() != null)
				throw new AlgorithmException("HomoTreeStatePrior must be used " +
                                             "with a State which expects independent branch length priors.");
			try {
				// A probe parameter tests whether the delegate prior accepts positive parameters.
				// Its rejection is reported as a wrong kind of prior.
				PositiveParameter s = new PositiveParameter(1.0, "dummy");
				this.branchLengthPrior.checkCompatibility(s);
			}
			catch (AlgorithmException anErr) {
				throw new AlgorithmException("HomoTreeStatePrior can only be initialized " +
					                         "with a PositiveParameter prior.");				
			}
		}

		/**
		 * Sampling from a uniform distribution across topologies is an unsolved problem!
		 * @return null
		 */
		@Override
		public State sample() {
			System.out.println("Warning: we have not yet figured out how to sample " +
					           "from the prior which is uniform across" +
					           "tree topologies!");
			return null;
		}

		/** 
		 * It is impossible to calculate the density of the posterior (up to a constant)
		 * under this prior because we cannot account for the number of possible trees
		 * (given that a molecular clock is not assumed).
		 * @exception AlgorithmException will always be thrown
		 */
		@Override
		public double logDensity(State x) throws AlgorithmException {
			throw new AlgorithmException("AlgorithmException: attempting to calculate " +
					                     "log prior density for tree state. We cannot compute " +
					                     "the normalising constant in the prior for " +
					                     "tree topologies.");
		}
		
		@Override
		public double logDensityRatio(State x, State y) throws AlgorithmException {
				HomoTreeState xx = (HomoTreeState)x;
				HomoTreeState yy = (HomoTreeState)y;
				double l = 0.0;
				Iterator<Graph.Edge> it = xx.getTree().getEdgeIterator();
				// The ratio is computed as the sum of the log prior over x's edges minus the sum
				// over y's edges. The topology terms cancel, which is why the ratio can be formed
				// even though logDensity cannot.
				for (int i = 0; i < numBranches; i++) {
					Graph.Edge e = it.next();
					l += this.branchLengthPrior.logDensity(new PositiveParameter(e.getLength(), ""));
				}
				it = yy.getTree().getEdgeIterator();
				for (int i = 0; i < numBranches; i++) {
					Graph.Edge e = it.next();
					l -= this.branchLengthPrior.logDensity(new PositiveParameter(e.getLength(), ""));
				}
				return l;
		}

		/**
		 * Evaluate the log prior ratio for a branch length
		 * @param mean the mean branch length at which the prior is conditioned (ignored in this prior)
		 * 
		 * @param newVal the parameter value at which to evaluate the log prior 
		 * @param currentVal the current value of the parameter (which may be useful, or may be unused,
		 *        depending on how the prior is dfined -- currentVal may point to the same object as newVal
		 *        otherwise, and must not be modified by this method.)
		 * 
		 */
		public double branchLengthLogDensity(PositiveParameter newVal, 
				                             PositiveParameter currentVal,
				                             double mean) throws AlgorithmException {	
			return this.branchLengthPrior.logDensityRatio(newVal, currentVal);
		}

		public double getGammaShape(double mean) throws AlgorithmException 
		{
			// An exponential prior is a gamma with shape 1 and scale equal to 1/rate. For example,
			// rate 2 gives scale 0.5.
			if (branchLengthPrior instanceof PositiveParameter.GammaPrior) 
				return ((PositiveParameter.GammaPrior)(branchLengthPrior)).getShape();
			else if (branchLengthPrior instanceof PositiveParameter.ExponentialPrior)
				return 1.0;
			else
				throw new AlgorithmException("Prior for branch lengths is not " +
		                                     "conjugate to the form of the likelihood function.");
		}

		public double getGammaScale(double mean) throws AlgorithmException 
		{
			if (branchLengthPrior instanceof PositiveParameter.GammaPrior) 
				return ((PositiveParameter.GammaPrior)(branchLengthPrior)).getScale();
			else if (branchLengthPrior instanceof PositiveParameter.ExponentialPrior)
				return 1.0 / ((PositiveParameter.ExponentialPrior)branchLengthPrior).getRate();
			else
				throw new AlgorithmException("Prior for branch lengths is not " +
		                                     "conjugate to the form of the likelihood function.");
		}

		public State sampleBranchLength(double mean) 
		{
			return branchLengthPrior.sample();
		}
	}
	
	//------------------------------------------------------------
	
	/**
	 * A special prior for tree state, of the form:
	 * tau_{j} ~ Gamma(shape alpha, scale mu / alpha) for each branch of the tree,
	 * with alpha = 1 / (upperLevelCoeffVar * upperLevelCoeffVar),
	 * and
	 * mu ~ InverseGamma(shape, scale)
	 * 
	 * That is to say, there is an implied(!) gamma prior on the branch length parameters
	 * and a prior on the mean branch length (or more accurately,
	 * the mean of gamma distribution).
	 * 
	 * This prior can only be used with a state that includes a mean branch length
	 * for a correlated branch lengths model.
	 *
	 */
	public static class HomoTreeStateCorrelatedBLPrior implements BranchLengthPrior {
		private static final long serialVersionUID = 0L;  // this has to be updated if serialization changed

		protected Prior meanBranchLengthPrior;
		protected int numBranches; // an effective number of branches taken into account in the prior
		protected double upperLevelCoeffVar;  // the coefficient of variation in the higher-level gamma distribution
		// of branch lengths alpha = 1 / (upperLevelCoeffVar * upperLevelCoeffVar)
		protected GammaDistribution gamDistrib;

		/**
		 * 
		 * @param shape shape parameter for the lower-level prior on the mean branch length (for an inverse gamma prior)
		 * @param scale scale parameter for the lower-level prior on the mean branch length (for an inverse gamma prior)
		 * @param n an effective number of branches for whom lengths parameters will be included in the posterior distribution of this model (by hyper-parameterisation)
		 */
		public HomoTreeStateCorrelatedBLPrior(double shape, double scale, int n) {
			super();
			meanBranchLengthPrior = 
				new PositiveParameter.InverseGammaPrior(shape, scale);
			this.numBranches = n;
			this.upperLevelCoeffVar = 1.0;
			gamDistrib = new GammaDistribution(1.0, 1.0);
		}

		/**
		 * 
		 * @param ulcv the coefficient of variation of the branch lengths around the mean branch length
		 * @param shape shape parameter for the lower-level prior on the mean branch length (for an inverse gamma prior)
		 * @param scale scale parameter for the lower-level prior on the mean branch length (for an inverse gamma prior)
		 * @param n an effective number of branches for whom lengths parameters will be included in the posterior distribution of this model (by hyper-parameterisation)
		 */
		public HomoTreeStateCorrelatedBLPrior(double ulcv, double shape, double scale, int n) {
			super();
			meanBranchLengthPrior = 
				new PositiveParameter.InverseGammaPrior(shape, scale);
			this.numBranches = n;
			this.upperLevelCoeffVar = ulcv;
			gamDistrib = new GammaDistribution(1.0, 1.0);
		}
		public void resetRandomEngineSeed() {
			this.meanBranchLengthPrior.resetRandomEngineSeed();
			gamDistrib.resetRandomEngineSeed();
		}

		/**
		 * Construct a copy of this prior with the same hyper-parameters.
		 * 
		 * @return a copy of this prior
		 */
		public Prior makeCopy() {
			return new HomoTreeStateCorrelatedBLPrior(this.upperLevelCoeffVar,
					  ((PositiveParameter.InverseGammaPrior)this.meanBranchLengthPrior).getShape(), 
					  ((PositiveParameter.InverseGammaPrior)this.meanBranchLengthPrior).getScale(),
					  numBranches);
		}


		/**
		 * Check compatibility between this prior and a specific state object. This
		 * prior can only be used with a HomoTreeState that includes a mean branch length.
		 *
		 * @param x the state object to check compatibility
		 * @throws AlgorithmException if not compatible
		 */
		public void checkCompatibility(State x) throws AlgorithmException {
			if (!(x instanceof HomoTreeState))
				throw new AlgorithmException("HomoTreeStateCorrelatedBLPrior can only be used as " +
						                     "a prior for HomoTreeState.");
			// check number of branch lengths compatibility
			if (this.numBranches != ((HomoTreeState)x).getTree().numEdges())
				throw new AlgorithmException("HomoTreeStateCorrelatedBLPrior must be initialised " +
		                                     "with the correct number of branches.");
			// check there is a mean branch length included in the state
			if (((HomoTreeState)x).getMeanBranchLength() == null)
				throw new AlgorithmException("HomoTreeStateCorrelatedBLPrior must be used " +
		                                     "with a State which expects a hierarchical branch length prior.");
		}

		/**
		 * Sampling from the uniform distribution across topologies is an unsolved problem!
		 * @return null
		 */
		public State sample() {
			System.out.println("Warning: we have not yet figured out how to sample " +
					           "from the prior which is uniform across" +
					           "tree topologies!");
			return null;
		}

		/** 
		 * It is impossible to calculate the density of the posterior (up to a constant)
		 * under this prior because we cannot account for the number of possible trees
		 * (given that a molecular clock is not assumed).
		 * @exception AlgorithmException will always be thrown.
		 */
		public double logDensity(State x) throws AlgorithmException {
			throw new AlgorithmException("AlgorithmException: attempting to calculate " +
					                     "log prior density for tree state. We cannot " +
					                     "compute the normalising constant in the prior " +
					                     "for tree topologies.");
		}

		public double logDensityRatio(State x, State y) throws AlgorithmException
		{
			HomoTreeState xx = (HomoTreeState)x;
			HomoTreeState yy = (HomoTreeState)y;
			// The two states may hold different mean branch lengths, so each tree's lengths are
			// scored under its own mean.
			double meanx = xx.getMeanBranchLength().getValue();
			double meany = yy.getMeanBranchLength().getValue();
			double l = meanBranchLengthPrior.logDensityRatio(xx.getMeanBranchLength(), 
		    														yy.getMeanBranchLength());
			Iterator<Graph.Edge> it = xx.getTree().getEdgeIterator();
			// Only the first numBranches edges are visited. checkCompatibility requires
			// numBranches to equal the tree's number of edges.
			for (int i = 0; i < numBranches; i++) {
				Graph.Edge e = it.next();
				// The branch length density is a gamma with shape 1/cv^2 and scale cv^2 times the
				// mean, so its mean is exactly the mean branch length. For example, cv 0.5 and
				// mean 0.2 give shape 4 and scale 0.05.
				l += GammaDistribution.logpdf(e.getLength(), 
						                      1.0 / (upperLevelCoeffVar * upperLevelCoeffVar), 
						                      upperLevelCoeffVar * upperLevelCoeffVar * meanx);
			}
			it = yy.getTree().getEdgeIterator();
			for (int i = 0; i < numBranches; i++) {
				Graph.Edge e = it.next();
				l -= GammaDistribution.logpdf(e.getLength(), 
						                      1.0 / (upperLevelCoeffVar * upperLevelCoeffVar), 
						                      upperLevelCoeffVar * upperLevelCoeffVar * meany);
			}
			return l;
		}

		/**
		 * Evaluate the log prior ratio for a branch length
		 * @param mean the mean branch length at which the prior is conditioned
		 * @param newVal the parameter value at which to evaluate the log prior
		 * @param currentVal the current value of the parameter (which may be useful, or may be unused,
		 *        depending on how the prior is dfined -- currentVal may point to the same object as newVal
		 *        otherwise, and must not be modified by this method.)
		 * 
		 */
		public double branchLengthLogDensity(PositiveParameter newVal, 
				                             PositiveParameter currentVal,
				                             double mean) throws AlgorithmException {
			double xValue = newVal.getValue();
			double yValue = currentVal.getValue();		
			double shape = 1.0 / (upperLevelCoeffVar * upperLevelCoeffVar);
			double scale = upperLevelCoeffVar * upperLevelCoeffVar * mean;
			// This is the gamma log density ratio with the normalising constants cancelled. It is
			// valid only because both values share the same shape and scale, that is, the same
			// mean.
			return  (shape - 1.0) * (Math.log(xValue) - Math.log(yValue)) - (xValue - yValue) / scale;
		}

		public double getUpperLevelCoeffVar() {
			return upperLevelCoeffVar;
		}

		public double getLowerLevelShape() {
			return ((PositiveParameter.InverseGammaPrior)meanBranchLengthPrior).getShape();
		}

		public double getLowerLevelScale() {
			return ((PositiveParameter.InverseGammaPrior)meanBranchLengthPrior).getScale();
		}

		public double getGammaShape(double mean) throws AlgorithmException
		{
			return 1.0 / (upperLevelCoeffVar * upperLevelCoeffVar);
		}

		public double getGammaScale(double mean) throws AlgorithmException
		{
			return upperLevelCoeffVar * upperLevelCoeffVar * mean;
		}
		
		public State sampleBranchLength(double mean) 
		{
			return new PositiveParameter(gamDistrib.sample(
					1.0 / (upperLevelCoeffVar * upperLevelCoeffVar), 
	                       upperLevelCoeffVar * upperLevelCoeffVar * mean), "branch_length");
		}
	}
	
	protected static class MeanBranchLengthFCDProposal extends FCDProposal {
		private static final long serialVersionUID = 0L;
		
		public MeanBranchLengthFCDProposal() {
			super(new MeanBranchLengthFCD(), "Mean branch length proposal");
		}

		@Override
		public Proposal makeCopy() {
			return new MeanBranchLengthFCDProposal();
		}

		@Override
		public void checkCompatibility(State x) throws AlgorithmException {
			if (!(x instanceof HomoTreeState))
				throw new AlgorithmException("MeanBranchLengthProposal can only be used as a (part) proposal for HomoTreeState.");
			if (((HomoTreeState)x).getMeanBranchLength() == null)
				throw new AlgorithmException("MeanBranchLengthFCDProposal must be used with a State which expects a hierarchical branch length prior.");
		}
	}

	protected static class BranchLengthProposal extends Proposal {
		private static final long serialVersionUID = 0L;
		private SweepProposal posParamProp;
		private DoubleUniform unif;
		
		public BranchLengthProposal(SweepProposal p) {
			name = "Branch lengths proposal";
			posParamProp = p;
			PositiveParameter s = new PositiveParameter(1.0, "dummy");
			try {
				p.checkCompatibility(s);
			}
			catch (AlgorithmException anEx) {
				System.out.println("Warning: BranchLengthProposal was not passed a SweepProposal " +
						           "comprising proposals on postive parameters. Trouble ahead ... ");
			}
			unif = new DoubleUniform(Random.getEngine());
		}

		/**
		 * Reset the chain for random number generators of this object, setting
		 * a new seed.
		 */
		public void resetRandomEngineSeed() {
			posParamProp.resetRandomEngineSeed();
			unif = new DoubleUniform(Random.getEngine());
		}

		@Override
		public Proposal makeCopy() {
			return new BranchLengthProposal((SweepProposal)posParamProp.makeCopy());
		}

		@Override
		public State sample(State x) throws ProposalException {
			// branch lengths are updated in situ in the tree by the bespoke proposal carried by the exception.
			throw new BespokeProposalException(((HomoTreeState)x).new BranchLengthMultiProposal(posParamProp, unif));
		}

		@Override
		public double logDensity(State base, State destination) throws AlgorithmException {
			throw new AlgorithmError("LogDensity function called for a proposal (BranchLengthProposal) " +
					                 "which throws a MultiProposal exception. This should not be possible. ");
		}

		@Override
		public double logDensityRatio(State currentState, State proposedState) throws AlgorithmException {
			throw new AlgorithmError("LogDensityRatio function called for a proposal (BranchLengthProposal) " +
                                     "which throws a MultiProposal exception. This should not be possible. ");
		}
		
		@Override
		public void checkCompatibility(State x) throws AlgorithmException {
			if (!(x instanceof HomoTreeState))
				throw new AlgorithmException("MeanBranchLengthProposal can only be used as a (part) proposal for HomoTreeState.");
		}

		@Override
		public String getAcceptanceRate() {
			String str = posParamProp.getAcceptanceRate();
			// The counters are copied from the wrapped sweep, since the acceptance and proposal
			// counts are kept there.
			acceptanceCount = posParamProp.getAcceptanceCount();
			proposalCount = posParamProp.getProposalCount();
			return str;
		}
		
		@Override
		public void resetAcceptanceRate() {
			acceptanceCount = 0;
			proposalCount = 0;
			posParamProp.resetAcceptanceRate();
		}
	}

	/**
	 * A wrapper class (decorator) for a proposal to update the rooted
	 * tree topology in a MCMC state and branch lengths.
	 * 
	 */
	protected static class NNIProposal extends Proposal {
		private static final long serialVersionUID = 0L;
		private Proposal posParamProp;   // a proposal to update the branch length at the NNI edge
		private boolean updateThroughPrior = false;   // as a special case, the branch length is updated through the branchLengthPrior
		private DoubleUniform unif;

		/**
		 * Wrap a proposal on positive parameters in a Proposal object that can
		 * be used with convenient syntax to update a rooted tree topology in a MCMC state and branch lengths.
		 * 
		 * @param p a proposal for the branch length at the NNI edge, or null to update
		 *          that branch length through the branch length prior.
		 */
		public NNIProposal(Proposal p) {
			name = "NNI proposal";
			if (p == null) {
				updateThroughPrior = true;
				// The log-normal proposal is never sampled in prior mode. It is used only for its
				// acceptance counters.
				posParamProp = new PositiveParameter.LogNormalProposal(1.0, "NNI proposal");
			}
			else {
				posParamProp = p;
				// A probe value of 0.0 is used for the compatibility check, unlike the 1.0 used
				// elsewhere.
				PositiveParameter s = new PositiveParameter(0.0, "dummy");
				try {
					p.checkCompatibility(s);
				}
				catch (AlgorithmException anEx) {
					System.out.println("Warning: NNIProposal was not passed a Proposal " +
							           "for positive parameters. Trouble ahead ... ");
				}
			}
			unif = new DoubleUniform(Random.getEngine());
		}

		/**
		 * Reset the chain for random number generators of this object, setting
		 * a new seed.
		 */
		public void resetRandomEngineSeed() {
			posParamProp.resetRandomEngineSeed();
			unif = new DoubleUniform(Random.getEngine());
		}

		/**
		 * Construct a new proposal object of the identical run-time class to
		 * this object. That is, a deep copy is created, sharing no reference
		 * types to the original object.
		 *
		 * @return a newProposal with the same run-time class and equivalent
		 * properties.
		 */
		@Override
		public Proposal makeCopy() {
			// When updating through the prior, passing null keeps the copy in prior mode, and the
			// copy creates its own placeholder proposal.
			return new NNIProposal(updateThroughPrior ? null : posParamProp.makeCopy());
		}

		/**
		 * Hands the NNI move to the sampler as a bespoke proposal.
		 * @param x the current tree state
		 * @return never returns normally
		 */
		@Override
		public State sample(State x) throws ProposalException {
			// the tree is updated in situ by the bespoke proposal carried by the exception.
			throw new BespokeProposalException(((HomoTreeState)x).new NNIMultiProposal(posParamProp, updateThroughPrior, unif));
		}

		@Override
		public double logDensity(State base, State destination) throws AlgorithmException {
			throw new AlgorithmError("LogDensity function called for a proposal (NNIProposal) " +
					                 "which throws a MultiProposal exception. This should not be possible. ");
		}

		@Override
		public double logDensityRatio(State currentState, State proposedState) throws AlgorithmException {
			throw new AlgorithmError("LogDensityRatio function called for a proposal (NNIProposal) " +
                                     "which throws a MultiProposal exception. This should not be possible. ");
		}

		/**
		 * Determine whether this proposal object is compatible to update
		 * the supplied state.  This is an important routine because some
		 * proposal may be incompatible with some states. For example, a
		 * scaling proposal can only be applied to a parameter (or DPP), and maybe
		 * a tree. This method must throw an AlgorithmException whenever
		 * this object is incompatible with the given state, and otherwise should
		 * do nothing.
		 *
		 * @param x the state object
		 * @throws AlgorithmException if this proposal is not compatible
		 * with the state object.
		 */
		@Override
		public void checkCompatibility(State x) throws AlgorithmException {
			if (!(x instanceof HomoTreeState))
				throw new AlgorithmException("NNIProposal can only be used as a (part) proposal for HomoTreeState.");
		}

		/**
		 * Get the acceptance rate
		 * 
		 * @return the acceptance rate
		 */
		@Override
		public String getAcceptanceRate() {
			String str = posParamProp.getAcceptanceRate();
			acceptanceCount = posParamProp.getAcceptanceCount();
			proposalCount = posParamProp.getProposalCount();
			return str;
		}
		
		@Override
		public void resetAcceptanceRate() {
			acceptanceCount = 0;
			proposalCount = 0;
			posParamProp.resetAcceptanceRate();
		}
	}

	/**
	 * A wrapper class (a decorator) for a proposal to update the tree topology
	 * by subtree prune and regraft.
	 * 
	 */
	protected static class SPRProposal extends Proposal {
		private static final long serialVersionUID = 0L;
		private IndependenceSamplerProposal betaProp;   // a proposal to sample the location of the split
		// for the graft edge.
		private DoubleUniform unif;

		/**
		 * Wrap an independence proposal on a unit interval parameter in a Proposal object that can
		 * be used with convenient syntax to update tree topologies (location of split) in a MCMC state.
		 * 
		 * @param p an independence sampling proposal on a unit interval parameter for updating the location of the edge length split. 
		 */
		public SPRProposal(IndependenceSamplerProposal p) {
			name = "SPR proposal";
			betaProp = p;
			UnitIntervalParameter s = new UnitIntervalParameter(0.5, "dummy");
			try {
				p.checkCompatibility(s);
			}
			catch (AlgorithmException anEx) {
				System.out.println("Warning: SPRProposal was not passed an " +
						           "independence sampler proposal for unit interval parameters. " +
						           "Trouble ahead ... ");
			}
			unif = new DoubleUniform(Random.getEngine());
		}

		public void resetRandomEngineSeed() {
			betaProp.resetRandomEngineSeed();
			unif = new DoubleUniform(Random.getEngine());
		}

		/**
		 * Construct a new proposal object of the identical run-time class to
		 * this object. That is, a deep copy is created, sharing no reference
		 * types to the original object.
		 *
		 * @return a newProposal with the same run-time class and equivalent
		 * properties.
		 */
		@Override
		public Proposal makeCopy() {
			return new SPRProposal((IndependenceSamplerProposal)betaProp.makeCopy());
		}

		/**
		 * Hands the SPR move to the sampler as a bespoke proposal.
		 * @param x the current tree state
		 * @return never returns normally
		 */
		@Override
		public State sample(State x) throws ProposalException {
			// the tree is updated in situ by the bespoke proposal carried by the exception.
			throw new BespokeProposalException(((HomoTreeState)x).new SPRMultiProposal(betaProp, unif));
		}

		@Override
		public double logDensity(State base, State destination) throws AlgorithmException {
			throw new AlgorithmError("LogDensity function called for a proposal (SPRProposal) " +
					                 "which throws a MultiProposal exception. This should not be possible. ");
		}

		@Override
		public double logDensityRatio(State currentState, State proposedState) throws AlgorithmException {
			throw new AlgorithmError("LogDensityRatio function called for a proposal (SPRProposal) " +
                                     "which throws a MultiProposal exception. This should not be possible. ");
		}

		/**
		 * Determine whether this proposal object is compatible to update
		 * the supplied state.  This is an important routine because some
		 * proposal may be incompatible with some states. For example, a
		 * scaling proposal can only be applied to a parameter (or DPP), and maybe
		 * a tree. This method must throw an AlgorithmException whenever
		 * this object is incompatible with the given state, and otherwise should
		 * do nothing.
		 *
		 * @param x the state object
		 * @throws AlgorithmException if this proposal is not compatible
		 * with the state object.
		 */
		@Override
		public void checkCompatibility(State x) throws AlgorithmException {
			if (!(x instanceof HomoTreeState))
				throw new AlgorithmException("SPRProposal can only be used as a (part) proposal for HomoTreeState.");
		}

		/**
		 * Get the acceptance rate
		 * 
		 * @return the acceptance rate
		 */
		@Override
		public String getAcceptanceRate() {
			String str = betaProp.getAcceptanceRate();
			acceptanceCount = betaProp.getAcceptanceCount();
			proposalCount = betaProp.getProposalCount();
			return str;
		}

		@Override
		public void resetAcceptanceRate() {
			acceptanceCount = 0;
			proposalCount = 0;
			betaProp.resetAcceptanceRate();
		}
	}

	/**
	 * A {@link SweepProposal} for updating the tree state: the branch lengths, optionally
	 * the mean branch length (through its full conditional distribution), and optionally
	 * the topology through NNI and SPR moves.
	 *
	 */
	public static class OverallTreeStateProposal extends SweepProposal {
		private static final long serialVersionUID = 0L;

		public OverallTreeStateProposal(SweepProposal blp, boolean sampleMeanBL) {
			name = "Overall branch lengths proposal";

			// Component 1: Branch lengths proposal
			BranchLengthProposal theBranchLengthProposal = new BranchLengthProposal(blp);

			subProposals = new ArrayList<Proposal>();
			subProposals.add(theBranchLengthProposal);
			if (sampleMeanBL) {
				MeanBranchLengthFCDProposal theMeanBranchLengthProposal = new MeanBranchLengthFCDProposal();
				subProposals.add(theMeanBranchLengthProposal);
			}

			// Last steps
			int cnt = subProposals.size();
			repeats = new int[cnt];
			for (int i = 0; i < cnt; i++)
				repeats[i] = 1;   // default: each proposal to be sampled once in sequence
			// The index starts at the last sub-proposal, presumably so that the first advance of
			// the sweep wraps round to the first one.
			proposalIndex = cnt - 1;
			repCounter = 0;		
		}

		public OverallTreeStateProposal(SweepProposal blp, boolean sampleMeanBL, boolean usePriorInNNI, Proposal nnip, double betaSPRHyper) {
			// The chained constructor sets repeats for fewer sub-proposals, so they are rebuilt
			// below after the topology moves are added.
			this(blp, sampleMeanBL);
			name = "Overall branch lengths and topology proposal";

			//Component 2: Tree topology proposal
			if (usePriorInNNI || nnip != null) {
				// usePriorInNNI overrides any given proposal, because a null proposal makes
				// NNIProposal draw the edge length from the prior.
				if (usePriorInNNI) nnip = null;
				Proposal theNNIProposal = new NNIProposal(nnip);
				subProposals.add(theNNIProposal);
			}


			if (!Double.isNaN(betaSPRHyper)) {
				//Component 3: location of new split
				Proposal theSPRProposal;
				// With a hyperparameter of 1.0 the symmetric beta is uniform, so the uniform
				// sampler is used instead. A NaN hyperparameter leaves SPR out.
				if (betaSPRHyper == 1.0) {
					theSPRProposal = new SPRProposal(new UnitIntervalParameter.UniformIndependenceSamplerProposal("SPR proposal"));
				}
				else {
					theSPRProposal = new SPRProposal(new UnitIntervalParameter.BetaIndependenceSamplerProposal(betaSPRHyper, 
							                                                                              betaSPRHyper, "SPR proposal"));
				}
				subProposals.add(theSPRProposal);
			}
			// Last steps
			int cnt = subProposals.size();
			repeats = new int[cnt];
			for (int i = 0; i < cnt; i++)
				repeats[i] = 1;   // default: each proposal to be sampled once in sequence
			proposalIndex = cnt - 1;
			repCounter = 0;		
		}


		/**
		 * Private method for constructing a multi-proposal with a specified array
		 * of sub-proposals (prop) and the specified multi-proposal name (propName).
		 * This is used in makeCopy() to (deep) copy a MultiProposal.
		 * 
		 * @param prop array of sub-proposals (which can be Proposal or SweepProposal)
		 * @param propName the proposal name
		 * @throws AlgorithmError if the sweep proposal cannot be constructed
		 */
		private OverallTreeStateProposal(ArrayList<Proposal> prop, String propName)
		throws AlgorithmError {
			super(prop, propName);
		}

		@Override
		public Proposal makeCopy() {
			ArrayList<Proposal> prop = new ArrayList<Proposal>();
			for (int i = 0; i < subProposals.size(); i++)
				prop.add(subProposals.get(i).makeCopy());		
			Proposal proposal;
			try {
				proposal = new OverallTreeStateProposal(prop, name);
			}
			catch (AlgorithmError anErr) {
				System.out.println("Problem in private constructor for OverallTreeStateProposal. This should not be possible.");
				proposal = null;
			}
			return proposal;
		}
	}

	//------------------------------------------------------------
	
	private class BranchLengthMultiProposal implements BespokeProposal {
		
		private SweepProposal prop;
		private DoubleUniform unif;
		
		public BranchLengthMultiProposal(SweepProposal posParamProp, DoubleUniform uDist) {
			prop = posParamProp;
			unif = uDist;
		}
		
		public void update(LikelihoodFunction theLikelihoodFunction, 
                Prior thePrior, 
                State globalState) {
			update(theLikelihoodFunction, thePrior, globalState, 1.0, 1.0);
		}
		
		public void update(LikelihoodFunction theLikelihoodFunction, 
				           Prior thePrior, 
				           State globalState,
				           double priorTemp,
				           double likelihoodTemp) {
			PositiveParameter currentBranchLength = new PositiveParameter(0.0, "branch_length");
			Iterator<Graph.Edge> it = HomoTreeState.this.getTree().getEdgeIterator();
			// A cached log-likelihood of NaN means it is not known, so it is recomputed once
			// before the sweep.
			double currentLogLikelihood = globalState.getLogLikelihood();
			Prior prior;
			try {
				if (Double.isNaN(currentLogLikelihood))
					currentLogLikelihood = theLikelihoodFunction.logLikelihood(globalState);
				int index = ((CompositeState)globalState).getIndexOf(HomoTreeState.this);
				prior = ((CompositeState.CompositeStatePrior)thePrior).getSubPrior(index);
			}
			catch (AlgorithmException anEx) {
				System.out.println("Warning: problem computing log-likelihood in BranchLengthMultiProposal. Unexpected exception");
				prior = null;  // just to appease the Java compiler
			}
			// Each edge is updated in turn by its own Metropolis-Hastings step. The likelihood
			// accepted at one edge becomes the current value for the next edge.
			for (int i = 0; i < HomoTreeState.this.getTree().numEdges(); i++) {
				Graph.Edge e = it.next();
				// The single PositiveParameter is reused for every edge, so it holds the value of
				// the edge currently being updated.
				currentBranchLength.setValue(e.getLength());
				// update the branch lengths using the proposal
				PositiveParameter proposedBranchLength;
				try {
					proposedBranchLength = (PositiveParameter)prop.sample(currentBranchLength);
				} 
				catch (ProposalException anErr) {		
					System.out.println("An error has occurred for a proposal for a branch length " +
							           "parameter. This should not be possible.");
					proposedBranchLength = null; // just to appease the Java compiler
				}
				double bc = currentBranchLength.getValue();
				double bp = proposedBranchLength.getValue();
				double propRatio = 0.0;
				double priorRatio = 0.0;
				double likeRatio = 0.0, likeRatioc = currentLogLikelihood, likeRatiop = 0.0;
				// Evaluate the log hastings ratio for the proposal
				try {
					propRatio = prop.logDensityRatio(currentBranchLength, proposedBranchLength);
					// Evaluate the log prior ratio for ... the branch lengths
					priorRatio = ((BranchLengthPrior)prior).branchLengthLogDensity(proposedBranchLength, 
							                                                          currentBranchLength, 
							                                                          getMeanBranchLengthValue());
					// The proposed length is set only to evaluate the likelihood and is then
					// restored at once. The tree keeps the new length only if the step is accepted
					// below.
					e.setLength(bp);
					likeRatiop = theLikelihoodFunction.logLikelihood(globalState);
					e.setLength(bc);
					likeRatio = likeRatiop - likeRatioc;
				}
				catch (AlgorithmException anErr) {
					System.out.println("Error updating branch lengths in BranchLengthMultiProposal. Unexpected exception.");
				}
				double a = priorTemp * priorRatio + propRatio + 
				likelihoodTemp * likeRatio;
				// Comparing log(U) with a is the Metropolis-Hastings acceptance test. An a of 0 or
				// more always accepts.
				if (Math.log(unif.nextDouble()) < a) {
					e.setLength(bp);
					prop.incrementAcceptanceCount();
					// likeRatiop is the likelihood with the new length, so after acceptance it
					// becomes the current log-likelihood for the next edge.
					currentLogLikelihood = likeRatiop;
				}
				prop.incrementProposalCount();
			}
			// The cached log-likelihood is left consistent with the final branch lengths.
			globalState.setLogLikelihood(currentLogLikelihood);
		}
	}
	
	//------------------------------------------------------------------------------------------------
	
	protected class NNIMultiProposal implements BespokeProposal {
		
		protected Proposal prop;
		protected boolean updateThroughPrior;
		protected DoubleUniform unif;
		
		protected NNIMultiProposal(Proposal posParamProp, boolean updateThroughPrior, DoubleUniform uDist) {
			prop = posParamProp;
			this.updateThroughPrior = updateThroughPrior;
			unif = uDist;
		}
		
		public void update(LikelihoodFunction theLikelihoodFunction, 
                Prior thePrior, 
                State globalState) {
			update(theLikelihoodFunction, thePrior, globalState, 1.0, 1.0);
		}

		protected boolean randomlySampleBoolean() {    
			return unif.nextIntFromTo(0, 1) == 1;
		}

		// NNI move at a random internal edge, with a new length proposed for that edge
		public void update(LikelihoodFunction theLikelihoodFunction, 
				           Prior thePrior, 
				           State globalState,
				           double priorTemp,
				           double likelihoodTemp) {
			PositiveParameter currentBranchLength = new PositiveParameter(0.0, "branch_length");
			double currentLogLikelihood = globalState.getLogLikelihood();
			Prior prior;
			try {
				if (Double.isNaN(currentLogLikelihood))
					currentLogLikelihood = theLikelihoodFunction.logLikelihood(globalState);
				int index = ((CompositeState)globalState).getIndexOf(HomoTreeState.this);
				prior = ((CompositeState.CompositeStatePrior)thePrior).getSubPrior(index);
			}
			catch (AlgorithmException anEx) {
				System.out.println("Warning: problem computing log-likelihood in NNIMultiProposal or locating prior. Unexpected exception: "
						           + anEx.getMessage());
				prior = null;  // just to appease the Java compiler
			}
			// sample an edge at random from the set of internal edges
			Graph.Edge edgesFromTo[][] = new Graph.Edge[1][2];
			HashSet myedges = HomoTreeState.this.getTree().getInternalEdges();
			// The NNI edge is drawn uniformly from the internal edges only. A tree with no
			// internal edges gives an empty set here.
			edgesFromTo[0][0] = (Graph.Edge)CategoricalDistribution.sampleFromSetWithReplacement(myedges, unif);
			// generate a random boolean
			boolean choice = randomlySampleBoolean();
			// propose a new length for the focused edge, either drawn from the conditional prior
			// or from the branch length proposal
			currentBranchLength.setValue(edgesFromTo[0][0].getLength());
			PositiveParameter proposedBranchLength; 
			try {
				// When updating through the prior, the new length is drawn from the conditional
				// branch length prior. The proposal ratio then becomes the prior ratio in reverse,
				// so the two prior terms cancel in a.
				if (this.updateThroughPrior)
					proposedBranchLength = (PositiveParameter)((BranchLengthPrior)prior).sampleBranchLength(
							                                                          getMeanBranchLengthValue());
				else
					proposedBranchLength = (PositiveParameter)prop.sample(currentBranchLength);
			}
			catch (ProposalException anErr) {
				System.out.println("An error has occurred for a proposal for a branch length " +
						           "parameter during NNI. This should not be possible.");
				proposedBranchLength = null; // just to appease the Java compiler
			}
			Graph.Vertex[][] v;
			// perform the NNI at that edge and at that topology
			try {
				v = HomoTreeState.this.getTree().getVerticesAdjacentToEdge(edgesFromTo[0][0]);
				edgesFromTo[0][1] = HomoTreeState.this.getTree().performNNI(edgesFromTo[0][0], v, 
						                                               proposedBranchLength.getValue(), choice);
			}
			catch (AlgorithmException anEx) {
				System.out.println("An error has occurred whilst proposing a move during NNI proposal: "
						           + anEx.getMessage());
				edgesFromTo = null;
				v = null;// just to appease the Java compiler
			}
			double propRatio = 0.0;
			double priorRatio = 0.0;
			double likeRatio = 0.0, likeRatioc = currentLogLikelihood, likeRatiop = 0.0;
			try {
				// The arguments are swapped relative to priorRatio below, giving
				// q(current)/q(proposed) for a draw from the prior.
				if (this.updateThroughPrior)
					propRatio = ((BranchLengthPrior)prior).branchLengthLogDensity(currentBranchLength, 
		    					    											 proposedBranchLength, 
		    					    								                     getMeanBranchLengthValue());
				else propRatio = prop.logDensityRatio(currentBranchLength, proposedBranchLength);
				// Evaluate the log prior ratio for ... the branch lengths
				priorRatio = ((BranchLengthPrior)prior).branchLengthLogDensity(proposedBranchLength, 
		    					                                               currentBranchLength, 
		    					                                               getMeanBranchLengthValue());
				// performNNI has already changed the tree in place, so this likelihood is that of
				// the proposed tree.
				likeRatiop = theLikelihoodFunction.logLikelihood(globalState);
				likeRatio = likeRatiop - likeRatioc;
			}
			catch (AlgorithmException anErr) {
				System.out.println("Error performing NNI move during NNIMultiProposal. Unexpected exception: "
						           + anErr.getMessage());
			}
			double a = priorTemp * priorRatio + propRatio + 
			likelihoodTemp * likeRatio;
			// On acceptance the tree is left as modified. On rejection it is restored in place,
			// and the stored log-likelihood keeps its old value.
			if (Math.log(unif.nextDouble()) < a) {
				currentLogLikelihood = likeRatiop;
				// When updating through the prior, prop is a placeholder log-normal proposal that
				// is never sampled. It is used only to count acceptances and proposals.
				prop.incrementAcceptanceCount();
			}
			else { 
				try {
					HomoTreeState.this.getTree().reverseNNI(edgesFromTo[0][0], edgesFromTo[0][1], v, choice);
				}
				catch (AlgorithmException anEx) {
					System.out.println("An error has occurred whilst reversing a NNI move during NNI proposal: "
							           + anEx.getMessage());
				}
			}
			prop.incrementProposalCount();
			globalState.setLogLikelihood(currentLogLikelihood);
		}
	}

	//------------------------------------------------------------------------------------------------
	
	protected class SPRMultiProposal implements BespokeProposal {
		
		protected IndependenceSamplerProposal prop;
		protected DoubleUniform unif;
		
		protected SPRMultiProposal(IndependenceSamplerProposal symmBetaProp, DoubleUniform uDist) {
			prop = symmBetaProp;
			unif = uDist;
		}
		
		public void update(LikelihoodFunction theLikelihoodFunction, 
                Prior thePrior, 
                State globalState) {
			update(theLikelihoodFunction, thePrior, globalState, 1.0, 1.0);
		}
		
		public void update(LikelihoodFunction theLikelihoodFunction, 
				           Prior thePrior, 
				           State globalState,
				           double priorTemp,
				           double likelihoodTemp) {
			double currentLogLikelihood = globalState.getLogLikelihood();
			Prior prior;
			try {
				if (Double.isNaN(currentLogLikelihood))
					currentLogLikelihood = theLikelihoodFunction.logLikelihood(globalState);
				int index = ((CompositeState)globalState).getIndexOf(HomoTreeState.this);
				prior = ((CompositeState.CompositeStatePrior)thePrior).getSubPrior(index);
			}
			catch (AlgorithmException anEx) {
				System.out.println("Warning: problem computing log-likelihood in SPRMultiProposal or locating prior. Unexpected exception: "
						           + anEx.getMessage());
				prior = null;  // just to appease the Java compiler
			}
			// sample a prune edge from the set of all edges, until one is found with a possible graft edge
			HashSet alledges = HomoTreeState.this.getTree().getEdges();
			Graph.Edge pruneEdge; 
			HashSet myedges;
			// Prune edges are drawn until one leaves at least one edge that is neither a neighbour
			// of it nor itself. With 3 or fewer taxa no such edge exists and the loop never ends,
			// which is why the warning is printed.
			do {
				pruneEdge = (Graph.Edge)CategoricalDistribution.sampleFromSetWithoutReplacement(alledges, 
						                                                           unif);
				// This check sits inside the loop, so the warning repeats on each attempt while
				// the tree is too small.
				if (getTree().numTaxa() <= 3)
					System.out.println("Warning: entering non-terminating loop. SPR requires at least 4 taxa.");
				myedges = HomoTreeState.this.getTree().getEdgeSetComplement(pruneEdge.getNeighbouringEdges());
				// The prune edge itself is excluded from the graft candidates.
				myedges.remove(pruneEdge);
			} while (myedges.isEmpty());
			Graph.Edge graftEdge = (Graph.Edge)CategoricalDistribution.sampleFromSetWithReplacement(myedges, 
					                                                                  unif);
			UnitIntervalParameter u;
			PositiveParameter currentGLength, proposedM1Length, proposedM2Length;
			Graph.Edge edgesFromTo[][];
			try {
				// sample the proportion of the length at the graft edge to be assigned to m1, and do the move
				u = (UnitIntervalParameter)prop.sample();
				currentGLength = new PositiveParameter(graftEdge.getLength(), "branch_length");
				proposedM1Length = new PositiveParameter(u.getValue() * graftEdge.getLength(), "branch_length");
				proposedM2Length = new PositiveParameter((1.0 - u.getValue()) * graftEdge.getLength(), "branch_length");
				// The fixed 1.0 and the prune edge's own length are passed as they stand. The
				// returned edgesFromTo must hold the m1, m2 and graft entries read below.
				edgesFromTo = HomoTreeState.this.getTree().performSPR(pruneEdge, graftEdge, 1.0, 
						                                              proposedM1Length.getValue(), 
						                                              proposedM2Length.getValue(),
						                                              pruneEdge.getLength());
			}
			catch (AlgorithmException anEx) {
				System.out.println("An error has occurred whilst proposing a move during SPR proposal: "
						           + anEx.getMessage());
				u = null; currentGLength = null; proposedM1Length = null; proposedM2Length = null; // just to appease the Java compiler
				edgesFromTo = null;
			}
			PositiveParameter currentM1Length = new PositiveParameter(edgesFromTo[0][0].getLength(), "branch_length");
			PositiveParameter currentM2Length = new PositiveParameter(edgesFromTo[1][0].getLength(), "branch_length");
			// The graft edge after the move takes the combined length of the two pieces it is
			// rejoined from, so the split is reversible: m1 + m2 before the move equals the new g,
			// and u times g plus (1 - u) times g equals the old g.
			PositiveParameter proposedGLength = new PositiveParameter(currentM1Length.getValue() + currentM2Length.getValue(), "branch_length");
			// The length is written into the tree before the likelihood is evaluated, so the
			// proposed tree carries the merged length. If the move is rejected, reverseSPR is
			// expected to restore the old lengths from edgesFromTo.
			edgesFromTo[2][1].setLength(proposedGLength.getValue());
			// evaluate the log hastings ratio (the jacobian is currentGLength/proposedGLength, the length of the 
			// graft branch before and after the move respectively)
			double propRatio = 0.0;
			double priorRatio = 0.0;
			double likeRatio = 0.0, likeRatioc = currentLogLikelihood, likeRatiop = 0.0;
			double jacobian = 0.0;
			try {
				// The reverse move's split proportion is m1 / (m1 + m2). For example, m1 = 0.3 and
				// m2 = 0.1 give urev = 0.75. It is compared with the forward draw u so that the
				// independence sampler's density ratio enters the acceptance ratio.
				UnitIntervalParameter urev = new UnitIntervalParameter(currentM1Length.getValue() / 
						(currentM1Length.getValue() + currentM2Length.getValue()), "Auxiliary_variable");
				propRatio = prop.logDensityRatio(urev, u);
				// The log of the ratio g_old / g_new, as it is added to a log acceptance ratio.
				jacobian = Math.log(currentGLength.getValue() / proposedGLength.getValue());
				// Evaluate the log prior ratio for ... the branch lengths
				priorRatio = ((BranchLengthPrior)prior).branchLengthLogDensity(proposedM1Length, 
						                                                       currentM1Length, 
						                                                       getMeanBranchLengthValue())
				+
				((BranchLengthPrior)prior).branchLengthLogDensity(proposedM2Length, 
						                                          currentM2Length, 
						                                          getMeanBranchLengthValue())
				+
				((BranchLengthPrior)prior).branchLengthLogDensity(proposedGLength, 
						                                          currentGLength, 
						                                          getMeanBranchLengthValue());
				likeRatiop = theLikelihoodFunction.logLikelihood(globalState);
				likeRatio = likeRatiop - likeRatioc;
			}
			catch (AlgorithmException anErr) {
				System.out.println("Error performing SPR move during SPRMultiProposal. Unexpected exception: "
						           + anErr.getMessage());
			}
			// This is the log acceptance ratio. Prior and likelihood terms are scaled by their
			// temperatures, while the proposal and jacobian terms are not.
			double a = priorTemp * priorRatio + propRatio + 
			likelihoodTemp * likeRatio + jacobian;
			if (Math.log(unif.nextDouble()) < a) {
				currentLogLikelihood = likeRatiop;
				prop.incrementAcceptanceCount();
			}
			else { 
				try {
					HomoTreeState.this.getTree().reverseSPR(edgesFromTo);
				}
				catch (AlgorithmException anEx) {
					System.out.println("An error has occurred whilst reversing an SPR move during SPRMultiProposal: "
							           + anEx.getMessage());
				}
			}
			prop.incrementProposalCount();
			globalState.setLogLikelihood(currentLogLikelihood);
		}
	}

	//------------------------------------------------------------------------------------------------
	/*
	       f(tij) = (alpha / mu) * (tij / mu)^(alpha - 1) * 
	                exp(-alpha * (tij / mu)), so
	mu ~ INVERSE-GAMMA(mu | a, b) 
	
	*/
	private static class MeanBranchLengthFCD 
	implements FullConditionalDistribution {

		private static final long serialVersionUID = 0L;
		private InverseGammaDistribution sampler;

		public MeanBranchLengthFCD() {
			// construct a sampler once, rather than constructing a sampler at each call.
			// NB: we will set distribution parameters later, rather than create a new sampler.
			this.sampler = new InverseGammaDistribution(1.0 /* alpha */, 
					                                    1.0 /* beta */);  
		}

		/**
		 * Reset the chain for random number generators of this object, setting
		 * a new seed.
		 */
		public void resetRandomEngineSeed() {
			sampler.resetRandomEngineSeed();
		}

		@Override
		public FullConditionalDistribution makeCopy() {
			return new MeanBranchLengthFCD();
		}

		public State sample(State globalState, Prior globalPrior) 
		throws AlgorithmException {
			return sample(globalState, globalPrior, 1.0, 1.0);
		}

		public State sample(State globalState, Prior globalPrior, 
				double priorTemperature, 
				double likelihoodTemperature) 
		throws AlgorithmException {
			CompositeState xx = (CompositeState)globalState;
			// The tree substate is found by its class, so the composite state should hold a single
			// HomoTreeState.
			HomoTreeState treeState = (HomoTreeState)xx.getSubState(HomoTreeState.class);
			// The sub-prior must be a HomoTreeStateCorrelatedBLPrior. Otherwise the cast fails.
			HomoTreeStateCorrelatedBLPrior prior = (HomoTreeStateCorrelatedBLPrior)((CompositeState.CompositeStatePrior)globalPrior).getSubPrior(xx.getIndexOf(treeState));
			double upperLevelCoeffVar = prior.getUpperLevelCoeffVar();
			double shape = prior.getLowerLevelShape();
			double scale = prior.getLowerLevelScale();
			double sumBranchLengths = treeState.getTree().getTotalEdgeLength();
			int n = treeState.getTree().numEdges();
			// This is the inverse gamma shape of the full conditional for mu: the prior shape plus
			// n times alpha, where alpha = 1/cv^2, tempered by priorTemperature. For example,
			// shape 2, n 5 and cv 1 give a = 2 + 5 + 1 - 1 = 7 at temperature 1.
			double a = priorTemperature * (shape + n / (upperLevelCoeffVar * upperLevelCoeffVar) + 1.0) - 1.0; 
			// The scale is the prior scale plus the sum of branch lengths times alpha. For
			// example, scale 1, total length 3 and cv 0.5 give 1 + 3 / 0.25 = 13.
			double b = priorTemperature * (scale + sumBranchLengths / (upperLevelCoeffVar * upperLevelCoeffVar));
			// A new parameter object replaces the old one instead of updating its value, so
			// references obtained earlier from getMeanBranchLength() do not see the sample.
			treeState.meanBranchLength = new PositiveParameter(sampler.sample(a /* alpha */, 
					                                                          b /* beta */), "mean_branch_length"); 
			return globalState;
		}
	}

	//---------------------------------------------------------------------------
}
