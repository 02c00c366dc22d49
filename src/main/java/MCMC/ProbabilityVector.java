package MCMC;

import cern.jet.stat.tdouble.Gamma;

import simulation.DirichletDistribution;

import treebase.AlgorithmException;

/**
 * @brief A class that defines a vector of probabilities that sum to one, with a prior and a proposal on it
 * 
 * Each entry prints as one token, so a vector of n probabilities takes n tokens; its name is the
 * space-separated list of the entries' labels, e.g. "piA piG piC piT".
 * 
 */
public class ProbabilityVector extends State
{
	private static final long serialVersionUID = 0L;
	protected double[] value;

	// Constructor
	public ProbabilityVector(double[] p, String names)
	{
		// The entries are copied, so later changes to p do not reach this vector.
		value = new double[p.length];
		System.arraycopy(p, 0, value, 0, p.length);
		name = names;
	} // constructor

	public double[] getValue()
	{
		// Returns the stored array itself, so writes to it change this state.
		return value;
	} // getValue

	public String getValueString()
	{
		String str = new String();
		for (int i = 0; i < value.length; i++)
		{
			// Each entry is followed by a space, which trim drops at the end; {0.25, 0.75} prints
			// as "0.2500000 0.7500000".
			str = str + String.format("%7.7f ", value[i]);
		}
		return str.trim();
	} // getValueString

	/// Parses the entries, one per space-separated token
	public void setFromString(String str) throws AlgorithmException
	{
		// Splits on single spaces, so two spaces in a row give an empty token that fails to parse.
		String[] strArr = str.trim().split(" ");
		// The length is checked first, so a string with the wrong number of tokens is rejected
		// before any parsing.
		if (strArr.length != value.length)
		{
			throw new AlgorithmException("String does not represent a vector of the correct length.");
		}
		double[] val = new double[strArr.length];
		try
		{
			for (int i = 0; i < strArr.length; i++)
			{
				val[i] = Double.parseDouble(strArr[i]);
				// Nothing is copied unless every entry parses and is a probability.
				if ((val[i] < 0.0) || (val[i] > 1.0))
				{
					throw new AlgorithmException("String does not represent a vector of probabilities.");
				}
			}
		} // try
		catch (NumberFormatException anEx)
		{
			throw new AlgorithmException("Warning: string does not contain parsable double.");
		} // catch
		// Each entry is checked to lie in [0,1]; the sum is not checked.
		System.arraycopy(val, 0, value, 0, value.length);
	} // setFromString

	/// One token per entry
	public int getLengthStringRepr()
	{
		return value.length;
	} // getLengthStringRepr

	/// Writes the entry-wise mean of the running mean's count values and this value into the running mean
	public void updateRunningMean(State avgState, int index) throws AlgorithmException
	{
		ProbabilityVector x = (ProbabilityVector) avgState;
		if (x.value.length != value.length)
		{
			throw new AlgorithmException("Running mean not compatible with current vector of probabilities.");
		}
		for (int i = 0; i < value.length; i++)
		{
			// index is the number of values already averaged: a mean of 0.2 over 3 values and a
			// new 0.6 give (0.6 + 0.6) / 4 = 0.3.
			x.value[i] = (x.value[i] * index + value[i]) / (index + 1);
		}
	} // updateRunningMean

	/// The log density of the Dirichlet distribution with parameters alpha at x
	private static double dirichletLogDensity(double[] x, double[] alpha)
	{
		double sum = 0.0;
		double s = 0.0;
		for (int i = 0; i < x.length; i++)
		{
			sum += alpha[i];
			s += (alpha[i] - 1.0) * Math.log(x[i]) - Gamma.logGamma(alpha[i]);
		}
		// Adds log Gamma(sum of alpha), the log of the normalising constant; an entry x[i] of 0
		// gives log 0 = -infinity in its term.
		return s + Gamma.logGamma(sum);
	} // dirichletLogDensity

	/// Tests that a state is a probability vector of the given length
	private static void checkVector(State x, int dim, String what) throws AlgorithmException
	{
		if (!(x instanceof ProbabilityVector) || (((ProbabilityVector) x).value.length != dim))
		{
			throw new AlgorithmException(what + " not compatible with given state.");
		}
	} // checkVector

	// Defining a Dirichlet prior, given by its mean and concentration, on a probability vector
	public static class DirichletPrior implements Prior
	{
		private static final long serialVersionUID = 0L;
		private double[] mean;
		private double concentration;
		private double[] alpha;
		private DirichletDistribution sampler;

		/**
		 * The prior is Dirichlet with parameters conc * p, so p is its mean and a larger
		 * concentration holds the vector closer to it.
		 */
		public DirichletPrior(double[] p, double conc)
		{
			mean = new double[p.length];
			System.arraycopy(p, 0, mean, 0, p.length);
			concentration = conc;
			alpha = new double[p.length];
			for (int i = 0; i < p.length; i++)
			{
				// Example: p = {0.25, 0.75} and concentration 4 give alpha = {1, 3}.
				alpha[i] = conc * p[i];
			}
			sampler = new DirichletDistribution(p.length);
		} // Constructor

		public void resetRandomEngineSeed()
		{
			sampler.resetRandomEngineSeed();
		} // resetRandomEngineSeed

		/// Creates a copy of the prior Object
		public Prior makeCopy()
		{
			// Passes the stored mean; the constructor copies it, so the copies share no arrays.
			return new DirichletPrior(mean, concentration);
		} // makeCopy

		/// Generates a sample from the Dirichlet prior
		public State sample()
		{
			return new ProbabilityVector(sampler.sample(alpha, 1.0), "");
		} // sample

		/// Computes the logarithm of the prior density
		public double logDensity(State x) throws AlgorithmException
		{
			return dirichletLogDensity(((ProbabilityVector) x).getValue(), alpha);
		} // logDensity

		/// Computes the logarithm of the prior-density ratio for two probability vectors
		public double logDensityRatio(State x, State y) throws AlgorithmException
		{
			// The normalising constant cancels, leaving the sum of (alpha_i - 1)(log x_i - log y_i).
			double[] xd = ((ProbabilityVector) x).getValue();
			double[] yd = ((ProbabilityVector) y).getValue();
			double s = 0.0;
			for (int i = 0; i < alpha.length; i++)
			{
				s += (alpha[i] - 1.0) * (Math.log(xd[i]) - Math.log(yd[i]));
			}
			return s;
		} // logDensityRatio

		/// Tests whether the prior is compatible with a given state
		public void checkCompatibility(State x) throws AlgorithmException
		{
			// The length must match alpha, so a vector of a different dimension is rejected.
			checkVector(x, alpha.length, "Dirichlet prior");
		} // checkCompatibility

	} // DirichletPrior

	// Defining a Dirichlet proposal, centred on the current vector, on a probability vector
	public static class DirichletProposal extends Proposal
	{
		private static final long serialVersionUID = 0L;
		private int dim;
		protected double tuningParam;
		private DirichletDistribution sampler;

		/**
		 * The proposed vector is Dirichlet with parameters t * x for the current vector x, so its
		 * mean is x and a larger t gives smaller steps.
		 */
		public DirichletProposal(int d, double t, String propName)
		{
			dim = d;
			tuningParam = t;
			name = propName;
			sampler = new DirichletDistribution(d);
		} // Constructor

		public void resetRandomEngineSeed()
		{
			sampler.resetRandomEngineSeed();
		} // resetRandomEngineSeed

		/// Creates a copy of the proposal Object
		public Proposal makeCopy()
		{
			return new DirichletProposal(dim, tuningParam, name);
		} // makeCopy

		/// Returns the Dirichlet parameters of a proposal from the given vector
		private double[] alphaFrom(State x)
		{
			double[] xd = ((ProbabilityVector) x).getValue();
			double[] alpha = new double[xd.length];
			for (int i = 0; i < xd.length; i++)
			{
				// Example: x = {0.5, 0.5} and t = 10 give alpha = {5, 5}; t = 100 gives {50, 50},
				// a tighter step.
				alpha[i] = tuningParam * xd[i];
			}
			return alpha;
		} // alphaFrom

		/// Samples from the Dirichlet proposal
		public State sample(State x)
		{
			return new ProbabilityVector(sampler.sample(alphaFrom(x), 1.0), x.getName());
		} // sample

		/// Computes the logarithm of the proposal density
		public double logDensity(State base, State destination) throws AlgorithmException
		{
			return dirichletLogDensity(((ProbabilityVector) destination).getValue(), alphaFrom(base));
		} // logDensity

		/// Computes the logarithm of the proposal-density ratio for two probability vectors
		public double logDensityRatio(State currentState, State proposedState) throws AlgorithmException
		{
			// A proposed entry of 0 lies outside the simplex's interior, where no Dirichlet density
			// is defined: the move is rejected.
			for (double p : ((ProbabilityVector) proposedState).getValue())
			{
				// Only an exact 0 is caught here.
				if (p == 0.0) return Double.NEGATIVE_INFINITY;
			}
			// log q(y->x) - log q(x->y): the parameters differ, so no term cancels.
			return logDensity(proposedState, currentState) - logDensity(currentState, proposedState);
		} // logDensityRatio

		/// Tests whether the proposal is compatible with a given state
		public void checkCompatibility(State x) throws AlgorithmException
		{
			// The length must equal the dim given to the constructor.
			checkVector(x, dim, "Dirichlet proposal");
		} // checkCompatibility

	} // DirichletProposal

} // ProbabilityVector
