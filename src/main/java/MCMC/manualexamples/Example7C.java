package MCMC.manualexamples;

import MCMC.Chain;

import java.io.File;

import treebase.AlgorithmException;

/**
 * Restore the chain saved by Example 7B and run it further, writing output to its file.
 */
public class Example7C {

    public static void main(String args[]) throws AlgorithmException {
        // Needs mymcmc1.ser from an earlier run of Example 7B.
        Chain myChain = new Chain(new File("mymcmc1.ser"));
	// Uses 0 for the second argument, in place of the 500 used in the first run, and passes no
	// second file.
	myChain.run(1000, 0, 2, new File("mymcmc1.dat"), null, true, true);
    }
}
