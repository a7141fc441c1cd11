/*
 * Declares a public class that has no fields, constructors or methods.
 */
package in.net.jalrevik.mp3toolkit;

public class Mp3Joiner {
	
}
