package MCMC;

import cern.jet.random.tdouble.Exponential;

import simulation.GammaDistribution;
import simulation.InverseGammaDistribution;
import simulation.NormalDistribution;
import simulation.Random;

import treebase.AlgorithmException;

/**
 * @brief A class that defines prior and proposal/sampling distributions on a positive parameter
 * 
 * Classes defining proposals and priors that are specific to a parameter on the positive half-line,
 * such as a variance or a branch length. Zero is accepted as a value.
 * 
 */
public class PositiveParameter extends RealParameter
{
	private static final long serialVersionUID = 0L;

	// Constructor
	public PositiveParameter(double x, String paramName)
	{
		super(x, paramName);
	} // constructor

	/**
	 * Stores x as given; only setFromString checks that the value is not negative.
	 */
	public void setValue(double x)
	{
		value = x;
	} // setValue

	/// Parses a non-negative real number from a string
	public void setFromString(String str) throws AlgorithmException
	{
		try
		{
			double val = Double.parseDouble(str);
			// A negative value is rejected and leaves the current value unchanged.
			if (val < 0.0)
			{
				throw new AlgorithmException("Warning: string does not contain a non-negative number.");
			}
			// Reached only after the parse and the sign check pass, so a rejected string leaves
			// the value as it was.
			value = val;
		} // try
		catch (NumberFormatException anEx)
		{
			throw new AlgorithmException("Warning: string does not contain parsable double.");
		} // catch
	} // setFromString

	// Defining an inverse gamma prior on a positive parameter
	public static class InverseGammaPrior implements Prior
	{
		private static final long serialVersionUID = 0L;
		private InverseGammaDistribution sampler;

		public InverseGammaPrior(double shape, double scale)
		{
			sampler = new InverseGammaDistribution(shape, scale);
		} // Constructor

		public void resetRandomEngineSeed()
		{
			sampler.resetRandomEngineSeed();
		} // resetRandomEngineSeed

		/// Creates a copy of the prior Object
		public Prior makeCopy()
		{
			// Built from the shape and scale, so the copy has its own sampler rather than sharing
			// this one.
			return new InverseGammaPrior(getShape(), getScale());
		} // makeCopy

		public double getShape()
		{
			return sampler.getShape();
		}

		public double getScale()
		{
			return sampler.getScale();
		}

		/// Generates a sample from the inverse gamma prior
		public State sample()
		{
			// The sample carries an empty name.
			return new PositiveParameter(sampler.sample(), "");
		} // sample

		/// Computes the logarithm of the prior density
		public double logDensity(State x) throws AlgorithmException
		{
			// Casts without checking, so checkCompatibility is what rejects other state types
			// before this is called.
			return sampler.logpdf(((PositiveParameter) x).getValue());
		} // logDensity

		/// Computes the logarithm of the prior-density ratio for two positive parameters
		public double logDensityRatio(State x, State y) throws AlgorithmException
		{
			// The normalising constant cancels, leaving -(a+1)(log x - log y) - b(1/x - 1/y).
			double xd = ((PositiveParameter) x).getValue();
			double yd = ((PositiveParameter) y).getValue();
			// Example: shape 2, scale 1, x = 1, y = 2 gives -3(0 - 0.693) - (1 - 0.5) = 1.579.
			return -(getShape() + 1.0) * (Math.log(xd) - Math.log(yd)) - getScale() * (1.0 / xd - 1.0 / yd);
		} // logDensityRatio

		/// Tests whether the prior is compatible with a given state
		public void checkCompatibility(State x) throws AlgorithmException
		{
			if (!(x instanceof PositiveParameter))
			{
				throw new AlgorithmException("Inverse gamma prior not compatible with given state.");
			}
		} // checkCompatibility

	} // InverseGammaPrior

	// Defining a gamma prior, with a shape and a scale, on a positive parameter
	public static class GammaPrior implements Prior
	{
		private static final long serialVersionUID = 0L;
		private double shape;
		private double scale;
		private GammaDistribution sampler;

		public GammaPrior(double a, double b)
		{
			shape = a;
			scale = b;
			// The sampler is given the shape and scale here, and sample() passes them again on
			// each call.
			sampler = new GammaDistribution(shape, scale);
		} // Constructor

		public void resetRandomEngineSeed()
		{
			sampler.resetRandomEngineSeed();
		} // resetRandomEngineSeed

		/// Creates a copy of the prior Object
		public Prior makeCopy()
		{
			return new GammaPrior(shape, scale);
		} // makeCopy

		public double getShape()
		{
			return shape;
		}

		public double getScale()
		{
			return scale;
		}

		/// Generates a sample from the gamma prior
		public State sample()
		{
			return new PositiveParameter(sampler.sample(shape, scale), "");
		} // sample

		/// Computes the logarithm of the prior density
		public double logDensity(State x) throws AlgorithmException
		{
			return GammaDistribution.logpdf(((PositiveParameter) x).getValue(), shape, scale);
		} // logDensity

		/// Computes the logarithm of the prior-density ratio for two positive parameters
		public double logDensityRatio(State x, State y) throws AlgorithmException
		{
			// The normalising constant cancels, leaving (a-1)(log x - log y) - (x - y)/b.
			double xd = ((PositiveParameter) x).getValue();
			double yd = ((PositiveParameter) y).getValue();
			// Example: shape 2, scale 1, x = 1, y = 2 gives 1(0 - 0.693) - (1 - 2)/1 = 0.307.
			return (shape - 1.0) * (Math.log(xd) - Math.log(yd)) - (xd - yd) / scale;
		} // logDensityRatio

		/// Tests whether the prior is compatible with a given state
		public void checkCompatibility(State x) throws AlgorithmException
		{
			if (!(x instanceof PositiveParameter))
			{
				throw new AlgorithmException("Gamma prior not compatible with given state.");
			}
		} // checkCompatibility

	} // GammaPrior

	// Defining an exponential prior, with a rate, on a positive parameter
	public static class ExponentialPrior implements Prior
	{
		private static final long serialVersionUID = 0L;
		private double rate;
		private Exponential sampler;

		public ExponentialPrior(double lambda)
		{
			rate = lambda;
			// Colt's Exponential takes the rate, so the mean of a sample is 1/rate, and it draws
			// from the shared engine.
			sampler = new Exponential(rate, Random.getEngine());
		} // Constructor

		public void resetRandomEngineSeed()
		{
			// The generator is rebuilt over the engine Random.getEngine() returns now, while the
			// other priors ask their sampler to reset.
			sampler = new Exponential(rate, Random.getEngine());
		} // resetRandomEngineSeed

		/// Creates a copy of the prior Object
		public Prior makeCopy()
		{
			return new ExponentialPrior(rate);
		} // makeCopy

		public double getRate()
		{
			return rate;
		}

		/// Generates a sample from the exponential prior
		public State sample()
		{
			return new PositiveParameter(sampler.nextDouble(), "");
		} // sample

		/// Computes the logarithm of the prior density
		public double logDensity(State x) throws AlgorithmException
		{
			// log(rate) - rate * x, the log of the exponential density rate * exp(-rate * x) for x
			// >= 0.
			return Math.log(rate) - rate * ((PositiveParameter) x).getValue();
		} // logDensity

		/// Computes the logarithm of the prior-density ratio for two positive parameters
		public double logDensityRatio(State x, State y) throws AlgorithmException
		{
			// Example: rate 2, x = 1, y = 0.5 gives -2 * 0.5 = -1; log(rate) cancels.
			return -rate * (((PositiveParameter) x).getValue() - ((PositiveParameter) y).getValue());
		} // logDensityRatio

		/// Tests whether the prior is compatible with a given state
		public void checkCompatibility(State x) throws AlgorithmException
		{
			if (!(x instanceof PositiveParameter))
			{
				throw new AlgorithmException("Exponential prior not compatible with given state.");
			}
		} // checkCompatibility

	} // ExponentialPrior

	// Defining a log-normal proposal on a positive parameter
	public static class LogNormalProposal extends Proposal
	{
		private static final long serialVersionUID = 0L;
		protected double tuningParam;
		private NormalDistribution sampler;

		/**
		 * The proposed value is the current value times exp(t * Z), for a standard normal Z, so the
		 * tuning parameter is the standard deviation on the log scale.
		 */
		public LogNormalProposal(double t, String propName)
		{
			tuningParam = t;
			name = propName;
			// The sampler is built with sd t, and sample() passes the mean 0 and tuningParam again
			// on each call.
			sampler = new NormalDistribution(0.0, t);
		} // Constructor

		public void resetRandomEngineSeed()
		{
			sampler.resetRandomEngineSeed();
		} // resetRandomEngineSeed

		/// Creates a copy of the log-normal proposal
		public Proposal makeCopy()
		{
			return new LogNormalProposal(tuningParam, name);
		} // makeCopy

		/// Samples from the log-normal proposal
		public State sample(State x)
		{
			// Multiplying by exp(...) keeps a positive value positive; a current value of 0 stays
			// 0.
			return new PositiveParameter(((PositiveParameter) x).getValue() * Math.exp(sampler.sample(0.0, tuningParam)), x.getName());
		} // sample

		/// Computes the logarithm of the proposal density
		public double logDensity(State base, State destination) throws AlgorithmException
		{
			// The log-normal density of y around x: the normal density of log y, times 1/y.
			double y = ((PositiveParameter) destination).getValue();
			// Both values are passed through log, so base and destination must be positive for a
			// finite result.
			return NormalDistribution.logpdf(Math.log(y), Math.log(((PositiveParameter) base).getValue()), tuningParam) - Math.log(y);
		} // logDensity

		/// Computes the logarithm of the proposal-density ratio for two positive parameters
		public double logDensityRatio(State currentState, State proposedState) throws AlgorithmException
		{
			// The normal parts are symmetric in log x and log y, so q(y->x) / q(x->y) = y / x.
			return Math.log(((PositiveParameter) proposedState).getValue()) - Math.log(((PositiveParameter) currentState).getValue());
		} // logDensityRatio

		/// Tests whether the proposal is compatible with a given state
		public void checkCompatibility(State x) throws AlgorithmException
		{
			if (!(x instanceof PositiveParameter))
			{
				throw new AlgorithmException("Log-normal proposal not compatible with given state.");
			}
		} // checkCompatibility

	} // LogNormalProposal

} // PositiveParameter
