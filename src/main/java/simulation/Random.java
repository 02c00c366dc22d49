package simulation;

import cern.jet.random.tdouble.engine.DoubleMersenneTwister;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the random engine shared by the samplers of each thread. Every thread gets its own
 * engine with its own seed the first time it asks for one, so chains run in parallel threads
 * draw from independent streams.
 */
public class Random
{
	private static final AtomicInteger threadCount = new AtomicInteger();

	/**
	 * The counter keeps seeds apart for threads that start in the same nanosecond; the cast keeps
	 * the low 32 bits.
	 */
	private static final ThreadLocal<DoubleMersenneTwister> engine = ThreadLocal.withInitial(
			() -> new DoubleMersenneTwister((int) (System.nanoTime() + 104729L * threadCount.incrementAndGet())));

	/// Returns the engine of the calling thread
	public static DoubleMersenneTwister getEngine()
	{
		return engine.get();
	}

	/// Replaces the engine of the calling thread, e.g. by the saved engine of a restored chain
	public static void setEngine(DoubleMersenneTwister newEngine)
	{
		// Samplers built earlier keep their old engine until their resetRandomEngineSeed is
		// called.
		engine.set(newEngine);
	}
}
