/*
 * Checks that the two shared-data states print their values and read them back from text. It also
 * checks that B, when set without A's part, refuses the string and reports it rather than taking
 * it.
 */
package MCMC.manualexamples;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import MCMC.OutputStringProcessing;
import MCMC.ProgramOutput;

import java.util.HashMap;

import org.junit.Test;

public class SharedDataStateTest
{
	@Test
	public void exampleAppARecoversBothStatesFromTheirStrings() throws Exception
	{
		String out = ProgramOutput.capture(12, () -> ExampleAppA.main(null));
		assertArrayEquals(new String[] {
				"(0,0):85.8952054;(3,4):72.7810952;(3,5):24.3798562;(4,2):72.6357765 19.7997785;19.7587733;95.7765077;24.2867409",
				"(3,4):17.1509250;(3,8):0.2021367 14.8165916;45.4614424" }, out.split("\n"));
	}

	@Test
	public void bAloneRefusesItsStringAndHandsItToTheRecoverer() throws Exception
	{
		SharedDataStateB b = new SharedDataStateB(new SharedDataStateA(new HashMap<>()));
		try
		{
			// B cannot set itself from this string alone; the exception carries the one part it
			// passes on for recovery.
			b.setFromString("1.0000000;2.0000000");
			fail("B was set without its A");
		}
		catch (OutputStringProcessing.InsufficientInformationException anEx)
		{
			assertEquals(1, anEx.recover.size());
			assertEquals("1.0000000;2.0000000", anEx.partString.get(0));
		}
		// The failed call must leave B's value string empty.
		assertEquals("", b.getValueString());
	}
}
