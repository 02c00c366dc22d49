package MCMC.manualexamples;

import MCMC.CompositeState;
import MCMC.OutputStringProcessing;
import MCMC.State;

import java.util.ArrayList;
import java.util.HashMap;

import treebase.AlgorithmException;

/**
 * This example demonstrates <p> 1)How to split a composite
 * State into two parts, an insufficient part and a complete
 * part. <br /> 2)How to recover the complete state from
 * the insufficient part given knowledge of the thrown exception.
 *
 */
public class ExampleAppA {

	/*
	 * Two states A and B. B has a pointer to A, so an instance of StateB requires instantiation of StateA. To recover
	 * the complete state we need to first recover part A.
	 */

		public static void main(String[] args) throws AlgorithmException {

			String [] strs = new String[2];
			strs[0] = "(0,0):85.8952054;(3,4):72.7810952;(3,5):24.3798562;(4,2):72.6357765 "
					+ "19.7997785;19.7587733;95.7765077;24.2867409";
			strs[1] = "(3,4):17.1509250;(3,8):0.2021367 14.8165916;45.4614424";

			// StateB holds a reference to this StateA, so A must be built first and must also come
			// first in the composite state.
			final SharedDataStateA stateA1 = new SharedDataStateA(new HashMap<>());

			SharedDataStateB stateB1 = new SharedDataStateB(stateA1);

			/* The state to be used by Markov chain is the composite state: */
			ArrayList<State> stateList = new ArrayList<State>();
			stateList.add(stateA1);
			stateList.add(stateB1);
			CompositeState state = new CompositeState(stateList);

			for (int j=0; j<strs.length; j++) {

				try {
					// A string that lacks information for some sub-states throws
					// InsufficientInformationException instead of setting the state.
					state.setFromString(strs[j]);
				} catch (OutputStringProcessing.InsufficientInformationException anEx) {
					/* We now attempt to recover the complete state from the insufficient string and the exception. */

				/* The InsufficientInformationException thrown, should give us the strings to recover each of the smaller */
					for (int i=0; i<anEx.partString.size(); i++) /* Set each state using the partial string. */
						anEx.recover.get(i).setFromFullString(state, anEx.partString.get(i)); /* The first argument is supposed to be
																						* the complete (unmodified) state. */
				}
				// The state is printed whether it was set directly or recovered.
				System.out.println(state.getValueString());
			}

	}
	
}
