/*
 * Represents a Poisson amino-acid substitution model whose only free parameter is a 20-entry
 * composition, held as the single component of a composite state and mirrored into a PoissonModel.
 * The nested Dirichlet prior and single-move proposal each build new parameter objects through the
 * private constructor, so each one gets its own model. updateModel must follow any in-place change
 * to the composition. main samples the composition on a fixed tree.
 */
package MCMC.standardmodel;

import MCMC.Chain;
import MCMC.CompositeState;
import MCMC.Prior;
import MCMC.ProbabilityVector;
import MCMC.Proposal;
import MCMC.ProposalException;
import MCMC.State;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import lanrevel.Alignment;
import lanrevel.PoissonModel;

import treebase.AlgorithmError;
import treebase.AlgorithmException;
import treebase.Tree;

public class PoissonModelParameters extends SubstitutionModelParameters {

	private static final long serialVersionUID = 0L;
	
	/**
	 * This is the sole component; its labels fix the order of the 20 entries, which the model
	 * receives unchanged.
	 */
	protected ProbabilityVector composition;
	
	public PoissonModelParameters(double[] cp) throws AlgorithmException {
		super();
		if (cp.length != 20) throw new AlgorithmError("Poisson model requires composition vector of length 20.");
		name = "Poisson_matrix+parameters";
		composition = new ProbabilityVector(cp, "piA piR piN piD piC piE piQ piG piH piI piL piK piM piF piP piS piT piW piY piV");
		theModel = new PoissonModel(cp);
		this.addComponent(composition);
	}
	
	/**
	 * Leaves the name, composition and model unset for a subclass constructor to fill, as
	 * LGModelParameters does.
	 */
	protected PoissonModelParameters() {
		super();
	}
	
	
	private PoissonModelParameters(ProbabilityVector cp) {
		super();
		name = "Poisson_matrix+parameters";
		composition = cp;
		this.addComponent(composition);
		theModel = new PoissonModel(cp.getValue());
	}
	
	/**
	 * Passes null as the second argument because this model takes only a composition; an
	 * AlgorithmException is caught and printed rather than thrown.
	 */
	public void updateModel() {
		try {
			theModel.changeParameters(composition.getValue(), null);
		} catch (AlgorithmException anEx) {
			System.out.println("Problem updating empirical matrix model. This should not be possible.");
		}
	}

	/**
	 * Returns the 20 column labels in the same order as the composition values.
	 */
	public String getName() {
		return "piA piR piN piD piC piE piQ piG piH piI piL piK piM piF piP piS piT piW piY piV";
	}


	public static class PoissonModelPrior extends CompositeStatePrior {

		private static final long serialVersionUID = 0L;
		
		protected Prior compPrior;		
		
		public PoissonModelPrior(double[] p, double conc) throws AlgorithmException {
			super();
			if (p.length != 20) throw new AlgorithmError("Poisson model prior requires composition vector of length 20.");
			compPrior = new ProbabilityVector.DirichletPrior(p, conc);
			this.addComponentPrior(compPrior);
		}
		
		public PoissonModelPrior(Prior propp) {
			super();
			compPrior = propp;
			this.addComponentPrior(compPrior);
		}

		public Prior makeCopy() {
			return new PoissonModelPrior(compPrior.makeCopy());
		}

		/**
		 * Samples a composition and wraps it together with a new model built from it.
		 */
		public State sample() {
			return new PoissonModelParameters(
					(ProbabilityVector)compPrior.sample());
		}
		
		public void checkCompatibility(State x) throws AlgorithmException {
			if (!(x instanceof PoissonModelParameters)) throw new AlgorithmException("Poisson model prior not compatible with given state.");
		}

	}
	
	
	public static class PoissonModelProposal extends SweepCompositeProposal {

		private static final long serialVersionUID = 0L;

		protected Proposal compProposal;
		
		public PoissonModelProposal(double conc) throws AlgorithmException {
			super("Poisson model proposal", 1);
			compProposal = new ProbabilityVector.DirichletProposal(20, conc, "Composition proposal");
			this.addProposal(compProposal, 1);
		}
		
		public PoissonModelProposal(Proposal propp) {
			super("Poisson model proposal", 1);
			compProposal = propp;
			this.addProposal(compProposal, 1);
		}

		public Proposal makeCopy() {
			return new PoissonModelProposal(compProposal.makeCopy());
		}
		
		/**
		 * With one sub-proposal the index always wraps to 0, so every call proposes the
		 * composition. If a ProposalException occurs, it is printed and the result keeps x's
		 * composition.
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
				System.out.println("Error in Poisson model proposal. No proposal exceptions should occur. ");
			}
			return new PoissonModelParameters((ProbabilityVector)t.get(0));
		}
		
	}

	
	/**
	 * Reads an alignment from a NEXUS file, or simulates 1000 sites under pi if reading throws
	 * IOException. It then runs a chain that starts from a uniform composition.
	 */
	public static void main(String[] args) throws AlgorithmException {
		
		// define actual chain
		String s = "((((((((((A:0.000823,B:0.000000):0.001646,C:0.003299):0.005830,(F:0.008188,G:0.001858):0.023690):0.001494,(E:0.002774,D:0.008300):0.004839):0.024146,H:0.014971):0.033628,I:0.063138):0.023511,(J:0.379444,((L:0.167332,K:0.205401):0.281474,M:0.087712):0.312971):0.061884):0.581414,((((P:0.063491,O:0.042990):0.574644,Q:0.445971):0.368403,R:0.492293):0.701007,N:2.456527):0.329389):0.562472,U:7.765066):2.306053,S:0.137783,T:0.350366);";
		Tree myTree = new Tree(s);
		double[] pi = {0.079066, 0.055941, 0.041977, 0.053052, 0.012937, 0.071586, 0.040767, 0.057337, 0.022355, 0.062157, 0.099081, 0.064600, 0.022951, 0.042302, 0.044040, 0.061197, 0.053287, 0.012066, 0.034155, 0.069147};
		PoissonModel substModel = new PoissonModel(pi);
		int numSites = 1000;
		Alignment myAlignment;
		try {
			myAlignment = Alignment.readFromNexusFile(new File("/data/user/aminoAcids/myAAAlignment.nexus"));
		} catch (IOException anEx) {
			System.out.println("IOException: problem reading alignment data file. Simulating alignment instead.");
			myAlignment = substModel.simulateAlignment(numSites, myTree);
		}
		
		// Each entry is 1/size; with a 20-letter alphabet that is 1/20 = 0.05. Any other size
		// makes the constructor below raise AlgorithmError.
		double[] symmetricPi = new double[substModel.getAlphabet().size()];
		for (int i = 0; i < substModel.getAlphabet().size(); i++) {
			symmetricPi[i] = 1.0 / substModel.getAlphabet().size();
		}
		PoissonModelParameters theParams = new PoissonModelParameters(symmetricPi);
		
		// Uses a Dirichlet move with concentration 15000, while the prior below uses concentration
		// 1 around the same uniform vector.
		Proposal myProposal = new PoissonModelProposal(15000);
		
		Prior myPrior = new PoissonModelPrior(symmetricPi, 1);

		// Holds the tree fixed, so only the composition is sampled.
		SubstitutionModelParameters.Likelihood theLikelihood = new SubstitutionModelParameters.Likelihood(myAlignment, myTree);
		
		Chain myChain = new Chain(theParams, myProposal, myPrior, theLikelihood);
		
		myChain.run(1000, 100, 1, null);

	}

}
