package lanrevel;

import treebase.AlgorithmError;

// An interface for classes that calculate log-likelihoods of alignments
// with respect to particular substitution models.

public interface LikelihoodCalculator {
			
	/**
	 * The overloads take optional branch lengths and per-site gamma rate multipliers.
	 */
	public double logLikelihood(Alignment align, SubstitutionModel model) throws AlgorithmError;
	
	public double siteLogLikelihood(Alignment align, SubstitutionModel model, int i, double gamma_ci) throws AlgorithmError;
	
	public double logLikelihood(Alignment align, SubstitutionModel model, double[] branchLengths) throws AlgorithmError;

	public double logLikelihood(Alignment align, SubstitutionModel model, double[] branchLengths, double [] gamma_ci) throws AlgorithmError;
    
}
