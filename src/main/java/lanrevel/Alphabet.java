package lanrevel;

import java.io.Serializable;

import treebase.AlgorithmException;

/**
 * The letters of a sequence alphabet, numbered 0..size()-1 in the order given by the subclass.
 * Each subclass has a single shared instance (getInstance), because models and alignments
 * compare alphabets by reference; each subclass resolves a deserialised copy back to that
 * instance.
 */
public abstract class Alphabet implements Serializable {

    private static final long serialVersionUID = 0L;

    /** The letters, in index order */
    private final String letters;

    /** Characters read as missing data (letter index -1) */
    private final String missingChars;

    protected Alphabet(String letters, String missingChars) {
        this.letters = letters;
        this.missingChars = missingChars;
    }

    public int size() {
        return letters.length();
    }

    /**
     * Returns the letter index of a sequence character, ignoring case, or -1 if the character
     * stands for missing data.
     * @param c character from a sequence file
     * @return index 0..size()-1, or -1 for missing data
     * @throws AlgorithmException if c is neither a letter of this alphabet nor a missing-data character
     */
    public int getLetterIndex(char c) throws AlgorithmException {
        // Letters are stored in upper case, so 'a' matches 'A'.
        char upper = Character.toUpperCase(c);
        int i = letters.indexOf(upper);
        // Letters are checked before missing characters, so a character in both strings is read as
        // a letter.
        if (i >= 0) return i;
        if (missingChars.indexOf(upper) >= 0) return -1;
        // Unknown characters fail here rather than being read as missing.
        throw new AlgorithmException("Character '" + c + "' is not in the alphabet " + letters + ".");
    }
}
