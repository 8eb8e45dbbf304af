/*
 * A typewriter-style text display applet. init reads applet parameters, or a text file named by
 * "sourcefile", into per-line and per-page arrays. calcPos, createRectangle and createFont then
 * derive each line's position, hit rectangle and font. start launches a thread whose run loop
 * reveals each page one character at a time, calling update to redraw an off-screen image and copy
 * it to the screen. Pages are consecutive runs of line indices sized by lines_in_page, so every
 * per-line array shares one index. The mouse handlers track the pointer, pause the thread,
 * highlight linked lines and open a line's URL on release.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.net.URL;

public class AppletWriterV2Demo extends Applet implements Runnable {
    /**
     * Counters shared between run and update: cycle is the current page, stringAdded is the
     * exclusive end index of that page's lines, counter is the line being typed and offset is how
     * many of its characters are shown. urlLoc is the index of the linked line under the pointer,
     * or -1. Page j covers indices from the sum of lines_in_page[0..j-1] up to that sum plus
     * lines_in_page[j].
     */
    private int total_lines, total_pages, lines_in_page[], pause_in_page[], style[], def_page_pause,
            line_pause[], font_size[], def_font_size, def_font_style, line_space, stringAdded, urlLoc,
            charSleep[], hmargin, vmargin, x_pos[], y_pos[], cycle, counter, offset, width, height,
            line_width[], line_height[];

    /**
     * Per-line arrays share the line index, and page_valign is indexed by page. template holds the
     * file's lines only between loadFile and initArrays. frame is the target window name passed to
     * showDocument.
     */
    private String source_file, line[], def_font_name, x_align[], page_valign[], halign, valign,
            template[], font_name[], message[], frame;

    /**
     * file_data is true when the lines come from the source file, which changes how init fills
     * line and how start validates page counts. isLocal is set in run from the protocol the class
     * was loaded with.
     */
    private boolean file_data, mouse_pause, mouse_entered,
            isLocal = false;

    /**
     * def_fg is the fallback for each line's color. mouseOver replaces a line's color while the
     * pointer is over a line that has a URL.
     */
    private Color color[], def_fg, bgcolor, mouseOver;

    private Thread runner;

    /**
     * The whole frame is painted into this image and then copied to the screen in one step.
     */
    private Image offScreenImage;

    /**
     * Captured once in initDrawMode and reused by run and the mouse handlers as the target for
     * update.
     */
    private Graphics g;

    /**
     * rect[i] bounds the drawn text of line i and is hit-tested against mouseLoc in update.
     */
    private Rectangle rect[];

    private URL url[];

    /**
     * (-1, -1) is the "pointer not over the applet" value, restored by mouseExit.
     */
    private Point mouseLoc = new Point(-1, -1);

    private Font font[];

    /**
     * Reads parameters in dependency order: total_lines and total_pages must be known before
     * initArrays sizes the arrays, and each default (font, color, alignment, pause) must be read
     * before the per-line loops that fall back to it. Each parameter has its own try, because a
     * missing parameter makes getParameter return null and the equals call throws, which is caught
     * and turned into the default. A bad number is handled the same way through
     * NumberFormatException.
     */
    public void init() {
        String sTemp;

        try {
            // Establish if a source file is being used or not
            try {
                // A missing or empty sourcefile selects parameter mode, where lines come from
                // line1, line2, and so on.
                sTemp = getParameter("sourcefile");

                if (!(sTemp.equals(""))) {
                    this.source_file = sTemp;
                    this.file_data = true;
                }
                else {
                    this.file_data = false;
                }
            }
            catch (Exception e) {
                this.file_data = false;
            }

            // Load source file if applicable
            if (file_data == true) {
                // loadFile sets total_lines to the number of lines read, so numberOfLines is
                // ignored in file mode.
                this.loadFile();
            }
            else {
                try {
                    sTemp = getParameter("numberOfLines");

                    if (!(sTemp.equals(""))) {
                        this.total_lines = Integer.parseInt(sTemp);
                    }
                    else {
                        this.total_lines = 0;
                    }
                }
                catch (Exception e) {
                    this.total_lines = 0;
                }
            }

            try {
                sTemp = getParameter("numberOfPages");

                if (!(sTemp.equals(""))) {
                    this.total_pages = Integer.parseInt(sTemp);
                }
                else {
                    this.total_pages = 0;
                }
            }
            catch (Exception e) {
                this.total_pages = 0;
            }

            // Must run after both counts are set, because every loop below writes into the arrays
            // it creates.
            this.initArrays();

            try {
                sTemp = getParameter("defFgColor");

                if (!(sTemp.equals(""))) {
                    // Color parameters use the form "r,g,b". For example, "255,128,0" gives
                    // comma1=3 and comma2=7, which parse to 255, 128 and 0. A value without two
                    // commas makes indexOf return -1, substring throws, and the default white is
                    // used.
                    int comma1 = sTemp.indexOf(",");
                    int comma2 = sTemp.indexOf(",", (comma1+1));

                    int cr = Integer.parseInt(sTemp.substring(0, comma1));
                    int cg = Integer.parseInt(sTemp.substring((comma1+1), comma2));
                    int cb = Integer.parseInt(sTemp.substring((comma2+1), sTemp.length()));

                    this.def_fg = new Color(cr, cg, cb);
                }
                else {
                    this.def_fg = Color.WHITE;
                }
            }
            catch (Exception e) {
                this.def_fg = Color.WHITE;
            }

            try {
                sTemp = getParameter("urlMouseOverColor");

                if (!(sTemp.equals(""))) {
                    int comma1 = sTemp.indexOf(",");
                    int comma2 = sTemp.indexOf(",", (comma1+1));

                    int cr = Integer.parseInt(sTemp.substring(0, comma1));
                    int cg = Integer.parseInt(sTemp.substring((comma1+1), comma2));
                    int cb = Integer.parseInt(sTemp.substring((comma2+1), sTemp.length()));

                    this.mouseOver = new Color(cr, cg, cb);
                }
                else {
                    this.mouseOver = Color.RED;
                }
            }
            catch (Exception e) {
                this.mouseOver = Color.RED;
            }

            try {
                sTemp = getParameter("defFontSize");

                if (!(sTemp.equals(""))) {
                    this.def_font_size = Integer.parseInt(sTemp);
                }
                else {
                    this.def_font_size = 12;
                }
            }
            catch (Exception e) {
                this.def_font_size = 12;
            }

            try {
                sTemp = getParameter("defFont");

                if (!(sTemp.equals(""))) {
                    this.def_font_name = sTemp;
                }
                else {
                    this.def_font_name = "TimesRoman";
                }
            }
            catch (Exception e) {
                this.def_font_name = "TimesRoman";
            }

            try {
                sTemp = getParameter("defFontStyle");

                // The style names map to the Font constants of the same names. Unrecognised text
                // falls back to plain.
                if (sTemp.equalsIgnoreCase("Font.PLAIN")) {
                    this.def_font_style = Font.PLAIN;
                }
                else if (sTemp.equalsIgnoreCase("Font.BOLD")) {
                    this.def_font_style = Font.BOLD;
                }
                else if (sTemp.equalsIgnoreCase("Font.ITALIC")) {
                    this.def_font_style = Font.ITALIC;
                }
                else if ((sTemp.equalsIgnoreCase("Font.ITALIC+Font.BOLD")) ||
                        (sTemp.equalsIgnoreCase("Font.BOLD+Font.ITALIC"))) {
                    this.def_font_style = Font.BOLD | Font.ITALIC;
                }
                else
                    this.def_font_style = Font.PLAIN;
            }
            catch (Exception e) {
                this.def_font_style = Font.PLAIN;
            }

            try {
                sTemp = getParameter("defLineHorizAlign");

                if (sTemp.equalsIgnoreCase("center")) {
                    this.halign = "center";
                }
                else if (sTemp.equalsIgnoreCase("left")) {
                    this.halign = "left";
                }
                else if (sTemp.equalsIgnoreCase("right")) {
                    this.halign = "right";
                }
                else {
                    this.halign = "center";
                }
            }
            catch (Exception e) {
                this.halign = "center";
            }

            try {
                sTemp = getParameter("defPageVertAlign");

                if (sTemp.equalsIgnoreCase("top")) {
                    this.valign = "top";
                }
                else if (sTemp.equalsIgnoreCase("middle")) {
                    this.valign = "middle";
                }
                else if (sTemp.equalsIgnoreCase("bottom")) {
                    this.valign = "bottom";
                }
                else {
                    this.valign = "middle";
                }
            }
            catch (Exception e) {
                this.valign = "middle";
            }

            try {
                sTemp = getParameter("defPagePause");

                if (!(sTemp.equals(""))) {
                    this.def_page_pause = Integer.parseInt(sTemp);
                }
                else {
                    this.def_page_pause = 0;
                }
            }
            catch (Exception e) {
                this.def_page_pause = 0;
            }

            try {
                // Page line counts. A missing or invalid count gives 0, and such a page is skipped
                // by both calcPos and run.
                for (int i = 0; i < this.total_pages; i++) {
                    try {
                        sTemp = getParameter("page" + String.valueOf(i + 1) + "TotalLines");

                        if (!(sTemp.equals(""))) {
                            this.lines_in_page[i] = Integer.parseInt(sTemp);
                        }
                        else {
                            this.lines_in_page[i] = 0;
                        }
                    }
                    catch (Exception e) {
                        this.lines_in_page[i] = 0;
                    }
                }
            }
            catch (Exception e) {
            }

            try {
                for (int i = 0; i < this.total_pages; i++) {
                    try {
                        // Per-page hold time in milliseconds, applied after the page's last line
                        // finishes typing.
                        sTemp = getParameter("page" + String.valueOf(i + 1) + "Pause");

                        if (!(sTemp.equals(""))) {
                            this.pause_in_page[i] = Integer.parseInt(sTemp);
                        }
                        else {
                            this.pause_in_page[i] = this.def_page_pause;
                        }
                    }
                    catch (Exception e) {
                        this.pause_in_page[i] = this.def_page_pause;
                    }
                }
            }
            catch (Exception e) {
            }

            // In file mode, line was already filled from template by initArrays, so the line
            // parameters are read only in parameter mode.
            if (this.file_data == false) {
                try {
                    for (int i = 0; i < this.total_lines; i++) {
                        try {
                            sTemp = getParameter("line" + String.valueOf(i + 1));

                            if (!(sTemp.equals(""))) {
                                this.line[i] = sTemp;
                            }
                            else {
                                this.line[i] = "";
                            }
                        }
                        catch (Exception e) {
                            this.line[i] = "";
                        }
                    }
                }
                catch (Exception e) {
                }
            }

            // A missing or malformed URL leaves null, which marks the line as plain text that is
            // never highlighted or opened.
            for (int i = 0; i < this.total_lines; i++) {
                try {
                    sTemp = getParameter("url" + String.valueOf(i + 1));

                    if (!(sTemp.equals(""))) {
                        this.url[i] = new URL(sTemp);
                    }
                    else {
                        this.url[i] = null;
                    }
                }
                catch (Exception e) {
                    this.url[i] = null;
                }
            }

            // Status-bar text shown while the pointer is over the line. It defaults to the URL's
            // text, or to empty when the line has no link.
            for (int i = 0; i < this.total_lines; i++) {
                try {
                    sTemp = getParameter("message" + String.valueOf(i + 1));

                    if (!(sTemp.equals(""))) {
                        this.message[i] = sTemp;
                    }
                    else {
                        if (this.url[i] != null) {
                            this.message[i] = this.url[i].toString();
                        }
                        else {
                            this.message[i] = "";
                        }
                    }
                }
                catch (Exception e) {
                    if (this.url[i] != null) {
                        this.message[i] = this.url[i].toString();
                    }
                    else {
                       this.message[i] = "";
                    }
                }
            }

            // Default pause after a full line, used for every line without its own pause
            // parameter.
            int def_line_pause = 0;

            try {
                sTemp = getParameter("defLinePause");

                if (!(sTemp.equals(""))) {
                    def_line_pause = Integer.parseInt(sTemp);
                }
                else {
                    def_line_pause = 0;
                }
            }
            catch (Exception e) {
                def_line_pause = 0;
            }

            for (int i = 0; i < this.total_lines; i++) {
                try {
                    sTemp = getParameter("pause" + String.valueOf(i + 1));

                    if (!(sTemp.equals(""))) {
                        this.line_pause[i] = Integer.parseInt(sTemp);
                    }
                    else {
                        this.line_pause[i] = def_line_pause;
                    }
                }
                catch (Exception e) {
                    this.line_pause[i] = def_line_pause;
                }
            }

            // Delay in milliseconds between characters. When defCharSleep is absent it is 100, and
            // run also uses it as the repaint interval during a page hold.
            int def_charSleep = 0;

            try {
                sTemp = getParameter("defCharSleep");

                if (!(sTemp.equals(""))) {
                    def_charSleep = Integer.parseInt(sTemp);
                }
                else {
                    def_charSleep = 100;
                }
            }
            catch (Exception e) {
                def_charSleep = 100;
            }

            for (int i = 0; i < this.total_lines; i++) {
                try {
                    sTemp = getParameter("charSleep" + String.valueOf(i + 1));

                    if (!(sTemp.equals(""))) {
                        this.charSleep[i] = Integer.parseInt(sTemp);
                    }
                    else {
                        this.charSleep[i] = def_charSleep;
                    }
                }
                catch (Exception e) {
                    this.charSleep[i] = def_charSleep;
                }
            }

            // A missing style parameter falls back to def_font_style, but a present yet
            // unrecognised value gives plain.
            for (int i = 0; i < this.total_lines; i++) {
                try {
                    sTemp = getParameter("style" + String.valueOf(i + 1));

                    if (sTemp.equalsIgnoreCase("Font.PLAIN")) {
                        this.style[i] = Font.PLAIN;
                    }
                    else if (sTemp.equalsIgnoreCase("Font.BOLD")) {
                        this.style[i] = Font.BOLD;
                    }
                    else if (sTemp.equalsIgnoreCase("Font.ITALIC")) {
                        this.style[i] = Font.ITALIC;
                    }
                    else if ((sTemp.equalsIgnoreCase("Font.ITALIC+Font.BOLD")) ||
                       (sTemp.equalsIgnoreCase("Font.BOLD+Font.ITALIC"))) {
                        this.style[i] = Font.BOLD | Font.ITALIC;
                    }
                    else
                        this.style[i] = Font.PLAIN;
                }
                catch (Exception e) {
                    this.style[i] = this.def_font_style;
                }
            }

            for (int i = 0; i < this.total_lines; i++) {
                try {
                    sTemp = getParameter("font" + String.valueOf(i + 1));

                    // Per-line font name. An empty or missing parameter falls back to
                    // def_font_name.
                    if (!(sTemp.equals(""))) {
                        this.font_name[i] = sTemp;
                    }
                    else {
                        this.font_name[i] = this.def_font_name;
                    }
                }
                catch (Exception e) {
                    this.font_name[i] = this.def_font_name;
                }
            }

            for (int i = 0; i < this.total_lines; i++) {
                try {
                    sTemp = getParameter("hAlign" + String.valueOf(i + 1));

                    if (!(sTemp.equals(""))) {
                        // Stored as given. calcPos recognises only center, right and left,
                        // case-insensitively; any other value leaves x_pos at 0.
                        this.x_align[i] = sTemp;
                    }
                    else {
                        this.x_align[i] = this.halign;
                    }
                }
                catch (Exception e) {
                    this.x_align[i] = this.halign;
                }
            }

            for (int i = 0; i < this.total_pages; i++) {
                try {
                    // calcPos compares these with case-sensitive equals, so only exactly "top",
                    // "middle" or "bottom" gives the page's lines a y position.
                    sTemp = getParameter("page" + String.valueOf(i + 1) + "Valign");

                    if (!(sTemp.equals(""))) {
                        this.page_valign[i] = sTemp;
                    }
                    else {
                        this.page_valign[i] = this.valign;
                    }
                }
                catch (Exception e) {
                    this.page_valign[i] = this.valign;
                }
            }

            for (int i = 0; i < this.total_lines; i++) {
                try {
                    sTemp = getParameter("color" + String.valueOf(i + 1));

                    if (!(sTemp.equals(""))) {
                        int comma1 = sTemp.indexOf(",");
                        int comma2 = sTemp.indexOf(",", (comma1+1));

                        int cr = Integer.parseInt(sTemp.substring(0, comma1));
                        int cg = Integer.parseInt(sTemp.substring((comma1+1), comma2));
                        int cb = Integer.parseInt(sTemp.substring((comma2+1), sTemp.length()));

                        this.color[i] = new Color(cr, cg, cb);
                    }
                    else {
                        this.color[i] = this.def_fg;
                    }
                }
                catch (Exception e) {
                    this.color[i] = this.def_fg;
                }
            }

            // Per-line point size, falling back to def_font_size.
            for (int i = 0; i < this.total_lines; i++) {
                try {
                    sTemp = getParameter("size" + String.valueOf(i + 1));

                    if (!(sTemp.equals(""))) {
                        this.font_size[i] = Integer.parseInt(sTemp);
                    }
                    else {
                        this.font_size[i] = this.def_font_size;
                    }
                }
                catch (Exception e) {
                    this.font_size[i] = this.def_font_size;
                }
            }

            try {
                sTemp = getParameter("bgColor");

                if (!(sTemp.equals(""))) {
                    int comma1 = sTemp.indexOf(",");
                    int comma2 = sTemp.indexOf(",", (comma1+1));

                    int cr = Integer.parseInt(sTemp.substring(0, comma1));
                    int cg = Integer.parseInt(sTemp.substring((comma1+1), comma2));
                    int cb = Integer.parseInt(sTemp.substring((comma2+1), sTemp.length()));

                    this.bgcolor = new Color(cr, cg, cb);
                }
                else {
                    this.bgcolor = Color.BLACK;
                }
            }
            catch (Exception e) {
                this.bgcolor = Color.BLACK;
            }

            try {
                // Extra pixels added after every line's height when stacking lines in calcPos.
                sTemp = getParameter("lineSpacing");

                if (!(sTemp.equals(""))) {
                    this.line_space = Integer.parseInt(sTemp);
                }
                else {
                    this.line_space = 0;
                }
            }
            catch (Exception e) {
                this.line_space = 0;
            }

            try {
                // Horizontal padding, used only for left- and right-aligned lines.
                sTemp = getParameter("hPadding");

                if (!(sTemp.equals(""))) {
                    this.hmargin = Integer.parseInt(sTemp);
                }
                else {
                    this.hmargin = 0;
                }
            }
            catch (Exception e) {
                this.hmargin = 0;
            }

            try {
                sTemp = getParameter("target");

                if (!(sTemp.equals(""))) {
                    this.frame = sTemp;
                }
                else {
                    this.frame = "_self";
                }
            }
            catch (Exception e) {
                this.frame = "_self";
            }

            try {
                // Vertical padding, used only for top- and bottom-aligned pages.
                sTemp = getParameter("vPadding");

                if (!(sTemp.equals(""))) {
                    this.vmargin = Integer.parseInt(sTemp);
                }
                else {
                    this.vmargin = 0;
                }
            }
            catch (Exception e) {
                this.vmargin = 0;
            }

            try {
                // Any value other than "false" keeps the pause-on-hover behaviour.
                sTemp = getParameter("mousePause");

                if (sTemp.equalsIgnoreCase("true")) {
                    this.mouse_pause = true;
                }
                else if (sTemp.equalsIgnoreCase("false")) {
                    this.mouse_pause = false;
                }
                else {
                    this.mouse_pause = true;
                }
            }
            catch (Exception e) {
                this.mouse_pause = true;
            }

            // The order matters: initDrawMode sets width and height, which calcPos needs to place
            // lines. calcPos fills x_pos, y_pos, line_width and line_height, which
            // createRectangle reads.
            this.initDrawMode();
            this.calcPos();
            this.createRectangle();
            this.createFont();
        }
        catch (Exception e) {
            // Any exception that escapes the individual parameter blocks, such as an index error
            // in calcPos, ends up here, and only a status message reports it.
            showStatus("Error while initializing");
        }
    }

    /**
     * Reads the file relative to the code base one line at a time, trimming each line, into a
     * buffer of 1000 slots, then copies the used part into template. A 1001st line throws, which
     * is caught below, so total_lines and template are then left unset.
     */
    public void loadFile() {
        DataInputStream data = null;

        try {
            String wfile[] = new String[1000];
            URL file = new URL(getCodeBase(), this.source_file);
            data = new DataInputStream(file.openStream());

            String line = data.readLine();

            int i = 0;

            while(line != null) {
                wfile[i++] = line.trim();
                line = data.readLine();
            }

            // total_lines equals template's length, which initArrays relies on when it copies
            // template into line.
            this.total_lines = i;
            this.template = new String[i];

            System.arraycopy(wfile, 0, this.template, 0, i);
        }
        catch (Exception e) {
            this.showStatus("Error opening file");
        }
        finally {
            // Closes the stream whether the read succeeded or failed. data is null when the file
            // could not be opened, and that exception is ignored.
            try {
                data.close();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * The size is captured once at initialisation, so later resizing does not change the buffer or
     * the layout.
     */
    public void initDrawMode() {
        this.width = size().width;
        this.height = size().height;

        // Create the off-screen buffer for double buffering
        this.offScreenImage = createImage(this.width, this.height);
        this.g = getGraphics();
    }

    /**
     * Allocates every per-line array with total_lines entries and every per-page array with
     * total_pages entries. All arrays then start as zeros or nulls until init fills them.
     */
    public void initArrays()
    {
        try {
            this.line = new String[this.total_lines];

            if (this.file_data == true) {
                // In file mode the file lines become the display lines. template is then dropped
                // because nothing else reads it.
                System.arraycopy(this.template, 0, this.line, 0, this.template.length);
                this.template = null;
            }

            this.lines_in_page = new int[this.total_pages];
            this.pause_in_page = new int[this.total_pages];
            this.style = new int[this.total_lines];
            this.color = new Color[this.total_lines];
            this.x_pos = new int[this.total_lines];
            this.x_align = new String[this.total_lines];
            this.y_pos = new int[this.total_lines];
            this.url = new URL[this.total_lines];
            this.rect = new Rectangle[this.total_lines];
            this.line_pause = new int[this.total_lines];
            this.charSleep = new int[this.total_lines];
            this.page_valign = new String[this.total_pages];
            this.message = new String[this.total_lines];
            this.font_size = new int[this.total_lines];
            this.font_name = new String[this.total_lines];
        }
        catch (Exception e) {
            showStatus("Error while initializing");
        }
    }

    /**
     * Computes layout in two passes. The first gives each line its pixel width and x position. The
     * second walks each page's index range and stacks its lines to give each a y baseline for
     * drawString. The lines_in_page counts must not sum to more than total_lines; otherwise k
     * indexes past the arrays and init's catch reports the failure.
     */
    public void calcPos() {
        int total_page_height = 0, sum = 0, yLoc = 0, offset_height = 0;

        this.line_height = new int[this.total_lines];
        this.line_width = new int[this.total_lines];

        for (int i = 0; i < this.total_lines; i++) {
            FontMetrics cfm = Toolkit.getDefaultToolkit().getFontMetrics(new
                Font(this.font_name[i], this.style[i], this.font_size[i]));

            this.line_width[i] = cfm.stringWidth(this.line[i]);

            if (this.x_align[i].equalsIgnoreCase("center")) {
                // Centering example: a width of 300 and a text width of 100 give x = 100.
                // Centering ignores hmargin.
                this.x_pos[i] = (int)((this.width - this.line_width[i]) / 2.0);
            }
            else if (this.x_align[i].equalsIgnoreCase("right")) {
                this.x_pos[i] = this.width - this.line_width[i] - this.hmargin;
            }
            else if (this.x_align[i].equalsIgnoreCase("left")) {
                this.x_pos[i] = this.hmargin;
            }
        }

        // sum becomes the exclusive end of page j, so its lines are sum - lines_in_page[j] through
        // sum - 1.
        for (int j = 0; j < this.total_pages; j++) {
            total_page_height = 0;
            sum += this.lines_in_page[j];

            for (int k = (sum - this.lines_in_page[j]); k < sum; k++) {
                 FontMetrics cfm = Toolkit.getDefaultToolkit().getFontMetrics(new Font(this.font_name[k], this.style[k], this.font_size[k]));

                 // The first line of a page gets ascent + descent without leading, and its leading
                 // is remembered in offset_height. Later lines use getHeight, which includes
                 // leading.
                 if (k == (sum - this.lines_in_page[j])) {
                     offset_height = cfm.getLeading();
                     this.line_height[k] = cfm.getAscent() + cfm.getDescent();
                 }
                 else {
                     this.line_height[k] = cfm.getHeight();
                 }

                 total_page_height += cfm.getHeight() + this.line_space;
            }

            // This removes the first line's leading and adds back 6 plus one line_space. Example:
            // three lines of height 20 with leading 2 and line_space 4 give 72 - (2 - 6 - 4) = 80.
            total_page_height = total_page_height - (offset_height - 6 - this.line_space);

            if (this.page_valign[j].equals("middle")) {
                // Continuing the example with a height of 200: yLoc starts at 60. If the first
                // line's ascent + descent is 18, the baselines are 82, 106 and 130, each being the
                // previous value plus that line's height plus line_space.
                yLoc = (int)((this.height - total_page_height) / 2.0);

                for (int l = sum - this.lines_in_page[j]; l < sum; l++) {
                    yLoc = yLoc + this.line_height[l] + this.line_space;
                    this.y_pos[l] = yLoc;
                }
            }
            else if (this.page_valign[j].equals("top")) {
                // Top alignment starts below vmargin plus the first line's leading.
                yLoc = this.vmargin + offset_height;

                for (int l = sum - this.lines_in_page[j]; l < sum; l++) {
                    yLoc = yLoc + this.line_height[l] + this.line_space;
                    this.y_pos[l] = yLoc;
                }
            }
            else if (this.page_valign[j].equals("bottom")) {
                // Bottom alignment ends the block vmargin pixels above the bottom edge, using the
                // same total_page_height as middle alignment.
                yLoc = this.height - total_page_height - this.vmargin;

                for (int l = sum - this.lines_in_page[j]; l < sum; l++) {
                    yLoc = yLoc + this.line_height[l] + this.line_space;
                    this.y_pos[l] = yLoc;
                }
            }
        }
    }

    /**
     * Each rectangle spans from line_height above the baseline down to the baseline and is as wide
     * as the text. update uses it to decide whether the pointer is over the line.
     */
    public void createRectangle() {
        for (int i = 0; i < this.total_lines; i++) {
            this.rect[i] = new Rectangle(this.x_pos[i], (this.y_pos[i] - this.line_height[i]), this.line_width[i], this.line_height[i]);
        }
    }

    /**
     * Fonts are built once here so update can set them on every repaint without allocating.
     */
    public void createFont() {
        this.font = new Font[this.total_lines];

        for (int i = 0; i < this.total_lines; i++) {
            this.font[i] = new Font(this.font_name[i], this.style[i], this.font_size[i]);
        }
    }

    /**
     * Starts the animation thread only when the page counts are consistent. In parameter mode the
     * lines_in_page values must sum exactly to total_lines, or no thread starts and nothing is
     * drawn. In file mode the counts are not checked. The null check keeps a repeated start from
     * creating a second thread.
     */
    public void start() {
        int sum = 0;
        boolean everything_ok = true;

        // Make sure number of lines in each page adds up to total lines
        if (this.file_data == false) {
            for (int j = 0; j < this.total_pages; j++) {
                sum += this.lines_in_page[j];
            }
        }

        if ((sum != this.total_lines) && (this.file_data == false)) {
            everything_ok = false;
        }

        if (this.runner == null && everything_ok) {
            this.runner = new Thread(this);
            this.runner.start();
        }
    }

    /**
     * Clears runner after stopping it so that a later start creates a fresh thread. That thread
     * begins again at the first page because run resets stringAdded and cycle.
     */
    public void stop() {
        if (this.runner != null && this.runner.isAlive()) {
            this.runner.stop();
            this.runner = null;
        }
    }

    /**
     * Works out first whether the class was loaded through a file URL. Animation continues only in
     * that case; otherwise the runner is stopped before the loop. The loop then types every page
     * in order and repeats from the first page for as long as the thread lives.
     */
    public void run() {
        try {
            URL codebase = new URL(getCodeBase(), "AppletWriterV2Demo.class");
            if (codebase.getProtocol().equalsIgnoreCase("File")) {
                this.isLocal = true;
            }
            else {
                this.isLocal = false;
            }
        }
        catch (Exception e) {
            showStatus("Error while initializing...");
            this.runner.stop();
            this.runner = null;
        }

        if (this.isLocal == false) {
            this.runner.stop();
            this.runner = null;
        }

        while (this.runner.isAlive()) {
            this.stringAdded = 0;
            this.cycle = 0;

            while (this.cycle < this.total_pages) {
                // Advances stringAdded to the end of page cycle and sets counter to its first
                // line. With pages of 2 and 3 lines, page 0 covers [0,2) and page 1 covers [2,5).
                this.stringAdded = this.stringAdded + this.lines_in_page[this.cycle];
                this.counter = this.stringAdded - this.lines_in_page[this.cycle];

                while (this.counter < this.stringAdded) {
                    this.offset = 1;

                    // offset runs from 1 to the line length, and each pass draws one more
                    // character. An empty line never enters the loop, so it gets no draw and no
                    // pauses. If it is a page's last line, that page's hold is skipped.
                    while (this.offset <= this.line[this.counter].length()) {
                        this.update(this.g);

                        try {
                            // The per-character delay comes before the next character is revealed.
                            Thread.sleep(this.charSleep[this.counter]);
                        }
                        catch (Exception e) {
                        }

                        // Stall a bit after each line is drawn
                        if (this.offset == this.line[this.counter].length()) {
                            // Extra pause once a line is complete, on top of that line's last
                            // character delay.
                            try {
                                Thread.sleep(this.line_pause[this.counter]);
                            }
                            catch (Exception e) {
                            }
                        }

                        // If this is the last line of the page, keep on displaying
                        // until the page timer has expired
                        if ((this.counter == (this.stringAdded - 1)) && (this.offset == this.line[this.counter].length())) {
                            // Holds the finished page on screen for pause_in_page[cycle]
                            // milliseconds. It keeps repainting every charSleep interval so that
                            // mouse highlighting stays current while nothing new is typed.
                            long start_time = System.currentTimeMillis();

                            while ((start_time + this.pause_in_page[this.cycle]) > System.currentTimeMillis()) {
                                while (this.mouse_entered == true) {
                                    try {
                                        Thread.sleep(10);
                                    }
                                    catch (Exception e2) {
                                    }
                                }

                                this.update(this.g);

                                try {
                                    Thread.sleep(this.charSleep[this.counter]);
                                }
                                catch (Exception e) {
                                }
                            }
                        }
                        // Once offset passes the length the line is done. counter then moves to
                        // the next line, and reaching stringAdded ends the page.
                        this.offset++;
                    } // End while offset--loop
                    this.counter++;
                } // End while counter-loop
                this.cycle++;
            } // End while cycle-loop
        } // End while (this.runner.isAlive())
    } // End run();

    /**
     * Called directly by run and by the mouse handlers. It always repaints the full frame
     * off-screen, including background, finished lines of the current page and the partial current
     * line, and then copies it to g, so the screen never shows a half-drawn frame. It also updates
     * urlLoc and the status bar from the pointer position.
     */
    public void update(Graphics g) {
        try {
            boolean mouse_on_line = false;
            Graphics offGraphics = this.offScreenImage.getGraphics();
            offGraphics.clipRect(0, 0, this.width, this.height);
            offGraphics.setColor(this.bgcolor);
            offGraphics.fillRect(0, 0, this.width, this.height);

            if ((this.stringAdded - this.counter) < this.lines_in_page[this.cycle]) {
                for (int i = (this.stringAdded - this.lines_in_page[this.cycle]); i < this.counter; i++) {
                    offGraphics.setFont(this.font[i]);

                    // A line under the pointer shows its message whether or not it has a URL. Only
                    // a linked line is recoloured and recorded in urlLoc for mouseUp; any other
                    // line under the pointer clears urlLoc, so a click on it opens nothing.
                    if (this.rect[i].inside(this.mouseLoc.x, this.mouseLoc.y)) {
                        if (this.url[i] != null) {
                            offGraphics.setColor(this.mouseOver);
                            this.urlLoc = i;
                        }
                        else {
                           offGraphics.setColor(this.color[i]);
                           this.urlLoc = -1;
                        }

                        this.showStatus(this.message[i]);
                        mouse_on_line = true;
                    }
                    else {
                        offGraphics.setColor(this.color[i]);

                        // mouse_on_line stops a later line that is not under the pointer from
                        // clearing a hit found on an earlier line.
                        if (!mouse_on_line) {
                            this.urlLoc = -1;
                        }
                    }

                    offGraphics.drawString(this.line[i], this.x_pos[i], this.y_pos[i]);
                }
            }

            // Only the first offset characters are shown. During a page hold offset equals the
            // length, so the whole line is drawn.
            String shortline = this.line[this.counter].substring(0, this.offset);
            offGraphics.setFont(this.font[this.counter]);

            if (this.rect[this.counter].inside(this.mouseLoc.x, this.mouseLoc.y)) {
                if (this.url[this.counter] != null) {
                    offGraphics.setColor(this.mouseOver);
                    this.urlLoc = this.counter;
                }
                else {
                    offGraphics.setColor(this.color[this.counter]);
                    this.urlLoc = -1;
                }

                this.showStatus(this.message[this.counter]);
            }
            else {
                offGraphics.setColor(this.color[this.counter]);

                // The status bar is cleared only when no finished line of the page was under the
                // pointer either.
                if (!mouse_on_line) {
                    this.showStatus("");
                    this.urlLoc = -1;
                }
            }

            offGraphics.drawString(shortline, this.x_pos[this.counter], this.y_pos[this.counter]);

            g.drawImage(this.offScreenImage, 0, 0, null);
            offGraphics.dispose();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When mousePause is on, suspends the animation thread so typing freezes while the pointer is
     * over the applet. An exception, such as runner being null, is ignored.
     */
    public boolean mouseEnter(Event e, int x, int y) {
        try {
            if (this.mouse_pause == true) {
                this.runner.suspend();
            }
        }
        catch (Exception e2) {
        }

        // When not loaded from a file URL, shows a fixed status notice and repaints.
        if (this.isLocal == false) {
            this.showStatus("Unregistered version. Please register at www.registration.example");
            this.update(this.g);
        }

        return(true);
    }

    /**
     * Resumes the thread and resets pointer state. urlLoc = -1 makes a later mouseUp open nothing,
     * and the repaint removes any highlight.
     */
    public boolean mouseExit(Event e, int x, int y) {
        try {
            if (this.mouse_pause == true) {
                this.runner.resume();
            }
        }
        catch (Exception e2) {
        }

        this.showStatus("");
        this.mouseLoc = new Point(-1, -1);
        this.urlLoc = -1;
        this.update(this.g);

        if (this.isLocal == false) {
            this.showStatus("Unregistered version. Please register at www.registration.example");
            this.update(this.g);
        }

        return(true);
    }

    /**
     * Repaints at once on every move, so highlighting and urlLoc keep up even while the thread is
     * suspended.
     */
    public boolean mouseMove(Event e, int x, int y) {
        this.mouseLoc = new Point(x, y);
        this.update(this.g);
        return(true);
    }

    /**
     * Opens the URL of the line that the last repaint found under the pointer, in the window named
     * by frame. urlLoc is set only by update, so a click before any repaint over a link does
     * nothing.
     */
    public boolean mouseUp(Event e, int x, int y) {
        if ((this.urlLoc > -1) && (this.url[this.urlLoc] != null)) {
            try {
                getAppletContext().showDocument(this.url[this.urlLoc], this.frame);
            }
            catch (Exception e2) {
                this.showStatus(e2.toString());
            }
        }
        return(true);
    }
}
