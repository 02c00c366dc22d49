package MCMC.parallelMCMC;

import MCMC.AcceptanceException;
import MCMC.BespokeProposalException;
import MCMC.Chain;
import MCMC.FixedParameterException;
import MCMC.LikelihoodException;
import MCMC.LikelihoodFunction;
import MCMC.Prior;
import MCMC.Proposal;
import MCMC.State;

import cern.jet.random.tdouble.engine.DoubleMersenneTwister;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import simulation.Random;

import treebase.AlgorithmException;

/**
 * Runs one chain of a parallel set, pausing every cfFreq sweeps after burn-in until ParallelChains
 * releases it.
 */
public class ChainExt extends Chain {

	private static final long serialVersionUID = 0;

	// Set by ParallelChains when it lets this chain go on, and by this chain when it has gone on.
	// Each wait checks its flag, so a wake-up that no notify sent does not let either side run ahead.
	transient boolean released, resumed;

	public ChainExt(State initialState, Proposal prop, Prior prior, LikelihoodFunction like) {
		super(initialState, prop, prior, like);
	}

	public State getCurrentState() {
		return currentState;
	}

	public DoubleMersenneTwister getLocalCopyRandomEngine() {
		return localCopyRandomEngine;
	}

	public boolean getInitialisedFromSavedChain() {
		return initialisedFromSavedChain;
	}

	public void setInitialisedFromSavedChain(boolean b) {
		initialisedFromSavedChain = b;
	}

	/**
	 * Synchronized so wait() can be called on this chain; lengths are given in sweeps and rescaled
	 * below.
	 */
	public synchronized void run(int nits, int burnits, int thin, String outFileName, Object lock, boolean append,
			boolean printAccRate, int cfFreq) {

		// A restored chain keeps using its saved engine, so its random sequence carries on from
		// where it stopped.
		if (initialisedFromSavedChain) {
			Random.setEngine(localCopyRandomEngine);
		} else {
			localCopyRandomEngine = Random.getEngine(); // Keep a reference to the engine for this thread (and restarting)
		}
		// Signals the waiting coordinator that this chain has set up its engine.
		synchronized (lock) {
			resumed = true;
			lock.notify();
		}

		/* Rescale MCMC settings from sweeps to individual proposals */
		int proposalsPerSweep = theProposal.getNumProposalPerSweep();
		// Example: 1000 sweeps with 5 proposals per sweep gives 5000 proposals; a cfFreq of -1
		// becomes -5 and still turns pausing off.
		nits *= proposalsPerSweep;
		burnits *= proposalsPerSweep;
		thin *= proposalsPerSweep;
		cfFreq *= proposalsPerSweep;

		PrintWriter out;
		boolean toConsole = false;
		try {
			out = new PrintWriter(new BufferedWriter(new FileWriter(outFileName, append)));
		} catch (IOException anErr) {
			System.out.println("Warning: output to file " + outFileName + " failed: "
					+ "writing output to console instead.");
			out = new PrintWriter(System.out);
			toConsole = true;
		}
		// Appending continues an existing file, which already has its header.
		if (!append)
			printHeader(out);

		for (int i = 0; i < nits + burnits; i++) {

			double a = 0;
			State proposedState = null;

			/* Catch when mcmc calls new state, prior or like before the object is fully initialised */
			try {
				/*
				 * Attempt to sample the proposal distribution (bespoke proposals may return error messages null or modified state)
				 * if successful computeAcceptance probability (which calls prior & like)
				 */
				try {
					proposedState = theProposal.sample(currentState);
					a = computeAcceptanceProbability(proposedState);
				}
				/* Catch prior and proposal computation other than MCMC error */
				catch (AcceptanceException accEx) {
					proposedState = handleAcceptanceException(accEx);
					// The value is compared with log(u), which is below 0, so 1 forces acceptance.
					a = 1;
				}
				/* Catch error from likelihood computation */
				catch (LikelihoodException likeEx) {
					proposedState = likeEx.theState;
					a = handleLikelihoodException(proposedState, likeEx.logLikeRatio);

				}
				/* Catch error from proposal distribution */
				catch (BespokeProposalException multiEx) {
					/* Handled by the chain; the current state is kept */
					handleBespokeProposalException(multiEx);
					// Accepting the unchanged current state still counts as an acceptance.
					proposedState = currentState;
					a = 1;
				}
				/* Catch proposals on fixed parameters */
				catch (FixedParameterException fixEx) {
					/* Fixed parameter: the current state is kept */
					proposedState = currentState;
					a = 1;
				}
			}
			/* Catch all remaining errors for sampling */
			catch (AlgorithmException anEx) {
				System.out.println("Warning executing MCMC main loop: " + anEx.getMessage());
				// Negative infinity is never accepted, so the null proposed state is never used.
				a = Double.NEGATIVE_INFINITY;
			}

			// log[unif(0,1)] < log[a]
			if (Math.log(unif.nextDouble()) < a) {
				currentState = proposedState;
				theProposal.incrementAcceptanceCount();
			}

			theProposal.incrementProposalCount();

			// A NaN log-likelihood does not overwrite the last real value.
			if (!Double.isNaN(currentState.getLogLikelihood()))
				realValuedLogLikelihood = currentState.getLogLikelihood();

			// Example: with burnits 100 and thin 10, output happens at i = 109, 119, and so on.
			if ((i >= burnits) & ((i - burnits + 1) % thin == 0)) {
				output(out);
			}

			// Force a flush and suspend after burnin
			if (cfFreq > -1 && (i >= burnits) & ((i - burnits + 1) % cfFreq == 0)) {
				// Flushing before the pause makes every sample so far visible while the chain
				// waits.
				try {
					out.flush();
					while (!released)
						wait();
					// Cleared so the next pause waits for a new release.
					released = false;
				} catch (InterruptedException anEx) {
					anEx.printStackTrace();
				}
				synchronized (lock) {
					resumed = true;
					lock.notify();
				}
			}

		}

		if (printAccRate)
			out.print(theProposal.getAcceptanceRate());

		// The console writer is only flushed, so System.out stays open for the other chains.
		if (toConsole)
			out.flush();
		else
			out.close();
		if (printAccRate)
			theProposal.printNumericalSummary();
	}

}
