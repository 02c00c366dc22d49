package MCMC;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import treebase.AlgorithmException;

/**
 * Reads a file of MCMC samples, as Chain writes it, and writes one summary line per sample.
 * Subclasses say what to write: getHeader() once, then getSummary() for each sample, which they
 * compute from theState.
 */
public abstract class StateStringReader
{
    /**
     * Set from each sample in turn; it must have the layout of the state the chain sampled.
     */
    protected State theState;

    public StateStringReader(State initialState)
    {
        // This one object is overwritten by every sample, and getSummary() reads it.
        theState = initialState;
    }

    public abstract String getHeader();

    public abstract String getSummary();

    /**
     * The first line of samples is the header and lines that start with '#' are the acceptance
     * rates; every other line holds the state's tokens followed by the log likelihood.
     * @param samples the file that Chain wrote
     * @param output the file to write the header and the summaries to
     */
    public void run(File samples, File output) throws AlgorithmException
    {
        BufferedReader in;
        try
        {
            in = new BufferedReader(new FileReader(samples));
        }
        catch (IOException anErr)
        {
            System.out.println("Warning: reading samples from file " + samples.getName() + " failed.");
            // The output file is not opened when the samples file cannot be read.
            return;
        }
        PrintWriter out;
        boolean toConsole = false;
        try
        {
            out = new PrintWriter(new BufferedWriter(new FileWriter(output)));
        }
        catch (IOException anErr)
        {
            System.out.println("Warning: output to file " + output.getName() + " failed: "
                    + "writing output to console instead.");
            // Output falls back to the console.
            out = new PrintWriter(System.out);
            toConsole = true;
        }
        // The header is written before any sample is read.
        out.println(getHeader());
        // The number of tokens that make up one state; the tokens after them are ignored.
        int n = theState.getLengthStringRepr();
        try
        {
            // The first line is discarded.
            String line = in.readLine(); // the header
            while ((line = in.readLine()) != null)
            {
                if (line.startsWith("#") || line.trim().isEmpty()) continue;
                String[] tokens = line.trim().split(" ");
                if (tokens.length < n)
                {
                    // The exception leaves the loop, and the finally block still flushes or closes
                    // the output.
                    throw new AlgorithmException("Sample line has fewer than " + n + " values: " + line);
                }
                // Example: with n = 4, "0.1 0.2 0.3 0.4 -123.4" is cut to "0.1 0.2 0.3 0.4",
                // dropping the log likelihood.
                String s = String.join(" ", Arrays.copyOf(tokens, n));
                try
                {
                    theState.setFromString(s);
                }
                catch (OutputStringProcessing.InsufficientInformationException anEx)
                {
                    // As in Appendix A: parts that cannot be set alone are recovered from the whole.
                    for (int i = 0; i < anEx.partString.size(); i++)
                        anEx.recover.get(i).setFromFullString(theState, anEx.partString.get(i));
                }
                out.println(getSummary());
            }
            in.close();
        }
        catch (IOException anErr)
        {
            System.out.println("Warning: reading samples from file " + samples.getName() + " failed.");
        }
        finally
        {
            // The console writer is only flushed, so System.out stays open.
            if (toConsole) out.flush();
            else out.close();
        }
    }
}
