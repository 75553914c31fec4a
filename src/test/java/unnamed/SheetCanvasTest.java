/*
 * Starts the SxCalc MIDlet once under MicroEmulator's Headless runner. It then drives SheetCanvas
 * from the test thread by calling commandAction and keyPressed directly, and it reads and writes
 * the canvas's private static fields through reflection. All state is static and shared: one
 * canvas, one sheet and one store. So each test relies on starting at the main menu, and most use
 * newSheet and quit to end back there. After every command or key, idle waits for busyTask to
 * return to -1 so that background work finishes before the next assertion. The server test
 * launches stubs/SheetServer as a separate process.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;

import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.norvoza.sxcalc.SxCalc;

/** Drives the MIDlet under MicroEmulator's Headless (in-memory record store) through SheetCanvas's handlers. */
public class SheetCanvasTest {
    /**
     * The command listener of the first menu, taken in start(). Every handler call goes through
     * it.
     */
    static SheetCanvas canvas;
    /**
     * Set only by the server test, so stop() has a process to destroy only if that test ran.
     */
    static Process server;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The in-memory record store keeps saved sheets from outliving the run. The system class
        // loader makes the MIDlet's SheetCanvas the same class the test reads by reflection, so
        // both see the same static fields.
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "com.norvoza.sxcalc.SxCalc" });
        // Polls for up to 100 × 100 ms = 10 s for the menu List. A timeout is not reported here;
        // instead the cast on the next lines fails.
        for (int i = 0; i < 100 && !(get("currentDisplayable") instanceof List); i++) Thread.sleep(100);
        // MicroEmulator's Displayable keeps its CommandListener in a private field named listener,
        // and the menu's listener is the canvas.
        Field f = Displayable.class.getDeclaredField("listener");
        f.setAccessible(true);
        canvas = (SheetCanvas) f.get(get("currentDisplayable"));
        // Waits up to 10 s for the store to set lastModified, which the trial test later shifts
        // and restores.
        for (int i = 0; i < 100 && RemoteSheetStore.lastModified == 0; i++) Thread.sleep(100);
        FormulaCell.printErrors = false;
    }

    @AfterClass
    public static void stop() {
        if (server != null) server.destroy();
    }

    /**
     * f.get(null) works only for static fields, and a name that SheetCanvas lacks throws
     * NoSuchFieldException.
     */
    static Object get(String name) throws Exception {
        Field f = SheetCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = SheetCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Sheet sheet() throws Exception {
        return (Sheet) get("sheet");
    }

    static Displayable current() throws Exception {
        return (Displayable) get("currentDisplayable");
    }

    /** Runs a command on the current screen, then waits for any task it starts to finish. */
    static void cmd(Object command) throws Exception {
        // A String names a static Command field of SheetCanvas, such as okCommand. Any other
        // object, such as List.SELECT_COMMAND, is passed as it is.
        if (command instanceof String) command = get((String) command);
        // Passes the canvas's own currentDisplayable rather than Display.getCurrent(), which may
        // be an alert on top.
        canvas.commandAction((Command) command, current());
        idle();
    }

    static void select(int index) throws Exception {
        ((List) current()).setSelectedIndex(index, true);
        cmd(List.SELECT_COMMAND);
    }

    static void select(String item) throws Exception {
        List l = (List) current();
        // Matches the entry text exactly and picks the first match.
        for (int i = 0; i < l.size(); i++) if (l.getString(i).equals(item)) { select(i); return; }
        fail(item + " not listed");
    }

    static void keys(int... codes) throws Exception {
        for (int k : codes) {
            canvas.keyPressed(k);
            idle();
        }
    }

    static void idle() throws Exception {
        // The first sleep gives a task time to set busyTask. Polling then lasts at most 200 × 50
        // ms = 10 s and does not fail on timeout, and the last sleep lets the screen settle.
        Thread.sleep(50);
        for (int i = 0; i < 200 && (Integer) get("busyTask") != -1; i++) Thread.sleep(50);
        Thread.sleep(100);
    }

    static String screen() throws Exception {
        return (String) get("screenId");
    }

    /** Returns the text of the alert on show and dismisses it, as the user would. */
    static String shown() throws Exception {
        Display display = (Display) get("display");
        Displayable d = display.getCurrent();
        // Returns null when no alert is up, which lets newSheet assert that opening a sheet raised
        // no error.
        if (!(d instanceof Alert)) return null;
        // Putting the canvas's screen back on the display is how the alert is dismissed, and the
        // sleep gives the switch time to take effect.
        display.setCurrent(current());
        Thread.sleep(200);
        return ((Alert) d).getString();
    }

    static Object value(String ref) throws Exception {
        // Passing false can return null for an empty cell, and that null is returned as the value,
        // as cutCopyPasteCellAndRange expects for A1 after the cut.
        FormulaCell c = sheet().getCell(FormulaCell.getIndex(FormulaCell.parseReference(ref)), false);
        return c == null ? null : c.getValue();
    }

    /** Moves the cursor to A1, then types text into the cell at col/row through the Edit box. */
    static void edit(int col, int row, String text) throws Exception {
        // Columns and rows count from 0, so edit(0, 2, ...) writes A3, and KEY_NUM5 must open the
        // Edit box, which the next line asserts.
        setCursor(col, row);
        keys(Canvas.KEY_NUM5);
        assertEquals("Edit: ", screen());
        ((TextBox) current()).setString(text);
        // On bad input okCommand leaves the Edit box up with an alert, as
        // cellEditingEvaluatesAndRefusesBadInput checks.
        cmd("okCommand");
    }

    static void setCursor(int col, int row) throws Exception {
        // Writes the cursor fields directly instead of moving there by key presses.
        Field c = SheetCanvas.class.getDeclaredField("cursorCol"), r = SheetCanvas.class.getDeclaredField("cursorRow");
        c.setAccessible(true);
        r.setAccessible(true);
        c.set(null, col);
        r.set(null, row);
    }

    static void newSheet() throws Exception {
        assertEquals("MiniExcel", screen());
        select("New Sheet");
        assertNull(shown());
        assertEquals("SCR_SHEET", screen());
    }

    /**
     * If a confirmation dialog appears on quitting, answers yes; either way the test must end on
     * the main menu.
     */
    static void quit() throws Exception {
        cmd("quitCommand");
        if ("SCR_DIALOG".equals(screen())) cmd("yesCommand");
        assertEquals("MiniExcel", screen());
    }

    @Test
    public void mainMenuAndNewSheet() throws Exception {
        List menu = (List) current();
        assertEquals("MiniExcel", menu.getTitle());
        assertEquals("Open Sheet", menu.getString(0));
        assertEquals("Settings", menu.getString(3));
        newSheet();
        assertTrue(sheet().getName().startsWith("Sheet"));
        assertEquals(0, sheet().getCellCount());
        edit(0, 0, "1");
        SxCalc midlet = (SxCalc) get("midlet");
        // A pause followed by a resume must bring back the same canvas with A1 still holding 1.
        midlet.pauseApp();
        midlet.startApp();
        assertEquals("SCR_SHEET", screen());
        assertSame(canvas, current());
        assertEquals("1", value("A1").toString());
        quit();
    }

    @Test
    public void trialExpiredRefusesMainMenu() throws Exception {
        long saved = RemoteSheetStore.lastModified;
        // Makes the stored time 31 days old, so New Sheet is refused with the trial message. The
        // finally block restores it because the field is static and other tests need the real
        // value.
        RemoteSheetStore.lastModified = System.currentTimeMillis() - 31L * 24 * 3600 * 1000;
        try {
            select("New Sheet");
            assertEquals("MiniExcel", screen());
            assertTrue(shown().startsWith("This is a trial version"));
        } finally {
            RemoteSheetStore.lastModified = saved;
        }
        ((List) current()).setSelectedIndex(0, true);
    }

    @Test
    public void cellEditingEvaluatesAndRefusesBadInput() throws Exception {
        newSheet();
        edit(0, 0, "5");
        edit(0, 1, "$12.50");
        edit(0, 2, "=SUM(A1:A2)*2");
        edit(1, 0, "=IF(A1>3,\"big\",\"small\")");
        edit(1, 1, "50%");
        edit(1, 2, "24/12/2026");
        edit(1, 3, "=B3+1");
        edit(2, 0, "TRUE");
        edit(2, 1, "13:45");
        // A3 is (5 + 12.5) × 2 = 35, so "$12.50" must be read as the number 12.5.
        assertEquals("35", value("A3").toString());
        assertEquals("big", value("B1"));
        assertEquals("0.5", value("B2").toString());
        assertTrue(value("B4") instanceof java.util.Date);
        // B4 is B3+1, and adding 1 to a date moves it by one day, 86,400,000 ms.
        assertEquals(((java.util.Date) value("B3")).getTime() + 24 * 3600 * 1000L, ((java.util.Date) value("B4")).getTime());
        assertEquals(Boolean.TRUE, value("C1"));
        assertTrue(value("C2") instanceof java.util.Date);
        // A formula that ends in an operator is refused. The Edit box stays up with an alert, and
        // cancelling leaves A1 at 5.
        edit(0, 0, "=A1+");
        assertEquals("Edit: ", screen());
        assertNotNull(shown());
        cmd("cancelCommand");
        assertEquals("5", value("A1").toString());
        quit();
    }

    @Test
    public void keypadAndNumericEditors() throws Exception {
        newSheet();
        // This key sequence builds the pending text "12$". The 125 expected next means
        // clearCommand drops only the trailing $ before 5 is appended.
        keys(Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_STAR);
        assertEquals("12$", get("dialogPayload"));
        cmd("clearCommand");
        keys(Canvas.KEY_NUM5);
        cmd("okCommand");
        assertEquals("SCR_SHEET", screen());
        assertEquals("125", value("A1").toString());
        keys(Canvas.KEY_POUND, Canvas.KEY_STAR);
        // CONSTRAINT_MASK strips modifier flags, so only the base constraint is compared with
        // NUMERIC.
        assertEquals(TextField.NUMERIC, ((TextBox) current()).getConstraints() & TextField.CONSTRAINT_MASK);
        ((TextBox) current()).setString("42");
        cmd("okCommand");
        assertEquals("42", value("A1").toString());
        quit();
    }

    @Test
    public void navigationMovesCursor() throws Exception {
        newSheet();
        keys(Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_NUM8);
        assertEquals(1, get("cursorCol"));
        assertEquals(2, get("cursorRow"));
        // Two moves left from column 1 end at column 0, so the second left must stop at the edge.
        keys(Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM2);
        assertEquals(0, get("cursorCol"));
        assertEquals(1, get("cursorRow"));
        keys(Canvas.KEY_NUM3);
        assertTrue((Integer) get("cursorRow") > 1);
        quit();
        newSheet();
        Object height = get("canvasHeight");
        set("canvasHeight", 5 * (Integer) get("rowHeight"));
        set("lastVisibleRow", -1);
        keys(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8);
        set("canvasHeight", height);
        assertEquals(1, get("firstRow"));
        quit();
    }

    @Test
    public void columnWidthRefusesBadWidth() throws Exception {
        newSheet();
        cmd("optionsCommand");
        select("Column");
        select("Width");
        ((TextBox) current()).setString("5");
        cmd("okCommand");
        // A width of 5 is refused and the width box stays up, so the next setString goes to the
        // same TextBox.
        assertEquals("Invalid column width", shown());
        ((TextBox) current()).setString("640");
        cmd("okCommand");
        assertEquals("SCR_SHEET", screen());
        assertEquals(640, sheet().getColumnWidth(0));
        keys(Canvas.KEY_POUND, Canvas.KEY_POUND, Canvas.KEY_NUM3);
        idle();
        // 640 + 64 = 704, so this key sequence widens the column by 64.
        assertEquals(704, sheet().getColumnWidth(0));
        quit();
    }

    @Test
    public void insertAndDeleteRowAndColumnFollowReferences() throws Exception {
        newSheet();
        edit(0, 1, "7");
        edit(1, 1, "=A2*2");
        setCursor(0, 0);
        // With the cursor in row 1, this shifts A2 down to A3. The formula moves with it to B3 and
        // its reference follows, keeping 7 × 2 = 14.
        keys(Canvas.KEY_POUND, Canvas.KEY_POUND, Canvas.KEY_NUM4);
        assertEquals("=A3*2", sheet().getCell(FormulaCell.toIndex(1, 2), false).getText());
        assertEquals("14", value("B3").toString());
        keys(Canvas.KEY_POUND, Canvas.KEY_POUND, Canvas.KEY_NUM1);
        assertEquals("=B3*2", sheet().getCell(FormulaCell.toIndex(2, 2), false).getText());
        // These two sequences at A1 undo the row and column insertions, putting the formula back
        // in B2 as =A2*2.
        keys(Canvas.KEY_POUND, Canvas.KEY_POUND, Canvas.KEY_NUM2, Canvas.KEY_POUND, Canvas.KEY_POUND, Canvas.KEY_NUM5);
        assertEquals("=A2*2", sheet().getCell(FormulaCell.toIndex(1, 1), false).getText());
        assertEquals("14", value("B2").toString());
        quit();
    }

    @Test
    public void cutCopyPasteCellAndRange() throws Exception {
        newSheet();
        edit(0, 0, "1");
        edit(0, 1, "2");
        setCursor(0, 0);
        // Puts A1's 1 into C1 through the paste at C1.
        keys(Canvas.KEY_POUND, Canvas.KEY_NUM5);
        setCursor(2, 0);
        keys(Canvas.KEY_POUND, Canvas.KEY_NUM6);
        assertEquals("1", value("C1").toString());
        setCursor(0, 0);
        // A second #4 on A2 extends the mark to A1:A2 and asks for confirmation. The paste at D4
        // then moves both cells and leaves A1 empty.
        keys(Canvas.KEY_POUND, Canvas.KEY_NUM4);
        setCursor(0, 1);
        keys(Canvas.KEY_POUND, Canvas.KEY_NUM4);
        assertEquals("SCR_DIALOG", screen());
        cmd("yesCommand");
        idle();
        setCursor(3, 3);
        keys(Canvas.KEY_POUND, Canvas.KEY_NUM6);
        assertNull(value("A1"));
        assertEquals("1", value("D4").toString());
        assertEquals("2", value("D5").toString());
        quit();
    }

    @Test
    public void localSaveOpenDeleteAndOneSheetLimit() throws Exception {
        newSheet();
        edit(0, 0, "=6*7");
        keys(Canvas.KEY_POUND, Canvas.KEY_NUM2);
        ((TextBox) current()).setString("Budget");
        cmd("okCommand");
        assertEquals("SCR_SHEET", screen());
        assertTrue(store().sheetExists("Budget"));
        quit();
        newSheet();
        keys(Canvas.KEY_POUND, Canvas.KEY_NUM2);
        ((TextBox) current()).setString("Budget");
        cmd("okCommand");
        // Saving under an existing name asks first, and answering no returns to the Save As box.
        assertEquals("SCR_DIALOG", screen());
        cmd("noCommand");
        assertEquals("Save As", screen());
        cmd("backCommand");
        assertEquals("SCR_SHEET", screen());
        keys(Canvas.KEY_POUND, Canvas.KEY_NUM1);
        // With Budget already stored, another save is refused with the trial message, which is the
        // one-sheet limit in the test's name.
        assertTrue(shown().startsWith("Fail to Save Sheet! This is a trial version"));
        quit();
        select("Open Sheet");
        select("Budget");
        assertEquals("42", value("A1").toString());
        quit();
        select("Delete Sheet");
        select("Budget");
        cmd("yesCommand");
        assertFalse(store().sheetExists("Budget"));
        cmd("backCommand");
    }

    static RemoteSheetStore store() throws Exception {
        return (RemoteSheetStore) get("store");
    }

    @Test
    public void settingsKeptAndBadDecimalsRefused() throws Exception {
        select("Settings");
        select("Number");
        ((TextField) ((Form) current()).get(1)).setString("9");
        cmd("okCommand");
        assertEquals("Invalid currency decimal places", shown());
        ((TextField) ((Form) current()).get(0)).setString("EUR");
        ((TextField) ((Form) current()).get(1)).setString("3");
        cmd("okCommand");
        assertEquals("Settings", screen());
        // Clearing precision and then calling load() shows that 3 came back from the record store,
        // not from memory.
        RemoteSheetStore.precision = 0;
        store().load();
        assertEquals(3, RemoteSheetStore.precision);
        assertEquals("EUR", RemoteSheetStore.currencySymbol);
        cmd("backCommand");
    }

    @Test
    public void showMemory() throws Exception {
        newSheet();
        keys(Canvas.KEY_POUND, Canvas.KEY_POUND, Canvas.KEY_NUM0);
        // The memory alert has the form "digits [digits]".
        assertTrue(shown().matches("\\d+ \\[\\d+\\]"));
        quit();
    }

    @Test
    public void serverSaveListOpenOverwriteDeleteAndWrongPassword() throws Exception {
        // The port comes from nanoTime to lower the chance of clashing with a port still held by
        // an earlier run.
        int port = 18000 + (int) (System.nanoTime() % 1000);
        // Runs the stub from source with the java launcher, under id alice and password secret.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/SheetServer.java", "" + port, "alice", "secret").inheritIO().start();
        for (int i = 0; i < 100; i++) {
            // Waits up to 10 s until the server accepts a connection.
            try { new Socket("localhost", port).close(); break; } catch (Exception e) { Thread.sleep(100); }
        }
        select("Settings");
        select("Server");
        Form f = (Form) current();
        assertTrue(((TextField) f.get(0)).getString().startsWith("https://"));
        ((TextField) f.get(0)).setString("http://localhost:" + port + "/sheet/");
        ((TextField) f.get(1)).setString("alice");
        ((TextField) f.get(2)).setString("wrong");
        cmd("okCommand");
        cmd("backCommand");
        newSheet();
        // &, = and + mark the breaks and spaces in the stub's form body, so the name reaches it
        // unchanged only if the client encodes it.
        sheet().setName("Q1 & Q2=+");
        edit(0, 0, "=2+3");
        cmd("optionsCommand");
        select("Sheet");
        select("Save To Server");
        // The stub replies 102 when the id or password differs.
        assertTrue(shown().endsWith("Wrong id or password!"));
        // Fixes the static field directly instead of going back through Settings. The Sheet menu
        // is still showing, so the retry works.
        RemoteSheetStore.password = "secret";
        assertEquals("Sheet", screen());
        select("Save To Server");
        assertEquals("SCR_SHEET", screen());
        // The name is read back after the save and used for the later list lookups.
        String name = sheet().getName();
        edit(0, 0, "=4+4");
        cmd("optionsCommand");
        select("Sheet");
        select("Save To Server");
        // Saving again under the same name asks before overwriting, and answering yes stores the
        // =4+4 version that Open later reads as 8.
        assertEquals("SCR_DIALOG", screen());
        cmd("yesCommand");
        quit();
        select("Open Sheet");
        select("<From Server>");
        assertEquals("Open Sheet (Server)", screen());
        select(name);
        assertEquals("8", value("A1").toString());
        quit();
        select("Delete Sheet");
        select("<From Server>");
        select(name);
        cmd("yesCommand");
        assertEquals(0, ((List) current()).size());
        // listRemote(null) asks for every sheet on the server, so zero means the delete really
        // removed it.
        assertEquals(0, store().listRemote(null).length);
        cmd("backCommand");
        // The two backs leave the Delete list and its menu, ending on the main menu.
        cmd("backCommand");
    }
}
