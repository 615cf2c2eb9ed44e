/*
 * Chooses the sequence handler for a page element. Only a PageElementTestsSequence with a non-null
 * fragment gets a MathTestsHandler. Any other element, or a null argument, yields null, so callers
 * must check the result.
 */
package com.si.dreamland.fragments.exercise.sequences;

import android.support.annotation.Nullable;

import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.dataobjects.pageelements.PageElementTestsSequence;
import com.si.dreamland.fragments.exercise.SequencesFragment;

public class SequencesHandlerFactory
{
    @Nullable
    public static SequenceHandlerBase createHandlerForElement(PageElementBase pageElement, SequencesFragment fragment)
    {
        SequenceHandlerBase retValue = null;
        if(pageElement != null && pageElement instanceof PageElementTestsSequence && fragment != null)
        {
            retValue = new MathTestsHandler((PageElementTestsSequence)pageElement, fragment);
        }

        return retValue;
    }
}
