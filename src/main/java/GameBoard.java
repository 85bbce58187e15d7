/*
 * Runs a board where pieces of four kinds (top, bottom, shoes, hair) are moved between loose
 * positions and four slots. init must run with tick 0 before paint or update, since it builds
 * pieces from SpriteData triples and the slot arrays. Each frame, update reads
 * BaseCanvas.pressedKey to move the selection along each piece's four links or to place or remove
 * the selected piece, and paint draws from the same state. Placing goes through checkPlacement,
 * which fills placed and slotIds and compares slotIds with patterns. A result moves the board to
 * PATTERN_FOUND, where paint scrolls result images and update hands the screen to state 2 once the
 * scroll ends.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class represents the game board and manages the game logic,
 * including piece placement, selection, and pattern checking.
 */
public final class GameBoard {
	/**
	 * Built once in init from SpriteData.coordinates; paint and update walk this array and index
	 * it with resolved link results.
	 */
	Piece[] pieces;

	// State constants.
	private static final int IDLE = 0;
	private static final int DRAG_START = 1;
	private static final int PATTERN_FOUND = 2;
	/**
	 * EXIT is passed to the screen's setState, not to this board's own state.
	 */
	private static final int EXIT = 7;

	// State variables.
	private Piece selected;
	/**
	 * Slot by kind of piece, as checkPlacement fills them: 0 top, 1 bottom, 2 shoes, 3 hair.
	 */
	private Piece[] placed;
	/**
	 * Result code from checkPlacement: 0 to 4 for matched rows (rows 4 and 5 both give 4) and 5
	 * for the fallback outcomes; paint shows sprite 6 + pattern from it.
	 */
	private int pattern;
	private int state;
	/**
	 * 1-based row of the last matched pattern, used to name the result images; while it is -1,
	 * setState loads nothing.
	 */
	private int patternIndex = -1;

	// Images for the pattern found state.
	private Image[] images = new Image[2];

	// Cursor position.
	private int cursorX;
	/**
	 * Recomputed from the selected piece's centre on each IDLE frame and clamped to the screen.
	 */
	private int cursorY;

	// Offsets for positioning elements on the board.
	int offsetX = BaseCanvas.getScreen().screenWidth - SpriteData.spriteRects[0][3];
	/**
	 * The board sprite (sprite 0) is right-aligned and sits 5 px above the bottom edge;
	 * checkPlacement measures target positions from this origin.
	 */
	int offsetY = BaseCanvas.getScreen().screenHeight - SpriteData.spriteRects[0][4] - 5;

	// Animation related variables.
	private int animTicks = 0;
	/**
	 * animTicks drives both the cursor bob and the result scroll; blinkTicks toggles the result
	 * sprite on every other paint.
	 */
	private int blinkTicks = 0;

	// Stores the sprite IDs of Pieces in their slots. -1 indicates an empty slot.
	private int[] slotIds;

	// Possible patterns (combinations of Piece IDs).
	private int[][] patterns = {
	{11, 12, 16, 3},
	{9, -1, 17, 3},
	{8, 13, 18, 2},
	{7, 14, 19, 4},
	{6, 13, 19, 1},
	{5, 15, 19, 2}
	};

	/**
	 * Initializes the game board.
	 * Loads sprites, creates piece objects, and sets up the initial state.
	 * @param tick the loading tick (0 for initial setup).
	 */
	final void init(int tick) {
		// Only tick 0 does any work; any other value leaves the board as it is.
		if (tick == 0) {
			// Indexed as in placed; -1 marks an empty slot, otherwise it holds the piece type in
			// that slot, which checkPlacement compares with patterns.
			slotIds = new int[4];
			placed = new Piece[4];

			for (int j = 0; j < slotIds.length; ++j) {
				slotIds[j] = -1;
			}

			// A failed image load is ignored, so later drawing runs with whatever SpriteData
			// holds.
			try {
				SpriteData.loadImages();

			} catch (IOException e) {
			}

			// Each piece takes three ints (type, centre x, centre y), so the count is the array
			// length divided by 3.
			pieces = new Piece[SpriteData.coordinates.length / 3];

			for (int i = 0; i < pieces.length; ++i) {
				int type = SpriteData.coordinates[i * 3];
				int x = SpriteData.coordinates[i * 3 + 1];
				int y = SpriteData.coordinates[i * 3 + 2];

				// Columns 3 and 4 of spriteRects are halved to turn the centre into the top-left
				// corner; e.g. a 20x30 sprite centred at (100, 50) starts at (90, 35).
				x -= SpriteData.spriteRects[type][3] >> 1;
				y -= SpriteData.spriteRects[type][4] >> 1;

				pieces[i] = new Piece(type, x, y, i);

				// The links hold piece types, not array indexes; update resolves them by searching
				// pieces.
				pieces[i].linkFirst  = SpriteData.adjacency[type][0];
				pieces[i].linkSecond = SpriteData.adjacency[type][1];
				pieces[i].linkThird  = SpriteData.adjacency[type][2];
				pieces[i].linkFourth = SpriteData.adjacency[type][3];
			}

			selected = pieces[0];

			cursorX = selected.posX + (selected.width >> 1);
			cursorY = selected.posY + (selected.height >> 1);

			setState(IDLE);
		}
	}

	/**
	 * Paints the game board.
	 * @param g the Graphics object used for painting.
	 */
	final void paint(Graphics g) {
		// Background images come first, then the board sprite 2 px right of offsetX.
		g.drawImage(SpriteData.smallImages[0], 0, 0, 0);
		g.drawImage(SpriteData.smallImages[1], 0, 0, 0);
		g.drawImage(SpriteData.sprites[0], offsetX + 2, offsetY, 0);

		// Loose pieces are drawn first, skipping any held in a slot so none is painted twice.
		for (int j = 0; j < pieces.length; ++j) {
			if (pieces[j].active &&
					pieces[j] != placed[0] &&
					pieces[j] != placed[1] &&
					pieces[j] != placed[2] &&
					pieces[j] != placed[3]) {
				pieces[j].draw(g);
			}
		}

		// Slots are drawn bottom, top, shoes, hair, so the top covers the bottom; the selected
		// piece is drawn last, above all.
		if (placed[1] != null) {
			placed[1].draw(g);
		}

		if (placed[0] != null) {
			placed[0].draw(g);
		}

		if (placed[2] != null) {
			placed[2].draw(g);
		}

		if (placed[3] != null) {
			placed[3].draw(g);
		}

		if (selected != null) {
			selected.draw(g);
		}

		switch(state) {
			case IDLE:
				g.drawImage(SpriteData.sprites[20], cursorX, cursorY, 0);
				break;

			case DRAG_START:
				g.setColor(0xffff00);
				g.drawRect(selected.posX, selected.posY, selected.width, selected.height);

				// The cursor drops 2 px on every other frame: animTicks % 2 is 0 or 1, shifted
				// left once.
				g.drawImage(SpriteData.sprites[20], cursorX, cursorY + ((animTicks++ % 2) << 1),
						0);
				break;

			case PATTERN_FOUND:
				// Pattern 5 draws no scroll images and sets animTicks to 100, so the check below
				// compares 500 with the screen height.
				if (pattern == 5) {
					animTicks = 100;

				} else {
					// The two result images rise 5 px per frame from the bottom edge, the second
					// 20 px below the first.
					int s = -(animTicks * 5);
					g.drawImage(images[0], BaseCanvas.getScreen().screenWidth >> 1,
							BaseCanvas.getScreen().screenHeight + s,
							Graphics.HCENTER | Graphics.TOP);

					g.drawImage(images[1], BaseCanvas.getScreen().screenWidth >> 1,
							BaseCanvas.getScreen().screenHeight + (s + 20),
							Graphics.HCENTER | Graphics.TOP);
				}

				// Counting stops once the scroll covers the screen height; from then on update
				// switches the screen to state 2.
				if (animTicks * 5 < BaseCanvas.getScreen().screenHeight) {
					++animTicks;

				} else {
					g.setColor(0xff0000);
					g.drawString("Press any key.", BaseCanvas.getScreen().screenWidth >> 1,
							BaseCanvas.getScreen().screenHeight >> 1,
							Graphics.HCENTER | Graphics.TOP);

					// e.g. pattern 3 shows sprite 9, drawn only on frames where blinkTicks was
					// even.
					int spr = 6 + pattern;

					if ((blinkTicks++ % 2) == 0) {
						GraphicsUtil.drawSprite(g, spr, BaseCanvas.getScreen().screenWidth >> 1,
								BaseCanvas.getScreen().screenHeight
								- GraphicsUtil.spriteRegions[spr][4] - 5,
								0);
					}
				}
		}
	}

	/**
	 * Updates the game board logic. This method is called in each frame.
	 */
	final void update() {
		switch(state) {
			case IDLE:
				// The selection is marked active every frame, before any key is handled.
				if (selected != null)
					selected.active = true;
				
				int s;
				// Keys 1 to 4 follow linkFirst to linkFourth; a link of -1 means no neighbour, so
				// the selection stays.
				if (BaseCanvas.pressedKey == 1) {
					if ((s = selected.linkFirst) != -1) {
						// The link is a type; the first piece with that type supplies the index
						// used below.
						for (int i = 0; i < pieces.length; ++i) {
							if (pieces[i].type == s) {
								s = pieces[i].index;
								break;
							}
						}
						
						selected = pieces[s];
					}
				} else if (BaseCanvas.pressedKey == 2) {
					if ((s = selected.linkSecond) != -1) {
						for (int k = 0; k < pieces.length; ++k) {
							if (pieces[k].type == s) {
								s = pieces[k].index;
								break;
							}
						}
						
						selected = pieces[s];
					}
				} else if (BaseCanvas.pressedKey == 3) {
					if ((s = selected.linkThird) != -1) {
						for (int m = 0; m < pieces.length; ++m) {
							if (pieces[m].type == s) {
								s = pieces[m].index;
								break;
							}
						}
						
						selected = pieces[s];
					}
				} else if (BaseCanvas.pressedKey == 4) {
					if ((s = selected.linkFourth) != -1) {
						for (int n = 0; n < pieces.length; ++n) {
							if (pieces[n].type == s) {
								s = pieces[n].index;
								break;
							}
						}
						
						selected = pieces[s];
					}
				} else if (BaseCanvas.pressedKey == 5) {
					// Key 5 on a piece already on the board sends it back with moveToSlot and
					// clears its slot in both placed and slotIds.
					if (selected.placed) {
						selected.moveToSlot();
						
						if (SpriteData.isTop(selected.type)) {
							placed[0] = null;
							slotIds[0] = -1;
							
						} else if (SpriteData.isShoe(selected.type)) {
							placed[2] = null;
							slotIds[2] = -1;
							
						} else if (SpriteData.isBottom(selected.type)) {
							placed[1] = null;
							slotIds[1] = -1;
							
						} else if (SpriteData.isHair(selected.type)) {
							placed[3] = null;
							slotIds[3] = -1;
						}
					} else {
						// Otherwise the current occupant of the slot for its kind is sent back
						// first; tops and bottoms also go through removeConflicts before the piece
						// is snapped.
						if (SpriteData.isTop(selected.type)) {
							if (placed[0] != null) {
								placed[0].moveToSlot();
							}
							
							removeConflicts(selected);
							
						} else if (SpriteData.isBottom(selected.type)) {
							if (placed[1] != null) {
								placed[1].moveToSlot();
							}
							
							removeConflicts(selected);
							
						} else if (SpriteData.isShoe(selected.type)) {
							if (placed[2] != null) {
								placed[2].moveToSlot();
							}
							
						} else if (SpriteData.isHair(selected.type)) {
							if (placed[3] != null) {
								placed[3].moveToSlot();
							}
						}
						
						// snapToBoard must come before checkPlacement, which reads posX and posY
						// for its 5 px tolerance test.
						selected.snapToBoard();

						if (checkPlacement(selected)) {
							setState(PATTERN_FOUND);
						}

						// Indexes 1 to 3 of r are linkFourth, linkThird and linkFirst, so after a
						// placement the selection moves along the first of those that is set;
						// linkSecond at index 0 is never read.
						int[] r = { selected.linkSecond, selected.linkFourth, selected.linkThird, selected.linkFirst };

						int cnt = 0;
						int m = -1;

						// Take the first available link among r[1], r[2] and r[3].
						while (m == -1 && cnt++ < 3) {
							m = r[cnt];
						}

						if (m != -1) {
							for (int j = 0; j < pieces.length; ++j) {
								if (pieces[j].type == m) {
									m = pieces[j].index;
									break;
								}
							}

							selected = pieces[m];
						}
					}
				}

				// Key 6 exits through the screen's state and returns before the cursor update.
				if (BaseCanvas.pressedKey == 6) {
					BaseCanvas.getScreen().setState(EXIT);
					return;
				}

				cursorX = selected.posX + (selected.width >> 1);
				cursorY = selected.posY + (selected.height >> 1);

				// Limits the cursor to 0..screenWidth and 0..screenHeight.
				cursorX = Math.max(0, cursorX);
				cursorX = Math.min(cursorX, BaseCanvas.getScreen().screenWidth);

				cursorY = Math.max(0, cursorY);
				cursorY = Math.min(cursorY, BaseCanvas.getScreen().screenHeight);
				break;

			case DRAG_START:
				// Key 5 drops the piece, then clears the selection whichever state follows.
				if (BaseCanvas.pressedKey == 5) {
					selected.active = true;
					selected.snapToBoard();

					if (checkPlacement(selected)) {
						setState(PATTERN_FOUND);

					} else {
						setState(IDLE);
					}

					selected = null;
				}
				break;

			case PATTERN_FOUND:
				// Switches the screen to state 2 once the scroll has reached the screen height,
				// where paint stops counting. Music is closed first.
				if (animTicks * 5 >= BaseCanvas.getScreen().screenHeight) {
					if (BaseCanvas.getScreen().music != null)
						BaseCanvas.getScreen().music.close();
					
					BaseCanvas.getScreen().setState(2);
				}
				break;
		}
	}

	/**
	 * Sets the game state.
	 * @param state the new state.
	 */
	private void setState(int state) {
		// Only PATTERN_FOUND needs set-up: the scroll counter restarts and the two result images
		// for patternIndex are loaded; a failed load keeps the previous images.
		if (state == PATTERN_FOUND) {
			animTicks = 0;
			
			try {
				if (patternIndex >= 0) {
					images[0] = Image.createImage("/b" + patternIndex + ".png");
					images[1] = Image.createImage("/r" + patternIndex + ".png");
				}
				
			} catch (IOException e) {
			}
		}
		
		this.state = state;
	}

	/**
	 * Checks if a newly placed piece completes a pattern.
	 * @param p the newly placed piece.
	 * @return true if a pattern is found, false otherwise.
	 */
	private boolean checkPlacement(Piece p) {
		int t = p.type;
		int x = p.posX;
		int y = p.posY;

		// A piece counts as placed only within 4 px of its target on both axes, where the target
		// is the board origin plus SpriteData.offsets[type].
		if (Math.abs(offsetX + SpriteData.offsets[t][0] - x) < 5 &&
				Math.abs(offsetY + SpriteData.offsets[t][1] - y) < 5) {
			// The slot's occupant returns via moveToSlot before the new piece takes it; only tops
			// and bottoms run removeConflicts.
			if (SpriteData.isTop(t)) {
				if (placed[0] != null) {
					placed[0].moveToSlot();
				}
				
				removeConflicts(p);
				
				slotIds[0] = t;
				placed[0] = p;

			} else if (SpriteData.isBottom(t)) {
				if (placed[1] != null) {
					placed[1].moveToSlot();
				}
				
				removeConflicts(p);
				
				slotIds[1] = t;
				placed[1] = p;

			} else if (SpriteData.isShoe(t)) {
				slotIds[2] = t;

				if (placed[2] != null) {
					placed[2].moveToSlot();
				}
				placed[2] = p;

			} else if (SpriteData.isHair(t)) {
				slotIds[3] = t;

				if (placed[3] != null) {
					placed[3].moveToSlot();
				}
				placed[3] = p;
			}
		}

		// Matching needs top, shoes and hair; the bottom may be -1, which only a row with -1 in
		// that column, such as {9, -1, 17, 3}, accepts.
		if (slotIds[0] != -1 && slotIds[2] != -1 && slotIds[3] != -1) {
			for (int i = 0; i < patterns.length; ++i) { 
				if (patterns[i][0] == slotIds[0] &&
						patterns[i][1] == slotIds[1] &&
						patterns[i][2] == slotIds[2] &&
						patterns[i][3] == slotIds[3]) {
					// e.g. slots {11, 12, 16, 3} match row 0, giving patternIndex 1 and pattern 0,
					// so /b1.png and /r1.png are loaded and sprite 6 blinks.
					patternIndex = i + 1;
					
					// Maps row i to pattern i, except row 5, which shares pattern 4.
					switch(i) {
						case 0:
							pattern = 0;
							break;
	
						case 1:
							pattern = 1;
							break;
	
						case 2:
							pattern = 2;
							break;
	
						case 3:
							pattern = 3;
							break;
	
						case 4:
							pattern = 4;
							break;
							
						case 5:
							pattern = 4;
							break;
					}
					
					return true;
				}
			}
			
			// With no row matched, any set bottom, or a type 9 top with no bottom, still ends the
			// round with pattern 5; patternIndex keeps its old value.
			if (slotIds[1] != -1) {
				pattern = 5;
				return true;
			}
			
			if (slotIds[0] == 9) {
				pattern = 5;
				return true;
			}
		}
		
		// Reached when top, shoes or hair is empty, or when there is no bottom and the top is not
		// type 9.
		return false;
	}

	/**
	 * Removes conflicting pieces from the board.
	 * @param p the piece being placed.
	 */
	private void removeConflicts(Piece p) {
		// Placing type 9 sends back whatever sits in the top and bottom slots; placing anything
		// else removes a type 9 top and then the bottom too.
		if (p.type == 9) {
			if (placed[0] != null) {
				placed[0].moveToSlot();
				placed[0] = null;
				slotIds[0] = -1;
			}

			if (placed[1] != null) {
				placed[1].moveToSlot();
				placed[1] = null;
				slotIds[1] = -1;
			}

		} else {
			if (placed[0] != null && placed[0].type == 9) {
				placed[0].moveToSlot();
				placed[0] = null;
				slotIds[0] = -1;
				
				if (placed[1] != null) {
					placed[1].moveToSlot();
					placed[1] = null;
					slotIds[1] = -1;
				}
			}
		}
	}
}
