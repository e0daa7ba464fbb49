/*
 * A grid coordinate used as a value key: equality and hashing use only x and y, ordering is by x
 * then y, and the string constructor reads back the "x, y" text that toString writes.
 */
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Spot implements Comparable<Spot>
{
	public int x, y;
	public Spot(int x, int y) { this.x = x; this.y = y; }
	public Spot(String representation)
	{
		// Reads two integers, each with an optional minus sign, split by non-digits, so "3, -4" from toString gives (3, -4).
		Pattern p = Pattern.compile("(-?\\d+)\\D+?(-?\\d+)");
		Matcher m = p.matcher(representation);
		if (m.find())
	  { x = new Integer(m.group(1)); y = new Integer(m.group(2)); }
		else throw new IllegalArgumentException("invalid spot representation: " + representation);
	}
	/**
	 * Packs x into the upper bits and adds y, e.g. (1, 2) hashes to 65538.
	 */
	public int hashCode() { return (x << 16) + y; }
	public boolean equals(Object s_) { if (!(s_ instanceof Spot)) return false; Spot s = (Spot)s_; return this.x == s.x && this.y == s.y; }
	/**
	 * Compares x first and y only on a tie, so (1, 5) sorts before (2, 0).
	 */
	public int compareTo(Spot s) { if (this.x == s.x) return new Integer(this.y).compareTo(new Integer(s.y)); else return new Integer(this.x).compareTo(new Integer(s.x)); }
	public String toString() { return x + ", " + y; }
}
