package MCMC;

import cern.jet.random.tdouble.DoubleUniform;
import cern.jet.random.tdouble.engine.DoubleMersenneTwister;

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

import simulation.Random;
import simulation.RandomEngineSeedSetter;

import treebase.AlgorithmException;

/**
 * Generic Markov Chain Monte Carlo implementation, using MH proposals. 
 * Acceptance probabilities are computed on the log scale.
 */


public class Chain implements Serializable, RandomEngineSeedSetter {
	
  private static final long serialVersionUID = 0L;
  
  protected State currentState;
  protected Proposal theProposal;
  protected Prior thePrior;
  protected LikelihoodFunction theLikelihood;
  protected DoubleUniform unif;
  
  /**
   * Last log likelihood that was not NaN; output prints this, so a state whose likelihood was
   * never computed still shows a number.
   */
  protected double realValuedLogLikelihood = Double.NaN; 
  
  /**
   * Engine kept with the chain so a restored run continues the same random stream.
   */
  protected DoubleMersenneTwister localCopyRandomEngine;
  
  /** used for saved chains */
  protected boolean initialisedFromSavedChain; 
  
  public Chain(State initialState, Proposal prop, Prior prior, LikelihoodFunction like){
    
    currentState = initialState;
    theProposal = prop;
    thePrior = prior;
    theLikelihood = like;
    unif = new DoubleUniform(Random.getEngine()
    		);
    initialisedFromSavedChain = false; 
    localCopyRandomEngine = null; 
    
    /* check compatibility of components */
    
    try {
		// Any incompatible component ends the process here, so a constructed Chain always has
		// matching parts.
		thePrior.checkCompatibility(currentState);
		theProposal.checkCompatibility(currentState);
		theLikelihood.checkCompatibility(currentState);
	} catch (AlgorithmException anErr) {
		System.out.println("Fatal error: MCMC chain requested for " +
				"incompatible types. " + anErr.getMessage());
		System.exit(1);
	}
  }
  
  /**
   * Restores a Chain previously serialized by 
   * {@link #run(int, int, int, File, File, boolean, boolean)}, so that the run 
   * can be continued.
   * 
   * @param savedChain file containing the serialized Chain
   */
  
  public Chain(File savedChain){
	  
	  /* read in Chain object */
	  
	  Chain chain = null;
	  try (FileInputStream fileIn =
                   new FileInputStream(savedChain);
         ObjectInputStream in = new ObjectInputStream(fileIn)) {
         chain = (Chain) in.readObject();
      } catch(IOException i) {
         i.printStackTrace();
      } catch(ClassNotFoundException c) {
         System.out.println("Chain class not found.");
         c.printStackTrace();
      }
    
    // If reading failed there is nothing to restore; the cause is printed above.
    if (chain == null) {
    	throw new IllegalArgumentException("Saved chain could not be read from " + savedChain.getPath() + ".");
    }
    currentState = chain.currentState;
    theProposal = chain.theProposal;
    thePrior = chain.thePrior;
    theLikelihood = chain.theLikelihood;
    unif = chain.unif;
    realValuedLogLikelihood = chain.realValuedLogLikelihood;
    initialisedFromSavedChain = true; 
    
    localCopyRandomEngine = chain.localCopyRandomEngine; 
    
  }
  
  public void resetRandomEngineSeed(){
	  
	  theProposal.resetRandomEngineSeed();
	  thePrior.resetRandomEngineSeed();
	  unif = new DoubleUniform(Random.getEngine()
	  		);
	  // Keeps the stored engine in step with the new seed, or a restored run would go back to the
	  // old stream.
	  localCopyRandomEngine = Random.getEngine();
  }
  
  
  /**
   * Runs the chain with default options: no serialization, no appending, 
   * acceptance rate printed at the end.
   */
   
  public void run(int nits, int burnits, int thin, File outFile) {
	  run(nits, burnits, thin, outFile, null, false, true); 
  }
  
  /**
   * Runs the chain. Iteration counts are given in sweeps and scaled by the 
   * number of proposals per sweep.
   * @param serFile if non-null, the Chain is serialized to this file after the run
   */
  public void run(int nits, int burnits, int thin, File outFile, File serFile, 
		  boolean append, boolean printAccRate){
    
	  // a restored chain continues with its saved random engine
	  if (initialisedFromSavedChain) Random.setEngine(localCopyRandomEngine);
	  else localCopyRandomEngine = Random.getEngine(); 
	  // Counts are given in sweeps; with 2 proposals per sweep, nits=1000 and thin=5 give 2000
	  // steps and output every 10.
	  int proposalsPerSweep = theProposal.getNumProposalPerSweep();    
	  nits *= proposalsPerSweep;
	  burnits *= proposalsPerSweep;
	  thin *= proposalsPerSweep;
	  
	  PrintWriter out;
	  if (outFile == null){
		  out = new PrintWriter(System.out);
	  }
	  else{
		  try {
			  out = new PrintWriter(new BufferedWriter(new FileWriter(outFile, 
					  append)));
		  }
		  catch (IOException anErr){
			  System.out.println("Warning: output to file "
				  + outFile.getName() + " failed: " 
				  + "writing output to console instead.");
			  out = new PrintWriter(System.out); 
			  // The console writer is only flushed at the end, so System.out stays open.
			  outFile = null;
		  }
	  }
	  
	  // Appending skips the header so a continued run extends one table.
	  if (!append) printHeader(out);
	  
	  double a = 0.0;
	  State proposedState = null; 
	  
	  /* MCMC main loop */
	  
	  for (int i=0; i<(nits+burnits); i++){
	
		  /* so we don't get old states from previous iterations */			  
		  a = 0.0;
		  // Reset so a failed step cannot reuse the previous iteration's proposal or probability.
		  proposedState = null; 
		  
		  try {
			  
			  try{
				  
				  /* propose next step */
				  
				  proposedState = theProposal.sample(currentState);  
				  
				  /* compute acceptance probability */
				  
				  a = computeAcceptanceProbability(proposedState);
			  }
			  
			  /* deal with proposal, prior and likelihood issues relating to 
			   * the acceptance probability */
			  
			  catch (AcceptanceException accEx){
				  proposedState = handleAcceptanceException(accEx);
				  // Log scale: 1.0 is above log(u) for every u in (0,1), so the move is always
				  // taken.
				  a = 1.0; 	
			  }
			  catch (LikelihoodException likeEx){
				  // The likelihood code supplies the proposed state and its own log ratio in place
				  // of the usual one.
				  proposedState = likeEx.theState; 
				  a = handleLikelihoodException(proposedState, 
						  likeEx.logLikeRatio);
			  }
			  catch (BespokeProposalException multiEx){
				  handleBespokeProposalException(multiEx);
				  // The bespoke update has already changed the current state in place, so the
				  // "move" keeps that state.
				  proposedState = currentState; 
				  a = 1.0; 
			  }
			  catch (FixedParameterException fixEx){
				  // A fixed parameter keeps the current state; the step still counts as accepted.
				  proposedState = currentState; 
				  a = 1.0; 
			  }
		  }
		  catch (AlgorithmException anEx){
			  System.out.println("Warning executing MCMC main loop: " + anEx.getMessage() 
					  + " Zero density?");
			  // Negative infinity means rejection; proposedState may be null here but is never
			  // assigned.
			  a = Double.NEGATIVE_INFINITY;
		  }
			  
		  /* accept on the log scale */
		  if (Math.log(unif.nextDouble()) < a){
			  currentState = proposedState;
			  theProposal.incrementAcceptanceCount();
		  }	
		  
		  theProposal.incrementProposalCount(); 
	  
		  // A NaN keeps the last real log likelihood, so output does not print NaN.
		  if (!Double.isNaN(currentState.getLogLikelihood())){
			  realValuedLogLikelihood = currentState.getLogLikelihood();
		  }
		  
		  // Non-short-circuit & is harmless here; after burn-in every thin-th step prints: with
		  // thin=3, steps burnits+2, burnits+5, and so on.
		  if ((i >= burnits) & (((i - burnits)+1) % thin == 0)){
			  output(out);
		  }
	  }
	  
	  if (printAccRate) out.print(theProposal.getAcceptanceRate());
	  
	  // The console writer is only flushed, so System.out stays open.
	  if (outFile == null) {
		  out.flush();
	  }
	  else{
		  out.close();
	  }
	  
	  if (printAccRate) theProposal.printNumericalSummary();
	  
	  // Serialized after output closes, so the saved chain holds the final state and engine for a
	  // later restart.
	  if (serFile != null){
		  try (FileOutputStream fileOut =
	                  new FileOutputStream(serFile);
	        ObjectOutputStream outSt = new ObjectOutputStream(fileOut)) {
	        outSt.writeObject(this);
	     } catch(IOException i) {
	         i.printStackTrace();
	     }
	  }
  }
  
  /**
   * Prints out header line
   */
  
  public void printHeader(PrintWriter out){
	  	out.println(currentState.getName().trim() + " " 
	  			+ "LogLikelihood");
  }
  
  /**
   * Prints the current state's values and the last real-valued log likelihood.
   */
  
  public void output(PrintWriter out){
	  out.println(currentState.getValueString().trim() + " " +  
			  String.format("%7.7f", realValuedLogLikelihood));
  }
  
  /**
   * Computes the log acceptance probability. AcceptanceException and 
   * LikelihoodException are handled during the MCMC step.
   */
  
  public double computeAcceptanceProbability(State proposedState) 
  	throws AlgorithmException{
	  
	  // Proposal ratio takes (current, proposed) while prior and likelihood take (proposed,
	  // current); together they form the log MH ratio.
	  return ( theProposal.logDensityRatio(currentState, proposedState) +
			  thePrior.logDensityRatio(proposedState, currentState) +
			  theLikelihood.logLikelihoodRatio(proposedState, currentState) ) ; 
  }
  
  /**
   * Default behaviour; returns proposed state sampled from the full conditional 
   * distribution.
   * 
   * @throws AlgorithmException 
   */
  
  public State handleAcceptanceException(AcceptanceException accEx) 
  	throws AlgorithmException{
		  
	  // The FCD draws from the current state, so the result depends on this chain's state and
	  // prior.
	  return accEx.theFCD.sample(currentState, thePrior); 
  }
  
  /**
   * Recomputes the log acceptance probability using the log likelihood ratio 
   * supplied with a LikelihoodException.
   */
  
  public double handleLikelihoodException(State proposedState, 
		  double logLikelihoodRatio) 
  	throws AlgorithmException{
	  
	  // Same as computeAcceptanceProbability, but with the supplied likelihood ratio.
	  return ( theProposal.logDensityRatio(currentState, proposedState) +
			  thePrior.logDensityRatio(proposedState, currentState) + 
			  logLikelihoodRatio ) ; 
  }
  
  /**
   * Updates the current state using the BespokeProposal carried by the exception.
   */

  public void handleBespokeProposalException(BespokeProposalException multiEx) 
  	throws AlgorithmException{
	  // Only the three-argument update is used; the ratio form is never called here.
	  multiEx.theBespokeProposal.update(theLikelihood, thePrior, currentState); 
  }
  
  
  /**
   * Informal tester: normal model with unknown mean and variance.
   */
  public static void main(String[] argv) throws AlgorithmException{
	  
	  State initialMu = new RealParameter(1.0, "mu");
	  State initialSigmasq = new PositiveParameter(1.0, "sigma_sq");
	  ArrayList<State> paramsList = new ArrayList<State>(); 
	  paramsList.add(initialMu);
	  paramsList.add(initialSigmasq);
	  State initialState = new CompositeState(paramsList);
	        
	  Prior muPrior = new RealParameter.NormalPrior(0.0,4.0);
	  Prior sigmasqPrior = new PositiveParameter.InverseGammaPrior(3.0,2.0);
	  ArrayList<Prior> priorList = new ArrayList<Prior>(); 
	  priorList.add(muPrior);
	  priorList.add(sigmasqPrior);
	  Prior myPrior = new CompositeState.CompositeStatePrior(priorList);
	  
	  Proposal muProposal = 
	    new RealParameter.NormalProposal(2.5, "proposal for mu");
	  Proposal sigmasqProposal = 
	    new PositiveParameter.LogNormalProposal(1.0, 
	            "proposal for sigmasq");
	  	  
	  ArrayList<Proposal> proposalList = new ArrayList<Proposal>(); 
	  proposalList.add(muProposal);
	  proposalList.add(sigmasqProposal);	  
	  Proposal myProposal = 
	    new CompositeState.SweepCompositeProposal(proposalList, 
	    		"proposal for mu and sigmasq");
	   
	  class MyLikelihoodFunction implements LikelihoodFunction {
	        
	        private static final long serialVersionUID = 0L;
	        private double[] data = {2.54727922, 2.56699353, -0.05154237, 
	                2.7850046, -0.9303851, 4.56560957, 0.41703805, -0.7408986, 
	                -1.85634829, -1.11857931};
	                  
	        public double logLikelihood(State x) throws AlgorithmException{
	            
	            CompositeState xx = (CompositeState) x; 
	            double mu = ((RealParameter)xx.getSubState(0)).getValue();
	            double sigmasq = ((PositiveParameter)xx.getSubState(1)).getValue();
	            
	            double s = 0.0;
	            for (int i=0; i<data.length; i++){
	                // Gaussian log density summed over the data: -(x-mu)^2/(2 sigma_sq) per point.
	                s += -(data[i] - mu)*(data[i] - mu) * 0.5 / sigmasq;
	            }
	            // Normalising term -n/2 log(2 pi sigma_sq); with n=10 and sigma_sq=1 this is about
	            // -9.19.
	            s += -0.5 * data.length * Math.log(2*Math.PI * sigmasq);
	            // Cached on the state so later ratios skip recomputation.
	            x.setLogLikelihood(s);
	            return s;
	        }
	        
	        public double logLikelihoodRatio(State x, State y) 
	        throws AlgorithmException{
	            
	            double lx = x.getLogLikelihood();
	            // NaN marks a likelihood not yet computed; compute it only then.
	            if (Double.isNaN(lx)){ lx = logLikelihood(x); }
	            double ly = y.getLogLikelihood();
	            if (Double.isNaN(ly)){ ly = logLikelihood(y); }
	            return lx - ly;
	        }
	        
	        public void checkCompatibility(State x) 
	        throws AlgorithmException{
	            // Sub-state 0 must be a RealParameter and sub-state 1 a PositiveParameter,
	            // matching the casts in logLikelihood.
	            if ( !(x instanceof CompositeState) ||
	              !(((CompositeState)x).getSubState(0) 
	                      instanceof RealParameter) ||
	              !(((CompositeState)x).getSubState(1) 
	                      instanceof PositiveParameter) ){
	                   throw new 
	                    AlgorithmException("Likelihood not compatible "
	                        + "with given state.");
	            }
	        }
		}
	  
	  LikelihoodFunction like = new MyLikelihoodFunction();
	    
	  Chain myChain = new Chain(initialState, myProposal, myPrior, like);
	  // Counts are in sweeps; the chain scales them by the proposals per sweep.
	  myChain.run(2000, 200000000, 1, new File("/home/user/Desktop/testMCMCFull.dat"));
	   
  }

  
 
}
