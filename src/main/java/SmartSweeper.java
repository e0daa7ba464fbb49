/*
 * Builds a Swing window for editing a rule text, picking a board from the boards folder, running
 * the rules on a background thread and stepping through the recorded game with a slider. The
 * editor text is written to rules.txt on close, every ten seconds and before each run, and is read
 * from rules-init.dat when rules.txt is absent. loadBoard and run both replace the shared board
 * and session fields and reset the slider. Each slider change runs updateAnnotation, which parses
 * the current step's annotation into the rectangle fields that BoardPanel.paint reads. BoardPanel
 * draws each square by asking getSpotType what it looks like at the slider's step.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SmartSweeper extends JFrame
{
	public static void main(String[] args) throws Exception
	{ new SmartSweeper(); }

	public JTextArea rules;
	public JTextArea annotation;

	public JSlider slider;

	public BoardPanel boardPanel;

  public Board board;
  public GameSession session;

  public boolean showRect = false;
  /**
   * Tile coordinates and size of the highlighted rectangle, set by updateAnnotation and read by
   * paint; symmetricSpace is a bit mask where 4 swaps rows and columns, 1 mirrors horizontally and
   * 2 mirrors vertically.
   */
  public int rx, ry, rw, rh, symmetricSpace;

	public Thread saveThread;

  /**
   * Thread currently running rules, or null; cleared by killRuleRunnerThread so an old runner
   * stops updating the slider once a new session replaces it.
   */
  public Thread ruleRunnerThread = null;
  public JFrame helpFrame = null;

	public SmartSweeper() throws Exception
	{
		super("SmartSweeper [rules.txt]    v1.1");

		// what to do when someone closes the window
		addWindowListener(
		  new WindowAdapter()
		  { public void windowClosing(WindowEvent e) { saveRules(); System.exit(0); } }
		);

		// thread that saves the rules every ten seconds
		saveThread = new Thread (
		  new Runnable()
		  { public void run() { while (true) { try { Thread.sleep(10000); saveRules(); } catch (Exception e) {} } } }
		);
		// Loops for the life of the process and swallows exceptions, so a failed tick just waits
		// for the next one; saveRules reports its own failures.
		saveThread.start();

		// use a border layout for the content pane
		getContentPane().setLayout(new BorderLayout());

		// the text area for the rules
		rules = new JTextArea();
		rules.setFont(Font.decode("Monospaced"));

    // load rules
    File f = new File("rules.txt");
    // The initial rules are read only while rules.txt is missing; the first save creates
    // rules.txt, so later starts read the edited copy.
    if (!f.exists()) f = new File("rules-init.dat");
    rules.setText(u.slurp(f));

    // panel holding everything except the rules
		JPanel flowPanel = new JPanel(new BorderLayout());
		
		// the text area for the annotations
		annotation = new JTextArea();
		annotation.setFont(Font.decode("Monospaced"));

		JPanel p = new JPanel(new BorderLayout());
		p.setPreferredSize(new Dimension(300, 100));
		p.add(new JScrollPane(annotation));

		flowPanel.add(p);

    JPanel bp = new JPanel(new BorderLayout());

		// slider
		slider = new JSlider(0, 0, 0);
		// setMinimum, setMaximum and setValue in loadBoard and run also fire this listener, not
		// just user drags.
		slider.addChangeListener(
      new ChangeListener()
      { public void stateChanged(ChangeEvent evt) { updateAnnotation(); boardPanel.repaint(); } }
    );
    JPanel p2 = new JPanel(new BorderLayout());
		p2.add(slider, "North");
		p2.add(new JLabel("hint: select slider, and use <- and -> arrow keys"));
		bp.add(p2, "South");

    // selection of boards
    JPanel sp = new JPanel(new BorderLayout());
    sp.add(new JLabel("click to load a board"), "North");
    JPanel sp2 = new JPanel();

    File[] files = new File("boards").listFiles();
    // Sorting by name makes the button order fixed and makes the alphabetically first .xml file
    // the default board.
    Arrays.sort(files, new Comparator() { public int compare(Object a, Object b) { return ((File)a).getName().compareTo(((File)b).getName()); } } );
    for (final File board_file : files)
    {
      // The lazy group keeps the name without its extension, so "easy.xml" becomes a button
      // labelled "easy"; files not ending in .xml get no button.
      Pattern p3 = Pattern.compile("^(.*?)\\.xml$");
      Matcher m = p3.matcher(board_file.getName());
      if (m.find())
      {
	      JButton b = new JButton(m.group(1));
        // board is assigned before the slider listener fails on the null boardPanel, so board is
        // non-null after the first match and the later files load only when their button is
        // clicked.
        if (board == null) loadBoard(board_file);
	      b.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { loadBoard(board_file); } });
	      sp2.add(b);
	    }
    }

    sp.add(sp2);
    bp.add(sp, "North");

		// board
		boardPanel = new BoardPanel();

		bp.add(boardPanel);

    // run
    JPanel bp2 = new JPanel(new GridBagLayout());
    JPanel bp3 = new JPanel(new BorderLayout());
    ImageIcon icon = new ImageIcon(ImageIO.read(new File("images/play.png")));
		JButton runButton = new JButton(icon);
		bp3.add(runButton, "North");
		runButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { run(); } });

    JButton helpButton = new JButton("< Help");
		bp3.add(helpButton, "South");
		// The help window is built on the first click and reused afterwards; any failure reading
		// help.html is rethrown unchecked.
		helpButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { try { if (helpFrame == null) { final JFrame fr = new JFrame("A quick reference"); fr.getContentPane().setLayout(new BorderLayout()); final JEditorPane ep = new JEditorPane("text/html", ""); fr.getContentPane().add(new JScrollPane(ep)); ep.setText(u.slurp("help.html")); fr.pack(); helpFrame = fr; } helpFrame.show(); } catch (Exception ex) { throw new IllegalArgumentException(ex); } } });
    bp2.add(bp3);
    bp.add(bp2, "West");

    // put the board controls on the west side
    JPanel bp4 = new JPanel(new BorderLayout());
    bp4.add(bp, "North");
    flowPanel.add(bp4, "West");

    JPanel p5 = new JPanel(new BorderLayout());
    p5.add(new JScrollPane(rules));
		p5.setPreferredSize(new Dimension(300, 100));

    getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, p5, flowPanel));
		pack();

show();
	}

	// saving
	synchronized public void saveRules()
	{
		try
		{ u.save(new File("rules.txt"), rules.getText()); }
		catch (Exception e)
		{ JOptionPane.showMessageDialog(this, "failed to save rules.txt, you may want to copy and paste the contents in order to make sure you don't loose any information"); }
	}

	public void loadBoard(File f)
	{
		try
		{
      // Stops any running rule thread before its session is discarded.
      killRuleRunnerThread();

			board = new Board(f);

      session = new GameSession(board);

slider.setMinimum(0);
      // The range starts as one step per square; run narrows it to the recorded times once the
      // rules finish.
      slider.setMaximum(board.squareCount());
      slider.setValue(0);
      boardPanel.repaint();
		}
		catch (Exception e)
		{
			// At startup the board panel isn't built yet, so the slider's listener always fails here.
			if (boardPanel != null) JOptionPane.showMessageDialog(this, "failed to load " + f + ": " + e);
		}
	}

  public void killRuleRunnerThread()
  {
    if (ruleRunnerThread != null)
    {
      // Resetting to null matters: the runner's own final check compares this field with itself,
      // so it cannot stop a newer thread.
      ruleRunnerThread.stop();
      ruleRunnerThread = null;
    }
  }

	/**
	 * Saves the rules before starting because RuleRunner reads rules.txt rather than the editor
	 * text, so unsaved edits would otherwise be ignored.
	 */
	public void run()
	{
		try
		{
      killRuleRunnerThread();
	    saveRules();

      session = new GameSession(board);
      slider.setMinimum(0);
      slider.setMaximum(board.squareCount());
      slider.setValue(0);
      boardPanel.repaint();

// start rule runner
      ruleRunnerThread = new Thread
        (
          new Runnable()
          {
            public void run()
            {
              try
              {
                new RuleRunner("rules.txt", board, session,
                  new ActionListener()
                  { public void actionPerformed(ActionEvent e) { slider.setValue(session.interestingTimes.size()-2); boardPanel.repaint(); } }  // show the second last time, so that every iteration gets shown
                );

                // RuleRunner works inside its constructor, so these lines run only after it
                // finishes; with 5 recorded times the slider's maximum and value both become 4,
                // the final state, which also triggers the end-of-game text in updateAnnotation.
                slider.setMaximum(session.interestingTimes.size()-1);
                slider.setValue(session.interestingTimes.size()-1);
                boardPanel.repaint();
                slider.requestFocus();
              }
              catch (Exception e)
              { showError(e); }

              // kill thread, unless a newer run has already taken its place
              if (ruleRunnerThread == Thread.currentThread()) killRuleRunnerThread();
            }
          }
        );
      ruleRunnerThread.start();
		}
		catch (Exception e)
		{
			showError(e);
			JOptionPane.showMessageDialog(null, ""+e);
		}
	}

	/**
	 * Drops everything up to the first "Exception:" (case-insensitive, across lines), so
	 * "java.lang.IllegalArgumentException: bad rule see (10, 25)" becomes " bad rule see (10,
	 * 25)"; a "see (from, to)" pair then selects those character offsets in the rules editor,
	 * ignoring any error from the selection.
	 */
	public void showError(Exception e)
	{
		// convert to a string
		String msg = ""+e;

		// strip off any javaisms
		Pattern p = Pattern.compile("(?si).*?Exception:(.*)");
		Matcher m = p.matcher(msg);
		if (m.find())
		{ msg = m.group(1); }
		// select the region of the rules that was indicated
		p = Pattern.compile("see \\((\\d+),\\s*(\\d+)\\)");
		m = p.matcher(msg);
		if (m.find())
		{
			int from = new Integer(m.group(1)).intValue();
			int to = new Integer(m.group(2)).intValue();
			try
			{
				rules.select(from, to);
				rules.requestFocus();
			}
			catch (Exception f)
			{}
		}

		// show the message
		JOptionPane.showMessageDialog(null, msg);
	}

	/**
	 * Annotations are looked up by the slider value; only text starting with a header like "rx =
	 * 2, ry = 3, rw = 3, rh = 2, s = 5" and a blank line is shown (the part after the blank line),
	 * while a missing entry or one without the header clears the text and leaves showRect false.
	 */
	public void updateAnnotation()
	{
    showRect = false;

    try
    {
      String s = session.annotations.get(slider.getValue());

      // check if it's a rectangle annotation
      Pattern p = Pattern.compile("rx = (.*?), ry = (.*?), rw = (.*?), rh = (.*?), s = (.*?)\n\n");
      Matcher m = p.matcher(s);
      if (!m.find()) throw new Exception();

      showRect = true;
      rx = new Integer(m.group(1)).intValue();
      ry = new Integer(m.group(2)).intValue();
      rw = new Integer(m.group(3)).intValue();
      rh = new Integer(m.group(4)).intValue();
      symmetricSpace = new Integer(m.group(5)).intValue();
      annotation.setText(s.substring(m.end(0), s.length()));
    }
    catch (Exception e)
    { annotation.setText(""); }

    // At the last step the end message replaces any annotation text, and a recorded mistake takes
    // precedence over gameOver.
    if (slider.getValue() == slider.getMaximum())
    {
      if (session.mistakes.size() > 0) annotation.setText("game over because of a mistake\npress <- arrow\nto see the rule that caused it...");
	    else if (session.gameOver) annotation.setText("mines swept!");
	    else annotation.setText("...no more rules apply.");
    }
	}

  public class BoardPanel extends JPanel
  {
    /**
     * Keyed by file name without extension, so every name getSpotType returns ("unexplored",
     * "mine", "3", ...) and "up" must exist as an image file.
     */
    Map<String, BufferedImage> images = new HashMap();
    int tileWidth, tileHeight;

    public BoardPanel() throws Exception
    {
    for (File f : new File("images").listFiles())
    {
      images.put(u.trimExtension(f.getName()), ImageIO.read(f));
    }

	  // get default tileWidth and tileHeight
	  BufferedImage i = images.get("1");
	  tileWidth = i.getWidth(null);
	  tileHeight = i.getHeight(null);
	}

	public Dimension getPreferredSize()
	{
		// Leaves a one-tile margin around the board; the vertical margin uses tileWidth, matching
		// the y offset in paint.
		return new Dimension(board.width * tileWidth + 2 * tileWidth, board.height * tileHeight + 2 * tileWidth); 
	}

	public String getSpotType(int x, int y)
	{
		Spot s = new Spot(x, y);
		// The slider value indexes interestingTimes, clamped to its last entry; with no recorded
		// times turn is -1 and every square shows as unexplored.
		int turn = Math.min(slider.getValue(), session.interestingTimes.size()-1);
		if (turn < 0) return "unexplored";

		// has the spot been explored by this time?
		if (session.exploredBy(s, session.interestingTimes.get(turn)))
		{
			// A square the rules acted on wrongly shows red_mine if it holds a mine and x_mine
			// otherwise, ahead of the normal mine or number image.
			if (session.mistake(s))
			{
				if (board.mine(s)) return "red_mine";
				else return "x_mine";
			}
			if (board.mine(s)) return "mine";
			else
			{
				// The count selects the number image, e.g. 3 neighbouring mines loads the image
				// named "3".
				return "" + board.mineCount(s);
			}
		}
		else return "unexplored";
	}

	public void paint(Graphics g)
	{
		super.paint(g);

		Graphics2D g2 = (Graphics2D)g;

    for (int x = 0; x < board.width; x++)
    for (int y = 0; y < board.height; y++)
    {
      g2.drawImage(images.get(getSpotType(x, y)), tileWidth + x * tileWidth, tileWidth + y * tileHeight, this);
    }

    // rectangle annotation
    if (showRect)
    {
      BufferedImage img = images.get("up");
	    AffineTransform t = new AffineTransform();
      // Moves the origin to the centre of the rectangle's top-left tile, so the swap and mirrors
      // pivot around that tile's centre.
      t.translate(tileWidth + rx * tileWidth + tileWidth/2, tileWidth + ry * tileHeight + tileWidth/2);

      // swap rows and columns
      if ((symmetricSpace & 4) != 0)
      {
        // concatenate right-multiplies, so the mirrors added below act on the image before this
        // swap.
        t.concatenate(new AffineTransform(0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f));
      }
      // mirror horizontally
	    if ((symmetricSpace & 1) != 0)
      {
	      t.concatenate(new AffineTransform(-1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f));
      }
      // mirror vertically
	    if ((symmetricSpace & 2) != 0)
      {
	      t.concatenate(new AffineTransform(1.0f, 0.0f, 0.0f, -1.0f, 0.0f, 0.0f));
      }

      t.translate(-tileWidth/2, -tileHeight/2);
      // Scale is applied to the image first, stretching "up" to rw × rh tiles: with rw = 3,
      // 16-pixel tiles and a 16-pixel image the x factor is 3.0; the half-tile shift then puts its
      // corner on the tile's corner.
      t.scale(rw*tileWidth/(double)img.getWidth(null), rh*tileHeight/(double)img.getHeight(null));

      g2.drawImage(img, t, this);
    }
	}
	}


}
