/*
 * Gives the LG amino-acid model a 20-entry composition as its only component. It reuses the
 * composition field, updateModel and getName of PoissonModelParameters, whose updateModel passes
 * the vector to changeParameters with null as the second argument. The nested prior samples a
 * composition from a Dirichlet, and the nested proposal proposes a new one. Each returns a fresh
 * LGModelParameters with its own LGModel.
 */
package MCMC.standardmodel;

import MCMC.CompositeState;
import MCMC.Prior;
import MCMC.ProbabilityVector;
import MCMC.Proposal;
import MCMC.ProposalException;
import MCMC.State;

import java.util.ArrayList;

import lanrevel.LGModel;

import treebase.AlgorithmError;
import treebase.AlgorithmException;

public class LGModelParameters extends PoissonModelParameters {

	private static final long serialVersionUID = 0L;
	
	/**
	 * Calls the parent's no-argument constructor, which sets only what the base class does, then
	 * builds the composition and LGModel from the same 20 values. Any other length raises
	 * AlgorithmError.
	 */
	public LGModelParameters(double[] cp) throws AlgorithmException {
		super();
		if (cp.length != 20) throw new AlgorithmError("LG model requires composition vector of length 20.");
		name = "LG_matrix+parameters";
		composition = new ProbabilityVector(cp, "piA piR piN piD piC piE piQ piG piH piI piL piK piM piF piP piS piT piW piY piV");
		theModel = new LGModel(cp);
		this.addComponent(composition);
	}
	
	/**
	 * Wraps a composition the prior or proposal has already built, and builds a fresh model from
	 * its current values.
	 */
	private LGModelParameters(ProbabilityVector cp) {
		super();
		name = "LG_matrix+parameters";
		composition = cp;
		this.addComponent(composition);
		theModel = new LGModel(cp.getValue());
	}
	
	public static class LGModelPrior extends CompositeStatePrior {

		private static final long serialVersionUID = 0L;
		
		protected Prior compPrior;		
		
		/**
		 * Builds the Dirichlet prior from p and conc; p must have 20 entries.
		 */
		public LGModelPrior(double[] p, double conc) throws AlgorithmException {
			super();
			if (p.length != 20) throw new AlgorithmError("LG model prior requires composition vector of length 20.");
			compPrior = new ProbabilityVector.DirichletPrior(p, conc);
			this.addComponentPrior(compPrior);
		}
		
		public LGModelPrior(Prior propp) {
			super();
			compPrior = propp;
			this.addComponentPrior(compPrior);
		}

		public Prior makeCopy() {
			return new LGModelPrior(compPrior.makeCopy());
		}

		public State sample() {
			return new LGModelParameters(
					(ProbabilityVector)compPrior.sample());
		}
		
		public void checkCompatibility(State x) throws AlgorithmException {
			if (!(x instanceof LGModelParameters)) throw new AlgorithmException("LG model prior not compatible with given state.");
		}

	}
	
	
	public static class LGModelProposal extends SweepCompositeProposal {

		private static final long serialVersionUID = 0L;

		protected Proposal compProposal;
		
		public LGModelProposal(double conc) throws AlgorithmException {
			super("LG model proposal", 1);
			compProposal = new ProbabilityVector.DirichletProposal(20, conc, "Composition proposal");
			this.addProposal(compProposal, 1);
		}
		
		public LGModelProposal(Proposal propp) {
			super("LG model proposal", 1);
			compProposal = propp;
			this.addProposal(compProposal, 1);
		}

		public Proposal makeCopy() {
			return new LGModelProposal(compProposal.makeCopy());
		}
		
		/**
		 * With a single sub-proposal the index wraps back to 0 whatever the counter does, so every
		 * call proposes a new composition. If a ProposalException occurs, it is printed and the
		 * result keeps x's composition.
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
				System.out.println("Error in LG model proposal. No proposal exceptions should occur. ");
			}
			return new LGModelParameters((ProbabilityVector)t.get(0));
		}
		
	}
	
}
