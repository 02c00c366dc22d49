package MCMC;

import cern.jet.random.tdouble.engine.DoubleMersenneTwister;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import simulation.Random;

/**
 * Runs a program's main with a fixed seed and reads back what it printed.
 */
public class ProgramOutput
{
	public interface Program { void run() throws Exception; }

	/// Runs the program with this thread's engine seeded and returns its console output
	public static String capture(int seed, Program p) throws Exception
	{
		// The engine is seeded before the run, so the output is the same each time.
		Random.setEngine(new DoubleMersenneTwister(seed));
		PrintStream old = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try
		{
			p.run();
		}
		finally
		{
			System.out.flush();
			System.setOut(old);
		}
		return buffer.toString();
	}

	/// The sample lines: those that start with a number
	public static ArrayList<double[]> samples(String output)
	{
		ArrayList<double[]> rows = new ArrayList<double[]>();
		for (String line : output.split("\n"))
		{
			// Header and acceptance lines do not start with a digit or minus sign, so they are
			// skipped.
			if (!line.matches("^-?[0-9].*")) continue;
			// trim drops the carriage return of a CRLF line ending and any trailing spaces.
			String[] t = line.trim().split("\\s+");
			double[] row = new double[t.length];
			for (int i = 0; i < t.length; i++) row[i] = Double.parseDouble(t[i]);
			rows.add(row);
		}
		return rows;
	}

	/// Mean and standard deviation of one column of the sample lines
	public static double[] meanAndSd(ArrayList<double[]> rows, int col)
	{
		double s = 0.0, ss = 0.0;
		for (double[] r : rows)
		{
			s += r[col];
			ss += r[col] * r[col];
		}
		double m = s / rows.size();
		// This is the population sd, dividing by n. Empty rows give NaN.
		return new double[] { m, Math.sqrt(ss / rows.size() - m * m) };
	}
}
