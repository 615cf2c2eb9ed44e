/*
 * Iterator that finds items by an id supplied by subclasses instead of by list index.
 */
package com.si.dreamland.fragments.exercise.sequences;

import java.util.List;

public abstract class ItemIdIterator<T> extends SequenceIterator<T>
{
    public ItemIdIterator(List<T> sequence, Mode mode)
    {
        super(sequence, mode);
    }

    @Override
    protected T getItemByPos(int pos)
    {
        // The first item whose id equals pos is returned, and null if none matches.
        for(T item : getItemsList())
        {
            if(getItemId(item) == pos)
                return item;
        }
        return null;
    }

    public abstract int getItemId(T item);
}
