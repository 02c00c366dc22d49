package MCMC.manualexamples;

import MCMC.CompositeState;
import MCMC.OutputStringProcessing;
import MCMC.State;

import treebase.AlgorithmException;

/**
 * State B of the example in Appendix A: one value for each entry of a SharedDataStateA, to
 * which it points. The value string is one space-free token of the values, separated by ";",
 * e.g. "19.7997785;19.7587733". B cannot be set from its own token, since how many values it
 * holds is known from A only: the whole state holding A is needed.
 */

public class SharedDataStateB extends State{
	/**
	 * Serial version UID for serialization. 
	 */
	private static final long serialVersionUID = 0L;

	private SharedDataStateA stateA;
	private double[] values;
	
	/**
	 * Constructs a new state with one value, set at 0, for each entry of a.
	 * 
	 * @param a the state whose entries the values belong to.
	 */
	public SharedDataStateB(SharedDataStateA a){
		name = "sharedDataB";
		stateA = a;
		// The number of values is fixed from a's entries now and changes only when a recoverer
		// replaces the array.
		values = new double[a.data.size()];
	}

	@Override
	public String getValueString() {
		String str = new String();
		for(int i = 0; i < values.length; i++){
			if(i > 0){
				str = str + ";";
			}
			// Same "%7.7f" format as SharedDataStateA, so values print with seven decimals and no
			// padding.
			str = str + String.format("%7.7f", values[i]);
		}
		return str;
	}

	/**
	 * Always throws: the string is kept in the exception together with a recoverer that sets
	 * this state from it once it is handed the whole state holding A.
	 */
	@Override
	public void setFromString(String str) throws OutputStringProcessing.InsufficientInformationException {
		// B never parses here; the caller must later pass the whole state to the recoverer.
		throw new OutputStringProcessing.InsufficientInformationException(new SharedDataStateBRecoverer(), str);
	}

	@Override
	public int getLengthStringRepr() {
		return 1;
	}

	@Override
	public void updateRunningMean(State runningMean, int runningCount)
			throws AlgorithmException {
		SharedDataStateB x = (SharedDataStateB)runningMean;
		// Only the lengths are compared; the A each state points to is not.
		if(x.values.length != values.length){
			throw new AlgorithmException("Running mean not compatible with current values.");
		}
		for(int i = 0; i < values.length; i++){
			// Same running mean as SharedDataStateA, e.g. mean 2 over 3 values and new value 6
			// give 3.
			x.values[i] = (x.values[i] * runningCount + values[i])/(runningCount+1);
		}
		return;
	}

	//Sets this state from its string, given the whole (composite) state holding the A it belongs to.
	private class SharedDataStateBRecoverer implements OutputStringProcessing.RecoverStringInformation{

		@Override
		public void setFromFullString(State state, String partString) throws AlgorithmException {
			// A is set before the recoverers run, so its entries tell how many values to read. B
			// then points to the A that its values were read against.
			stateA = (SharedDataStateA)((CompositeState)state).getSubState(SharedDataStateA.class);
			String[] strArr = partString.split(";");
			// A with two entries needs two values, e.g. "19.7997785;19.7587733".
			if(strArr.length != stateA.data.size()){
				throw new AlgorithmException("String does not hold one value for each entry of SharedDataStateA.");
			}
			// Values are parsed into a fresh array, so a bad number leaves the old values in
			// place.
			double[] val = new double[strArr.length];
			try{
				for(int i = 0; i < strArr.length; i++){
					val[i] = Double.parseDouble(strArr[i]);
				}
			}catch(NumberFormatException anEx){
				throw new AlgorithmException("Warning: string does not contain parsable double.");
			}
			//arrives here and assume all ok. 
			values = val;
		}
		
	}

}
