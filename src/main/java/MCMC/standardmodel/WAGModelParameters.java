/*
 * Represents WAG model parameters as an MCMC composite state. Its single component is a 20-entry
 * composition vector, from which a WAGModel is built. The nested prior puts a Dirichlet prior on
 * that composition, and the nested proposal changes it with a Dirichlet proposal. Sampling from
 * the prior and sampling from the proposal both wrap the resulting ProbabilityVector through the
 * private constructor, so every state they produce carries a newly built WAGModel.
 */
package MCMC.standardmodel;

import MCMC.CompositeState;
import MCMC.Prior;
import MCMC.ProbabilityVector;
import MCMC.Proposal;
import MCMC.ProposalException;
import MCMC.State;

import java.util.ArrayList;

import lanrevel.WAGModel;

import treebase.AlgorithmError;
import treebase.AlgorithmException;

// A class for representing the parameters of the WAG amino acid substitution
// model. The amino acid composition is represented by a ProbabilityVector.

public class WAGModelParameters extends PoissonModelParameters {

	private static final long serialVersionUID = 0L;

	public WAGModelParameters(double[] cp) throws AlgorithmException {
		// Any length other than 20 is rejected before any field is set.
		if (cp.length != 20)
			throw new AlgorithmError(
					"WAG model requires composition vector of length 20.");

		name = "WAG_matrix+parameters";
		// The label string gives one space-separated name per composition entry, in the same order
		// as cp.
		composition = new ProbabilityVector(cp,
				"piA piR piN piD piC piE piQ piG piH piI piL piK piM piF piP piS piT piW piY piV");

		theModel = new WAGModel(cp);

		addComponent(composition);

	}

	// Private constructor
	private WAGModelParameters(ProbabilityVector cp) {
		name = "WAG_matrix+parameters";
		composition = cp;
		addComponent(composition);
		theModel = new WAGModel(cp.getValue());
	}

	public static class WAGModelPrior extends CompositeState.CompositeStatePrior {

		private static final long serialVersionUID = 0L;
		protected Prior compPrior;

		public WAGModelPrior(double[] cp, double conc) throws AlgorithmException {
			if (cp.length != 20)
				throw new AlgorithmError(
						"WAG model prior requires composition vector of length 20.");

			compPrior = new ProbabilityVector.DirichletPrior(cp, conc);
			addComponentPrior(compPrior);
		}

		public WAGModelPrior(Prior prior) {
			compPrior = prior;
			addComponentPrior(compPrior);
		}

		public Prior makeCopy() {
			return new WAGModelPrior(compPrior.makeCopy());
		}

		public State sample() {
			return new WAGModelParameters((ProbabilityVector) compPrior.sample());
		}

		public void checkCompatibility(State x) throws AlgorithmException {
			if (!(x instanceof WAGModelParameters))
				throw new AlgorithmException(
						"WAG model prior not compatible with given state.");
		}

	}

	public static class WAGModelProposal extends CompositeState.SweepCompositeProposal {

		private static final long serialVersionUID = 0L;
		protected Proposal compProposal;

		public WAGModelProposal(double conc) throws AlgorithmException {
			super("WAG model proposal", 1);
			compProposal = new ProbabilityVector.DirichletProposal(20, conc,
					"Composition proposal");
			addProposal(compProposal, 1);
		}

		public WAGModelProposal(Proposal proposal) {
			super("WAG model proposal", 1);
			compProposal = proposal;
			addProposal(compProposal, 1);
		}

		public Proposal makeCopy() {
			return new WAGModelProposal(compProposal.makeCopy());
		}

		public State sample(State x) throws ProposalException {
			CompositeState xx = (CompositeState) x;

			++repCounter;

			// With one sub-proposal repeated once, each call raises repCounter to 1, resets it and
			// moves proposalIndex to 1, which the next check wraps back to 0, so index 0 is always
			// sampled.
			if (repCounter == repeats[proposalIndex]) {
				repCounter = 0;
				++proposalIndex;
			}

			if (proposalIndex == subProposals.size())
				proposalIndex = 0;

			ArrayList<State> subStates = new ArrayList<State>();

			// Copies every current component first, so if the sub-proposal throws, the unchanged
			// composition is what gets returned.
			for (int i = 0; i < xx.getSize(); ++i)
				subStates.add(i, xx.getSubState(i));

			try {
				State newState = subProposals.get(proposalIndex).sample(
						xx.getSubState(proposalIndex));
				subStates.set(proposalIndex, newState);
			}

			catch (ProposalException accEx) {
				// No proposal exceptions should occur.
				System.out
						.println("Error in WAG model proposal. No proposal exceptions should occur. ");
			}

			// Only component 0 is read, since the composition is the only component the
			// constructors add.
			return new WAGModelParameters((ProbabilityVector) subStates.get(0));
		}

	}

}
