/*
 * Chain node pairing an int key with its value and the next node in its bucket.
 */
package unnamed;

public class HashEntry {
	public        int     key;
	public		  Object  value;
	HashEntry next;
}
