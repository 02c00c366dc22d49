package MCMC.manualexamples;

import MCMC.State;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import treebase.AlgorithmException;

/**
 * State A of the example in Appendix A: a map of entries (i,j):value. A SharedDataStateB
 * holds one value for each of its entries, so A must be set before B. The value string is one
 * space-free token of the entries, separated by ";", in the order they were read, e.g.
 * "(0,0):85.8952054;(3,4):72.7810952".
 */

public class SharedDataStateA extends State{
	/**
	 * Serial version UID for serialization. 
	 */
	private static final long serialVersionUID = 0L;

	// Keyed by the position of the entry written as "(i,j)"; a LinkedHashMap keeps the entries in
	// the order they were read, so the value string is written back in that order.
	protected LinkedHashMap<String, Double> data;
	
	/**
	 * Constructs a new state holding a copy of the given entries.
	 * 
	 * @param d the entries, keyed by their position "(i,j)".
	 */
	public SharedDataStateA(HashMap<String, Double> d){
		// A LinkedHashMap copy, so later changes to d do not reach this state; entries keep the
		// order d iterates them in.
		name = "sharedDataA";
		data = new LinkedHashMap<String, Double>(d);
	}

	@Override
	public String getValueString() {
		String str = new String();
		for(Map.Entry<String, Double> entry : data.entrySet()){
			if(str.length() > 0){
				str = str + ";";
			}
			// Seven decimals already make at least nine characters, so the width 7 never pads with
			// spaces and the token stays space-free.
			str = str + entry.getKey() + ":" + String.format("%7.7f", entry.getValue());
		}
		return str;
	}

	@Override
	public void setFromString(String str) throws AlgorithmException {
		LinkedHashMap<String, Double> d = new LinkedHashMap<String, Double>();
		// An empty string splits into one empty piece, which has no ':' and so throws.
		String[] strArr = str.split(";");
		try{
			for(int i = 0; i < strArr.length; i++){
				// The position "(i,j)" holds no ':', so the value follows the first one.
				int k = strArr[i].indexOf(":");
				if(k < 0){
					throw new AlgorithmException("String does not represent an entry (i,j):value.");
				}
				d.put(strArr[i].substring(0, k), Double.parseDouble(strArr[i].substring(k + 1)));
			}
		}catch(NumberFormatException anEx){
			throw new AlgorithmException("Warning: string does not contain parsable double.");
		}
		//arrives here and assume all ok. 
		data = d;
	}

	@Override
	public int getLengthStringRepr() {
		// The whole state is one space-free token of the output line.
		return 1;
	}

	@Override
	public void updateRunningMean(State runningMean, int runningCount)
			throws AlgorithmException {
		SharedDataStateA x = (SharedDataStateA)runningMean;
		// Key sets are compared as sets, so the order of entries does not matter, only that they
		// match.
		if(!x.data.keySet().equals(data.keySet())){
			throw new AlgorithmException("Running mean not compatible with current entries.");
		}
		for(Map.Entry<String, Double> entry : data.entrySet()){
			String key = entry.getKey();
			// Mean of runningCount earlier values updated with this one, e.g. mean 2 over 3 values
			// and new value 6 give (2*3+6)/4 = 3.
			x.data.put(key, (x.data.get(key) * runningCount + entry.getValue())/(runningCount+1));
		}
		return;
	}

}
