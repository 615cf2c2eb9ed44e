/*
 * Hands out the items of a list one per getNextItem call, either in list order or in a random
 * order without repeats. The position counter grows on every call, and null is returned once it
 * reaches the list size.
 */
package com.si.dreamland.fragments.exercise.sequences;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SequenceIterator<T>
{
    public enum Mode {INCREMENT, RANDOM,}

    private List<T> mItems;
    private Mode mMode;
    private int mCurrentItemPos = -1;

    /**
     * Holds the indices already returned in RANDOM mode.
     */
    private ArrayList<Integer> mAlreadySelected = new ArrayList<>();

    public SequenceIterator(List<T> sequence, Mode mode) {
        this.mItems = sequence;
        this.mMode = mode;
    }

    @Nullable
    public T getNextItem()
    {
        mCurrentItemPos++;

        if (mCurrentItemPos >= mItems.size())
            return null;

        // In RANDOM mode the position counter only counts calls, so getCurrentPosition is not the
        // returned item's index.
        if(this.mMode == Mode.RANDOM)
            return getItemByPos(findUniqueRandomPos(mAlreadySelected, mItems.size()));

        if(this.mMode == Mode.INCREMENT)
            return getItemByPos(mCurrentItemPos);

        return null;
    }

    public int getCurrentPosition() {
        return mCurrentItemPos;
    }

    protected List<T> getItemsList()
    {
        return this.mItems;
    }

    protected T getItemByPos(int pos)
    {
        return mItems.get(pos);
    }

    private int findUniqueRandomPos(List<Integer> shownPositions, int listSize)
    {
        int resultPos;

        // Draws again until an unused index appears. Callers stop at the list size, so at least
        // one index is still free.
        do
        {
            resultPos = new Random().nextInt(listSize);
        }
        while (shownPositions.contains(resultPos));

        shownPositions.add(resultPos);
        return resultPos;
    }
}
