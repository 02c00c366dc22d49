/*
 * Tests reading NEXUS alignments and the serialised form of the alphabet singletons. Files are
 * written into a temporary folder that the rule clears after each test. The tests cover letter
 * coding for DNA and protein, missing characters, quoted names, bracket comments and rows split
 * over lines. They also cover AlgorithmException for malformed content, IOException for an absent
 * file, and identity kept across a serialisation round trip.
 */
package lanrevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import treebase.AlgorithmException;

public class AlignmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call creates a new file in the test's temporary folder.
     */
    private File write(String text) throws IOException {
        File f = folder.newFile();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /**
     * The TAXA block always claims nine taxa, so only the DATA block's DIMENSIONS differ from case
     * to case.
     */
    private static String nexus(String format, String dims, String matrix) {
        return "#NEXUS\n[a comment]\nBEGIN TAXA;\n  DIMENSIONS NTAX=9;\nEND;\nBEGIN DATA;\n  DIMENSIONS " + dims
                + ";\n  FORMAT " + format + " MISSING=? GAP=-;\n  MATRIX\n" + matrix + "\n  ;\nEND;\n";
    }

    @Test
    public void readsDnaMatrixWithMissingData() throws Exception {
        // The second row has a quoted name, lower-case letters, an inner space and a trailing
        // bracket comment, yet still reads as six sites.
        Alignment a = Alignment.readFromNexusFile(write(nexus("DATATYPE = dna", "NTAX=3 NCHAR=6",
                "taxon1 ACGT-N\n'taxon two' ag ct?a [comment]\ntaxon3 TTTTTT")));
        assertSame(DNAAlphabet.getInstance(), a.getAlphabet());
        assertEquals(6, a.getNumSites());
        // A, G, C, T are letters 0..3; '-', 'N' and '?' are missing
        assertArrayEquals(new int[] {0, 2, 1, 3, -1, -1}, a.getRow("taxon1"));
        assertArrayEquals(new int[] {0, 1, 2, 3, -1, 0}, a.getRow("taxon two"));
        assertEquals(3, a.getLetter("taxon3", 5));
    }

    @Test
    public void readsProteinMatrixInAlphabetOrder() throws Exception {
        // No NTAX is given here, so the row count comes from the matrix alone.
        Alignment a = Alignment.readFromNexusFile(write(nexus("DATATYPE=PROTEIN", "NCHAR=4", "p1 EQVX\np2 ARND")));
        assertSame(AminoAcidAlphabet.getInstance(), a.getAlphabet());
        // The expected indices follow the alphabet's own letter order, and X reads as missing.
        assertArrayEquals(new int[] {5, 6, 19, -1}, a.getRow("p1"));
    }

    @Test
    public void malformedFilesThrowAlgorithmException() throws Exception {
        // Besides the commented cases, the last three are a STANDARD datatype, a file with no
        // #NEXUS header, and a file with no DATA block.
        String[] bad = {
                nexus("DATATYPE=DNA", "NTAX=2 NCHAR=4", "t1 ACGT\nt2 ACG"), // row shorter than NCHAR
                nexus("DATATYPE=DNA", "NTAX=3 NCHAR=4", "t1 ACGT\nt2 ACGA"), // NTAX disagrees
                nexus("DATATYPE=DNA", "NCHAR=4", "t1 ACGT\nt2 ACGZ"), // not a DNA letter
                nexus("DATATYPE=STANDARD", "NCHAR=4", "t1 0101"),
                "BEGIN DATA; END;",
                "#NEXUS\nBEGIN TREES;\nEND;\n"};
        for (String text : bad) {
            try {
                Alignment.readFromNexusFile(write(text));
                // Reached only if reading succeeded. Exceptions other than AlgorithmException are
                // not caught, so they also fail the test.
                fail("no exception for:\n" + text);
            } catch (AlgorithmException expected) {
            }
        }
    }

    @Test(expected = IOException.class)
    public void unreadableFileThrowsIOException() throws Exception {
        // The file name is inside the temporary folder but is never created.
        Alignment.readFromNexusFile(new File(folder.getRoot(), "absent.nex"));
    }

    @Test
    public void alphabetsKeepIdentityThroughSerialization() throws Exception {
        Alignment a = new Alignment(1, 2, DNAAlphabet.getInstance());
        // All four objects go through one stream, so the alphabet inside the alignment is restored
        // within the same round trip.
        Object[] copies = (Object[]) roundTrip(new Object[] {DNAAlphabet.getInstance(), AminoAcidAlphabet.getInstance(),
                a, GammaQuantileCalculator.getInstance()});
        assertSame(DNAAlphabet.getInstance(), copies[0]);
        assertSame(AminoAcidAlphabet.getInstance(), copies[1]);
        // The alphabet held inside the alignment must also resolve to the singleton, not to a
        // fresh copy.
        assertSame(DNAAlphabet.getInstance(), ((Alignment) copies[2]).getAlphabet());
        assertSame(GammaQuantileCalculator.getInstance(), copies[3]);
    }

    private static Object roundTrip(Object x) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the output stream first flushes every byte before they are read back.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(x);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return in.readObject();
        }
    }
}
