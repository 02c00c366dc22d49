/*
 * Keeps one instance, created when the class loads and returned by getInstance, and keeps that
 * instance unique across Java serialization.
 */
package MCMC.manualexamples;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class MySingleton implements Serializable {

	private static final long serialVersionUID = 0L;
	private static final MySingleton INSTANCE = new MySingleton();
	
	public static MySingleton getInstance() {
		return INSTANCE;
	}
	private MySingleton() {
		
	}
	
	/**
	 * Java deserialization uses this return value, so a copy read from a stream is replaced by
	 * INSTANCE.
	 */
	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}
	
}
