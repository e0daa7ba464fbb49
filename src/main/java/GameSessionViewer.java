/*
 * Lets a user step through a recorded game session with a slider, showing the board as it stood at
 * each chosen moment beside that moment's annotation text. The slider value indexes both the
 * session's interestingTimes and annotations lists. Each change reparses the annotation into rx,
 * ry, rw, rh and symmetricSpace and repaints the board panel, whose paint uses those fields to lay
 * an image over the named rectangle. Tile images are keyed by file name without extension.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GameSessionViewer extends JPanel {
	public GameSession session;
	public Board board;
	public JSlider slider;
	public JTextArea annotation;
	
	public static void main(String [] args) throws Exception {
		JFrame frame = new JFrame("hello");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(new GameSessionViewer(new GameSession("mygame.xml")));
		frame.pack();
		frame.show();
	}
	
	/**
	 * Only updateAnnotation sets this, and paint draws the overlay only while it is true.
	 */
	public boolean showRect = false;
	public int rx, ry, rw, rh, symmetricSpace;

	public GameSessionViewer(GameSession session) throws Exception {
		this.session = session;
		this.board = session.board;

		// There is one slider position per interesting time; an empty list makes this throw,
		// because the maximum of -1 falls below the value 0.
		slider = new JSlider(0, session.interestingTimes.size() - 1, 0);
		slider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent ev) {
					updateAnnotation();
					boardPanel.repaint();
				}
			});

		boardPanel = new BoardPanel();
		annotation = new JTextArea();
		annotation.setFont(Font.decode("Monospaced"));
		annotation.setPreferredSize(new Dimension(200, 100));
		
		setLayout(new BorderLayout());
		JPanel westPanel = new JPanel(new BorderLayout());
		JPanel wp = new JPanel();
		wp.add(boardPanel);
		westPanel.add(wp);
		westPanel.add(slider, "South");
		add(westPanel, "West");
		add(annotation, "Center");
		updateAnnotation();
	}

	public void updateAnnotation() {
		showRect = false;
		try {
			String fullAnnotation = session.annotations.get(slider.getValue());
			Matcher m;
			// The header must read like rx = 2, ry = 3, rw = 3, rh = 2, s = 5 followed by a blank
			// line, and only the text after it is shown; a miss, a null annotation or a
			// non-integer lands in the catch.
			m = Pattern.compile("rx = (.*?), ry = (.*?), rw = (.*?), rh = (.*?), s = (.*?)\n\n").matcher(fullAnnotation);
			if (!m.find()) throw new Exception();
			showRect = true;
			rx = new Integer(m.group(1));
			ry = new Integer(m.group(2));
			rw = new Integer(m.group(3));
			rh = new Integer(m.group(4));
			symmetricSpace = new Integer(m.group(5));
			annotation.setText(fullAnnotation.substring(m.end(0), fullAnnotation.length()));
		} catch (Exception ex) {
			annotation.setText("");
		}
		// handle edge cases
		if (slider.getValue() == slider.getMaximum()) {
			if (session.mistakes.size() > 0) {
				annotation.setText("game over because of a mistake");
			} else if (session.gameOver) {
				annotation.setText("mines swept!");
			} else {
				annotation.setText("...no more rules applied.");
			}
		}
	}
	
	public BoardPanel boardPanel;
	public class BoardPanel extends JPanel {
		Map<String, BufferedImage> images = new HashMap<String, BufferedImage>();
		int tileWidth, tileHeight;

		public BoardPanel() throws Exception {
			for (File f : new File("images").listFiles()) {
				images.put(u.trimExtension(f.getName()), ImageIO.read(f));
			}
			BufferedImage st = images.get("1");
			tileWidth = st.getWidth();
			tileHeight = st.getHeight();
		}

		public Dimension getPreferredSize() {
			return new Dimension(board.width * tileWidth, board.height * tileHeight);
		}

		/**
		 * Gives an image key for the spot at the slider's time, such as x_mine for a mistaken spot
		 * with no mine, or 3 for an explored cell with three neighbouring mines.
		 */
		public String getSpotType(int x, int y) {
			Spot currentSpot = new Spot(x,y);
			if (session.exploredBy(currentSpot, session.interestingTimes.get(slider.getValue()))) {
				if (session.mistake(currentSpot)) {
					if (board.mine(currentSpot)) return "red_mine";
					return "x_mine";
				}
				if (board.mine(currentSpot)) return "mine";
				return board.mineCount(currentSpot) + "";
			}
			return "unexplored";
		}

		public void paint(Graphics graphics) {
			Graphics2D g = (Graphics2D) graphics;

			// draw the cells, including the mines
			for (int x = 0; x < board.width; x++) {
				for (int y = 0; y < board.height; y++) {
					g.drawImage(images.get(getSpotType(x,y)), x * tileWidth, y * tileHeight, this);
				}
			}
			// draw the rect, with the correct symmetry
			if (showRect) {
				BufferedImage up = images.get("up");
				AffineTransform m = new AffineTransform();
				// With 16-pixel tiles, rx 2 and ry 3 put the origin at (40, 56), the centre of
				// that tile, so the transpose for bit 4 and the mirrors for bits 1 and 2 turn the
				// overlay about that tile.
				m.translate(rx * tileWidth + tileWidth / 2, ry * tileHeight + tileHeight / 2);
				if ((symmetricSpace&4) != 0) m.concatenate(new AffineTransform(0.0f, 1.0f, 
						1.0f, 0.0f, 
						0.0f, 0.0f));
				if ((symmetricSpace&1) != 0) m.concatenate(new AffineTransform(-1.0f, 0.0f, 
						0.0f, 1.0f, 
						0.0f, 0.0f));
				if ((symmetricSpace&2) != 0) m.concatenate(new AffineTransform(1.0f, 0.0f, 
						0.0f, -1.0f, 
						0.0f, 0.0f));
				// This returns to the tile's corner in the turned frame, then stretches the up
				// image to rw by rh tiles.
				m.translate(-tileWidth/2, -tileHeight/2);
				m.scale(rw * tileWidth / (double) up.getWidth(), rh * tileHeight / (double) up.getHeight());
				g.drawImage(up, m, this);
			}
		}
	}
}
