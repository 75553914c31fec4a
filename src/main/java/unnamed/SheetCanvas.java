/*
 * Drives a keypad-and-pointer spreadsheet UI on a MIDP canvas. It draws a 26-column by 99-row grid
 * of a Sheet, moves a cell cursor, edits cells, and steps through List, Form and TextBox screens
 * for opening, saving, deleting and settings. Every screen change goes through pushScreen and
 * popToScreen, which keep a history of (displayable, id) pairs; screen ids are Strings compared
 * with ==, so object identity, not text, picks the handler in commandAction. Storage and server
 * work runs through startTask: a worker thread does the job, an optional second thread animates
 * the wait bar, and Display.callSerially brings control back to finishTask on the event thread.
 * Confirmations, wait bars, short status messages and a keypad text editor are all drawn on the
 * canvas by paint while screenId is SCR_DIALOG.
 */
package unnamed;

import com.norvoza.sxcalc.SxCalc;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

/**
 * Serves as the CommandListener for every screen it builds, and as the Runnable for three roles
 * that run chooses by the calling thread.
 */
public class SheetCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * Built with new String, so it is an object of its own; the delete list appends it and
     * commandAction compares the selected item to it with ==, so the match rests on identity
     * rather than text.
     */
    private static final String fromServerLabel = new String("<From Server>");

    /**
     * The three settings-form ids share this text but are separate objects, and none is the
     * interned literal "Server"; commandAction tells the open, save and delete server flows, and
     * the plain settings form, apart by reference.
     */
    private static final String serverScreenId = new String("Server");

    private static final String saveServerScreenId = new String("Server");

    private static final String deleteServerScreenId = new String("Server");

    /**
     * Task ids held in busyTask while startTask runs a job; run and finishTask switch on them, and
     * TASK_ERROR replaces the id when the worker throws.
     */
    private static final int TASK_LOCAL_LIST = 0;

    private static final int TASK_OPEN_LOCAL_SHEET = 1;

    private static final int TASK_SAVE_LOCAL_SHEET = 2;

    private static final int TASK_DELETE_LOCAL_SHEET = 3;

    private static final int TASK_SERVER_LIST = 4;

    private static final int TASK_OPEN_REMOTE_SHEET = 5;

    private static final int TASK_SAVE_SERVER_LIST = 6;

    private static final int TASK_SAVE_REMOTE_SHEET = 7;

    private static final int TASK_DELETE_SERVER_LIST = 8;

    private static final int TASK_DELETE_REMOTE_SHEET = 9;

    private static final int TASK_ERROR = 100;

    /**
     * Screen ids, always compared with ==; SCR_MAINMENU and the open and delete ids are also the
     * titles of their lists.
     */
    private static final String SCR_MAINMENU = "MiniExcel";

    private static final String SCR_MMENU = "SCR_MMENU";

    private static final String SCR_DIALOG = "SCR_DIALOG";

    private static final String SCR_SHEET = "SCR_SHEET";

    private static final String SCR_OPEN_LOCAL = "Open Sheet";

    private static final String SCR_OPEN_SERVER = "Open Sheet (Server)";

    private static final String SCR_EDIT = "Edit: ";

    private static final String SCR_DELETE = "Delete Sheet";

    private static final String SCR_DELETE_SERVER = "Delete Sheet (Server)";

    /**
     * Values of clipboardMode, which stays -1 until the first cut or copy.
     */
    private static final int CLIPBOARD_CUT = 0;

    private static final int CLIPBOARD_COPY = 1;

    /**
     * Kinds passed to showDialog: Yes/No buttons, an animated wait bar, a brief status message
     * that closes by itself, or the keypad text editor.
     */
    private static final int DIALOG_CONFIRM = 0;

    private static final int DIALOG_WAIT = 1;

    private static final int DIALOG_PROCESS = 2;

    private static final int DIALOG_TEXT = 3;

    private static Command okCommand = new Command("OK", Command.OK, 0);

    private static Command backCommand = new Command("Back", Command.BACK, 0);

    private static Command cancelCommand = new Command("Cancel",
            Command.CANCEL, 0);

    private static Command exitCommand = new Command("Exit", Command.EXIT, 0);

    /**
     * Created on first use, Options and Quit in initSheetView and the other three in
     * initDialogLayout, so they may still be null; the removeCommand override tolerates that.
     */
    private static Command optionsCommand;

    private static Command quitCommand;

    private static Command yesCommand;

    private static Command noCommand;

    private static Command clearCommand;

    /**
     * Every field is static, so all instances share one view, one screen history and one task
     * state.
     */
    private static SxCalc midlet;

    private static Display display;

    /**
     * Screen stack of Object[]{Displayable, id} pairs, newest last; pushScreen appends and
     * popToScreen trims from the end.
     */
    private static Vector history;

    /**
     * Id of the screen now shown; becomes SCR_DIALOG while a canvas dialog is up.
     */
    private static String screenId;

    /**
     * Id of the last screen pushed or popped to; showDialog does not change it, so finishTask
     * restores it after an error and run checks it to see whether a save came from the Save As
     * box.
     */
    private static String lastScreenId;

    /**
     * Displayable of the last pushed or popped screen; worker tasks read the selected list item or
     * text box text from it.
     */
    private static Displayable currentDisplayable;

    /**
     * Zero-based cursor cell: column 0..25, row 0..98.
     */
    private static int cursorCol;

    private static int cursorRow;

    /**
     * Top-left sheet cell shown in the grid.
     */
    private static int firstCol;

    private static int firstRow;

    /**
     * Last fully visible column and row; -1 tells computeVisibleBounds to measure again.
     */
    private static int lastVisibleCol;

    private static int lastVisibleRow;

    /**
     * CLIPBOARD_CUT or CLIPBOARD_COPY for the last operation, -1 before any; paste does nothing
     * and the Cell menu hides Paste while it is -1.
     */
    private static int clipboardMode = -1;

    /**
     * Anchor of a pending range: the cell of the last single-cell cut or copy, or -1 when none.
     */
    private static int rangeStartCol = -1;

    private static int rangeStartRow = -1;

    private static RemoteSheetStore store;

    private static Sheet sheet;

    /**
     * Id of the running task, or -1 when idle; key, pointer and command handlers ignore input
     * while it is set.
     */
    private static int busyTask = -1;

    /**
     * Worker and animation threads; run tells them apart by identity, and finishTask clears both.
     */
    private static Thread workerThread;

    private static Thread animThread;

    /**
     * Packs the key code into the high 32 bits and the low 32 bits of the millisecond clock, so
     * the star key in the editor can tell a quick repeat.
     */
    private static long lastKeyTime;

    /**
     * Set when the view changes wholesale, so the next paint evaluates the visible cells through
     * loadCells first.
     */
    private static boolean needsRedraw;

    /**
     * X where a column-border drag started, and the current guide-line position; -1 when no drag
     * is active.
     */
    private static int pressStartX = -1;

    private static int dragX = -1;

    private static Font dialogFont;

    /**
     * Text shown in the dialog box, wrapped by paint to at most three lines.
     */
    private static String dialogText;

    /**
     * Meaning depends on the dialog: the action name a confirmation answers, the string under edit
     * in the keypad editor, the screen id a status message returns to, or a task's result or error
     * message.
     */
    private static Object dialogPayload;

    /**
     * Shared counter, -1 for no animation or caret. During a wait dialog the animation thread
     * counts it up every 100 ms; in the keypad editor it packs the first visible character index
     * in the high 16 bits and the caret index in the low 16 bits, e.g. 0x00030007 is window start
     * 3, caret 7.
     */
    private static int caretPos = -1;

    /**
     * Colour of the moving bar in the wait dialog.
     */
    private static int cursorColor = 0x3399;

    /**
     * Dialog rectangle, sized and centred once by initDialogLayout.
     */
    private static int dialogX;

    private static int dialogY;

    private static int dialogHeight;

    private static int dialogWidth;

    /**
     * Dialog fill colour; white on monochrome displays.
     */
    private static int highlightColor;

    /**
     * Keypad modes: IME_NONE moves the cursor, IME_MODE_1 and IME_MODE_2 are one-shot command
     * layers entered with #, and IME_EDIT sends keys to the canvas text editor.
     */
    private static final int IME_NONE = -1;

    private static final int IME_MODE_1 = IME_NONE + 1;

    private static final int IME_MODE_2 = IME_MODE_1 + 1;

    private static final int IME_EDIT = IME_MODE_2 + 1;

    private static int inputMode = IME_NONE;

    /**
     * Grid metrics, set once in initSheetView from the small system font.
     */
    private static Font gridFont;

    private static int gridBackground;

    /**
     * Width of '9'; stored column widths are in 1/64ths of this.
     */
    private static int digitWidth;

    private static int defaultColumnWidth;

    /**
     * Font height plus 2; screen row 0 is the column header, so sheet row r is drawn at (r -
     * firstRow + 1) * rowHeight.
     */
    private static int rowHeight;

    /**
     * Room for two-digit row numbers.
     */
    private static int headerWidth;

    private static int canvasWidth;

    private static int canvasHeight;

    /**
     * Keeps the MIDlet and its Display in static fields and prepares the screen history and the
     * sheet store; canvas metrics wait for initSheetView or initDialogLayout, which need getWidth
     * and getHeight.
     */
    public SheetCanvas(SxCalc midlet) {
        SheetCanvas.midlet = midlet;
        SheetCanvas.display = Display.getDisplay(midlet);
        SheetCanvas.history = new Vector(5);
        SheetCanvas.store = RemoteSheetStore.create();
    }

    /**
     * Draws either the dialog overlay or the grid, limited to the clip rectangle; a negative clip
     * size draws nothing.
     */
    public void paint(Graphics g) {
        int x, y, w, h, x2;
        x = g.getClipX();
        y = g.getClipY();
        w = g.getClipWidth();
        h = g.getClipHeight();
        if (w < 0 || h < 0) {
            return;
        }
        x2 = x + w;
        // Dialog mode: clear the clip to white, then draw the filled box inset by 2 px with a
        // black border.
        if (SCR_DIALOG == SheetCanvas.screenId) {
            g.setFont(SheetCanvas.dialogFont);
            g.setColor(0xffffff);
            g.fillRect(x, y, w, h);
            g.setColor(SheetCanvas.highlightColor);
            g.fillRect(SheetCanvas.dialogX + 2, SheetCanvas.dialogY + 2,
                    SheetCanvas.dialogWidth - 3, SheetCanvas.dialogHeight - 3);
            g.setColor(0);
            g.drawRect(SheetCanvas.dialogX, SheetCanvas.dialogY,
                    SheetCanvas.dialogWidth, SheetCanvas.dialogHeight);
            // Wraps only when the text has a newline or is wider than the box's inner width, which
            // is the box width minus 4 px padding on each side.
            if (SheetCanvas.dialogText.indexOf('\n') != -1
                    || (SheetCanvas.dialogFont.stringWidth(SheetCanvas.dialogText) > (SheetCanvas.dialogWidth - 8))) {
                // Greedy word wrap: each char's width is added, and on overflow the line breaks at
                // the last space seen on it, or else right before the overflowing char.
                int start, index, end, lineHeight, charWidth, lineWidth, lineNum, lastSpace;
                char ch;
                start = 0;
                index = 0;
                lastSpace = -1;
                end = SheetCanvas.dialogText.length();
                lineHeight = SheetCanvas.dialogFont.getHeight();
                lineNum = 0;
                lineWidth = 0;
                x = SheetCanvas.dialogX + 4;
                y = SheetCanvas.dialogY + 4;
                while (index < end) {
                    ch = SheetCanvas.dialogText.charAt(index);
                    charWidth = SheetCanvas.dialogFont.charWidth(ch);
                    lineWidth += charWidth;
                    if (ch == '\n' || lineWidth > (SheetCanvas.dialogWidth - 8)) {
                        // A newline is consumed, ends the line, and forgets any space seen, so no
                        // space break applies.
                        if (ch == '\n') {
                            lastSpace = -1;
                            ++index;
                        }
                        // No space on this line: cut before the current char, which is not
                        // consumed and begins the next line.
                        if (lastSpace == -1) {
                            g.drawSubstring(SheetCanvas.dialogText, start,
                                    index - start - (ch == '\n' ? 1 : 0), x, y, Graphics.LEFT
                                            | Graphics.TOP);
                            start = index;
                            lineWidth = (ch == '\n' ? 0 : charWidth);
                        } else {
                            // Break at the last space, drop the space, and re-measure the carried
                            // part up to but not including the current char, which the next pass
                            // adds again.
                            g.drawSubstring(SheetCanvas.dialogText, start,
                                    lastSpace - start, x, y, Graphics.LEFT
                                            | Graphics.TOP);
                            start = lastSpace + 1;
                            lineWidth = SheetCanvas.dialogFont
                                    .substringWidth(SheetCanvas.dialogText,
                                            start, index - start);
                            lastSpace = -1;
                        }
                        y += lineHeight;
                        ++lineNum;
                        // After three lines the rest is not drawn; zeroing lineWidth skips the
                        // tail draw below.
                        if (lineNum >= 3) {
                            lineWidth = 0;
                            break;
                        }
                    } else if (ch == ' ') {
                        lastSpace = index;
                        ++index;
                    } else {
                        ++index;
                    }
                }
                // Draws the final partial line when the loop ran out of characters.
                if (lineWidth > 0) {
                    g.drawSubstring(SheetCanvas.dialogText, start,
                            end - start, x, y, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                g.drawString(SheetCanvas.dialogText, SheetCanvas.dialogX + 4,
                        SheetCanvas.dialogY + 4, Graphics.LEFT | Graphics.TOP);
            }
            // Keypad editor: a one-line box under the three text lines shows part of dialogPayload
            // with a caret.
            if (inputMode == IME_EDIT) {
                // sx is the window start saved by the previous paint, ex is the caret.
                final int sx = (SheetCanvas.caretPos & 0xffff0000) >> 16;
                final int ex = SheetCanvas.caretPos & 0xffff;
                final int lineHeight = SheetCanvas.dialogFont.getHeight();
                x = SheetCanvas.dialogX + 4;
                y = SheetCanvas.dialogY + 4 + (3 * lineHeight);
                w = (SheetCanvas.dialogWidth - 8);
                h = lineHeight;
                final String s = (String) SheetCanvas.dialogPayload;
                final int end = s.length();
                g.setColor(0);
                g.drawRect(x, y, w, h);
                int start = sx, lineWidth = 0;
                // Caret moved left of the window: the window now starts at the caret. Caret right
                // of the window start: the loop below walks back from the caret summing widths and
                // moves start up just enough that the chars from start to the caret fit in w - 5
                // px.
                if (sx > ex) {
                    start = ex;
                } else if (sx < ex) {
                    // Scroll so that the caret stays visible
                    for (int i = ex; i > 0 && start < i; --i) {
                        char ch = s.charAt(i - 1);
                        int charWidth = SheetCanvas.dialogFont.charWidth(ch);
                        lineWidth += charWidth;
                        if (lineWidth > (w - 5)) {
                            start = i;
                            break;
                        }
                    }
                }
                x += 2;
                y += h;
                lineWidth = 0;
                // Draws chars from the window start until the next would pass w - 5 px; the caret
                // line goes at the left edge of the char at index ex.
                for (int i = start; i < end; ++i) {
                    char ch = s.charAt(i);
                    int charWidth = SheetCanvas.dialogFont.charWidth(ch);
                    lineWidth += charWidth;
                    if (i == ex) {
                        g.drawLine(x, y - 1, x, y - h + 1);
                    }
                    if (lineWidth > (w - 5)) {
                        break;
                    }
                    g.drawChar(ch, x, y, Graphics.LEFT | Graphics.BOTTOM);
                    x += charWidth;
                }
                // A caret at the end of the text is drawn after the last char.
                if (ex == end) {
                    g.drawLine(x, y - 1, x, y - h + 1);
                }
                // Saves the window start for the next paint, so the view only scrolls when the
                // caret leaves it.
                SheetCanvas.caretPos = start << 16 | ex;
            } else if (SheetCanvas.caretPos >= 0) {
                final int lineHeight = SheetCanvas.dialogFont.getHeight();
                x = SheetCanvas.dialogX + 4;
                y = SheetCanvas.dialogY + 4 + (3 * lineHeight);
                w = (SheetCanvas.dialogWidth - 8);
                h = lineHeight - 2;

                int cw = w / 6;
                int animPos = SheetCanvas.caretPos * cw;
                g.setColor(0);
                g.drawRect(x, y, w, h);
                animPos %= w - cw;
                // Positions less than one bar width snap to the edge.
                if (animPos < cw) {
                    animPos = 0;
                }
                if (((SheetCanvas.caretPos * cw) / (w - cw) % 2) == 1) {
                    animPos = w - cw - animPos;
                }
                g.setColor(SheetCanvas.cursorColor);
                g.fillRect(x + animPos, y + 1, cw, h - 1);
            }
        } else {
            // Grid mode: row and lastRow end up as offsets from firstRow; column letters are drawn
            // only when the clip includes the header row.
            int col, row, lastRow, nextCol, colWidth, drawX, drawY, cellRow, cellY;
            boolean drawRowSep, drawColSep, colDrawn;
            // Evaluates the visible cells first when the view was changed wholesale.
            if (needsRedraw) {
                loadCells();
            }
            g.setFont(gridFont);
            g.setColor(gridBackground);
            g.fillRect(0, 0, canvasWidth, rowHeight);
            g.fillRect(0, rowHeight, headerWidth, canvasHeight);
            g.setColor(0xffffff);
            g.fillRect(headerWidth, rowHeight, canvasWidth, canvasHeight);
            // Screen rows touched by the clip. A clip starting below the header moves row back one
            // to turn a screen row into a sheet offset; lastRow always gets the same shift.
            // Example with rowHeight 14 and clip y 28..55: screen rows 2..3 become offsets 1..2.
            row = y / rowHeight;
            lastRow = (y + h - 1) / rowHeight;
            drawRowSep = drawColSep = true;
            colDrawn = false;
            if (row > 0) {
                --row;
                drawColSep = false;
            }
            --lastRow;
            // Clamps so nothing past row index 98 (label 99) is drawn.
            if (firstRow + lastRow > 98) {
                lastRow = 98 - firstRow;
            }

            // Row numbers are drawn only when the clip reaches into the row-number column.
            if (headerWidth < x) {
                drawRowSep = false;
            }
            drawX = nextCol = headerWidth;
            // The mode marker sits in the top-left corner and is drawn only when the clip covers
            // both the header row and the row-number column.
            if (drawColSep && drawRowSep) {
                if (inputMode == IME_MODE_1) {
                    g.setColor(0xff);
                    g.drawString("1!", headerWidth / 2, rowHeight - 1,
                            Graphics.HCENTER | Graphics.BOTTOM);
                } else if (inputMode == IME_MODE_2) {
                    g.setColor(0xff);
                    g.drawString("2!", headerWidth / 2, rowHeight - 1,
                            Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
            g.setColor(0);
            // Vertical guide line of a column-border drag in progress.
            if (dragX != -1) {
                g.drawLine(dragX, 0, dragX, canvasHeight);
            }
            // Walks columns from firstCol to Z, accumulating x; columns whose left edge lies left
            // of the clip are skipped, and the loop stops at the first column starting at or past
            // the clip's right edge.
            for (col = firstCol; col <= 25; ++col) {
                colWidth = columnWidth(col);
                nextCol += colWidth;
                if (drawX < x) {// skip
                    drawX = nextCol;
                    continue;
                } else if (drawX >= x2) {// done!
                    break;
                }
                g.drawLine(drawX, 0, drawX, canvasHeight);
                // Column Z also gets its right border.
                if (col == 25) {
                    g.drawLine(nextCol, 0, nextCol, canvasHeight);
                }
                if (drawColSep) {
                    g.drawChar((char) ('A' + col), drawX + colWidth / 2,
                            rowHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
                }
                // cellRow is the sheet row; drawY runs one row ahead of cellY, the cell's top.
                cellRow = firstRow + row;
                drawY = cellY = (row + 1) * rowHeight;
                for (int r = row; r <= lastRow; ++r) {
                    drawY += rowHeight;
                    // Horizontal lines span the whole canvas, so they are drawn only while the
                    // first column is processed; row 98 also gets its bottom line.
                    if (!colDrawn) {
                        g.drawLine(0, cellY, canvasWidth, cellY);
                        if (cellRow == 98) {
                            g.drawLine(0, drawY, canvasWidth, drawY);
                        }
                    }
                    if (drawRowSep) {
                        g.drawString(String.valueOf(cellRow + 1), headerWidth / 2,
                                drawY - 1, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    // Clips to the cell so long text and overflow from the left stay inside it,
                    // then restores the paint clip for the next cell.
                    g.setClip(drawX, cellY, colWidth, rowHeight);
                    drawCell(g, drawX, cellY, colWidth, rowHeight, col, cellRow,
                            (col == cursorCol && cellRow == cursorRow));
                    cellY = drawY;
                    g.setClip(x, y, w, h);
                    ++cellRow;
                }
                colDrawn = true;
                drawX = nextCol;
            }
        }
    }

    /**
     * Converts a stored width, in 1/64ths of a digit, to pixels; zero or negative means the
     * default. Example with digitWidth 6: 480 gives 7 * 6 + 32 * 6 / 64 = 42 + 3 = 45 px.
     */
    private final int columnWidth(int col) {
        int w = sheet.getColumnWidth(col);
        if (w <= 0) {
            return SheetCanvas.defaultColumnWidth;
        }
        int chars = w / 64;
        w %= 64;
        w = (chars) * SheetCanvas.digitWidth + (w * SheetCanvas.digitWidth) / 64;
        return w;
    }

    /**
     * Stored width in 1/64ths of a digit, reporting the default as 448 (seven digits) so callers
     * can add or subtract 64 per digit.
     */
    private final int rawColumnWidth(int col) {
        int w = sheet.getColumnWidth(col);
        if (w <= 0) {
            return 448;
        }
        return w;
    }

    /**
     * Rejects columns outside A..Z and widths from 1 to 9; zero or negative is stored as is and
     * later reads as the default. An exact 448 is saved as -1, so a column set to seven digits
     * becomes the default and gets its 2 extra pixels back.
     */
    private final boolean setColumnWidth(int col, int w) {
        if (col < 0 || col > 25 || (w > 0 && w < 10)) {
            return false;
        }
        if ((w % 64) == 0) {
            if ((w / 64) == 7) {
                w = -1;
            }
        }
        sheet.setColumnWidth(col, w);
        return true;
    }

    /**
     * Draws one cell inside a clip already set by paint. Numbers, dates and booleans are
     * right-aligned and shown as ### when wider than the column; other values are left-aligned and
     * simply cut by the clip.
     */
    private void drawCell(Graphics g, int drawX, int drawY, int colWidth,
            int rowHeight, int col, int row, boolean selected) {
        Object val;
        Date date;
        String text;
        // Cursor frame, 1 px inside the cell.
        if (selected) {
            g.drawRect(drawX + 1, drawY + 1, colWidth - 2, rowHeight - 2);
        }
        FormulaCell cell = sheet.getCell(FormulaCell.toIndex(col, row), false);
        if (cell == null) {
            // Let text of a cell to the left overflow into this empty cell
            int w = 0;
            // Walks left to the nearest non-empty cell in this row, summing the widths passed. Its
            // text is drawn only if it is a non-error String wider than that sum minus 2 px,
            // shifted left by the sum so the clip shows the part that spills here. Example with 44
            // px columns: A2 holds a 60 px string, B2 is empty; 62 > 44, so the text starts 2 px
            // inside A and B2 shows its last 18 px.
            for (int c = col - 1; c >= 0; --c) {
                w += columnWidth(c);
                cell = sheet.getCell(FormulaCell.toIndex(c, row), false);
                if (cell != null) {
                    val = cell.getValueQuietly();
                    if (!cell.isError() && val instanceof String
                            && SheetCanvas.gridFont.stringWidth((String) val) + 2 > w) {
                        g.drawString((String) val, drawX + 2 - w,
                                drawY + 2, Graphics.LEFT | Graphics.TOP);
                    }
                    // Only the nearest non-empty cell counts; anything further left is hidden
                    // behind it.
                    break;
                }
            }
            return;
        }
        val = cell.getValueQuietly();
        if (val == null) {
            return;
        } else if (val instanceof DecimalNumber) {
            DecimalNumber number = (DecimalNumber) val;
            // Currency cells use the currency settings (decimal places and the "Currency Symbol"
            // text). Percent cells show two decimals followed by '%'.
            if (cell.isCurrency()) {
                text = number.format(SheetCanvas.store.precision,
                        SheetCanvas.store.currencySymbol,
                        0);
            } else if (cell.isPercent()) {
                text = number.format(-1, null, 2) + '%';
            } else {
                text = number.toString();
            }
            // Right-aligned values that do not fit, with 2 px padding, are replaced by ### instead
            // of being cut.
            if (SheetCanvas.gridFont.stringWidth(text) + 2 > colWidth) {
                text = "###";
            }
            // store.negativeRed is the "Negative Numbers Reds" setting. Negative values are drawn
            // red, and the colour is reset to black only when it was changed.
            boolean red = store.negativeRed;
            if (red) {
                if (number.isLessThan(DecimalNumber.ZERO)) {
                    g.setColor(0xFF0000);
                } else {
                    red = false;
                }
            }
            g.drawString(text, drawX + colWidth - 1, drawY + 2, Graphics.RIGHT
                    | Graphics.TOP);
            if (red) {
                g.setColor(0);
            }
        } else if (val instanceof Date) {
            // Dates are formatted through DateStrings with the format the cell chooses for that
            // date.
            date = (Date) val;
            text = DateStrings.formatDate(date, cell.dateFormat(date));
            if (SheetCanvas.gridFont.stringWidth(text) + 2 > colWidth) {
                text = "###";
            }
            g.drawString(text, drawX + colWidth - 1, drawY + 2, Graphics.RIGHT
                    | Graphics.TOP);
        } else if (val instanceof Boolean) {
            if (((Boolean) val).booleanValue()) {
                text = "TRUE";
            } else {
                text = "FALSE";
            }
            if (SheetCanvas.gridFont.stringWidth(text) + 2 > colWidth) {
                text = "###";
            }
            g.drawString(text, drawX + colWidth - 1, drawY + 2, Graphics.RIGHT
                    | Graphics.TOP);
        } else {
            // Strings and any other value type go left-aligned and are never replaced by ###.
            g.drawString(val.toString(), drawX + 2, drawY + 2, Graphics.LEFT
                    | Graphics.TOP);
        }
    }

    /**
     * Fills in lastVisibleCol and lastVisibleRow only when they are -1, leaving set values alone.
     * Column widths are summed from the header width until one would cross the canvas edge; that
     * column is left out, and when every column up to Z fits the result is 25.
     */
    private void computeVisibleBounds() {
        int col_w = SheetCanvas.headerWidth;
        int col = SheetCanvas.firstCol;
        if (SheetCanvas.lastVisibleCol == -1) {
            for (; col <= 25; ++col) {
                col_w += columnWidth(col);
                if (col_w > SheetCanvas.canvasWidth) {
                    col--;
                    break;
                }
            }
            if (col > 25) {
                SheetCanvas.lastVisibleCol = 25;
            } else {
                SheetCanvas.lastVisibleCol = col;
            }
        }
        if (SheetCanvas.lastVisibleRow == -1) {
            // The row count leaves out the header row, and a partial row at the bottom is not
            // counted. With a 100 px canvas and 14 px rows, 7 rows follow the header; the last is
            // dropped for being 2 px high, so rows firstRow to firstRow + 5 are visible.
            int rows = (SheetCanvas.canvasHeight - 1) / SheetCanvas.rowHeight;
            SheetCanvas.lastVisibleRow = SheetCanvas.firstRow + rows - 1;
            if ((SheetCanvas.canvasHeight % SheetCanvas.rowHeight) != 0) {
                SheetCanvas.lastVisibleRow--;
            }
        }
    }

    /**
     * Moves the cursor. With deferRepaint the whole canvas repaints and re-evaluates the visible
     * cells, as needed after scrolling; otherwise only the old and the new cell rectangles
     * repaint, and the old one is taken from the cursor fields before they change.
     */
    private void selectCell(int newCol, int newRow, boolean deferRepaint) {
        int x, y, w, h;
        if (deferRepaint) {
            SheetCanvas.cursorCol = newCol;
            SheetCanvas.cursorRow = newRow;
            SheetCanvas.needsRedraw = true;
            repaint();
        } else {
            x = columnOffset(SheetCanvas.cursorCol);
            y = rowOffset(SheetCanvas.cursorRow);
            w = columnWidth(SheetCanvas.cursorCol);
            h = SheetCanvas.rowHeight;
            repaint(x, y, w, h);
            // Reuses the old x and width, or the old y, when the column or the row is unchanged.
            if (SheetCanvas.cursorCol != newCol) {
                x = columnOffset(newCol);
                w = columnWidth(newCol);
            }
            if (SheetCanvas.cursorRow != newRow) {
                y = rowOffset(newRow);
            }
            repaint(x, y, w, h);
            SheetCanvas.cursorCol = newCol;
            SheetCanvas.cursorRow = newRow;
        }
    }

    /**
     * Turns a game action into a new cursor cell and scroll position and hands them to selectCell,
     * asking for a full repaint only when firstCol or firstRow changed. isPager moves by a whole
     * screen; GAME_A and GAME_B jump between the first and last row or column while keeping the
     * visible span.
     */
    private void navigate(int gameAction, boolean isPager) {
        boolean needsRepaint = false;
        // Bounds must be valid before the page sizes below are read.
        computeVisibleBounds();
        int col = SheetCanvas.cursorCol;
        int row = SheetCanvas.cursorRow;
        switch (gameAction) {
        case UP:
            if (row <= 0) {
                return;
            }
            if (isPager) {
                // Page size is the visible row count. If a full page up would pass row 0, the view
                // snaps to the top and the cursor to row 0. Example: firstRow 3 with rows 3..8
                // visible; 3 - 6 < 0, so lastVisibleRow becomes 5 and firstRow 0.
                int rows = SheetCanvas.lastVisibleRow
                        - SheetCanvas.firstRow + 1;
                if (SheetCanvas.firstRow - rows < 0) {
                    if (SheetCanvas.firstRow > 0) {
                        needsRepaint = true;
                        SheetCanvas.lastVisibleRow -= SheetCanvas.firstRow;
                        SheetCanvas.firstRow = 0;
                    }
                    row = SheetCanvas.firstRow;
                } else {
                    needsRepaint = true;
                    row -= rows;
                    SheetCanvas.firstRow -= rows;
                    SheetCanvas.lastVisibleRow -= rows;
                }
            } else {
                // A single step scrolls one row only when the cursor leaves the top of the view.
                row--;
                if (row < SheetCanvas.firstRow) {
                    needsRepaint = true;
                    SheetCanvas.firstRow--;
                    SheetCanvas.lastVisibleRow--;
                }
            }
            break;
        case DOWN:
            if (row >= 98) {
                return;
            }
            if (isPager) {
                // If a full page down would pass row 98, the view snaps so row 98 is the last
                // visible one, and the cursor lands on it.
                int rows = SheetCanvas.lastVisibleRow
                        - SheetCanvas.firstRow + 1;
                if (SheetCanvas.lastVisibleRow + rows > 98) {
                    if (SheetCanvas.lastVisibleRow < 98) {
                        needsRepaint = true;
                        SheetCanvas.firstRow += 98
                                - SheetCanvas.lastVisibleRow;
                        SheetCanvas.lastVisibleRow = 98;
                    }
                    row = SheetCanvas.lastVisibleRow;
                } else {
                    needsRepaint = true;
                    row += rows;
                    SheetCanvas.firstRow += rows;
                    SheetCanvas.lastVisibleRow += rows;
                }
            } else {
                // A single step down scrolls one row when the cursor passes the bottom;
                // lastVisibleRow stops at 98.
                row++;
                if (row > SheetCanvas.lastVisibleRow) {
                    needsRepaint = true;
                    SheetCanvas.firstRow++;
                    if (SheetCanvas.lastVisibleRow < 98) {
                        SheetCanvas.lastVisibleRow++;
                    }
                }
            }
            break;
        case LEFT:
            if (col <= 0) {
                return;
            }
            if (isPager) {
                // Page left: with column A already first, the cursor just moves to A. Otherwise
                // columns left of firstCol are summed until they overflow the canvas width; the
                // leftmost one that still fits becomes firstCol and the cursor moves by the same
                // count.
                if (SheetCanvas.firstCol == 0) {
                    col = 0;
                    SheetCanvas.lastVisibleCol = -1;
                } else {
                    needsRepaint = true;
                    int w = 0;
                    int c;
                    for (c = SheetCanvas.firstCol - 1; c >= 0; --c) {
                        w += columnWidth(c);
                        if (w > SheetCanvas.canvasWidth) {
                            c++;
                            break;
                        }
                    }
                    if (c < 0) {
                        c = 0;
                    }
                    col -= SheetCanvas.firstCol - c;
                    SheetCanvas.firstCol = c;
                    SheetCanvas.lastVisibleCol = -1;
                }
            } else {
                col--;
                if (col < SheetCanvas.firstCol) {
                    needsRepaint = true;
                    SheetCanvas.firstCol--;
                    SheetCanvas.lastVisibleCol = -1;
                }
            }
            break;
        case RIGHT:
            if (col >= 25) {
                return;
            }
            if (isPager) {
                // Page right: the column after the last visible one becomes firstCol and the
                // cursor moves by the old page width, capped at Z; if Z is already visible the
                // cursor just goes to the last visible column.
                if (SheetCanvas.lastVisibleCol < 25) {
                    needsRepaint = true;
                    col += SheetCanvas.lastVisibleCol + 1
                            - SheetCanvas.firstCol;
                    SheetCanvas.firstCol = SheetCanvas.lastVisibleCol + 1;
                    SheetCanvas.lastVisibleCol = -1;
                    if (col > 25) {
                        col = 25;
                    }
                } else {
                    col = SheetCanvas.lastVisibleCol;
                }
            } else {
                col++;
                if (col > SheetCanvas.lastVisibleCol) {
                    needsRepaint = true;
                    SheetCanvas.firstCol++;
                    SheetCanvas.lastVisibleCol = -1;
                }
            }
            break;
        // Toggles between row 0 and row 98; rows is the visible span minus one, so the view keeps
        // its height. Example: rows 0..5 visible with the cursor on row 0 gives rows 93..98 and
        // the cursor on 98.
        case GAME_A: {
            needsRepaint = true;
            int rows = SheetCanvas.lastVisibleRow - SheetCanvas.firstRow;
            if (row == 0) {
                row = 98;
                SheetCanvas.lastVisibleRow = 98;
                SheetCanvas.firstRow = SheetCanvas.lastVisibleRow - rows;
            } else {
                row = 0;
                SheetCanvas.firstRow = 0;
                SheetCanvas.lastVisibleRow = SheetCanvas.firstRow + rows;
            }
            break;
        }
        // Same toggle for columns: with A..C visible and the cursor in A, the view becomes X..Z
        // and the cursor Z.
        case GAME_B: {
            needsRepaint = true;
            int cols = SheetCanvas.lastVisibleCol - SheetCanvas.firstCol;
            if (col == 0) {
                col = 25;
                SheetCanvas.lastVisibleCol = 25;
                SheetCanvas.firstCol = SheetCanvas.lastVisibleCol - cols;
            } else {
                col = 0;
                SheetCanvas.firstCol = 0;
                SheetCanvas.lastVisibleCol = SheetCanvas.firstCol + cols;
            }
            break;
        }
        default:
            break;
        }
        selectCell(col, row, needsRepaint);
    }

    /**
     * Left x of a column, summing widths from firstCol after the header; for a column left of
     * firstCol it returns the header width.
     */
    private int columnOffset(int col) {
        int x = SheetCanvas.headerWidth;
        for (int i = SheetCanvas.firstCol; i < col; ++i) {
            x += columnWidth(i);
        }
        return x;
    }

    /**
     * Top y of a sheet row; the +1 skips the header row. Example: rowHeight 14, firstRow 10, row
     * 12 gives 42.
     */
    private int rowOffset(int row) {
        return (row - SheetCanvas.firstRow + 1) * SheetCanvas.rowHeight;
    }

    /**
     * Maps a point to {visible column number, screen row, border flag}. The column number counts
     * from 1 at firstCol, with 0 for the row-number column; screen row 0 is the header. The flag
     * is 1 in the header row within 5 px of a column's right edge. Example with a 14 px header and
     * 44 px columns from A: x 56 and x 60 both give column 1 with the flag, since A ends at 58.
     */
    private int[] hitTest(int x, int y) {
        boolean isHeader = false;
        int w = SheetCanvas.headerWidth;
        // Screen row under y; row 0 is the column header.
        int col = y / SheetCanvas.rowHeight;
        int id = 0;
        for (int c = SheetCanvas.firstCol; x > w; ++c) {
            if (col == 0 && x < (w + 5)) {
                isHeader = true;
                break;
            }
            ++id;
            // A point right of column Z yields a number that maps back to index 26, which callers
            // reject.
            if (c > 25) {
                break;
            }
            w += columnWidth(c);
        }
        if (col == 0
                && (x == w || (x < w && ((x + 5) > w)) || (x > w && ((x) < (w + 5))))) {
            isHeader = true;
        }
        return new int[] { id, col, isHeader ? 1 : 0 };
    }

    /**
     * Cancels a column-border drag and repaints to erase its guide line; each key, command and new
     * press calls it first.
     */
    private void clearDrag() {
        if (SheetCanvas.pressStartX != -1) {
            SheetCanvas.dragX = -1;
            SheetCanvas.pressStartX = -1;
            this.repaint();
        }
    }

    /**
     * Acts only on the sheet screen with no task running. A press on a header border starts a
     * width drag; a press on a cell moves the cursor there, or opens the editor if the cursor is
     * already on it. A cell beyond the last visible column or row scrolls the view just enough to
     * make it the last visible one.
     */
    public void pointerPressed(int x, int y) {
        int r, c;
        clearDrag();
        if (SCR_SHEET != SheetCanvas.screenId
                || SheetCanvas.busyTask != -1) {
            return;
        }
        int[] hit = hitTest(x, y);
        c = hit[0];
        r = hit[1];
        if (c == 0) {// row header
            return;
        } else if (r == 0) {// col header
            if (hit[2] == 1) {
                SheetCanvas.pressStartX = SheetCanvas.dragX = x;
            }
            return;
        }
        // Converts visible column and row numbers to zero-based sheet indices.
        c = SheetCanvas.firstCol + c - 1;
        r = SheetCanvas.firstRow + r - 1;
        if (c > 25 || r > 98) {
            return;
        }
        if (c == SheetCanvas.cursorCol && r == SheetCanvas.cursorRow) {
            openEditor(-1, -1);
            return;
        }
        // Fresh bounds are needed for the scroll checks below.
        computeVisibleBounds();
        boolean needsRepaint = false;
        if (c > SheetCanvas.lastVisibleCol) {
            SheetCanvas.firstCol += c - SheetCanvas.lastVisibleCol;
            SheetCanvas.lastVisibleCol = -1;
            needsRepaint = true;
        }
        if (r > SheetCanvas.lastVisibleRow) {
            SheetCanvas.firstRow += r - SheetCanvas.lastVisibleRow;
            SheetCanvas.lastVisibleRow = -1;
            needsRepaint = true;
        }
        selectCell(c, r, needsRepaint);
    }

    /**
     * Applies a finished border drag: the pixel shift is converted to 1/64-digit units and added
     * to the stored width. Example with digitWidth 6: dragging 12 px right adds 12 * 64 / 6 = 128,
     * turning a default 448 into 576, nine digits. Results under 64 (one digit) are ignored, as
     * are releases left of the column's left edge.
     */
    public void pointerReleased(int x, int y) {
        if (SheetCanvas.pressStartX == -1) {
            return;
        }
        int col;
        int[] hit = hitTest(SheetCanvas.pressStartX, 0);
        col = SheetCanvas.firstCol + hit[0] - 1;
        if (x > columnOffset(col)) {
            x -= SheetCanvas.pressStartX;
            if (x != 0) {
                x = rawColumnWidth(col) + x * 64 / digitWidth;
                if (x >= 64) {
                    setColumnWidth(col, x);
                }
            }
        }
        clearDrag();
    }

    /**
     * Moves the guide line: the area of the column under the old line repaints to erase it, then
     * the column under the pointer; the line hides while the pointer is less than one digit right
     * of the dragged column's left edge.
     */
    public void pointerDragged(int x, int y) {
        if (SheetCanvas.pressStartX == -1) {
            return;
        }
        int c, w, h, x_off;
        if (SheetCanvas.dragX >= 0) {
            int[] hit = hitTest(SheetCanvas.dragX, 0);
            c = SheetCanvas.firstCol + hit[0] - 1;
            x_off = columnOffset(c);
            w = columnWidth(c);
            h = SheetCanvas.canvasHeight;
            repaint(x_off, 0, x_off + w, h);
        }
        int[] hit = hitTest(SheetCanvas.pressStartX, 0);
        c = SheetCanvas.firstCol + hit[0] - 1;
        x_off = columnOffset(c);
        if ((x - x_off) < digitWidth) {
            SheetCanvas.dragX = -1;
            return;
        }
        hit = hitTest(x, 0);
        c = SheetCanvas.firstCol + hit[0] - 1;
        x_off = columnOffset(c);
        w = columnWidth(c);
        h = SheetCanvas.canvasHeight;
        repaint(x_off, 0, x_off + w, h);
        SheetCanvas.dragX = x;
    }

    /**
     * Handles keypad input for the grid and the keypad editor according to inputMode; anything
     * thrown, out-of-memory included, becomes an error alert instead of leaving the method.
     */
    public void keyPressed(int keyCode) {
        int w;
        clearDrag();
        if ((SCR_SHEET != SheetCanvas.screenId && SheetCanvas.inputMode != IME_EDIT)
                || SheetCanvas.busyTask != -1) {
            return;
        }
        // Keeps the previous key and time before recording this one; the star-key repeat in the
        // editor compares against them.
        long lastKeyTime = SheetCanvas.lastKeyTime;
        long t = System.currentTimeMillis() & 0xFFFFFFFFL;
        SheetCanvas.lastKeyTime = ((long) keyCode << 32) | (t);
        try {
            // # cycles normal → mode 1 ("1!") → mode 2 ("2!") → normal. A command key in mode 1 or
            // 2 runs once and returns to normal; any other key cancels the mode. Keys are ignored
            // while a task runs or while any screen other than the sheet or the keypad editor is
            // active.
            switch (SheetCanvas.inputMode) {
            case IME_MODE_1:
                switch (keyCode) {
                // In mode 1, # moves on to mode 2 and keeps it; the other keys fall through to the
                // reset to normal below.
                case KEY_POUND:
                    SheetCanvas.inputMode = IME_MODE_2;
                    repaint(0, 0, SheetCanvas.headerWidth, SheetCanvas.rowHeight);
                    return;
                case KEY_STAR:
                    // A numeric-only editor of up to 50 characters.
                    openEditor(50, TextField.NUMERIC);
                    break;
                // Opens the canvas keypad editor on the cursor cell; the title shows the cell
                // address and dialogPayload holds its text.
                case KEY_NUM0: {
                    int index = FormulaCell.toIndex(cursorCol, cursorRow);
                    FormulaCell cell = sheet.getCell(index, true);
                    String title = "Edit " + FormulaCell.formatIndex(index) + ":";
                    SheetCanvas.inputMode = IME_EDIT;
                    String text = cell.getText();
                    if (text == null) {
                        text = "";
                    }
                    showDialog(title, text, DIALOG_TEXT);
                    return;
                }
                case KEY_NUM1:
                    startTask(TASK_SAVE_LOCAL_SHEET, "Saving\nSheet");
                    break;
                case KEY_NUM2:
                    showSaveAsDialog();
                    break;
                case KEY_NUM4:
                    cutOrCopy(true, false);
                    break;
                case KEY_NUM5:
                    cutOrCopy(false, false);
                    break;
                case KEY_NUM6:
                    paste();
                    break;
                default:
                    repaint(0, 0, SheetCanvas.headerWidth, SheetCanvas.rowHeight);
                    break;
                }
                // Every mode-1 command is one-shot.
                SheetCanvas.inputMode = IME_NONE;
                return;

            case IME_MODE_2:
                switch (keyCode) {
                case KEY_POUND:
                    SheetCanvas.inputMode = IME_NONE;
                    repaint(0, 0, SheetCanvas.headerWidth, SheetCanvas.rowHeight);
                    break;
                // Insert and delete keys show a short status dialog, then shift cells by one
                // column or row at the cursor.
                case KEY_NUM1:
                    showDialog("Insert Column " + (char) ('A' + cursorCol),
                            SCR_SHEET, DIALOG_PROCESS);
                    sheet.shiftCells(true, true, cursorCol, 1);
                    break;
                case KEY_NUM2:
                    showDialog("Delete Column " + (char) ('A' + cursorCol),
                            SCR_SHEET, DIALOG_PROCESS);
                    sheet.shiftCells(false, true, cursorCol, 1);
                    break;
                // Width keys widen or narrow by one digit (64 units) and return without resetting
                // the mode, so repeated presses keep adjusting; the dialog shows the new stored
                // width.
                case KEY_NUM3:
                    w = rawColumnWidth(cursorCol);
                    setColumnWidth(cursorCol, w + 64);
                    w = rawColumnWidth(cursorCol);
                    showDialog("Column Width " + w, SCR_SHEET,
                            DIALOG_PROCESS);
                    return;
                case KEY_NUM4:
                    showDialog("Insert Row " + (cursorRow + 1), SCR_SHEET,
                            DIALOG_PROCESS);
                    sheet.shiftCells(true, false, cursorRow, 1);
                    break;
                case KEY_NUM5:
                    showDialog("Delete Row " + (cursorRow + 1), SCR_SHEET,
                            DIALOG_PROCESS);
                    sheet.shiftCells(false, false, cursorRow, 1);
                    break;
                case KEY_NUM6:
                    w = rawColumnWidth(cursorCol);
                    setColumnWidth(cursorCol, w - 64);
                    w = rawColumnWidth(cursorCol);
                    showDialog("Column Width " + w, SCR_SHEET,
                            DIALOG_PROCESS);
                    return;
                case KEY_NUM0: {
                    showMemory();
                    break;
                }
                default:
                    repaint(0, 0, SheetCanvas.headerWidth, SheetCanvas.rowHeight);
                    break;
                }
                SheetCanvas.inputMode = IME_NONE;
                return;

            // Editor mode: the text is in dialogPayload and the caret in the low 16 bits of
            // caretPos. # leaves the editor without saving; committing happens through the OK
            // command in commandAction.
            case IME_EDIT: {
                int id = -1;
                int pos = SheetCanvas.caretPos & 0xffff;
                String text = (String) SheetCanvas.dialogPayload;
                int textLen = text.length();
                boolean needsRepaint = false;
                switch (keyCode) {
                case KEY_POUND:
                    SheetCanvas.inputMode = IME_NONE;
                    popToScreen(SCR_SHEET);
                    return;
                // Repeated presses cycle through $ . - %
                case KEY_STAR: {
                    id = '$';
                    int lastKeyCode = (int) ((lastKeyTime & 0xFFFFFFFF00000000L) >> 32);
                    long lastTime = lastKeyTime & 0xFFFFFFFFL;
                    // A repeat counts only for the same key within 1500 ms with a char before the
                    // caret; that char is removed and replaced by the next in the cycle, and '%'
                    // wraps back to '$'. Any other char before the caret means a new '$' is
                    // inserted. Example: "12$" with the caret at the end and star again within 1.5
                    // s gives "12.".
                    if (keyCode == lastKeyCode && ((t - lastTime) <= 1500)
                            && pos > 0) {
                        boolean inText = true;
                        char curChar = text.charAt(pos - 1);
                        if (curChar == '$') {
                            id = '.';
                        } else if (curChar == '.') {
                            id = '-';
                        } else if (curChar == '-') {
                            id = '%';
                        } else if (curChar != '%') {
                            inText = false;
                        }

                        if (inText) {
                            if (pos >= textLen) {
                                text = text.substring(0, textLen - 1);
                            } else {
                                text = text.substring(0, pos - 1)
                                        + text.substring(pos);
                            }
                            textLen--;
                            pos--;
                        }
                    }
                    break;
                }
                // Numbers
                case KEY_NUM0:
                case KEY_NUM1:
                case KEY_NUM2:
                case KEY_NUM3:
                case KEY_NUM4:
                case KEY_NUM5:
                case KEY_NUM6:
                case KEY_NUM7:
                case KEY_NUM8:
                case KEY_NUM9:
                    // MIDP number key codes equal the character codes of '0'..'9', so the code
                    // itself is inserted as the char.
                    id = keyCode;
                    break;
                // Navigation
                default:
                    switch (getGameAction(keyCode)) {
                    // Left and right move the caret, wrapping between the start and the end of the
                    // text.
                    case LEFT:
                        --pos;
                        if (pos < 0) {
                            pos = textLen;
                        }
                        needsRepaint = true;
                        break;
                    case RIGHT:
                        ++pos;
                        if (pos > textLen) {
                            pos = 0;
                        }
                        needsRepaint = true;
                        break;
                    default:
                        break;
                    }
                    break;
                }
                // Inserts the chosen char at the caret, then moves the caret past it.
                if (id != -1) {
                    if (pos <= 0) {
                        text = (char) id + text;
                    } else if (pos >= textLen) {
                        text = text + (char) id;
                    } else {
                        text = text.substring(0, pos) + (char) id
                                + text.substring(pos);
                    }
                    pos++;
                    needsRepaint = true;
                    SheetCanvas.dialogPayload = text;
                }
                if (needsRepaint) {
                    // Only the caret bits change; the window start in the high bits is kept for
                    // paint to adjust.
                    SheetCanvas.caretPos &= 0xffff0000;
                    SheetCanvas.caretPos |= pos;
                    repaint(SheetCanvas.dialogX, SheetCanvas.dialogY,
                            SheetCanvas.dialogWidth + 1,
                            SheetCanvas.dialogHeight + 1);
                }
                return;
            }

            default:
                switch (keyCode) {
                // Normal mode: 2, 8, 4 and 6 step the cursor, 1, 3, 7 and 9 page up, down, left
                // and right, 5 edits, * toggles first and last row, 0 toggles first and last
                // column, and # enters mode 1.
                case KEY_POUND:
                    SheetCanvas.inputMode = IME_MODE_1;
                    repaint(0, 0, SheetCanvas.headerWidth, SheetCanvas.rowHeight);
                    return;
                case KEY_NUM1:
                    navigate(UP, true);
                    break;
                case KEY_NUM2:
                    navigate(UP, false);
                    break;
                case KEY_NUM3:
                    navigate(DOWN, true);
                    break;
                case KEY_NUM4:
                    navigate(LEFT, false);
                    break;
                case KEY_NUM5:
                    openEditor(-1, -1);
                    break;
                case KEY_NUM6:
                    navigate(RIGHT, false);
                    break;
                case KEY_NUM7:
                    navigate(LEFT, true);
                    break;
                case KEY_NUM8:
                    navigate(DOWN, false);
                    break;
                case KEY_NUM9:
                    navigate(RIGHT, true);
                    break;
                case KEY_NUM0:
                    navigate(GAME_B, true);
                    break;
                case KEY_STAR:
                    navigate(GAME_A, true);
                    break;
                default:
                    // Device arrow keys page rather than step when the device has pointer events;
                    // fire opens the editor.
                    int gameAction = getGameAction(keyCode);
                    switch (gameAction) {
                    case LEFT:
                    case RIGHT:
                    case UP:
                    case DOWN:
                        navigate(gameAction, hasPointerEvents());
                        break;
                    case FIRE:
                        openEditor(-1, -1);
                        break;
                    default:
                        break;
                    }
                    break;
                }
                return;
            }
        }
        // Handle all exceptions, notably memory errors
        catch (OutOfMemoryError ex) {
            if (FormulaCell.printErrors) {
                ex.printStackTrace();
            }
            showError("Error", "#MEM!");
            return;
        } catch (Throwable ex) {
            if (FormulaCell.printErrors) {
                ex.printStackTrace();
            }
            showError("Error", ex.getMessage());
            return;
        }
    }

    /**
     * A held key acts as repeated presses.
     */
    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Records the screen on the history stack, makes it current, and sets both screen ids and the
     * displayable that workers read from.
     */
    private void pushScreen(Displayable d, String id) {
        SheetCanvas.history.addElement(new Object[] { d, id });
        SheetCanvas.screenId = id;
        SheetCanvas.lastScreenId = id;
        SheetCanvas.currentDisplayable = d;
        display.setCurrent(d);
    }

    /**
     * Returns to the newest history entry with the given id, removing every entry above it while
     * keeping that one; with id null it returns to the newest entry that is not the screen now
     * shown. If the current screen already has the id, it is just shown again. Example: with a
     * dialog over the grid, screenId is SCR_DIALOG, so popToScreen(null) stops at the sheet entry
     * on top and shows the grid.
     */
    private void popToScreen(String id) {
        Object[] data;
        Displayable d, dm = null;
        d = display.getCurrent();
        if (SheetCanvas.screenId == id) {
            display.setCurrent(d);
            return;
        }
        String screenId;
        screenId = null;
        for (int i = SheetCanvas.history.size() - 1; i >= 0; --i) {
            data = (Object[]) SheetCanvas.history.elementAt(i);
            dm = (Displayable) data[0];
            screenId = (String) data[1];
            // A null id stops at the first entry that differs from the current screen in
            // displayable or id; a given id stops only on an entry with that very id object.
            if (((d != dm || SheetCanvas.screenId != screenId) && id == null)
                    || id == data[1]) {
                break;
            }
            SheetCanvas.history.removeElementAt(i);
        }
        SheetCanvas.lastScreenId = SheetCanvas.screenId = screenId;
        SheetCanvas.currentDisplayable = dm;
        // A main-menu return by id resets its selection to the first item; a return to the grid
        // restores Options and Quit, which showDialog had removed.
        if (id != null && SheetCanvas.screenId == SCR_MAINMENU) {
            ((List) dm).setSelectedIndex(0, true);
        } else if (SheetCanvas.screenId == SCR_SHEET) {
            setSheetCommands();
            this.repaint();
        }
        display.setCurrent(dm);
    }

    /**
     * busyTask is set first so handlers ignore input from here on. With a message a wait dialog is
     * shown and an animation thread steps its bar; without one, neither starts. Both threads run
     * this object's run.
     */
    private void startTask(int taskId, String msg) {
        SheetCanvas.busyTask = taskId;
        if (msg != null) {
            showWaitDialog(msg);
            SheetCanvas.animThread = new Thread(this);
            SheetCanvas.animThread.start();
        }
        SheetCanvas.workerThread = new Thread(this);
        SheetCanvas.workerThread.start();
    }

    /**
     * Runs on the event thread through callSerially once the worker ends. caretPos -1 stops the
     * animation and busyTask -1 re-enables input before the follow-up screen is chosen per task.
     */
    private void finishTask(int taskId) {
        SheetCanvas.caretPos = -1;
        SheetCanvas.animThread = SheetCanvas.workerThread = null;
        SheetCanvas.busyTask = -1;
        switch (taskId) {
        case TASK_LOCAL_LIST:
            // After a status message, returns to the screen id kept in dialogPayload.
            popToScreen((String) SheetCanvas.dialogPayload);
            break;
        case TASK_SAVE_LOCAL_SHEET:
        case TASK_SAVE_REMOTE_SHEET:
            popToScreen(SCR_SHEET);
            break;
        case TASK_OPEN_LOCAL_SHEET:
        case TASK_OPEN_REMOTE_SHEET:
            initSheetView();
            break;
        case TASK_SERVER_LIST:
            showOpenList(true, (String[]) SheetCanvas.dialogPayload);
            break;
        case TASK_SAVE_SERVER_LIST:
            // The worker set TRUE when a sheet of that name is already on the server; ask before
            // overwriting, otherwise save straight away.
            if (DateStrings.TRUE == SheetCanvas.dialogPayload) {
                confirm("Sheet [" + sheet.getName() + "] exists! Overwrite?",
                        "Save To Server", true);
            } else {
                startTask(TASK_SAVE_REMOTE_SHEET, "Saving\nSheet");
            }
            break;
        case TASK_DELETE_LOCAL_SHEET:
            // Goes back one screen, to the delete list the worker already pruned.
            popToScreen(null);
            break;
        case TASK_DELETE_SERVER_LIST:
            showDeleteList(true, (String[]) SheetCanvas.dialogPayload);
            break;
        case TASK_DELETE_REMOTE_SHEET:
            popToScreen(SCR_DELETE_SERVER);
            break;
        // Restores the screen that was active before the dialog; the alert shows over the last
        // pushed displayable and returns to it when dismissed.
        case TASK_ERROR:
            SheetCanvas.screenId = SheetCanvas.lastScreenId;
            if (SCR_SHEET == SheetCanvas.screenId) {
                setSheetCommands();
            }
            showErrorAlert("Error", (String) SheetCanvas.dialogPayload,
                    SheetCanvas.currentDisplayable);
            break;
        default:
            break;
        }
        repaint();
    }

    /**
     * Calls compactMemory(false) on the sheet, then evaluates every cell in the visible range so
     * paint finds values ready; with bounds at -1 the loops run no cells.
     */
    private void loadCells() {
        sheet.compactMemory(false);
        for (int col = SheetCanvas.firstCol; col <= SheetCanvas.lastVisibleCol; ++col) {
            for (int row = SheetCanvas.firstRow; row <= SheetCanvas.lastVisibleRow; ++row) {
                FormulaCell cell = sheet.getCell(
                        FormulaCell.toIndex(col, row), false);
                if (cell != null) {
                    cell.getValueQuietly(); // Ensure its evaluated
                }
            }
        }
        SheetCanvas.needsRedraw = false;
    }

    /**
     * Three roles chosen by the calling thread: the worker does busyTask's job, the animation
     * thread steps the wait bar, and any other caller, the event thread through callSerially, runs
     * finishTask.
     */
    public void run() {
        String msg;
        Thread t = Thread.currentThread();
        if (t == SheetCanvas.workerThread) {
            msg = null;
            long st = System.currentTimeMillis();
            try {
                switch (SheetCanvas.busyTask) {
                // Status messages use this pause so the text stays visible briefly.
                case TASK_LOCAL_LIST:
                    Thread.sleep(250);
                    break;

                case TASK_OPEN_LOCAL_SHEET:
                    msg = "Open Sheet";
                    sheet = store.openSheet(selectedItem(SheetCanvas.currentDisplayable));
                    loadCells();
                    break;

                case TASK_SAVE_LOCAL_SHEET:
                    msg = "Save Sheet";
                    // Save As is recognised by lastScreenId still being the Save As text box,
                    // whose text is the new name; this also holds after the overwrite question,
                    // since showDialog leaves lastScreenId alone. Otherwise null is passed as the
                    // name.
                    if ("Save As" == SheetCanvas.lastScreenId) {
                        store.storeSheet(sheet, getTextBoxText(SheetCanvas.currentDisplayable));
                    } else {
                        store.storeSheet(sheet, null);
                    }
                    loadCells();
                    break;

                case TASK_DELETE_LOCAL_SHEET:
                    msg = "Delete Sheet";
                    store.deleteSheet(selectedItem(SheetCanvas.currentDisplayable));
                    deleteSelectedItem(SheetCanvas.currentDisplayable);
                    break;

                case TASK_SERVER_LIST:
                    msg = "Open Sheet (Server)";
                {
                    final Object[] data;
                    // Takes every element at an even index of listRemote's result as a sheet name,
                    // so the list has half the array's length.
                    data = store.listRemote(null);
                    final String[] nodes;
                    nodes = new String[data.length / 2];
                    for (int i = 0; i < nodes.length; ++i) {
                        nodes[i] = (String) data[i * 2];
                    }
                    SheetCanvas.dialogPayload = nodes;
                    break;
                }

                case TASK_OPEN_REMOTE_SHEET:
                    msg = "Open Sheet (Server)";
                    sheet = store.loadRemote(selectedItem(SheetCanvas.currentDisplayable));
                    loadCells();
                    break;

                case TASK_SAVE_SERVER_LIST:
                    msg = "Save Sheet (Server)";
                    sheet.compactMemory(true);
                    SheetCanvas.dialogPayload = store.existsRemote(sheet
                            .getName()) ? DateStrings.TRUE : DateStrings.FALSE;
                    break;

                case TASK_SAVE_REMOTE_SHEET:
                    msg = "Save Sheet (Server)";
                    store.saveRemote(sheet);
                    loadCells();
                    break;

                case TASK_DELETE_SERVER_LIST:
                    msg = "Delete Sheet (Server)";
                {
                    final Object[] data;
                    data = store.listRemote(null);
                    final String[] nodes;
                    nodes = new String[data.length / 2];
                    for (int i = 0; i < nodes.length; ++i) {
                        nodes[i] = (String) data[i * 2];
                    }
                    SheetCanvas.dialogPayload = nodes;
                    break;
                }

                case TASK_DELETE_REMOTE_SHEET:
                    msg = "Delete Sheet (Server)";
                    store.deleteRemote(selectedItem(SheetCanvas.currentDisplayable));
                    deleteSelectedItem(SheetCanvas.currentDisplayable);
                    break;

                default:
                    break;
                }
            } catch (Throwable ex) {
                // On failure the task becomes TASK_ERROR and dialogPayload carries "Fail to " plus
                // the action plus "! " and the exception message; caretPos -1 stops the animation
                // at once.
                synchronized (this) {
                    SheetCanvas.caretPos = -1;
                }
                SheetCanvas.busyTask = TASK_ERROR;
                msg = "Fail to " + msg + "! ";
                if (ex.getMessage() != null) {
                    msg += ex.getMessage();
                }
                SheetCanvas.dialogPayload = msg;
            }
            // Jobs that finish in under a second wait 800 ms more so the wait dialog does not just
            // flash.
            if (System.currentTimeMillis() - st < 1000) {
                try {
                    Thread.sleep(800);
                } catch (InterruptedException ex) {
                }
            }
            // Stops the animation loop before handing control back to the event thread.
            synchronized (this) {
                SheetCanvas.caretPos = -1;
            }
            display.callSerially(this);
        } else if (t == SheetCanvas.animThread) {
            // Every 100 ms steps the counter under the lock and repaints only the dialog box,
            // until the worker or finishTask sets caretPos to -1.
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
                synchronized (this) {
                    if (SheetCanvas.caretPos == -1) {
                        break;
                    }
                    ++SheetCanvas.caretPos;
                    if (SheetCanvas.caretPos >= Integer.MAX_VALUE) {
                        SheetCanvas.caretPos = 0;
                    }
                }
                repaint(SheetCanvas.dialogX, SheetCanvas.dialogY,
                        SheetCanvas.dialogWidth + 1,
                        SheetCanvas.dialogHeight + 1);
            }
        } else {
            finishTask(SheetCanvas.busyTask);
        }
    }

    /**
     * Opens a full-screen TextBox on the cursor cell under the SCR_EDIT id, which commandAction
     * commits on OK. Negative constraints mean free text of up to 100 characters, and an empty
     * cell starts with "=" unless the box is numeric. TextBox throws IllegalArgumentException when
     * the text does not fit the size or constraints, which becomes a "Fail to Edit" alert.
     */
    private void openEditor(int maxSize, int constraints) {
        try {
            Displayable d;
            FormulaCell cell;
            int x = FormulaCell.toIndex(cursorCol, cursorRow);
            String title = "Edit: " + FormulaCell.formatIndex(x);
            String text;
            cell = sheet.getCell(x, false);
            if (cell == null) {
                text = "";
            } else {
                text = cell.getText();
            }
            if (constraints != TextField.NUMERIC
                    && (text == null || text.length() == 0)) {
                text = "=";
            }
            if (constraints < 0) {
                d = new TextBox(title, text, 100, TextField.ANY);
            } else {
                d = new TextBox(title, text, maxSize, constraints);
            }
            d.addCommand(okCommand);
            d.addCommand(cancelCommand);
            d.setCommandListener(this);
            pushScreen(d, SCR_EDIT);
        } catch (IllegalArgumentException ex) {
            showError("Error", "Fail to Edit");
        }
    }

    /**
     * Uses the title as the screen id, so commandAction finds the handler by the same literal, as
     * with "Column Width".
     */
    private void openTextBox(String title, String text, int maxSize,
            int constraints) {
        Displayable d = new TextBox(title, text, maxSize, constraints);
        d.addCommand(okCommand);
        d.addCommand(cancelCommand);
        d.setCommandListener(this);
        pushScreen(d, title);
    }

    /**
     * A missing image resource gives null, and the list item then shows text only.
     */
    private Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Item order matches the index switch in commandAction: open, new, delete, settings.
     */
    public void showMainMenu() {
        List m;
        m = new List("MiniExcel", Choice.IMPLICIT);
        m.addCommand(exitCommand);
        m.setCommandListener(this);
        m.append("Open Sheet", loadImage("/open.png"));
        m.append("New Sheet", loadImage("/new.png"));
        m.append("Delete Sheet", loadImage("/delete.png"));
        m.append("Settings", loadImage("/settings.png"));
        pushScreen(m, SCR_MAINMENU);
    }

    /**
     * The commands are made on first use, so they may still be null here. MIDP makes removing null
     * a no-op, but MicroEmulator 2.0.3 throws.
     */
    public void removeCommand(Command cmd) {
        if (cmd != null) {
            super.removeCommand(cmd);
        }
    }

    /**
     * Swaps the dialog commands for the grid's Options and Quit; commands not yet created are
     * skipped by the removeCommand override.
     */
    private void setSheetCommands() {
        removeCommand(yesCommand);
        removeCommand(noCommand);
        removeCommand(okCommand);
        removeCommand(clearCommand);
        addCommand(optionsCommand);
        addCommand(quitCommand);
    }

    /**
     * Shows the current sheet in the grid from A1 with no range anchor and normal key mode. The
     * first call also builds the grid commands and metrics: with a 6 px digit, the default column
     * is 44 px and the row-number column 14 px.
     */
    private void initSheetView() {
        if (SheetCanvas.optionsCommand == null) {
            SheetCanvas.optionsCommand = new Command("Options",
                    Command.SCREEN, 0);
            SheetCanvas.quitCommand = new Command("Quit", Command.BACK, 0);
            SheetCanvas.canvasWidth = getWidth();
            SheetCanvas.canvasHeight = getHeight();
            SheetCanvas.gridFont = Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_PLAIN, Font.SIZE_SMALL);
            if (display.isColor()) {
                SheetCanvas.gridBackground = 0xC0C0C0;
            } else {
                SheetCanvas.gridBackground = 0xFFFFFF;
            }
            SheetCanvas.digitWidth = SheetCanvas.gridFont.charWidth('9');
            SheetCanvas.rowHeight = SheetCanvas.gridFont.getHeight() + 2;
            SheetCanvas.defaultColumnWidth = SheetCanvas.digitWidth * 7 + 2;
            SheetCanvas.headerWidth = SheetCanvas.digitWidth * 2 + 2;
            setCommandListener(this);
        }
        SheetCanvas.firstRow = SheetCanvas.firstCol = SheetCanvas.cursorRow = SheetCanvas.cursorCol = 0;
        SheetCanvas.rangeStartRow = SheetCanvas.rangeStartCol = -1;
        // Forces computeVisibleBounds to measure again on first use.
        SheetCanvas.lastVisibleCol = SheetCanvas.lastVisibleRow = -1;
        SheetCanvas.inputMode = IME_NONE;
        pushScreen(this, SCR_SHEET);
        setSheetCommands();
    }

    /**
     * Item order matches the SCR_MMENU switch: Sheet (the save menu), Cell, Column, Row.
     */
    private void showSheetMenu() {
        List m;
        m = new List("MiniExcel", Choice.IMPLICIT);
        m.addCommand(backCommand);
        m.setCommandListener(this);
        m.append("Sheet", null);
        m.append("Cell", null);
        m.append("Column", null);
        m.append("Row", null);
        pushScreen(m, SCR_MMENU);
    }

    /**
     * Screen id "Sheet" is a different string from SCR_SHEET's value, so it has its own handler;
     * items map to save, save as and save to server.
     */
    private void showSaveMenu() {
        List m;
        m = new List("Sheet", Choice.IMPLICIT);
        m.addCommand(backCommand);
        m.setCommandListener(this);
        m.append("Save", null);
        m.append("Save As", null);
        m.append("Save To Server", null);
        pushScreen(m, "Sheet");
    }

    /**
     * Name box of up to 32 characters prefilled with the sheet name; the "Save As" id is also what
     * the save task checks to pick up the new name.
     */
    private void showSaveAsDialog() throws Throwable {
        Displayable d;
        d = new TextBox("Save As", sheet.getName(), 32, TextField.ANY);
        d.addCommand(okCommand);
        d.addCommand(backCommand);
        d.setCommandListener(this);
        pushScreen(d, "Save As");
    }

    /**
     * Paste is added as the fourth item only once something was cut or copied, so index 3 cannot
     * arrive before that.
     */
    private void showCellMenu() {
        List m;
        m = new List("Cell", Choice.IMPLICIT);
        m.addCommand(backCommand);
        m.setCommandListener(this);
        m.append("Edit", null);
        m.append("Cut", null);
        m.append("Copy", null);
        if (SheetCanvas.clipboardMode >= 0) {
            m.append("Paste", null);
        }
        pushScreen(m, "Cell");
    }

    private String cellName(int col, int row) {
        return FormulaCell.formatIndex(FormulaCell.toIndex(col, row));
    }

    private String rangeName(int c1, int r1, int c2, int r2) {
        return cellName(c1, r1) + ":" + cellName(c2, r2);
    }

    /**
     * Two presses of the same operation make a range: the first cuts or copies the cursor cell and
     * anchors there, the second asks whether to take the range from the anchor to the cursor.
     * bRange true, from a Yes, defines the block from anchor to cursor and clears the anchor.
     * Example: Copy at B2, move to D5, Copy again, Yes gives B2:D5.
     */
    private void cutOrCopy(boolean bCut, boolean bRange) {
        if (bRange) {
            if (bCut) {
                showDialog("Cut Range "
                        + rangeName(SheetCanvas.rangeStartCol,
                                SheetCanvas.rangeStartRow, cursorCol, cursorRow),
                        SCR_SHEET, DIALOG_PROCESS);
            } else {
                showDialog("Copy Range "
                        + rangeName(SheetCanvas.rangeStartCol,
                                SheetCanvas.rangeStartRow, cursorCol, cursorRow),
                        SCR_SHEET, DIALOG_PROCESS);
            }
            sheet.defineBlock(SheetCanvas.rangeStartCol,
                    SheetCanvas.rangeStartRow, cursorCol, cursorRow, bCut, true);
            SheetCanvas.rangeStartCol = SheetCanvas.rangeStartRow = -1;
            return;
        }
        // Switching between cut and copy drops the anchor, so the next press acts on a single
        // cell.
        if ((bCut && SheetCanvas.clipboardMode != CLIPBOARD_CUT)
                || (!bCut && SheetCanvas.clipboardMode != CLIPBOARD_COPY)) {
            SheetCanvas.rangeStartCol = SheetCanvas.rangeStartRow = -1;
        }
        if (SheetCanvas.rangeStartCol >= 0) {
            String cmd;
            if (bCut) {
                cmd = "Cut the range?";
            } else {
                cmd = "Copy the range?";
            }
            // The answer comes back through commandAction under payload "Cut" for both cut and
            // copy; clipboardMode tells them apart.
            confirm(cmd, "Cut", true);
        } else {
            if (bCut) {
                showDialog("Cut " + cellName(cursorCol, cursorRow), SCR_SHEET,
                        DIALOG_PROCESS);
            } else {
                showDialog("Copy " + cellName(cursorCol, cursorRow), SCR_SHEET,
                        DIALOG_PROCESS);
            }
            sheet.defineBlock(cursorCol, cursorRow, cursorCol, cursorRow, bCut,
                    false);
            SheetCanvas.rangeStartCol = cursorCol;
            SheetCanvas.rangeStartRow = cursorRow;
        }
        // Set even while the range question is open, since the Yes or No handler reads it to
        // choose cut or copy.
        SheetCanvas.clipboardMode = bCut ? CLIPBOARD_CUT : CLIPBOARD_COPY;
    }

    /**
     * Nothing happens before a first cut or copy; otherwise the saved block is pasted at the
     * cursor cell.
     */
    private void paste() {
        if (SheetCanvas.clipboardMode < 0) {
            return;
        }
        showDialog("Paste " + cellName(cursorCol, cursorRow), SCR_SHEET,
                DIALOG_PROCESS);
        sheet.pasteSavedBlock(cursorCol, cursorRow);
    }

    /**
     * Items map to insert, delete, and a width text box.
     */
    private void showColumnMenu() {
        List m;
        m = new List("Column", Choice.IMPLICIT);
        m.addCommand(backCommand);
        m.setCommandListener(this);
        m.append("Insert", null);
        m.append("Delete", null);
        m.append("Width", null);
        pushScreen(m, "Column");
    }

    /**
     * Items map to insert and delete at the cursor row.
     */
    private void showRowMenu() {
        List m;
        m = new List("Row", Choice.IMPLICIT);
        m.addCommand(backCommand);
        m.setCommandListener(this);
        m.append("Insert", null);
        m.append("Delete", null);
        pushScreen(m, "Row");
    }

    /**
     * The alert stays until dismissed, then returns to the screen that was current.
     */
    private void showAlert(String type, String text) {
        final Alert dia;
        dia = new Alert(type);
        dia.setTimeout(Alert.FOREVER);
        dia.setString(text);
        display.setCurrent(dia, display.getCurrent());
    }

    /**
     * Server lists show names only. The local list adds "<New Sheet>" when no sheet is stored and
     * always ends with "<From Server>"; commandAction matches both with == against the same
     * literals.
     */
    private void showOpenList(boolean isServer, String[] nodes) {
        List m;
        String sid;
        if (isServer) {
            sid = SCR_OPEN_SERVER;
        } else {
            sid = SCR_OPEN_LOCAL;
        }
        m = new List(sid, Choice.IMPLICIT);
        m.addCommand(backCommand);
        m.setCommandListener(this);
        for (int i = 0; i < nodes.length; ++i) {
            m.append(nodes[i], null);
        }
        if (!isServer) {
            if (nodes.length == 0) {
                m.append("<New Sheet>", null);
            }
            m.append("<From Server>", null);
        }
        pushScreen(m, sid);
    }

    /**
     * Creates a sheet with a null name and shows it in the grid.
     */
    private void newSheet() {
        sheet = store.createSheet((String) null);
        initSheetView();
    }

    /**
     * The local list ends with the fromServerLabel object, which commandAction compares by
     * reference.
     */
    private void showDeleteList(boolean isServer, String[] nodes) {
        List m;
        String sid;
        if (isServer) {
            sid = SCR_DELETE_SERVER;
        } else {
            sid = SCR_DELETE;
        }
        m = new List(sid, Choice.IMPLICIT);
        m.addCommand(backCommand);
        m.setCommandListener(this);
        for (int i = 0; i < nodes.length; ++i) {
            m.append(nodes[i], null);
        }
        if (!isServer) {
            m.append(fromServerLabel, null);
        }
        pushScreen(m, sid);
    }

    /**
     * Runs the collector first, then shows free heap bytes and, in brackets, total heap bytes.
     */
    private void showMemory() {
        final Runtime rt;
        final StringBuffer msg;

        rt = Runtime.getRuntime();
        rt.gc();// We want to release garbage

        msg = new StringBuffer(25);
        msg.append(Long.toString(rt.freeMemory()));
        msg.append(' ');
        msg.append('[');
        msg.append(Long.toString(rt.totalMemory()));
        msg.append(']');

        showAlert("MEMORY", msg.toString());
    }

    /**
     * The empty synchronized block waits until no other thread holds the store's monitor before
     * the menu is built.
     */
    private void showSettingsMenu() {
        List m;
        synchronized (store) {
        }
        m = new List("Settings", Choice.IMPLICIT);
        m.addCommand(backCommand);
        m.setCommandListener(this);
        m.append("Server", loadImage("/server.png"));
        m.append("Number", loadImage("/number.png"));
        m.append("Date/Time", loadImage("/time.png"));
        pushScreen(m, "Settings");
    }

    /**
     * Returns false without showing anything when autoSkip is set and URL, user and password are
     * all non-empty, so the caller starts its server task directly. Otherwise the form is pushed
     * under sid, whose identity tells commandAction which task follows OK; field order URL, user,
     * password matches saveServerSettings.
     */
    private boolean showServerSettings(String sid, boolean autoSkip) {
        Form f;
        if (autoSkip && !("".equals(SheetCanvas.store.serverUrl))
                && !("".equals(SheetCanvas.store.userId))
                && !("".equals(SheetCanvas.store.password))) {
            return false;
        }
        f = new Form(sid);
        f.addCommand(okCommand);
        f.addCommand(backCommand);
        f.setCommandListener(this);
        f.append(new TextField("Server", SheetCanvas.store.serverUrl, 250,
                TextField.ANY));
        f.append(new TextField("User Id", SheetCanvas.store.userId, 50,
                TextField.ANY));
        f.append(new TextField("Password", SheetCanvas.store.password, 50,
                TextField.PASSWORD));
        pushScreen(f, sid);
        return true;
    }

    private void saveServerSettings(Displayable d) throws RecordStoreException,
            IOException {
        String url = getFieldText(d, 0);
        String userId = getFieldText(d, 1);
        String password = getFieldText(d, 2);
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new RuntimeException("Invalid server url");
        }
        SheetCanvas.store.serverUrl = url;
        SheetCanvas.store.userId = userId;
        SheetCanvas.store.password = password;
        store.save();
    }

    /**
     * The decimal field takes at most two digits; the OK handler accepts only 0 to 6.
     */
    private void showNumberSettings() {
        Form f;
        ChoiceGroup negativeRed;
        f = new Form("Number");
        negativeRed = new ChoiceGroup("Negative Numbers Reds", Choice.EXCLUSIVE,
                new String[] { "TRUE", "FALSE" }, null);
        if (SheetCanvas.store.negativeRed) {
            negativeRed.setSelectedIndex(0, true);
        } else {
            negativeRed.setSelectedIndex(1, true);
        }
        f.addCommand(okCommand);
        f.addCommand(backCommand);
        f.setCommandListener(this);
        f.append(new TextField("Currency Symbol",
                SheetCanvas.store.currencySymbol, 10,
                TextField.ANY));
        f.append(new TextField("Currency Decimal",
                String.valueOf(SheetCanvas.store.precision), 2,
                TextField.NUMERIC));
        // Field order must match the "Number" handler in commandAction: symbol at 0, decimals at
        // 1, choice at 2. Choice index 0 ("TRUE") turns negativeRed on.
        f.append(negativeRed);
        pushScreen(f, "Number");
    }

    /**
     * Choice order must stay in step with the Date/Time handler: date order at 0, clock mode at 1,
     * separator at 2. The first two indexes go straight to DateStrings; the separator maps 0 to
     * '/', 1 to '-', 2 to '.', and any other stored separator shows as slash.
     */
    private void showDateSettings() {
        Form f;
        ChoiceGroup c;
        f = new Form("Date/Time");
        f.addCommand(okCommand);
        f.addCommand(backCommand);
        f.setCommandListener(this);
        c = new ChoiceGroup("Date Format", Choice.EXCLUSIVE, new String[] {
            "DD MM YY", "MM DD YY", "DD MM YYYY", "MM DD YYYY" }, null);
        c.setSelectedIndex(DateStrings.getDateOrder(), true);
        f.append(c);
        c = new ChoiceGroup("Time Format", Choice.EXCLUSIVE, new String[] {
                "24 HOUR", "12 HOUR" }, null);
        c.setSelectedIndex(DateStrings.getClockMode(), true);
        f.append(c);
        c = new ChoiceGroup("Date Seperator", Choice.EXCLUSIVE, new String[] {
                "/ (Slash)", "- (Dash)", ". (Dot)" }, null);
        switch (DateStrings.getDateSeparator()) {
        case '-':
            c.setSelectedIndex(1, true);
            break;
        case '.':
            c.setSelectedIndex(2, true);
            break;
        case '/':
        default:
            c.setSelectedIndex(0, true);
            break;
        }
        f.append(c);
        pushScreen(f, "Date/Time");
    }

    /**
     * Modal error alert; with a back screen it returns there when dismissed, without one the
     * display returns to whatever was current.
     */
    private void showErrorAlert(String title, String msg, Displayable back) {
        Alert dia;
        dia = new Alert(title, msg, null, AlertType.ERROR);
        dia.setTimeout(Alert.FOREVER);
        if (back == null) {
            display.setCurrent(dia);
        } else {
            display.setCurrent(dia, back);
        }
    }

    private void showError(String title, String msg) {
        showErrorAlert(title, msg, null);
    }

    private void initDialogLayout() {
        if (SheetCanvas.yesCommand != null) {
            return;
        }
        SheetCanvas.yesCommand = new Command("Yes", Command.OK, 0);
        SheetCanvas.noCommand = new Command("No", Command.CANCEL, 0);
        SheetCanvas.clearCommand = new Command("Clear", Command.BACK, 0);
        SheetCanvas.canvasWidth = getWidth();
        SheetCanvas.canvasHeight = getHeight();
        SheetCanvas.dialogFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        if (display.isColor()) {
            SheetCanvas.highlightColor = 0x99CCFF;
        } else {
            SheetCanvas.highlightColor = 0xFFFFFF;
        }
        int w = SheetCanvas.dialogFont.charWidth('W');
        int h = SheetCanvas.dialogFont.getHeight();
        SheetCanvas.dialogWidth = w * 16 + 8;
        SheetCanvas.dialogHeight = h * 4 + 10;
        if (SheetCanvas.dialogWidth >= SheetCanvas.canvasWidth) {
            SheetCanvas.dialogWidth = SheetCanvas.canvasWidth - 6;
        }
        if (SheetCanvas.dialogHeight >= SheetCanvas.canvasHeight) {
            SheetCanvas.dialogHeight = SheetCanvas.canvasHeight - 12;
        }
        SheetCanvas.dialogX = (SheetCanvas.canvasWidth - SheetCanvas.dialogWidth) / 2;
        SheetCanvas.dialogY = (SheetCanvas.canvasHeight - SheetCanvas.dialogHeight) / 2;
        setCommandListener(this);
    }

    /**
     * Puts the canvas into dialog mode, choosing commands and caretPos by kind. Options and Quit
     * are removed; a confirmation shows Yes and No; a wait dialog starts the animation counter at
     * 0; the editor shows OK and Clear with the caret after the last char and window start 0; a
     * status message gets no commands and starts a pause task that returns to the payload screen.
     */
    private void showDialog(String msg, String payload, int wait) {
        initDialogLayout();
        removeCommand(optionsCommand);
        removeCommand(quitCommand);
        SheetCanvas.caretPos = -1;
        if (wait == DIALOG_CONFIRM) {
            removeCommand(okCommand);
            removeCommand(clearCommand);
            addCommand(yesCommand);
            addCommand(noCommand);
        } else {
            if (wait == DIALOG_WAIT) {
                SheetCanvas.caretPos = 0;
            } else if (wait == DIALOG_TEXT) {
                removeCommand(yesCommand);
                removeCommand(noCommand);
                addCommand(okCommand);
                addCommand(clearCommand);
                SheetCanvas.caretPos = payload.length();
            }
        }
        SheetCanvas.screenId = SCR_DIALOG;
        SheetCanvas.dialogText = msg;
        SheetCanvas.dialogPayload = payload;
        // Switches to the canvas when another screen is current; otherwise repaints only the
        // dialog box.
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        } else {
            repaint(SheetCanvas.dialogX, SheetCanvas.dialogY,
                    SheetCanvas.dialogWidth + 1, SheetCanvas.dialogHeight + 1);
        }
        if (wait == DIALOG_PROCESS) {
            startTask(TASK_LOCAL_LIST, null);
        }
    }

    /**
     * cmd becomes the payload naming the action, which commandAction checks when Yes or No
     * arrives.
     */
    private void confirm(String msg, String cmd, boolean delay) {
        showDialog(msg, cmd, DIALOG_CONFIRM);
    }

    private void showWaitDialog(String msg) {
        showDialog(msg, null, DIALOG_WAIT);
    }

    /**
     * Works only when d is a List.
     */
    private int selectedIndex(Displayable d) {
        return ((List) d).getSelectedIndex();
    }

    /**
     * Returns null when nothing is selected.
     */
    private String selectedItem(Displayable d) {
        List l;
        String name;
        l = (List) d;
        int selected = l.getSelectedIndex();
        if (selected == -1) {
            return null;
        }
        name = l.getString(selected);
        return name;
    }

    /**
     * Removes the chosen entry after a delete task, so the list shown on return is current.
     */
    private void deleteSelectedItem(Displayable d) {
        List l;
        int selected;
        l = (List) d;
        selected = l.getSelectedIndex();
        if (selected >= 0) {
            l.delete(selected);
        }
    }

    /**
     * Form items are read by position, so every form builder must keep its field order.
     */
    private String getFieldText(Displayable d, int pos) {
        return ((TextField) (((Form) d).get(pos))).getString();
    }

    private int getChoiceIndex(Displayable d, int pos) {
        return ((Choice) (((Form) d).get(pos))).getSelectedIndex();
    }

    private String getTextBoxText(Displayable d) {
        return ((TextBox) d).getString();
    }

    /**
     * Writes the edited text to the cursor cell and evaluates it; blank input removes the cell. If
     * evaluation throws, the old text comes back, or the cell is removed when it had none, an
     * alert shows the message, and false keeps the editor open.
     */
    private boolean commitCellEdit(String contents) {
        int index;
        FormulaCell cell;
        index = FormulaCell.toIndex(cursorCol, cursorRow);
        if (FormulaCell.isBlankFormula(contents)) {
            cell = sheet.getCell(index, false);
            if (cell != null) {
                sheet.removeCell(cell);
            }
        } else {
            String before;
            cell = sheet.getCell(index, true);
            before = cell.getText();
            cell.setContents(contents);
            try {
                cell.getValue();
            } catch (Throwable ex) {
                showError("Bad input error", ex.getMessage());
                if (FormulaCell.isBlankFormula(before)) {
                    sheet.removeCell(cell);
                } else {
                    cell.setContents(before);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Dispatches every command by screen id compared with ==, ignoring commands while a task runs.
     * Most branches return once handled; anything left over is treated as Back or Cancel, which
     * pops one screen, or reported as unknown. Errors, out-of-memory included, become alerts.
     */
    public void commandAction(Command c, Displayable d) {
        String screenLabel;
        clearDrag();
        if (SheetCanvas.busyTask != -1) {
            return;
        }
        try {
            // In the canvas editor, OK commits dialogPayload and returns to the grid, staying open
            // if evaluation fails; Clear deletes the char before the caret.
            if (SheetCanvas.inputMode == IME_EDIT) {
                if (c == okCommand) {
                    if (commitCellEdit((String) SheetCanvas.dialogPayload)) {
                        SheetCanvas.inputMode = IME_NONE;
                        popToScreen(SCR_SHEET);
                    }
                } else if (c == clearCommand) {
                    int pos = SheetCanvas.caretPos & 0xffff;
                    String text = (String) SheetCanvas.dialogPayload;
                    int textLen = text.length();
                    // Clear does nothing with the caret at the start. Example: "123" with the
                    // caret at 2 becomes "13" with the caret at 1.
                    if (pos > 0 && pos <= textLen) {
                        if (pos == textLen) {
                            --textLen;
                            text = text.substring(0, textLen);
                        } else {
                            text = text.substring(0, pos - 1)
                                    + text.substring(pos);
                        }
                        --pos;
                        SheetCanvas.dialogPayload = text;
                        SheetCanvas.caretPos &= 0xffff0000;
                        SheetCanvas.caretPos |= pos;
                        repaint(SheetCanvas.dialogX, SheetCanvas.dialogY,
                                SheetCanvas.dialogWidth + 1,
                                SheetCanvas.dialogHeight + 1);
                    }
                }
                return;
            }

            screenLabel = SheetCanvas.screenId;
            if (SCR_MAINMENU == screenLabel) {
                if (c == List.SELECT_COMMAND) {
                    Date today = new Date();
                    // Every main menu choice throws once more than 30 days have passed since
                    // store.lastModified, and the alert shows the exception message.
                    if ((SheetCanvas.store.lastModified + (30 * 24 * 3600L * 1000L)) < today
                            .getTime()) {
                        throw new RuntimeException(
                                "This is a trial version. You cannot perform this operation now! Please visit http://www.vendor.example/");
                    }
                    switch (selectedIndex(d)) {
                    case 0:
                        showOpenList(false, store.listSheetNames());
                        return;
                    case 1:
                        newSheet();
                        return;
                    case 2:
                        showDeleteList(false, store.listSheetNames());
                        return;
                    case 3:
                        showSettingsMenu();
                        return;
                    default:
                        break;
                    }
                } else if (c == exitCommand) {
                    midlet.notifyDestroyed();
                    return;
                }
            } else if (SCR_OPEN_LOCAL == screenLabel) {
                if (c == List.SELECT_COMMAND) {
                    String name = selectedItem(d);
                    // Special entries are found by comparing with the same literals that
                    // showOpenList appended.
                    if ("<From Server>" == name) {
                        if (!showServerSettings(serverScreenId, true)) {
                            startTask(TASK_SERVER_LIST, "Loading\nSheets");
                        }
                    } else if ("<New Sheet>" == name) {
                        newSheet();
                    } else {
                        startTask(TASK_OPEN_LOCAL_SHEET, "Opening\nSheet");
                    }
                    return;
                }
            } else if (SCR_OPEN_SERVER == screenLabel) {
                if (c == List.SELECT_COMMAND) {
                    selectedItem(d);
                    startTask(TASK_OPEN_REMOTE_SHEET, "Opening\nSheet");
                    return;
                }
            } else if (SCR_SHEET == screenLabel) {
                if (c == optionsCommand) {
                    showSheetMenu();
                    return;
                } else if (c == quitCommand) {
                    // Update level 2 asks before discarding; the confirmation carries SCR_SHEET as
                    // payload and is answered in the SCR_DIALOG branch.
                    if (sheet.getUpdateLevel() == 2) {
                        confirm("Quit without saving?", SCR_SHEET, true);
                    } else {
                        store.release(sheet);
                        sheet = null;
                        popToScreen(SCR_MAINMENU);
                    }
                    return;
                }
            } else if (SCR_EDIT == screenLabel) {
                if (c == okCommand) {
                    if (commitCellEdit(getTextBoxText(d))) {
                        popToScreen(SCR_SHEET);
                    }
                    return;
                }
            } else if (SCR_MMENU == screenLabel) {
                if (c == List.SELECT_COMMAND) {
                    // Indexes follow showSheetMenu's item order.
                    switch (selectedIndex(d)) {
                    case 2:
                        showColumnMenu();
                        break;
                    case 3:
                        showRowMenu();
                        break;
                    case 0:
                        showSaveMenu();
                        break;
                    case 1:
                        showCellMenu();
                        break;
                    }
                    return;
                }
            } else if ("Sheet" == screenLabel) {
                if (c == List.SELECT_COMMAND) {
                    switch (selectedIndex(d)) {
                    case 1:
                        showSaveAsDialog();
                        return;
                    case 0: {
                        startTask(TASK_SAVE_LOCAL_SHEET, "Saving\nSheet");
                        return;
                    }
                    case 2:
                        // With server details already filled in, goes straight to checking whether
                        // the name exists; otherwise the form comes first.
                        if (!showServerSettings(saveServerScreenId, true)) {
                            startTask(TASK_SAVE_SERVER_LIST, "Saving\nSheet");
                        }
                        return;
                    default:
                        break;
                    }
                }
            } else if ("Cell" == screenLabel) {
                if (c == List.SELECT_COMMAND) {
                    switch (selectedIndex(d)) {
                    case 0: {
                        openEditor(-1, -1);
                        break;
                    }
                    case 1: {
                        cutOrCopy(true, false);
                        break;
                    }
                    case 2: {
                        cutOrCopy(false, false);
                        break;
                    }
                    case 3: {
                        paste();
                        break;
                    }
                    }
                    return;
                }
            } else if ("Column" == screenLabel) {
                if (c == List.SELECT_COMMAND) {
                    switch (selectedIndex(d)) {
                    case 0: {
                        showDialog("Insert Column " + (char) ('A' + cursorCol),
                                SCR_SHEET, DIALOG_PROCESS);
                        sheet.shiftCells(true, true, cursorCol, 1);
                        break;
                    }
                    case 1: {
                        showDialog("Delete Column " + (char) ('A' + cursorCol),
                                SCR_SHEET, DIALOG_PROCESS);
                        sheet.shiftCells(false, true, cursorCol, 1);
                        break;
                    }
                    case 2:
                        // The width box shows the stored 1/64-digit value, e.g. 448 for a default
                        // column.
                        int w = rawColumnWidth(cursorCol);
                        openTextBox("Column Width", String.valueOf(w), 10,
                                TextField.NUMERIC);
                        break;
                    }
                    return;
                }
            } else if ("Column Width" == screenLabel) {
                // A bad number or width keeps the box open with an alert; any other command
                // returns to the grid.
                if (c == okCommand) {
                    int w;
                    String text = getTextBoxText(d);
                    try {
                        w = Integer.parseInt(text);
                        if (setColumnWidth(cursorCol, w)) {
                            popToScreen(SCR_SHEET);
                        } else {
                            showError("Error", "Invalid column width");
                        }
                    } catch (NumberFormatException ex) {
                        showError("Error", "Invalid column width");
                    }
                } else {
                    popToScreen(SCR_SHEET);
                }
                return;
            } else if ("Row" == screenLabel) {
                if (c == List.SELECT_COMMAND) {
                    switch (selectedIndex(d)) {
                    case 0: {
                        showDialog("Insert Row " + (cursorRow + 1), SCR_SHEET,
                                DIALOG_PROCESS);
                        sheet.shiftCells(true, false, cursorRow, 1);
                        break;
                    }
                    case 1: {
                        showDialog("Delete Row " + (cursorRow + 1), SCR_SHEET,
                                DIALOG_PROCESS);
                        sheet.shiftCells(false, false, cursorRow, 1);
                        break;
                    }
                    }
                    return;
                }
            } else if (SCR_DELETE == screenLabel) {
                if (c == List.SELECT_COMMAND) {
                    String name = selectedItem(d);
                    // fromServerLabel is matched by reference, so only the appended entry counts.
                    if (fromServerLabel == name) {
                        if (!showServerSettings(deleteServerScreenId, true)) {
                            startTask(TASK_DELETE_SERVER_LIST,
                                    "Deleting\nSheets");
                        }
                    } else {
                        confirm("Delete " + name + "?", SCR_DELETE, true);
                    }
                    return;
                }
            } else if (SCR_DELETE_SERVER == screenLabel) {
                if (c == List.SELECT_COMMAND) {
                    String name = selectedItem(d);
                    confirm("Delete " + name + "?", SCR_DELETE_SERVER, true);
                    return;
                }
            } else if (SCR_DIALOG == screenLabel) {
                // dialogPayload tells which confirmation is being answered. Yes runs its action;
                // any other answer falls through to popToScreen(null) and goes back, except the
                // Cut question, which handles No itself.
                if (SCR_SHEET == SheetCanvas.dialogPayload) {
                    if (c == yesCommand) {
                        store.release(sheet);
                        sheet = null;
                        popToScreen(SCR_MAINMENU);
                        return;
                    }
                } else if ("Save As" == SheetCanvas.dialogPayload) {
                    if (c == yesCommand) {
                        startTask(TASK_SAVE_LOCAL_SHEET, "Saving\nSheet");
                        return;
                    }
                } else if ("Save To Server" == SheetCanvas.dialogPayload) {
                    if (c == yesCommand) {
                        startTask(TASK_SAVE_REMOTE_SHEET, "Saving\nSheet");
                        return;
                    }
                } else if (SCR_DELETE == SheetCanvas.dialogPayload) {
                    if (c == yesCommand) {
                        startTask(TASK_DELETE_LOCAL_SHEET, "Deleting\nSheet");
                        return;
                    }
                } else if (SCR_DELETE_SERVER == SheetCanvas.dialogPayload) {
                    if (c == yesCommand) {
                        startTask(TASK_DELETE_REMOTE_SHEET, "Deleting\nSheet");
                        return;
                    }
                } else if ("Cut" == SheetCanvas.dialogPayload) {
                    // No clears the anchor and cuts or copies just the cursor cell, which leaves a
                    // new anchor there.
                    boolean bCut = (SheetCanvas.clipboardMode == CLIPBOARD_CUT);
                    if (c == yesCommand) {
                        cutOrCopy(bCut, true);
                        return;
                    } else {
                        SheetCanvas.rangeStartRow = SheetCanvas.rangeStartCol = -1;
                        cutOrCopy(bCut, false);
                        return;
                    }
                } else {
                    showError("Debug", "Unknown confirmation: "
                            + SheetCanvas.dialogPayload);
                }
                popToScreen(null);
                return;
            } else if ("Save As" == screenLabel) {
                if (c == okCommand) {
                    String text = getTextBoxText(d);
                    // Saving under the current name skips the overwrite question; an existing
                    // different name asks first.
                    if (DateStrings.equalObjects(text, sheet.getName())) {
                        startTask(TASK_SAVE_LOCAL_SHEET, "Saving\nSheet");
                        return;
                    }
                    if (store.sheetExists(text)) {
                        confirm("Sheet [" + text + "] exists! Overwrite?",
                                "Save As", true);
                    } else {
                        startTask(TASK_SAVE_LOCAL_SHEET, "Saving\nSheet");
                    }
                    return;
                }
            } else if ("Settings" == screenLabel) {
                if (c == List.SELECT_COMMAND) {
                    switch (selectedIndex(d)) {
                    case 1:
                        showNumberSettings();
                        break;
                    case 2:
                        showDateSettings();
                        break;
                    case 0: {
                        showServerSettings("Server", false);
                        break;
                    }
                    }
                    return;
                }
            } else if (serverScreenId == screenLabel) {
                // These three forms share the "Server" text but were pushed with distinct objects,
                // so each branch matches only its own flow; each saves the settings and then
                // starts its server task.
                if (c == okCommand) {
                    saveServerSettings(d);
                    startTask(TASK_SERVER_LIST, "Loading\nSheets");
                    return;
                }
            } else if (saveServerScreenId == screenLabel) {
                if (c == okCommand) {
                    saveServerSettings(d);
                    startTask(TASK_SAVE_SERVER_LIST, "Saving\nSheet");
                    return;
                }
            } else if (deleteServerScreenId == screenLabel) {
                if (c == okCommand) {
                    saveServerSettings(d);
                    startTask(TASK_DELETE_SERVER_LIST, "Deleting\nSheets");
                    return;
                }
            } else if ("Server" == screenLabel) {
                // Reached only by the form opened from Settings, pushed with the literal "Server".
                if (c == okCommand) {
                    saveServerSettings(d);
                    popToScreen(null);
                    return;
                }
            } else if ("Number" == screenLabel) {
                if (c == okCommand) {
                    String num = getFieldText(d, 0);
                    String precision = getFieldText(d, 1);
                    int n = -1;
                    try {
                        n = Integer.parseInt(precision);
                    } catch (NumberFormatException ex) {
                    }
                    // Unparsable input stays -1 and is rejected like values outside 0..6.
                    if (n < 0 || n > 6) {
                        showError("Error", "Invalid currency decimal places");
                    } else {
                        if (getChoiceIndex(d, 2) == 0) {
                            SheetCanvas.store.negativeRed = true;
                        } else {
                            SheetCanvas.store.negativeRed = false;
                        }
                        SheetCanvas.store.currencySymbol = num;
                        SheetCanvas.store.precision = n;
                        store.save();
                        popToScreen(null);
                    }
                    return;
                }
            } else if ("Date/Time" == screenLabel) {
                // Choice positions follow showDateSettings.
                if (c == okCommand) {
                    DateStrings.setDateOrder(getChoiceIndex(d, 0));
                    DateStrings.setClockMode(getChoiceIndex(d, 1));
                    switch (getChoiceIndex(d, 2)) {
                    case 1:
                        DateStrings.setDateSeparator('-');
                        break;
                    case 2:
                        DateStrings.setDateSeparator('.');
                        break;
                    case 0:
                    default:
                        DateStrings.setDateSeparator('/');
                        break;
                    }
                    store.save();
                    popToScreen(null);
                    return;
                }
            }
            // Fallback for commands that no branch returned from.
            if (c == backCommand || c == cancelCommand) {
                popToScreen(null);
            } else {
                showError("Debug", "Unknown command: " + c.getLabel());
            }
        }
        // Handle all exceptions, notably memory errors
        catch (OutOfMemoryError ex) {
            if (FormulaCell.printErrors) {
                ex.printStackTrace();
            }
            showError("Error", "#MEM!");
            return;
        } catch (Throwable ex) {
            if (FormulaCell.printErrors) {
                ex.printStackTrace();
            }
            showError("Error", ex.getMessage());
            return;
        }
    }
}
