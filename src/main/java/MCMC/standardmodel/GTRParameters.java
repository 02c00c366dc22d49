/*
 * Represents the general time-reversible nucleotide substitution model as an MCMC state. The state
 * holds a four-entry base composition and five positive rate ratios, and keeps a GTRModel in step
 * with them. Components are always registered in one order: composition, then the GA, CA, TA, CG
 * and TG ratios. GTRPrior and GTRProposal follow the same order, so that index i means the same
 * component in the state, its prior and its proposal. The main method simulates an alignment under
 * known values and then runs a chain to estimate them, along with a gamma rate-shape parameter.
 */
package MCMC.standardmodel;

import MCMC.Chain;
import MCMC.CompositeState;
import MCMC.LikelihoodFunction;
import MCMC.PositiveParameter;
import MCMC.Prior;
import MCMC.ProbabilityVector;
import MCMC.Proposal;
import MCMC.ProposalException;
import MCMC.State;

import java.util.ArrayList;

import lanrevel.Alignment;
import lanrevel.GTRModel;
import lanrevel.GammaQuantileCalculator;

import treebase.AlgorithmError;
import treebase.AlgorithmException;
import treebase.Tree;

public class GTRParameters extends SubstitutionModelParameters {
    private static final long serialVersionUID = 0L;

	/**
	 * Four base frequencies labelled in the order A, G, C, T. Index 0 of the component list.
	 */
	protected ProbabilityVector composition;
	protected PositiveParameter rhoRatioGA;
	protected PositiveParameter rhoRatioCA;
	protected PositiveParameter rhoRatioTA;
	protected PositiveParameter rhoRatioCG;
	protected PositiveParameter rhoRatioTG;

	/**
	 * Rejects input unless there are exactly four composition entries and five ratios. An
	 * AlgorithmError is thrown before any field is set. For example, cp {0.25,0.25,0.25,0.25} with
	 * rho {1,1,1,1,1} passes.
	 */
	public GTRParameters(double[] cp, double[] rho) throws AlgorithmException {
		if (cp.length != 4) {
			throw new AlgorithmError("GTR model requires composition vector of length 4.");
		} // end if
		if (rho.length != 5) {
			throw new AlgorithmError("GTR model requires rho vector of length 5.");
		} // end if
		name = "GTR_parameters";
		composition = new ProbabilityVector(cp,"piA piG piC piT");
		rhoRatioGA = new PositiveParameter(rho[0],"rhoGA_ratio");
		rhoRatioCA = new PositiveParameter(rho[1],"rhoCA_ratio");
		rhoRatioTA = new PositiveParameter(rho[2],"rhoTA_ratio");
		rhoRatioCG = new PositiveParameter(rho[3],"rhoCG_ratio");
		rhoRatioTG = new PositiveParameter(rho[4],"rhoTG_ratio");
		// The model is built from the raw arrays, not from the parameter objects. It is only kept
		// in step with them through updateModel.
		theModel = new GTRModel(cp,rho);
		addComponent(composition);
		addComponent(rhoRatioGA);
		addComponent(rhoRatioCA);
		addComponent(rhoRatioTA);
		addComponent(rhoRatioCG);
		addComponent(rhoRatioTG);
	} // end GTRParameters::constructor


	/**
	 * Used by GTRPrior.sample and GTRProposal.sample to wrap component objects that already exist.
	 * The objects are stored as given, and no length check is made here.
	 */
	private GTRParameters(ProbabilityVector cp, PositiveParameter ratio1, PositiveParameter ratio2, 
						PositiveParameter ratio3, PositiveParameter ratio4, PositiveParameter ratio5) {
		name = "GTR_parameters";
		composition = cp;
		rhoRatioGA = ratio1;
		rhoRatioCA = ratio2;
		rhoRatioTA = ratio3;
		rhoRatioCG = ratio4;
		rhoRatioTG = ratio5;
		addComponent(composition);
		addComponent(rhoRatioGA);
		addComponent(rhoRatioCA);
		addComponent(rhoRatioTA);
		addComponent(rhoRatioCG);
		addComponent(rhoRatioTG);
		// Ratio values go to the model in the fixed GA, CA, TA, CG, TG order, matching the public
		// constructor's rho array.
		theModel = new GTRModel(cp.getValue(), new double[] {ratio1.getValue(), ratio2.getValue(), ratio3.getValue(), 
						ratio4.getValue(), ratio5.getValue() });
	} // end GTRParameters::constructor

	/**
	 * Returns every component label, space-separated and in component order, rather than the name
	 * field set in the constructors.
	 */
	public String getName() {
		return "piA piG piC piT rhoGA_ratio rhoCA_ratio rhoTA_ratio rhoCG_ratio rhoTG_ratio";
	} // end GTRParameters::getName

	/**
	 * Pushes the current component values into the existing model object. Without this call, the
	 * model keeps the values it was built with.
	 */
	public void updateModel() {
		try {
			((GTRModel) theModel).changeParameters(composition.getValue(),
													new double[] { rhoRatioGA.getValue(), rhoRatioCA.getValue(), rhoRatioTA.getValue(), 
																	rhoRatioCG.getValue(), rhoRatioTG.getValue() });
		}
		catch (AlgorithmException anEx) {
			System.out.println("Error updating parameters in GTR model. This should not be possible.");
		}
	} // end GTRParameters::updateModel

	/**
	 * Prior over a whole GTRParameters state. It combines one composition prior with five ratio
	 * priors, added in component order.
	 */
	public static class GTRPrior extends CompositeState.CompositeStatePrior {
        private static final long serialVersionUID = 0L;

		protected Prior compPrior;

		protected Prior ratioGAPrior;
		protected Prior ratioCAPrior;
		protected Prior ratioTAPrior;
		protected Prior ratioCGPrior;
		protected Prior ratioTGPrior;

		/**
		 * Every ratio gets its own GammaPrior object, all with the same shape and scale. A p array
		 * whose length is not four is rejected.
		 */
		public GTRPrior(double[] p, double conc, double ratioShape, double ratioScale) throws AlgorithmException {
			if (p.length != 4) {
				throw new AlgorithmError("GTR prior requires composition vector of length 4.");
			} // end if
			compPrior = new ProbabilityVector.DirichletPrior(p, conc);
			ratioGAPrior = new PositiveParameter.GammaPrior(ratioShape, ratioScale);
			ratioCAPrior = new PositiveParameter.GammaPrior(ratioShape, ratioScale);
			ratioTAPrior = new PositiveParameter.GammaPrior(ratioShape, ratioScale);
			ratioCGPrior = new PositiveParameter.GammaPrior(ratioShape, ratioScale);
			ratioTGPrior = new PositiveParameter.GammaPrior(ratioShape, ratioScale);
			addComponentPrior(compPrior);
			addComponentPrior(ratioGAPrior);
			addComponentPrior(ratioCAPrior);
			addComponentPrior(ratioTAPrior);
			addComponentPrior(ratioCGPrior);
			addComponentPrior(ratioTGPrior);
		} // end GTRPrior::constructor

		/**
		 * Entries 0 to 4 of the shape and scale arrays go to GA, CA, TA, CG and TG in turn. Arrays
		 * with fewer than five entries fail with an index exception partway through.
		 */
		public GTRPrior(double[] p, double conc, double[] ratioShape, double[] ratioScale) throws AlgorithmException {
			if (p.length != 4) {
				throw new AlgorithmError("GTR prior requires composition vector of length 4.");
			} // end if
			compPrior = new ProbabilityVector.DirichletPrior(p, conc);
			ratioGAPrior = new PositiveParameter.GammaPrior(ratioShape[0], ratioScale[0]);
			ratioCAPrior = new PositiveParameter.GammaPrior(ratioShape[1], ratioScale[1]);
			ratioTAPrior = new PositiveParameter.GammaPrior(ratioShape[2], ratioScale[2]);
			ratioCGPrior = new PositiveParameter.GammaPrior(ratioShape[3], ratioScale[3]);
			ratioTGPrior = new PositiveParameter.GammaPrior(ratioShape[4], ratioScale[4]);
			addComponentPrior(compPrior);
			addComponentPrior(ratioGAPrior);
			addComponentPrior(ratioCAPrior);
			addComponentPrior(ratioTAPrior);
			addComponentPrior(ratioCGPrior);
			addComponentPrior(ratioTGPrior);
		} // end GTRPrior::constructor
		
		/**
		 * Takes existing priors as given. The list must hold at least five, in GA, CA, TA, CG, TG
		 * order.
		 */
		public GTRPrior (Prior propp, ArrayList<Prior> ratiop) {
			compPrior = propp;
			ratioGAPrior = ratiop.get(0);
			ratioCAPrior = ratiop.get(1);
			ratioTAPrior = ratiop.get(2);
			ratioCGPrior = ratiop.get(3);
			ratioTGPrior = ratiop.get(4);
			addComponentPrior(compPrior);
			addComponentPrior(ratioGAPrior);
			addComponentPrior(ratioCAPrior);
			addComponentPrior(ratioTAPrior);
			addComponentPrior(ratioCGPrior);
			addComponentPrior(ratioTGPrior);
		} // end GTRPrior::constructor
		
		/**
		 * Copies each sub-prior through its own makeCopy, then rebuilds the composite through the
		 * list constructor.
		 */
		public Prior makeCopy () {
			Prior propp = compPrior.makeCopy();
			ArrayList<Prior> ratiop = new ArrayList<Prior>();
			ratiop.add(ratioGAPrior.makeCopy());
			ratiop.add(ratioCAPrior.makeCopy());
			ratiop.add(ratioTAPrior.makeCopy());
			ratiop.add(ratioCGPrior.makeCopy());
			ratiop.add(ratioTGPrior.makeCopy());
			return new GTRPrior(propp, ratiop);
		} // end makeCopy

		/**
		 * Draws each component independently and wraps the draws in a new state. The casts require
		 * the composition prior to yield a ProbabilityVector and each ratio prior to yield a
		 * PositiveParameter.
		 */
		public State sample() {
			return new GTRParameters((ProbabilityVector) compPrior.sample(), (PositiveParameter) ratioGAPrior.sample(), 
									  (PositiveParameter) ratioCAPrior.sample(), (PositiveParameter) ratioTAPrior.sample(), 
									  (PositiveParameter) ratioCGPrior.sample(), (PositiveParameter) ratioTGPrior.sample());
		} // end GTRPrior::sample

		/**
		 * Only GTRParameters states are accepted. Any other state type raises AlgorithmException.
		 */
		public void checkCompatibility(State x) throws AlgorithmException {
			if (! (x instanceof GTRParameters))
				throw new AlgorithmException("GTR prior not compatible with given state.");
		} // end GTRPrior::checkCompatibility

	} // end GTRParameters.GTRPrior


	/**
	 * Changes one component per call and cycles through the six sub-proposals. Each is registered
	 * with a repeat count of one.
	 */
	public static class GTRProposal extends CompositeState.SweepCompositeProposal {
		private static final long serialVersionUID = 0L;

		protected Proposal compProposal;
		protected Proposal rhoRatioGAProposal;
		protected Proposal rhoRatioCAProposal;
		protected Proposal rhoRatioTAProposal;
		protected Proposal rhoRatioCGProposal;
		protected Proposal rhoRatioTGProposal;

		/**
		 * All five ratio proposals share one log-normal step size. The composition proposal works
		 * on a four-entry vector with concentration conc.
		 */
		public GTRProposal(double conc, double ratiossd) throws AlgorithmException {
			super("GTR proposal", 6);
			compProposal = new ProbabilityVector.DirichletProposal(4, conc, "Composition proposal");
			rhoRatioGAProposal = new PositiveParameter.LogNormalProposal(ratiossd, "Rho GA ratio proposal");
			rhoRatioCAProposal = new PositiveParameter.LogNormalProposal(ratiossd, "Rho CA ratio proposal");
			rhoRatioTAProposal = new PositiveParameter.LogNormalProposal(ratiossd, "Rho TA ratio proposal");
			rhoRatioCGProposal = new PositiveParameter.LogNormalProposal(ratiossd, "Rho CG ratio proposal");
			rhoRatioTGProposal = new PositiveParameter.LogNormalProposal(ratiossd, "Rho TG ratio proposal");
			addProposal(compProposal,1);
			addProposal(rhoRatioGAProposal,1);
			addProposal(rhoRatioCAProposal,1);
			addProposal(rhoRatioTAProposal,1);
			addProposal(rhoRatioCGProposal,1);
			addProposal(rhoRatioTGProposal,1);
		} // end GTRParameters.GTRProposal::constructor

		/**
		 * ratiossd entries 0 to 4 set the step size for GA, CA, TA, CG and TG respectively.
		 */
		public GTRProposal(double conc, double[] ratiossd) throws AlgorithmException {
			super("GTR proposal", 6);
			compProposal = new ProbabilityVector.DirichletProposal(4, conc, "Composition proposal");
			rhoRatioGAProposal = new PositiveParameter.LogNormalProposal(ratiossd[0], "Rho GA ratio proposal");
			rhoRatioCAProposal = new PositiveParameter.LogNormalProposal(ratiossd[1], "Rho CA ratio proposal");
			rhoRatioTAProposal = new PositiveParameter.LogNormalProposal(ratiossd[2], "Rho TA ratio proposal");
			rhoRatioCGProposal = new PositiveParameter.LogNormalProposal(ratiossd[3], "Rho CG ratio proposal");
			rhoRatioTGProposal = new PositiveParameter.LogNormalProposal(ratiossd[4], "Rho TG ratio proposal");
			addProposal(compProposal,1);
			addProposal(rhoRatioGAProposal,1);
			addProposal(rhoRatioCAProposal,1);
			addProposal(rhoRatioTAProposal,1);
			addProposal(rhoRatioCGProposal,1);
			addProposal(rhoRatioTGProposal,1);
		} // end GTRParameters.GTRProposal::constructor
		
		public GTRProposal (Proposal propp, ArrayList<Proposal> ratiosp){
			super("GTR proposal", 6);
			compProposal = propp;
			rhoRatioGAProposal = ratiosp.get(0);
			rhoRatioCAProposal = ratiosp.get(1);
			rhoRatioTAProposal = ratiosp.get(2);
			rhoRatioCGProposal = ratiosp.get(3);
			rhoRatioTGProposal = ratiosp.get(4);
			addProposal(compProposal,1);
			addProposal(rhoRatioGAProposal,1);
			addProposal(rhoRatioCAProposal,1);
			addProposal(rhoRatioTAProposal,1);
			addProposal(rhoRatioCGProposal,1);
			addProposal(rhoRatioTGProposal,1);
		} // end GTRParameters.GTRProposal::constructor
		
		/**
		 * Copies each sub-proposal independently, so the copy shares no proposal objects with the
		 * original.
		 */
		public Proposal makeCopy() {
			Proposal propp = compProposal.makeCopy();
			ArrayList<Proposal> ratiop = new ArrayList<Proposal>();
			ratiop.add(rhoRatioGAProposal.makeCopy());
			ratiop.add(rhoRatioCAProposal.makeCopy());
			ratiop.add(rhoRatioTAProposal.makeCopy());
			ratiop.add(rhoRatioCGProposal.makeCopy());
			ratiop.add(rhoRatioTGProposal.makeCopy());
			return new GTRProposal(propp, ratiop);
		} // end makeCopy

		/**
		 * With every repeat count at one, each call raises repCounter to one, resets it and moves
		 * proposalIndex on before sampling. Successive calls therefore update successive
		 * components, and index 6 wraps to 0.
		 */
		public State sample(State x) throws ProposalException {
			CompositeState xx = (CompositeState) x;
			repCounter ++;
			if (repCounter == repeats[proposalIndex]) {
				repCounter = 0;
				proposalIndex ++;
			} // end if
			if (proposalIndex == subProposals.size())
				proposalIndex = 0;
			// The new list holds the same component objects as x. Only the slot at proposalIndex
			// is later replaced, so the other five components are shared between the current and
			// proposed states.
			ArrayList<State> t = new ArrayList<State>();
			for (int i = 0; i < xx.getSize(); i++)
				 t.add(i, xx.getSubState(i));
			try {
				// The sub-proposal at proposalIndex is applied to the substate at that same index.
				// This relies on the shared component order.
				State s = subProposals.get(proposalIndex).sample(xx.getSubState(proposalIndex));
				t.set(proposalIndex, s);
			} catch (ProposalException accEx) {
				// If sampling throws, the slot keeps x's own component, so the returned state
				// carries the current values.
				System.out.println("Error in GTR proposal. No proposal exceptions should occur. ");
			} // end try
			// Wrapping the list in a new GTRParameters builds a fresh GTRModel from the proposed
			// values.
			return new GTRParameters((ProbabilityVector) t.get(0), (PositiveParameter) t.get(1),
									  (PositiveParameter) t.get(2), (PositiveParameter) t.get(3),
									  (PositiveParameter) t.get(4), (PositiveParameter) t.get(5));
		} // end GTRParameters.GTRProposal::sample

	} // end GTRParameters.GTRProposal


	public static void main(String[] args) throws AlgorithmException
	{
		// A parenthesised tree string giving each leaf and clade a branch length.
		String s = "((((((((((A:0.000823,B:0.000000):0.001646,C:0.003299):0.005830,(F:0.008188,G:0.001858):" +
			"0.023690):0.001494,(E:0.002774,D:0.008300):0.004839):0.024146,H:0.014971):0.033628,I:0.063138)" +
			":0.023511,(J:0.379444,((L:0.167332,K:0.205401):0.281474,M:0.087712):0.312971):0.061884):0.5814" +
			"14,((((P:0.063491,O:0.042990):0.574644,Q:0.445971):0.368403,R:0.492293):0.701007,N:2.456527):" +
			"0.329389):0.562472,U:7.765066):2.306053,S:0.137783,T:0.350366);";
        Tree myTree = new Tree(s);
		// These are the true values used for simulation, deliberately different from the chain's
		// starting point below.
		GTRModel myModel = new GTRModel(new double[] {0.2, 0.2, 0.3, 0.3},new double[] {1, 0.5, 0.5, 0.5, 0.5});
		int numSites = 1000;
		Alignment myAlignment = myModel.simulateAlignment(numSites, myTree);

		// The chain starts from uniform composition with all ratios equal to one.
		GTRParameters substParams = new GTRParameters(new double[]{0.25, 0.25, 0.25, 0.25}, 
											  new double[]{1,1,1,1,1});
		PositiveParameter rateParams = new PositiveParameter(1.0, "gammaShape");
		ArrayList<State> stateList = new ArrayList<State>();
		stateList.add(substParams);
		stateList.add(rateParams);
 		// The composite holds the substitution parameters at index 0 and the gamma shape at index
 		// 1. The proposal and prior lists below use the same order.
 		State myParams = new CompositeState(stateList);

		Proposal substProposal = new GTRProposal(1500, 1.5);
		Proposal rateProposal = new PositiveParameter.LogNormalProposal(0.25, "Gamma shape parameter proposal");
		ArrayList<Proposal> props = new ArrayList<Proposal>();
		props.add(substProposal);
		props.add(rateProposal);
		// Each sub-proposal is repeated as many times per sweep as it reports, so one sweep covers
		// every GTR component and the shape parameter.
		Proposal myProposal = new CompositeState.SweepCompositeProposal(props, 
				new int[] {substProposal.getNumProposalPerSweep(), rateProposal.getNumProposalPerSweep()},
				"GTR + discrete gamma proposal");

		// Uses a Dirichlet prior centred on uniform composition with concentration 1, and Gamma(1,
		// 1) priors on all five ratios.
		Prior substPrior = new GTRPrior(new double[] {0.25, 0.25, 0.25, 0.25},1,1,1);
		Prior ratePrior = new PositiveParameter.GammaPrior(1.0, 1.0);
		ArrayList<Prior> priors = new ArrayList<Prior>();
		priors.add(substPrior);
		priors.add(ratePrior);
		Prior myPrior = new CompositeState.CompositeStatePrior(priors);

		// Computes the alignment likelihood under the state's substitution model, with discrete
		// gamma rate categories.
		class MyLikelihood implements LikelihoodFunction {
            private static final long serialVersionUID = 0L;

			private Tree theTree;
			private Alignment theAlignment;
			private GammaQuantileCalculator quantileCalc;
			private double[] relativeRates;
			private double[] rateProbabilities;
			private int numCategories;

			public MyLikelihood(Alignment a, Tree t, int n) {
				theTree = t;
				theAlignment = a;
				numCategories = n;
				quantileCalc = GammaQuantileCalculator.getInstance();
				relativeRates = new double [numCategories];
				rateProbabilities = new double [numCategories];
				// The cast comes before the division. With n = 4 this gives 0.25 per category,
				// where integer division would give 0.
				double f = (double) 1/numCategories;
				for (int i = 0; i < numCategories; i++)
					rateProbabilities[i] = f;
			} // end MyLikelihood::constructor

			public void checkCompatibility(State x) throws AlgorithmException {
				if (! (x instanceof CompositeState))
					throw new AlgorithmException("Parameter likelhood function not compatible with given state.");
			} // end MyLikelihood::checkCompatibility

			public double logLikelihood (State x) throws AlgorithmException {
				CompositeState xx = (CompositeState) x;
				// Substates are located by class rather than by index.
				SubstitutionModelParameters substParameters = (SubstitutionModelParameters) xx.getSubState(SubstitutionModelParameters.class);
				PositiveParameter rateParameters = (PositiveParameter) xx.getSubState(PositiveParameter.class);
				// relativeRates is reused across calls. It is handed to setRates with the current
				// shape before the model's likelihood uses it.
				quantileCalc.setRates(relativeRates, rateParameters.getValue());
				double l = substParameters.theModel.logLikelihood(theTree, theAlignment, relativeRates, rateProbabilities);
				// Caching the value on the state lets logLikelihoodRatio skip recomputation for
				// that state later.
				x.setLogLikelihood(l);
				return l;
			} // end MyLikelihood::logLikelihood

			/**
			 * A NaN cached value marks a state whose likelihood has not been computed yet. The
			 * result lx - ly is the log of the ratio of x's likelihood to y's.
			 */
			public double logLikelihoodRatio(State x, State y) throws AlgorithmException {
				double lx = x.getLogLikelihood();
				if (Double.isNaN(lx))
					lx = logLikelihood(x);
				double ly = y.getLogLikelihood();
				if (Double.isNaN(ly))
					ly = logLikelihood(y);
				return lx - ly;
			} // end MyLikelihood::logLikelihoodRatio
		} // end MyLikelihoodClass

		// Uses four equally weighted rate categories.
		MyLikelihood theLikelihood = new MyLikelihood(myAlignment, myTree, 4);
		// Binds the starting state, proposal, prior and likelihood into one chain, which run then
		// drives.
		Chain myChain = new Chain(myParams, myProposal, myPrior, theLikelihood);
        myChain.run(500, 1000, 1, null);
    } // end GTRParameters::main

} // end GTRParameters
