package lanrevel;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import treebase.AlgorithmError;
import treebase.AlgorithmException;

/**
 * A multiple sequence alignment: one row of letter indices (of the given Alphabet) per taxon
 * name, all rows numSites long. A negative letter means missing or unknown data.
 */
public class Alignment implements Serializable {

    private static final long serialVersionUID = 0L;

    private final Alphabet theAlphabet;

    private final int numSites;

    /** rows[i][site] = letter index of taxon i at site */
    private final int[][] rows;

    /** Row number of each taxon name */
    private HashMap<String, Integer> taxonRow = new HashMap<>();

    /**
     * Every letter starts as missing; the taxon names are set with setTaxonNames before rows
     * or letters are set.
     */
    public Alignment(int numTaxa, int numSites, Alphabet alphabet) {
        theAlphabet = alphabet;
        this.numSites = numSites;
        rows = new int[numTaxa][numSites];
        // -1 marks missing data, so a letter never set reads as missing.
        for (int[] row : rows) Arrays.fill(row, -1);
    }

    public Alphabet getAlphabet() {
        return theAlphabet;
    }

    public int getNumSites() {
        return numSites;
    }

    /**
     * Names the rows in the order given; the number of names must equal the number of taxa.
     */
    public void setTaxonNames(ArrayList<String> names) throws AlgorithmError {
        if (names.size() != rows.length)
            throw new AlgorithmError("Alignment has " + rows.length + " taxa, but " + names.size() + " taxon names were given.");
        HashMap<String, Integer> newTaxonRow = new HashMap<>();
        for (int i = 0; i < names.size(); i++) {
            // put returns the previous row for a repeated name; taxonRow is replaced only after
            // every name is checked, so a failure keeps the old names.
            if (newTaxonRow.put(names.get(i), i) != null)
                throw new AlgorithmError("Taxon name " + names.get(i) + " appears more than once in the alignment.");
        }
        taxonRow = newTaxonRow;
    }

    /** Letter index of taxon at site; negative for missing data */
    public int getLetter(String taxon, int site) {
        // An unknown taxon gives null here, and unboxing it throws NullPointerException rather
        // than AlgorithmException.
        return rows[taxonRow.get(taxon)][site];
    }

    /** Returns a copy of the row of taxon; negative entries are missing data */
    public int[] getRow(String taxon) {
        // A copy, so changes by the caller do not reach the alignment.
        return rows[taxonRow.get(taxon)].clone();
    }

    /**
     * Copies seq into the row of taxon.
     */
    public void setRow(String taxon, int[] seq) throws AlgorithmException {
        int i = findRow(taxon);
        if (seq.length != numSites)
            throw new AlgorithmException("Sequence for taxon " + taxon + " has " + seq.length + " sites, but the alignment has " + numSites + ".");
        // Copied, so later changes to seq do not reach the alignment.
        System.arraycopy(seq, 0, rows[i], 0, numSites);
    }

    public void setLetter(String taxon, int site, int letter) throws AlgorithmException {
        int i = findRow(taxon);
        if (site < 0 || site >= numSites)
            throw new AlgorithmException("Site " + site + " is outside the alignment of " + numSites + " sites.");
        // The letter is not checked against the alphabet; any negative value reads as missing.
        rows[i][site] = letter;
    }

    private int findRow(String taxon) throws AlgorithmException {
        Integer i = taxonRow.get(taxon);
        if (i == null) throw new AlgorithmException("Taxon " + taxon + " is not in the alignment.");
        return i;
    }

    /**
     * Reads the MATRIX of the DATA (or CHARACTERS) block of a NEXUS file. FORMAT DATATYPE must
     * be DNA (or NUCLEOTIDE) or PROTEIN, and DIMENSIONS NCHAR gives the number of sites. Each
     * matrix line is a taxon name (in single quotes if it has spaces) followed by its sequence;
     * spaces inside a sequence are ignored, and a name seen again continues its sequence
     * (interleaved matrix). Comments in square brackets are skipped. Rows keep the file's order.
     * @param f NEXUS file
     * @return the alignment
     * @throws IOException if the file cannot be read
     * @throws AlgorithmException if the file is not a NEXUS alignment of the expected form
     */
    public static Alignment readFromNexusFile(File f) throws IOException, AlgorithmException {
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // Comments are removed before splitting on ';', so a ';' inside a comment does not end a
        // command.
        text = text.replaceAll("\\[[^\\]]*\\]", "").trim();
        // The header is matched in any case, e.g. "#nexus".
        if (!text.toUpperCase().startsWith("#NEXUS"))
            throw new AlgorithmException("File " + f + " does not start with #NEXUS.");

        Alphabet alphabet = null;
        int numSites = -1;
        int numTaxa = -1;
        // Sequences by taxon name, in the order the names first appear
        LinkedHashMap<String, StringBuilder> seqs = new LinkedHashMap<>();
        boolean inDataBlock = false;
        // Every NEXUS command ends with ';'
        for (String command : text.substring("#NEXUS".length()).split(";")) {
            // The limit 2 keeps the rest of the command whole, with its newlines, which MATRIX
            // parsing needs.
            String[] words = command.trim().split("\\s+", 2);
            String keyword = words[0].toUpperCase();
            String rest = (words.length > 1) ? words[1] : "";
            if (keyword.equals("BEGIN")) {
                String block = rest.trim().toUpperCase();
                // The whole rest is the block name, so "BEGIN DATA" and "begin characters" both
                // start a data block.
                inDataBlock = block.equals("DATA") || block.equals("CHARACTERS");
            } else if (keyword.equals("END") || keyword.equals("ENDBLOCK")) {
                inDataBlock = false;
            } else if (inDataBlock && keyword.equals("DIMENSIONS")) {
                String nchar = getNexusValue(rest, "NCHAR");
                String ntax = getNexusValue(rest, "NTAX");
                try {
                    // A later DIMENSIONS command overwrites an earlier value.
                    if (nchar != null) numSites = Integer.parseInt(nchar);
                    if (ntax != null) numTaxa = Integer.parseInt(ntax);
                } catch (NumberFormatException e) {
                    throw new AlgorithmException("DIMENSIONS are not numbers in NEXUS file " + f + ".");
                }
            } else if (inDataBlock && keyword.equals("FORMAT")) {
                String dataType = getNexusValue(rest, "DATATYPE");
                if (dataType == null)
                    throw new AlgorithmException("FORMAT has no DATATYPE in NEXUS file " + f + ".");
                dataType = dataType.toUpperCase();
                if (dataType.equals("DNA") || dataType.equals("NUCLEOTIDE")) alphabet = DNAAlphabet.getInstance();
                else if (dataType.equals("PROTEIN")) alphabet = AminoAcidAlphabet.getInstance();
                else throw new AlgorithmException("Unsupported DATATYPE " + dataType + " in NEXUS file " + f + ".");
            } else if (inDataBlock && keyword.equals("MATRIX")) {
                // Each line of the matrix starts with a taxon name, so the matrix is read line by
                // line.
                for (String line : rest.split("\\r?\\n")) {
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    String name, seq;
                    // A quoted name runs to the next quote and may hold spaces; the sequence is
                    // whatever follows it.
                    if (line.charAt(0) == '\'') {
                        int close = line.indexOf('\'', 1);
                        if (close < 0)
                            throw new AlgorithmException("Unclosed quote in taxon name in NEXUS file " + f + ": " + line);
                        name = line.substring(1, close);
                        seq = line.substring(close + 1);
                    } else {
                        String[] parts = line.split("\\s+", 2);
                        name = parts[0];
                        seq = (parts.length > 1) ? parts[1] : "";
                    }
                    // A repeated name appends to its sequence, e.g. "t1 ACGT" then "t1 AC" give
                    // "ACGTAC".
                    seqs.computeIfAbsent(name, k -> new StringBuilder()).append(seq.replaceAll("\\s+", ""));
                }
            }
        }

        if (seqs.isEmpty())
            throw new AlgorithmException("No DATA or CHARACTERS block with a MATRIX in NEXUS file " + f + ".");
        if (alphabet == null)
            throw new AlgorithmException("No FORMAT DATATYPE in NEXUS file " + f + ".");
        if (numSites < 0)
            throw new AlgorithmException("No DIMENSIONS NCHAR in NEXUS file " + f + ".");
        // NTAX is optional and checked only when given.
        if (numTaxa >= 0 && numTaxa != seqs.size())
            throw new AlgorithmException("NTAX is " + numTaxa + " but the MATRIX has " + seqs.size() + " taxa in NEXUS file " + f + ".");

        Alignment alignment = new Alignment(seqs.size(), numSites, alphabet);
        // Rows follow the order in which names first appear in the matrix.
        alignment.setTaxonNames(new ArrayList<>(seqs.keySet()));
        for (Map.Entry<String, StringBuilder> entry : seqs.entrySet()) {
            StringBuilder seq = entry.getValue();
            // The length is checked only after all interleaved pieces of a taxon are joined.
            if (seq.length() != numSites)
                throw new AlgorithmException("Taxon " + entry.getKey() + " has " + seq.length() + " characters, but NCHAR is " + numSites + " in NEXUS file " + f + ".");
            int[] row = new int[numSites];
            // getLetterIndex throws for a character that is neither a letter nor missing data.
            for (int i = 0; i < numSites; i++) row[i] = alphabet.getLetterIndex(seq.charAt(i));
            alignment.setRow(entry.getKey(), row);
        }
        return alignment;
    }

    /**
     * Value of KEY=value in a NEXUS command (spaces around '=' allowed, key in any case), or
     * null if the key is absent.
     */
    private static String getNexusValue(String command, String key) {
        // "NCHAR = 10" becomes "NCHAR=10" first, so every pair is one word.
        for (String word : command.replaceAll("\\s*=\\s*", "=").split("\\s+")) {
            int eq = word.indexOf('=');
            // eq > 0 skips a word that starts with '='.
            if (eq > 0 && word.substring(0, eq).equalsIgnoreCase(key)) return word.substring(eq + 1);
        }
        return null;
    }
}
