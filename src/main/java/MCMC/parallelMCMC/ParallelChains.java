package MCMC.parallelMCMC;

import MCMC.CompositeState;
import MCMC.LikelihoodFunction;
import MCMC.PositiveParameter;
import MCMC.Prior;
import MCMC.Proposal;
import MCMC.RealParameter;
import MCMC.State;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;

import treebase.AlgorithmException;

/**
 * An abstract class that provides a framework for simulation from many 
 * MCMC chains. Sub-classes should override the abstract methods to tell 
 * the run method what information to calculate (and print) about the 
 * chains as a whole every cfFreq reporting steps. The run method prints 
 * this information to the file named by the user, or to the console.
 */
public abstract class ParallelChains implements Serializable{	
    
	private static final long serialVersionUID = 0;
	protected ChainExt [] theChains; //The chains in the ensemble.
    protected int numChains; //Number of chains in the ensemble.
       
    /**
     * Sets up ParallelChains with the given initial states, proposal, prior 
     * and likelihood function. Each chain gets its own copy of the proposal 
     * and the prior.
     * @param initialState an array of states corresponding to initial states of the 
     * different chains. Must be compatible with proposal and prior. No two 
     * entries may reference the same object.
     * @param proposal the proposal distribution.
     * @param prior the prior distribution.
     * @param likelihood the likelihood function (which will be evaluated at the given state). 
     */
    protected ParallelChains(State[] initialState, Proposal proposal, Prior prior, 
            LikelihoodFunction likelihood){
        // Compares by reference (==), not equals, so distinct objects with equal values pass. A
        // shared object ends the whole process with status 1 instead of throwing. The check is
        // quadratic in the number of chains.
        for(int i = 0; i < initialState.length; i++){
            for(int j = i + 1; j < initialState.length; j++){
                if(initialState[i] == initialState[j]){
                    System.out.println("The " + i + "th and " + j + 
                            "th components of initialState reference " +
                            "the same object. Exiting.");
                    System.exit(1);
                }
            }
        }
    	
    	numChains = initialState.length;
        theChains = new ChainExt[numChains];
        for(int i = 0; i < numChains; i++){
    	    // Each chain gets its own copy of the proposal and prior, but all chains share the one
    	    // likelihood object, and run drives them from separate threads.
    	    theChains[i] = new ChainExt(initialState[i], proposal.makeCopy(), prior.makeCopy(), likelihood);
        }
    }
    
    /**
     * Sets up ParallelChains with the given initial states, proposals, priors 
     * and likelihood function.
     * @param initialState an array of states corresponding to initial states of the 
     * different chains. Must be compatible with proposal and prior. There must be as many 
     * initial states as proposals and priors. No two entries may reference the same object.
     * @param proposal the proposal distribution (one for each chain).
     * @param prior the prior distribution (one for each chain).
     * @param likelihood the likelihood function (which will be evaluated at the given state). 
     */
    protected ParallelChains(State[] initialState, Proposal[] proposal, Prior[] prior, 
    		LikelihoodFunction likelihood){
    	
    	// Same reference check as the single-proposal constructor; it must run before any chain is
    	// built.
    	for(int i = 0; i < initialState.length; i++){
            for(int j = i + 1; j < initialState.length; j++){
                if(initialState[i] == initialState[j]){
                    System.out.println("The " + i + "th and " + j + 
                            "th components of initialState reference " +
                            "the same object. Exiting.");
                    System.exit(1);
                }
            }
        }
        
        numChains = initialState.length;
        theChains = new ChainExt[numChains];
        for(int i = 0; i < numChains; i++){
        	// Proposals and priors are used as given, not copied, so each slot should hold a
        	// distinct object. Arrays shorter than initialState throw
        	// ArrayIndexOutOfBoundsException.
        	theChains[i] = new ChainExt(initialState[i], proposal[i], prior[i], likelihood);
        }
    }
    
    /**
     * A constructor for the cases when one doesn't know what one's initial 
     * states should be. ParallelChains will be constructed with as many 
     * initial states as requested: they will be initialised by sampling from 
     * the prior.
     * @param nChains the number of chains in the ensemble.
     * @param proposal the proposal distribution.
     * @param prior the prior distribution.
     * @param likelihood the likelihood function (which will be evaluated 
     * at the initialised value of the chain). 
     */
    protected ParallelChains(int nChains, Proposal proposal, Prior prior, 
            LikelihoodFunction likelihood){
        // States are sampled from the caller's prior before it is copied per chain. If sample ever
        // returned one object twice, the reference check in the delegated constructor would exit.
        this(generateInitialStates(nChains, prior), proposal, prior, likelihood);
    }
    
    /**
     * Initialises a ParallelChains object from a previous run of MCMC chains.
     * @param savedChain the previous serialized ParallelChains object.
     */
	public ParallelChains(File savedChain){
    	// Fields are copied out of the deserialised object, which is then discarded. IO and class
    	// errors are only printed here, so the null check below turns them into a single
    	// exception.
    	ParallelChains chains = null;
        try (FileInputStream fileIn = new FileInputStream(savedChain);
            ObjectInputStream in = new ObjectInputStream(fileIn)) {
            chains = (ParallelChains) in.readObject();
    	} catch(IOException anEx) {
    		anEx.printStackTrace();
    	} catch(ClassNotFoundException anEx) {
    		System.out.println("ParallelChains class not found.");
    		anEx.printStackTrace();
    	}
        // If reading failed there is nothing to restore; the cause is printed above.
        if (chains == null) {
        	throw new IllegalArgumentException("Saved chains could not be read from " + savedChain.getPath() + ".");
        }
        theChains = chains.theChains;
        numChains = chains.numChains;
        for(int i = 0; i < numChains; i++){
        	// Marks each chain as restored so ChainRunner skips reseeding it.
        	theChains[i].setInitialisedFromSavedChain(true);
        }
    }
    
    /**
     * Leaves theChains null and numChains zero. A sub-class using this constructor must set both
     * before calling run.
     */
    public ParallelChains(){
    	// Default constructor used by sub-classes that want to define their own 
    	// initialisation.
    }
    
    /**
     * Generates a set of initialised states by sampling from the prior.
     * @param nChains the number of chains in the ensemble.
     * @param prior the prior distribution.
     * @return an array of initialised states.
     */
    protected static State[] generateInitialStates(int nChains, Prior prior){
    	// nChains of zero gives an empty array; a negative value throws
    	// NegativeArraySizeException.
    	State[] initialState = new State[nChains];
    	for(int i = 0; i < nChains; i++){
        	initialState[i] = prior.sample();
        }
        return initialState;
    }

    /**
     * Runs the chains for nits iterations each, after burnits iterations of burn in.
     * @param nits number of iterations to run the chain for (post burnin).
     * @param burnits number of iterations to run the chain for to burn in 
     * (ignored if appending to existing file).
     * @param thin thins chain by this amount (thin = 1 uses every iteration, 
     * thin = 2 every other iteration etc.).
     * @param cfFreq the frequency at which the calculated information about 
     * the MCMC chains is computed.
     * @param fileName the name of the file to output to; each chain writes to 
     * its own file derived from this name.
     * @param outFile a File where the between-chain summaries will be recorded 
     * (the console is used if null).
     * @param endSummaryFile a File where a summary of the performance of the
     * parallel MCMC will be recorded.
     */
    public void run(int nits, int burnits, int thin, int cfFreq, 
    		String fileName, File outFile, File endSummaryFile){
    	// Defaults: no serialisation, no appending, acceptance rates and the final summary
    	// printed.
    	run(nits, burnits, thin, cfFreq, fileName, outFile, endSummaryFile,
    			null, false, true);
    }
    
    /**
     * Runs the chains for nits iterations each, after burnits iterations of burn in.
     * @param nits number of iterations to run the chain for (post burnin).
     * @param burnits number of iterations to run the chain for to burn in 
     * (ignored if appending to existing file).
     * @param thin thins chain by this amount (thin = 1 uses every iteration, 
     * thin = 2 every other iteration etc.).
     * @param cfFreq the frequency at which the calculated information about 
     * the MCMC chains is computed.
     * @param fileName the name of the file to output to; each chain writes to 
     * its own file derived from this name.
     * @param outFile a File where the between-chain summaries will be recorded 
     * (the console is used if null).
     * @param serFile a File to serialise this object to for subsequent use (not written if null).
     * @param append whether to append to the existing output files, in which case no header is written.
     * @param endSummaryFile a File where a summary of the performance of the
     * parallel MCMC will be recorded.
     * @param printAccRate whether to print acceptance rates and the end-of-run 
     * between-chain summary.
     */
    public void run(int nits, int burnits, int thin, int cfFreq, 
    		String fileName, File outFile, File endSummaryFile, File serFile, boolean append,
    		boolean printAccRate){
    	
    	// Integer division: nits 1000 with cfFreq 100 gives 10 reports, and nits 1050 also gives
    	// 10. A cfFreq of zero throws ArithmeticException.
    	int nRpts = nits / cfFreq; //Number of times information about the parallel chains will be output.
    	Thread [] theThreads = new Thread[numChains];
    	State [] theStates = new State[numChains]; //Store for the current states of the chains. 
		String [] theFileNames = new String[numChains];
	    // Split the file name up by the file extension: the last dot after the last folder separator.
	    String [] fileNameArr = fileName.split("\\.(?=[^./\\\\]*$)");
	    
	    for(int i = 0; i < numChains; i++){
	    	
	    	// Name the output files according to the chain they belong to; a name without an
	    	// extension just gets the suffix, e.g. out gives outChain0 and out.dat outChain0.dat.
	    	theFileNames[i] = fileNameArr[0] + "Chain" + i + (fileNameArr.length > 1 ? "." + fileNameArr[1] : "");
	    	
	    }
	    
	    // One lock per chain for the start and report handshakes. Each chain must set resumed and
	    // notify while holding its own lock.
	    Object [] theLocks = new Object[numChains];
        for(int i = 0; i < numChains; i++){
            theLocks[i] = new Object();
        }
	    
	    PrintWriter out;
	    if(outFile == null){
	    	out =  new PrintWriter(System.out);
	    }else{
	    	try{ 
	    		out = new PrintWriter(new BufferedWriter(new FileWriter(outFile, append))); 
	    	} catch(IOException anErr) {
	    		System.out.println("Warning: output to file " + outFile.getName() + " failed: " +
	    				"writing output to console instead.");
	    		out =  new PrintWriter(System.out);
	    		// The console writer is only flushed at the end, so System.out stays open.
	    		outFile = null;
	    	}
	    }
	    // The header is skipped when appending, so the existing file keeps a single header.
	    if(!append){
	    	out.println(getHeader());
	    }
	    
		for(int j = 0; j < numChains; j++){
			ChainRunner chainRunner = new ChainRunner(theChains[j], theFileNames[j], theLocks[j], 
					nits, burnits, thin, append, printAccRate, cfFreq); 
			// The lock is taken before start, so the new thread cannot signal until this thread is
			// waiting. The loop on resumed guards against spurious wake-ups, and resetting it
			// makes the next wait block. Chains are started one at a time, each only after the
			// previous one has signalled.
			synchronized(theLocks[j]){
				theThreads[j] = new Thread(chainRunner);
				theThreads[j].start(); //Starts the chain's thread.
				try {
			        while(!theChains[j].resumed) theLocks[j].wait();
			        theChains[j].resumed = false;
			    } catch(InterruptedException anEx) {}
			}
		}
    
	    // The first snapshot is taken after every chain has signalled from the start-up handshake,
	    // so all chains are paused at a reporting point while their states are read.
	    for(int i = 0; i < nRpts; i++){
	    	
	    	for(int j = 0; j < numChains; j++){
	            // States are read under the chain's own monitor, the same one used to release it
	            // below.
	            synchronized(theChains[j]){
	            	theStates[j] = theChains[j].getCurrentState();
	            }
	        }
	    	try{
	         	out.println(computeBetweenChainSummary(theStates));
	         	out.flush();
	         } catch(AlgorithmException anEx){
	        	 System.out.println("Problem communicating between chains in ParallelChains: " + 
	        			 anEx.getMessage() ); 
	         }
	    	 
	    	// Let each chain continue and wait until it reaches its next reporting point.
	    	for(int j = 0; j < numChains; j++){ 
	    		
	    		// Lock order is this chain's lock, then the chain object. Any code in the chain
	    		// that needs both must take them in the same order, or the two threads can
	    		// deadlock. released is set under the chain's monitor so its wait sees it.
	    		synchronized(theLocks[j]){
	            	synchronized(theChains[j]){
	            		theChains[j].released = true;
	        	    	theChains[j].notify();
	        	    }
		    		try {
				        while(!theChains[j].resumed) theLocks[j].wait();
				        theChains[j].resumed = false;
				    } catch(InterruptedException anEx) {}
	    		}
			}
	    }
        
	    //Clean up.
	    for(int j = 0; j < numChains; j++){
	    	try { 
	    		// After the last report the chains are released once more, so joining waits for
	    		// them to finish their remaining iterations.
	    		theThreads[j].join();
	    	}catch (InterruptedException anEx){ 
	    		anEx.printStackTrace();
	    	}
		}
	    // Closing the console writer would close System.out, so it is only flushed.
	    if(outFile == null){
	    	out.flush();
	    }else{
	    	out.close();
	    }
	   
	    // endSummaryFile is passed on unchecked; implementations receive null if the caller passes
	    // null, as main does.
	    if(printAccRate){
		    // Print the end-of-run between-chain summary.
		    printFinalBetweenChainSummary(endSummaryFile);
	    }
	    
	    // Written after all threads have joined, so the saved chains hold their end-of-run state.
	    // Sub-class fields are serialised too and must be Serializable. Write errors are printed,
	    // not thrown.
	    if(serFile != null){
	    	try (FileOutputStream fileOut =
	             new FileOutputStream(serFile);
	             ObjectOutputStream outSt = new ObjectOutputStream(fileOut)) {
	             outSt.writeObject(this);
	        }catch(IOException i) {
	             i.printStackTrace();
	        }
	    }
    }
    
    /**
     * Write out a number of quantities that depend on the states of all the parallel chains. 
     * For example, one could keep track of the Gelman-Rubin statistic.
     * @param states the current states of the ensemble of Markov chains.
     * @return a string to print to the output file.
     */
    protected abstract String computeBetweenChainSummary(State[] states) throws AlgorithmException;
    
    /**
     * When the run method is called without appending, it will print a header 
     * at the start of the run.
     * @return a String to print in this header.
     */
    protected abstract String getHeader();
    
    /**
     * When the run method is called with printAccRate set to true, it will print a 
     * between-chain summary at the end of the run.
     * @param endChainDiagFile the file to print some end-of-run 
     * summary of the performance of the algorithm to.
     */
    protected abstract void printFinalBetweenChainSummary(File endChainDiagFile);
    
    private static class ChainRunner implements Runnable{
		 private ChainExt theChain;
		 private String theFileName;
		 private Object theLock;
		 private final int nits;
		 private final int burnits;
		 private final int thin;
		 private final int cfFreq;
		 private final boolean append;
		 private final boolean printAccRate;
	     private ChainRunner(ChainExt chain, String filename, 
	    		 Object lock, int numIters, int burnNumIters, int thinRate, boolean ap,
	    		 boolean print, int cf){
	    	 theChain = chain;
	    	 theFileName = filename;
	    	 theLock = lock;
	    	 nits = numIters;
	    	 burnits = burnNumIters;
	    	 thin = thinRate;
	    	 append = ap;
	    	 cfFreq = cf;
	    	 printAccRate = print;
	     }
		 
	     public void run(){
	    	 // The restored flag is set only by the File constructor; chains built any other way
	    	 // are reseeded before running.
	    	 if(!theChain.getInitialisedFromSavedChain()){
	    		theChain.resetRandomEngineSeed();
	    	 }
	    	 theChain.run(nits, burnits, thin, theFileName, theLock, append, printAccRate, cfFreq);
		 }
    }
    
    /**
     * Tests the ParallelChains class code.
     * @param args not used.
     * @throws AlgorithmException if there is a problem generating or calculating the likelihood.
     * @throws IOException declared for input/output problems.
     * @throws ClassNotFoundException declared for deserialisation problems.
     */
    public static void main(String[] args) throws AlgorithmException, IOException, ClassNotFoundException{
	    
	    LikelihoodFunction like = new LikelihoodFunction(){
			private static final long serialVersionUID = 0;
		    private double [] data = {2.54727922, 2.56699353, -0.05154237, 2.78500460, -0.93038510, 
					4.56560957,  0.41703805, -0.74089860, -1.85634829, -1.11857931};
		    // Normal log-likelihood: minus the sum of squared residuals over 2·sigmasq, minus
		    // n/2·log(2π·sigmasq). With n = 10 and sigmasq = 1 the second term is about -9.19.
		    public double logLikelihood(State x) throws AlgorithmException{
		    	CompositeState xx = (CompositeState)x;
		    	double mu = ((RealParameter) xx.getSubState(0)).getValue();
		    	double sigmasq = ((PositiveParameter) xx.getSubState(1)).getValue();
		    	double s = 0;
		    	for(int i = 0; i < data.length; i++){
		    		s = s - (data[i] - mu) * (data[i] - mu) * 0.5 / sigmasq;
		    	}
		    	s = s - 0.5 * data.length * Math.log(2 * Math.PI * sigmasq);
		    	// The value is cached on the state; logLikelihoodRatio treats NaN as not yet
		    	// computed.
		    	x.setLogLikelihood(s);
		        return s;
		    }
		    public double logLikelihoodRatio(State x, State y) throws AlgorithmException{
		    	double lx = x.getLogLikelihood();
		    	if(Double.isNaN(lx)) lx = logLikelihood(x);
		    	double ly = y.getLogLikelihood();
		    	if(Double.isNaN(ly)) ly = logLikelihood(y);
		    	return lx - ly;
		    }
		    public void checkCompatibility(MCMC.State x) throws AlgorithmException{
		    	if(!(x instanceof CompositeState)){
		    		throw new AlgorithmException("Likelihood not compatible with given state.");
		    	}
		    	if(!(((CompositeState)x).getSubState(0) instanceof RealParameter)){
		    		throw new AlgorithmException("Likelihood not compatible with given state.");
		    	}
		    	if(!(((CompositeState)x).getSubState(1) instanceof PositiveParameter)){
		    		throw new AlgorithmException("Likelihood not compatible with given state.");
		    	}
		    }
	    };
	    
	    State initialMu = new RealParameter(1.0, "mu");
	    State initialSigmasq = new PositiveParameter(1.0, "sigma_sq");
	    ArrayList<State> paramsList = new ArrayList<State>();
	    paramsList.add(initialMu); paramsList.add(initialSigmasq);
	    State myParams = new CompositeState(paramsList);
	    
	    // A second, separately built state with the same values, because the constructor rejects
	    // reusing one object.
	    State initialMu2 = new RealParameter(1.0, "mu");
	    State initialSigmasq2 = new PositiveParameter(1.0, "sigma_sq");
	    ArrayList<State> paramsList2 = new ArrayList<State>();
	    paramsList2.add(initialMu2); paramsList2.add(initialSigmasq2);
	    State myParams2 = new CompositeState(paramsList2);
	    
	    Prior muPrior = new RealParameter.NormalPrior(0.0,4.0);
	    Prior sigmasqPrior = new PositiveParameter.InverseGammaPrior(3.0, 2.0);
	    ArrayList<Prior> priorList = new ArrayList<Prior>();
	    priorList.add(muPrior); priorList.add(sigmasqPrior);
	    Prior myPrior =  new CompositeState.CompositeStatePrior(priorList);
	    
	    Proposal muProposal = new RealParameter.NormalProposal(2.5, "proposal for mu");
	    Proposal sigmasqProposal = new PositiveParameter.LogNormalProposal(1.0, "proposal for sigmasq");
	    ArrayList<Proposal> proposalList = new ArrayList<Proposal>();
	    proposalList.add(muProposal); proposalList.add(sigmasqProposal);
	    Proposal myProposal = new CompositeState.SweepCompositeProposal(proposalList, "proposal for mu and sigmasq");
	    
	    State [] initialState = new State[2];
	    initialState[0] = myParams;
	    initialState[1] = myParams2;
	    
	    class MyParallelChains extends ParallelChains{
	    	 public MyParallelChains(State [] initialState, Proposal proposal, Prior prior, 
	    	            LikelihoodFunction likelihood){
	    		 super(initialState, proposal, prior, likelihood);
	    	 }
	    	 
	    	 @Override
	    	 protected String computeBetweenChainSummary(State [] x){
				 return x[0].getValueString() + " " + x[1].getValueString();
	    	 }

	    	 @Override
	    	 protected String getHeader(){
	    		 // Reads chains 0 and 1, so this test class needs at least two chains.
	    		 return theChains[0].getCurrentState().getName() + " " + theChains[1].getCurrentState().getName();
	    	 }

			 @Override
			 protected void printFinalBetweenChainSummary(File endSummaryFile) {}
	    }
	    
	    ParallelChains myParallelChains = new MyParallelChains(initialState, myProposal, myPrior, like);
	    // 1000 iterations with cfFreq 100 gives 10 between-chain reports, after 2000 burn-in
	    // iterations.
	    myParallelChains.run(1000, 2000, 1, 100, 
	    		"/home/jdoe/Desktop/parallelChainTest.dat", 
	    		new File("/home/jdoe/Desktop/parallelChainTestSumm.dat"),
	    		null);
    }
}
