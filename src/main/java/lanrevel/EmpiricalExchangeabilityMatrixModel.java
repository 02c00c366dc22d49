/*
 * Base for amino acid models, holding a composition array sized to the alphabet.
 */
package lanrevel;

public abstract class EmpiricalExchangeabilityMatrixModel extends SubstitutionModel {
    private static final long serialVersionUID = 0L;
    protected double[] pi = new double[theAlphabet.size()];

    public EmpiricalExchangeabilityMatrixModel() {
        super(AminoAcidAlphabet.getInstance());
    }

}
