package MCMC.manualexamples;

import MCMC.Chain;
import MCMC.CompositeState;
import MCMC.LikelihoodFunction;
import MCMC.PositiveParameter;
import MCMC.Prior;
import MCMC.Proposal;
import MCMC.State;
import MCMC.standardmodel.HKY85Parameters;
import MCMC.standardmodel.SubstitutionModelParameters;

import java.util.ArrayList;

import lanrevel.Alignment;
import lanrevel.GammaQuantileCalculator;
import lanrevel.HKY85Model;

import simulation.GammaDistribution;

import treebase.AlgorithmException;
import treebase.Tree;

public class Example8A {

	public static void main(String[] args) throws AlgorithmException {

		/* We simulate data and draw samples for the HKY85 model + discrete gamma model for rate heterogeneity. */
		String s = "((((((((((A:0.000823,B:0.000000):0.001646,C:0.003299):0.005830,(F:0.008188,G:0.001858):0.023690):0.001494,(E:0.002774,D:0.008300):0.004839):0.024146,H:0.014971):0.033628,I:0.063138):0.023511,(J:0.379444,((L:0.167332,K:0.205401):0.281474,M:0.087712):0.312971):0.061884):0.581414,((((P:0.063491,O:0.042990):0.574644,Q:0.445971):0.368403,R:0.492293):0.701007,N:2.456527):0.329389):0.562472,U:7.765066):2.306053,S:0.137783,T:0.350366);";
		
		Tree myTree = new Tree(s);
		
		HKY85Model myModel = new HKY85Model(	new double[] {0.2,0.2,0.3,0.3},2.0 );
		
		/* Simulate a data alignment conditional on the model and tree. */
		
		int numSites = 1000;
		// One relative rate is drawn per site, so rates must have exactly numSites entries to
		// match the alignment length.
		double [] rates =new double[numSites];
		// Both arguments are 0.7; which parameterisation GammaDistribution uses is not shown, so
		// keep them equal when changing the shape.
		GammaDistribution rateSampler = new GammaDistribution(0.7,0.7);
		for (int i = 0; i < numSites; i++)
			rates[i] = rateSampler.sample();
		
		Alignment myAlignment = myModel.simulateAlignment(myTree, rates);
		
		/* Now we set up a likelihood function for the joint posterior distribution of the substitution parameters
		 * and gamma shape parameter. The likelihood function is straightforward. */
		
		class MyLikelihood implements LikelihoodFunction {
			
			private static final long serialVersionUID = 0L;

			
			/* The tree and alignment are treated as fixed and are set in the constructor. */
			private final Tree theTree;
			private final Alignment theAlignment;
			private GammaQuantileCalculator quantileCalc;
			private double [] relativeRates;
			private double [] rateProbabilities;
			
			private final int numCategories;
			
			public MyLikelihood(Alignment a, Tree t, int n) {
				theTree = t;
				theAlignment = a;
				numCategories = n;
				
				quantileCalc = GammaQuantileCalculator.getInstance();
				relativeRates = new double[numCategories];
				rateProbabilities = new double[numCategories];
				// Categories are equally weighted, e.g. 4 categories give probability 0.25 each;
				// numCategories must be positive or f becomes infinite.
				double f = 1.0 / numCategories;
				for (int i = 0; i < numCategories; i++)
					rateProbabilities[i] = f;
				
			}
			
			@Override
			public void checkCompatibility(State x) throws AlgorithmException {
				if (!(x instanceof CompositeState))
					throw new AlgorithmException("Parameter likelihood function not compatible with given state.");
				
				// The lookups only test that both sub-states exist; a missing one is rethrown with
				// the original message attached.
				try {
					((CompositeState) x).getSubState(SubstitutionModelParameters.class);
					((CompositeState) x).getSubState(PositiveParameter.class);
				} catch (AlgorithmException anEx) {
					throw new AlgorithmException("Parameter likelihood function is not compatible with given state: "+anEx.getMessage());
				}
			}

			@Override
			public double logLikelihood(State x) throws AlgorithmException {
				CompositeState xx = (CompositeState) x;
				/* Extract substitution model parameters and gamma shape parameter from composite state */
				SubstitutionModelParameters substParams = (SubstitutionModelParameters) xx.getSubState(SubstitutionModelParameters.class);
				PositiveParameter rateParams = (PositiveParameter) xx.getSubState(PositiveParameter.class);
				/* Determine relative rates of the categories */
				quantileCalc.setRates(relativeRates, rateParams.getValue());
				/* Calculate data likelihood conditional on substitution model parameters and relative rates */
				double l = substParams.theModel.logLikelihood(theTree, theAlignment, relativeRates, rateProbabilities);
				// The value is cached on the state so that logLikelihoodRatio can reuse it instead
				// of recomputing.
				x.setLogLikelihood(l);
				return l;
			}

			@Override
			public double logLikelihoodRatio(State x, State y) throws AlgorithmException {
				// NaN marks a state whose likelihood has not been computed yet; only such states
				// are evaluated here.
				double lx = x.getLogLikelihood();
				if (Double.isNaN(lx))
					lx = logLikelihood(x);
				double ly = y.getLogLikelihood();
				if (Double.isNaN(ly))
					ly = logLikelihood(y);
				
				// The result is a log ratio, x over y.
				return lx - ly;
			}
			
		}
		
		// Four discrete gamma categories are used for the rates.
		MyLikelihood theLikelihood = new MyLikelihood (myAlignment, myTree, 4);
		
		/* We now set up the state. First, we set up the substitution parameters + priors. To avoid all the effort of
		 * writing some new classes we will use the standard substitution models. */
		
		HKY85Parameters substParams = new HKY85Parameters(new double[] {0.25,0.25,0.25,0.25},1.0);
		// The shape starts at 1.0 while the data were simulated with 0.7, so the chain has to move
		// towards it.
		PositiveParameter rateParams = new PositiveParameter(1.0,"gammaShape");
		
		ArrayList<State> stateList = new ArrayList<State>();
		stateList.add(substParams);
		stateList.add(rateParams);
		// The order of sub-states here must match the order of priors and proposals below.
		State myParams = new CompositeState(stateList);

		
		Prior substPrior = new HKY85Parameters.HKY85Prior(new double[] {0.25,0.25,0.25,0.25},1.0,1.0,1.0);
		Prior ratePrior =  new PositiveParameter.GammaPrior(1.0,1.0);
		ArrayList<Prior> priors = new ArrayList<Prior>();
		priors.add(substPrior);
		priors.add(ratePrior);
		Prior myPrior = new CompositeState.CompositeStatePrior(priors);
		
		
		Proposal substProposal = new HKY85Parameters.HKY85Proposal(1500.0,0.3);
		Proposal rateProposal = new PositiveParameter.LogNormalProposal(0.2,"Gamma shape parameter proposal");
		
		ArrayList<Proposal> props = new ArrayList<Proposal>();
		props.add(substProposal);
		props.add(rateProposal);
		
		// Each sub-proposal runs as many times per sweep as it reports for itself.
		Proposal myProposal = new CompositeState.SweepCompositeProposal(props, new int [] {substProposal.getNumProposalPerSweep(), 
				rateProposal.getNumProposalPerSweep() },"HKY85 + discrete gamma proposal");
		
		
		Chain myChain = new Chain(myParams,myProposal,myPrior,theLikelihood);
		
		// Arguments are passed positionally; their meaning is defined by Chain.run.
		myChain.run(1000,500,2,null);
		
		
		
	}
	
}
