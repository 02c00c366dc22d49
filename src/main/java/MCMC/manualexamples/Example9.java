package MCMC.manualexamples;

import MCMC.CompositeState;
import MCMC.LikelihoodFunction;
import MCMC.Prior;
import MCMC.Proposal;
import MCMC.RealParameter;
import MCMC.State;
import MCMC.UnitIntervalParameter;
import MCMC.parallelMCMC.MCMCMC;

import java.io.File;
import java.util.ArrayList;

import simulation.NormalDistribution;

import treebase.AlgorithmException;

public class Example9 {

	public static void main(String[] args) throws AlgorithmException {

		/* We set up a likelihood function for a simple mixture model. The mixture model has three parameters; the theta
		 * represents the fraction of data in each of the two groups; mu1 and mu2 are the mean of these two groups. */

		LikelihoodFunction like = new LikelihoodFunction() {

			private static final long serialVersionUID = 0L;
			double[] data = { -5.7, -3.79, -3.71, -6.73, -5.9, -5.87, -5.8, -5.77, -5.08, -5.16, -5.19, -4.1, -3.72,
					-6.71, -4.17, -4.58, -4.8, -5.23, -5.26, -5.55, 5.64, 6.28, 6.16, 6.36, 5.46, 6.26, 4.41, 4.3, 5.48,
					6.58, 4.22, 4.1, 5.2, 4.86, 5.67, 6.84, 3.97, 4.09, 5.55, 3.91, 4.83, 5.62, 3.93, 3.08, 4.95, 6.61,
					6.33, 5.09, 4.36, 4.3, 5.59, 2.86, 5.4, 3.54, 6.22, 5.8, 4.5, 7.12, 4.81, 3.78, 6.08, 5.31, 5.35,
					5.21, 4.69, 5.77, 3.2, 6.48, 5.14, 4.74, 5.09, 7.33, 5.41, 6.27, 6.02, 4.67, 5.46, 4.49, 3.18, 6.34,
					4.59, 6.16, 6.16, 4.62, 4.27, 3.98, 6.96, 4.5, 6.21, 5.53, 5.6, 5.29, 3.22, 3.83, 5.69, 5.85, 5.91,
					4.83, 5.83, 3.82 };

			// n counts the 100 fixed observations; this field is separate from the local n in
			// main.
			int n = data.length;

			@Override
			public void checkCompatibility(State x) throws AlgorithmException {
				if (!(x instanceof CompositeState))
					throw new AlgorithmException("Likelihood function not compatible with given state.");

				CompositeState xx = (CompositeState) x;
				// Sub-states are read by position: 0 and 1 are the means, 2 is the mixing weight,
				// matching the construction order in main.
				if (!(xx.getSubState(0) instanceof RealParameter))
					throw new AlgorithmException("Likelihood function not compatible with given state.");
				if (!(xx.getSubState(1) instanceof RealParameter))
					throw new AlgorithmException("Likelihood function not compatible with given state.");
				if (!(xx.getSubState(2) instanceof UnitIntervalParameter))
					throw new AlgorithmException("Likelihood function not compatible with given state.");

			}

			@Override
			public double logLikelihood(State x) throws AlgorithmException {
				CompositeState xx = (CompositeState) x;
				// Extract mu1 and mu2 from composite state
				double mu1 = ((RealParameter) xx.getSubState(0)).getValue();
				double mu2 = ((RealParameter) xx.getSubState(1)).getValue();
				// Extract theta
				double phi = ((UnitIntervalParameter) xx.getSubState(2)).getValue();

				// For all data points, calculate probability of observing them under each of the two normal densities
				// Mixture model
				double l = 0.0;
				// Each point contributes log(phi*N(x;mu1,1) + (1-phi)*N(x;mu2,1)), with both
				// components at unit variance; a sum of zero would give negative infinity.
				for (int i = 0; i < n; i++)
					l += Math.log(phi * NormalDistribution.pdf(data[i], mu1, 1.0) + (1.0 - phi)
							* NormalDistribution.pdf(data[i], mu2, 1.0));

				x.setLogLikelihood(l);
				return l;
			}

			@Override
			public double logLikelihoodRatio(State x, State y) throws AlgorithmException {
				double lx = x.getLogLikelihood();
				if (Double.isNaN(lx))
					lx = logLikelihood(x);
				double ly = y.getLogLikelihood();
				if (Double.isNaN(ly))
					ly = logLikelihood(y);

				return lx - ly;
			}

		};

		/* This is a simple likelihood function for a mixture model, but it complies with the interface. */

		/* Now we need to set up the MCMCMC chain. To do this we also need to set up the vector of "temperatures". */

		int n = 8;
		double[] tempVec = new double[n];
		double min = 0.001;
		// Temperatures fall geometrically from 1 to min: with n=8, c=0.001^(1/7)≈0.373, so the
		// last entry is 0.001. n must be at least 2, or the exponent divides by zero.
		double c = Math.pow(min, 1.0 / (n - 1));
		tempVec[0] = 1.0;
		for (int i = 1; i < n; i++)
			tempVec[i] = tempVec[i - 1] * c;

		/* We construct an array of initial States, one for each chain. */

		State[] myStates = new State[n];

		/*
		 * We just set up the parameters, priors, and proposals like any other MCMC run.
		 */
		for (int i = 0; i < n; i++) {
			// Each chain needs its own state objects, so they are built fresh in the loop instead
			// of shared.
			State mu1 = new RealParameter(0.0, "mu1");
			State mu2 = new RealParameter(0.0, "mu2");
			State phi = new UnitIntervalParameter(0.5, "theta");
			ArrayList<State> myList = new ArrayList<State>();
			myList.add(mu1);
			myList.add(mu2);
			myList.add(phi);
			myStates[i] = new CompositeState(myList);
		}

		Prior mu1Pri = new RealParameter.NormalPrior(0.0, 10.0);
		Prior mu2Pri = new RealParameter.NormalPrior(0.0, 10.0);
		Prior phiPri = new UnitIntervalParameter.UniformPrior();
		ArrayList<Prior> myPriList = new ArrayList<Prior>();
		myPriList.add(mu1Pri);
		myPriList.add(mu2Pri);
		myPriList.add(phiPri);
		Prior myPrior = new CompositeState.CompositeStatePrior(myPriList);

		Proposal mu1Prop = new RealParameter.NormalProposal(1.0, "Proposal for mu1");
		Proposal mu2Prop = new RealParameter.NormalProposal(1.0, "Proposal for mu2");
		// The phi proposal uses the arguments 3.0 and 0.005, as defined by BetaProposalWithNudge.
		Proposal phiProp = new UnitIntervalParameter.BetaProposalWithNudge(3.0, 0.005, "Proposal for phi");
		ArrayList<Proposal> myPropList = new ArrayList<Proposal>();
		myPropList.add(mu1Prop);
		myPropList.add(mu2Prop);
		myPropList.add(phiProp);
		// One update of each parameter per sweep.
		Proposal myProposal = new CompositeState.SweepCompositeProposal(myPropList,
				new int[] { 1, 1, 1 }, "Proposal for mixture model");

		/* Now we set up the MCMCMC chain object. */
		MCMCMC myChain = new MCMCMC(myStates, myProposal, myPrior, like, tempVec, true);

		// Arguments are passed positionally; their meaning is defined by MCMCMC.run.
		myChain.run(1000000, 10000, 10, 10, "mixTest.dat", null, new File("mixTestAccRates.dat"));

	}
}
