/*
 * Tracks one play of a board: which spots are revealed and in what order, the wrong guesses, and
 * marked points in the reveal history with notes. Every guess goes through baseGuess. It reveals
 * the spot, flooding outward from squares with no adjacent mines, and ends the game with a
 * recorded mistake when the guess disagrees with the board. It also ends the game once every
 * square, mines included, is revealed. A session is read from and written to a session XML element
 * that holds the board and each collection as item values.
 */
import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.xpath.XPath;

public class GameSession {
	public static void main(String[] args) throws Exception {
		GameSession g = new GameSession(new Board("aboard.xml"));
		for (int n = 0; n < 8; n++) {
			System.out.println("symmetricSpace = " + n);
			System.out.println(g.currentStateString(0, n));
		}
	}
	public Board board;
	public boolean gameOver;
	/**
	 * Order matters here, because interestingTimes and exploredBy index into this list.
	 */
	public Vector<Spot> explored = new Vector<Spot>(); // spots in the order they are explored
	public Set<Spot> mistakes = new HashSet<Spot>(); // list of wrong guesses
	public Vector<Integer> interestingTimes = new Vector<Integer>(); // index in explored array after each interesting guess
	public Vector<String> annotations = new Vector<String>(); // annotations for those guesses
	
	public GameSession(Board board) {
		this.board = board;
		gameOver = false;
		// Revealing the start as a free guess sets the first mark at the last index of its flood.
		guess(board.start, false);
	}
	
	public GameSession(String filename) throws Exception
	{
		this(u.getElement(u.loadXml(filename), "session"));
	}
	public GameSession(Element e) throws Exception
	{
		board = new Board(u.getElement(e, "board"));
		gameOver = new Boolean(e.getAttributeValue("gameOver"));
		// Reading back relies on Spot, Integer and String each having a public String constructor
		// that accepts the text toElement wrote with o + "".
		explored = elementToVector(u.getElement(e, "explored"), Spot.class);
		mistakes = elementToSet(u.getElement(e, "mistakes"), Spot.class);
		interestingTimes = elementToVector(u.getElement(e, "interestingTimes"), Integer.class);
		annotations = elementToVector(u.getElement(e, "annotations"), String.class);
	}
	
	public void save(String filename) throws Exception 
	{ 
		u.save(new File(filename), u.makeDocument(toElement())); 
	}
	public Element toElement()
	{
		Element e = new Element("session");
		e.setAttribute("gameOver", gameOver + "");
		e.addContent(board.toElement());
		e.addContent(toElement("explored", explored));
		e.addContent(toElement("mistakes", mistakes));
		e.addContent(toElement("interestingTimes", interestingTimes));
		e.addContent(toElement("annotations", annotations));
		return e;
	}
	public Element toElement(String tag, Collection c)
	{
		Element e = new Element(tag);
		for (Object o : c) {
			Element e2 = new Element("item");
			e2.setAttribute("value", o + "");
			e.addContent(e2);
		}
		return e;
	}
	public Vector elementToVector(Element e, Class c) throws Exception
	{
		Vector v = new Vector();
		for (Element e2 : (List<Element>)XPath.selectNodes(e, "item"))
			v.add(c.getConstructor(String.class).newInstance(e2.getAttributeValue("value")));
		return v;
	}
	
	public Set elementToSet(Element e, Class c) throws Exception {
		Set set = new HashSet();
		for (Element e2 : (List<Element>)XPath.selectNodes(e, "item"))
			set.add(c.getConstructor(String.class).newInstance(e2.getAttributeValue("value")));
		return set;
	}
	
	public void debugPrint()
	{
		System.out.println("-----------------------------");
		for (int y = 0; y < board.height; y++) {
			for (int x = 0; x < board.width; x++) {
				Spot s = new Spot(x, y);
				if (explored(s))
					if (board.mine(s))
						System.out.print("M");
					else
						System.out.print("" + board.adjacentMines(s).size());
				else
					System.out.print("?");
			}
			System.out.println();
		}
		System.out.println("-----------------------------");
	}

	public boolean gameOver() { return gameOver; }
	/**
	 * Each call does a linear search over the reveal list.
	 */
	public boolean explored(Spot s) { return explored.indexOf(s) != -1; }
	public boolean mistake(Spot s) { return mistakes.contains(s); }
	public boolean exploredBy(Spot s, int time)
	{
		// time is an index into explored, so a spot counts if it was revealed at or before that
		// step.
		int i = explored.indexOf(s);
		return (i != -1) && (i <= time);
	}
	/**
	 * reveals a square on the board if it is not yet explored
	 */
	public void explore(Spot s)
	{
		if (!board.onBoard(s))
			return;
		if (!explored(s)) {
			explored.add(s);
			// Mines never flood; a free square with no adjacent mines reveals all its hidden
			// neighbours recursively, and each of them repeats this check.
			if (!board.mine(s) && (board.mineCount(s) == 0))
				for (Spot a : adjacentUnexplored(s))
					explore(a);
		}
	}
	public boolean markInteresting() {
		int lastIndex = explored.size() - 1;
		// Returns false when nothing was revealed since the last mark, which BoardVerifier reads
		// as no progress. Example: with marks [3] and seven explored spots, index 6 is added and
		// true is returned; an immediate second call returns false.
		if (!interestingTimes.isEmpty() && (interestingTimes.lastElement() == lastIndex))
			return false;
		interestingTimes.add(lastIndex); 
		return true; 
	}
	public void annotate(String annotation) {
		annotations.add(annotation); 
	}
	/**
	 * bluntly makes a guess, and verifies it
	 */
	public void baseGuess(Spot s, boolean mine)
	{
		if (!board.onBoard(s) || explored(s))
			return;
		explore(s);
		// The spot stays revealed even when the guess is wrong.
		if (board.mine(s) != mine) {
			mistakes.add(s);
			gameOver = true;
		}
		// Mine guesses also reveal, so the count reaches squareCount only after every mine has
		// been guessed as well.
		if (explored.size() == board.squareCount())
			gameOver = true;
	}

	public boolean guess(Spot s, boolean mine)
	{
		baseGuess(s, mine);
		return markInteresting();
	}
	public boolean guess(Vector<Spot> squares, boolean mine)
	{
		for (Spot s : squares)
			baseGuess(s, mine);
		return markInteresting();
	}
	public boolean guess(Vector<Spot> mines, Vector<Spot> free, int x, int y, int symmetricSpace)
	{
		// Offsets are added to (x,y) first and then mapped through toSymmetricSpace; mines are
		// guessed before free squares.
		for (Spot s : mines)
			baseGuess(board.toSymmetricSpace(new Spot(x + s.x, y + s.y), symmetricSpace), true);
		for (Spot s : free)
			baseGuess(board.toSymmetricSpace(new Spot(x + s.x, y + s.y), symmetricSpace), false);
		return markInteresting();
	}
	/**
	 * returns a vector of unexplored spots adjacent to this one
	 */
	public Vector<Spot> adjacentUnexplored(Spot s)
	{
		Vector<Spot> ams = new Vector<Spot>();
		for (Spot a : board.adjacent(s))
			if (!explored(a))
				ams.add(a);
		return ams;
	}
	/**
	 * returns a vector of explored spots adjacent to this one
	 */
	public Vector<Spot> adjacentExplored(Spot s)
	{
		Vector<Spot> ams = new Vector<Spot>();
		for (Spot a : board.adjacent(s))
			if (explored(a))
				ams.add(a);
		return ams;
	}
	/**
	 * returns the spots around s that are mines and explored
	 */
	public Vector<Spot> adjacentExploredMines(Spot s)
	{
		Vector<Spot> ams = new Vector<Spot>();
		for (Spot a : adjacentExplored(s))
			if (board.mine(a))
				ams.add(a);
		return ams;
	}
	/**
	 * returns the spots around s that are mines and unexplored
	 */
	public Vector<Spot> adjacentUnexploredMines(Spot s)
	{
		Vector<Spot> ams = new Vector<Spot>();
		for (Spot a : adjacentUnexplored(s))
			if (board.mine(a))
				ams.add(a);
		return ams;
	}
	
	public String currentStateString(int border, int symmetricSpace)
	{
		StringBuffer sb = new StringBuffer();
		// Draws border extra cells on each side; cells that map off the board print |, hidden ones
		// ?, revealed mines M, and all others their adjacent mine count.
		for (int y = -border; y < board.height + border; y++) {
			for (int x = -border; x < board.width + border; x++) {
				Spot s = board.toSymmetricSpace(new Spot(x, y), symmetricSpace);
				if (!board.onBoard(s))
					sb.append("|");
				else if (!explored(s))
					sb.append("?");
				else if (board.mine(s))
					sb.append("M");
				else
					sb.append(board.mineCount(s) + "");
			}
			sb.append("\n");
		}
		return sb.toString();
	}
}
