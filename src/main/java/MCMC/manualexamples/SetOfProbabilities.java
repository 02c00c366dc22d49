package MCMC.manualexamples;

import MCMC.BespokeProposal;
import MCMC.BespokeProposalException;
import MCMC.FullConditionalDistribution;
import MCMC.LikelihoodFunction;
import MCMC.OutputStringProcessing;
import MCMC.Prior;
import MCMC.Proposal;
import MCMC.ProposalException;
import MCMC.State;
import MCMC.SweepProposal;
import MCMC.UnitIntervalParameter;

import cern.jet.random.tdouble.DoubleUniform;

import simulation.BetaDistribution;
import simulation.Random;

import treebase.AlgorithmError;
import treebase.AlgorithmException;

/**
 * A class used to illustrate the manual coding of state/prior/likelihood function/proposal
 * sets. This class represents a set of probabilities, theta[0], ...,theta[n-1].
 */

public class SetOfProbabilities extends MCMC.State{
	/**
	 * Serial version UID for serialization. 
	 */
	private static final long serialVersionUID = 0L;

	protected double[] theta;
	
	/**
	 * Constructs a new set of probabilities, theta[0],...,theta[n-1] of the required length, with values
	 * set at 0.5.
	 * 
	 * @param numThetas the number of parameters needed in the set. 
	 */
	public SetOfProbabilities(int numThetas){
		name = "thetas";
		theta = new double[numThetas];
		for(int i = 0; i < numThetas; i++){
			theta[i] = 0.5;
		}
	}

	/**
	 * Constructs a SetOfProbabilities instance with values
	 * equal to those in the argument. 
	 * 
	 *  @param t a double[], the theta values.
	 */
	public SetOfProbabilities(double[] t){
		name = "thetas";
		theta = new double[t.length];
		System.arraycopy(t, 0, theta, 0, theta.length);
	}
	
	/**
	 * Returns the required theta.
	 * 
	 * @param i ranges from 0 to theta.length - 1
	 * @return a UnitIntervalParameter object of the requested theta.
	 */
	 public UnitIntervalParameter getTheta(int i){
		 // The label is 1-based while the index is 0-based, so getTheta(0) is labelled theta[1],
		 // matching getName.
		 return new UnitIntervalParameter(theta[i], "theta[" + (i + 1) + "]");
	 }

	 /**
	  * Returns the value of the required theta.
	  * 
	  * @param i ranges from 0 to theta.length - 1
	  * @return the value of the requested theta.
	  */
	 public double getThetaValue(int i){
		 return theta[i];
	 }

	 
	
	@Override
	public String getName() {
		String str = new String();	
		for(int i = 0; i < theta.length; i ++){
			str = str + "theta[" + (i + 1) + "] ";
		}
		return str.trim();
	}

	@Override
	public String getValueString() {
		String str = new String();
		for(int i = 0; i < theta.length; i++){
			// Seven decimal places are written, so round-tripping through setFromString can lose
			// precision.
			str = str + String.format("%7.7f ", theta[i]);
		}
		return str.trim();
	}

	@Override
	public void setFromString(String str) throws AlgorithmException,
			OutputStringProcessing.InsufficientInformationException {
		String[] strArr = str.split(" ");
		// Values are separated by single spaces, matching getValueString. Repeated spaces produce
		// empty tokens and fail the length check or the parse.
		if(strArr.length != getLengthStringRepr()){
			throw new AlgorithmException("String does not represent a vector of the correct length.");
		}
		double[] val = new double[strArr.length];
		try{
			for(int i = 0; i < strArr.length; i++){
				val[i] = Double.parseDouble(strArr[i]);
				// Bounds are inclusive, so 0 and 1 are accepted. Nothing is copied into theta
				// unless every value parses and lies in range.
				if(val[i] < 0.0 || val[i] > 1.0){
					throw new AlgorithmException("String does not represent a vector of probabilities.");
				}
			}
		}catch(NumberFormatException anEx){
			throw new AlgorithmException("Warning: string does not contain parsable double.");
		}
		//arrives here and assume all ok. 
		System.arraycopy(val, 0, theta, 0, theta.length);
	}

	@Override
	public int getLengthStringRepr() {
		return theta.length;
	}

	@Override
	public void updateRunningMean(State runningMean, int runningCount)
			throws AlgorithmException {
		SetOfProbabilities x = (SetOfProbabilities)runningMean;
		if(x.theta.length != theta.length){
			throw new AlgorithmException("Running mean not compatible with current vector of probabilities.");
		}
		for(int i = 0; i < theta.length; i++){
			// This is an incremental mean: the new mean equals (old * count + value) / (count +
			// 1). For example, mean 0.4 over 3 samples plus a new value 0.8 gives 0.5.
			x.theta[i] = (x.theta[i] * runningCount + theta[i])/(runningCount+1);
		}
		return;
	}

	
//PRIOR CLASS
	/**
	 * A prior for the SetOfProbabilities class. The prior gives a prior over
	 * the entire set at once.
	 */
	public static class SetOfProbabilitiesPrior implements Prior{
		/**
		 * Serial version UID for serialization. 
		 */
		private static final long serialVersionUID = 0L;

		private UnitIntervalParameter.BetaPrior betaPrior;
		private int numThetas;
		
		
		/**
		 * Constructor. Gives a Beta(shape1, shape2) prior to each probability in the set. 
		 * 
		 * @param shape1 the first shape parameter of the beta distribution.
		 * @param shape2 the second shape parameter of the beta distribution.
		 * @param n the number of probabilities in the set.
		 */
		public SetOfProbabilitiesPrior(double shape1, double shape2, int n){
			betaPrior = new UnitIntervalParameter.BetaPrior(shape1, shape2);
			numThetas = n;
		}
		
		
		@Override
		public void checkCompatibility(State x) throws AlgorithmException {
			// An exact class match is required, so subclasses are rejected here, unlike the
			// likelihood's instanceof check.
			if(x.getClass() != SetOfProbabilities.class){
				throw new AlgorithmException("SetOfProbabilitiesPrior can only be used as a prior for SetOfProbabilities.");
			}
			if(((SetOfProbabilities)x).theta.length != numThetas){
				throw new AlgorithmException("SetOfProbabilitiesPrior is set with the wrong dimension.");
			}
			return;
		}

		@Override
		public State sample() {
			double[] t = new double[numThetas];
			for(int i = 0; i < numThetas; i++){
				t[i] = ((UnitIntervalParameter)(betaPrior.sample())).getValue();
			}
			return new SetOfProbabilities(t);
		}

		@Override
		public double logDensity(State x) throws AlgorithmException {
			SetOfProbabilities xx = (SetOfProbabilities)x;
			double l = 0.0;
			for(int i = 0; i < numThetas; i++){
				l += betaPrior.logDensity(xx.getTheta(i));
			}
			return l;
		}

		@Override
		public double logDensityRatio(State x, State y) throws AlgorithmException {
			
			SetOfProbabilities xx = (SetOfProbabilities)x;
			SetOfProbabilities yy = (SetOfProbabilities)y;
			double l = 0.0;
			for(int i = 0; i < numThetas; i++){
				// The prior is a product of independent Betas, so the log ratio is the sum of the
				// per-theta log ratios.
				l += betaPrior.logDensityRatio(xx.getTheta(i), yy.getTheta(i));
			}
			
			return l;
		}

		//Returns the logDensity ratio between two thetas.
		private double logDensityRatioSingleTheta(UnitIntervalParameter thetax, UnitIntervalParameter thetay) throws AlgorithmException{
			   return betaPrior.logDensityRatio(thetax, thetay);
		}
		
		
		@Override
		public Prior makeCopy() {
			return new SetOfProbabilitiesPrior(betaPrior.getShape1(), betaPrior.getShape2(), numThetas);
		}

		@Override
		public void resetRandomEngineSeed() {
			betaPrior.resetRandomEngineSeed();
		}
		
		
	}
	
	
	
	
	
// PROPOSAL CLASS 
	public static class SetOfProbabilitiesProposal extends Proposal{
		/**
		 * Serial version UID for serialization. 
		 */
		private static final long serialVersionUID = 0L;

		/*
		  A proposal for the SetOfProbabilities class. 
		  This proposal updates each probability in the set in turn,
		  using a sweep of UnitIntervalParameter proposals, by means
		  of a bespoke proposal. 
		  */
		
		
		private SweepProposal sweepProp;
		private DoubleUniform unif;
		
		public SetOfProbabilitiesProposal(SweepProposal theProps){
			sweepProp = theProps;
		    // A uniform generator is shared with every bespoke proposal created by sample. After
		    // resetRandomEngineSeed the proposals created later use the new engine.
		    unif = new DoubleUniform(simulation.Random.getEngine());
		}
		
		@Override
		public void checkCompatibility(State x) throws AlgorithmException {
			if(x.getClass() != SetOfProbabilities.class){
				throw new AlgorithmException("SetOfProbabilitiesProposal can only be used as a proposal for SetOfProbabilities.");
			}
			// The sweep must have exactly one sub-proposal per theta, because the bespoke update
			// samples from it once for every index.
			if(((SetOfProbabilities)x).theta.length != sweepProp.getNumSubProposals()){
				throw new AlgorithmException("SetOfProbabilitiesProposal does not have a SweepProposal of the correct dimension.");
			}
			//check subproposals of sweepProp;
			try{
				// A UnitIntervalParameter probe value is used to confirm that every sub-proposal
				// accepts unit-interval parameters. Any failure is reported as the wrong proposal
				// type.
				UnitIntervalParameter s = new UnitIntervalParameter(0.5, "dummy");
				sweepProp.checkCompatibility(s);
			}catch(AlgorithmException anErr){
				throw new AlgorithmException("SetOfProbabilitiesProposal can only be initialised with a sweep of UnitIntervalParameter proposals.");
			}
			
			return;
		}

		@Override
		/**
		 * Since a SetOfProbabilities element in the state is updated together
		 * (although the components are updated one at a time), this class
		 * uses a bespoke proposal. 
		 */
		public State sample(State x) throws ProposalException {
			// Sampling is handed to the sampler by throwing, not returning. The exception carries
			// an inner bespoke proposal bound to x, so the update changes x's thetas in place.
			throw new BespokeProposalException(
				((SetOfProbabilities)x).new SetOfProbabilitiesBespokeProposal(sweepProp, unif));
			//the bespoke proposal cannot return the logDensity ratio!
			
		}

		@Override
		public double logDensity(State base, State destination)
				throws AlgorithmException {
			throw new AlgorithmError("LogDensity function called for a proposal (SetOfProbabilitiesProposal) which throws a BespokeProposal exception. This should not be possible. ");
		}

		@Override
		public double logDensityRatio(State currentState, State proposedState)
				throws AlgorithmException {
			throw new AlgorithmError("LogDensityRatio function called for a proposal  (SetOfProbabilitiesProposal) which throws a BespokeProposal exception. This should not be possible. ");
		}

		@Override
		public String getAcceptanceRate() {
			String str = sweepProp.getAcceptanceRate();
			// The aggregate counts are copied from the sweep so that this proposal reports the
			// same totals as its sub-proposals.
			acceptanceCount = sweepProp.getAcceptanceCount();
			proposalCount = sweepProp.getProposalCount();
			return str;
		}

		@Override
		public Proposal makeCopy() {
			return new SetOfProbabilitiesProposal((SweepProposal)sweepProp.makeCopy());
		}

		@Override
		public void resetAcceptanceRate() {
			acceptanceCount = 0;
			proposalCount = 0;
			sweepProp.resetAcceptanceRate();
			
		}
		
		
		public void resetRandomEngineSeed(){
			sweepProp.resetRandomEngineSeed();
			unif = new DoubleUniform(simulation.Random.getEngine());
		}
		
	} //end of proposal class

	//private class bespoke proposal
	private class SetOfProbabilitiesBespokeProposal implements BespokeProposal{

		private SweepProposal sweepProp;
		private DoubleUniform unif;
		
		public SetOfProbabilitiesBespokeProposal(SweepProposal prop, DoubleUniform u){
			sweepProp = prop;
			unif = u;
		}
		
		@Override
		public void update(LikelihoodFunction globalLikelihoodFunction,
				Prior globalPrior, State globalState) {
		   this.update(globalLikelihoodFunction, globalPrior, globalState, 1.0, 1.0);
			
		}

		@Override
		public void update(LikelihoodFunction globalLikelihoodFunction,
				Prior globalPrior, State globalState, double priorTemp,
				double likelihoodTemp) {
			UnitIntervalParameter currentTheta, proposedTheta;
			double overallLogLikelihood = 0.0;
		    // The loop works directly on the enclosing SetOfProbabilities' theta array, which is
		    // the instance whose sample() built this object. That instance is expected to be
		    // globalState.
		    for(int i = 0; i < theta.length; i++){
		    	currentTheta = new UnitIntervalParameter(getThetaValue(i), "theta[" + (i+1) + "]");
		    	try{
		    		proposedTheta = (UnitIntervalParameter) sweepProp.sample(currentTheta);
		    	}
		    	catch(ProposalException anErr){
		    		System.out.println("An error has occurred during a proposal for the theta_j." +
		    							" This should not be possible.");
		    		proposedTheta = null;
		    	}
		    	
		    	
		    	double propRatio = 0.0;
		    	double priorRatio = 0.0;
		    	double likeRatio = 0.0;
		    	double likeRatioc = 0.0;
		    	double likeRatiop = 0.0;
		    	double a;
		    	
		    	try{
		    		// Each theta[i] uses the same sweep proposal with a one-dimensional
		    		// UnitIntervalParameter. The other thetas keep their present values while
		    		// theta[i] is tried, so updates within one sweep see earlier acceptances.
		    		propRatio = sweepProp.logDensityRatio(currentTheta, proposedTheta);	
			    	priorRatio = ((SetOfProbabilities.SetOfProbabilitiesPrior)globalPrior).
			    						logDensityRatioSingleTheta(proposedTheta, currentTheta);
		    	    likeRatiop = ((SetOfProbabilities.SetOfProbabilitiesLikelihood)globalLikelihoodFunction).
	    				logLikelihoodSingleTheta(i, proposedTheta);
		    		 likeRatioc = ((SetOfProbabilities.SetOfProbabilitiesLikelihood)globalLikelihoodFunction).
															logLikelihoodSingleTheta(i, currentTheta);
		    		 likeRatio = likeRatiop - likeRatioc;

		    	}catch(AlgorithmException anErr){
		    		System.out.println("Error updating the theta_j in SetOfProbabilitiesBespokeProposal." +
		    							" Unexpected exception.");
		    	}
		    	
				//tempered Metropolis-Hastings log acceptance ratio for theta[i].
		    	a = priorTemp * priorRatio + propRatio + likelihoodTemp * likeRatio;
		    	// Accept when log(U) < a with U uniform on [0,1), which accepts with probability
		    	// min(1, exp(a)). If a >= 0 the move is always taken, since log(U) < 0; log(0)
		    	// gives negative infinity, which is also below any finite a.
		    	if(Math.log(unif.nextDouble()) < a){
		    		theta[i] = proposedTheta.getValue();
		    		// After acceptance the proposed value's log likelihood becomes the current
		    		// one, so the total built up below matches the values actually kept in theta.
		    		likeRatioc = likeRatiop;
		    		sweepProp.incrementAcceptanceCount();
		    	}
		    	//increment proposal 
		    	sweepProp.incrementProposalCount();
		    	// The sum covers only the per-theta terms, each taken after that theta's accept or
		    	// reject step. It is written over the global state's log likelihood, so the
		    	// likelihood must be exactly this sum of independent binomial terms.
		    	overallLogLikelihood += likeRatioc;
		    }
			
			//store the overall log likelihood in the global state. 
			globalState.setLogLikelihood(overallLogLikelihood);
			return ;
		}

				
	}
	
	
	
//LIKELIHOOD CLASS
	public static class SetOfProbabilitiesLikelihood implements LikelihoodFunction{
		/**
		 * Serial version UID for serialization. 
		 */
		private static final long serialVersionUID = 0L;
		
		
		private int[] y;
		private int[] n;
		
		public SetOfProbabilitiesLikelihood(int[] counts, int[] totals){
			y = new int[counts.length];
			n = new int[totals.length];
			System.arraycopy(counts, 0, y, 0, counts.length);
			System.arraycopy(totals, 0, n, 0, totals.length);
		}
		
		@Override
		public double logLikelihood(State x) throws AlgorithmException {
	    	SetOfProbabilities xx = (SetOfProbabilities)x;
			double[] theta = new double[y.length];
			for(int i = 0; i < y.length; i++){
				theta[i] = xx.getTheta(i).getValue();
			}
			
			
			double s = 0.0;
			for(int i = 0; i < y.length; i++){
				// The sum runs over y.length, so the state must have at least that many thetas;
				// checkCompatibility requires the lengths to be equal. The result is also stored
				// on the state as a side effect.
				s += y[i] * Math.log(theta[i]) + (n[i] - y[i]) * Math.log(1.0 - theta[i]);
			}
			
			x.setLogLikelihood(s);
			return s;
		}

		@Override
		public double logLikelihoodRatio(State x, State y)
				throws AlgorithmException {
			// This is a ratio of x to y and recomputes both, so each state's stored log likelihood
			// is refreshed as well.
			return logLikelihood(x) - logLikelihood(y);
		}

		@Override
		public void checkCompatibility(State x) throws AlgorithmException {
			if(!(x instanceof SetOfProbabilities)){
				throw new AlgorithmException("Likelihood not compatible with given state.");
			}
			if(((SetOfProbabilities)x).theta.length != y.length){
				throw new AlgorithmException("Counts in SetOfProbabilitiesLikelihood have the wrong dimension.");
			}
			if(((SetOfProbabilities)x).theta.length != n.length){
				throw new AlgorithmException("Totals in SetOfProbabilitiesLikelihood have the wrong dimension.");
			}
			return;
		}
		//This used within bespoke proposal. 
		//ALERT!!!!
		//This is a function of the SetOfProbabilitiesLikelihood class. It does not use the values of the 
		//state object to work out the log likelihood and so IS DANGEROUS. use with care!
		public double logLikelihoodSingleTheta(int i, UnitIntervalParameter x){
			// This is the binomial log likelihood without the constant choose(n, y) term, which
			// cancels in ratios. A value of exactly 0 or 1 gives infinite terms unless the
			// matching count is zero, where 0*log(0) is NaN in Java.
			return y[i] * Math.log(x.getValue()) + (n[i] - y[i]) * Math.log(1.0 - x.getValue());
		}
		
	}
	
	
//FULL CONDITIONAL DISTRIBUTION CLASS FOR POSTERIOR SAMPLING. 
	
	/**
	 * the full conditional distribution class for the SetOfProbabilities class.
	 * 
	 * (Also requiring the SetOfProbabilitiesLikelihood and the sufficient statistics)
	 */
	protected static class SetOfProbabilitiesFCD implements FullConditionalDistribution{

		/**
		 * Serial version UID for serialization. 
		 */
		private static final long serialVersionUID = 0L;
		
		protected int[] y;
		protected int[] n;
		
		//similar instance variables as Likelihood classes defined. 
		protected BetaDistribution betaSampler;
		
		public SetOfProbabilitiesFCD(int[] counts, int[] totals){
			y = new int[counts.length];
			n = new int[totals.length];
			System.arraycopy(counts, 0, y, 0, counts.length);
			System.arraycopy(totals, 0, n, 0, totals.length);
			
			betaSampler = new BetaDistribution(1.0, 1.0);
		}
		
		/**
		 * Samples a state from the full conditional distribution
		 * of each theta[i] conditional on the prior and data.
		 * 
		 * With a Beta(a, b) prior, the fcd of theta[i] is beta(a + y[i], b + n[i]-y[i]).
		 * 
		 * @param globalState the current state of the BayesianModel; its thetas are overwritten.
		 * @param globalPrior the prior for the BayesianModel.
		 * 
		 * @throws an AlgorithmException if the state is not compatible with the
		 *          prior, i.e. if the prior requires different data to the current
		 *          state.
		 * 
		 * @return a representation of the sampled, new state (the same object as the parameter).
		 */
		public State sample(State globalState, Prior globalPrior) throws AlgorithmException{
			return this.sample(globalState, globalPrior, 1.0, 1.0);
		}
		
		 /* Samples a new state from the full conditional distribution with 
		 prior and likelihood raised to powers (used in tempering). 
		 * 
		 *@return a state object, the sampled new state.
		 *
		 *@param globalState, the current state.
		 *@param globalPrior, the prior.
		 *@param priorTemp, the prior temperature
		 *@param likeTemp, the likelihood temperature. 
		 * 
		 */
		public State sample(State globalState, Prior globalPrior, double priorTemp, double likeTemp)
		throws AlgorithmException{
			SetOfProbabilities state = (SetOfProbabilities)globalState;
			
			// The shapes are read from the prior each time, so this FCD is only valid alongside a
			// SetOfProbabilitiesPrior. Any other prior type fails with a ClassCastException.
			double a = ((SetOfProbabilities.SetOfProbabilitiesPrior)globalPrior).betaPrior.getShape1();
			double b = ((SetOfProbabilities.SetOfProbabilitiesPrior)globalPrior).betaPrior.getShape2();
			for(int i = 0; i < state.theta.length; i++){
				// The tempered full conditional of theta[i] is Beta(lT*y + pT*(a-1) + 1, lT*(n-y)
				// + pT*(b-1) + 1). With both temperatures at 1 this is Beta(a+y, b+n-y). For
				// example, a=b=1, y=3, n=10 gives Beta(4, 8).
				state.theta[i] = betaSampler.sample(likeTemp * y[i] + priorTemp * (a - 1.0) + 1,
						                  likeTemp * (n[i] - y[i]) + priorTemp * (b-1.0) + 1);

			}
			return globalState;
		}
		/**
		 * Makes a copy of the FCD object.
		 */
		public FullConditionalDistribution makeCopy(){
			int[] counts = new int[y.length];
			int[] totals = new int[n.length];
			System.arraycopy(y, 0, counts, 0, counts.length);
			System.arraycopy(n, 0, totals, 0, totals.length);
			
			return new SetOfProbabilitiesFCD(counts, totals);
		}
		
		public void resetRandomEngineSeed(){
			betaSampler.resetRandomEngineSeed();
		}

		
	}
	
	
}//end of SetOfProbabilities class.
