/*
 * Drives AppletWriterV2Demo the way an applet host does: the applet sits in a visible Frame, gets
 * its parameters, code base and context from the Host below, and goes through init, start, the
 * mouse handlers and stop. What was typed is read from the pixels that update draws into an image.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests fill params through param, then startApplet wires a Frame, the Host stub and an applet
 * whose getGraphics draws into the screen image, and runs init and start. Checks take fresh frames
 * through shot, which calls update into a new image, and find each line by its unique colour with
 * ink. shotWith and waitFor poll for up to ten seconds until the wanted colours appear. Mouse
 * handlers are called directly with null events, Host records status texts and opened documents
 * for the assertions, and stopApplet stops the applet and disposes of the frame after each test.
 */
public class AppletWriterV2DemoTest {
    /**
     * The applet's bounds and the size of every image; the alignment checks measure padding
     * against these.
     */
    private static final int WIDTH = 300, HEIGHT = 200;

    /**
     * Pure colours that match the RGB triples given as parameters, such as "255,128,0" for ORANGE,
     * so each typed line can be found by exact pixel colour.
     */
    private static final Color BLUE = new Color(0, 0, 255), GREEN = new Color(0, 255, 0),
            ORANGE = new Color(255, 128, 0), PINK = new Color(255, 0, 255), RED = new Color(255, 0, 0);

    /**
     * The exact status text the web-server test expects once the pointer enters.
     */
    private static final String UNREGISTERED = "Unregistered version. Please register at www.registration.example";

    /**
     * Its file URI is the default code base, so file mode resolves text.txt and missing.txt inside
     * this folder.
     */
    @TempDir
    Path folder;

    /**
     * Read by Host.getParameter; a name never put yields null, so a test passes only the
     * parameters it means to set.
     */
    private final Map<String, String> params = new HashMap<>();

    private final Host host = new Host();

    private AppletWriterV2Demo applet;

    private Frame frame;

    /**
     * The applet's getGraphics draws here, keeping its own drawing off the display; measurements
     * come from shot instead.
     */
    private final BufferedImage screen = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);

    /**
     * The host's part: parameters from a map, a code base, and a record of the status texts and
     * documents the applet asks for. The records are lock-free, since the applet's thread may be
     * suspended at any point.
     */
    private class Host implements AppletStub, AppletContext {
        /**
         * Set by startApplet before init and returned as both code base and document base; its
         * scheme (file or http) is what the web-server test varies.
         */
        URL codeBase;
        final ConcurrentLinkedQueue<String> statuses = new ConcurrentLinkedQueue<>();
        /**
         * Entries read "url in target", and the one-argument showDocument records the target as
         * _self, so tests can compare the whole queue as text.
         */
        final ConcurrentLinkedQueue<String> documents = new ConcurrentLinkedQueue<>();

        public boolean isActive() { return true; }
        public URL getDocumentBase() { return this.codeBase; }
        public URL getCodeBase() { return this.codeBase; }
        public String getParameter(String name) { return params.get(name); }
        public AppletContext getAppletContext() { return this; }
        public void appletResize(int width, int height) { }
        public AudioClip getAudioClip(URL url) { return null; }
        public Image getImage(URL url) { return null; }
        public Applet getApplet(String name) { return null; }
        public Enumeration<Applet> getApplets() { return null; }
        public void showDocument(URL url) { this.documents.add(url + " in _self"); }
        public void showDocument(URL url, String target) { this.documents.add(url + " in " + target); }
        public void showStatus(String status) { this.statuses.add(status); }
        public void setStream(String key, InputStream stream) { }
        public InputStream getStream(String key) { return null; }
        public Iterator<String> getStreamKeys() { return null; }
    }

    /**
     * Sets the parameters given as name, value pairs, with a short character delay unless given.
     */
    private void param(String... pairs) {
        // Put before the loop so a pair naming defCharSleep overrides this fast default.
        this.params.put("defCharSleep", "2");

        // Reads names at even and values at odd indexes; an odd count of arguments throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < pairs.length; i += 2) {
            this.params.put(pairs[i], pairs[i + 1]);
        }
    }

    private void startApplet(String codeBase) throws Exception {
        this.host.codeBase = new URL(codeBase);
        // The host's screen is an image. Drawn on a window, the applet's thread would take the
        // toolkit's display lock, and a Thread.stop or suspend landing there would leave that
        // lock broken or held, which hung a CI run.
        this.applet = new AppletWriterV2Demo() {
            public Graphics getGraphics() {
                return screen.getGraphics();
            }
        };
        // A null layout keeps the bounds set below; a layout manager would resize the applet and
        // move every measured position.
        this.frame = new Frame();
        this.frame.setLayout(null);
        this.frame.add(this.applet);
        this.applet.setBounds(0, 0, WIDTH, HEIGHT);
        this.frame.setSize(WIDTH + 50, HEIGHT + 50);
        this.frame.setVisible(true);
        // The stub must be in place before init, since getParameter, getCodeBase and
        // getAppletContext all go through it.
        this.applet.setStub(this.host);
        this.applet.init();
        this.applet.start();
    }

    private void startApplet() throws Exception {
        startApplet(this.folder.toUri().toString());
    }

    /**
     * The applet is still null when a test failed before startApplet, so there is nothing to stop.
     */
    @AfterEach
    void stopApplet() {
        if (this.applet != null) {
            this.applet.stop();
            this.frame.dispose();
        }
    }

    /**
     * Each call redraws the whole applet through update into a new image, so a frame is never
     * shared with the applet's own drawing target.
     */
    private BufferedImage shot() {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        this.applet.update(g);
        g.dispose();
        return image;
    }

    private static boolean hasColour(BufferedImage image, int x, int y, Color color) {
        // Masks off the alpha byte: both getRGB calls carry alpha 0xff, so only red, green and
        // blue are compared; ORANGE gives 0xffff8000 & 0xffffff = 0xff8000.
        return (image.getRGB(x, y) & 0xffffff) == (color.getRGB() & 0xffffff);
    }

    /**
     * The smallest rectangle holding every pixel of the colour, or null where there is none.
     */
    private static Rectangle ink(BufferedImage image, Color color) {
        Rectangle r = null;

        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (hasColour(image, x, y, color)) {
                    if (r == null) {
                        r = new Rectangle(x, y, 1, 1);
                    }
                    else {
                        // Rectangle.add grows the box to the union; pixels at (3,4) then (10,2)
                        // give x 3, y 2, width 8, height 3.
                        r.add(new Rectangle(x, y, 1, 1));
                    }
                }
            }
        }
        return r;
    }

    private static boolean shows(BufferedImage image, Color color) {
        return ink(image, color) != null;
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // A ten-second deadline, checked every 5 ms; passing it fails the test with the given
        // description instead of hanging.
        long end = System.currentTimeMillis() + 10000;

        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting: " + what);
            Thread.sleep(5);
        }
    }

    /**
     * Waits for a screen that shows every colour given, so that no half-drawn frame is measured.
     */
    private BufferedImage shotWith(Color... colors) throws InterruptedException {
        // A one-slot array lets the lambda hand out the last frame it took, so the image returned
        // is the very one that passed the check.
        BufferedImage[] image = new BufferedImage[1];

        waitFor("a frame with every colour", () -> {
            image[0] = shot();
            for (Color c : colors) {
                if (!shows(image[0], c)) {
                    return false;
                }
            }
            return true;
        });
        return image[0];
    }

    @Test
    void parameterModeTypesPageAfterPage() throws Exception {
        // Four lines split two per page; page 1 stays 300 ms, and page 2's 60000 ms pause keeps it
        // up for the rest of the test.
        param("numberOfLines", "4", "numberOfPages", "2", "page1TotalLines", "2", "page2TotalLines", "2",
                "page1Pause", "300", "page2Pause", "60000",
                "line1", "First page", "color1", "255,0,0", "line2", "still first", "color2", "0,255,0",
                "line3", "Second page", "color3", "0,0,255", "line4", "still second", "color4", "255,0,255");
        startApplet();

        shotWith(RED, GREEN);
        waitFor("page 2 alone", () -> {
            BufferedImage image = shot();
            // Page 1's colours must be gone, so the page change has to clear the screen and not
            // just draw over it.
            return shows(image, BLUE) && shows(image, PINK) && !shows(image, RED) && !shows(image, GREEN);
        });
    }

    @Test
    void pageCountsThatDoNotAddUpTypeNothing() throws Exception {
        // Three lines but page totals that sum to two.
        param("numberOfLines", "3", "numberOfPages", "2", "page1TotalLines", "1", "page2TotalLines", "1",
                "line1", "One", "color1", "255,0,0", "line2", "Two", "line3", "Three");
        startApplet();

        // With a 2 ms character delay, 300 ms is ample time for a three-letter line to show if it
        // were typed.
        Thread.sleep(300);
        assertFalse(shows(shot(), RED));
    }

    @Test
    void fileModeTypesTheTrimmedLinesOfTheFile() throws Exception {
        // Twelve leading and three trailing spaces; left alignment makes any kept leading spaces
        // visible as a shift to the right.
        Files.writeString(this.folder.resolve("text.txt"), "            Indented line   \nSecond line\n");
        // No numberOfLines and no line parameters: the text comes from the file, with colours
        // still given per line number.
        param("sourcefile", "text.txt", "numberOfPages", "1", "page1TotalLines", "2", "page1Pause", "60000",
                "defLineHorizAlign", "left", "color1", "255,0,0", "color2", "0,255,0");
        startApplet();

        BufferedImage image = shotWith(RED, GREEN);
        assertTrue(ink(image, RED).x < 5, "leading spaces are trimmed");
    }

    @Test
    void fileModeWithAMissingFileReportsIt() throws Exception {
        param("sourcefile", "missing.txt", "numberOfPages", "1", "page1TotalLines", "1");
        startApplet();

        // Checked without waiting, so the status must already be recorded when start returns.
        assertTrue(this.host.statuses.contains("Error opening file"));
    }

    @Test
    void linkedLinesHighlightShowTheirMessageAndOpenOnClick() throws Exception {
        param("numberOfLines", "3", "numberOfPages", "1", "page1TotalLines", "3", "page1Pause", "60000",
                "mousePause", "false", "target", "_blank", "urlMouseOverColor", "255,0,255",
                "line1", "No link", "color1", "0,0,255",
                "line2", "Messaged link", "url2", "http://www.example.com/one", "message2", "Go to one",
                "color2", "255,0,0",
                "line3", "Plain link", "url3", "http://www.example.com/two", "color3", "0,255,0", "charSleep3", "200");
        startApplet();

        BufferedImage image = shotWith(RED, GREEN, BLUE);
        Rectangle one = ink(image, RED), two = ink(image, GREEN), none = ink(image, BLUE);

        // Points are taken 2 px inside each line's ink box, so they fall on the line's text area
        // and not its edge.
        this.applet.mouseEnter(null, one.x + 2, one.y + 2);
        this.applet.mouseMove(null, one.x + 2, one.y + 2);
        assertTrue(this.host.statuses.contains("Go to one"));
        image = shot();
        // The hovered line is drawn in urlMouseOverColor pink instead of its own red.
        assertTrue(shows(image, PINK) && !shows(image, RED), "the link under the pointer is recoloured");
        this.applet.mouseUp(null, one.x + 2, one.y + 2);
        assertEquals("[http://www.example.com/one in _blank]", this.host.documents.toString());

        this.applet.mouseMove(null, two.x + 2, two.y + 2);
        assertTrue(this.host.statuses.contains("http://www.example.com/two"));
        this.applet.mouseUp(null, two.x + 2, two.y + 2);
        assertEquals(2, this.host.documents.size());

        this.applet.mouseMove(null, none.x + 2, none.y + 2);
        this.applet.mouseUp(null, none.x + 2, none.y + 2);
        assertEquals(2, this.host.documents.size(), "a line without a URL opens nothing");

        this.applet.mouseMove(null, one.x + 2, one.y + 2);
        // Leaving at (-1,-1), outside the applet, must clear the hovered link even though the next
        // click falls on it.
        this.applet.mouseExit(null, -1, -1);
        this.applet.mouseUp(null, one.x + 2, one.y + 2);
        assertEquals(2, this.host.documents.size(), "after the pointer leaves a click opens nothing");
    }

    @Test
    void aLinkOfThePreviousPageDoesNotOpenFromTheNextPage() throws Exception {
        // Each page holds one line with the same text, so page 2's plain line lands where page 1's
        // link was.
        param("numberOfLines", "2", "numberOfPages", "2", "page1TotalLines", "1", "page2TotalLines", "1",
                "page1Pause", "1000", "page2Pause", "60000", "mousePause", "false",
                "line1", "Same place", "url1", "http://www.example.com/one", "color1", "255,0,0",
                "line2", "Same place", "color2", "0,255,0");
        startApplet();

        Rectangle one = ink(shotWith(RED), RED);
        // The centre of the red ink box is a point both lines cover.
        this.applet.mouseMove(null, one.x + one.width / 2, one.y + one.height / 2);
        assertTrue(this.host.statuses.contains("http://www.example.com/one"));
        // Waits until page 2 is shown, then clicks where the link was while the pointer has not
        // moved.
        shotWith(GREEN);
        this.applet.mouseUp(null, one.x + one.width / 2, one.y + one.height / 2);
        assertTrue(this.host.documents.isEmpty(), "the plain line in its place opens nothing");
    }

    /**
     * The pointer enters during the long pause after line 1, when the applet's thread is asleep
     * and so holds no lock that a suspend would keep, and line 2 is due when that pause ends.
     */
    private void enterDuringPause(String mousePause) throws Exception {
        param("numberOfLines", "2", "numberOfPages", "1", "page1TotalLines", "2", "page1Pause", "60000",
                "mousePause", mousePause, "line1", "MMMM", "color1", "255,0,0", "pause1", "2000",
                "line2", "MMMM", "color2", "0,255,0");
        startApplet();

        shotWith(RED);
        // Lands the mouseEnter about 500 ms into the 2000 ms pause, inside the pause and not
        // during typing.
        Thread.sleep(500);
        this.applet.mouseEnter(null, 1, 1);
    }

    @Test
    void mousePauseFreezesTypingUnderThePointer() throws Exception {
        enterDuringPause("true");

        Thread.sleep(2000);
        assertFalse(shows(shot(), GREEN), "typing is frozen while the pointer is inside");
        this.applet.mouseExit(null, -1, -1);
        shotWith(GREEN);
    }

    @Test
    void withoutMousePauseTypingGoesOnUnderThePointer() throws Exception {
        enterDuringPause("false");

        shotWith(GREEN);
    }

    @Test
    void fromAWebServerNothingIsTypedAndTheNoticeShows() throws Exception {
        param("numberOfLines", "1", "numberOfPages", "1", "page1TotalLines", "1",
                "line1", "Hello", "color1", "255,0,0");
        // An http code base in place of the temp folder's file URI.
        startApplet("http://localhost/");

        Thread.sleep(300);
        assertFalse(shows(shot(), RED));
        this.applet.mouseEnter(null, 1, 1);
        assertTrue(this.host.statuses.contains(UNREGISTERED));
    }

    @Test
    void colourParametersAndTheirFallback() throws Exception {
        param("numberOfLines", "2", "numberOfPages", "1", "page1TotalLines", "2", "page1Pause", "60000",
                "defFgColor", "0,255,0", "bgColor", "0,0,255",
                "line1", "Orange", "color1", "255,128,0", "line2", "Malformed", "color2", "255,128");
        startApplet();

        BufferedImage image = shotWith(ORANGE, GREEN);
        assertEquals(BLUE.getRGB(), image.getRGB(0, 0));
    }

    /**
     * The pixels of the line's colour, cut to their bounds, against the same text drawn by the
     * test in the font that the style name stands for.
     */
    private static String glyphs(BufferedImage image, Color color) {
        // Each row of the box becomes one text line, # for a pixel of the colour and . for any
        // other; a colour that is absent leaves r null and throws NullPointerException.
        Rectangle r = ink(image, color);
        StringBuilder s = new StringBuilder();

        for (int y = r.y; y < r.y + r.height; y++) {
            for (int x = r.x; x < r.x + r.width; x++) {
                s.append(hasColour(image, x, y, color) ? '#' : '.');
            }
            s.append('\n');
        }
        return s.toString();
    }

    /**
     * Uses the same font name and the size 20 given as defFontSize; since both sides are cropped
     * to their ink, the drawing position at (10,50) does not affect the comparison.
     */
    private static String glyphs(String text, int style) {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setFont(new Font("TimesRoman", style, 20));
        g.setColor(RED);
        g.drawString(text, 10, 50);
        g.dispose();
        return glyphs(image, RED);
    }

    @Test
    void styleNames() throws Exception {
        // Every styled line has the same text, so the glyph patterns differ only by font style.
        String text = "Styled Wf";
        param("numberOfLines", "5", "numberOfPages", "1", "page1TotalLines", "5", "page1Pause", "60000",
                "defFontSize", "20", "defFontStyle", "Font.ITALIC",
                "line1", text, "color1", "255,0,0", "style1", "Font.BOLD",
                "line2", text, "color2", "0,255,0", "style2", "Font.BOLD+Font.ITALIC",
                "line3", text, "color3", "0,0,255", "style3", "Font.HEAVY",
                "line4", text, "color4", "255,0,255", "line5", "End", "color5", "255,128,0");
        startApplet();

        BufferedImage image = shotWith(RED, GREEN, BLUE, PINK, ORANGE);
        assertEquals(glyphs(text, Font.BOLD), glyphs(image, RED));
        assertEquals(glyphs(text, Font.BOLD | Font.ITALIC), glyphs(image, GREEN));
        // Font.HEAVY is expected to give plain text rather than the default italic.
        assertEquals(glyphs(text, Font.PLAIN), glyphs(image, BLUE), "an unknown name is plain");
        assertEquals(glyphs(text, Font.ITALIC), glyphs(image, PINK), "a missing one is defFontStyle");
    }

    @Test
    void alignmentKeepsThePadding() throws Exception {
        param("numberOfLines", "4", "numberOfPages", "2", "page1TotalLines", "3", "page2TotalLines", "1",
                "page1Pause", "1000", "page2Pause", "60000", "hPadding", "40", "vPadding", "60",
                "page1Valign", "top", "page2Valign", "bottom",
                "line1", "Right", "hAlign1", "right", "color1", "255,0,0",
                "line2", "Center", "hAlign2", "center", "color2", "0,255,0",
                "line3", "Left", "hAlign3", "left", "color3", "0,0,255",
                "line4", "Bottom", "color4", "255,0,255");
        startApplet();

        BufferedImage image = shotWith(RED, GREEN, BLUE);
        Rectangle right = ink(image, RED), center = ink(image, GREEN), left = ink(image, BLUE);
        // The right edge must be within the padding and at most 5 px short of it: 255 < right edge
        // <= 260.
        assertTrue(right.x + right.width <= WIDTH - 40 && right.x + right.width > WIDTH - 45, "right: " + right);
        // The middle of the ink may be at most 3 px from the applet's centre at x 150.
        assertTrue(Math.abs(center.x + center.width / 2 - WIDTH / 2) <= 3, "center: " + center);
        assertTrue(left.x >= 40 && left.x < 45, "left: " + left);
        // Top alignment starts the first line's ink between 60 and 79, allowing for space above
        // the glyphs.
        assertTrue(right.y >= 60 && right.y < 80, "top: " + right);

        Rectangle bottom = ink(shotWith(PINK), PINK);
        // The bottom edge of page 2's line must lie between 121 and 140, just above the 60 px
        // padding.
        assertTrue(bottom.y + bottom.height <= HEIGHT - 60 && bottom.y + bottom.height > HEIGHT - 80,
                "bottom: " + bottom);
    }
}
