/*
 * Callback through which an exercise display reports whether the user's answer was correct.
 */
package com.si.dreamland.fragments.exercise.sequences;

public interface ISequenceCallback
{
    void onAnswer(boolean result);
}
