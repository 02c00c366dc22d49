package MCMC;

import java.io.Serializable;

import treebase.AlgorithmException;

/**
 * 
 * the abstract superclass of all MCMC states
 */
public abstract class State implements Serializable
{
    /**
     * the serialVersionUID 0L
    */
    private static final long serialVersionUID= 0L;
    protected String name;

    public String getName() { return name; }
    /**
     * The name is not checked and may be null.
     */
    public void setName(String s) { name= s; }

    public abstract String getValueString();
    /**
     * It assume that the input string is of the correct length.
     * @param s
     * @throws InsufficientInformationException
     */
    public abstract void setFromString(String s) throws AlgorithmException, OutputStringProcessing.InsufficientInformationException;

    /**
     * @return the length of the string representation of this state
     */
    public abstract int getLengthStringRepr();

    /**
     * the log likelihood of this state
     */
    private double logLikelihood= Double.NaN;

    public void setLogLikelihood(double l) { logLikelihood= l; }
    public double getLogLikelihood() { return logLikelihood; }

    /**
    *
    * updates the running mean with its current state
    * @param avgState the object to store the running mean
    * @param index the index of the joint state of the current state and its ancestors
    */
    public abstract void updateRunningMean(State avgState, int index) throws AlgorithmException;

}
