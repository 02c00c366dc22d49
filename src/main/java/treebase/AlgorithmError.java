package treebase;

/**
 * An AlgorithmException for faults in how a method was called, such as mismatched arguments.
 */
public class AlgorithmError extends AlgorithmException
{
	private static final long serialVersionUID = 0L;

	/**
	 * As a subclass, it is caught by any handler for AlgorithmException.
	 */
	public AlgorithmError(String message)
	{
		super(message);
	}
}
