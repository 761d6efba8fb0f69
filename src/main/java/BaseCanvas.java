/*
 * Provides the shared base for a full-screen game canvas. Subclasses supply paint and the run
 * loop, and this class wraps and draws text, tracks keys, picks random numbers and saves progress.
 * Text drawing needs applyFont to have set currentFont and lineHeight on the graphics field, and
 * it fills the shared lineStarts, lineEnds and lineCount as it goes. Key events write bit flags
 * into keyState, which a subclass must allocate with at least 11 slots before any key arrives.
 * Progress is a flat int array kept as one record in the "save" record store, and it is read and
 * written in the same order.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class BaseCanvas extends FullCanvas implements Runnable {
    public int stateCode;
    public final Font largeFont = Font.getFont(64, 1, Font.SIZE_LARGE);
    public final Font smallFont = Font.getFont(64, 1, Font.SIZE_SMALL);
    public Graphics graphics = null;
    public Font currentFont = null;
    public int lineHeight = 0;
    /**
     * Each line's start index and inclusive end index into the string last passed to
     * drawWrappedText; the arrays hold 100 lines.
     */
    public int[] lineStarts = new int[100];
    public int[] lineEnds = new int[100];
    public int lineCount;
    /**
     * Each pair reads as a start and a length, and each start equals the previous start plus its
     * length: 0+74=74, 74+107=181, 181+104=285 and 285+98=383, so the five ranges run back to
     * back.
     */
    public static int[][] sectionBounds = {
        {0, 74}, {74, 107}, {181, 104}, {285, 98}, {383, 98}
    };
    public static int frameHeight = 20;
    public static int frameCharWidth = 10;
    public static int verticalMargin = 25;
    public static int menuTop = 40;
    public static int markerInset = 25;
    public static int markerSize = 12;
    public static int[] optionCursors = new int[78];
    public static int[] returnStates = new int[78];
    public static int frameCount = 0;
    public static int tick = 0;
    /**
     * 78 entries, one per slot of optionCursors and returnStates.
     */
    public static final int[] optionCounts = {
        0,5,0,0,0,0,0,0,0,4,0,3,0,5,0,0,1,1,4,2,0,4,2,2,
        0,6,2,2,0,1,0,0,0,0,0,0,0,0,0,3,0,0,0,0,0,2,0,0,
        3,3,0,0,0,0,0,0,0,0,2,2,0,0,0,2,0,5,0,5,0,0,0,0,0,0,0,0,0,0
    };
    public int selectedIndex = 0;
    // A second option cursor, and the side (0 or 1) from which a strike enters the map.
    public static int subSelection = 0;
    public static int approachSide = 0;
    public int splashStep = 0;
    public String[] labels;
    public int shadowColor = 0;
    public byte[] keyState;
    public byte pressThreshold = 3;
    public byte repeatThreshold = 1;
    public Random random;
    public int frameMillis = 45;
    public Image blankImage;
    public RecordStore saveStore = null;

    public BaseCanvas() {
        this.blankImage = Image.createImage(1, 1);
    }

    public abstract void paint(Graphics g);

    /**
     * Needs graphics and currentFont set via applyFont. Returns the drawn height, negated when
     * lines were cut, or 0 if dropIfOverflow and the text overflows. A negative startLine counts from
     * the end, so -1 means the last line.
     */
    public final int drawWrappedText(String str, int x, int y, int wrapWidth,
                                     int maxHeight, int startLine,
                                     boolean dropIfOverflow, int anchor) {
        this.lineCount = 0;
        int scanIdx = 0;
        this.lineStarts[0] = 0;
        this.lineEnds[0] = -2;
        int strLen = str.length();
        int lineWidth = 0;

        // Scanning stops once the lines past startLine fill maxHeight, unless startLine is
        // negative: then every line must be counted first so the start can be taken from the end.
        while (scanIdx < strLen && ((this.lineCount - startLine) * this.lineHeight <= maxHeight || startLine < 0)) {
            char ch = str.charAt(scanIdx);
            int charW = this.currentFont.charWidth(ch);

            // A space or newline becomes the latest break candidate, and the line would end on the
            // character just before it.
            if (ch == ' ' || ch == '\n') {
                this.lineEnds[this.lineCount] = scanIdx - 1;
            }
            if (ch == '\n') {
                // A newline gets a width larger than wrapWidth, which forces the break branch at
                // this character and ends the line at the newline.
                charW = wrapWidth + 1;
            }

            if (lineWidth + charW > wrapWidth) {
                // An end of -2 means no break candidate was found on this line.
                if (this.lineEnds[this.lineCount] == -2) {
                    // No break point on this line: cut at the current character.
                    this.lineEnds[this.lineCount] = scanIdx - 1;
                    // The overflowing character is not consumed: it begins the new line, and
                    // nothing is skipped.
                    this.lineStarts[++this.lineCount] = scanIdx;
                    this.lineEnds[this.lineCount] = -2;
                } else {
                    this.lineStarts[++this.lineCount] = this.lineEnds[this.lineCount - 1] + 2;
                    this.lineEnds[this.lineCount] = -2;
                    scanIdx = this.lineStarts[this.lineCount];
                }
                lineWidth = 0;
            } else {
                lineWidth += charW;
                scanIdx++;
            }
        }

        // Closes the last, partly filled line; if the text ended exactly at a break, no empty line
        // is added.
        if (scanIdx > this.lineStarts[this.lineCount]) {
            this.lineEnds[this.lineCount++] = scanIdx - 1;
        }

        if (startLine < 0) {
            // With 5 lines, startLine -1 becomes 4, so only the last line is drawn.
            startLine += this.lineCount;
        }

        int status = 0;
        if ((this.lineCount - startLine) * this.lineHeight > maxHeight) {
            if (dropIfOverflow) {
                return 0;
            }
            // Keeps only the lines that fit. With lineHeight 12, maxHeight 30, startLine 0 and 5
            // lines, 60 > 30, so lineCount becomes 0 + 30/12 = 2 and the method returns -24.
            this.lineCount = startLine + maxHeight / this.lineHeight;
            status = -1;
        }

        for (int i = startLine; i < this.lineCount; ++i) {
            int oldColor = this.graphics.getColor();
            // Unless shadowColor is 0xff40ff, draws a shadow one pixel down and right before
            // the text in the current colour.
            if (this.shadowColor != 0xff40ff) {
                this.graphics.setColor(this.shadowColor);
                this.graphics.drawString(str.substring(this.lineStarts[i], this.lineEnds[i] + 1), x + 1, y + 1 + this.lineHeight * (i - startLine), anchor);
            }
            // Restores the caller's colour, which the shadow pass replaced.
            this.graphics.setColor(oldColor);
            // Each line is offset by (i - startLine) line heights, so the first drawn line sits at
            // y.
            this.graphics.drawString(str.substring(this.lineStarts[i], this.lineEnds[i] + 1), x, y + this.lineHeight * (i - startLine), anchor);
        }

        int totalHeight = (this.lineCount - startLine) * this.lineHeight;
        if (status == -1) {
            totalHeight = -totalHeight;
        }
        return totalHeight;
    }

    /**
     * With skipIfSame, fonts are compared by reference. lineHeight follows the font so
     * drawWrappedText spaces lines by its height, and graphics must already be set.
     */
    public final void applyFont(Font font, boolean skipIfSame) {
        if (skipIfSame && this.currentFont == font) {
            return;
        }
        this.graphics.setFont(font);
        this.currentFont = font;
        this.lineHeight = font.getHeight();
    }

    /**
     * Returns a value from 0 to max-1, taken as the absolute value of a random int modulo max; a
     * max of 0 throws ArithmeticException.
     */
    public final int randomInt(int max) {
        int val = this.random.nextInt();
        return Math.abs(val) % max;
    }

    /**
     * Fills values in order from record 1 of the "save" store, one big-endian int each. If the
     * store does not exist, values stay as they were. A record holding fewer than values.length
     * ints ends in a printed EOFException, and the entries not yet read keep their old values.
     */
    public final void loadProgress(int[] values) {
        try {
            this.saveStore = RecordStore.openRecordStore("save", false);
            try {
                byte[] data = this.saveStore.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < values.length; ++i) {
                    values[i] = dis.readInt();
                }
            } catch (IOException ioEx) {
                System.out.println(ioEx);
            } finally {
                // Closes the store on every path once it has opened, including after a read error.
                this.saveStore.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException nfEx) {
            // ignore
        } catch (RecordStoreException storeEx) {
            // ignore
        }
    }

    /**
     * Writes values as consecutive ints in the layout loadProgress reads, so both calls must use
     * the same array length and order.
     */
    public final void saveProgress(int[] values) {
        try {
            this.saveStore = RecordStore.openRecordStore("save", true);
            int numRecords = this.saveStore.getNumRecords();
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                for (int i = 0; i < values.length; ++i) {
                    dos.writeInt(values[i]);
                }
                byte[] data = baos.toByteArray();
                // An empty store gets its first record added, which the store numbers 1; later
                // saves overwrite record 1 in place.
                if (numRecords == 0) {
                    this.saveStore.addRecord(data, 0, data.length);
                } else {
                    this.saveStore.setRecord(1, data, 0, data.length);
                }
            } catch (IOException ioEx) {
                System.out.println("IOException: " + ioEx);
            } finally {
                this.saveStore.closeRecordStore();
            }
        } catch (RecordStoreFullException fullEx) {
            System.out.println(fullEx);
        } catch (RecordStoreNotFoundException notFoundEx) {
            System.out.println(notFoundEx);
        } catch (RecordStoreException recordEx) {
            System.out.println(recordEx);
        }
    }

    /**
     * Sets value 3 in the key's slot, with dial and numeric keys sharing slots. Slot 10 is set for
     * any key, including unmapped ones.
     */
    public void keyPressed(int keyCode) {
        this.keyState[10] = 3;
        switch (keyCode) {
            case -1:
            case 50: this.keyState[0] = 3; break;
            case -2:
            case 56: this.keyState[1] = 3; break;
            case -3:
            case 52: this.keyState[2] = 3; break;
            case -4:
            case 54: this.keyState[3] = 3; break;
            case -5:
            case 53: this.keyState[4] = 3; break;
            case -6: this.keyState[5] = 3; break;
            case -7: this.keyState[6] = 3; break;
            case 42: this.keyState[7] = 3; break;
            case 35: this.keyState[8] = 3; break;
            case 48: this.keyState[9] = 3; break;
            // Diagonal keys set both of their directions.
            case 49: this.keyState[2] = 3; this.keyState[0] = 3; break;
            case 51: this.keyState[3] = 3; this.keyState[0] = 3; break;
            case 55: this.keyState[2] = 3; this.keyState[1] = 3; break;
            case 57: this.keyState[3] = 3; this.keyState[1] = 3; break;
        }
    }

    public void keyReleased(int keyCode) {
        // Clears only the 2 bit, so after a press and release a slot holds 1. This tells a past
        // press apart from a held key (3) and an idle 0.
        this.keyState[10] &= ~2;
        switch (keyCode) {
            case -1:
            case 50: this.keyState[0] &= ~2; break;
            case -2:
            case 56: this.keyState[1] &= ~2; break;
            case -3:
            case 52: this.keyState[2] &= ~2; break;
            case -4:
            case 54: this.keyState[3] &= ~2; break;
            case -5:
            case 53: this.keyState[4] &= ~2; break;
            case -6: this.keyState[5] &= ~2; break;
            case -7: this.keyState[6] &= ~2; break;
            case 42: this.keyState[7] &= ~2; break;
            case 35: this.keyState[8] &= ~2; break;
            case 48: this.keyState[9] &= ~2; break;
            case 49: this.keyState[2] &= ~2; this.keyState[0] &= ~2; break;
            case 51: this.keyState[3] &= ~2; this.keyState[0] &= ~2; break;
            case 55: this.keyState[2] &= ~2; this.keyState[1] &= ~2; break;
            case 57: this.keyState[3] &= ~2; this.keyState[1] &= ~2; break;
        }
    }

    public abstract void run();
}
