package MCMC.parallelMCMC;

import MCMC.AcceptanceException;
import MCMC.BespokeProposalException;
import MCMC.LikelihoodFunction;
import MCMC.Prior;
import MCMC.Proposal;
import MCMC.State;

import java.io.PrintWriter;

import treebase.AlgorithmException;

/**
 * Essentially the same as the ChainExt, except that the prior and the 
 * likelihood are raised to a power (the temperature) when computing 
 * acceptance probabilities. The chain also records its position in the 
 * order of temperatures and may be linked to neighbouring chains.
 */
public class PoweredChain extends ChainExt{
	
	/**
	 * Temperature and temperatureOrderIndex are kept as a pair. Neighbour links are plain
	 * references, so a null neighbour means this chain is at that end of the order.
	 */
	private static final long serialVersionUID = 0;
	protected double temperature;
	protected int temperatureOrderIndex; // The position in the order of the temperature of the chains that this chain has.
	protected PoweredChain leftNeighbour;
	protected PoweredChain rightNeighbour;
	
	/**
	 * Constructs a PoweredChain (which has a power that can be varied
	 * to possibly improve mixing).
	 * @param temp the initial value of the power for which the chain will run.
	 * @param initialState the initial state of the chain.
	 * @param prop the proposal distribution.
	 * @param prior the prior.
	 * @param like the likelihood.
	 * @param order the placement of this chain in the order 
	 * of temperatures.
	 */
	public PoweredChain(State initialState, Proposal prop, Prior prior, 
			LikelihoodFunction like, double temp, int order){
		super(initialState, prop, prior, like);
		temperature = temp;
		temperatureOrderIndex = order;
	}
	
	public boolean hasLeftNeighbour(){
		if(leftNeighbour == null){
			return false;
		}else{
			return true;
		}
	}
	
	public boolean hasRightNeighbour(){
		if(rightNeighbour == null){
			return false;
		}else{
			return true;
		}
	}
	
	public PoweredChain getLeftNeighbour(){
		return leftNeighbour;
	}
	
	public PoweredChain getRightNeighbour(){
		return rightNeighbour;
	}
	
	public void setLeftNeighbour(PoweredChain chain){
		leftNeighbour = chain;
	}
	
	public void setRightNeighbour(PoweredChain chain){
		rightNeighbour = chain;
	}
	
	public LikelihoodFunction getLikelihood(){
		return theLikelihood;
	}
	
	public Prior getPrior(){
		return thePrior;
	}
	
	public double getTemperature(){
		return temperature;
	}
	
	public int getTemperatureIndex(){
		return temperatureOrderIndex;
	}
	
	/**
	 * Sets the temperature and its order index together, so the index always describes the current
	 * temperature.
	 */
	public void setTemperature(double t, int index){
		 temperature = t;
		 temperatureOrderIndex = index;
	}
	
	/**
	 * {@inheritDoc}
	 * It adds fields for the log likelihood and the temperature.
	 */
	@Override
	public void printHeader(PrintWriter out){
		
		// Columns must match output: state fields, then LogLikelihood, then Temperature.
		out.println(currentState.getName().trim() + " LogLikelihood Temperature");

	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void output(PrintWriter out){
		
		// The log-likelihood is printed with seven decimals, e.g. -12.3456789. The temperature
		// uses the default double format.
		out.println(currentState.getValueString().trim() 
				+ " " + String.format("%7.7f", realValuedLogLikelihood) 
				+ " " + temperature);
		
	}
	
	@Override
	public double computeAcceptanceProbability(State proposedState) 
			throws AlgorithmException{
		// Returns a log ratio. Only the prior and likelihood terms are scaled by temperature; the
		// proposal term is not. At temperature 1 this is the untempered ratio, and at 0 only the
		// proposal term remains.
		return  theProposal.logDensityRatio(currentState, proposedState) + 
	       temperature * thePrior.logDensityRatio(proposedState, currentState) +
	       temperature * theLikelihood.logLikelihoodRatio(proposedState, currentState);	
	}
	
	@Override
	public State handleAcceptanceException(AcceptanceException accEx) throws AlgorithmException{
		 // Passes temperature for both numeric arguments, matching the single power used in
		 // computeAcceptanceProbability.
		 return accEx.theFCD.sample(currentState, thePrior, temperature, temperature);
	}
	
	@Override
	public double handleLikelihoodException(State proposedState, double logLikelihoodRatio) throws AlgorithmException{
		// Must stay in step with computeAcceptanceProbability, with the given likelihood ratio in
		// place of the computed one.
		return  theProposal.logDensityRatio(currentState, proposedState) + 
	       temperature * thePrior.logDensityRatio(proposedState, currentState) + temperature * logLikelihoodRatio;
	}
	
	@Override
	public void handleBespokeProposalException(BespokeProposalException multiEx) throws AlgorithmException{
		multiEx.theBespokeProposal.update(theLikelihood, thePrior, currentState, temperature, temperature);
	}
}
