/*
 * Holds a minesweeper layout: its size, a set of mine spots and one start spot. It converts the
 * layout to and from a text grid, which is stored as CDATA inside a board XML element. The random
 * constructor lays mines and picks a start again and again until BoardVerifier accepts the layout,
 * and that check also sets difficulty. Neighbour queries only return spots inside width by height.
 */
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.CDATA;
import org.jdom.Element;

public class Board {
	public static void main(String[] args) throws Exception {
		// Builds forty random 15 by 15 boards with a one-in-four mine chance and names each file
		// after its difficulty, so only the last board made at each difficulty stays on disk.
		for (int n = 0; n < 40; n++) {
			Board b = new Board(15, 15, .25);
			b.save("boards/" + b.difficulty + ".xml");
		}
	}
	
	public int difficulty = 0;
	
	public int width;
	public int height; // board is width x height
	
	public Set<Spot> mines = new HashSet<Spot>();
	public Spot start;
	
	public Board(String filename) throws Exception
	{
		this(u.getElement(u.loadXml(filename), "//board"));
	}
	
	public Board(File f) throws Exception
	{
		this(u.getElement(u.loadXml(f), "//board"));
	}
	/**
	 * random board... retries up to 1000 times until one is made
	 * with specified mine chance (0 to 1)
	 */
	public Board(int w, int h, double mineChance) throws Exception
	{
		width = w;
		height = h;
		boolean good = false;
		// Each attempt lays every mine and the start from scratch, so a failed attempt leaves
		// nothing behind; after 1000 failures the constructor throws.
		for (int n = 0; n < 1000; n++) {
			layMines(mineChance);
			pickStart();
			if (verify()) {
				good = true;
				break;
			}
		}
		if (!good)
			throw new IllegalArgumentException("failed to make a board");
	}
	
	public Board(Element e)
	{
		fromElement(e);
	}
	public void save(String filename) throws Exception {
		u.save(new File(filename), u.makeDocument(toElement()));
	}
	
	public void fromElement(Element e) 
	{
		try {
			// A missing or non-numeric attribute is ignored, and difficulty keeps its prior value.
			difficulty = new Integer(e.getAttributeValue("difficulty"));
		} catch (Exception e2) { }
		// The first content node must be CDATA, as toElement writes it.
		fromString(((CDATA)e.getContent(0)).getText());
	}
	public Element toElement()
	{
		Element e = new Element("board");
		e.setAttribute("difficulty", difficulty + "");
		e.addContent(new CDATA(toString()));
		return e;
	}
	
	public void fromString(String representation)
	{
		// Takes the text between the first "start" and the next "end"; rows are split on
		// whitespace and the first row fixes the width, so every row must be at least that long.
		// Example: "start -S M- end" gives a 2 by 2 board with the start at (1,0) and a mine at
		// (0,1).
		Pattern p = Pattern.compile("(?s)start\\s*(.*?)\\s*end");
		Matcher m = p.matcher(representation); 
		if (!m.find())
			throw new IllegalArgumentException("invalid board representation: " + representation);
		String[] lines = m.group(1).split("\\s+");
		if ((lines.length == 0) || (lines[0].length() == 0))
			throw new IllegalArgumentException("invalid board size: " + m.group(1));
		width = lines[0].length();
		height = lines.length;
		for (int y = 0; y < height; y++) {
			String line = lines[y];
			for (int x = 0; x < width; x++) {
				Spot s = new Spot(x, y);
				switch (line.charAt(x)) {
					case '-': break;
					case 'S':
						start = s;
					break;
					case 'M':
						layMine(s);
					break;
				}
			}
		}
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("start\n");
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				Spot s = new Spot(x, y);
				if (mines.contains(s))
					sb.append("M");
				else if (s.equals(start))
					sb.append("S");
				else
					sb.append("-");
			}
			sb.append("\n");
		}
		sb.append("end\n");
		return sb.toString();
	}
	
	/**
	 * makes sure a board is winnable,
	 * setting it's difficulty if it is
	 */
	public boolean verify() throws Exception
	{
		difficulty = BoardVerifier.verify(this);
		return difficulty > 0;
	}
	public void clearMines()
	{
		mines.clear();
	}
	public void layMines(double chance) {
		 // if chance is too great, we'd be here a while (actually there is no bound except long and int limits, but...)
		if (chance >= 0.9)
			throw new IllegalArgumentException("mine chance too high");
		// Each square gets a mine independently with the given probability, so 15 by 15 at .25
		// gives about 56 mines of 225. The loop repeats only if every square got a mine, which
		// means pickStart can always find a free spot.
		do {
			clearMines();
			for (int x = 0; x < width; x++)
				for (int y = 0; y < height; y++)
					if (u.r.nextDouble() < chance)
						layMine(x, y);
		} while (mines.size() >= width * height); // just in case
	}
	public void pickStart() {
		if (width * height == mines.size())
			throw new IllegalArgumentException("too many mines... nowhere to start");
		do {
			start = new Spot(u.r.nextInt(width), u.r.nextInt(height));
		} while (mines.contains(start));
	}
	public boolean onBoard(Spot s) {
		return (s.x >= 0) &&
				(s.x < width) &&
				(s.y >= 0) &&
				(s.y < height);
	}
	public void layMine(int x, int y)
	{
		layMine(new Spot(x, y));
	}
	public void layMine(Spot s) {
		mines.add(s);
	}
	public boolean mine(Spot s)
	{
		return mines.contains(s);
	}

	
	
	public int squareCount() { return width * height; }
	public Vector<Spot> adjacentMines(Spot s) {
		Vector<Spot> ams = new Vector<Spot>();
		for (Spot a : adjacent(s))
			if (mine(a))
				ams.add(a);
		return ams;
	}
	public int mineCount(Spot s) {
		return adjacentMines(s).size();
	}
	public Vector<Spot> adjacent(Spot s) {
		Vector<Spot> ams = new Vector<Spot>();
		for (int x = -1; x <= 1; x++)
			for (int y = -1; y <= 1; y++)
				if ((x != 0) || (y != 0)) {
					Spot a = new Spot(s.x + x, s.y + y);
					if (onBoard(a))
						ams.add(a);
				}
		return ams;
	}
	
	/**
	 * Bit 1 mirrors x, bit 2 mirrors y, and bit 4 swaps the axes after the mirrors;
	 * fromSymmetricSpace undoes these in reverse order. Example on a 15 by 15 board with which 5:
	 * (2,3) mirrors to (12,3) and then swaps to (3,12).
	 */
	public Spot toSymmetricSpace(Spot s, int which)
	{
		int x = s.x;
		int y = s.y;
		if ((which & 1) != 0)
			x = width - 1 - x;
		if ((which & 2) != 0)
			y = height - 1 - y;
		if ((which & 4) != 0)
			return new Spot(y, x);
		return new Spot(x, y);
	}
	public Spot fromSymmetricSpace(Spot s, int which)
	{
		int x = s.x;
		int y = s.y;
		if ((which & 4) != 0) {
			int tmp = y;
			y = x;
			x = tmp;
		}
		if ((which & 1) != 0)
			x = width - 1 - x;
		if ((which & 2) != 0)
			y = height - 1 - y;
		return new Spot(x, y);
	}
}
