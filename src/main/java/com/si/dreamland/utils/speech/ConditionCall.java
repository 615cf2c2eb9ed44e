/*
 * Tracks a set of outstanding integer conditions, notifies the listener when the last one is
 * satisfied, and notifies it again when a condition is restored after none were outstanding.
 */
package com.si.dreamland.utils.speech;

import java.util.HashSet;
import java.util.Set;

public class ConditionCall {
    private Set<Integer> mConditions;
    private IConditionListener mConditionListener;

    public ConditionCall(IConditionListener conditionListener, int... conditions) {
        mConditionListener = conditionListener;
        mConditions = new HashSet<>();
        for (int c : conditions) {
            mConditions.add(c);
        }
    }

    /**
     * Unknown or already satisfied ids change nothing, so completion fires only on the step from
     * one outstanding condition to none.
     */
    public void satisfyCondition(int conditionID) {
        if (mConditions.contains(conditionID)) {
            mConditions.remove(conditionID);

            if (mConditions.size() == 0) {
                mConditionListener.onAllConditionSatisfied();
            }
        }
    }

    public void restoreCondition(int conditionID) {
        boolean wasEmpty = (mConditions.size() == 0);
        mConditions.add(conditionID);

        if (wasEmpty) {
            mConditionListener.onConditionsRestores();
        }
    }
}
