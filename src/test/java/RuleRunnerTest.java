/*
 * Tests RuleRunner playing a 3x3 board whose only mine is in a corner. The rules text is first
 * written to a temporary file. Each rule is a "rule:" name line, pattern rows, an optional Scheme
 * condition, "=>" and an action. The tests check the moves made, the listener count, saving and
 * reloading the session, and that errors give character offsets into the rules text.
 */
import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RuleRunnerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Any opened square a whose count equals its marked plus hidden neighbours gets those
	 * neighbours marked. For example, the 1 at (1,1) has no marks and one hidden neighbour, the
	 * mine, so 1 = 0 + 1 holds.
	 */
	static final String MARK = "rule: mines\n***\n*a*\n***\n(= a (+ star-mine-count star-unknown-count))\n=>\nmark-stars\n";
	/**
	 * Counts listener calls and is reset on every run.
	 */
	int steps;

	/** One hidden mine in the far corner: the start opens every other square. */
	RuleRunner run(String rules) throws Exception {
		File f = tmp.newFile();
		u.save(f, rules);
		Board b = BoardTest.board("S--\n---\n--M\n");
		steps = 0;
		return new RuleRunner(f.getPath(), b, new GameSession(b), new ActionListener() { public void actionPerformed(ActionEvent e) { steps++; } });
	}

	@Test public void ruleMarksTheMineAndSessionLoadsBack() throws Exception {
		RuleRunner r = run(MARK);
		GameSession s = r.session;
		assertTrue(s.gameOver);
		assertTrue(s.mistakes.isEmpty());
		assertEquals(1, steps);
		// All 9 squares end up explored, with the marked mine (2,2) recorded last.
		assertEquals(9, s.explored.size());
		assertEquals(new Spot(2, 2), s.explored.lastElement());
		assertEquals(1, s.annotations.size());
		// The name keeps the space that follows "rule:", hence the two spaces.
		assertTrue(s.annotations.get(0).contains("matched by rule:  mines\n"));

		File f = new File(tmp.getRoot(), "game.xml");
		r.save(f.getPath());
		GameSession loaded = new GameSession(f.getPath());
		assertEquals(s.annotations, loaded.annotations);
		assertEquals(s.explored, loaded.explored);
		assertEquals(s.interestingTimes, loaded.interestingTimes);
		assertTrue(loaded.gameOver);
		assertEquals(s.board.toString(), loaded.board.toString());
	}

	/**
	 * With no condition, the rule clicks a mine and records a mistake. With a = star-mine-count,
	 * no match holds (1 ≠ 0), so nothing fires and the listener is never called.
	 */
	@Test public void schemeConditionLetsRuleFireOrStopsIt() throws Exception {
		String click = "rule: free\n***\n*a*\n***\n";
		GameSession s = run(click + "=>\nclick-stars\n").session;
		assertEquals(1, s.mistakes.size());
		assertTrue(s.mistake(new Spot(2, 2)));

		s = run(click + "(= a star-mine-count)\n=>\nclick-stars\n").session;
		assertTrue(s.mistakes.isEmpty());
		assertFalse(s.gameOver);
		assertEquals(0, steps);
	}

	/** The message's "see (from, to)" must select the faulty part of the rules text. */
	void assertPointsAt(String rules, String part, String message) {
		try {
			run(rules);
			fail("no error for " + rules);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
			// The two numbers are start and end offsets into the whole rules text; substring's end
			// is exclusive.
			Matcher m = Pattern.compile("see \\((\\d+), (\\d+)\\)").matcher(e.getMessage());
			assertTrue(m.find());
			assertEquals(part, rules.substring(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))));
		}
	}

	@Test public void errorsPointIntoTheRules() {
		// The offsets count from the start of the text, past the valid MARK rule. The span covers
		// only the uneven pattern rows.
		assertPointsAt(MARK + "rule: bad\n**\n*a*\n=>\nmark-stars\n", "**\n*a*", "not all lines in this pattern are the same length");
		assertPointsAt(MARK + "rule: bad\n*a*\nmark-stars\n", " bad\n*a*\nmark-stars\n", "missing '=>'");
		// Unbalanced brackets fail at read; the unknown function below fails only at eval. Both
		// spans cover the condition line with its newline.
		assertPointsAt("rule: bad\n*a*\n(= a (+ 1)\n=>\nmark-stars\n", "(= a (+ 1)\n", "scheme error: ");
		assertPointsAt("rule: bad\n*a*\n(no-such-function a)\n=>\nmark-stars\n", "(no-such-function a)\n", "scheme error: ");
	}
}
