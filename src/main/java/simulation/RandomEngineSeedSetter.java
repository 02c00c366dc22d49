package simulation;

/**
 * Implemented by every class that draws random numbers: it rebuilds its generators on the engine
 * that Random gives the calling thread.
 */
public interface RandomEngineSeedSetter
{
	/**
	 * Call this after Random.setEngine so that an existing sampler follows the new engine.
	 */
	public void resetRandomEngineSeed();
}
