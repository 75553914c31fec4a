/*
 * Wraps a Hashtable so values are stored and found by a primitive int. Each method boxes the key
 * into an Integer before delegating, and equal ints box to equal Integers, so they reach the same
 * entry.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A table of values keyed by int; keys() enumerates the keys as Integer.
 */
public class IntKeyTable
{
    private final Hashtable table;

    public IntKeyTable()
    {
        table = new Hashtable();
    }

    public IntKeyTable(int capacity)
    {
        table = new Hashtable(capacity);
    }

    public void put(int key, Object value)
    {
        // Hashtable rejects a null value with NullPointerException, and a second put on the same
        // key replaces the earlier value.
        table.put(new Integer(key), value);
    }

    public Object get(int key)
    {
        return table.get(new Integer(key));
    }

    public void remove(int key)
    {
        table.remove(new Integer(key));
    }

    public Enumeration keys()
    {
        return table.keys();
    }

    public Enumeration elements()
    {
        return table.elements();
    }

    public int size()
    {
        return table.size();
    }

    public void clear()
    {
        table.clear();
    }
}
