/*
 * One puzzle piece on MainScreen.board. It draws its sprite at posX,posY and moves between its
 * start slot and its spot on the board. The four link fields hold piece types. moveToSlot writes
 * this piece's type into the links of the other pieces whose adjacency table lists it; snapToBoard
 * replaces those references with this piece's own links.
 */
import javax.microedition.lcdui.Graphics;

public final class Piece {
	boolean placed;
	int type, posX, posY, width, height;
	boolean active;
	int index;
	int linkFirst = -1, linkSecond = -1;
	int linkThird = -1;
	int linkFourth = -1;

	public Piece(int type, int baseX, int baseY, int index) {
		this.type = type;
		this.posX = baseX;
		this.posY = baseY;

		this.width = SpriteData.spriteRects[type][3];
		this.height = SpriteData.spriteRects[type][4];

		// A six-entry row in spriteRects swaps width and height.
		if (SpriteData.spriteRects[type].length == 6) {
			this.width = SpriteData.spriteRects[type][4];
			this.height = SpriteData.spriteRects[type][3];
		}

		this.index = index;
		this.active = true;
		this.placed = false;

	}
	
	
	final void draw(Graphics g) {
			g.drawImage(SpriteData.sprites[type], posX, posY, 0);
	}

	final void snapToBoard() {
		int i = 0;
		GameBoard b = MainScreen.board;

		for (; i < b.pieces.length; i++) {
			// Pieces are matched by array index, so the piece never rewrites its own links.
			if (i == index) {
				continue;
			}

			if (b.pieces[i].linkFirst == type) {
				b.pieces[i].linkFirst = linkFirst;
			}

			if (b.pieces[i].linkSecond == type) {
				b.pieces[i].linkSecond = linkSecond;
			}

			if (b.pieces[i].linkThird == type) {
				b.pieces[i].linkThird = linkThird;
			}

			if (b.pieces[i].linkFourth == type) {
				b.pieces[i].linkFourth = linkFourth;
			}
		}
		this.placed = true;
		// A placed piece sits at the board offset plus a fixed offset for its type.
		this.posX = MainScreen.board.offsetX + SpriteData.offsets[this.type][0];
		this.posY = MainScreen.board.offsetY + SpriteData.offsets[this.type][1];

	}

	final void moveToSlot() {
		int i = 0;
		GameBoard b = MainScreen.board;

		for (; i < b.pieces.length; i++) {
			if (i == index) {
				continue;
			}
			int id = b.pieces[i].type;

			if (SpriteData.adjacency[id][0] == this.type) {
				b.pieces[i].linkFirst = this.type;
			}
			if (SpriteData.adjacency[id][1] == this.type) {
				b.pieces[i].linkSecond = this.type;
			}
			if (SpriteData.adjacency[id][2] == this.type) {
				b.pieces[i].linkThird = this.type;
			}
			if (SpriteData.adjacency[id][3] == this.type) {
				b.pieces[i].linkFourth = this.type;
			}
		}
		this.placed = false;
		int j = this.index;
		// coordinates holds three ints per slot (type, x, y), indexed by this piece's index. The
		// local type shadows this.type, so the centring uses the slot type's sprite size; for
		// example, width 40 at x=100 gives posX 80.
		int type = SpriteData.coordinates[j * 3];
		int x = SpriteData.coordinates[j * 3 + 1];
		int y = SpriteData.coordinates[j * 3 + 2];
		this.posX = x - (SpriteData.spriteRects[type][3] >> 1);
		this.posY = y - (SpriteData.spriteRects[type][4] >> 1);
	}
}
