import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static sprite tables. Static initializers run in source order, so offsets are built from
 * spriteRects as written, before loadImages trims any rect in place.
 */
public final class SpriteData
{
    /*
     * List of all sprites
     * Format: {image index, cell x*, cell y*, cell width*, cell height*, cell option**}
     * * Index is in pixels
     * ** Cell option transforms sprite
     * 
     * Options:
     * 0 normal, 1 rotate 270, 2 rotate 180, 3 rotate 90,
     * 4 mirror, 5 mirror rotate 180
     */
    public static short spriteRects[][] =
    {
        { 2, 0, 0, 103, 248 	}, 
        { 1, 0, 0, 42, 48 		}, 
        { 1, 42, 0, 36, 48 		}, 
        { 1, 79, 0, 38, 61 		}, 
        { 1, 118, 3, 57, 45 	}, 
        { 4, -2, 0, 53, 73 		}, 
        { 4, 51, 0, 44, 69 		}, 
        { 4, 95, 0, 51, 69 		}, 
        { 4, 148, 0, 50, 70 	}, 
        { 4, -1, 74, 60, 113 	}, 
        { 4, 59, 73, 35, 62 	}, 
        { 4, 97, 103, 34, 32 	}, 
        { 4, 96, 72, 46, 27 	}, 
        { 4, 143, 72, 50, 31 	}, 
        { 4, 140, 103, 52, 38 	}, 
        { 4, 65, 142, 123, 60, 1 }, 
        { 3, 0, 0, 66, 81 		}, 
        { 3, 66, 0, 65, 26 		}, 
        { 3, 68, 26, 65, 26 	}, 
        { 3, 69, 62, 66, 15 	}, 
        { 3, 136, 47, 13, 20 	}, 
        { 0, 0, 0, 240, 320 	}
    };
    
    /*
     * List of sprites loaded into memory
     */
    public static Image[] sprites;

    /*
     * Source images from which sprites are extracted
     */
    private static Image[] sourceImages;

    /*
     * Piece types by kind, checked by isTop, isBottom, isShoe and isHair
     */
    private static int shoes[];
    /**
     * Set by the static block further down; tops is the only group filled at its declaration.
     */
    private static int bottoms[];
    private static int hairStyles[];
    private static int tops[] = { 5, 6, 7, 8, 9, 10, 11 };
    
    /*
     * Sprite positions, three values per entry: {id, x, y}
     */
    public static final int coordinates[] =
    {
        9, 33, 85,
        5, 49, 78,
        10, 62, 82,
        8, 86, 79,
        6, 102, 81,
        7, 118, 81,
        11, 37, 156,
        12, 76, 128,
        13, 77, 155,
        14, 110, 138,
        15, 74, 205,
        16, 101, 216,
        17, 122, 216,
        18, 102, 266,
        19, 104, 294,
        4, 210, 93,
        1, 217, 141,
        2, 218, 206,
        3, 218, 261
    };
    
    /*
    * Top-left drawing positions computed from anchorPoints
    * 2 wide vector: [x coordinate, y coordinate]
    */
    public static int offsets[][];

    /*
     * Middle coordinate of sprites
     * Format: {sprite index, x*, y*}
     * * Coordinate is in pixels
     */
    private static int[][][][] anchorPoints =
    {

        {{{ 0, 52, 124 }}},

        {{{ 1, 44, 19 }}},
        {{{ 2, 42, 20 }}},
        {{{ 3, 43, 27 }}},
        {{{ 4, 41, 20 }}},
        
        {{{ 5, 41, 78 }}},
        {{{ 6, 44, 77 }}},
        {{{ 7, 40, 74 }}},
        
        {{{ 8, 42, 77 }}},
        {{{ 9, 48, 100 }}},
        {{{ 10, 42, 74 }}},
        
        {{{ 11, 43, 77 }}},
        {{{ 12, 43, 113 }}},
        {{{ 13, 44, 116 }}},
        
        {{{ 14, 44, 117 }}},
        {{{ 15, 68, 138 }}},

        {{{ 16, 36, 209 }}},
        {{{ 17, 36, 237 }}},
        {{{ 18, 36, 237 }}},
        {{{ 19, 36, 244 }}},

    };

    /*
     * Four links per entry, -1 where there is none
     */
    static final int adjacency[][] =
    {
        // 0
        {},
        // 1
        {4, 2, 14, -1},
        // 2
        {1, 3, 17, -1},
        // 3
        {2, -1, 18, -1},
        // 4
        {-1, 1, 7, -1},
        // 5
        {9, 10, -1, 11},
        // 6
        {-1, 14, 8, 7},
        // 7
        {-1, 14, 6, 4},
        // 8
        {-1, 12, 10, 6},
        // 9
        {-1, 11, -1, 5},
        // 10
        {-1, 12, 5, 8},
        // 11
        {9, 15, -1, 13},
        // 12
        {8, 13, 9, 14},
        // 13
        {12, 16, 11, 14},
        // 14
        {7, 17, 16, 2},
        // 15
        {11, -1, -1, 16},
        // 16
        {13, 18, 15, 17},
        // 17
        {14, 18, 16, 2},
        // 18
        {17, 19, 15, 3},
        // 19
        {18, -1, 15, 3}
    };


    /**
     * The position in sourceImages must match the first value of each spriteRects entry, so
     * entries may only use 0 to 4. A failure on any of these five throws; the small images below
     * fail silently.
     */
    public static void loadImages() throws IOException
    {
        // Load images
        sourceImages = new Image[5];
        sourceImages[0] = Image.createImage( "/back.png");
        sourceImages[1] = Image.createImage("/hair.png");
        sourceImages[2] = Image.createImage("/person.png");
        sourceImages[3] = Image.createImage("/shoes.png");
        sourceImages[4] = Image.createImage("/clothes.png");

        // A second call reuses the same array and overwrites every slot.
        if (sprites == null) // Create the array if it doesn't exist yet
        {
            sprites = new Image[spriteRects.length];
        }

        // Declared outside the loop so the default branch below can carry a transform over from
        // the previous entry.
        int transform = Sprite.TRANS_NONE;

        /*
         * Place each sprite into the sprite array
         */
        for (int i = 0; i < spriteRects.length; i++)
        {
            // Set transform (sprite option)
            if (spriteRects[i].length == 6) // If option is specified
            {
                switch (spriteRects[i][5]) // Set the option
                {
                    case 1:
                        transform = Sprite.TRANS_ROT270;
                        break;
                    case 2:
                        transform = Sprite.TRANS_ROT180;
                        break;
                    case 3:
                        transform = Sprite.TRANS_ROT90;
                        break;
                    case 4:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case 5:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    default:
                        // Other values keep the previous transform
                        break;
                }
            }
            else
            {
                transform = Sprite.TRANS_NONE;
            }
            

	    // If we are chopping off the left side of the rect,
	    // then reduce the width of that rect by that amount!
	    if (spriteRects[i][1] < 0)
	    {
		// Rects are rewritten in place, so later calls see the trimmed values; e.g. {4, -2, 0, 53,
		// 73} becomes x 0, width 51.
		spriteRects[i][3] += spriteRects[i][1];
		spriteRects[i][1] = 0;
	    }

	    if (spriteRects[i][2] < 0)
	    {
		spriteRects[i][4] += spriteRects[i][2];
		spriteRects[i][2] = 0;
	    }

	    // Make sure that these rects make sense,
	    //  i.e. they are still within the boundaries
	    //  of the source image they were taken out of.
	    if (spriteRects[i][1] + spriteRects[i][3]
		    > sourceImages[spriteRects[i][0]].getWidth())
	    {
		// Image.createImage with a region throws IllegalArgumentException when the region leaves
		// the source image, hence the clamp; e.g. x 148 and width 50 on an image 190 wide becomes
		// width 42.
		spriteRects[i][3] = (short) (sourceImages[spriteRects[i][0]].getWidth() - spriteRects[i][1]);
	    }

	    if (spriteRects[i][2] + spriteRects[i][4]
		    > sourceImages[spriteRects[i][0]].getHeight())
	    {
		spriteRects[i][4] = (short) (sourceImages[spriteRects[i][0]].getHeight() - spriteRects[i][2]);
	    }
	    
	    
            // The transform is applied after cutting, so for the rotated options the rect's width
            // and height describe the source region, not the resulting image.
            sprites[i] = Image.createImage(sourceImages[spriteRects[i][0]], spriteRects[i][1], spriteRects[i][2], spriteRects[i][3], spriteRects[i][4], transform);
        }

        // Clear used resources
        sourceImages = null;
        // Only a hint to the VM; it follows dropping the source array.
        System.gc();
        
        
        // Load the small images
        try
        {
            // A missing file leaves null entries here instead of failing the load; back.png is
            // read a second time rather than reused.
            smallImages = new Image[2];
            smallImages[0] = Image.createImage("/back.png");
            smallImages[1] = Image.createImage("/small.png");
        }
        catch (IOException e)
        {
            // Continue on...
        }
    }


    /**
     * Converts the anchor points (sprite centres) to top-left offsets
     */
    static
    {

        // One offset pair per anchor entry, indexed like anchorPoints. Each anchor's first value
        // picks the spriteRects entry, whose sizes are still the untrimmed table values here.
        offsets = new int[anchorPoints.length][2];
        int id, x, y, width, height;

        // Run conversion for each item in anchorPoints
        for (int i = 0; i < anchorPoints.length; i++)
        {
            // Get all pieces of information to retrieve coordinate
            id = anchorPoints[i][0][0][0];
            x = anchorPoints[i][0][0][1];
            y = anchorPoints[i][0][0][2]; // Master list of coordinates
            width = spriteRects[id][3];
            height = spriteRects[id][4]; // Master list of same sprites

            // Convert coordinate to drawing offset from center of sprite
            offsets[i][0] = x - (width / 2);
            offsets[i][1] = y - (height / 2);
        }

    }


    /**
     * Runs at class initialization, so the groups are set before any static method can be called.
     */
    static
    {

        shoes = new int[] { 16, 17, 18, 19 };

        bottoms = new int[] { 12, 13, 14, 15 };

        hairStyles = new int[] { 1, 2, 3, 4 };

    }


    // Returns whether or not id is in one of the array groups
    static boolean isTop(int id)
    {
        // Linear scan; ids outside the group, including negatives, return false.
        for (int i = 0; i < tops.length; i++)
        {
            if (id == tops[i])
            {
                return true;
            }
        }

        return false;
    }

    static boolean isShoe(int id)
    {
        for (int i = 0; i < shoes.length; i++)
        {
            if (id == shoes[i])
            {
                return true;
            }
        }

        return false;
    }

    static boolean isBottom(int id)
    {
        for (int i = 0; i < bottoms.length; i++)
        {
            if (id == bottoms[i])
            {
                return true;
            }
        }

        return false;
    }

    static boolean isHair(int id)
    {
        for (int i = 0; i < hairStyles.length; i++)
        {
            if (id == hairStyles[i])
            {
                return true;
            }
        }

        return false;
    }

	/**
	 * Null until loadImages has got past its sprite loop; entries may still be null.
	 */
	public static Image[] smallImages;

}
