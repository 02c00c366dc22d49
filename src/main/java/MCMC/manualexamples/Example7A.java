package MCMC.manualexamples;

import MCMC.CompositeState;
import MCMC.PositiveParameter;
import MCMC.RealParameter;
import MCMC.State;
import MCMC.StateStringReader;

import java.io.File;
import java.util.ArrayList;

import simulation.NormalDistribution;

import treebase.AlgorithmException;

/**
 * Easy calculations based on MCMC samples...
 */
public class Example7A {

    /**
     * Reads the saved samples, writes one derived value per sample line, and runs no chain.
     */
    public static void main(String args[]) throws AlgorithmException {
	// Initial state.
	State initialMu = new RealParameter(0.0, "mu");
        State initialSigmasq = new PositiveParameter(1.0, "sigma_sq");
        ArrayList<State> paramsList = new ArrayList<State>();
        paramsList.add(initialMu);
        paramsList.add(initialSigmasq);
        // This template state must have the same layout as the chain that wrote mymcmc1.dat: mu at
        // index 0 and sigma squared at index 1. Its starting values do not matter.
        State initialState = new CompositeState(paramsList);

        // Create a local class extending the StateStringReader ---
        // We wish to calculate the coefficient of variation.
	class MyStateStringReaderForCoeffVar extends StateStringReader {
            public MyStateStringReaderForCoeffVar(State initialState) {
                super(initialState);
            }
            // In this case the header for the file will just be the name of column.
            @Override
            public String getHeader() {
                return "coeffVar";
            }
            // The summary statistics are the stuff following the header --- formatted
            // in columns. Here we have just one column: the coefficient of variation.
            @Override
            public String getSummary() {
                // theState is filled by the base reader, one sample at a time.
                CompositeState x = (CompositeState) theState;
                double mu = ((RealParameter) x.getSubState(0)).getValue();
                double sigmasq = ((PositiveParameter) x.getSubState(1)).getValue();
                // Gives infinity or NaN when mu is 0, and a negative value when mu is negative.
                // For example, sigmasq=4 and mu=2 give 1.0.
                double coeffVar = Math.sqrt(sigmasq)/mu;
                return String.format("%7.7f", coeffVar);
            }
	}

        // Now use the new string summary capability to read a file of
        // MCMC samples and write calculated values to a file.
        StateStringReader stringReader = new MyStateStringReaderForCoeffVar(initialState);
        // Reads mymcmc1.dat, the samples that Example 7B writes.
        stringReader.run(new File("mymcmc1.dat"), new File("coeffVar.dat"));

        // Create a local class extending the StateStringReader ---
        // We wish to simulate a response variable for each sample.
	class MyStateStringReaderForResponse extends StateStringReader {
            /**
             * A single sampler is shared by all rows; the mean and sd are passed on each call.
             */
            NormalDistribution normSampler = new NormalDistribution(0.0, 1.0);
            public MyStateStringReaderForResponse(State initialState) {
                super(initialState);
            }
            // In this case the header for the file will just be the name of column.
            @Override
            public String getHeader() {
                return "y";
            }
            // The summary statistics are the stuff following the header --- formatted
            // in columns. Here we have just one column: the response variable.
            @Override
            public String getSummary() {
                CompositeState x = (CompositeState) theState;
                double mu = ((RealParameter) x.getSubState(0)).getValue();
                double sigmasq = ((PositiveParameter) x.getSubState(1)).getValue();
                // Draws one posterior-predictive response per sample, using the standard deviation
                // rather than the variance.
                double y = normSampler.sample(mu, Math.sqrt(sigmasq));
                return String.format("%7.7f", y);
            }
	}

        // Now use the new string summary capability to read a file of
        // MCMC samples and write calculated values to a file.
        stringReader = new MyStateStringReaderForResponse(initialState);
        // Reading the same file again gives a fresh pass, and the output goes to a separate file.
        stringReader.run(new File("mymcmc1.dat"), new File("response.dat"));
    }
}
