import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jscheme.JScheme;

// Reads in a rule file, runs the rule engine until no rule applies any more.
// Each applied step is annotated in the session, which can be browsed using the GameSessionViewer

// for each of the 8 symmetries
//   build the padded board string
//   for each rule (its pattern turned into a regex)
//     do the regex match
//     for each match, if the scheme expression is true (or absent), try its marks and clicks
//     if the session accepts them, annotate the step and start over

public class RuleRunner {
	/**
	 * Runs a rules file on a board file, both named on the command line, and saves the session to
	 * mygame.xml for the GameSessionViewer.
	 */
	public static void main(String[] args) throws Exception {
		Board board = new Board(args[1]);
		RuleRunner runner = new RuleRunner(args[0], board, new GameSession(board), new ActionListener() { public void actionPerformed(ActionEvent e) { } });
		runner.save("mygame.xml");
	}

	JScheme js = null;
	public Vector<Rule> rules = new Vector<Rule>();
	/**
	 * Starts at 2, so the board string always gets at least one padding cell per side.
	 */
	int biggestPatternSize = 2;
	/**
	 * Row length of the query string: board width, padding on both sides, and one extra character.
	 * Width 8 with biggest pattern 3 gives 8 + 4 + 1 = 13.
	 */
	int stringBoardWidth = 0;
	Board board = null;
	GameSession session = null;

	public class Rule {
		public String name;
		public int patternStart, patternEnd;
		public String pattern;    // antecedent pattern, lines separated by whitespace
		public int patternWidth, patternHeight;
		public String regex;      // full regex to match (never changes)
		public Pattern compiledRegex;   // compiled version of the pattern (never changes)
		public Vector<Spot> stars = new Vector<Spot>();  // place to record '*'s, so we can get to the mine counts after a match
		public Vector<Spot> plusses = new Vector<Spot>();  // place to record '+'s, so we can get to the mine counts after a match
		public Map<String, Spot> variables = new HashMap<String, Spot>();

		public int jsStart, jsEnd;			 // scheme code
		public String jsString = null; // scheme code
		public Object jsObject = null; // parsed scheme code

		public String markPattern;           // consequent pattern
		public Vector<Spot> markThese = new Vector<Spot>();     // parsed markPattern (the 'M's)
		public Vector<Spot> clickThese = new Vector<Spot>();    // parsed markPattern (the '-'s and digits turned into clicks)
		public boolean clickStars;
		public boolean markStars;

		/**
		 * Parses one rule between "rule:" headers. It also raises biggestPatternSize, so all rules
		 * must be built before stringBoardWidth and updateRegex. js must exist before this runs.
		 */
		public Rule(String rule, int start, int end) {
			Matcher m = null;

			// split the rule into its two halves
			m = Pattern.compile("(?msi)(.*?)^\\s*=>(.*)").matcher(rule);
			m.region(start, end);
			if (!m.find()) throw new IllegalArgumentException("missing '=>' on it's own line, see (" + start + ", " + end + "): " + rule.substring(start, end));

			// parse out the antecedent
			Matcher am = Pattern.compile("(?msi)(.*?)\n\\s*(.*?)\\s*(\\(.*)?\\z").matcher(rule);
			am.region(m.start(1), m.end(1));
			if (!am.find()) throw new IllegalArgumentException("malformed antecedent, see (" + m.start(1) + ", " + m.end(1) + "): " + m.group(1));
			name = am.group(1);
			pattern = am.group(2);
			patternStart = am.start(2);
			patternEnd = am.end(2);
			String [] lines = pattern.split("\\s+");
			if (lines.length == 0) throw new IllegalArgumentException("malformed pattern, see (" + patternStart + ", " + patternEnd + "): " + pattern);
			patternWidth = lines[0].length();
			patternHeight = lines.length;

			// remember the biggest pattern size, used to pad the board string
			// so patterns can match at the board's edges in every symmetry.
			if (patternWidth > biggestPatternSize) biggestPatternSize = patternWidth;
			if (patternHeight > biggestPatternSize) biggestPatternSize = patternHeight;

			// pattern needs to be a rectangle
			for (String line : lines) {
				if (line.length() != patternWidth) throw new IllegalArgumentException("not all lines in this pattern are the same length, see (" + patternStart + ", " + patternEnd + "): " + pattern);
			}

			// parse the scheme snippet
			if (am.group(3) != null) {
				jsStart = am.start(3);
				jsEnd = am.end(3);
				jsString = am.group(3);
				jsObject = null;
				try {
					jsObject = js.read(jsString);
				} catch (Exception e) {
					throwSchemeException(e);
				}
			}

			// the consequent has either a pattern, or one of the keywords
			// there may be separate optional keywords for mark and click
			String markAndClick = m.group(2);
			// "." matches any character, so "click-stars" and "click stars" both set the flag.
			// Whatever text remains is the consequent pattern.
			String markOnly = markAndClick.replaceAll("click.stars", "");
			if (!markAndClick.equals(markOnly)) clickStars = true;
			String consequent = markOnly.replaceAll("mark.stars", "");
			if (!markOnly.equals(consequent)) markStars = true;

			// parse the pattern if we were given one
			if (consequent.matches("(?s).*?\\S.*")) {
				// Requires patternHeight groups of patternWidth non-space characters. Width 3 and
				// height 2 gives "\s*(?:\s*\S{3}){2}\s*".
				if (!consequent.matches("(?msi)\\s*(?:\\s*\\S{" + patternWidth + "}){" + patternHeight + "}\\s*")) {
					throw new IllegalArgumentException("consequent pattern size does not match antecedent, see (" + m.start(2) + ", " + m.end(2) + "): " + m.group(2));
				}
				markPattern = consequent;
				// construct the markThese and clickThese vectors
				consequent = consequent.replaceAll("\\s+", "");
				int c = 0;
				for (int y = 0; y < patternHeight; y++) {
					for (int x = 0; x < patternWidth; x++) {
						char match = consequent.charAt(c++);
						// Only 'M', '-' and digits 0-8 act; any other character in the consequent
						// is ignored.
						if (match == 'M') { // mark mine at 'x', 'y'
							markThese.add(new Spot(x,y));
						} else if (match == '-' || (match >= '0' && match <= '8')) { // click safe spot at 'x', 'y'
							clickThese.add(new Spot(x,y));
						}
					}
				}
				if (markThese.size() == 0 && clickThese.size() == 0) throw new IllegalArgumentException("consequent pattern doesn't seem to mark any mines, or click any squares, see (" + m.start(2) + ", " + m.end(2) + "): " + m.group(2));
			}
			if (clickStars == false && markStars == false && markThese.size() == 0 && clickThese.size() == 0) {
				throw new IllegalArgumentException("malformed consequent, see (" + m.start(2) + ", " + m.end(2) + "): " + m.group(2));
			}
		}

		// pull all the '*'s out to their own vector.
		// and make the rest a regex, for matching query.
		// we have to do this after all rules are added, to begin running,
		// to accomodate the |s with biggest pattern size
		public void updateRegex() {
			StringBuffer regex = new StringBuffer();
			regex.append("(?s)");

			String antecedent = pattern.replaceAll("\\s+", ""); // remove whitespace
			int a = 0;
			for (int y = 0; y < patternHeight; y++) {
				// Skips to the same column on the next row. A row length of 13 and a pattern width
				// of 3 gives ".{10}". (?s) lets "." match any character.
				if (y != 0) regex.append(".{" + (stringBoardWidth - patternWidth) + "}");
				for (int x = 0; x < patternWidth; x++) {
					char match = antecedent.charAt(a++);
					if (match == 'M') {
						regex.append(match);
					} else if (match == '|') {
						regex.append("\\|");
					} else if (match == '*') {
						regex.append("[0-9\\|\\?M]");
						stars.add(new Spot(x,y));
					} else if (match >= 'a' && match <= 'z') {
						regex.append("\\d");
						// A letter used twice keeps only its last position. Both cells must be
						// digits, but they need not be equal.
						variables.put(match + "", new Spot(x,y));
					} else if (match >= '0' && match <= '8') {
						regex.append(match);
					} else if (match == '-') {
						regex.append("[0-9\\|]");
					} else if (match == '+') {
						regex.append("[0-9\\|M]");
						plusses.add(new Spot(x,y));
					} else if (match == '?') {
						regex.append("\\?");
					} else {
						throw new IllegalArgumentException("unrecognized symbol in pattern: " + match + ", see (" + patternStart + ", " + patternEnd + "): " + pattern);
					}
				}
			}
			this.regex = regex.toString();
			compiledRegex = Pattern.compile(this.regex);
		}

		// returns true if something was marked or clicked
		public boolean match(String queryString, int sym) {
			Matcher m = compiledRegex.matcher(queryString);
			while (true) {
				// try to find a match, bail if we can't
				if (!m.find()) break;
				// For example, a match starting at offset 27 with row length 13 gives x = 1, y =
				// 2, in padded coordinates.
				int x = m.start(0) % stringBoardWidth;
				int y = m.start(0) / stringBoardWidth;

				// count the unknowns and mines in the stars
				int unknownCount = 0;
				int mineCount = 0;
				int plusCount = 0;
				for (Spot star : stars) {
					char cell = queryString.charAt(x + star.x + (y + star.y) * stringBoardWidth);
					switch (cell) {
						case '?': unknownCount++; break;
						case 'M': mineCount++; break;
					}
				}
				for (Spot plus : plusses) {
					char cell = queryString.charAt(x + plus.x + (y + plus.y) * stringBoardWidth);
					switch (cell) {
						case 'M': plusCount++; break;
					}
				}

				// the wildcards a-z took care of themselves if they matched by the regex.
				// we just need to count the mines around each one for the global namespace
				for (String v : variables.keySet()) {
					Spot unknown = variables.get(v);
					// Neighbours may lie outside the matched rectangle and are read straight from
					// the query string.
					int k = Integer.parseInt("" + queryString.charAt(x + unknown.x + (y + unknown.y) * stringBoardWidth));
					int mines = 0;
					for (int xd = -1; xd <= 1; xd++) {
						for (int yd = -1; yd <= 1; yd++) {
							if (xd == 0 && yd == 0) continue;
							if ('M' == queryString.charAt(x + unknown.x + xd + (y + unknown.y + yd) * stringBoardWidth)) mines++;
						}
					}
					// Bindings are named by the letter, for example "a" and "a-mine-count". They
					// are overwritten on every match.
					js.setGlobalValue(v, JScheme.toObject(k));
					js.setGlobalValue(v + "-mine-count", JScheme.toObject(mines));
				}

				// copy what we want of the matched string to the global name space
				js.setGlobalValue("star-mine-count", mineCount);
				js.setGlobalValue("star-unknown-count", unknownCount);
				js.setGlobalValue("plus-mine-count", plusCount);

				// evaluate the scheme expression, if we have one
				boolean jsEval = false;
				try {
					// A missing expression counts as true. Otherwise only a result of Boolean.TRUE
					// passes.
					jsEval = (jsObject == null || js.eval(jsObject) == Boolean.TRUE);
				} catch (Exception e) {
					throwSchemeException(e);
				}

				// if this rule is a match and the session accepts the move, return true
				if (jsEval) {
					Vector<Spot> marks = new Vector<Spot>();
					marks.addAll(markThese);
					// Star positions are pattern coordinates, the same as markThese.
					if (markStars) marks.addAll(stars);
					Vector<Spot> clicks = new Vector<Spot>();
					clicks.addAll(clickThese);
					if (clickStars) clicks.addAll(stars);

					// if the session rejects the move, just continue.
					int basicX = x - (biggestPatternSize - 1);
					int basicY = y - (biggestPatternSize - 1);
					if (session.guess(marks, clicks, basicX, basicY, sym)) {
						// log the info for this step (so we can view it later)
						StringBuffer annotation = new StringBuffer();
						Spot sspot = board.toSymmetricSpace(new Spot(basicX, basicY), sym);
						// GameSessionViewer.updateAnnotation parses this header, so its format and
						// the blank line after it must stay as they are.
						annotation.append("rx = " + sspot.x + ", ry = " + sspot.y + ", rw = " + patternWidth + ", rh = " + patternHeight + ", s = " + sym + "\n");
						annotation.append("\n");
						annotation.append("green rectangle matched:\n");
						for (int y2 = 0; y2 < patternHeight; y2++) {
							for (int x2 = 0; x2 < patternWidth; x2++) {
								annotation.append(queryString.charAt(x + x2 + (y + y2) * stringBoardWidth));
							}
							annotation.append("\n");
						}
						annotation.append("\n");
						annotation.append("matched by rule: " + name + "\n");
						annotation.append(pattern.replaceAll("\\s+", "\n"));
						annotation.append("\n");

						// if we have a scheme expression, output it all
						if (jsString != null) {
							for (String v : variables.keySet()) {
								Spot unknown = variables.get(v);
								int k = Integer.parseInt("" + queryString.charAt(x + unknown.x + (y + unknown.y) * stringBoardWidth));
								int mines = 0;
								for (int xd = -1; xd <= 1; xd++) {
									for (int yd = -1; yd <= 1; yd++) {
										if (xd == 0 && yd == 0) continue;
										if ('M' == queryString.charAt(x + unknown.x + xd + (y + unknown.y + yd) * stringBoardWidth)) mines++;
									}
								}
								annotation.append(v + " = " + k + "\n");
								annotation.append(v + "-mine-count = " + mines + "\n");
							}
							annotation.append("star-mine-count = " + mineCount + "\n");
							annotation.append("star-unknown-count = " + unknownCount + "\n");
							annotation.append("\n");
							annotation.append(jsString);
						}
						annotation.append("\n=>\n");
						if (markPattern != null) annotation.append(markPattern.replaceAll("\\s+", "\n"));
						if (markStars) annotation.append("mark-stars\n");
						if (clickStars) annotation.append("click-stars\n");
						session.annotate(annotation.toString());

						return true;
					}
				}
				// reposition for the next loop, so we can match overlapping regions.
				m.region(m.start(0) + 1, queryString.length());
			}
			return false;
		}

		/**
		 * Always throws. Text up to "ERROR: " is dropped from the scheme message.
		 */
		public void throwSchemeException(Exception e) {
			String msg = "" + e;			
			Matcher m = Pattern.compile("(?si).*?ERROR: (.*)").matcher(msg);
			if (m.find()) {
				msg = m.group(1);
			}
			throw new IllegalArgumentException("scheme error: " + msg + ", see (" + jsStart + ", " + jsEnd + "): " + jsString);
		}
	}
	public RuleRunner(String fileName, Board board, GameSession session, ActionListener listener) throws Exception {
		this.board = board;
		this.session = session;
		js = new JScheme();
		String ruleString = u.slurp(fileName);
		// Group 2 consumes the next "rule:" header. The region restarts at that header so the next
		// find matches it again.
		Matcher m = Pattern.compile("(?msi)^\\s*rule:(.*?)(^\\s*rule:|\\z)").matcher(ruleString);
		while (m.find()) {
			rules.add(new Rule(ruleString, m.start(1), m.end(1)));
			m.region(m.start(2), ruleString.length());
		}
		// Computed only after all rules exist, so biggestPatternSize is final.
		stringBoardWidth = board.width + (biggestPatternSize - 1) * 2 + 1;
		for (Rule rule : rules) rule.updateRegex();

		boolean lookForMore = true;
		outer:
		while (lookForMore && !session.gameOver) {
			lookForMore = false;
			for (int k = 0; k < 8; k++) {
				String observation = session.currentStateString(biggestPatternSize - 1, k);
				for (Rule rule : rules) {
					if (rule.match(observation, k)) {
						lookForMore = true; // found a match at the current symmetry
						// The listener always receives a null event.
						listener.actionPerformed(null); // tell the listener we found something so it can refresh the display
						continue outer; // refresh the state as well as the symmetry
					}
				}
			}
		}
	}

	public void save(String fileName) throws Exception {
		session.save(fileName);
	}
}
