package MCMC;

import java.util.ArrayList;

import treebase.AlgorithmException;

/**
 Defines some interfaces and classes that are useful to process partial strings from MC output.
 */
public class OutputStringProcessing {

    /**
     Sets information of a state from a full output string.
     */
    public interface RecoverStringInformation {
        void setFromFullString(State state, String fullString) throws AlgorithmException;
    }

    /**
     * Thrown when a partial output string is not enough to rebuild a state. Each recoverer is
     * paired by index with the partial string it still needs to process.
     */
    public static class InsufficientInformationException extends Exception {
        public ArrayList<RecoverStringInformation> recover;
        public ArrayList<String> partString;

        public InsufficientInformationException(RecoverStringInformation recovery, String partialString) {
            recover = new ArrayList<>();
            recover.add(recovery);
            partString = new ArrayList<>();
            partString.add(partialString);
        }

        /**
         * Copies both lists so that later changes by the caller do not affect the exception.
         */
        public InsufficientInformationException(ArrayList<RecoverStringInformation> recovery, ArrayList<String> partialString) {
            recover = new ArrayList<>();
            recover.addAll(recovery);
            partString = new ArrayList<>();
            partString.addAll(partialString);
        }
    }
}
