/*
 * Turns a publish target name into a new publisher built on the given parent composite, through
 * one shared factory instance. Names are matched ignoring case, and a name that matches none of
 * the four throws IllegalArgumentException.
 */
package services.crossweb.publisher;

import org.eclipse.swt.widgets.Composite;

/**
 * Gives a new publisher for each name of the setting publish.target.list.
 */
public class PublisherFactory {

	static PublisherFactory instance = new PublisherFactory();

	public static PublisherFactory getInstance() {
		return instance;
	}

	/**
	 * Each call builds a fresh publisher, so "blip" and "BLIP" give two separate objects of the
	 * same class. A null target throws NullPointerException at the first comparison.
	 */
	public BasePublisher getPublisher(Composite parent, String target) {
		if (target.equalsIgnoreCase("Ourmedia")) {
			return new OurmediaPublisher(parent);
		} else if (target.equalsIgnoreCase("Blip")) {
			return new BlipPublisher(parent);
		} else if (target.equalsIgnoreCase("MYX")) {
			return new MYXPublisher(parent);
		} else if (target.equalsIgnoreCase("Outhink")) {
			return new OuthinkPublisher(parent);
		}
		throw new IllegalArgumentException("No publisher for the target " + target);
	}
}
