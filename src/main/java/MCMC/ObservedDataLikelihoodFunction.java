package MCMC;

import treebase.AlgorithmException;

/**
 Likelihood function that can also report the log likelihood of the observed data. This interface should be used for
 models where there might be a difference between data and their "true values" (if the true values are in fact model
 parameters that are estimated as part of the MCMC).
 */
public interface ObservedDataLikelihoodFunction extends LikelihoodFunction {
    /**
     * Log likelihood of the observed data themselves, as opposed to the model's estimated true
     * values.
     */
    double observedDataLogLikelihood(State x) throws AlgorithmException;
}
