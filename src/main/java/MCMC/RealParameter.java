package MCMC;

import simulation.NormalDistribution;

import treebase.AlgorithmException;

/**
 * @brief A class that defines prior and proposal/sampling distributions on a real-valued parameter
 * 
 * The base class of the one-number parameters: its value prints as one token with seven decimals.
 * For parameters restricted to the positive half-line or the unit interval, see
 * {@link PositiveParameter} and {@link UnitIntervalParameter}.
 * 
 */
public class RealParameter extends State
{
	private static final long serialVersionUID = 0L;
	protected double value;

	// Constructor
	public RealParameter(double x, String paramName)
	{
		value = x;
		name = paramName;
	} // constructor

	public double getValue()
	{
		return value;
	} // getValue

	public String getValueString()
	{
		// Seven decimals and no spaces, so the value is a single token.
		return String.format("%7.7f", value);
	} // getValueString

	/// Parses a real number from a string
	public void setFromString(String str) throws AlgorithmException
	{
		try
		{
			// Assigned only when the parse succeeds, so an unparsable string leaves the value
			// unchanged.
			value = Double.parseDouble(str);
		} // try
		catch (NumberFormatException anEx)
		{
			throw new AlgorithmException("Warning: string does not contain parsable double.");
		} // catch
	} // setFromString

	/// A single number takes one token
	public int getLengthStringRepr()
	{
		return 1;
	} // getLengthStringRepr

	/// Writes the mean of the running mean's count values and this value into the running mean
	public void updateRunningMean(State avgState, int index)
	{
		RealParameter x = (RealParameter) avgState;
		// index is the number of values already averaged: a mean of 2 over 3 values and a new 6
		// give (6 + 6) / 4 = 3; index 0 copies this value.
		x.value = (x.value * index + value) / (index + 1);
	} // updateRunningMean

	// Defining a normal prior on a real parameter
	public static class NormalPrior implements Prior
	{
		private static final long serialVersionUID = 0L;
		private double mean;
		private double sd;
		private NormalDistribution sampler;

		public NormalPrior(double m, double s)
		{
			mean = m;
			sd = s;
			// The sampler is given the mean and sd here, and sample() passes them again on each
			// call.
			sampler = new NormalDistribution(mean, sd);
		} // Constructor

		public void resetRandomEngineSeed()
		{
			sampler.resetRandomEngineSeed();
		} // resetRandomEngineSeed

		/// Creates a copy of the prior Object
		public Prior makeCopy()
		{
			return new NormalPrior(mean, sd);
		} // makeCopy

		/// Generates a sample from the normal prior
		public State sample()
		{
			// The sample carries an empty name.
			return new RealParameter(sampler.sample(mean, sd), "");
		} // sample

		/// Computes the logarithm of the prior density
		public double logDensity(State x) throws AlgorithmException
		{
			return NormalDistribution.logpdf(((RealParameter) x).getValue(), mean, sd);
		} // logDensity

		/// Computes the logarithm of the prior-density ratio for two real parameters
		public double logDensityRatio(State x, State y) throws AlgorithmException
		{
			// The normalising constant cancels, leaving the difference of the two quadratic terms.
			double xd = ((RealParameter) x).getValue() - mean;
			double yd = ((RealParameter) y).getValue() - mean;
			// Example: mean 0, sd 1, x = 1, y = 2 gives (4 - 1) / 2 = 1.5.
			return (yd * yd - xd * xd) / (2.0 * sd * sd);
		} // logDensityRatio

		/// Tests whether the prior is compatible with a given state
		public void checkCompatibility(State x) throws AlgorithmException
		{
			if (!(x instanceof RealParameter))
			{
				throw new AlgorithmException("Normal prior not compatible with given state.");
			}
		} // checkCompatibility

	} // NormalPrior

	// Defining a normal random-walk proposal on a real parameter
	public static class NormalProposal extends Proposal
	{
		private static final long serialVersionUID = 0L;
		protected double tuningParam;
		private NormalDistribution sampler;

		/**
		 * The proposed value is normal around the current value, with the tuning parameter as its
		 * standard deviation.
		 */
		public NormalProposal(double t, String propName)
		{
			tuningParam = t;
			name = propName;
			sampler = new NormalDistribution(0.0, t);
		} // Constructor

		public void resetRandomEngineSeed()
		{
			sampler.resetRandomEngineSeed();
		} // resetRandomEngineSeed

		/// Creates a copy of the normal proposal
		public Proposal makeCopy()
		{
			return new NormalProposal(tuningParam, name);
		} // makeCopy

		/// Samples from the normal proposal
		public State sample(State x)
		{
			// The current value is the mean of the draw, so the step is centred on it.
			return new RealParameter(sampler.sample(((RealParameter) x).getValue(), tuningParam), x.getName());
		} // sample

		/// Computes the logarithm of the proposal density
		public double logDensity(State base, State destination) throws AlgorithmException
		{
			// The normal density of the destination, centred on the base.
			return NormalDistribution.logpdf(((RealParameter) destination).getValue(), ((RealParameter) base).getValue(), tuningParam);
		} // logDensity

		/// Computes the logarithm of the proposal-density ratio for two real parameters
		public double logDensityRatio(State currentState, State proposedState) throws AlgorithmException
		{
			// The random walk is symmetric, so q(y->x) = q(x->y) and the ratio is 0.
			return 0.0;
		} // logDensityRatio

		/// Tests whether the proposal is compatible with a given state
		public void checkCompatibility(State x) throws AlgorithmException
		{
			if (!(x instanceof RealParameter))
			{
				throw new AlgorithmException("Normal proposal not compatible with given state.");
			}
		} // checkCompatibility

	} // NormalProposal

	// Implementing the normal distribution as an independence-sampler proposal
	public static class NormalIndependenceSamplerProposal extends IndependenceSamplerProposal
	{
		private static final long serialVersionUID = 0L;
		private double mean;
		private double sd;
		private NormalDistribution sampler;

		public NormalIndependenceSamplerProposal(double m, double s, String propName)
		{
			mean = m;
			sd = s;
			sampler = new NormalDistribution(mean, sd);
			name = propName;
		} // Constructor

		public void resetRandomEngineSeed()
		{
			sampler.resetRandomEngineSeed();
		} // resetRandomEngineSeed

		/// Creates a copy of the normal independence sampler Object
		public Proposal makeCopy()
		{
			return new NormalIndependenceSamplerProposal(mean, sd, name);
		} // makeCopy

		/// Samples from the normal independence sampler
		public State sample()
		{
			// The sample is named by getParameterName(), not by a current state, since none is
			// given.
			return new RealParameter(sampler.sample(mean, sd), getParameterName());
		} // sample

		/// Computes the logarithm of the independence-sampler density (not density ratio)
		public double logDensity(State destination) throws AlgorithmException
		{
			// Depends only on the destination, as the draw ignores the current state.
			return NormalDistribution.logpdf(((RealParameter) destination).getValue(), mean, sd);
		} // logDensity

		/// Computes the logarithm of the (independence-sampler) density ratio for two real parameters
		public double logDensityRatio(State currentState, State proposedState) throws AlgorithmException
		{
			// The proposal ignores the current state, so the ratio is g(current) / g(proposed).
			return logDensity(currentState) - logDensity(proposedState);
		} // logDensityRatio

		/// Tests whether the proposal is compatible with a given state
		public void checkCompatibility(State x) throws AlgorithmException
		{
			if (!(x instanceof RealParameter))
			{
				throw new AlgorithmException("Normal independence sampler proposal not compatible with given state.");
			}
		} // checkCompatibility

	} // NormalIndependenceSamplerProposal

} // RealParameter
