package MCMC.parallelMCMC;

import MCMC.CompositeState;
import MCMC.LikelihoodFunction;
import MCMC.Prior;
import MCMC.Proposal;
import MCMC.RealParameter;
import MCMC.State;
import MCMC.UnitIntervalParameter;

import cern.jet.random.tdouble.DoubleUniform;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import simulation.CategoricalDistribution;
import simulation.NormalDistribution;
import simulation.Random;

import treebase.AlgorithmException;

public class MCMCMC extends ParallelChains
{
	private static final long serialVersionUID = 0L;

	/**
	 * RNG stuff
	 * */
	
	private DoubleUniform unif;
	
	// the categorical distributions for choosing at random the temperatures to be swapped
	private CategoricalDistribution catSamplerX; // to generate a single smallest temperature for swapping
	private CategoricalDistribution catSamplerY = null; // to generate a second smallest temperature (possibly) for swapping

	/**
	 * True -> temperature flip only with neighbours, otherwise generally with any other temperature 
	 * */
	private boolean swapNeighboursOnly;
	
	/**
	 * For each change of temperature pair (c1,c2), one could be interested in keeping track of the acceptance rate
	 * This can be useful for example in cases where only swapping between neighbours is used, 
	 * in order to check that if some temperature pairs (c1,c2) are chosen more frequently than others
	 * the acceptance rate for the less frequently chosen pair does not drop (artificial boosting of the ensemble)
	 * */
	private HashMap<PairIntegers,int[]> acceptanceRate;
	
	public MCMCMC(State[] initialState, Proposal proposal, Prior prior, LikelihoodFunction likelihood, double[] temperatures, boolean swapNeighboursOnly)
	{
		// Check that the temperature schedule is adequate for the list of initial states
		if(initialState.length != temperatures.length)
		{
			System.out.println("The number of initial states must match the number of temperatures. Exiting.");
			System.exit(1);
		}
		
		// The temperatures are sorted in increasing order.
		Arrays.sort(temperatures);
		
		// Check that the initial states are all different:
		for(int i=0; i < initialState.length; i++)
		{
			for(int j=i+1; j < initialState.length; j++)
			{
				// This compares references. Shared state objects would let two chains change the
				// same state, so a distinct object is needed for each temperature.
				if( initialState[i] == initialState[j] )
				{
					System.out.println("The "+i+"th and "+j+"th components of initialState reference the same object. Exiting.");
					System.exit(1);
				}
			}
		}

		//theChains is defined from the super class: ParallelChains
		numChains = initialState.length;
		theChains=new PoweredChain[numChains];

		// Initialise the chains enforcing the constraints on the correct neighbouring temperatures
		for(int i = 0;i < numChains;i++)
		{
			// Each chain gets its own copy of the proposal and prior, but all chains share the
			// same likelihood object.
			theChains[i]=new PoweredChain(initialState[i], proposal.makeCopy(), prior.makeCopy(), likelihood, temperatures[i], i);
			if(i > 0)
			{
				((PoweredChain) theChains[i]).setLeftNeighbour(((PoweredChain) theChains[i-1]));
				((PoweredChain) theChains[i-1]).setRightNeighbour(((PoweredChain) theChains[i]));
			}
		}
		
		// Instantiation of the DoubleUniform rng from the CERN colt package
		unif = new DoubleUniform(Random.getEngine());
		
		// If true, only adjacent temperatures are flipped
		this.swapNeighboursOnly = swapNeighboursOnly;
		
		// The categorical distributions for choosing at random the temperatures to be swapped
		catSamplerX = new CategoricalDistribution(numChains); // to generate a single smallest temperature for swapping
		if(!swapNeighboursOnly)
		{
			catSamplerY = new CategoricalDistribution(numChains-1); // to generate a second smallest temperature (possibly) for swapping
		}
		
		// The hashMap of acceptance rates for the considered temperature changes
		acceptanceRate = new HashMap<PairIntegers,int[]>();
		
	}
	
	public MCMCMC(Proposal proposal, Prior prior, LikelihoodFunction likelihood, double[] temperatures, boolean swapNeighboursOnly)
	{
		this(generateInitialStates(temperatures.length,prior),proposal,prior,likelihood, temperatures, swapNeighboursOnly);
	}
	
	/**
	 *  Takes as input a saved MCMCMC chain from output
	 * */
	public MCMCMC(File savedChain)
	{
		MCMCMC chains = null; // for reading the saved chain of this class
		
		// Reading the saved chain from output
		try (FileInputStream fileIn = new FileInputStream(savedChain); 
			ObjectInputStream in = new ObjectInputStream(fileIn))
		{
			chains = (MCMCMC) in.readObject();
		}
		catch(IOException anEx)
		{
			anEx.printStackTrace();
		}
		catch(ClassNotFoundException anEx)
		{
			System.out.println("MCMCMC class not found.");
			anEx.printStackTrace();
		}
		
		// If reading failed there is nothing to restore; the cause is printed above.
		if(chains==null)
		{
			throw new IllegalArgumentException("Saved MCMCMC chains could not be read from "+savedChain.getPath()+".");
		}
		
		// Constructing the ParallelChains of this class
		theChains = chains.theChains;
		numChains = chains.numChains;
		
		// Mark all chains as initialised from a saved chain.
		for(int i=0;i<numChains;i++)
		{
			theChains[i].setInitialisedFromSavedChain(true);
		}
		
		// The categorical distributions for sampling which temperatures/chains should be swapped
		catSamplerX = chains.catSamplerX;
		catSamplerY = chains.catSamplerY;
		
		// Uniform random number generator
		unif = chains.unif;
		
		// Scheme of swapping
		swapNeighboursOnly = chains.swapNeighboursOnly;
		
		// Old acceptance rates
		acceptanceRate = chains.acceptanceRate;
		
	}
	
	
	@Override
	protected String computeBetweenChainSummary(State[] x) throws AlgorithmException
	{
		// Generate at random two chains whose temperatures should be swapped
		int i,j;
		PoweredChain chaini,chainj;
		// Array positions are fixed chain slots, not temperature ranks. After swaps, theChains[i]
		// may hold any temperature, which is why the loop and the comparison below read the
		// temperature and index from the chain itself.
		i = catSamplerX.sample(); // first smallest temperature index
		chaini = (PoweredChain) theChains[i];
		
		if(swapNeighboursOnly) // only swap neighbours
		{
			// In case of only-neighbours flipping, 
			//avoid trying to flip with the further-most right chain, at any time during the evolution of the program
			while ((((PoweredChain) theChains[i]).getTemperature() == 1.0)) 
			{
				// Re-sample until a leftward temperature is obtained
				i = catSamplerX.sample();
			}
			
			chaini = (PoweredChain) theChains[i];
			chainj = chaini.getRightNeighbour(); // always right neighbour
		}

		else // full version of MCMCMC
		{
			// catSamplerY draws from numChains-1 values. Shifting any j >= i up by one gives a
			// uniform choice among the chains other than i, so j never equals i.
			j = catSamplerY.sample();
		
			if(j >= i)
			{
				// Gets the second smallest temperature (> i)
				j = j+1;
			}
		
			chainj = (PoweredChain) theChains[j];
		
			// The swap body assumes that chaini has the lower temperature index, and the neighbour
			// rewiring depends on that order.
			if(chaini.getTemperatureIndex() > chainj.getTemperatureIndex())
			{
				// Swap the two chains so that chaini has lower temperature than chainj
				chaini = (PoweredChain) theChains[j];
				chainj = (PoweredChain) theChains[i];
			}
		}
		
		// Both monitors are held while the two states are read and the temperatures and neighbour
		// links are rewritten. Another path that locks the same two chains in the opposite order
		// could deadlock.
		synchronized (chaini)
		{
			synchronized (chainj)
			{
				// This is the log of the swap ratio: each chain's temperature times its
				// log-likelihood of the other chain's state minus that of its own. The same is
				// added for the prior, and the proposal term is zero because the swap is
				// symmetric.
				double likeRatio=chaini.getTemperature()*chaini.getLikelihood().logLikelihoodRatio(
								chainj.getCurrentState(),chaini.getCurrentState())+
						chainj.getTemperature()*chainj.getLikelihood().logLikelihoodRatio(
								chaini.getCurrentState(),chainj.getCurrentState());
				
				double priorRatio=chaini.getTemperature()*(chaini.getPrior().logDensity(
											chainj.getCurrentState())-
										chaini.getPrior().logDensity(
											chaini.getCurrentState()))+
						chainj.getTemperature()*(chainj.getPrior().logDensity(
											chaini.getCurrentState())-
										chainj.getPrior().logDensity(
											chainj.getCurrentState()));
				
				double proposalRatio = 0.0;
				
				double logA=likeRatio+priorRatio+proposalRatio;
				double u=unif.nextDouble();
			
				// The flip is accepted with probability min(1, exp(logA)). When u is 0, Math.log
				// gives negative infinity, so the test passes for any finite logA.
				if(Math.log(u) < logA)
				{
					// Accept the flip of two of the chains temperatures
					double tempi = chaini.getTemperature();
					int indi = chaini.getTemperatureIndex();
					// The chains keep their states and exchange only temperature and temperature
					// index. The neighbour links must then be rewired so that left and right still
					// follow increasing temperature.
					chaini.setTemperature(chainj.getTemperature(), chainj.getTemperatureIndex());
					chainj.setTemperature(tempi, indi);
					
					// New update of the temperature neighbourship of the given chains
					
					boolean ijNeighbours = (chaini.getRightNeighbour() == chainj);
					
					// Neighbour links for sandwiching nodes in case i and j are at distance greater than 1 from each other
					PoweredChain chainMid1,chainMid2;
					chainMid1 = null;
					chainMid2 = null;
					
					// The outer neighbours are redirected first. After this, chaini's old left
					// neighbour points right to chainj, and chainj's old right neighbour points
					// left to chaini.
					if(chaini.hasLeftNeighbour())
					{
						chaini.getLeftNeighbour().setRightNeighbour(chainj);
					}
					if(chainj.hasRightNeighbour())
					{
						chainj.getRightNeighbour().setLeftNeighbour(chaini);
					}
					if(!ijNeighbours)
					{
						// The inner chains are re-pointed while chaini's right and chainj's left
						// links still hold their old values. chainMid1 and chainMid2 are saved
						// here because the next lines overwrite those links.
						chaini.getRightNeighbour().setLeftNeighbour(chainj);;
						chainj.getLeftNeighbour().setRightNeighbour(chaini);
						chainMid1 = chaini.getRightNeighbour();
						chainMid2 = chainj.getLeftNeighbour();
					}
					
					// chainj takes chaini's old outer left link and chaini takes chainj's old
					// outer right link. This must happen after the saves above and before the
					// inner links are set below.
					chainj.setLeftNeighbour(chaini.getLeftNeighbour());
					chaini.setRightNeighbour(chainj.getRightNeighbour());
					
					if(ijNeighbours)
					{
						chaini.setLeftNeighbour(chainj);
						chainj.setRightNeighbour(chaini);
					}
					else
					{
						chaini.setLeftNeighbour(chainMid2);
						chainj.setRightNeighbour(chainMid1);
					}
					
					// The pair is counted after the indices have been exchanged. PairIntegers
					// ignores order, so (i,j) and (j,i) fall into the same entry.
					incrementAcceptanceCount(chaini.getTemperatureIndex(),chainj.getTemperatureIndex());
				}
				// Even when the flip is not accepted, the proposal count has to be increased
				incrementProposalCount(chaini.getTemperatureIndex(),chainj.getTemperatureIndex());
			}
		}
		
		return "";
	}
	
	/**
	 *  If the flip between two temperatures is accepted, the acceptanceRate hashMap for the given pair of temperatures is updated
	 *  The rate of acceptance is simply the frequency of acceptance over the number of swapping proposals at anytime during the chain
	 *  This is updated in such a way that for each entry of the hashMap acceptanceRate[0] entry keeps track 
	 *  of the accepted flips within the same pair, 
	 *  and acceptanceRate[1] keeps track of the overall number of times that pair was chosen to perform a proposed flip
	 * */
	public void incrementAcceptanceCount(int t1,int t2)
	{
		PairIntegers pair = new PairIntegers(t1,t2);
		
		if(acceptanceRate.containsKey(pair))
		{
			acceptanceRate.get(pair)[0]++;
		}
		else
		{
			// The new entry starts as {1,0} because this call always comes before
			// incrementProposalCount for the same attempt. The proposal count then raises it to
			// {1,1}.
			acceptanceRate.put(pair, new int[] {1,0});
		}
	}
	
	/**
	 *  Whenever a flip between two temperatures is proposed, the acceptanceRate hashMap for the given pair of temperatures is updated
	 *  The acceptance counter is updated before the proposal count, so a pair may already be present in the hashMap
	 *  The rate of acceptance is simply the frequency of acceptance over the number of swapping proposals at anytime during the chain
	 *  This is updated in such a way that for each entry of the hashMap acceptanceRate[0] entry keeps track 
	 *  of the accepted flips within the same pair, 
	 *  and acceptanceRate[1] keeps track of the overall number of times that pair was chosen to perform a proposed flip
	 * */
	public void incrementProposalCount(int t1,int t2)
	{
		PairIntegers pair = new PairIntegers(t1,t2);
		
		if(acceptanceRate.containsKey(pair))
		{
			acceptanceRate.get(pair)[1]++;
		}
		else
		{
			acceptanceRate.put(pair, new int[] {0,1});
		}
	}
	
	
	/**
	 * TO DO: impleemntation of other acceptance rates besides that only between two randomly chosen chains
	 * */
	@Override
	protected String getHeader()
	{
		return "";
	}
	
	/**
	 * TO DO: Calculation of acceptance rates according to various schemes:
	 * 		  - swapNeighboursOnly / swapAnyTemperature
	 *        - (additionally) neighbouringTemperature / any combination of two temperatures
	 * */
	@Override
	protected void printFinalBetweenChainSummary(File endSummaryFile)
	{
		PrintWriter out;
		if(endSummaryFile==null) // Output on console
		{
			out= new PrintWriter(System.out);
		}
		else // Output on file endSummaryFile
		{
			try
			{
				out = new PrintWriter(
							new BufferedWriter(
								new FileWriter(endSummaryFile)));
			}
			catch(IOException anErr)
			{
				System.out.println("Warning: output to file "+endSummaryFile.getName()+
						           " failed: "+"writing output to console instead.");
				out=new PrintWriter(System.out);
				// The console writer is only flushed at the end, so System.out stays open.
				endSummaryFile=null;
			}
		}
		
		out.print(getAcceptanceRate());
		
		if(endSummaryFile==null)
		{
			out.flush();
		}
		else
		{
			// Close the file:
			out.close();
		}
		
	}

	public String getAcceptanceRate()
	{
		String str = new String();
		
		double rate,overallRate;
		overallRate = 0.0;
		
		Iterator<PairIntegers> it = acceptanceRate.keySet().iterator();
		
		for(int i = 0; i < acceptanceRate.size(); i++)
		{
			PairIntegers pair = it.next();
			int t1,t2;
			t1 = pair.getSmallest();
			t2 = pair.getLargest();
			
			// Entries always have at least one proposal, because every attempt calls
			// incrementProposalCount.
			rate = ((double) acceptanceRate.get(pair)[0])/acceptanceRate.get(pair)[1];
			str += String.format("#Acceptance rate for swap between (%d,%d) = %7.7f%n" , t1,t2,rate);
			overallRate+=rate;
		}
		// This is the unweighted mean of the per-pair rates, not the total acceptances divided by
		// the total proposals. With an empty map it is 0/0, which is NaN.
		overallRate = overallRate/acceptanceRate.size();
		str += String.format("#Overall acceptance rate for swaps = %7.7f%n" , overallRate);
		
		return str;
	}
	
	// Class to keep track of the acceptance/proposal rates of swap moves for each pair of temperatures (c1,c2)
	// The order is not important 
	private static class PairIntegers
	{
		private Integer x;
		private Integer y;
		
		public PairIntegers(int i1, int i2)
		{
			this.x = i1;
			this.y = i2;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (obj == this)
			{
				return true;
			}
			
			if ((obj == null) || (obj.getClass() != this.getClass()))
			{
				return false;
			}
			
			PairIntegers pair = (PairIntegers) obj;
			// Equality ignores order, and hashCode matches it: for (2,5) and (5,2) both give
			// 31+2+5 = 38. The == comparison works on Integer objects only while the values stay
			// in the Integer cache, which by default covers -128 to 127.
			if( (this.x == pair.x && this.y == pair.y) || 
				(this.x == pair.y && this.y == pair.x) )
				return true;
			else
				return false;
		}
		
		@Override
		public int hashCode()
		{
			int prime = 31;
			return prime + x.hashCode() + y.hashCode();  // symmetric in x and y
		}
		
		public int getSmallest()
		{
			if(this.x < this.y)
				return this.x;
			else
				return this.y;
		}
		
		public int getLargest()
		{
			if(this.x >= this.y)
				return this.x;
			else
				return this.y;
		}
	}
	
	
	// Test with bimodal mixture model
	public static void main(String[] args) throws AlgorithmException
	{
		
		LikelihoodFunction like = new LikelihoodFunction()
		{
			double[] data = {-5.7,-3.79,-3.71,-6.73,-5.9,-5.87,-5.8,-5.77,-5.08,-5.16,-5.19,
							 -4.1,-3.72,-6.71,-4.17,-4.58,-4.8,-5.23,-5.26,-5.55,5.64,
							 6.28,6.16,6.36,5.46, 6.26, 4.41, 4.30, 5.48,6.58,4.22,
							 4.10,5.20,4.86,5.67,6.84,3.97,4.09,5.55,3.91,4.83,5.62,
							 3.93,3.08,4.95,6.61,6.33,5.09,4.36,4.30,5.59, 2.86,5.4,
							 3.54,6.22,5.8,4.5,7.12,4.81,3.78,6.08, 5.31,5.35, 5.21,4.69,5.77,
							 3.2,6.48,5.14,4.74,5.09,7.33,5.41,6.27,6.02,4.67,5.46,4.49,
							 3.18,6.34,4.59,6.16,6.16,4.62,4.27,3.98,6.96,4.50,6.21,
							 5.53,5.6,5.29,3.22, 3.83, 5.69,5.85,5.91, 4.83, 5.83,3.82};
			int n = data.length;
			
			@Override
			public void checkCompatibility(State x) throws AlgorithmException
			{
				if(!(x instanceof CompositeState))
				{
					throw new AlgorithmException("Likelihood function not compatible with given state.");
				}
				
				CompositeState xx=(CompositeState) x;
				
				if(!(xx.getSubState(0) instanceof RealParameter))
				{
					throw new AlgorithmException("Likelihood function not compatible with given state.");
				}
				
				if(!(xx.getSubState(1) instanceof RealParameter))
				{
					throw new AlgorithmException("Likelihood function not compatible with given state.");
				}
				
				if(!(xx.getSubState(2) instanceof UnitIntervalParameter))
				{
					throw new AlgorithmException("Likelihood function not compatible with given state.");
				}
			}

			@Override
			public double logLikelihood(State x) throws AlgorithmException
			{
				
				CompositeState xx=(CompositeState) x;
				double mu1 = ((RealParameter) xx.getSubState(0)).getValue();
				double mu2 = ((RealParameter) xx.getSubState(1)).getValue();
				double pi = ((UnitIntervalParameter) xx.getSubState(2)).getValue();
				
				double l = 0.0;
				for(int i=0; i<n; i++)
					l+=Math.log( pi*NormalDistribution.pdf(data[i], mu1, 1.0) + (1.0-pi)*( NormalDistribution.pdf(data[i], mu2, 1.0) ) );
				
				x.setLogLikelihood(l);
				return l;
			}
			
			public double logLikelihoodRatio(State x, State y) throws AlgorithmException
			{
				// NaN means the log-likelihood has not been cached yet. It is then computed, and
				// logLikelihood stores it on the state.
				double lx=x.getLogLikelihood();
				if(Double.isNaN(lx))
				{
					lx=logLikelihood(x);
				}
			
				double ly=y.getLogLikelihood();
				if(Double.isNaN(ly))
				{
					ly=logLikelihood(y);
				}

				return (lx-ly);
			}
			
		};
		
		int n = 6;
		
		double[] tempVec = new double[n];
		double min = 0.001;
		// This gives a geometric ladder from 1 down to min. With n=6, c = 0.001^(1/5) ≈ 0.2512, so
		// the temperatures are 1, 0.251, 0.063, 0.0158, 0.00398 and 0.001.
		double c = Math.pow(min, 1/( (double) (n-1) ) );
		tempVec[0] = 1.0;
		for(int i = 1; i < n; i++)
			tempVec[i] = tempVec[i-1]*c;
		
		
		State[] myStates=new State[n];
		
		for(int i=0;i<n;i++)
		{
			State mu1 = new RealParameter(0.0, "mu1");
			State mu2 = new RealParameter(0.0, "mu2");
			State pi = new UnitIntervalParameter(0.50, "theta");
			
			ArrayList<State> myList=new ArrayList<State>();
			myList.add(mu1);
			myList.add(mu2);
			myList.add(pi);
			
			myStates[i]=new CompositeState(myList);
		}
		
		Prior mu1Pri = new RealParameter.NormalPrior(0.0,10.0);
		Prior mu2Pri = new RealParameter.NormalPrior(0.0,10.0);
		Prior piPri = new UnitIntervalParameter.UniformPrior();
		
		ArrayList<Prior> myPriList = new ArrayList<Prior>();
		myPriList.add(mu1Pri);
		myPriList.add(mu2Pri);
		myPriList.add(piPri);
		
		Prior myPrior = new CompositeState.CompositeStatePrior(myPriList);

		
		Proposal mu1Prop = new RealParameter.NormalProposal(1.0, "Proposal for mu1");
		Proposal mu2Prop = new RealParameter.NormalProposal(1.0, "Proposal for mu2");
		Proposal piProp = new UnitIntervalParameter.BetaProposalWithNudge(3.0,0.005,"Proposal for pi");
		
		ArrayList<Proposal> myPropList = new ArrayList<Proposal>();
		myPropList.add(mu1Prop);
		myPropList.add(mu2Prop);
		myPropList.add(piProp);
		
		Proposal myProposal = new CompositeState.SweepCompositeProposal(myPropList, new int[]{1,1,1},"Proposal for mixture model");
		
		MCMCMC myChain = new MCMCMC(myStates,myProposal,myPrior,like,tempVec,true);
		
		myChain.run(100000,10000,10,1,"/home/user/Desktop/mixTest6P.dat",null,null);
	}

}
