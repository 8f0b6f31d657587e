/*
 * Stand-in for the maker's promotional "more games" menu, which no registry serves. It draws its
 * title, subtitle and items with the selected one marked; up and down move the selection and back
 * returns to the caller. It opens no link and reaches no network.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class TextMenu {
    private static String label = "";
    private final int width;
    private final int height;
    private final String[] items;
    private final String title;
    private final String subtitle;
    int selected;

    public TextMenu(int width, int height, MIDlet midlet, Canvas canvas, int count, boolean flag,
            String code, String[] codes, String[] items, String title, String subtitle) {
        this.width = width;
        this.height = height;
        this.items = items;
        this.title = title;
        this.subtitle = subtitle;
    }

    /** Names the menu on the caller's own screen; the flags choose nothing here. */
    public static void setup(String code, boolean a, boolean b, boolean c, boolean d) {
        label = code;
    }

    /** The small entry mark drawn on the caller's menu while its "more games" row is selected. */
    public static void draw(Graphics g, int x, int y) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(label, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Key 1 select, 2 back, 3 left, 4 right, 5 up, 6 down. Returns true on back, when the caller
     * goes back to its own menu.
     */
    public boolean update(Graphics g, int key) {
        if (key == 2) {
            return true;
        }
        if (key == 5) {
            selected = (selected + items.length - 1) % items.length;
        } else if (key == 6) {
            selected = (selected + 1) % items.length;
        }
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int line = font.getHeight() + 2;
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(title, width / 2, 4, Graphics.TOP | Graphics.HCENTER);
        g.drawString(subtitle, width / 2, 4 + line, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < items.length; i++) {
            int y = 8 + (i + 2) * line;
            if (i == selected) {
                g.setColor(0x3060C0);
                g.fillRect(4, y - 1, width - 8, line);
                g.setColor(0xFFFFFF);
            }
            g.drawString(items[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
        return false;
    }
}
