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

    public IntKeyTable(int i)
    {
        table = new Hashtable(i);
    }

    public void put(int i, Object obj)
    {
        table.put(new Integer(i), obj);
    }

    public Object get(int i)
    {
        return table.get(new Integer(i));
    }

    public void remove(int i)
    {
        table.remove(new Integer(i));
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
