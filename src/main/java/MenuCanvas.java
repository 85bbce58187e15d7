/*
 * Draws a full-screen menu of LabeledCommand rows under a cached title bar, a welcome line and a
 * logo, and passes the chosen command to AdController.select. Rows are drawn once into listImage
 * with plain colours; each paint blits that image and then redraws only the selected row with
 * highlight colours on top. Navigation keys change either selected or scrollY, and isVisible
 * repeats the layout maths of paint to decide which. The title and list images are rebuilt only
 * when the canvas width changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MenuCanvas displays items like a menu.
 * Users can navigate amongst the items. These items are
 * LabeledCommand instances, shown with icons.
 */
public final class MenuCanvas extends Canvas {

    /**
     * Text color of the selected row.
     */
    private final int accentColor;

    /**
     * The background color.
     */
    private final int bgColor;

    /**
     * Border color of the selected row.
     */
    private final int borderColor;

    /**
     * The parent controller.
     */
    private final AdController controller;

    /**
     * The font.
     */
    private final Font font;

    /**
     * The small font.
     */
    private final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * The menu commands.
     * Its content cannot be modified after an instance is constructed.
     */
    private final LabeledCommand[] items;

    /**
     * Height of a line of the large font.
     */
    private final int lineHeight;

    /**
     * The product logo.
     */
    private final Image logo;

    /**
     * Background color of the selected row.
     */
    private final int rowColor;

    /**
     * Height of each row in pixels.
     */
    private final int rowHeight;

    /**
     * The foreground color.
     */
    private final int textColor;

    /**
     * The icon. 
     */
    private Image icon;

    /**
     * The size of the icon.
     */
    private int iconSize;

    /**
     * Cache of the list displayed as an image.
     */
    private Image listImage;

    /**
     * The currently selected row.
     */
    private int selected;

    /**
     * Translated Y axis.
     */
    private int scrollY;

    /**
     * Cache of the title displayed as an image.
     */
    private Image titleImage;

    /**
     * Constructs a new menu canvas.
     *
     * @param controller the parent controller.
     * @param items a non-empty array of LabeledCommands instances.
     */
    public MenuCanvas(AdController controller, LabeledCommand[] items) {
        // The title must be set: buildTitle returns null without it, and the title bar would be
        // skipped.
        this.setTitle("Game Menu");
        this.setFullScreenMode(true);
        this.controller = controller;
        this.items = items;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        lineHeight = font.getHeight();
        bgColor = 0x000000;
        textColor = 0x499BD5;
        accentColor = 0x499BD5;
        rowColor = 0x0E283A;
        borderColor = 0x323232;
        // Either image may be null if loading fails; iconSize then stays 0 and rows size to the
        // font alone.
        logo = loadImage("/hovr/hovr.png");
        icon = loadImage("/hovr/icon.png");
        if (icon != null) {
            // The icon file is a strip of square frames, so its height is also the width of one
            // frame.
            iconSize = icon.getHeight();
        }
        // Adds 2 px padding above and below; e.g. a 22 px font line and a 16 px icon give 26 px
        // rows.
        rowHeight = (lineHeight > iconSize ? lineHeight : iconSize) + 2 + 2;
    }

    /**
     * Load an image.
     */
    private static Image loadImage(String path) {
        try {
            // Any exception, not only IOException, yields null, and every caller checks for it.
            return Image.createImage(path);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Draw an icon.
     */
    private void drawIcon(Graphics g, int which, int x, int y) {
        if (icon != null) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            // Clipping to one frame and shifting the strip left by which * iconSize shows that
            // frame; e.g. frame 6 of 16 px icons draws the strip at x - 96. The caller's clip is
            // restored afterwards.
            g.setClip(x, y, iconSize, iconSize);
            g.drawImage(icon, x - which * iconSize, y,
                    Graphics.LEFT | Graphics.TOP);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * List items.
     */
    private final Image buildList() {
        int width = this.getWidth();
        // Rebuilt only when absent or when the width changed; every row gets black fill and
        // border, leaving the highlight to paint.
        if (listImage == null || listImage.getWidth() != width) {
            listImage = Image.createImage(width, items.length * rowHeight);
            Graphics g = listImage.getGraphics();

            g.setFont(font);

            for (int j = 0; j < items.length; ++j) {
                drawRow(items[j], g, width, j, 0, 0x000000,
                        0x000000, textColor);
            }
        }
        return listImage;
    }

    /**
     * Draw row items.
     */
    private void drawRow(LabeledCommand item, Graphics g, int width,
            int row, int scrollY, int bgColor, int borderColor,
            int textColor) {
        // scrollY here is the parameter, the list top in the current coordinates: 0 in buildList,
        // the running y in paint.
        int y = scrollY + rowHeight * row;

        g.setColor(bgColor);
        g.fillRect(0, y, width, rowHeight);

        g.setColor(borderColor);
        g.drawRect(0, y, width, rowHeight);

        String hint = item.getHint();

        // The hint picks an icon frame; unknown hints use frame 3, and frame 0 is kept for the
        // title.
        int which = 3;
        if ("cmd:start".equals(hint)) {
            which = 1;
        } else if ("cmd:login".equals(hint)) {
            which = 2;
        } else if ("cmd:exit".equals(hint)) {
            which = 6;
        } else if ("cmd:help".equals(hint)) {
            which = 4;
        } else if ("cmd:community".equals(hint)) {
            which = 5;
        }

        int iconX = 5;
        // Icon and label are both centred vertically in the row; the label starts 5 px right of
        // the icon.
        int iconY = y + (rowHeight - iconSize) / 2;
        drawIcon(g, which, iconX, iconY);

        g.setColor(textColor);
                
        g.drawString(item.getLabel(),
                10 + iconSize,
                y + (rowHeight - font.getHeight()) / 2,
                Graphics.LEFT | Graphics.TOP);
        
    }

    /**
     * Menu title.
     */
    private final Image buildTitle() {
        String title = this.getTitle();
        // Without a title there is no title bar, and paint and isVisible start the content at the
        // top.
        if (title == null) {
            return null;
        }
        int width = this.getWidth();
        if (titleImage == null || titleImage.getWidth() != width) {
            // The bar is the taller of icon and font plus 3 px above and below, with a one-pixel
            // separator on its last row.
            int height = (iconSize > font.getHeight() ? iconSize
                    : font.getHeight()) + 3 + 3;
            titleImage = Image.createImage(width, height);
            Graphics g = titleImage.getGraphics();

            g.setColor(0x282828);
            g.fillRect(0, 0, width, height);

            g.setColor(0x3B3B3B);
            g.drawLine(0, height - 1, width, height - 1);

            drawIcon(g, 0, 3 + 1, 3);

            g.setFont(font);
            g.setColor(0xFF9905);
            g.drawString(title,
                    8 + iconSize,
                    (height - font.getHeight()) / 2,
                    Graphics.LEFT | Graphics.TOP);
        }
        return titleImage;
    }

    /**
     * Paint the canvas.
     */
    protected final void paint (Graphics g) {
        int width = this.getWidth();
        int height = this.getHeight();
        Image img = null;
        int y = 0;

        g.setColor(0x000000);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        if ((img = buildTitle()) != null) {
            g.drawImage(img, 0, 0, Graphics.LEFT | Graphics.TOP); 
            y += img.getHeight();
            // Clips below the title so scrolled content never draws over it.
            g.setClip(0, img.getHeight(), width, this.getHeight() - img.getHeight());
        }

        // scrollY is 0 or negative, so translating moves the welcome line, logo and list up
        // together.
        g.translate(0, scrollY);

        String[] fields = AdCache.readTocFields();
        String visitor = null;

        // The visitor name is used only when the cached fields come back as exactly three values.
        if (fields != null && fields.length == 3) {
            visitor = fields[0];
        }

        g.setColor(textColor);
        g.setFont(smallFont);

        String welcomeVisitor = "Unregistered";
        if (visitor != null) {
            welcomeVisitor = "Welcome " + visitor;
        }

        // Right-aligned, 5 px from the edge.
        g.drawString(welcomeVisitor,
                width - smallFont.stringWidth(welcomeVisitor) - 5,
                y, Graphics.LEFT | Graphics.TOP);

        y += smallFont.getHeight();

        if ((img = logo) != null) {
            g.drawImage(img, (width - img.getWidth()) / 2,
                    y, Graphics.LEFT | Graphics.TOP);
            y += img.getHeight();
        }

        if ((img = buildList()) != null) {
            g.drawImage(img, 0, y, Graphics.LEFT | Graphics.TOP);
            g.setFont(font);

            // The selected row is redrawn over the cached list at the same place, in row and
            // accent colours.
            drawRow(items[selected], g, width, selected, y, rowColor,
                    borderColor, accentColor);            
            y += img.getHeight();
        }
    }

    /**
     * Key handler.
     */
    protected final void keyPressed (int keyCode) {
        // Game actions are checked first; keys with no matching action fall through to the number
        // keys 2, 8 and 5.
        int act = getGameAction(keyCode);

        switch (act) {
        case UP:
        case LEFT:
            moveUp();
            return;

        case DOWN:
        case RIGHT:
            moveDown();
            return;

        case FIRE:
            activate();
            return;

        default:
            break;
        }

        switch(keyCode) {
        case KEY_NUM8:
            moveDown();
            return;

        case KEY_NUM2:
            moveUp();
            return;

        case KEY_NUM5:
            activate();
            return;

        default:
            break;
        }
    }

    private final void activate() {
        LabeledCommand cmd = items[selected];
        if (items != null) {
            controller.select(cmd);
        }
    }

    private final void moveDown() {
        // When the next row fits, the selection moves; otherwise the list scrolls up one row and
        // the selection stays, so a later press selects it.
        if (selected + 1 < items.length) {
            if (isVisible(selected + 1)) {
                selected += 1;
            } else {
                scrollY -= rowHeight;   
            }
            repaint();
        }
    }

    private final void moveUp() {
        // At the first row, or when the previous row is hidden, the view scrolls down one row,
        // never past scrollY 0, where the title and logo show again.
        if (selected - 1 >= 0) {
            if (isVisible(selected - 1)) {
                selected -= 1;
            } else {
                scrollY += rowHeight;
                if (scrollY > 0) {
                    scrollY = 0;
                }
            }
        } else {
            scrollY += rowHeight;
            if (scrollY > 0) {
                scrollY = 0;
            }
        }
        repaint();
    }

    private boolean isVisible(int row) {
        int offset = scrollY;

        offset += smallFont.getHeight();

        Image img = buildTitle();
        if (img != null) {
            offset += img.getHeight();
        }

        img = logo;
        if (img != null) {
            offset += img.getHeight();
        }

        // Computes the row's top on screen with the same layout as paint; e.g. scrollY 0, small
        // font 12, title 22, logo 40 and 20 px rows put row 5 at 174, which fails the bottom check
        // on a 200 px canvas (174 + 40 > 200).
        int y = offset + row * rowHeight;
        // A row needs one rowHeight above it, and room below for itself plus one more row.
        if (y < rowHeight) {
            return false;
        }
        if (y + (rowHeight << 1) > this.getHeight()) {
            return false;
        }
        return true;
    }

    protected final void showNotify() {
        this.setFullScreenMode(true);
    }
}
