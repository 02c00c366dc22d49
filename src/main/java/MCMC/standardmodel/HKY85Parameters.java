/*
 * Holds the HKY85 nucleotide substitution parameters, a four-entry composition and a positive
 * transition/transversion ratio, as the two components of a composite MCMC state, and keeps an
 * HKY85Model in step with them. The nested prior draws a composition from a Dirichlet and a ratio
 * from a gamma, and the nested proposal changes one component per call. Both wrap their results in
 * a new parameter object with its own model, so states are replaced rather than mutated.
 * updateModel must follow any in-place change to component values.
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
import MCMC.SweepProposal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import lanrevel.Alignment;
import lanrevel.HKY85Model;

import treebase.AlgorithmError;
import treebase.AlgorithmException;
import treebase.Tree;
import treebase.TreeWithTopologicalOperations;

public class HKY85Parameters extends SubstitutionModelParameters {

	private static final long serialVersionUID = 0L;
	
	protected ProbabilityVector composition;
	protected PositiveParameter ttRatio;
	
	/**
	 * One array supplies both the labelled vector and the model, so its entries must follow the
	 * label order A, G, C, T. A length other than 4 raises AlgorithmError before any field is set.
	 */
	public HKY85Parameters(double[] cp, double tt) throws AlgorithmException {
		super();
		if (cp.length != 4) throw new AlgorithmError("HKY85 model requires composition vector of length 4.");
		name = "HKY85_parameters";
		composition = new ProbabilityVector(cp, "piA piG piC piT");
		ttRatio = new PositiveParameter(tt, "TT_ratio");
		theModel = new HKY85Model(cp, tt);
		// The composition is added before the ratio, and HKY85Proposal.sample reads sub-states 0
		// and 1 in that order.
		this.addComponent(composition);
		this.addComponent(ttRatio);
	}
	
	/**
	 * Wraps component objects the prior or proposal has already built, and builds a fresh model
	 * from their current values.
	 */
	private HKY85Parameters(ProbabilityVector cp, PositiveParameter tt) {
		super();
		name = "HKY85+parameters";
		composition = cp;
		ttRatio = tt;
		this.addComponent(composition);
		this.addComponent(ttRatio);
		theModel = new HKY85Model(cp.getValue(), tt.getValue());
	}
	
	
	/**
	 * Sets only the name; the components and the model stay unset until other code assigns them,
	 * and updateModel needs them first.
	 */
	protected HKY85Parameters() {
		super();
		name = "HKY85+parameters";
	}

	public String getName() {
		return "piA piG piC piT TT_ratio";
	}

	/**
	 * Pushes the current values into the existing model instead of building a new one.
	 * SubstitutionModelParameters calls this after setFromString and after updating a running
	 * mean.
	 */
	public void updateModel() {
		((HKY85Model)theModel).changeParameters(composition.getValue(), ttRatio.getValue());
	}
	
	public static class HKY85Prior extends CompositeStatePrior {

		private static final long serialVersionUID = 0L;
		
		protected Prior compPrior;		
		protected Prior ttPrior;
		
		/**
		 * p and conc build the Dirichlet prior on composition, and ttShape and ttScale build the
		 * gamma prior on the ratio. The priors are added in the same order as the state's
		 * components.
		 */
		public HKY85Prior(double[] p, double conc, double ttShape, double ttScale) throws AlgorithmException {
			super();
			if (p.length != 4) throw new AlgorithmError("HKY85 prior requires composition vector of length 4.");
			compPrior = new ProbabilityVector.DirichletPrior(p, conc);
			ttPrior = new PositiveParameter.GammaPrior(ttShape, ttScale);
			this.addComponentPrior(compPrior);
			this.addComponentPrior(ttPrior);
		}
		
		public HKY85Prior(Prior propp, Prior ttp) {
			super();
			compPrior = propp;
			ttPrior = ttp;
			this.addComponentPrior(compPrior);
			this.addComponentPrior(ttPrior);
		}

		protected HKY85Prior() {
			super();
		}
		
		public Prior makeCopy() {
			return new HKY85Prior(compPrior.makeCopy(), ttPrior.makeCopy());
		}

		/**
		 * Draws each component independently and wraps them through the private constructor, which
		 * also builds a matching model.
		 */
		public State sample() {
			return new HKY85Parameters(
					(ProbabilityVector)compPrior.sample(),
					(PositiveParameter)ttPrior.sample());
		}
		
		public void checkCompatibility(State x) throws AlgorithmException {
			if (!(x instanceof HKY85Parameters)) throw new AlgorithmException("HKY85 prior not compatible with given state.");
		}

	}
	
	
	public static class HKY85Proposal extends SweepCompositeProposal {

		private static final long serialVersionUID = 0L;

		protected Proposal compProposal;
		protected Proposal ttProposal;
		
		/**
		 * conc is passed to a four-entry Dirichlet move and ttsd to a log-normal ratio move, each
		 * registered with a count of 1.
		 */
		public HKY85Proposal(double conc, double ttsd) throws AlgorithmException {
			super("HKY85 proposal", 2);
			compProposal = new ProbabilityVector.DirichletProposal(4, conc, "Composition proposal");
			ttProposal = new PositiveParameter.LogNormalProposal(ttsd, "TT ratio proposal");
			this.addProposal(compProposal, 1);
			this.addProposal(ttProposal, 1);
		}
		
		public HKY85Proposal(Proposal propp, Proposal ttp) {
			super("HKY85 proposal", 2);
			compProposal = propp;
			ttProposal = ttp;
			this.addProposal(compProposal, 1);
			this.addProposal(ttProposal, 1);
		}

		public Proposal makeCopy() {
			return new HKY85Proposal(compProposal.makeCopy(), ttProposal.makeCopy());
		}
		
		/**
		 * The counter advances before sampling, and the index moves on once the counter reaches
		 * the current count, wrapping at the number of sub-proposals. With counts of 1, successive
		 * calls alternate between the two components. If a ProposalException occurs, it is printed
		 * and the returned object keeps x's components.
		 */
		public State sample(State x) throws ProposalException {
			CompositeState xx = (CompositeState)x;
			repCounter++;
			if (repCounter == repeats[proposalIndex]) {
				repCounter = 0;
				proposalIndex++;
			}
			if (proposalIndex == subProposals.size()) proposalIndex = 0;
			ArrayList<State> t = new ArrayList<State>();
			for (int i=0; i<xx.getSize(); i++) t.add(i, xx.getSubState(i));
			try {
				State s = subProposals.get(proposalIndex).sample(xx.getSubState(proposalIndex));
				t.set(proposalIndex, s);
			} catch (ProposalException accEx) {
				System.out.println("Error in HKY85 proposal. No proposal exceptions should occur. ");
			}
			// Casts by position, so sub-state 0 must be the composition and sub-state 1 the ratio.
			return new HKY85Parameters((ProbabilityVector)t.get(0), (PositiveParameter)t.get(1));
		}
		
	}
	
	
	/**
	 * Simulates 1000 sites under composition {0.2, 0.2, 0.3, 0.3} and ratio 2.0 on a fixed tree.
	 * It then samples the parameters, starting from a uniform composition and ratio 1.0, jointly
	 * with the tree's branch lengths.
	 */
	public static void main(String[] args) throws AlgorithmException {
		
		class MyChain extends Chain {
			
			private State runningMean;
			private int runningCount = 0;

			public MyChain(State initialState, Proposal prop, Prior prior, LikelihoodFunction like) {
				super(initialState, prop, prior, like);
				// The mean starts as an independent copy, so updating it leaves the chain's state
				// untouched.
				runningMean = deepClone(initialState);
			}
		
			/** Clones a state via deep copying through serialization.
			 */
			public State deepClone(State x) {
					// Uses in-memory Java serialization, so everything reachable from x must be
					// Serializable; an IO or class-loading failure returns null.
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						ObjectOutputStream oos = new ObjectOutputStream(baos);
						oos.writeObject(x);			
						// serialize and pass the object
						ByteArrayInputStream bais = 
							new ByteArrayInputStream(baos.toByteArray());
						ObjectInputStream ois = new ObjectInputStream(bais);
						return (State)ois.readObject(); // return the new object
					} catch (IOException anEx) {
						return null;
					} catch (ClassNotFoundException anEx) {
						return null;
					}
				}

			public void printHeader(PrintWriter out) {
				out.println(currentState.getName().trim() + " " + "LogLikelihood");						
				System.out.println(runningMean.getName().trim());
			}
			public void output(PrintWriter out) {
				try {
					// Folds in the current state using the count seen before it; for substitution
					// parameters this also refreshes the mean's model.
					currentState.updateRunningMean(runningMean, runningCount);
				} catch (AlgorithmException anEx) {
					// do nothing
				} 
				runningCount++;
				out.println(currentState.getValueString().trim() + " " + String.format("%7.7f", realValuedLogLikelihood));
				System.out.println(runningMean.getValueString().trim());
			}

			
		} // end class MyChain
		
		String s = "((((((((((A:0.000823,B:0.000001):0.001646,C:0.003299):0.005830,(F:0.008188,G:0.001858):0.023690):0.001494,(E:0.002774,D:0.008300):0.004839):0.024146,H:0.014971):0.033628,I:0.063138):0.023511,(J:0.379444,((L:0.167332,K:0.205401):0.281474,M:0.087712):0.312971):0.061884):0.581414,((((P:0.063491,O:0.042990):0.574644,Q:0.445971):0.368403,R:0.492293):0.701007,N:2.456527):0.329389):0.562472,U:7.765066):2.306053,S:0.137783,T:0.350366);";
		TreeWithTopologicalOperations myTree = new TreeWithTopologicalOperations(s);
		HKY85Model myModel = new HKY85Model(new double[] {0.2, 0.2, 0.3, 0.3}, 2.0);
		int numSites = 1000;
		Alignment myAlignment;

		// simulate alignment
		myAlignment = myModel.simulateAlignment(numSites, myTree);

		// define actual chain
		State substParams = new HKY85Parameters(new double[] {.25, .25, .25, .25}, 1.0);
		State treeState = new HomoTreeState(myTree);
		// The state, proposal and prior lists all keep this order: substitution parameters, then
		// tree.
		ArrayList<State> paramsList = new ArrayList<State>();
		paramsList.add(substParams);
		paramsList.add(treeState);
		State theParams = new CompositeState(paramsList);

		Proposal substProposal = new HKY85Proposal(1500, .5);
		
		ArrayList<Proposal> blList = new ArrayList<Proposal>();
		for (int i=0; i<myTree.numEdges(); i++) {
			blList.add(new PositiveParameter.LogNormalProposal(.5, "Branch length proposal"));
		}
		SweepProposal blProp = new SweepProposal(blList, "Branch lengths proposal");
		Proposal treeProposal = 
			new HomoTreeState.OverallTreeStateProposal(
				blProp,
				false
			);
		
		ArrayList<Proposal> propList = new ArrayList<Proposal>();
		propList.add(substProposal);
		propList.add(treeProposal);
		Proposal myProposal = new SweepCompositeProposal(propList, "Overall proposal");

		// Sets a Dirichlet prior around a uniform composition with concentration 4, and a gamma
		// prior with shape 1 and scale 1 on the ratio.
		Prior substPrior = new HKY85Prior(new double[] {.25, .25, .25, .25},4, 1, 1);
		Prior treePrior = new HomoTreeState.HomoTreeStatePrior(10,myTree.numEdges());
		ArrayList<Prior> priorList = new ArrayList<Prior>();
		priorList.add(substPrior);
		priorList.add(treePrior);
		Prior myPrior = new CompositeStatePrior(priorList);
	
		class MyLikelihood implements LikelihoodFunction {
			private static final long serialVersionUID = 0L;
			private Alignment theAlignment;
			
			public MyLikelihood(Alignment a) {
				theAlignment = a;
			}

			public void checkCompatibility(State x) throws AlgorithmException {
				if (!(x instanceof CompositeState)) throw new AlgorithmException("Parameter likelihood function not compatible with given state.");
			}

			public double logLikelihood(State x) throws AlgorithmException {
				CompositeState xx = (CompositeState)x;
				// Finds the sub-states by class rather than by position, and caches the result on
				// the state.
				SubstitutionModelParameters substParameters = (SubstitutionModelParameters)xx.getSubState(SubstitutionModelParameters.class);
				Tree theTree = ((HomoTreeState)xx.getSubState(HomoTreeState.class)).getTree();
				double l = substParameters.theModel.logLikelihood(theTree, theAlignment);
				x.setLogLikelihood(l);
				return l;
			}

			/**
			 * Returns log L(x) minus log L(y), reusing cached values and treating NaN as not yet
			 * computed.
			 */
			public double logLikelihoodRatio(State x, State y)
					throws AlgorithmException {
				double lx = x.getLogLikelihood();
				if (Double.isNaN(lx)) {
					lx = logLikelihood(x);
				}
				double ly = y.getLogLikelihood();
				if (Double.isNaN(ly)) {
					ly = logLikelihood(y);
				}
				return lx - ly;
			}
		}
		
		LikelihoodFunction theLikelihood = new MyLikelihood(myAlignment);

		Chain myChain = new MyChain(theParams, myProposal, myPrior, theLikelihood);

		myChain.run(500, 1000, 1, new File("/home/user/Desktop/test.dat"));

	}
	
}
