/*
 * Runs a color-matching puzzle on a 10x10 grid of Slot cells, advanced one frame at a time by
 * paintGame. startLevel builds the grid, places five pieces and queues three pending ones through
 * spawnCells. paintGame then steps a small state machine held in the static state field: 0 reads
 * cursor input, 1 walks the selected piece along the cells findPath marked, 2 animates and then
 * empties the cells resolveMatches locked, and 4 commits pending pieces and queues new ones.
 * resolveMatches finds straight runs of at least lineLength matching cells in four directions,
 * spreads the effects of special statuses and adds a triangular score. Board, cursor and flow
 * fields are static and shared by all these steps, so each method relies on the state the previous
 * step left.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Board, cursor, timing and flow fields are static, so every instance shares one game; instance
 * fields such as matchCount, roundScore, lastValue and settled carry scratch values between the
 * matching walks and between frames.
 */
public final class LinesGame extends GameScreen
{
   /**
    * Number of piece kinds; spawned kinds run 1..typeCount, and kind 0 marks an empty cell
    * throughout the class.
    */
   private static short typeCount = (short)6;
   /**
    * Indexed grid[x][y]: the first index is the screen column (drawn at 21 + x*15) and the second
    * the screen row (drawn at 28 + y*15).
    */
   public static Slot[][] grid;
   /**
    * Points summed over every resolveMatches call in the current level; startLevel resets it to 0
    * and paintGame compares it with targetScore.
    */
   public static long score = 0L;
   /**
    * Cells locked during one resolveMatches call. chainAlongX and chainAlongY add one for every
    * cell they lock, while the diagonal walks and the status effects add one only for a cell that
    * was not locked yet.
    */
   private short matchCount;
   private int roundScore = 0;
   /**
    * Committed non-empty cells: startLevel sets it to 5, state 4 adds one per committed pending
    * piece, and state 2 subtracts one per emptied cell. A value of 100 or more ends the game as a
    * loss.
    */
   public static int filledCount;
   public static long startTime = 0L;
   private static Random random = new Random();
   /**
    * Frame state read by paintGame: 0 waits for input, 1 moves the selected piece, 2 clears locked
    * cells, and 4 commits pending pieces.
    */
   public static short state = (short)0;
   /**
    * Pixel offset of the moving piece within its current step; paintGame moves the piece one cell
    * whenever it reaches 15, the cell pitch.
    */
   public static int animStep;
   public static short cursorX;
   public static short cursorY;
   /**
    * selectedX of -1 means no piece is selected; both coordinates are reset together.
    */
   public static short selectedX = -1;
   public static short selectedY = -1;
   /**
    * Direction of the current step in state 1: 0 none, 1 toward y-1, 2 toward y+1, 3 toward x-1, 4
    * toward x+1.
    */
   public static short moveDirection = (short)0;
   /**
    * While false, paintGame draws only the pause banner and skips all game logic after the
    * pause-key toggle.
    */
   public static boolean running = false;
   /**
    * Set when a locked status-4 cell recolored its neighbours, so state 2 runs resolveMatches
    * again after the clear.
    */
   private boolean bonusFound = false;
   /**
    * Kind adopted by status-3 cells at the head of a run; the walks set it from the first ordinary
    * cell they meet.
    */
   private short lastValue = (short)1;
   /**
    * Minimum run length that counts as a match; startLevel sets it from difficulty or from
    * levelConfigs.
    */
   public static int lineLength = 5;
   /**
    * Level time limit in seconds; 0 means no limit, and the timer then counts up instead of down.
    */
   public static int timeLimit = 0;
   /**
    * Score needed to win the level; 0 means no target, and the display then shows the score
    * itself.
    */
   public static int targetScore = 0;
   /**
    * When non-zero, every special piece spawned gets this status instead of a random one in 1..5.
    */
   public static int forcedStatus = 0;
   /**
    * Level index; -42 selects the difficulty-based setup in startLevel and its own result screens
    * in paintGame.
    */
   public static int level = -42;
   private static long lastFrameTime = 0L;
   /**
    * True when the selected piece's status is not 0 or 3. Such a piece is locked when it arrives
    * so its own effect fires, and a clear it causes is followed by a spawn (state 4).
    */
   public static boolean dragging = false;
   /**
    * Scratch sprite choice for a pending piece in state 4; spriteValid is false for a pending kind
    * outside 1..6.
    */
   private int spriteIndex;
   private boolean spriteValid = false;
   /**
    * Phase flag shared by states 2 and 4. Callers set it to false when they enter either state.
    * State 2 raises it once no locked cell's tryDraw returns true. State 4 raises it when it draws
    * the first pending sprite.
    */
   private boolean settled = false;
   /**
    * Sprite index that state 4 waits on through GameGraphics.isReady before committing pending
    * pieces.
    */
   private static int lastSprite = 5;
   /**
    * Millisecond timestamps that gate the idle hint in state 0; they are reset on clears, on
    * resume and at level start so a hint is not shown at once.
    */
   public static long lastHintTime = 0L;
   public static long lastInputTime = 0L;

   /**
    * Breadth-first search over empty cells. Each Slot.index becomes -1 (empty, unreached), -66
    * (occupied, a wall) or a distance from the start. On success, every path cell from the target
    * back to the step after the start is re-marked -42, and paintGame's state-1 walker follows
    * those marks. It returns false when the target cannot be reached. The first two arguments get
    * -66 like any occupied cell, and are then overwritten with distance 0.
    */
   private static boolean findPath(short fromRow, short fromCol, short toRow, short toCol) {
      for(short r = 0; r < 10; ++r) {
         for(short c = 0; c < 10; ++c) {
            // The start cell is occupied by the piece being moved, so it first gets -66 and then
            // index 0 below; the target must be empty or it can never be labelled.
            if(grid[r][c].kind == (short)0)
               grid[r][c].index = (short)-1;
            else
               grid[r][c].index = (short)-66;
         }
      }
      grid[fromRow][fromCol].index = (short)0;
      short dist = 0;
      int foundPath;
      // spread distances from the start cell until the target is reached or nothing changes
      do {
         foundPath = 0;
         for(short r = 0; r < 10; ++r) {
            for(short c = 0; c < 10; ++c) {
               // Each pass grows the frontier by one ring: every cell holding dist labels its
               // unreached 4-neighbours with dist+1. A cell labelled in this same pass holds
               // dist+1, so it is not expanded until the next pass.
               if(grid[r][c].index == (short)dist) {
                  foundPath = 1;
                  if(r > 0 && grid[r - 1][c].index == (short)-1)
                     grid[r - 1][c].index = (short)(dist + 1);
                  if(c > 0 && grid[r][c - 1].index == (short)-1)
                     grid[r][c - 1].index = (short)(dist + 1);
                  if(r < 9 && grid[r + 1][c].index == (short)-1)
                     grid[r + 1][c].index = (short)(dist + 1);
                  if(c < 9 && grid[r][c + 1].index == (short)-1)
                     grid[r][c + 1].index = (short)(dist + 1);
               }
            }
         }
         ++dist;
         // Stops once the target has any label; otherwise foundPath stays 0 only when no cell held
         // dist, meaning the reachable area is used up.
         if(grid[toRow][toCol].index != (short)-1)
            foundPath = 0;
      } while(foundPath == 1);
      if(grid[toRow][toCol].index == (short)-1) {
         return false;
      } else {
		// Example: from (0,0) to (0,2) with (0,1) empty. The passes label (0,1) with 1, then (0,2)
		// with 2. Walking back from 2 marks (0,2), moves to the neighbour holding 1, (0,1), marks
		// it, moves to (0,0) and stops at step 0.
		short step = grid[toRow][toCol].index;
         short r = toRow;
         short c = toCol;
         // walk back from the target, marking the path cells with -42
         while(step > 0) {
            grid[r][c].index = (short)-42;
            // Neighbours are tried in the order x-1, y-1, x+1, y+1, so among equal-length routes
            // the path prefers that order when traced from the target.
            if(r > 0 && grid[r - 1][c].index == (short)(step - 1))
               --r;
            else if(c > 0 && grid[r][c - 1].index == (short)(step - 1))
               --c;
            else if(r < 9 && grid[r + 1][c].index == (short)(step - 1))
               ++r;
            else if(c < 9 && grid[r][c + 1].index == (short)(step - 1))
            	++c;
            // The start cell, at distance 0, is never marked. The walker therefore sees -42 only
            // on cells still ahead of the piece, ending at the target.
            --step;
         }
         return true;
      }
   }

   /**
    * Clearing the sign bit makes the dividend non-negative, so the result lies in 0..n-1. For
    * example, n = 10 gives a cell coordinate. A zero n throws ArithmeticException.
    */
   public static short randomBelow(int n) {
      return (short)((random.nextInt() & Integer.MAX_VALUE) % n);
   }

   /**
    * Recursively checks a run along increasing x from (x,y), where depth is the run length so far.
    * It locks and counts every cell in the run on the way back out. While depth is below
    * lineLength, each cell needs the deeper call to succeed. From depth lineLength onward, a
    * matching cell is locked whatever lies beyond, so a longer run is taken whole. Example with
    * lineLength 5 and kind 2 at x=0..4: the call at x=4 has depth 5, locks even if x=5 fails, and
    * the unwinding locks x=3..0, adding 5. With only x=0..3 matching, the x=4 call fails and
    * nothing is locked.
    */
   private boolean chainAlongX(short targetType, short x, short y, short depth, boolean keepCurrent) {
      if(depth < lineLength) {
         if(x >= 10) {
            return false;
         } else if(keepCurrent) {
            // keepCurrent is true while only status-3 cells have been seen. An empty cell ends the
            // run, because no kind has been fixed yet.
            if(grid[x][y].kind == (short)0) {
               return false;
            } else if(grid[x][y].status == (short)3) {
               if(!chainAlongX(targetType, (short)(x + 1), y, (short)(depth + 1), true))
                  return false;
               ++matchCount;
               grid[x][y].locked = true;
               grid[x][y].kind = lastValue;
               return true;
            } else {
               // The first ordinary cell fixes the kind: from here on, later cells must satisfy
               // accepts for it.
               lastValue = grid[x][y].kind;
               if(!chainAlongX(grid[x][y].kind, (short)(x + 1), y, (short)(depth + 1), false))
                  return false;
               ++matchCount;
               grid[x][y].locked = true;
               return true;
            }
         } else if(grid[x][y].accepts(targetType)) {
            if(!chainAlongX(targetType, (short)(x + 1), y, (short)(depth + 1), false))
               return false;
            ++matchCount;
            grid[x][y].locked = true;
            return true;
         } else {
            return false;
         }
      } else if(x >= 10) {
         return false;
      } else if(keepCurrent) {
         if(grid[x][y].kind == (short)0) {
            return false;
         } else if(grid[x][y].status == (short)3) {
            chainAlongX(targetType, (short)(x + 1), y, (short)(depth + 1), true);
            ++matchCount;
            grid[x][y].locked = true;
            grid[x][y].kind = lastValue;
            return true;
         } else {
            lastValue = grid[x][y].kind;
            chainAlongX(grid[x][y].kind, (short)(x + 1), y, (short)(depth + 1), false);
            ++matchCount;
            grid[x][y].locked = true;
            return true;
         }
      } else if(grid[x][y].accepts(targetType)) {
         chainAlongX(targetType, (short)(x + 1), y, (short)(depth + 1), false);
         ++matchCount;
         grid[x][y].locked = true;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Same run check as chainAlongX, stepping the second index y instead of x; the status-3
    * handling, the lineLength rule and the counting are identical.
    */
   private boolean chainAlongY(short targetType, short x, short y, short depth, boolean keepCurrent) {
      if(depth < lineLength) {
         if(y >= 10) {
            return false;
         } else if(keepCurrent) {
            if(grid[x][y].kind == (short)0) {
               return false;
            } else if(grid[x][y].status == (short)3) {
               if(!chainAlongY(targetType, x, (short)(y + 1), (short)(depth + 1), true))
                  return false;
               ++matchCount;
               grid[x][y].locked = true;
               grid[x][y].kind = lastValue;
               return true;
            } else {
               lastValue = grid[x][y].kind;
               if(!chainAlongY(grid[x][y].kind, x, (short)(y + 1), (short)(depth + 1), false))
                  return false;
               ++matchCount;
               grid[x][y].locked = true;
               return true;
            }
         } else if(grid[x][y].accepts(targetType)) {
            if(!chainAlongY(targetType, x, (short)(y + 1), (short)(depth + 1), false))
               return false;
            ++matchCount;
            grid[x][y].locked = true;
            return true;
         } else {
            return false;
         }
      } else if(y >= 10) {
         return false;
      } else if(keepCurrent) {
         if(grid[x][y].kind == (short)0) {
            return false;
         } else if(grid[x][y].status == (short)3) {
            chainAlongY(targetType, x, (short)(y + 1), (short)(depth + 1), true);
            ++matchCount;
            grid[x][y].locked = true;
            grid[x][y].kind = lastValue;
            return true;
         } else {
            lastValue = grid[x][y].kind;
            chainAlongY(grid[x][y].kind, x, (short)(y + 1), (short)(depth + 1), false);
            ++matchCount;
            grid[x][y].locked = true;
            return true;
         }
      } else if(grid[x][y].accepts(targetType)) {
         chainAlongY(targetType, x, (short)(y + 1), (short)(depth + 1), false);
         ++matchCount;
         grid[x][y].locked = true;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Same run check stepping both indices by +1. Unlike the straight walks, it increments
    * matchCount only for a cell not already locked, so a cell shared with an earlier run is scored
    * once here.
    */
   private boolean chainDiagonal(short targetType, short x, short y, short depth, boolean keepCurrent) {
      if(depth < lineLength) {
         if(x >= 10 || y >= 10) {
            return false;
         } else if(keepCurrent) {
            if(grid[x][y].kind == (short)0) {
               return false;
            } else if(grid[x][y].status == (short)3) {
               if(!chainDiagonal(targetType, (short)(x + 1), (short)(y + 1), (short)(depth + 1), true))
                  return false;
               if(!grid[x][y].locked)
                  ++matchCount;
               grid[x][y].locked = true;
               grid[x][y].kind = lastValue;
               return true;
            } else {
               lastValue = grid[x][y].kind;
               if(!chainDiagonal(grid[x][y].kind, (short)(x + 1), (short)(y + 1), (short)(depth + 1), false))
                  return false;
               if(!grid[x][y].locked)
                  ++matchCount;
               grid[x][y].locked = true;
               return true;
            }
         } else if(grid[x][y].accepts(targetType)) {
            if(!chainDiagonal(targetType, (short)(x + 1), (short)(y + 1), (short)(depth + 1), false))
               return false;
            if(!grid[x][y].locked)
               ++matchCount;
            grid[x][y].locked = true;
            return true;
         } else {
            return false;
         }
      } else if(x >= 10 || y >= 10) {
         return false;
      } else if(keepCurrent) {
         if(grid[x][y].kind == (short)0) {
            return false;
         } else if(grid[x][y].status == (short)3) {
            chainDiagonal(targetType, (short)(x + 1), (short)(y + 1), (short)(depth + 1), true);
            if(!grid[x][y].locked)
               ++matchCount;
            grid[x][y].locked = true;
            grid[x][y].kind = lastValue;
            return true;
         } else {
            lastValue = grid[x][y].kind;
            chainDiagonal(grid[x][y].kind, (short)(x + 1), (short)(y + 1), (short)(depth + 1), false);
            if(!grid[x][y].locked)
               ++matchCount;
            grid[x][y].locked = true;
            return true;
         }
      } else if(grid[x][y].accepts(targetType)) {
         chainDiagonal(targetType, (short)(x + 1), (short)(y + 1), (short)(depth + 1), false);
         if(!grid[x][y].locked)
            ++matchCount;
         grid[x][y].locked = true;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Same run check stepping x-1 and y+1. The low bound of x is checked instead of the high one,
    * and a cell is counted only when it was not already locked.
    */
   private boolean chainAntiDiagonal(short targetType, short x, short y, short depth, boolean keepCurrent) {
      if(depth < lineLength) {
         if(x < 0 || y >= 10) {
            return false;
         } else if(keepCurrent) {
            if(grid[x][y].kind == (short)0) {
               return false;
            } else if(grid[x][y].status == (short)3) {
               if(!chainAntiDiagonal(targetType, (short)(x - 1), (short)(y + 1), (short)(depth + 1), true))
                  return false;
               if(!grid[x][y].locked)
                  ++matchCount;
               grid[x][y].locked = true;
               grid[x][y].kind = lastValue;
               return true;
            } else {
               lastValue = grid[x][y].kind;
               if(!chainAntiDiagonal(grid[x][y].kind, (short)(x - 1), (short)(y + 1), (short)(depth + 1), false))
                  return false;
               if(!grid[x][y].locked)
                  ++matchCount;
               grid[x][y].locked = true;
               return true;
            }
         } else if(grid[x][y].accepts(targetType)) {
            if(!chainAntiDiagonal(targetType, (short)(x - 1), (short)(y + 1), (short)(depth + 1), false))
               return false;
            if(!grid[x][y].locked)
               ++matchCount;
            grid[x][y].locked = true;
            return true;
         } else {
            return false;
         }
      } else if(x < 0 || y >= 10) {
         return false;
      } else if(keepCurrent) {
         if(grid[x][y].kind == (short)0) {
            return false;
         } else if(grid[x][y].status == (short)3) {
            chainAntiDiagonal(targetType, (short)(x - 1), (short)(y + 1), (short)(depth + 1), true);
            if(!grid[x][y].locked)
               ++matchCount;
            grid[x][y].locked = true;
            grid[x][y].kind = lastValue;
            return true;
         } else {
            lastValue = grid[x][y].kind;
            chainAntiDiagonal(grid[x][y].kind, (short)(x - 1), (short)(y + 1), (short)(depth + 1), false);
            if(!grid[x][y].locked)
               ++matchCount;
            grid[x][y].locked = true;
            return true;
         }
      } else if(grid[x][y].accepts(targetType)) {
         chainAntiDiagonal(targetType, (short)(x - 1), (short)(y + 1), (short)(depth + 1), false);
         if(!grid[x][y].locked)
            ++matchCount;
         grid[x][y].locked = true;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Locks every cell that belongs to a run or is reached by a locked special cell, counts them in
    * matchCount and adds the triangular score. It returns true when anything was locked. Callers
    * then enter state 2, which animates and empties the locked cells. It also clears every
    * selected flag. The direction scans run first, so the status passes see the full set of run
    * cells.
    */
   private boolean resolveMatches() {
      roundScore = 0;
      matchCount = 0;
      for(short col = 0; col < 10; ++col) {
         // Start positions stop at 10 - lineLength so a full run fits; with lineLength 5 they are
         // x = 0..5.
         for(short row = 0; row < 10 - lineLength + 1; ++row) {
            if(grid[row][col].kind != (short)0) {
				short type = grid[row][col].kind;
               // A status-3 start cell selects keepCurrent mode, so the run takes its kind from
               // the first ordinary cell behind it.
               if(grid[row][col].status == (short)3)
                  chainAlongX(type, row, col, (short)1, true);
               else
                  chainAlongX(type, row, col, (short)1, false);
               // Skips over cells just locked by this run so a long line is not counted again from
               // its middle; it stops on the last of them, which the loop's ++row then passes.
               while(row + 1 < 10 - lineLength + 1 && grid[row][col].locked && grid[row + 1][col].locked)
                  ++row;
            }
         }
      }
      for(short row = 0; row < 10; ++row) {
         for(short col = 0; col < 10 - lineLength + 1; ++col) {
            if(grid[row][col].kind != (short)0) {
				short k = grid[row][col].kind;
               if(grid[row][col].status == (short)3)
                  chainAlongY(k, row, col, (short)1, true);
               else
                  chainAlongY(k, row, col, (short)1, false);
               // Same skip as the x scan: consecutive locked cells along y are stepped over so the
               // tail of a long run does not start a new count.
               while(col + 1 < 10 - lineLength + 1 && grid[row][col].locked && grid[row][col + 1].locked)
                  ++col;
            }
         }
      }
      // Diagonal starts need room for lineLength cells in both directions. There is no skip loop
      // here; the locked check inside chainDiagonal keeps repeated cells from being counted twice.
      for(short row = 0; row < 10 - lineLength + 1; ++row) {
         for(short col = 0; col < 10 - lineLength + 1; ++col) {
            if(grid[row][col].kind != (short)0) {
				short k = grid[row][col].kind;
               if(grid[row][col].status == (short)3)
                  chainDiagonal(k, row, col, (short)1, true);
               else
                  chainDiagonal(k, row, col, (short)1, false);
            }
         }
      }
      // Anti-diagonal runs step toward x-1, so starts need x of at least lineLength-1; with
      // lineLength 5 that is x = 4..9.
      for(short row = (short)(lineLength - 1); row < 10; ++row) {
    	  for(short col = 0; col < 10 - lineLength + 1; ++col) {
			 if(grid[row][col].kind != (short)0) {
				short k = grid[row][col].kind;
				if(grid[row][col].status == (short)3)
					chainAntiDiagonal(k, row, col, (short)1, true);
				else
					chainAntiDiagonal(k, row, col, (short)1, false);
            }
         }
      }
      
      boolean updated = true;
      // blocked marks special cells whose effect has already fired in this call; clearing it first
      // lets each resolve fire them afresh.
      for(short r = 0; r < 10; ++r) {
    	  for(short col = 0; col < 10; ++col)
			  grid[r][col].blocked = false;
      }
	  
      // Repeats until a pass fires nothing. A cell locked by a status-1 or status-2 effect may
      // carry one of those statuses itself and fire on the next pass. Each fired cell becomes
      // blocked and there are only 100 cells, so the loop ends.
      while(updated) {
         updated = false;
         for(short row = 0; row < 10; ++row) {
            for(short col = 0; col < 10; ++col) {
               if(grid[row][col].locked && !grid[row][col].blocked) {
                  int k;
				short k2;
					// Status 1 adds one for itself, then locks every unlocked cell with the same x
					// (grid[row][k]) or the same y (grid[k][col]) that accepts its kind.
					if(grid[row][col].status == (short)1) {
                     updated = true;
                     grid[row][col].blocked = true;
                     ++matchCount;
                     for(k=0; k< 10; ++k) {
                        if(!grid[row][k].locked && grid[row][k].accepts(grid[row][col].kind)) {
                           grid[row][k].locked = true;
                           ++matchCount;
                        }
                        if(!grid[k][col].locked && grid[k][col].accepts(grid[row][col].kind)) {
                           grid[k][col].locked = true;
                           ++matchCount;
                        }
                     }
                  } else if(grid[row][col].status == (short)2) {
                     updated = true;
                     grid[row][col].blocked = true;
                     ++matchCount;
                     int sumRC = row + col;
                     int diffRC = row - col;
                     for(k = 0; k< 10; ++k) {
						 for(k2=0; k2< 10; ++k2) {
							 if(k + k2 == sumRC && !grid[k][k2].locked && grid[k][k2].accepts(grid[row][col].kind)) {
                              grid[k][k2].locked = true;
                              ++matchCount;
                           }
                           if(k - k2 == diffRC && !grid[k][k2].locked && grid[k][k2].accepts(grid[row][col].kind)) {
                              grid[k][k2].locked = true;
                              ++matchCount;
                           }
                        }
                     }
                  }
               }
            }
         }
      }
      // Reset here so it reports only status-4 cells locked in this call.
      bonusFound = false;

      for(short s = 0; s < 10; ++s) {
         for(short t = 0; t < 10; t++) {
            // A locked status-4 cell gives its kind to each of its eight neighbours that is
            // non-empty and not locked. The s and t guards keep the neighbours on the board. Only
            // pieces that survive this clear change colour, which is why state 2 resolves again
            // afterwards.
            if(grid[s][t].status == (short)4 && grid[s][t].locked) {
               bonusFound = true;
               ++matchCount;
               if(s > 0) {
                  if(t > 0 && !grid[s - 1][t - 1].locked && grid[s - 1][t - 1].kind != (short)0)
                     grid[s - 1][t - 1].kind = grid[s][t].kind;
                  if(!grid[s - 1][t].locked && grid[s - 1][t].kind != (short)0)
                     grid[s - 1][t].kind = grid[s][t].kind;
                  if(t < 9 && !grid[s - 1][t + 1].locked && grid[s - 1][t + 1].kind != (short)0)
                     grid[s - 1][t + 1].kind = grid[s][t].kind;
               }
               if(t > 0 && !grid[s][t - 1].locked && grid[s][t - 1].kind != (short)0)
                  grid[s][t - 1].kind = grid[s][t].kind;
               if(t < 9 && !grid[s][t + 1].locked && grid[s][t + 1].kind != (short)0)
                  grid[s][t + 1].kind = grid[s][t].kind;
               if(s < 9) {
                  if(t > 0 && !grid[s + 1][t - 1].locked && grid[s + 1][t - 1].kind != (short)0)
                     grid[s + 1][t - 1].kind = grid[s][t].kind;
                  if(!grid[s + 1][t].locked && grid[s + 1][t].kind != (short)0)
                     grid[s + 1][t].kind = grid[s][t].kind;
                  if(t < 9 && !grid[s + 1][t + 1].locked && grid[s + 1][t + 1].kind != (short)0)
                     grid[s + 1][t + 1].kind = grid[s][t].kind;
               }
            }
         }
      }
      for(short row = 0; row < 10; ++row) {
         for(short col = 0; col < 10; ++col) {
            // A locked status-5 cell locks every unlocked cell on the board that accepts its kind.
            // This pass runs after the status-1/2 loop, so cells it locks do not fire those
            // effects in this call.
            if(grid[row][col].status == (short)5 && grid[row][col].locked) {
				short k = grid[row][col].kind;
               ++matchCount;
               for(short r2 = 0; r2 < 10; ++r2) {
                  for(short c2 = 0; c2 < 10; ++c2) {
                     if(!grid[r2][c2].locked && grid[r2][c2].accepts(k)) {
                        grid[r2][c2].locked = true;
                        ++matchCount;
                     }
                  }
               }
            }
         }
      }
      // Triangular score: n locked cells give 1+2+...+n. For example, a plain run of 5 gives
      // (1+5)*5/2 = 15, and 6 cells give 21.
      roundScore = (1 + matchCount) * matchCount / 2;
      score += roundScore;
      // Clears every selection highlight, including the one on a piece just activated in place.
      for(int col = 0; col < 10; ++col) {
         for(int row = 0; row < 10; ++row)
            grid[row][col].selected = false;
      }
      // The triangular formula is zero only for zero cells, so false means nothing was locked.
      if(roundScore == 0)
         return false;
      else
         return true;
   }

   /**
    * Queues count pending pieces on random cells that are empty and not already pending. Each
    * pending piece gets a kind in 1..typeCount and a status. The pieces appear on the board only
    * when state 4 commits them. At least count such cells must exist, or the retry loop never
    * ends.
    */
   private static void spawnCells(short count) {
      for(short i = 0; i < count; ++i) {
		 short x = randomBelow(10);
		 short y = randomBelow(10);
         while(grid[x][y].kind != (short)0 || grid[x][y].hasPending) {
            x = randomBelow(10);
            y = randomBelow(10);
         }
         short status;
         // spawnChance acts as a percentage: randomBelow(100) yields 0..99, so a spawnChance of 20
         // makes 20 of the 100 outcomes special.
         if(randomBelow(100) < spawnChance) {
            if(forcedStatus != 0) {
               status = (short)forcedStatus;
            } else {
               status = (short)(randomBelow(5) + 1);
            }
            // A status-5 result survives only when the second roll is 0..25, i.e. 26 of 100
            // outcomes; otherwise the piece is plain.
            if(status == (short)5 && randomBelow(100) > 25)
               status = (short)0;
         } else {
            status = (short)0;
         }
         grid[x][y].setPending((short)(randomBelow(typeCount) + 1), status);
      }
   }

   /**
    * Calls init(4). The grid stays null until startLevel builds it, so paintGame must not run a
    * game frame before startLevel.
    */
   public LinesGame() {
      init(4);
   }

   /**
    * Runs one frame in this order: it handles the pause toggle, checks win and loss, advances the
    * shared animation tick, reads input, draws the timer and score, then does the work for the
    * current state. Any Throwable thrown during the frame is caught and dropped, so the rest of
    * that frame is skipped.
    */
   public final void paintGame(Graphics g) {
      try {
          // The pause key flips running and starts or stops the loop; that frame reads no other
          // input.
          if(keys[pauseKey]) {
             if(running) {
                running = false;
                stopLoop();
             } else {
                running = true;
                startLoop();
             }
             keys[pauseKey] = false;
          } else {
             // End checks are skipped during state 2, so a clear in progress finishes first.
             // Result 1 is a win and 2 is a loss; the win conditions are tested before the loss
             // conditions.
             if(running && state != (short)2) {
                int result = 0;
                if(loadedCount == loadQueue.length)
                   result = 1;
                else if(targetScore != 0 && score >= targetScore)
                   result = 1;
                else if(filledCount >= 100)
                   result = 2;
                else if(timeLimit != 0 && timeLimit < (System.currentTimeMillis() - startTime) / 1000L)
                   result = 2;
                switch(result) {
                case 1:
                   saveRecord("qlines.save");
                   // Only finishing the highest unlocked level advances unlockedLevel; level 24
                   // does not advance it.
                   if(level == GameScreen.unlockedLevel && level != 24) {
                      ++GameScreen.unlockedLevel;
                      nextLevel();
                   }
                   if(level == -42)
                      showScreen(18);
                   else if(level == 24)
                      showScreen(21);
                   else
                      showScreen(19);
                   break;
                case 2:
                   saveRecord("qlines.save");
                   if(level == -42) {
                      showScreen(18);
                      break;
                   }
                   showScreen(20);
                   GameScreen.lastLevel = level;
                }
             }
             long time = System.currentTimeMillis();
             // GameGraphics.tick advances at most once per 90 ms, wrapping at 1000. Animations and
             // the status-5 roll read it.
             if(lastFrameTime + 90L < time) {
				GameGraphics.tick = (GameGraphics.tick + 1) % 1000;
                lastFrameTime = time;
             }
             int i;
             // The back key stops the loop when running and shows screen 0, whatever the current
             // state.
             if(keys[backKey]) {
                if(running)
                   stopLoop();
                keys[backKey] = false;
                showScreen(0);
             } else if(state != (short)1) {
                for(i = 0; i < keys.length; ++i) {
                   if(keys[i]) {
                      lastInputTime = time;
                      break;
                   }
                }
                if(state == (short)0) {
                   // The cursor wraps at the edges: x 0 goes to 9, and 9 goes to 0. keys[0] below
                   // decreases cursorY the same way.
                   if(keys[leftKey]) {
                      if(cursorX > 0)
                         --cursorX;
                      else
                         cursorX = 9;
                      keys[leftKey] = false;
                   } else if(keys[rightKey]) {
                      if(cursorX < 9)
                         ++cursorX;
                      else
                         cursorX = 0;
                      keys[rightKey] = false;
                   } else if(keys[0]) {
                      if(cursorY > 0)
                         --cursorY;
                      else
                         cursorY = 9;
                      keys[0] = false;
                   } else if(keys[downKey]) {
                      if(cursorY < 9)
                         ++cursorY;
                      else
                         cursorY = 0;
                      keys[downKey] = false;
                   } else if(keys[selectKey]) {
                      // Without a special piece selected: with a selection, pressing on an empty
                      // cell moves the piece there if findPath finds a route, and pressing on a
                      // piece reselects. Without a selection, pressing on an empty cell does
                      // nothing.
                      if(!dragging) {
                         if(selectedX != -1 || grid[cursorX][cursorY].kind == (short)0) {
                            if(selectedX != -1) {
                               if(grid[cursorX][cursorY].kind == (short)0) {
                                  if(findPath(selectedX, selectedY, cursorX, cursorY)) {
                                     grid[selectedX][selectedY].selected = false;
                                     state = (short)1;
                                     animStep = 15;
                                     moveDirection = (short)0;
                                  }
                               } else {
                                  grid[selectedX][selectedY].selected = false;
                                  selectedX = cursorX;
                                  selectedY = cursorY;
                                  grid[selectedX][selectedY].selected = true;
                                  // Status 0 and 3 pieces are plain movers; any other status sets
                                  // dragging so the piece fires its effect when it arrives.
                                  if(grid[selectedX][selectedY].status == (short)0 || grid[selectedX][selectedY].status == (short)3) {
                                     dragging = false;
                                  } else {
                                     dragging = true;
                                     if(grid[selectedX][selectedY].status == (short)5) {
                                        SoundPlayer.play(1);
										   // A status-5 piece is activated at once with a kind
										   // picked from the tick. For example, tick 7 gives roll
										   // 7 and (7-1)/3 = 2, so kind 3. A tick divisible by 18
										   // gives roll 18, so 17/3 = 5 and kind 1.
										   short roll = (short)(GameGraphics.tick % 18);
										if(roll == (short)0)
											roll = (short)18;
										switch((roll - 1) / 3) {
                                        case 0:
                                           grid[selectedX][selectedY].kind = (short)4;
                                           break;
                                        case 1:
                                           grid[selectedX][selectedY].kind = (short)5;
                                           break;
                                        case 2:
                                           grid[selectedX][selectedY].kind = (short)3;
                                           break;
                                        case 3:
                                           grid[selectedX][selectedY].kind = (short)6;
                                           break;
                                        case 4:
                                           grid[selectedX][selectedY].kind = (short)2;
                                           break;
                                        case 5:
                                           grid[selectedX][selectedY].kind = (short)1;
                                        }
                                        // Locking the piece before resolveMatches makes its
                                        // status-5 pass fire in place, locking every matching
                                        // piece. The selection is dropped because the piece will
                                        // not move.
                                        grid[selectedX][selectedY].locked = true;
                                        selectedX = selectedY = -1;
                                        if(resolveMatches()) {
                                           settled = false;
                                           GameGraphics.tick = 0;
                                           state = (short)2;
                                        }
                                     }
                                  }
                               }
                            }
                         } else {
                            // First selection: pressing on a piece selects it, with the same
                            // status handling and status-5 activation as a reselection above.
                            selectedX = cursorX;
                            selectedY = cursorY;
                            grid[selectedX][selectedY].selected = true;
                            if(grid[selectedX][selectedY].status == (short)0 || grid[selectedX][selectedY].status == (short)3) {
                               dragging = false;
                            } else {
                               dragging = true;
                               if(grid[selectedX][selectedY].status == (short)5) {
                                  SoundPlayer.play(1);
								    short roll = (short)(GameGraphics.tick % 18);
									 if(roll == (short)0)
										 roll = (short)18;
									 switch((roll - 1) / 3) {
                                  case 0:
                                     grid[selectedX][selectedY].kind = (short)4;
                                     break;
                                  case 1:
                                     grid[selectedX][selectedY].kind = (short)5;
                                     break;
                                  case 2:
                                     grid[selectedX][selectedY].kind = (short)3;
                                     break;
                                  case 3:
                                     grid[selectedX][selectedY].kind = (short)6;
                                     break;
                                  case 4:
                                     grid[selectedX][selectedY].kind = (short)2;
                                     break;
                                  case 5:
                                     grid[selectedX][selectedY].kind = (short)1;
                                  }
                                  grid[selectedX][selectedY].locked = true;
                                  selectedX = selectedY = -1;
                                  if(resolveMatches()) {
                                     settled = false;
                                     GameGraphics.tick = 0;
                                     state = (short)2;
                                  }
                               }
                            }
                         }
                         keys[selectKey] = false;
                      } else {
                         if(selectedX != -1 || grid[cursorX][cursorY].kind == (short)0) {
                            if(selectedX != -1) {
                               if(cursorX == selectedX && cursorY == selectedY) {
                                  grid[selectedX][selectedY].selected = false;
                                  state = (short)1;
                                  moveDirection = (short)0;
                                  animStep = 15;
                               } else if(grid[cursorX][cursorY].kind == (short)0) {
                                  if(findPath(selectedX, selectedY, cursorX, cursorY)) {
                                     grid[selectedX][selectedY].selected = false;
                                     state = (short)1;
                                     moveDirection = (short)0;
                                     animStep = 15;
                                  }
                               } else {
                                  grid[selectedX][selectedY].selected = false;
                                  selectedX = cursorX;
                                  selectedY = cursorY;
                                  grid[selectedX][selectedY].selected = true;
                                  if(grid[selectedX][selectedY].status == (short)0 || grid[selectedX][selectedY].status == (short)3) {
                                     dragging = false;
                                  } else {
                                     dragging = true;
                                     if(grid[selectedX][selectedY].status == (short)5) {
                                        SoundPlayer.play(1);
										 short roll = (short)(GameGraphics.tick % 18);
											 if(roll == (short)0)
												 roll = (short)18;
											 switch((roll - 1) / 3) {
                                        case 0:
                                           grid[selectedX][selectedY].kind = (short)4;
                                           break;
                                        case 1:
                                           grid[selectedX][selectedY].kind = (short)5;
                                           break;
                                        case 2:
                                           grid[selectedX][selectedY].kind = (short)3;
                                           break;
                                        case 3:
                                           grid[selectedX][selectedY].kind = (short)6;
                                           break;
                                        case 4:
                                           grid[selectedX][selectedY].kind = (short)2;
                                           break;
                                        case 5:
                                           grid[selectedX][selectedY].kind = (short)1;
                                        }
                                        grid[selectedX][selectedY].locked = true;
                                        selectedX = selectedY = -1;
                                        if(resolveMatches()) {
                                           settled = false;
                                           GameGraphics.tick = 0;
                                           state = (short)2;
                                        }
                                     }
                                  }
                               }
                            }
                         } else {
                            selectedX = cursorX;
                            selectedY = cursorY;
                            grid[selectedX][selectedY].selected = true;
                            if(grid[selectedX][selectedY].status == (short)0 || grid[selectedX][selectedY].status == (short)3) {
                               dragging = false;
                            } else {
                               dragging = true;
                               if(grid[selectedX][selectedY].status == (short)5) {
                                  SoundPlayer.play(1);
								  short roll = (short)(GameGraphics.tick % 18);
										 if(roll == (short)0)
											 roll = (short)18;
										 switch((roll - 1) / 3) {
                                  case 0:
                                     grid[selectedX][selectedY].kind = (short)4;
                                     break;
                                  case 1:
                                     grid[selectedX][selectedY].kind = (short)5;
                                     break;
                                  case 2:
                                     grid[selectedX][selectedY].kind = (short)3;
                                     break;
                                  case 3:
                                     grid[selectedX][selectedY].kind = (short)6;
                                     break;
                                  case 4:
                                     grid[selectedX][selectedY].kind = (short)2;
                                     break;
                                  case 5:
                                     grid[selectedX][selectedY].kind = (short)1;
                                  }
                                  grid[selectedX][selectedY].locked = true;
                                  selectedX = selectedY = -1;
                                  if(resolveMatches()) {
                                     settled = false;
                                     GameGraphics.tick = 0;
                                     state = (short)2;
                                  }
                               }
                            }
                         }
                         keys[selectKey] = false;
                      }
                   }
                }
             }
          }
          // While paused, only the banner and one glyph are drawn and the frame ends.
          if(!running) {
             Banner.drawBanner(g, 42, width / 2, height / 2, 5);
             GameGraphics.drawGlyph(g, 136, 154, 190, 20, screenClip, false);
             return;
          }
          GameGraphics.drawClipped(g, 0, 0, 0, false, new int[] {0, 0, width, height});
          // With no limit, the elapsed time is shown as minutes and two-digit seconds. Example:
          // 125 s shows 2 and 05. With a limit, the remaining seconds are shown with the other
          // digit set.
          if(timeLimit == 0) {
             long elapsed = (System.currentTimeMillis() - startTime) / 1000L;
             GameGraphics.drawGlyph(g, 132, 6, 2, 20, screenClip, false);
             drawTimeDigits(g, elapsed % 60L, 70, 2);
             GameGraphics.drawGlyph(g, 120, 50, 2, 24, screenClip, false);
             drawTimeDigits(g, elapsed / 60L, 45, 1);
          } else {
             long elapsed = timeLimit - (System.currentTimeMillis() - startTime) / 1000L;
             GameGraphics.drawGlyph(g, 132, 6, 2, 20, screenClip, false);
             drawAltTimeDigits(g, elapsed % 60L, 70, 2);
             GameGraphics.drawGlyph(g, 120, 50, 2, 24, screenClip, false);
             drawAltTimeDigits(g, elapsed / 60L, 45, 1);
          }
          // With a target, the points still needed are shown and clamped at 0. For example, target
          // 500 and score 430 show 70.
          if(targetScore == 0)
             drawTimeDigits(g, score, 172, 1);
          else
             drawAltTimeDigits(g, score < targetScore ? targetScore - score : 0L, 172, 1);
          int cy;
          int cx;
          switch(state) {
          // Idle state: every non-empty or pending cell is drawn, then the cursor frame, then the
          // hint check.
          case 0:
             for(cx = 0; cx < 10; ++cx) {
                for(cy = 0; cy < 10; ++cy) {
                   if(grid[cx][cy].hasPending || grid[cx][cy].kind != (short)0)
                      grid[cx][cy].draw(g, 21 + cx * 15, 28 + cy * 15);
                }
             }
				GameGraphics.drawFrame(g, 12, 21 + 15 * cursorX, 28 + 15 * cursorY, 0, 1, false, screenClip);
				long endTime = System.currentTimeMillis();
				// After 5 s without input, a random filled cell gets a hint effect, at most every
				// 2 s, once there is a filled cell to pick.
				if (filledCount > 0 && lastInputTime + 5000L <= endTime && lastHintTime + 2000L <= endTime) {
					lastHintTime = endTime;
					short startX = randomBelow(10);
					short startY = randomBelow(10);
					// Needs at least one filled cell or this loop never ends; filledCount > 0 above.
					while (grid[startX][startY].kind == (short) 0) {
						startX = randomBelow(10);
						startY = randomBelow(10);
					}
					grid[startX][startY].beginEffect();
				}
				break;
          case 1:
			 // Each time a full step of 15 pixels has been added, the piece moves one cell in the
			 // chosen direction. Its old cell's index becomes -1, so the next direction search
			 // cannot lead back.
			 if(animStep >= 15) {
                switch(moveDirection) {
                case 1:
                   grid[selectedX][selectedY].moveInto(grid[selectedX][selectedY - 1]);
                   grid[selectedX][selectedY].index = (short)-1;
                   --selectedY;
                   break;
                case 2:
                   grid[selectedX][selectedY].moveInto(grid[selectedX][selectedY + 1]);
                   grid[selectedX][selectedY].index = (short)-1;
                   ++selectedY;
                   break;
                case 3:
                   grid[selectedX][selectedY].moveInto(grid[selectedX - 1][selectedY]);
                   grid[selectedX][selectedY].index = (short)-1;
                   --selectedX;
                   break;
                case 4:
                   grid[selectedX][selectedY].moveInto(grid[selectedX + 1][selectedY]);
                   grid[selectedX][selectedY].index = (short)-1;
                   ++selectedX;
                }
                grid[selectedX][selectedY].drawState(g, 21 + selectedX * 15, 28 + selectedY * 15, true);
                // Arrival at the cursor cell: a dragging piece is locked so its status effect
                // fires in resolveMatches; a plain piece only checks for new runs.
                if(selectedX == cursorX && selectedY == cursorY) {
                   if(dragging) {
                      grid[selectedX][selectedY].locked = true;
                      if(resolveMatches()) {
                         settled = false;
                         GameGraphics.tick = 0;
                         SoundPlayer.play(3);
                         state = (short)2;
                      }
                   } else {
                      if(resolveMatches()) {
                         settled = false;
                         GameGraphics.tick = 0;
                         SoundPlayer.play(3);
                         state = (short)2;
                      } else {
                         // If the landing cell held a pending piece, that pending kind and status
                         // move to another random empty, non-pending cell, so a queued piece is
                         // kept rather than dropped.
                         if(grid[selectedX][selectedY].hasPending) {
                            grid[selectedX][selectedY].hasPending = false;
                            short freeX = randomBelow(10);
							 short freeY = randomBelow(10);
                            while(grid[freeX][freeY].kind != (short)0 || grid[freeX][freeY].hasPending) {
                               freeX = randomBelow(10);
                               freeY = randomBelow(10);
                            }
                            grid[freeX][freeY].setPending(grid[selectedX][selectedY].pendingKind(), grid[selectedX][selectedY].pendingStatus());
                         }
                         // A move that makes no match goes to state 4, which commits the pending
                         // pieces and spawns more; a move that clears a run skips spawning.
                         state = (short)4;
                         GameGraphics.tick = 0;
                         settled = false;
                      }
                   }
                   selectedX = -1;
					selectedY = -1;
                   for(cx = 0; cx < 10; ++cx) {
                      for(cy = 0; cy < 10; ++cy) {
                         if(grid[cx][cy].hasPending || grid[cx][cy].kind != (short)0)
                            grid[cx][cy].draw(g, 21 + cx * 15, 28 + cy * 15);
                      }
                   }
                   // Ends the state-1 case for this frame, after drawing the whole board with the
                   // piece in its final place.
                   break;
                }
                // The next step is the neighbour still marked -42; the order y-1, y+1, x-1, x+1
                // picks one when more than one is marked.
                if(selectedY > 0 && grid[selectedX][selectedY - 1].index == (short)-42)
                   moveDirection = 1;
                else if(selectedY < 9 && grid[selectedX][selectedY + 1].index == (short)-42)
                   moveDirection = 2;
                else if(selectedX > 0 && grid[selectedX - 1][selectedY].index == (short)-42)
                   moveDirection = 3;
                else if(selectedX < 9 && grid[selectedX + 1][selectedY].index == (short)-42)
                   moveDirection = 4;
                animStep = 0;
             }
             // The moving piece is excluded here and drawn after the others, so it is painted on
             // top.
             for(cx = 0; cx < 10; ++cx) {
                for(cy = 0; cy < 10; ++cy) {
                   if((cx != selectedX || cy != selectedY) && (grid[cx][cy].hasPending || grid[cx][cy].kind != (short)0))
                      grid[cx][cy].draw(g, 21 + cx * 15, 28 + cy * 15);
                }
             }
             switch(moveDirection) {
             case 1:
                grid[selectedX][selectedY].drawState(g, 21 + selectedX * 15, 28 + selectedY * 15 - animStep, true);
                break;
             case 2:
                grid[selectedX][selectedY].drawState(g, 21 + selectedX * 15, 28 + selectedY * 15 + animStep, true);
                break;
             case 3:
                grid[selectedX][selectedY].drawState(g, 21 + selectedX * 15 - animStep, 28 + selectedY * 15, true);
                break;
             case 4:
                grid[selectedX][selectedY].drawState(g, 21 + selectedX * 15 + animStep, 28 + selectedY * 15, true);
             }
             // Adding the full cell pitch each frame makes the check at the top of the next frame
             // take the next step.
             animStep += 15;
             break;
          case 2:
             // Second phase of a clear: the animation has finished, so every locked cell is
             // emptied, its status cleared and filledCount lowered. Input and hint timers restart
             // from now.
             if(settled) {
				lastHintTime = lastInputTime = System.currentTimeMillis();
                animStep = 0;
                for(cx = 0; cx < 10; ++cx) {
                   for(cy = 0; cy < 10; ++cy) {
                      if(grid[cx][cy].locked) {
                         grid[cx][cy].locked = false;
                         grid[cx][cy].kind = (short)0;
                         grid[cx][cy].status = (short)0;
                         --filledCount;
                      }
                   }
                }
                state = (short)0;
                // After a status-4 recolor, another resolve catches runs formed by the new kinds.
                // Otherwise, a clear caused by a dragging piece continues to state 4 to spawn,
                // like a move that made no match.
                if(bonusFound) {
                   if(resolveMatches()) {
                      settled = false;
                      GameGraphics.tick = 0;
                      SoundPlayer.play(3);
                      state = (short)2;
                   }
                   bonusFound = false;
                } else if(dragging) {
                   state = (short)4;
                   GameGraphics.tick = 0;
                   settled = false;
                }
                for(cx = 0; cx < 10; ++cx) {
                   for(cy = 0; cy < 10; ++cy) {
                      if(grid[cx][cy].hasPending || grid[cx][cy].kind != (short)0)
                         grid[cx][cy].draw(g, 21 + cx * 15, 28 + cy * 15);
                   }
                }
             } else {
                // First phase of a clear: settled is assumed until a locked cell's tryDraw returns
                // true, which keeps the animation going into the next frame. Unlocked cells are
                // drawn normally.
                settled = true;
                for(cx = 0; cx < 10; ++cx) {
                   for(cy = 0; cy < 10; ++cy) {
                      if(grid[cx][cy].locked) {
                         if(grid[cx][cy].kind != (short)0 && grid[cx][cy].tryDraw(g, 21 + cx * 15, 28 + cy * 15)) {
                            settled = false;
                         }
                      } else if(grid[cx][cy].kind != (short)0 || grid[cx][cy].hasPending) {
                         grid[cx][cy].draw(g, 21 + cx * 15, 28 + cy * 15);
                      }
                   }
                }
             }
             break;
          case 4:
             // Commit phase: runs once the pending sprites have been drawn and
             // GameGraphics.isReady reports lastSprite at 0. Every pending piece becomes real and
             // raises filledCount.
             if(settled && GameGraphics.isReady(lastSprite, 0)) {
                for(cx = 0; cx < 10; ++cx) {
                   for(cy = 0; cy < 10; ++cy) {
                      if(grid[cx][cy].hasPending) {
                         grid[cx][cy].commitPending();
                         ++filledCount;
                      }
                   }
                }
                // Fewer pieces are queued when the board is nearly full, so spawnCells finds
                // enough free cells. Example: with 98 filled cells, only 2 are queued.
                if(filledCount < 98) {
                   spawnCells((short)3);
                } else if(filledCount == 98) {
                   spawnCells((short)2);
                } else if(filledCount == 99) {
                   spawnCells((short)1);
                }
                // New pieces can complete runs themselves, so the board is resolved again before
                // control returns to input.
                if(resolveMatches()) {
                   settled = false;
                   GameGraphics.tick = 0;
                   SoundPlayer.play(3);
                   state = (short)2;
                } else {
                   state = (short)0;
                }
                for(cx = 0; cx < 10; ++cx) {
                   for(cy = 0; cy < 10; ++cy) {
                      if(grid[cx][cy].hasPending || grid[cx][cy].kind != (short)0)
                         grid[cx][cy].draw(g, 21 + cx * 15, 28 + cy * 15);
                   }
                }
             } else {
                // Before the commit, pending pieces are shown as sprites. Kinds 1..6 map to sprite
                // indices 5, 0, 1, 3, 2, 4, and committed pieces are drawn normally.
                for(cx = 0; cx < 10; ++cx) {
                   for(cy = 0; cy < 10; ++cy) {
                      if(grid[cx][cy].hasPending) {
                         spriteValid = true;
                         switch(grid[cx][cy].pendingKind()) {
                          case 1:
                             spriteIndex = 5;
                             break;
                          case 2:
                             spriteIndex = 0;
                             break;
                          case 3:
                             spriteIndex = 1;
                             break;
                          case 4:
                             spriteIndex = 3;
                             break;
                          case 5:
                             spriteIndex = 2;
                             break;
                          case 6:
                             spriteIndex = 4;
                             break;
                          default:
                             spriteValid = false;
                             break;
                         }
                         if(spriteValid) {
                            GameGraphics.drawSprite(g, spriteIndex, 21 + cx * 15, 28 + cy * 15 - 1, 0, false, screenClip);
                            // The first pending sprite drawn sets settled and chooses the sprite
                            // whose readiness gates the commit.
                            if(!settled) {
                               settled = true;
                               lastSprite = spriteIndex;
                            }
                         }
                      } else if(grid[cx][cy].kind != (short)0) {
                         grid[cx][cy].draw(g, 21 + cx * 15, 28 + cy * 15);
                      }
                   }
                }
             }
          }
          GameGraphics.drawGlyph(g, 135, 154, 190, 20, screenClip, false);
          GameGraphics.drawGlyph(g, 137, 5, 190, 20, screenClip, false);
        } catch (Throwable t) {
        }
	}
	/**
	 * Action 1 loads the resource "ch", printing the stack trace if loading fails. Action 2 starts
	 * a SoundPlayer thread and then loads its players. Other actions are ignored.
	 */
	public final void handleAction(int action) {
		switch(action) {
			case 1:
				try {
					GameGraphics.loadResource("ch");
					return;
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}
			case 2:
				new Thread(new SoundPlayer()).start();
				SoundPlayer.loadPlayers();
		}
	}

	/**
	 * Resets the board and timers for levelIndex, applies its rules, places five pieces at once
	 * and queues three pending ones. It then sets running, and finally loads the board image that
	 * matches lineLength.
	 */
	public final void startLevel(int levelIndex)
   {
	  lastValue = (short)2;
	  long currentTime = System.currentTimeMillis();
	  startTime = currentTime;
      lastInputTime = currentTime;
      lastHintTime = currentTime;
      score = 0L;
      grid = new Slot[10][10];
      cursorY = 0;
      cursorX = 0;
      filledCount = 0;
	  level = levelIndex;
      switch(levelIndex) {

         // For level -42 the rules come from difficulty. For example, difficulty 1 gives
         // spawnChance 40/2 = 20 and lineLength 5. There is no time limit or score target, and a
         // spawnChance of -1 is left as it is.
         case -42:
            forcedStatus = 0;
            if(spawnChance != -1)
               spawnChance = 40 / (difficulty + 1);
            lineLength = difficulty + 4;
            timeLimit = 0;
            targetScore = 0;
            break;
         // A levelConfigs row holds, in order: line length, spawn chance, forced status, time
         // limit in seconds and target score.
         default:
            lineLength = levelConfigs[levelIndex][0];
            spawnChance = levelConfigs[levelIndex][1];
            forcedStatus = levelConfigs[levelIndex][2];
            timeLimit = levelConfigs[levelIndex][3];
            targetScore = levelConfigs[levelIndex][4];
      }
      cursorX = 0;
      cursorY = 0;
      state = (short)0;
      for(int i = 0; i < 10; ++i) {
         for(int j = 0; j < 10; ++j) {
            grid[i][j] = new Slot((short)0, (short)0);
         }
      }
      // The first five pieces are placed as real pieces with kind and status at once, using the
      // same status odds as spawnCells. They are not queued, which is why filledCount starts at 5.
      for(int i = 0; i < 5; ++i) {
         short cellX = randomBelow(10);
         short cellY = randomBelow(10);
         while(grid[cellX][cellY].kind != (short)0) {
			cellX = randomBelow(10);
			cellY = randomBelow(10);
         }
		 short status;
         grid[cellX][cellY].kind = (short)(randomBelow(typeCount) + 1);
         if(randomBelow(100) < spawnChance) {
            if(forcedStatus != 0) {
               status = (short)forcedStatus;
            } else {
               status = (short)(randomBelow(5) + 1);
            }
            if(status == (short)5 && randomBelow(100) > 25) {
               status = (short)0;
            }
         } else {
            status = (short)0;
         }
         grid[cellX][cellY].status = status;
      }
      filledCount = 5;
      spawnCells((short)3);
	  state = (short)0;
      running = true;
      // Each line length from 4 to 7 loads its own image into GameGraphics.images[1]; any other
      // length leaves the current image. A load failure only prints the stack trace.
      switch(lineLength) {
      case 4:
    	  try {
              GameGraphics.images[1] = Image.createImage("/1.png");
	          return;
  		   } catch (Exception ex) {
			  ex.printStackTrace();
			  return;
		   }
      case 5:
    	  try {
			 GameGraphics.images[1] = Image.createImage("/1b.png");
			 return;
		  } catch (Exception ex) {
			 ex.printStackTrace();
			 return;
		  }
      case 6:
    	  try {
			 GameGraphics.images[1] = Image.createImage("/1c.png");
			 return;
		  } catch (Exception ex) {
			 ex.printStackTrace();
			 return;
		  }
      case 7:
		  try {
			 GameGraphics.images[1] = Image.createImage("/1d.png");
		  } catch (Exception ex) {
			 ex.printStackTrace();
		  }
      }

   }

	/**
	 * Stops the loop only; running is left as it is.
	 */
	public final void pauseGame() {
		stopLoop();
	}

	/**
	 * Resets both idle timers so a hint does not fire on the first frame back, then marks the game
	 * running and restarts the loop.
	 */
	public final void resumeGame() {
		long time = System.currentTimeMillis();
		lastHintTime = lastInputTime = time;
		running = true;
		startLoop();
	}

   /**
    * Draws value right to left from x, 10 pixels per digit, using glyph 110 + digit, with at least
    * places digits, padded with zeros. For example, value 7 with 2 places draws 7 at x and 0 at
    * x-10. A negative value has negative remainders that match no case, so those positions stay
    * blank while the loop still advances.
    */
   private void drawTimeDigits(Graphics g, long value, int x, int places)
   {
      while(value != 0L || places > 0)
      {
         switch((int)(value % 10L))
         {
         case 0:
            GameGraphics.drawGlyph(g, 110, x, 2, 24, screenClip, false); break;
         case 1:
            GameGraphics.drawGlyph(g, 111, x, 2, 24, screenClip, false); break;
         case 2:
            GameGraphics.drawGlyph(g, 112, x, 2, 24, screenClip, false); break;
         case 3:
            GameGraphics.drawGlyph(g, 113, x, 2, 24, screenClip, false); break;
         case 4:
            GameGraphics.drawGlyph(g, 114, x, 2, 24, screenClip, false); break;
         case 5:
            GameGraphics.drawGlyph(g, 115, x, 2, 24, screenClip, false); break;
         case 6:
            GameGraphics.drawGlyph(g, 116, x, 2, 24, screenClip, false); break;
         case 7:
            GameGraphics.drawGlyph(g, 117, x, 2, 24, screenClip, false); break;
         case 8:
            GameGraphics.drawGlyph(g, 118, x, 2, 24, screenClip, false); break;
         case 9:
            GameGraphics.drawGlyph(g, 119, x, 2, 24, screenClip, false); break;
         }
         places--;
        value /= 10L;
        x -= 10;
      }
   }

   /**
    * Same layout as drawTimeDigits but with glyphs 121 + digit. It is used for countdown values,
    * including the points still needed for targetScore.
    */
   private void drawAltTimeDigits(Graphics g, long value, int x, int places)
   {
      while(value != 0L || places > 0)
      {
         switch((int)(value % 10L))
         {
         case 0:
            GameGraphics.drawGlyph(g, 121, x, 2, 24, screenClip, false); break;
         case 1:
            GameGraphics.drawGlyph(g, 122, x, 2, 24, screenClip, false); break;
         case 2:
            GameGraphics.drawGlyph(g, 123, x, 2, 24, screenClip, false); break;
         case 3:
            GameGraphics.drawGlyph(g, 124, x, 2, 24, screenClip, false); break;
         case 4:
            GameGraphics.drawGlyph(g, 125, x, 2, 24, screenClip, false); break;
         case 5:
            GameGraphics.drawGlyph(g, 126, x, 2, 24, screenClip, false); break;
         case 6:
            GameGraphics.drawGlyph(g, 127, x, 2, 24, screenClip, false); break;
         case 7:
            GameGraphics.drawGlyph(g, 128, x, 2, 24, screenClip, false); break;
         case 8:
            GameGraphics.drawGlyph(g, 129, x, 2, 24, screenClip, false); break;
         case 9:
            GameGraphics.drawGlyph(g, 130, x, 2, 24, screenClip, false); break;
         }
         places--;
        value /= 10L;
        x -= 10;
      }
   }
}
