package lanrevel;

import java.io.ObjectStreamException;

/**
 * The 20 amino acids in the order A R N D C E Q G H I L K M F P S T W Y V (E before Q), the
 * composition order of the amino acid models. '?', '-' and 'X' are read as missing data.
 */
public class AminoAcidAlphabet extends Alphabet {

    private static final long serialVersionUID = 0L;

    private static final AminoAcidAlphabet INSTANCE = new AminoAcidAlphabet();

    public static AminoAcidAlphabet getInstance() {
        return INSTANCE;
    }

    private AminoAcidAlphabet() {
        // The position in this string is the letter index, so reordering it changes every
        // alignment row and its pairing with model compositions.
        super("ARNDCEQGHILKMFPSTWYV", "?-X");
    }

    /**
     * Deserialisation returns the shared instance, so alphabets still match by reference.
     */
    private Object readResolve() throws ObjectStreamException {
        // Returns the one shared instance, so reference comparison of alphabets holds after
        // reading a saved object.
        return INSTANCE;
    }
}
