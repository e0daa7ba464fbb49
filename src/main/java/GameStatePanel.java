/*
 * Draws a minesweeper board from two sets of cell keys, one of laid mines and one of explored
 * cells, filled at random for a fixed 10 by 10 board. Each cell's image is chosen by the same key
 * scheme the images directory supplies, such as unexplored, mine, or a neighbour count.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class GameStatePanel extends JPanel {
	Map<String, BufferedImage> images = new HashMap<String, BufferedImage>();
	int tileWidth, tileHeight, boardWidth, boardHeight;

	Set<String> mines = new HashSet<String>();
	Set<String> explored = new HashSet<String>();

	public static void main(String [] args) throws Exception {
		JFrame frame = new JFrame("hello");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(new GameStatePanel());
		frame.pack();
		frame.show();
	}


	public GameStatePanel() throws Exception {
		for (File f : new File("images").listFiles()) {
			images.put(u.trimExtension(f.getName()), ImageIO.read(f));
		}
		BufferedImage st = images.get("1");
		tileWidth = st.getWidth();
		tileHeight = st.getHeight();

		// The loops below lay up to 40 mines and explore up to 100 cells; repeated draws collapse
		// in the sets, so the real counts are often lower.
		boardWidth = 10;
		boardHeight = 10;

		// some random test moves
		for (int i = 0; i < 40; i++) layMine(u.r.nextInt(boardWidth), u.r.nextInt(boardHeight));
		for (int i = 0; i < 100; i++) explore(u.r.nextInt(boardWidth), u.r.nextInt(boardHeight));
	}

	public Dimension getPreferredSize() {
		return new Dimension(boardWidth * tileWidth, boardHeight * tileHeight);
	}

	public void layMine(int x, int y) {
		// Cells are keyed by strings like 3,7, so the sets compare coordinates by value.
		mines.add(x + "," + y);
	}

	public void explore(int x, int y) {
		explored.add(x + "," + y);
	}

	/**
	 * Off-board neighbours such as -1,0 are never laid by the constructor, so a corner cell finds
	 * mines among only three real cells.
	 */
	public int countMinesAround(int x, int y) {
		int count = 0;
		for (int xDelta = -1; xDelta <= 1; xDelta++) {
			for (int yDelta = -1; yDelta <= 1; yDelta++) {
				if (xDelta == 0 && yDelta == 0) continue;
				String key = (x+xDelta) + "," + (y+yDelta);
				if (mines.contains(key)) count++;
			}
		}
		return count;
	}

	public String getSpotType(int x, int y) {
		String key = x + "," + y;
		if (explored.contains(key)) {
			if (mines.contains(key)) return "mine";
			return countMinesAround(x, y) + "";
		}
		return "unexplored";
	}

	public void paint(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics;
		for (int x = 0; x < boardWidth; x++) {
			for (int y = 0; y < boardHeight; y++) {
				g.drawImage(images.get(getSpotType(x,y)), x * tileWidth, y * tileHeight, this);
			}
		}
	}
}
