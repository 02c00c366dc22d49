package lanrevel;

import java.io.ObjectStreamException;

/**
 * The nucleotides in the order A, G, C, T (the composition order of the DNA models). '?', '-'
 * and 'N' are read as missing data.
 */
public class DNAAlphabet extends Alphabet {

    private static final long serialVersionUID = 0L;

    private static final DNAAlphabet INSTANCE = new DNAAlphabet();

    public static DNAAlphabet getInstance() {
        return INSTANCE;
    }

    private DNAAlphabet() {
        // Indices are A=0, G=1, C=2, T=3; TN93Model relies on the purines being 0,1 and the
        // pyrimidines 2,3.
        super("AGCT", "?-N");
    }

    /**
     * Deserialisation returns the shared instance, so alphabets still match by reference.
     */
    private Object readResolve() throws ObjectStreamException {
        // Keeps the instance single, so alphabets still compare by reference.
        return INSTANCE;
    }
}
