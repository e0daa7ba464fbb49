/*
 * Decides whether a board can be cleared from its start by deduction alone, using a GameSession
 * whose guesses are checked against the real mines. Each round first applies the single-square
 * rule to every revealed number. Only when that reveals nothing does it count a harder round and
 * search 5 by 5 windows for contradictions, where the four findContradiction methods recurse into
 * each other over cloned count arrays. Solving stops when the game ends or a round makes no
 * progress.
 */
import java.util.Vector;

/**
 * for verifying boards!
 * we solve a board to see if it's winnable
 */
public class BoardVerifier {
	/**
	 * This plays the board from its start using the true mine layout. It returns 1 plus the number
	 * of rounds that needed the contradiction search, or 0 if the game was not finished.
	 */
	public static int verify(Board board) throws Exception
	{
		GameSession g = new GameSession(board);
		int difficulty = 1;
		while (!g.gameOver()) {
			boolean guessed = false;
			for (int y = 0; y < board.height; y++)
				for (int x = 0; x < board.width; x++) {
					Spot s = new Spot(x, y);
					// Guessed mines are explored too, so the size of adjacentUnexploredMines
					// equals the square's number minus the mines already revealed.
					if (g.explored(s) && !board.mine(s)) {
						Vector<Spot> unexplored = g.adjacentUnexplored(s);
						if (unexplored.size() > 0) {
							Vector<Spot> mines = g.adjacentUnexploredMines(s);
							// If all hidden neighbours are mines, or none are, every one of them
							// can be guessed. guess returns true only when the explored list grew
							// since the last mark, so repeated guesses do not count as progress.
							if (unexplored.size() == mines.size()) {
								if (g.guess(unexplored, true))
									guessed = true;
							} else if (mines.size() == 0)
								if (g.guess(unexplored, false))
									guessed = true;
						}
					}
				}
			if (guessed)
				continue;
			else
				difficulty++;
			/*
			 * try to find a contradiction!
			 */
			outer:
			for (int y = 0; y < board.height; y++)
				for (int x = 0; x < board.width; x++) {
					// Only the inner 3 by 3 of the window holds constraints, since all eight
					// neighbours of an inner cell lie inside the window. Cells that are not
					// revealed non-mines keep sentinels of MAX_VALUE/2 mines and MAX_VALUE
					// unexplored, which the few decrements of one trial can never bring to zero or
					// make cross.
					final int center = 2, size = 5;
					int mines[] = new int[size * size];
					int unexplored[] = new int[size * size];
					boolean q[] = new boolean[size * size];
					for (int yy = 0; yy < size; yy++)
						for (int xx = 0; xx < size; xx++) {
							Spot s = new Spot(x + xx - center, y + yy - center);
							int i = xx + yy * size;
							mines[i] = Integer.MAX_VALUE / 2;
							unexplored[i] = Integer.MAX_VALUE;
							if (board.onBoard(s)) {
								q[i] = !g.explored(s);
								if ((xx >= 1) && (xx <= size - 2) && (yy >= 1) && (yy <= size - 2) && g.explored(s) && !board.mine(s)) {
									mines[i] = g.adjacentUnexploredMines(s).size();
									unexplored[i] = g.adjacentUnexplored(s).size();
								}
							}
						}
					for (int yy = 0; yy < size; yy++)
						for (int xx = 0; xx < size; xx++) {
							int i = xx + yy * size;
							if (q[i]) {
								// The search mutates its arrays, so each trial gets fresh clones.
								// If assuming a mine breaks some count, the square must be free,
								// and the reverse holds too. The first deduction found ends the
								// round.
								if (findContradiction_mine(xx, yy, mines.clone(), unexplored.clone(), q.clone()))
								{
									if (g.guess(new Spot(x + xx - center, y + yy - center), false))
										guessed = true;
									break outer;
								}
								else if (findContradiction_nomine(xx, yy, mines.clone(), unexplored.clone(), q.clone()))
								{
									if (g.guess(new Spot(x + xx - center, y + yy - center), true))
										guessed = true;
									break outer;
								}
							}
						}
			}
			if (!guessed)
				break;
		}
		if (g.mistakes.size() > 0) {
			throw new IllegalArgumentException("error in my mine sweeper solver... this is bad");
		}
		return g.gameOver() ? difficulty : 0;
	}
	// TODO: separate out method for checking if county is zero after checking square?
	public static boolean findContradiction_mine(int x, int y, int mines[], int unexplored[], boolean q[])
	{
		// Assumes the unknown cell is a mine and clears its q flag, so each cell is assigned at
		// most once per trial. Every inner neighbour then needs one mine fewer; a need below zero
		// is a contradiction, and a need of exactly zero forces the remaining unknowns free
		// through findContradiction_nominesAround.
		final int size = 5;
		int i = x + y * size;
		if (!q[i])
			return false;
		q[i] = false;
		for (int yy = -1; yy <= 1; yy++)
			for (int xx = -1; xx <= 1; xx++)
				if ((xx != 0) || (yy != 0)) {
					int nx = x + xx;
					int ny = y + yy;
					if ((nx >= 1) && (nx <= size - 2) && (ny >= 1) && (ny <= size - 2)) {
						int ni = nx + ny * size;
						mines[ni]--;
						unexplored[ni]--;
						if (mines[ni] < 0)
							return true;
						else if ((mines[ni] == 0) && findContradiction_nominesAround(nx, ny, mines, unexplored, q))
							return true;
					}
				}
		return false;
	}
	/**
	 * Cells already assigned, revealed or off the board have q false, so findContradiction_mine
	 * returns false for them at once.
	 */
	public static boolean findContradiction_minesAround(int x, int y, int mines[], int unexplored[], boolean q[])
	{
		final int size = 5;
		for (int yy = -1; yy <= 1; yy++)
			for (int xx = -1; xx <= 1; xx++)
				if ((xx != 0) || (yy != 0)) {
					int nx = x + xx;
					int ny = y + yy;
					if ((nx >= 0) && (nx <= size - 1) && (ny >= 0) && (ny <= size - 1))
						if (findContradiction_mine(nx, ny, mines, unexplored, q))
							return true;
				}
		return false;
	}
	/**
	 * Assumes the cell is free, so each inner neighbour loses one unexplored square. Needing more
	 * mines than squares left is a contradiction. Example: a 2 with three hidden neighbours, one
	 * assumed free, leaves 2 of 2, and findContradiction_minesAround then forces the other two to
	 * be mines.
	 */
	public static boolean findContradiction_nomine(int x, int y, int mines[], int unexplored[], boolean q[])
	{
		final int size = 5;
		int i = x + y * size;
		if (!q[i])
			return false;
		q[i] = false;
		for (int yy = -1; yy <= 1; yy++)
			for (int xx = -1; xx <= 1; xx++)
				if ((xx != 0) || (yy != 0)) {
					int nx = x + xx;
					int ny = y + yy;
					if ((nx >= 1) && (nx <= size - 2) && (ny >= 1) && (ny <= size - 2)) {
						int ni = nx + ny * size;
						unexplored[ni]--;
						if (mines[ni] > unexplored[ni])
							return true;
						else if ((mines[ni] > 0) && (mines[ni] == unexplored[ni]) && findContradiction_minesAround(nx, ny, mines, unexplored, q))
							return true;
					}
				}
		return false;
	}
	public static boolean findContradiction_nominesAround(int x, int y, int mines[], int unexplored[], boolean q[])
	{
		final int size = 5;
		for (int yy = -1; yy <= 1; yy++)
			for (int xx = -1; xx <= 1; xx++)
				if ((xx != 0) || (yy != 0)) {
					int nx = x + xx;
					int ny = y + yy;
					if ((nx >= 0) && (nx <= size - 1) && (ny >= 0) && (ny <= size - 1))
						if (findContradiction_nomine(nx, ny, mines, unexplored, q))
							return true;
				}
		return false;
	}
	
	public static void debugPrintCount(int x, int y, int a[])
	{
		final int size = 5, center = 2;
		int i = x + y * size;
		int p = a[i];
		// Prints only inner-window counts below 9, so sentinels show as dots.
		if ((p < 9) && (x >= center - 1) && (y >= center - 1) && (x <= size - center) && (y <= size - center))
			System.out.print(p);
		else
			System.out.print(".");
	}
	public static void debugPrint(int mines[], int unexplored[], boolean q[])
	{
		final int size = 5;
		System.out.println("<<<");
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++)
				debugPrintCount(x, y, mines);
			System.out.print("  ");
			for (int x = 0; x < size; x++)
				debugPrintCount(x, y, unexplored);
			System.out.print("  ");
			for (int x = 0; x < size; x++)
				System.out.print(q[x + y * size] ? "q" : "-");
			System.out.println();
		}
		System.out.println(">>>");
	}
	public static void debugPrint(String title, int cx, int cy, int mines[], int unexplored[], boolean q[])
	{
		final int size = 5;
		System.out.println("<<< " + title);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++)
				System.out.print((cx == x) && (cy == y) ? "X" : "-");
			System.out.print("  ");
			for (int x = 0; x < size; x++)
				debugPrintCount(x, y, mines);
			System.out.print("  ");
			for (int x = 0; x < size; x++)
				debugPrintCount(x, y, unexplored);
			System.out.print("  ");
			for (int x = 0; x < size; x++)
				System.out.print(q[x + y * size] ? "q" : "-");
			System.out.println();
		}
		System.out.println(">>>");
	}
}
