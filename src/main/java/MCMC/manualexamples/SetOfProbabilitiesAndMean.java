package MCMC.manualexamples;

import MCMC.FCDProposal;
import MCMC.FullConditionalDistribution;
import MCMC.OutputStringProcessing;
import MCMC.Prior;
import MCMC.Proposal;
import MCMC.ProposalException;
import MCMC.State;
import MCMC.UnitIntervalParameter;

import simulation.BetaDistribution;

import treebase.AlgorithmException;

/**
 * An expanded info state for Example 6D: the set of probabilities theta[0], ..., theta[n-1]
 * together with their mean theta. The thetas are still a SetOfProbabilities, so the
 * SetOfProbabilitiesLikelihood is used unchanged; the mean theta enters through the prior only.
 */

public class SetOfProbabilitiesAndMean extends SetOfProbabilities{
	/**
	 * Serial version UID for serialization. 
	 */
	private static final long serialVersionUID = 0L;

	private double meanTheta;
	
	/**
	 * Constructs a new set of probabilities of the required length, with the thetas and their
	 * mean set at 0.5.
	 * 
	 * @param numThetas the number of parameters needed in the set. 
	 */
	public SetOfProbabilitiesAndMean(int numThetas){
		super(numThetas);
		// The thetas start at 0.5, and the mean theta starts at 0.5 as well.
		meanTheta = 0.5;
	}

	//Copies the thetas and sets the mean theta; used by the prior and the proposal.
	private SetOfProbabilitiesAndMean(double[] t, double m){
		super(t);
		meanTheta = m;
	}
	
	//Returns the mean theta as a UnitIntervalParameter, the state type of the proposal for the mean.
	private UnitIntervalParameter getMeanTheta(){
		// A new object on each call, so changes made to it do not reach meanTheta.
		return new UnitIntervalParameter(meanTheta, "meanTheta");
	}
	
	
	@Override
	public String getName() {
		// The mean's label comes last, in the same place as its value in getValueString.
		return super.getName() + " meanTheta";
	}

	@Override
	public String getValueString() {
		// The leading space separates the mean from the last theta.
		return super.getValueString() + String.format(" %7.7f", meanTheta);
	}

	@Override
	public void setFromString(String str) throws AlgorithmException,
			OutputStringProcessing.InsufficientInformationException {
		// getLengthStringRepr counts the mean too, so the parent checks the length of the whole
		// string, parses every value and checks it lies in [0,1], and copies only the first
		// theta.length values into theta. The last value is then the mean theta, already checked.
		super.setFromString(str);
		// split drops trailing empty strings, so with a trailing space the last element is still
		// the mean.
		String[] strArr = str.split(" ");
		meanTheta = Double.parseDouble(strArr[strArr.length - 1]);
	}

	@Override
	public int getLengthStringRepr() {
		// One more token for the mean, so a reader takes theta.length + 1 tokens per sample.
		return super.getLengthStringRepr() + 1;
	}

	@Override
	public void updateRunningMean(State runningMean, int runningCount)
			throws AlgorithmException {
		super.updateRunningMean(runningMean, runningCount);
		SetOfProbabilitiesAndMean x = (SetOfProbabilitiesAndMean)runningMean;
		// The same running-mean formula as for the thetas: runningCount values are already
		// averaged.
		x.meanTheta = (x.meanTheta * runningCount + meanTheta)/(runningCount+1);
	}

	
//PRIOR CLASS
	/**
	 * A hierarchical prior for the SetOfProbabilitiesAndMean class: the mean theta m is uniform
	 * on (0,1) and, given m, each theta is Beta(c*m, c*(1-m)), which has mean m. The larger c is,
	 * the closer the thetas are pulled towards their mean.
	 */
	public static class SetOfProbabilitiesAndMeanPrior implements Prior{
		/**
		 * Serial version UID for serialization. 
		 */
		private static final long serialVersionUID = 0L;

		private double c;
		private int numThetas;
		private BetaDistribution betaSampler;
		
		/**
		 * Constructor.
		 * 
		 * @param concentration c, the sum of the shape parameters of the Beta prior of each theta.
		 * @param n the number of probabilities in the set.
		 */
		public SetOfProbabilitiesAndMeanPrior(double concentration, int n){
			c = concentration;
			numThetas = n;
			// The shapes are passed on each draw, so this one sampler serves the uniform mean and
			// every theta.
			betaSampler = new BetaDistribution(1.0, 1.0);
		}
		
		
		@Override
		public void checkCompatibility(State x) throws AlgorithmException {
			// Compares exact classes, so a subclass of SetOfProbabilitiesAndMean is rejected too.
			if(x.getClass() != SetOfProbabilitiesAndMean.class){
				throw new AlgorithmException("SetOfProbabilitiesAndMeanPrior can only be used as a prior for SetOfProbabilitiesAndMean.");
			}
			// The number of thetas must equal the n this prior was built with.
			if(((SetOfProbabilitiesAndMean)x).theta.length != numThetas){
				throw new AlgorithmException("SetOfProbabilitiesAndMeanPrior is set with the wrong dimension.");
			}
			return;
		}

		@Override
		public State sample() {
			// Beta(1,1) is the uniform distribution of the mean theta.
			double m = betaSampler.sample(1.0, 1.0);
			double[] t = new double[numThetas];
			for(int i = 0; i < numThetas; i++){
				// Example: c = 10 and m = 0.3 give Beta(3, 7), with mean 0.3.
				t[i] = betaSampler.sample(c * m, c * (1.0 - m));
			}
			return new SetOfProbabilitiesAndMean(t, m);
		}

		@Override
		public double logDensity(State x) throws AlgorithmException {
			SetOfProbabilitiesAndMean xx = (SetOfProbabilitiesAndMean)x;
			// The uniform density of the mean theta is 1 on (0,1) and 0 outside it, where the Beta
			// shapes would not be positive.
			if(xx.meanTheta <= 0.0 || xx.meanTheta >= 1.0){
				return Double.NEGATIVE_INFINITY;
			}
			// Inside, only the thetas given the mean add to the log density.
			double l = 0.0;
			for(int i = 0; i < numThetas; i++){
				// Example: c = 10 and mean 0.3 give Beta(3, 7) for every theta.
				l += BetaDistribution.logpdf(xx.theta[i], c * xx.meanTheta, c * (1.0 - xx.meanTheta));
			}
			return l;
		}

		@Override
		public double logDensityRatio(State x, State y) throws AlgorithmException {
			// The Beta shapes depend on the mean theta, so the normalising constants cancel only when
			// both states have the same mean; the full log densities are used.
			return logDensity(x) - logDensity(y);
		}
		
		
		@Override
		public Prior makeCopy() {
			return new SetOfProbabilitiesAndMeanPrior(c, numThetas);
		}

		@Override
		public void resetRandomEngineSeed() {
			betaSampler.resetRandomEngineSeed();
		}
		
	}
	
	
	
// PROPOSAL CLASS 
	/**
	 * A proposal for the SetOfProbabilitiesAndMean class. Each sweep has two steps: first the
	 * thetas are drawn from their full conditional distribution given the mean theta, as an
	 * FCDProposal does (always accepted), then the mean theta is moved by a Metropolis-Hastings
	 * step with the given proposal for a UnitIntervalParameter. The thetas are unchanged by the
	 * second step, so its acceptance ratio is the ratio of the prior densities of the thetas
	 * given the proposed and the current mean, with the proposal ratio.
	 */
	public static class SetOfProbabiltiesAndMeanProposal extends Proposal{
		/**
		 * Serial version UID for serialization. 
		 */
		private static final long serialVersionUID = 0L;

		private FullConditionalDistribution fcd;
		private FCDProposal thetaProposal;
		private Proposal meanProposal;
		// True when the latest sample() proposed a new mean theta.
		private boolean meanMove;
		
		public SetOfProbabiltiesAndMeanProposal(FullConditionalDistribution f, Proposal meanProp){
			fcd = f;
			// The FCD is kept as well, so makeCopy can copy it for the new theta proposal.
			thetaProposal = new FCDProposal(f, "proposal for thetas");
			meanProposal = meanProp;
			name = "proposal for thetas and mean theta";
			// The first sample() switches this, so each sweep starts with the draw of the thetas.
			meanMove = true;
		}
		
		@Override
		public void checkCompatibility(State x) throws AlgorithmException {
			if(x.getClass() != SetOfProbabilitiesAndMean.class){
				throw new AlgorithmException("SetOfProbabiltiesAndMeanProposal can only be used as a proposal for SetOfProbabilitiesAndMean.");
			}
			try{
				// The mean's proposal must accept a UnitIntervalParameter; its error is replaced
				// by a message that names this proposal.
				meanProposal.checkCompatibility(((SetOfProbabilitiesAndMean)x).getMeanTheta());
			}catch(AlgorithmException anErr){
				throw new AlgorithmException("SetOfProbabiltiesAndMeanProposal can only be initialised with a UnitIntervalParameter proposal for the mean theta.");
			}
			return;
		}

		@Override
		public State sample(State x) throws ProposalException {
			// false marks the draw of the thetas, true the move of the mean; the steps alternate
			// only if sample() is called once for each proposal, in order.
			meanMove = !meanMove;
			if(!meanMove){
				// Throws the AcceptanceException with which the chain samples the thetas from the FCD
				// and accepts them.
				return thetaProposal.sample(x);
			}
			SetOfProbabilitiesAndMean xx = (SetOfProbabilitiesAndMean)x;
			UnitIntervalParameter proposedMean = (UnitIntervalParameter)meanProposal.sample(xx.getMeanTheta());
			// The thetas are left as they are, so only the mean differs from the current state.
			return new SetOfProbabilitiesAndMean(xx.theta, proposedMean.getValue());
		}

		// The draws of the thetas are accepted without densities, so the chain asks for densities
		// only after a move of the mean theta.
		@Override
		public double logDensity(State base, State destination)
				throws AlgorithmException {
			// Only the mean's part is used, as the thetas are the same in both states after a move
			// of the mean.
			return meanProposal.logDensity(((SetOfProbabilitiesAndMean)base).getMeanTheta(),
					((SetOfProbabilitiesAndMean)destination).getMeanTheta());
		}

		@Override
		public double logDensityRatio(State currentState, State proposedState)
				throws AlgorithmException {
			return meanProposal.logDensityRatio(((SetOfProbabilitiesAndMean)currentState).getMeanTheta(),
					((SetOfProbabilitiesAndMean)proposedState).getMeanTheta());
		}

		@Override
		public int getNumProposalPerSweep() {
			// Two steps per sweep, one for each value of meanMove.
			return 2;
		}

		@Override
		public void incrementAcceptanceCount() {
			// Goes by the step of the latest sample(), so the counts must be updated before the
			// next call to sample().
			if(meanMove){
				meanProposal.incrementAcceptanceCount();
			}else{
				thetaProposal.incrementAcceptanceCount();
			}
		}

		@Override
		public void incrementProposalCount() {
			// Proposals are counted the same way, by the step of the latest sample().
			if(meanMove){
				meanProposal.incrementProposalCount();
			}else{
				thetaProposal.incrementProposalCount();
			}
		}

		@Override
		public String getAcceptanceRate() {
			// The per-step reports come first, then the overall line.
			String str = thetaProposal.getAcceptanceRate() + meanProposal.getAcceptanceRate();
			// The overall counts are rebuilt from the two steps, as in a SweepProposal.
			acceptanceCount = thetaProposal.getAcceptanceCount() + meanProposal.getAcceptanceCount();
			proposalCount = thetaProposal.getProposalCount() + meanProposal.getProposalCount();
			// Before any proposal both counts are 0 and the overall rate prints as NaN.
			str += String.format("#Overall acceptance rate for " + name + " = %7.7f%n", (double)acceptanceCount/proposalCount);
			return str;
		}

		@Override
		public Proposal makeCopy() {
			// The copy starts a fresh sweep with the draw of the thetas, whatever step this one is
			// at.
			return new SetOfProbabiltiesAndMeanProposal(fcd.makeCopy(), meanProposal.makeCopy());
		}

		@Override
		public void resetAcceptanceRate() {
			// Resets the overall counts and both steps, so a later report starts from zero.
			acceptanceCount = 0;
			proposalCount = 0;
			thetaProposal.resetAcceptanceRate();
			meanProposal.resetAcceptanceRate();
		}
		
		public void resetRandomEngineSeed(){
			thetaProposal.resetRandomEngineSeed();
			meanProposal.resetRandomEngineSeed();
		}
		
	} //end of proposal class
	
	
//FULL CONDITIONAL DISTRIBUTION CLASS FOR POSTERIOR SAMPLING. 
	
	/**
	 * The full conditional distribution of the thetas of a SetOfProbabilitiesAndMean given the
	 * mean theta m and the data, with the SetOfProbabilitiesAndMeanPrior.
	 * 
	 * Given m, the prior of theta[i] is Beta(c*m, c*(1-m)), so its fcd is
	 * Beta(y[i] + c*m, n[i] - y[i] + c*(1-m)).
	 */
	public static class SetOfProbabilitiesAndMeanFCD extends SetOfProbabilities.SetOfProbabilitiesFCD{

		/**
		 * Serial version UID for serialization. 
		 */
		private static final long serialVersionUID = 0L;
		
		public SetOfProbabilitiesAndMeanFCD(int[] counts, int[] totals){
			super(counts, totals);
		}
		
		 /* Samples the thetas from the full conditional distribution with prior and likelihood
		 * raised to powers (used in tempering); the mean theta is kept.
		 * 
		 *@return a state object, the sampled new state (the same object as globalState).
		 *
		 *@param globalState, the current state; its thetas are overwritten.
		 *@param globalPrior, the prior, a SetOfProbabilitiesAndMeanPrior.
		 *@param priorTemp, the prior temperature
		 *@param likeTemp, the likelihood temperature. 
		 * 
		 */
		@Override
		public State sample(State globalState, Prior globalPrior, double priorTemp, double likeTemp)
		throws AlgorithmException{
			SetOfProbabilitiesAndMean state = (SetOfProbabilitiesAndMean)globalState;
			
			// c is read from the prior each time, so this FCD is only valid alongside a
			// SetOfProbabilitiesAndMeanPrior.
			double c = ((SetOfProbabilitiesAndMean.SetOfProbabilitiesAndMeanPrior)globalPrior).c;
			// Example: c = 10 and mean 0.3 give a = 3 and b = 7; y = 4 of n = 10 then gives
			// Beta(7, 13) at both temperatures 1.
			double a = c * state.meanTheta;
			double b = c * (1.0 - state.meanTheta);
			for(int i = 0; i < state.theta.length; i++){
				// Tempered as in SetOfProbabilitiesFCD: Beta(lT*y + pT*(a-1) + 1, lT*(n-y) + pT*(b-1)
				// + 1), which is Beta(a+y, b+n-y) with both temperatures at 1.
				state.theta[i] = betaSampler.sample(likeTemp * y[i] + priorTemp * (a - 1.0) + 1,
						                  likeTemp * (n[i] - y[i]) + priorTemp * (b - 1.0) + 1);
			}
			// The same object comes back, with its thetas overwritten and its mean kept.
			return globalState;
		}
		
		/**
		 * Makes a copy of the FCD object.
		 */
		@Override
		public FullConditionalDistribution makeCopy(){
			// The constructor copies the counts and totals.
			return new SetOfProbabilitiesAndMeanFCD(y, n);
		}
		
	}
	
	
}//end of SetOfProbabilitiesAndMean class.
