package MCMC;

import cern.jet.random.tdouble.DoubleUniform;
import cern.jet.stat.tdouble.Gamma;

import simulation.BetaDistribution;
import simulation.Random;

import treebase.AlgorithmException;

/**
 * @brief A class that defines prior and proposal/sampling distributions on a unit interval parameter
 * 
 * Classes defining proposals, priors, and independence samplers that are specific to a unit-interval parameter. For the
 * general (real-line) parameter class, see {@link RealParameter}.
 * 
 */
public class UnitIntervalParameter extends RealParameter
{
	private static final long serialVersionUID = 0L;

	// Constructor
	public UnitIntervalParameter(double x, String paramName)
	{
		super(x, paramName);
		// An out-of-range value is only reported, never rejected, so the value is still stored.
		if ((x < 0) | (x > 1))
		{
			System.out.println("AlgorithmError: value outside [0,1] sent to constructor for a UnitIntervalParameter");
		}
	} // constructor

	/**
	 * The acceptance and proposal counts passed to this constructor are ignored.
	 */
	public UnitIntervalParameter(double x, String paramName, int aCount, int pCount)
	{
		super(x, paramName);
		if ((x < 0) | (x > 1))
		{
			System.out.println("AlgorithmError: value outside [0,1] sent to constructor for a UnitIntervalParameter");
		}
	} // constructor


	/// Parses a real number from a string
	public void setFromString(String str) throws AlgorithmException
	{
		try
		{
			double val = Double.parseDouble(str);
			// Unlike the constructors, parsing rejects values outside [0,1] and leaves the current
			// value unchanged.
			if ((val < 0.0) || (val > 1.0))
			{
				throw new AlgorithmException("Warning: string does not contain number in [0,1].");
			}
			value = val;
		} // try
		catch (NumberFormatException anEx)
		{
			throw new AlgorithmException("Warning: string does not contain parsable double.");
		} // catch
	} // setFromString

	// Defining a beta prior on a unit-interval parameter
	public static class BetaPrior implements Prior
	{
		private static final long serialVersionUID = 0L;
		private BetaDistribution sampler;

		public BetaPrior(double shape1, double shape2)
		{
			sampler = new BetaDistribution(shape1, shape2);
		} // Constructor

		public void resetRandomEngineSeed()
		{
			sampler.resetRandomEngineSeed();
		} // resetRandomEngineSeed

		/// Creates a copy of the prior Object
		public Prior makeCopy()
		{
			return new BetaPrior(getShape1(), getShape2());
		} // makeCopy

		public double getShape1()
		{
			return sampler.getShape1();
		}

		public double getShape2()
		{
			return sampler.getShape2();
		}

		/// Generates a sample from the beta prior
		public State sample()
		{
			return new UnitIntervalParameter(sampler.sample(), "");
		} // sample

		/// Computes the logarithm of the prior density
		public double logDensity(State x) throws AlgorithmException
		{
			return sampler.logpdf(((UnitIntervalParameter) x).getValue());
		} // logDensity

		/// Computes the logarithm of the prior-density ratio for two unit-interval parameters
		public double logDensityRatio(State x, State y) throws AlgorithmException
		{
			// The beta normalising constant cancels in the ratio, leaving (a-1)(log x - log y) +
			// (b-1)(log(1-x) - log(1-y)). A value of exactly 0 or 1 gives infinite logs.
			double xd = ((UnitIntervalParameter) x).getValue();
			double yd = ((UnitIntervalParameter) y).getValue();
			return (sampler.getShape1() - 1.0) * (Math.log(xd) - Math.log(yd)) + (sampler.getShape2() - 1.0)
					* (Math.log(1.0 - xd) - Math.log(1.0 - yd));
		} // logDensityRatio

		/// Tests whether the prior is compatible with a given state
		public void checkCompatibility(State x) throws AlgorithmException
		{
			if (!(x instanceof UnitIntervalParameter))
			{
				throw new AlgorithmException("Beta prior not compatible with given state.");
			}
		} // checkCompatibility

	} // BetaPrior

	// Defining a uniform prior on a unit-interval parameter
	public static class UniformPrior implements Prior
	{
		private static final long serialVersionUID = 0L;
		private DoubleUniform sampler;

		public UniformPrior()
		{
			sampler = new DoubleUniform(Random.getEngine());
		} // Constructor

		/**
		 * A fresh sampler is built on the engine that Random returns at this point, rather than
		 * reseeding the existing one.
		 */
		public void resetRandomEngineSeed()
		{
			sampler = new DoubleUniform(Random.getEngine());
		} // resetRandomEngineSeed

		/// Creates a copy of the prior Object
		public Prior makeCopy()
		{
			return new UniformPrior();
		} // makeCopy

		/// Generates a sample from the uniform prior
		public State sample()
		{
			return new UnitIntervalParameter(sampler.nextDouble(), "");
		} // sample

		/// Computes the logarithm of the prior density
		public double logDensity(State x) throws AlgorithmException
		{
			// The density of the uniform on [0,1] is 1, so its log is 0 everywhere and every ratio
			// is 0.
			return 0.0;
		} // logDensity

		/// Computes the logarithm of the prior-density ratio for two unit-interval parameters
		public double logDensityRatio(State x, State y) throws AlgorithmException
		{
			return 0.0;
		} // logDensityRatio

		/// Tests whether the prior is compatible with a given state
		public void checkCompatibility(State x) throws AlgorithmException
		{
			if (!(x instanceof UnitIntervalParameter))
			{
				throw new AlgorithmException("Uniform prior not compatible with given state.");
			}
		} // checkCompatibility

	} // UniformPrior

	// Defining a beta proposal on a unit-interval parameter
	public static class BetaProposal extends Proposal
	{
		private static final long serialVersionUID = 0L;
		protected double tuningParam;
		private BetaDistribution sampler;

		/**
		 * The shape parameters given here are placeholders; each sample passes its own shapes
		 * derived from the current value.
		 */
		public BetaProposal(double t, String propName)
		{
			sampler = new BetaDistribution(1, 1);
			tuningParam = t;
			name = propName;
		} // Constructor

		public void resetRandomEngineSeed()
		{
			sampler.resetRandomEngineSeed();
		} // resetRandomEngineSeed

		/// Creates a copy of the Beta Proposal distribution
		public Proposal makeCopy()
		{
			return new BetaProposal(tuningParam, name);
		} // makeCopy

		/// Returns the proposal's tuning parameter
		public double getTuningParam()
		{
			return tuningParam;
		} // getTuningParam

		/// Returns the object that samples from the proposal distribution
		public BetaDistribution getSampler()
		{
			return sampler;
		} // getSampler
		
		/// Sets the proposal's tuning parameter
		public void setTuningParam(double t)
		{
			tuningParam = t;
		} // setTuningParam

		/// Samples from the beta proposal
		public State sample(State x)
		{
			double xd = ((UnitIntervalParameter) x).getValue();
			// Shapes t*x and t*(1-x) give a beta with mean x, and larger t makes it tighter; e.g.
			// t=10, x=0.3 gives Beta(3,7). At x=0 or x=1 one shape becomes zero, so this proposal
			// cannot leave a boundary.
			return new UnitIntervalParameter(sampler.sample(tuningParam*xd, tuningParam*(1.0-xd)), x.getName());
		} // sample

		/// Computes the logarithm of the proposal density
		public double logDensity(State base, State destination) throws AlgorithmException
		{
			double based = ((UnitIntervalParameter) base).getValue();
			return BetaDistribution.logpdf(((UnitIntervalParameter) destination).getValue(), tuningParam * based, tuningParam * (1.0 - based));
		} // logDensity

		/// Computes the logarithm of the proposal-density ratio for two unit-interval parameters
		public double logDensityRatio(State currentState, State proposedState) throws AlgorithmException
		{
			double x = ((UnitIntervalParameter) currentState).getValue();
			double y = ((UnitIntervalParameter) proposedState).getValue();
			// This is log q(y->x) - log q(x->y), the reverse move's density minus the forward one,
			// for beta densities centred on the start point. Unlike the prior ratio, the shapes
			// differ between the two densities, so the log-gamma normalising terms do not cancel.
			return 
							(
								Gamma.logGamma(tuningParam * x) + Gamma.logGamma(tuningParam * (1.0 - x)) - 
								Gamma.logGamma(tuningParam * y) - Gamma.logGamma(tuningParam * (1.0 - y))
							) +
							(tuningParam * y - 1.0) * Math.log(x) + (tuningParam * (1.0 - y) - 1.0) * Math.log(1.0 - x) -
							(tuningParam * x - 1.0) * Math.log(y) - (tuningParam * (1.0 - x) - 1.0) * Math.log(1.0 - y);
		} // logDensityRatio

		/// Tests whether the proposal is compatible with a given state
		public void checkCompatibility(State x) throws AlgorithmException
		{
			if (!(x instanceof UnitIntervalParameter))
			{
				throw new AlgorithmException("Beta proposal not compatible with given state.");
			}
		} // checkCompatibility

	} // BetaProposal

	// Defining a beta proposal that moves around a bit even if it starts out in a boundary
	public static class BetaProposalWithNudge extends BetaProposal
	{
		private static final long serialVersionUID = 0L;
		private double nudge;

		public BetaProposalWithNudge(double t, double del, String propName)
		{
			super(t, propName);
			nudge = del;
		} // Constructor

		/// Creates a copy of the proposal Object
		public Proposal makeCopy()
		{
			return new BetaProposalWithNudge(tuningParam, nudge, name);
		} // makeCopy

		/// Sets the proposal's nudge parameter
		public void setNudgeParam(double del)
		{
			nudge = del;
		} // setNudgeParam

		/// Samples from a proposal that is derived from a beta distribution
		public State sample(State x)
		{
			double xd = ((UnitIntervalParameter) x).getValue();
			double t = getTuningParam();
			// Adding nudge to both shapes keeps them positive at x=0 or x=1, so moves can leave a
			// boundary; e.g. t=10, nudge=0.5, x=0 gives Beta(0.5,10.5). The mean is no longer
			// exactly x.
			return new UnitIntervalParameter(getSampler().sample(t * xd + nudge, t * (1.0 - xd) + nudge), x.getName());
		} // sample

		/// Computes the logarithm of the proposal density
		public double logDensity(State base, State destination) throws AlgorithmException
		{
			double based = ((UnitIntervalParameter) base).getValue();
			double t = getTuningParam();
			return BetaDistribution.logpdf(((UnitIntervalParameter) destination).getValue(), t * based + nudge, t * (1.0 - based) + nudge);
		} // logDensity

		/// Computes the logarithm of the proposal-density ratio for two unit-interval parameters
		public double logDensityRatio(State currentState, State proposedState) throws AlgorithmException
		{
			double x = ((UnitIntervalParameter) currentState).getValue();
			double y = ((UnitIntervalParameter) proposedState).getValue();
			double t = getTuningParam();
			// Same reverse-minus-forward ratio as the base class, with nudge added to each shape
			// so it matches sample() and logDensity().
			return Gamma.logGamma(t * x + nudge) + Gamma.logGamma(t * (1.0 - x) + nudge) - 
							Gamma.logGamma(t * y + nudge) - Gamma.logGamma(t * (1.0 - y) + nudge) +
							(t * y + nudge - 1.0) * Math.log(x) + (t * (1.0 - y) + nudge - 1.0) * Math.log(1.0 - x) -
							(t * x + nudge - 1.0) * Math.log(y) - (t * (1.0 - x) + nudge - 1.0) * Math.log(1.0 - y);
		} // logDensityRatio
	} // BetaProposalWithNudge

	// Implementing the beta distribution as an independence-sampler proposal
	public static class BetaIndependenceSamplerProposal extends IndependenceSamplerProposal
	{
		private static final long serialVersionUID = 0L;
		private BetaDistribution sampler;

		// Constructor 1
		public BetaIndependenceSamplerProposal(double shape1, double shape2, String propName)
		{
			sampler = new BetaDistribution(shape1, shape2);
			name = propName;
		} // Constructor 1

		// Constructor 2
		public BetaIndependenceSamplerProposal(BetaPrior prior, String propName)
		{
			// Only the prior's shapes are copied; later changes to the prior do not reach this
			// sampler.
			sampler = new BetaDistribution(prior.getShape1(), prior.getShape2());
			name = propName;
		} // Constructor 2

		public void resetRandomEngineSeed()
		{
			sampler.resetRandomEngineSeed();
		} // resetRandomEngineSeed

		/// Creates a copy of the Beta independence sampler Object
		public Proposal makeCopy()
		{
			return new BetaIndependenceSamplerProposal(sampler.getShape1(), sampler.getShape2(), name);
		} // makeCopy

		public void setShape1(double t)
		{
			sampler.setParams(t, sampler.getShape2());
		} // setShape1

		public void setShape2(double t)
		{
			sampler.setParams(sampler.getShape1(), t);
		} // setShape2

		/// Samples from the beta independencesampler
		public State sample()
		{
			return new UnitIntervalParameter(sampler.sample(), getParameterName());
		} // sample

		/// Computes the logarithm of the independence-sampler density (not density ratio)
		public double logDensity(State destination) throws AlgorithmException
		{
			return sampler.logpdf(((UnitIntervalParameter) destination).getValue());
		} // logDensity

		/// Computes the logarithm of the (independence-sampler) density ratio for two unit-interval parameters
		public double logDensityRatio(State currentState, State proposedState) throws AlgorithmException
		{
			double xd = ((UnitIntervalParameter) currentState).getValue();
			double yd = ((UnitIntervalParameter) proposedState).getValue();
			// The proposal ignores the current state, so only the target density counts; as with
			// the beta prior the normalising constant cancels.
			return (sampler.getShape1() - 1.0) * (Math.log(xd) - Math.log(yd)) + (sampler.getShape2() - 1.0)
					* (Math.log(1.0 - xd) - Math.log(1.0 - yd));
		} // logDensityRatio


		/// Tests whether the proposal is compatible with a given state
		public void checkCompatibility(State x) throws AlgorithmException
		{
			if (!(x instanceof UnitIntervalParameter))
			{
				throw new AlgorithmException("Beta independence sampler proposal not compatible with given state.");
			}
		} // checkCompatibility

	} // BetaIndependenceSamplerProposal

	// Implementing the uniform distribution as an independence-sampler proposal
	public static class UniformIndependenceSamplerProposal extends IndependenceSamplerProposal
	{
		private static final long serialVersionUID = 0L;
		private DoubleUniform sampler;

		// Constructor 1
		public UniformIndependenceSamplerProposal(String propName)
		{
			sampler = new DoubleUniform(Random.getEngine());
			name = propName;
		} // Constructor 1

		// Constructor 2
		public UniformIndependenceSamplerProposal(UniformPrior prior, String propName)
		{
			// The prior is not used, because the uniform on [0,1] has no parameters to copy.
			sampler = new DoubleUniform(Random.getEngine());
			name = propName;
		} // Constructor 2

		public void resetRandomEngineSeed()
		{
			sampler = new DoubleUniform(Random.getEngine());
		} // resetRandomEngineSeed

		/// Creates a copy of the uniform independence sampler Object
		public Proposal makeCopy()
		{
			return new UniformIndependenceSamplerProposal(name);
		} // makeCopy

		/// Samples from the uniform independencesampler
		public State sample()
		{
			return new UnitIntervalParameter(sampler.nextDouble(), getParameterName());
		} // sample

		/// Computes the logarithm of the independence-sampler density (not density ratio)
		public double logDensity(State destination) throws AlgorithmException
		{
			return 0.0;
		} // logDensity

		/// Computes the logarithm of the (independence-sampler) density ratio for two unit-interval parameters
		public double logDensityRatio(State currentState, State proposedState) throws AlgorithmException
		{
			return 0.0;
		} // logDensityRatio

		/// Tests whether the proposal is compatible with a given state
		public void checkCompatibility(State x) throws AlgorithmException
		{
			if (!(x instanceof UnitIntervalParameter))
			{
				throw new AlgorithmException("Uniform independence sampler proposal not compatible with given state.");
			}
		} // checkCompatibility

	} // UniformIndependenceSamplerProposal

} // UnitIntervalParameter
