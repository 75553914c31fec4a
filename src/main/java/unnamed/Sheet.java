/*
 * Keeps one worksheet. Its cells sit in an IntKeyTable keyed by cell index, a separate Vector
 * holds registered cells used to clear dependent values, and column widths are mirrored into the
 * inherited table so that put can restore them. Editing methods such as getCell with create,
 * setColumnWidth, shiftCells and removeCell (through refreshDependents) set updateLevel to 2.
 * defineBlock copies the text of a rectangle into savedContents and may cut it, and
 * pasteSavedBlock writes that text back at a new corner, cropped to columns 0–25 and rows 0–98,
 * and shifts its references. addCell and compactMemory watch free heap memory.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class Sheet extends IntKeyTable
{
    private String name;
    /**
     * One entry per column 0 to 25, -1 until a width is set; positive widths are also kept in the
     * inherited table under the column number.
     */
    private int columnWidths[];
    private IntKeyTable cells;
    /**
     * Filled only by registerCell, not by addCell; refreshDependents scans it for cells whose
     * ranges cover a changed index.
     */
    private Vector cellList;
    /**
     * Set to 2 by the editing methods here; callers read it and reset it through getUpdateLevel
     * and setUpdateLevel.
     */
    private int updateLevel;
    private boolean lowMemory;
    /**
     * Corners of the last defined block, all -1 until defineBlock runs; pasteSavedBlock does
     * nothing while blockLeft is negative.
     */
    private int blockLeft;
    private int blockTop;
    private int blockRight;
    private int blockBottom;
    /**
     * Cell text of the defined block keyed by the original cell index, created on the first
     * defineBlock.
     */
    private IntKeyTable savedContents;
    private static final boolean ampleMemory;

    public Sheet(String name)
    {
        super(5);
        lowMemory = false;
        this.name = name;
        columnWidths = (new int[] {
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1, -1
        });
        cells = new IntKeyTable();
        cellList = new Vector(5);
        updateLevel = 0;
        blockBottom = blockRight = blockTop = blockLeft = -1;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * col must be 0 to 25 or the array access throws; -1 means no width has been set.
     */
    public int getColumnWidth(int col)
    {
        return columnWidths[col];
    }

    /**
     * Marks the sheet changed, unlike a width stored through put, which only stores it.
     */
    public void setColumnWidth(int col, int width)
    {
        storeColumnWidth(col, width);
        updateLevel = 2;
    }

    /**
     * A width of 0 or less stays in the array but removes the column's entry from the inherited
     * table.
     */
    private void storeColumnWidth(int col, int width)
    {
        columnWidths[col] = width;
        if(width <= 0)
            super.remove(col);
        else
            super.put(col, new Integer(width));
    }

    /**
     * Integer values under keys 0 to 25 are treated as column widths, so columnWidths stays in
     * step with the inherited table; other keys and values pass straight through.
     */
    @Override
    public void put(int key, Object value)
    {
        if(key >= 0 && key <= 25 && (value instanceof Integer))
            storeColumnWidth(key, ((Integer)value).intValue());
        else
            super.put(key, value);
    }

    public Enumeration getCells()
    {
        return cells.elements();
    }

    /**
     * With create set, a missing cell is created, added and marks the sheet changed; otherwise
     * null is returned.
     */
    public FormulaCell getCell(int index, boolean create)
    {
        FormulaCell cell = (FormulaCell)cells.get(index);
        if(cell == null && create)
        {
            cell = new FormulaCell(this, index);
            addCell(cell);
            updateLevel = 2;
        }
        return cell;
    }

    /**
     * The dependents are refreshed after removal, using the index that the removed cell still
     * holds.
     */
    public void removeCell(FormulaCell cell)
    {
        cellList.removeElement(cell);
        cells.remove(cell.getCellIndex());
        refreshDependents(cell);
    }

    public int getCellCount()
    {
        return cells.size();
    }

    /**
     * When ampleMemory is set, fewer than 24576 free bytes even after a gc raises OutOfMemoryError
     * before the cell is stored.
     */
    public void addCell(FormulaCell cell)
    {
        if(ampleMemory)
        {
            Runtime runtime = Runtime.getRuntime();
            if(runtime.freeMemory() < 24576L)
            {
                runtime.gc();
                if(runtime.freeMemory() < 24576L)
                    throw new OutOfMemoryError();
            }
        }
        cells.put(cell.getCellIndex(), cell);
    }

    /**
     * Same as addCell but with a lower limit of 12288 free bytes, so it can still succeed where
     * addCell would throw.
     */
    public void addCellCritical(FormulaCell cell)
    {
        if(ampleMemory)
        {
            Runtime runtime = Runtime.getRuntime();
            if(runtime.freeMemory() < 12288L)
            {
                runtime.gc();
                if(runtime.freeMemory() < 12288L)
                    throw new OutOfMemoryError();
            }
        }
        cells.put(cell.getCellIndex(), cell);
    }

    public int getUpdateLevel()
    {
        return updateLevel;
    }

    public void setUpdateLevel(int level)
    {
        updateLevel = level;
    }

    /**
     * Corners may come in any order and are sorted first, so (5, 3, 2, 1) gives columns 2 to 5 and
     * rows 1 to 3. Only non-empty texts are saved, and with cut each existing cell is removed
     * after its text is saved.
     */
    public void defineBlock(int col1, int row1, int col2, int row2, boolean cut, boolean extend)
    {
        if(col1 > col2)
        {
            int temp = col1;
            col1 = col2;
            col2 = temp;
        }
        if(row1 > row2)
        {
            int temp = row1;
            row1 = row2;
            row2 = temp;
        }
        // The block bounds are replaced even when extend keeps the earlier saved entries.
        blockLeft = col1;
        blockTop = row1;
        blockRight = col2;
        blockBottom = row2;
        // With extend set, new entries are added to the existing saved block instead of replacing
        // it.
        if(savedContents == null)
            savedContents = new IntKeyTable();
        else
        if(!extend)
            savedContents.clear();
        for(int col = col1; col <= col2; col++)
        {
            for(int row = row1; row <= row2; row++)
            {
                FormulaCell cell = getCell(FormulaCell.toIndex(col, row), false);
                if(cell == null)
                    continue;
                String text = cell.getText();
                if(text != null && text.length() > 0)
                    savedContents.put(cell.getCellIndex(), text);
                if(cut)
                    removeCell(cell);
            }
        }
    }

    /**
     * Pastes the saved block with its top-left corner at (col, row), cropped to the grid, and
     * moves each pasted formula's references by the same offset.
     */
    public void pasteSavedBlock(int col, int row)
    {
        if(blockLeft < 0)
            return;
        // Example: a block of columns 2 to 4 and rows 0 to 1 pasted at column 24, row 5 gives
        // lastCol 26, cropped to 25, with column offset 22 and row offset 5.
        int lastCol = col + (blockRight - blockLeft);
        int lastRow = row + (blockBottom - blockTop);
        int colOffset = col - blockLeft;
        int rowOffset = row - blockTop;
        if(lastCol > 25)
            lastCol = 25;
        if(lastRow > 98)
            lastRow = 98;
        int destCol = col;
        // srcCol and srcRow walk the saved block in step with the destination, because
        // savedContents is keyed by the original indexes.
        for(int srcCol = blockLeft; destCol <= lastCol; srcCol++)
        {
            int srcRow = blockTop;
            int destRow = row;
            while(destRow <= lastRow)
            {
                int index = FormulaCell.toIndex(destCol, destRow);
                FormulaCell cell = getCell(index, false);
                String text = (String)savedContents.get(FormulaCell.toIndex(srcCol, srcRow));
                // Saved text is written into the destination cell, which is created if needed.
                // Where the source was empty, an existing destination cell is removed, so the
                // paste replaces the whole rectangle.
                if(text != null)
                {
                    if(cell == null)
                        cell = getCell(index, true);
                    cell.setContents(text);
                    // Mode 0 shifts references by the same offset that the text moved.
                    cell.adjustReferences(0, colOffset, rowOffset);
                } else
                if(cell != null)
                    removeCell(cell);
                destRow++;
                srcRow++;
            }
            destCol++;
        }
    }

    /**
     * insert set inserts and clear deletes; columns set acts on columns and clear on rows; count
     * cells are inserted or deleted from the column or row start.
     */
    public void shiftCells(boolean insert, boolean columns, int start, int count)
    {
        // Modes: 1 inserts columns, 2 deletes columns, 3 inserts rows, 4 deletes rows. Cells are
        // collected during the enumeration and moved only after it ends, so cells is not changed
        // while it is being enumerated.
        Vector dropped = new Vector();
        Vector moved = new Vector();
        int moveCol;
        int moveRow;
        int colShift;
        int rowShift;
        int dropFirstCol;
        int dropLastCol;
        int dropFirstRow;
        int dropLastRow;
        int mode;
        if(insert)
        {
            if(columns)
            {
                // Inserting columns moves cells from column start onward right by count, and the
                // last count columns fall off, so count 2 drops columns 24 and 25. moveRow 1023
                // lies beyond row 98, so only the column test selects cells to move.
                moveCol = start;
                moveRow = 1023;
                colShift = count;
                rowShift = 0;
                dropFirstCol = 25 - colShift + 1;
                dropLastCol = 25;
                dropFirstRow = 0;
                dropLastRow = 98;
                mode = 1;
            } else
            {
                // Inserting rows works the same way on rows; moveCol 63 lies beyond column 25, so
                // only the row test selects cells to move.
                moveCol = 63;
                moveRow = start;
                colShift = 0;
                rowShift = count;
                dropFirstCol = 0;
                dropLastCol = 25;
                dropFirstRow = 98 - rowShift + 1;
                dropLastRow = 98;
                mode = 3;
            }
        } else
        if(columns)
        {
            // Deleting columns drops columns start to start + count - 1 and moves the cells to
            // their right left by count.
            moveCol = start + count;
            moveRow = 1023;
            colShift = -count;
            rowShift = 0;
            dropFirstCol = start;
            dropLastCol = (start + count) - 1;
            dropFirstRow = 0;
            dropLastRow = 98;
            mode = 2;
        } else
        {
            // Deleting rows drops rows start to start + count - 1 and moves the rows below them up
            // by count.
            moveCol = 63;
            moveRow = start + count;
            colShift = 0;
            rowShift = -count;
            dropFirstCol = 0;
            dropLastCol = 25;
            dropFirstRow = start;
            dropLastRow = (start + count) - 1;
            mode = 4;
        }
        for(Enumeration enumeration = cells.elements(); enumeration.hasMoreElements();)
        {
            FormulaCell cell = (FormulaCell)enumeration.nextElement();
            int col = FormulaCell.columnOf(cell.getCellIndex());
            int row = FormulaCell.rowOf(cell.getCellIndex());
            // cells inside the removed range are dropped without adjusting their references
            if(col >= dropFirstCol && col <= dropLastCol && row >= dropFirstRow && row <= dropLastRow)
            {
                dropped.addElement(cell);
                continue;
            }
            // Every kept cell, moved or not, gets adjustReferences with the mode, start and count.
            if(col >= moveCol || row >= moveRow)
                moved.addElement(cell);
            cell.adjustReferences(mode, start, count);
        }

        for(int n = 0; n < dropped.size(); n++)
        {
            FormulaCell cell = (FormulaCell)dropped.elementAt(n);
            cellList.removeElement(cell);
            cells.remove(cell.getCellIndex());
            cell.setCellIndex(0xffff);
        }

        // All moved cells are removed before any is re-added. When one column is inserted at 3,
        // column 3 moves to 4 and column 4 moves to 5, and a single pass would remove the first
        // cell from key 4 while moving the second.
        for(int n = 0; n < moved.size(); n++)
        {
            FormulaCell cell = (FormulaCell)moved.elementAt(n);
            cells.remove(cell.getCellIndex());
        }

        for(int n = 0; n < moved.size(); n++)
        {
            FormulaCell cell = (FormulaCell)moved.elementAt(n);
            int oldIndex = cell.getCellIndex();
            int newIndex = FormulaCell.toIndex(FormulaCell.columnOf(oldIndex) + colShift, FormulaCell.rowOf(oldIndex) + rowShift);
            cell.setCellIndex(newIndex);
            cells.put(newIndex, cell);
        }

        updateLevel = 2;
    }

    /**
     * There is no duplicate check, and Vector.removeElement in unregisterCell removes only the
     * first occurrence.
     */
    public void registerCell(FormulaCell cell)
    {
        cellList.addElement(cell);
    }

    public void unregisterCell(FormulaCell cell)
    {
        cellList.removeElement(cell);
    }

    /**
     * force compacts at once; once free memory stays at 24576 bytes or less after a gc, lowMemory
     * remains set and every later call compacts.
     */
    public void compactMemory(boolean force)
    {
        Runtime runtime = Runtime.getRuntime();
        if(!force && !lowMemory)
        {
            if(runtime.freeMemory() >= 24576L)
                return;
            runtime.gc();
            if(runtime.freeMemory() > 24576L)
                return;
            lowMemory = true;
        }
        // drop cached cell values to free memory without changing the update level
        int level = updateLevel;
        for(Enumeration enumeration = getCells(); enumeration.hasMoreElements(); ((FormulaCell)enumeration.nextElement()).clearValue());
        updateLevel = level;
        runtime.gc();
    }

    /**
     * Clears the cached values of every other registered cell whose range covers the given cell's
     * index, then marks the sheet changed even when no cell matched.
     */
    public void refreshDependents(FormulaCell cell)
    {
        Vector stale = null;
        int index = cell.getCellIndex();
        for(int j = 0; j < cellList.size(); j++)
        {
            FormulaCell other = (FormulaCell)cellList.elementAt(j);
            if(other != cell && other.isInRangeOf(index))
            {
                if(stale == null)
                    stale = new Vector();
                stale.addElement(other);
            }
        }

        if(stale != null)
        {
            for(int k = 0; k < stale.size(); k++)
                ((FormulaCell)stale.elementAt(k)).clearValue();

        }
        updateLevel = 2;
    }

    static 
    {
        // Decided once when the class loads: a total heap above 0x30000 bytes (196608) turns on
        // the free-memory checks in addCell and addCellCritical.
        ampleMemory = Runtime.getRuntime().totalMemory() > 0x30000L;
    }
}
