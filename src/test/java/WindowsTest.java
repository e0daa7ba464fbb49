/*
 * Drives the Swing windows from the project root. The main SmartSweeper window must run the rules
 * to the end and switch boards. A GameSessionViewer must step through a saved session, and a
 * GameStatePanel must classify squares and hold its images.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Windows under Xvfb, started from the project root as the README does. */
public class WindowsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Searches depth first through nested containers and returns the first button whose text
	 * matches exactly, or null.
	 */
	static AbstractButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if ((k instanceof AbstractButton) && text.equals(((AbstractButton)k).getText())) return (AbstractButton)k;
			if (k instanceof Container) {
				AbstractButton b = button((Container)k, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	@Test public void smartSweeperRunsRulesAndLoadsBoards() throws Exception {
		// Removing rules.txt makes the window start from rules-init.dat. The old contents are
		// restored in the finally block.
		File rulesFile = new File("rules.txt");
		String kept = rulesFile.exists() ? u.slurp(rulesFile) : null;
		rulesFile.delete();
		SmartSweeper ss = new SmartSweeper();
		try {
			assertEquals(u.slurp("rules-init.dat"), ss.rules.getText());
			assertEquals(new Board("boards/1.xml").toString(), ss.board.toString());

			ss.run();
			// Waits up to two minutes for the rule thread.
			ss.ruleRunnerThread.join(120000);
			assertFalse("the rules did not finish", ss.ruleRunnerThread.isAlive());
			assertTrue(ss.session.gameOver);
			// The slider has one position per interesting time and rests on the last.
			assertEquals(ss.session.interestingTimes.size() - 1, ss.slider.getMaximum());
			assertEquals(ss.slider.getMaximum(), ss.slider.getValue());
			assertEquals("mines swept!", ss.annotation.getText());

			// Clicking the "2" button loads boards/2.xml and starts a fresh, unfinished session.
			button(ss.getContentPane(), "2").doClick();
			assertEquals(new Board("boards/2.xml").toString(), ss.board.toString());
			assertFalse(ss.session.gameOver);
		} finally {
			// The save thread is stopped before the window is disposed.
			ss.saveThread.stop();
			ss.dispose();
			rulesFile.delete();
			if (kept != null) u.save(rulesFile, kept);
		}
	}

	@Test public void viewerReplaysSession() throws Exception {
		Board b = new Board("aboard.xml");
		File saved = tmp.newFile("mygame.xml");
		new RuleRunner("rules-init.dat", b, new GameSession(b), new ActionListener() { public void actionPerformed(ActionEvent e) { } }).save(saved.getPath());
		GameSessionViewer v = new GameSessionViewer(new GameSession(saved.getPath()));
		// Position 1 shows a rule match with a green rectangle. The last position hides the
		// rectangle and shows the final message.
		v.slider.setValue(1);
		assertTrue(v.showRect);
		assertTrue(v.annotation.getText().startsWith("green rectangle matched:\n"));
		assertTrue(v.annotation.getText().contains("matched by rule: "));
		v.slider.setValue(v.slider.getMaximum());
		assertFalse(v.showRect);
		assertEquals("mines swept!", v.annotation.getText());
	}

	@Test public void gameStatePanelSpotTypes() throws Exception {
		GameStatePanel p = new GameStatePanel();
		// Both sets are emptied first, so only the squares laid below count.
		p.mines.clear();
		p.explored.clear();
		p.layMine(0, 0);
		p.layMine(2, 0);
		p.explore(1, 0);
		p.explore(0, 0);
		// The explored square between two mines shows 2. An explored mine shows "mine", while an
		// unexplored mine shows only "unexplored".
		assertEquals("2", p.getSpotType(1, 0));
		assertEquals("mine", p.getSpotType(0, 0));
		assertEquals("unexplored", p.getSpotType(2, 0));
		// Every image name the panel draws must have a loaded image.
		for (String name : new String[] { "0", "8", "unexplored", "mine", "red_mine", "x_mine", "up" })
			assertNotNull(name, p.images.get(name));
	}
}
