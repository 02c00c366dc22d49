package treebase;

/**
 * The checked exception raised by the algorithms in this library when a computation cannot go on.
 */
public class AlgorithmException extends Exception
{
	private static final long serialVersionUID = 0L;

	/**
	 * This is a checked exception, so every method that lets it escape must declare it.
	 */
	public AlgorithmException()
	{
		super();
	}

	public AlgorithmException(String message)
	{
		super(message);
	}
}
