package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A worksheet whose own table stores column widths (keys 0..25) and any other keyed values, while
 * cells sit in a separate table keyed by cell index.
 */
public class Sheet extends IntKeyTable
{
    private String name;
    private int columnWidths[];
    private IntKeyTable cells;
    private Vector cellList;
    private int updateLevel;
    private boolean lowMemory;
    private int blockTop;
    private int blockLeft;
    private int blockBottom;
    private int blockRight;
    private IntKeyTable savedContents;
    private static final boolean ampleMemory;

    public Sheet(String s)
    {
        super(5);
        lowMemory = false;
        name = s;
        // Twenty-six entries, one per column 0..25; -1 means no width has been set.
        columnWidths = (new int[] {
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1, -1
        });
        cells = new IntKeyTable();
        cellList = new Vector(5);
        updateLevel = 0;
        blockRight = blockBottom = blockLeft = blockTop = -1;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String s)
    {
        name = s;
    }

    public int getColumnWidth(int i)
    {
        return columnWidths[i];
    }

    public void setColumnWidth(int i, int j)
    {
        storeColumnWidth(i, j);
        updateLevel = 2;
    }

    /**
     * Keeps the array and the inherited table in step: a width of zero or less removes the key, a
     * positive one stores it.
     */
    private void storeColumnWidth(int i, int j)
    {
        columnWidths[i] = j;
        if(j <= 0)
            super.remove(i);
        else
            super.put(i, new Integer(j));
    }

    @Override
    public void put(int i, Object obj)
    {
        // Integer values under keys 0..25 are treated as column widths, so reloaded widths also
        // update the array.
        if(i >= 0 && i <= 25 && (obj instanceof Integer))
            storeColumnWidth(i, ((Integer)obj).intValue());
        else
            super.put(i, obj);
    }

    public Enumeration getCells()
    {
        return cells.elements();
    }

    /**
     * With flag set, a missing cell is created, added and marks the sheet changed; otherwise null
     * is returned.
     */
    public FormulaCell getCell(int i, boolean flag)
    {
        FormulaCell formulacell = (FormulaCell)cells.get(i);
        if(formulacell == null && flag)
        {
            formulacell = new FormulaCell(this, i);
            addCell(formulacell);
            updateLevel = 2;
        }
        return formulacell;
    }

    public void removeCell(FormulaCell formulacell)
    {
        cellList.removeElement(formulacell);
        cells.remove(formulacell.getCellIndex());
        refreshDependents(formulacell);
    }

    public int getCellCount()
    {
        return cells.size();
    }

    /**
     * On large heaps a new cell needs 24576 free bytes after one gc, else OutOfMemoryError is
     * thrown before the table changes.
     */
    public void addCell(FormulaCell formulacell)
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
        cells.put(formulacell.getCellIndex(), formulacell);
    }

    /**
     * The same check with half the threshold, 12288 bytes, so this insert can proceed closer to
     * exhaustion.
     */
    public void addCellCritical(FormulaCell formulacell)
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
        cells.put(formulacell.getCellIndex(), formulacell);
    }

    public int getUpdateLevel()
    {
        return updateLevel;
    }

    public void setUpdateLevel(int i)
    {
        updateLevel = i;
    }

    /**
     * Corners arrive in either order and are swapped into min/max; the first coordinate is the
     * column (0..25), the second the row (0..98).
     */
    public void defineBlock(int i, int j, int k, int l, boolean flag, boolean flag1)
    {
        if(i > k)
        {
            int i1 = i;
            i = k;
            k = i1;
        }
        if(j > l)
        {
            int j1 = j;
            j = l;
            l = j1;
        }
        blockTop = i;
        blockLeft = j;
        blockBottom = k;
        blockRight = l;
        // With flag1 set, new entries are added to the existing saved block instead of replacing
        // it.
        if(savedContents == null)
            savedContents = new IntKeyTable();
        else
        if(!flag1)
            savedContents.clear();
        for(int k1 = i; k1 <= k; k1++)
        {
            for(int l1 = j; l1 <= l; l1++)
            {
                int i2 = FormulaCell.toIndex(k1, l1);
                FormulaCell formulacell = getCell(i2, false);
                if(formulacell == null)
                    continue;
                String s = formulacell.getText();
                if(s != null && s.length() > 0)
                    savedContents.put(formulacell.getCellIndex(), s);
                if(flag)
                    removeCell(formulacell);
            }
        }
    }

    /**
     * Pastes the saved block with its top-left corner at (i, j), cropped to the grid, and moves
     * each pasted formula's references by the same offset.
     */
    public void pasteSavedBlock(int i, int j)
    {
        if(blockTop < 0)
            return;
        int k = i + (blockBottom - blockTop);
        int l = j + (blockRight - blockLeft);
        int i1 = blockTop;
        int j1 = i - i1;
        int k1 = j - blockLeft;
        // The destination is cropped, so a block of columns 2..4 pasted at column 24 fills only
        // columns 24 and 25.
        if(k > 25)
            k = 25;
        if(l > 98)
            l = 98;
        int l1 = i;
        for(int i2 = i1; l1 <= k; i2++)
        {
            int j2 = blockLeft;
            int k2 = j;
            while(k2 <= l)
            {
                int l2 = FormulaCell.toIndex(l1, k2);
                FormulaCell formulacell = getCell(l2, false);
                String s = (String)savedContents.get(FormulaCell.toIndex(i2, j2));
                // An empty source position clears the destination cell, so the pasted area matches
                // the saved block exactly.
                if(s != null)
                {
                    if(formulacell == null)
                        formulacell = getCell(l2, true);
                    formulacell.setContents(s);
                    formulacell.adjustReferences(0, j1, k1);
                } else
                if(formulacell != null)
                    removeCell(formulacell);
                k2++;
                j2++;
            }
            l1++;
        }
    }

    /**
     * flag inserts and clear deletes; flag1 acts on columns and clear on rows; j is the count and
     * i the first column or row affected.
     */
    public void shiftCells(boolean flag, boolean flag1, int i, int j)
    {
        Vector vector = new Vector();
        Vector vector1 = new Vector();
        int i1;
        int j1;
        int k1;
        int l1;
        int i2;
        int j2;
        int k2;
        int l2;
        int i3;
        if(flag)
        {
            if(flag1)
            {
                i1 = i;
                // 1023 and 63 lie beyond any row or column, so only the chosen axis triggers a
                // move; cells pushed past column 25 are dropped.
                j1 = 1023;
                k1 = j;
                l1 = 0;
                i2 = 25 - k1 + 1;
                j2 = 25;
                k2 = 0;
                l2 = 98;
                i3 = 1;
            } else
            {
                i1 = 63;
                j1 = i;
                k1 = 0;
                l1 = j;
                i2 = 0;
                j2 = 25;
                k2 = 98 - l1 + 1;
                l2 = 98;
                i3 = 3;
            }
        } else
        if(flag1)
        {
            // Deleting 2 columns at 3 drops columns 3 and 4 and moves column 5 to column 3.
            i1 = i + j;
            j1 = 1023;
            k1 = -j;
            l1 = 0;
            i2 = i;
            j2 = (i + j) - 1;
            k2 = 0;
            l2 = 98;
            i3 = 2;
        } else
        {
            i1 = 63;
            j1 = i + j;
            k1 = 0;
            l1 = -j;
            i2 = 0;
            j2 = 25;
            k2 = i;
            l2 = (i + j) - 1;
            i3 = 4;
        }
        for(Enumeration enumeration = cells.elements(); enumeration.hasMoreElements();)
        {
            FormulaCell formulacell = (FormulaCell)enumeration.nextElement();
            int k3 = FormulaCell.columnOf(formulacell.getCellIndex());
            int l3 = FormulaCell.rowOf(formulacell.getCellIndex());
            // cells inside the removed range are dropped without adjusting their references
            if(k3 >= i2 && k3 <= j2 && l3 >= k2 && l3 <= l2)
            {
                vector.addElement(formulacell);
                continue;
            }
            // Every surviving cell gets its references adjusted, but only cells at or beyond the
            // shift point change position.
            if(k3 >= i1 || l3 >= j1)
                vector1.addElement(formulacell);
            formulacell.adjustReferences(i3, i, j);
        }

        // Removal waits until the enumeration over cells is done; dropped cells get index 0xffff,
        // which lies outside the grid.
        for(int j3 = 0; j3 < vector.size(); j3++)
        {
            FormulaCell formulacell = (FormulaCell)vector.elementAt(j3);
            cellList.removeElement(formulacell);
            cells.remove(formulacell.getCellIndex());
            formulacell.setCellIndex(0xffff);
        }

        // All moving cells leave the table before any is re-inserted, so a cell moving 5 to 7
        // cannot overwrite one at 7 that has not yet moved to 9.
        for(int k3 = 0; k3 < vector1.size(); k3++)
        {
            FormulaCell formulacell = (FormulaCell)vector1.elementAt(k3);
            cells.remove(formulacell.getCellIndex());
        }

        for(int l3 = 0; l3 < vector1.size(); l3++)
        {
            FormulaCell formulacell = (FormulaCell)vector1.elementAt(l3);
            int i4 = formulacell.getCellIndex();
            int j4 = FormulaCell.toIndex(FormulaCell.columnOf(i4) + k1, FormulaCell.rowOf(i4) + l1);
            formulacell.setCellIndex(j4);
            cells.put(j4, formulacell);
        }

        updateLevel = 2;
    }

    public void registerCell(FormulaCell formulacell)
    {
        cellList.addElement(formulacell);
    }

    public void unregisterCell(FormulaCell formulacell)
    {
        cellList.removeElement(formulacell);
    }

    /**
     * flag forces compaction; once free memory stays at 24576 bytes or less after a gc, lowMemory
     * remains set and every later call compacts.
     */
    public void compactMemory(boolean flag)
    {
        Runtime runtime = Runtime.getRuntime();
        if(!flag && !lowMemory)
        {
            if(runtime.freeMemory() >= 24576L)
                return;
            runtime.gc();
            if(runtime.freeMemory() > 24576L)
                return;
            lowMemory = true;
        }
        // drop cached cell values to free memory without changing the update level
        int i = updateLevel;
        for(Enumeration enumeration = getCells(); enumeration.hasMoreElements(); ((FormulaCell)enumeration.nextElement()).clearValue());
        updateLevel = i;
        runtime.gc();
    }

    /**
     * Clears cached values of registered cells whose range covers this cell's index, the cell
     * itself excluded, and marks the sheet for update.
     */
    public void refreshDependents(FormulaCell formulacell)
    {
        Vector vector = null;
        int i = formulacell.getCellIndex();
        for(int j = 0; j < cellList.size(); j++)
        {
            FormulaCell formulacell1 = (FormulaCell)cellList.elementAt(j);
            if(formulacell1 != formulacell && formulacell1.isInRangeOf(i))
            {
                if(vector == null)
                    vector = new Vector();
                vector.addElement(formulacell1);
            }
        }

        if(vector != null)
        {
            for(int k = 0; k < vector.size(); k++)
                ((FormulaCell)vector.elementAt(k)).clearValue();

        }
        updateLevel = 2;
    }

    static 
    {
        // Memory checks in addCell apply only when the heap total exceeds 0x30000 bytes (196608).
        ampleMemory = Runtime.getRuntime().totalMemory() > 0x30000L;
    }
}
