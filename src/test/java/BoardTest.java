/*
 * Tests for boards, game views and spots. Boards are built from text rows and round-tripped
 * through XML files in a temporary folder. The tests check how verify scores difficulty, both on
 * made-up boards and on the shipped files, and how a fresh session renders its mirrored and framed
 * views.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.jdom.CDATA;
import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BoardTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The rows sit between a "start" and an "end" line inside a CDATA child of a board element. S
	 * marks the start square, which test savedBoardLoadsBack reads back as Spot(0, 0), and M marks
	 * a mine.
	 */
	static Board board(String rows) {
		return new Board(new Element("board").addContent(new CDATA("start\n" + rows + "end\n")));
	}

	@Test public void savedBoardLoadsBack() throws Exception {
		Board b = board("S---\n----\n---M\n----\n");
		b.difficulty = 4;
		File f = tmp.newFile("b.xml");
		b.save(f.getPath());
		Board loaded = new Board(f);
		assertEquals(b.toString(), loaded.toString());
		assertEquals(4, loaded.difficulty);
		assertEquals(new Spot(0, 0), loaded.start);
	}

	/**
	 * Verify leaves its score in difficulty: 1 for the open board, 3 for the crowded one, and 0
	 * when it returns false.
	 */
	@Test public void verifyScoresByRoundsOfContradictionSearch() throws Exception {
		Board simple = board("S---\n----\n---M\n----\n");
		assertTrue(simple.verify());
		assertEquals(1, simple.difficulty);

		Board hard = board("S----\n---M-\nM----\n-----\n");
		assertTrue(hard.verify());
		assertEquals(3, hard.difficulty);

		// the start opens two 1s beside two hidden squares, one a mine: a guess
		Board unwinnable = board("S-M\n---\n");
		assertFalse(unwinnable.verify());
		assertEquals(0, unwinnable.difficulty);
	}

	/**
	 * The boards folder is found relative to the working directory. Each file is named by its
	 * difficulty, so 2.xml must load with difficulty 2 and keep that value after verify.
	 */
	@Test public void shippedBoardsLoadAndVerify() throws Exception {
		File[] files = new File("boards").listFiles();
		assertTrue(files.length > 0);
		for (File f : files) {
			Board b = new Board(f);
			int named = Integer.parseInt(u.trimExtension(f.getName()));
			assertEquals(named, b.difficulty);
			assertTrue(f.getName(), b.verify());
			assertEquals(named, b.difficulty);
		}
		assertTrue(new Board("aboard.xml").verify());
	}

	/**
	 * The mine at row 2, column 0 touches (1,0) and (1,1), which show 1, and stays hidden as ?.
	 * The first argument 1 adds a frame of '|'. The second argument 1 mirrors left to right, 2
	 * flips top to bottom, and 4 yields 01?/011/000 here.
	 */
	@Test public void symmetricViews() {
		GameSession g = new GameSession(board("S--\n---\nM--\n"));
		assertEquals("000\n110\n?10\n", g.currentStateString(0, 0));
		assertEquals("|||||\n|000|\n|110|\n|?10|\n|||||\n", g.currentStateString(1, 0));
		assertEquals("000\n011\n01?\n", g.currentStateString(0, 1));
		assertEquals("?10\n110\n000\n", g.currentStateString(0, 2));
		assertEquals("01?\n011\n000\n", g.currentStateString(0, 4));
	}

	/**
	 * Negative coordinates must survive the trip through toString and back.
	 */
	@Test public void spotReadsBackItsStringFormWithNegatives() {
		assertEquals(new Spot(-3, 4), new Spot(new Spot(-3, 4).toString()));
		assertEquals(new Spot(3, -4), new Spot(new Spot(3, -4).toString()));
	}
}
