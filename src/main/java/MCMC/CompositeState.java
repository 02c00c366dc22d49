/*
 * Groups several MCMC States into one ordered State, and supplies a matching prior and two
 * proposals that work on such groups. Sub-States, sub-priors and sub-proposals are matched by
 * position, so the i-th prior or proposal always acts on the i-th sub-State. String output and
 * parsing walk the components in that same order. The prior treats components as independent and
 * sums their log densities. Each proposal changes one component per call to sample, chosen at
 * random or by a fixed sweep, and keeps that index so the later density and counting calls reach
 * the same sub-proposal.
 */
package MCMC;

import java.util.ArrayList;

import simulation.CategoricalDistribution;

import treebase.AlgorithmError;
import treebase.AlgorithmException;

// A State made up of other States
// The only difficulty here is that the order that the components are passed in has to be the same order as getName, getValuesString etc are applied


public class CompositeState extends State {
	private static final long serialVersionUID=0;
	private ArrayList<State> subStates;			// The sub States that are in it
	/**
	 * Kept equal to subStates.size() by the constructors and addComponent; swapComponent replaces
	 * an entry and leaves it unchanged.
	 */
	private int size;			// The number of sub-States
	
	/**
	 * Copies the references into a new list, so later adds or removals on the caller's list do not
	 * change this state, but the sub-State objects themselves are shared.
	 */
	public CompositeState (ArrayList<State> initialStates) {
		size = initialStates.size();
		subStates = new ArrayList<State>();
		for (int i=0; i<size; i++) {
			subStates.add(initialStates.get(i));
		}
	}
	
	protected CompositeState() {		// protected so that derived classes can build up their components with addComponent
		super();
		subStates=new ArrayList<State>();
		size = 0;
	}
	
	protected void addComponent (State s){
		subStates.add(s);
		size++;
	}
	
	/**
	 * Matching uses equals, and only the first equal entry is replaced. The new State takes the
	 * old one's position, so priors and proposals indexed by position stay aligned.
	 */
	protected void swapComponent (State oldState, State newState) throws AlgorithmException {
		if (!subStates.contains(oldState)) {
			throw new AlgorithmException("Algorithm Exception: trying to swap component in composite state which does not exitst.");
		}
		int i = subStates.indexOf(oldState);
		subStates.set(i, newState);
	}
	public int getSize () {
		return size;
	}
	
	public State getSubState (int i) {			// This returns a single sub-State
		return subStates.get(i);
	}
	
	/**
	 * Joins the sub-State names with single spaces and trims the trailing one, so an empty
	 * composite gives an empty string.
	 */
	public String getName () {
		String header = new String();
		
		for (int i=0; i<size; i++) {
			header = header + getSubState(i).getName() + " ";
		}
		
		return header.trim();
	}
	
	public String getName (int i) {
		return getSubState(i).getName();
	}
	
	/**
	 * Puts each sub-State's toString on its own line, with no newline after the last.
	 */
	public String toString () {
		String s=new String();
		for (int i=0; i<size; i++) {
			s += subStates.get(i).toString();
			if (i<size-1) {
				s+="\n";	// note that multiline sub-States will not be representable
			}
		}
		return s;
	}
	
	/**
	 * Produces the space-separated token layout that setFromString reads back, component by
	 * component in index order.
	 */
	public String getValueString () {
		String s = new String();
		
		for (int i=0; i<size; i++) {
			s += getSubState(i).getValueString() + " ";
		}
		
		return s.trim();
	}
	
	/**
	 * Splits the input into consecutive runs of tokens, one run per sub-State, with
	 * getLengthStringRepr() tokens each. Tokens must be separated by single spaces, because the
	 * split counts spaces and does not skip repeated ones.
	 */
	public void setFromString (String str) throws AlgorithmException, OutputStringProcessing.InsufficientInformationException {

	
		String s = new String(str);
		ArrayList<OutputStringProcessing.RecoverStringInformation> recover = new ArrayList<OutputStringProcessing.RecoverStringInformation>();
		ArrayList<String> recoverString = new ArrayList<String>();
		
		// A trailing space lets the final token be found by the same space search as the others.
		if (!s.endsWith(" ")) {
			s = s + " ";
		}
		
		int startIndex = 0;
		int endIndex = 0;
		
		for (int i=0; i<size; i++) {

			// Moves endIndex just past the next space once per token. For "1 2 3 " with sub-States
			// of lengths 1 and 2, the first pass ends at index 2 and gives "1". The second ends at
			// 6 and gives "2 3".
			for (int j=0; j<subStates.get(i).getLengthStringRepr(); j++) {
				endIndex = s.indexOf(" ", endIndex)+1;		// will not cope with vectors spread over multiple lines
			
			}
			
			String subString = s.substring(startIndex, endIndex-1);
			
			// A sub-State missing information does not stop the loop, so every later component is
			// still parsed before anything is reported.
			try {
				subStates.get(i).setFromString(subString);
			}
			catch (OutputStringProcessing.InsufficientInformationException anEx) {
				recover.addAll(anEx.recover);
				recoverString.addAll(anEx.partString);
			}
			startIndex = endIndex;
		}
		// All recoverable gaps from all components go back to the caller in a single exception.
		if (recover.size() > 0) {
			throw new OutputStringProcessing.InsufficientInformationException(recover, recoverString);
		}
	}
	
	/**
	 * The number of tokens setFromString consumes for the whole composite, which lets a containing
	 * CompositeState parse this one as a single component.
	 */
	public int getLengthStringRepr () {
		int sum = 0;
		for (int i=0; i<size; i++) {
			sum += subStates.get(i).getLengthStringRepr();
		}
		return sum;
	}
	
	/**
	 * Uses equals and returns the first matching position.
	 */
	public int getIndexOf (State x) throws AlgorithmException {
		int index = subStates.indexOf(x);
		if (index == -1) {
			throw new AlgorithmException("Requested State not found in the CompositeState.");
		}
		else {
			return index;
		}
	}
	
	/**
	 * isInstance also matches subclasses of c, and exactly one matching sub-State is required.
	 * Zero or several matches throw instead of picking one.
	 */
	public State getSubState(Class c) throws AlgorithmException {
		int index=0;
		int cnt=0;
		for (int i=0; i<size; i++) {
			if (c.isInstance(subStates.get(i))) {
				index=i;
				cnt++;
			}
		}
		
		if (cnt==0) {
			throw new AlgorithmException("CompositeState does not contain an instance of requested class.");
		}
		if (cnt>1) {
			throw new AlgorithmException("CompositeState contains more than one instance of requested class. Which is required?");
		}
		return subStates.get(index);
	}
	
	/**
	 * runningMean must be a CompositeState with the same component layout. Each sub-State updates
	 * the matching running-mean component at the same index.
	 */
	public void updateRunningMean (State runningMean, int runningCount) throws AlgorithmException {
		CompositeState x = (CompositeState) runningMean;
		for (int i=0; i<size; i++) {
			subStates.get(i).updateRunningMean(x.getSubState(i), runningCount);
		}
	}
	
	// CompositeStatePrior
	public static class CompositeStatePrior implements Prior {
		private static final long serialVersionUID=0;
		
		protected ArrayList<Prior> priors;		// Is protected so that subclasses can access it.
		
		/**
		 * Copies the prior references into a new list, so the priors themselves are shared with
		 * the caller.
		 */
		public CompositeStatePrior(ArrayList<Prior> p) {
			priors=new ArrayList<Prior>();
			for (int i=0; i<p.size(); i++) {
				priors.add(p.get(i));
			}
		}
		
		protected CompositeStatePrior() {
			priors = new ArrayList<Prior>();
		}
		
		public void resetRandomEngineSeed () {
			for (int i=0; i<priors.size(); i++) {
				priors.get(i).resetRandomEngineSeed();
			}
		}
		
		/**
		 * Copies every sub-prior through its own makeCopy, so the copy shares no prior objects
		 * with this one.
		 */
		public Prior makeCopy() {
			ArrayList<Prior> p = new ArrayList<Prior> ();
			for (int i=0; i<priors.size(); i++) {
				p.add(priors.get(i).makeCopy());
			}
			return new CompositeStatePrior(p);
		}
		
		protected void addComponentPrior (Prior p) {
			priors.add(p);
		}
		
		/**
		 * Turns a bad index into the library's AlgorithmException so callers handle one exception
		 * type.
		 */
		public Prior getSubPrior (int index) throws AlgorithmException {
			try {
				return priors.get(index);
			}
			catch (IndexOutOfBoundsException anEx) {
				throw new AlgorithmException("AlgorithmException: trying to access subPrior whose index is outside of the range of the CompositeStatePrior.");
			}
		}
		
		/**
		 * Draws each component from its own prior and wraps the results in order, so the sample
		 * has one sub-State per prior.
		 */
		public State sample () {
			ArrayList<State> x = new ArrayList<State>();
			for (int i=0; i<priors.size(); i++) {
				x.add(priors.get(i).sample());
			}
			return new CompositeState(x);
		}
		
		/**
		 * The components are independent under this prior, so the log of the joint density is the
		 * sum of the per-component log densities. x must be a CompositeState laid out like the
		 * priors.
		 */
		public double logDensity (State x) throws AlgorithmException {
			double s=0;
			for (int i=0; i<priors.size(); i++) {
				s += priors.get(i).logDensity(((CompositeState) x).getSubState(i));
			}
			return s;
		}
		
		/**
		 * Sums the per-component log density ratios of x against y, matched by index.
		 */
		public double logDensityRatio(State x, State y) throws AlgorithmException {
			double s=0;
			for (int i=0; i<priors.size(); i++) {
				s += priors.get(i).logDensityRatio(((CompositeState) x).getSubState(i), ((CompositeState) y).getSubState(i));
			}
			return s;
		}
		
		/**
		 * Checks the type, then the component count, then each sub-prior against its own
		 * sub-State, so a mismatch deep inside a nested composite is also caught.
		 */
		public void checkCompatibility (State x) throws AlgorithmException {
			if (!(x instanceof CompositeState)) {
				throw new AlgorithmException("Composite prior not compatible with given state.");
			}
			CompositeState xx = (CompositeState) x;
			if (xx.getSize() != priors.size()) {
				throw new AlgorithmException("Composite prior differs in size from given state.");
			}
			for (int i=0; i<priors.size(); i++) {
				priors.get(i).checkCompatibility(xx.getSubState(i));
			}
		}
		
	}
	
	
	
	
	
	
	// RandomCompositeProposal
	public static class RandomCompositeProposal extends Proposal {
		private static final long serialVersionUID=0;
		protected ArrayList<Proposal> subProposals;	
		protected double[] probabilities;		
		protected CategoricalDistribution sampler;		
		/**
		 * Starts at -1 and is set by sample. The density, ratio and count methods read it, so they
		 * are only valid after a sample call and refer to the most recent one.
		 */
		protected int proposalIndex;
		
		public RandomCompositeProposal(ArrayList<Proposal> props, double[] p, String theName) throws AlgorithmError {
			if (p.length != props.size()) {
				throw new AlgorithmError("Mismatch between number of sub-proposals and their probabilities in RandomCompositeProposal.");
			}
			name=theName;
			probabilities = new double[p.length];
			subProposals = new ArrayList<Proposal>();
			double s=0;
			for (int i=0; i<p.length; i++) {
				if (p[i]<0) {
					throw new AlgorithmError("Negative probability passed to CompositeProposal.");
				}
				s += p[i];
				probabilities[i]=p[i];
				subProposals.add(props.get(i));
			}
			// Weights that do not sum to 1 are rescaled. For example, {2, 1, 1} sums to 4 and
			// becomes {0.5, 0.25, 0.25}. Sums within 1e-6 of 1 are kept as given.
			if (Math.abs(s-1)>.000001) {
				for (int i=0; i<p.length; i++) {
					probabilities[i]=p[i]/s;
				}
			}
			sampler = new CategoricalDistribution(probabilities);
			proposalIndex=-1;
		}
		
		public void resetRandomEngineSeed() {
			sampler.resetRandomEngineSeed();
			for (int i=0; i<subProposals.size(); i++) {
				subProposals.get(i).resetRandomEngineSeed();
			}
		}
		
		/**
		 * Rebuilds through the checked constructor with copied weights and copied sub-proposals.
		 * The catch only prints a message and returns null.
		 */
		public Proposal makeCopy() {
			ArrayList<Proposal> props = new ArrayList<Proposal>();
			double[] p = new double[probabilities.length];
			System.arraycopy(probabilities, 0, p, 0, probabilities.length);
			for (int i=0; i<subProposals.size(); i++) {
				props.add(subProposals.get(i).makeCopy());
			}
			Proposal proposal;
			try {
				proposal = new RandomCompositeProposal(props,p,name);
			}
			catch (AlgorithmError anErr) {
				System.out.println("Problem making copy of RandomCompositeProposal. This should not be possible.");
				proposal = null;
			}
			return proposal;
		}
		
		public void checkCompatibility (State x) throws AlgorithmException {
			if (!(x instanceof CompositeState)) {
				throw new AlgorithmException("Composite proposal not compatible with given state.");
			}
			CompositeState xx = (CompositeState) x;
			if (xx.getSize() != subProposals.size()) {
				throw new AlgorithmException("Composite proposal differs in size from given state.");
			}
			for (int i=0; i<subProposals.size(); i++) {
				subProposals.get(i).checkCompatibility(xx.getSubState(i));
			}
		}
		
		/**
		 * Copies the component references, then replaces only the chosen index, so every other
		 * component of the result is the same object as in x.
		 */
		public State sample(State x) throws ProposalException {
			CompositeState xx = (CompositeState) x;
			
			proposalIndex = sampler.sample();

			ArrayList<State> t = new ArrayList<State>();
			for (int i=0; i<xx.getSize(); i++) {
				t.add(i, xx.getSubState(i));
			}
			
			try {
				State s = subProposals.get(proposalIndex).sample(xx.getSubState(proposalIndex));
				t.set(proposalIndex, s);
			}
			catch (LikelihoodException likeEx) {
				t.set(proposalIndex,likeEx.theState);
				throw new LikelihoodException (new CompositeState(t), likeEx.logLikeRatio);
			}
			return new CompositeState(t);
		}
		
		/**
		 * Only the chosen component moved, so only its sub-proposal's density is evaluated.
		 */
		public double logDensity(State base, State destination) throws AlgorithmException {
			return subProposals.get(proposalIndex).logDensity(((CompositeState) base).getSubState(proposalIndex), ((CompositeState) destination).getSubState(proposalIndex));
		}
	
	
		public double logDensityRatio(State currentState, State proposedState) throws AlgorithmException {
			
			return subProposals.get(proposalIndex).logDensityRatio(((CompositeState) currentState).getSubState(proposalIndex), ((CompositeState) proposedState).getSubState(proposalIndex));
		}
	
	
		public void incrementAcceptanceCount() {
			subProposals.get(proposalIndex).incrementAcceptanceCount();
		}
		
		public void incrementProposalCount() {
			subProposals.get(proposalIndex).incrementProposalCount();
		}
		
		/**
		 * The inherited counters are rebuilt here from the sub-proposals on each call. The
		 * returned text has each sub-proposal's own report followed by one overall line.
		 */
		public String getAcceptanceRate() {						// sum and get rates for each one as well as overall
			String str = new String();
			acceptanceCount=0;
			proposalCount=0;
			for (int i=0; i<subProposals.size(); i++) {
				str += subProposals.get(i).getAcceptanceRate();
				acceptanceCount += subProposals.get(i).acceptanceCount;
				proposalCount += subProposals.get(i).proposalCount;
			}

			str += String.format("#Overall acceptance rate for " + name +" = %7.7f%n", (double) acceptanceCount/proposalCount);
			return str;
		}
			
		public void resetAcceptanceRate() {
			acceptanceCount=0;
			proposalCount=0;
			for (int i=0; i<subProposals.size(); i++) {
				subProposals.get(i).resetAcceptanceRate();
			}
		}
		
		/**
		 * Returns enough proposals for the rarest component to be chosen about once on average;
		 * for probabilities 0.5, 0.25, 0.25 this gives ceil(1/0.25) = 4. A component of
		 * probability zero is never chosen, so it does not count as the rarest.
		 */
		public int getNumProposalPerSweep() {
			// Starts at 1.0, so a single component with probability 1 gives one proposal per
			// sweep.
			double minProb=1.0;
			for (int i=0; i<probabilities.length; i++) {
				if (probabilities[i] > 0 && probabilities[i] < minProb) {
					minProb = probabilities[i];
				}
			}
			return (int) Math.ceil(1/minProb);
		}
		
		public void printNumericalSummary() {
			for (int i=0; i<subProposals.size(); i++) {
				subProposals.get(i).printNumericalSummary();
			}
		}
		
	}
	
	
	
	
	// SweepCompositeProposal
	public static class SweepCompositeProposal extends Proposal {
		private static final long serialVersionUID=0;
		protected ArrayList<Proposal> subProposals;	
		protected int proposalIndex;
		protected int[] repeats;
		protected int repCounter;
		
		public SweepCompositeProposal(ArrayList<Proposal> props, String theName) throws AlgorithmError {
			name=theName;
			subProposals = new ArrayList<Proposal>();
			repeats = new int[props.size()];
			for (int i=0; i<props.size(); i++) {
				subProposals.add(props.get(i));
				repeats[i] = 1;
			}
			// The starting index and counter are set so that the first sample call overflows the
			// last component's count, wraps the index and starts at component 0.
			proposalIndex = props.size()-1;			// so the first call makes it zero;
			repCounter = repeats[props.size()-1]-1;		// so they will look at the last but get (0,0) to start
		}
		
		/**
		 * Same as the other constructor, but each component gets its own repeat count instead of
		 * 1.
		 */
		public SweepCompositeProposal (ArrayList<Proposal> props, int[] reps, String theName) throws AlgorithmError {
			if (reps.length != props.size()) {
				throw new AlgorithmError("Mismatch in sweep proposal between number of proposals and number of repeats.");
			}
			name=theName;
			subProposals = new ArrayList<Proposal>();
			repeats = new int[props.size()];
			for (int i=0; i<props.size(); i++) {
				subProposals.add(props.get(i));
			}
			System.arraycopy(reps, 0, repeats, 0, reps.length);
			proposalIndex = props.size()-1;			// so the first call makes it zero;
			repCounter = repeats[props.size()-1]-1;		// so they will look at the last but get (0,0) to start
		}
		
		/**
		 * Builds an empty sweep with room for n repeat counts. Components are then added with
		 * addProposal, which sets the starting index and counter.
		 */
		protected SweepCompositeProposal (String theName, int n) {
			name = theName;
			subProposals = new ArrayList<Proposal>();
			repeats = new int[n];
		}
		
		public void resetRandomEngineSeed() {
			for (int i=0; i<subProposals.size(); i++) {
				subProposals.get(i).resetRandomEngineSeed();
			}
		}
		
		/**
		 * Copies the repeat counts and each sub-proposal, then rebuilds through the checked
		 * constructor. The catch only prints a message and returns null.
		 */
		public Proposal makeCopy() {
			ArrayList<Proposal> props = new ArrayList<Proposal>();
			int[] p = new int[repeats.length];
			System.arraycopy(repeats, 0, p, 0, p.length);
			for (int i=0; i<subProposals.size(); i++) {
				props.add(subProposals.get(i).makeCopy());
			}
			Proposal proposal;
			try {
				proposal = new SweepCompositeProposal(props,p,name);
			}
			catch (AlgorithmError anErr) {
				System.out.println("Problem making copy of SweepCompositeProposal. This should not be possible.");
				proposal = null;
			}
			return proposal;
		}
		
		/**
		 * Places the repeat count at the new component's position and resets the index and counter
		 * so the next sample call starts again at component 0.
		 */
		protected void addProposal (Proposal p, int r) {
			subProposals.add(p);
			repeats[subProposals.size()-1]=r;
			proposalIndex = subProposals.size()-1;			// so the first call makes it zero;
			repCounter = repeats[subProposals.size()-1]-1;		// so they will look at the last but get (0,0) to start
		}
		
		public void checkCompatibility (State x) throws AlgorithmException {
			if (!(x instanceof CompositeState)) {
				throw new AlgorithmException("Composite proposal not compatible with given state.");
			}
			CompositeState xx = (CompositeState) x;
			if (xx.getSize() != subProposals.size()) {
				throw new AlgorithmException("Composite proposal differs in size from given state.");
			}
			for (int i=0; i<subProposals.size(); i++) {
				subProposals.get(i).checkCompatibility(xx.getSubState(i));
			}
		}
		
		public State sample(State x) throws ProposalException {
			CompositeState xx = (CompositeState) x;
			
			// With repeats {2, 1}, successive calls choose components 0, 0, 1, 0, 0, 1 and so on.
			repCounter++;
			if (repCounter == repeats[proposalIndex]) {
				repCounter=0;
				proposalIndex++;
			}
			if (proposalIndex == subProposals.size()) {
				proposalIndex=0;
			}
			ArrayList<State> t = new ArrayList<State>();
			for (int i=0; i<xx.getSize(); i++) {
				t.add(i, xx.getSubState(i));
			}
			
			try {
				State s = subProposals.get(proposalIndex).sample(xx.getSubState(proposalIndex));
				t.set(proposalIndex, s);
			}
			catch (LikelihoodException likeEx) {
				t.set(proposalIndex,likeEx.theState);
				throw new LikelihoodException (new CompositeState(t), likeEx.logLikeRatio);
			}
			return new CompositeState(t);
		}
		
		/**
		 * Like the random version, this reads proposalIndex, so it must follow the sample call it
		 * refers to.
		 */
		public double logDensity(State base, State destination) throws AlgorithmException {
			return subProposals.get(proposalIndex).logDensity(((CompositeState) base).getSubState(proposalIndex), ((CompositeState) destination).getSubState(proposalIndex));
		}
	
	
		public double logDensityRatio(State currentState, State proposedState) throws AlgorithmException {
			return subProposals.get(proposalIndex).logDensityRatio(((CompositeState) currentState).getSubState(proposalIndex), ((CompositeState) proposedState).getSubState(proposalIndex));
		}
	
	
		public void incrementAcceptanceCount() {
			subProposals.get(proposalIndex).incrementAcceptanceCount();
		}
		
		public void incrementProposalCount() {
			subProposals.get(proposalIndex).incrementProposalCount();
		}
		
		public String getAcceptanceRate() {						// sum and get rates for each one as well as overall
			String str = new String();
			acceptanceCount=0;
			proposalCount=0;
			for (int i=0; i<subProposals.size(); i++) {
				str += subProposals.get(i).getAcceptanceRate();
				acceptanceCount += subProposals.get(i).acceptanceCount;
				proposalCount += subProposals.get(i).proposalCount;
			}

			str += String.format("#Overall acceptance rate for " + name +" = %7.7f%n", (double) acceptanceCount/proposalCount);
			return str;
		}
			
		public void resetAcceptanceRate() {
			acceptanceCount=0;
			proposalCount=0;
			for (int i=0; i<subProposals.size(); i++) {
				subProposals.get(i).resetAcceptanceRate();
			}
		}
		
		/**
		 * One full sweep is the sum of all repeat counts. For repeats {2, 1} that is 3 calls.
		 */
		public int getNumProposalPerSweep() {
			int ret=0;
			for (int i=0; i<repeats.length; i++) {
				ret += repeats[i];
			}
			return ret;
		}
		
		public void printNumericalSummary() {
			for (int i=0; i<subProposals.size(); i++) {
				subProposals.get(i).printNumericalSummary();
			}
		}
		
	}
	
	
	/**
	 * Builds a composite of four parameter types, prints its values, parses a string of seven
	 * space-separated values into it, and prints the values again. A parse exception for missing
	 * information is ignored.
	 */
	public static void main (String[] args) throws AlgorithmException {		// Testing sub-classes as well
		
		State real = new RealParameter(-0.5, "");
		State pos = new PositiveParameter(6.0, "");
		State unit = new UnitIntervalParameter(0.5, "");
		State vec = new ProbabilityVector(new double[] {0.1, 0.5, 0.2, 0.2}, "");
		
		ArrayList<State> list=new ArrayList<State>();
		list.add(real);
		list.add(pos);
		list.add(unit);
		list.add(vec);
		
		State myState = new CompositeState(list);
		
		System.out.println (myState.getValueString());
		try {
			myState.setFromString("-5.0000000 0.6000000 0.8000000 0.2500000 0.1000000 0.3000000 0.3500000");
		}
		catch (OutputStringProcessing.InsufficientInformationException anEx) {
			
		}
		System.out.println (myState.getValueString());
	}		
}
