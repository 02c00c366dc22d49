package MCMC;

import treebase.AlgorithmException;

/**
 * 
 * a checked exception to be thrown when the algorithm encounters problems with generating a new state with current proposal
 */
public class ProposalException extends AlgorithmException
{
}
