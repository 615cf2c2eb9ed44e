/*
 * Callbacks that ConditionCall fires on completion and on restoration.
 */
package com.si.dreamland.utils.speech;

public interface IConditionListener {
    void onAllConditionSatisfied();
    void onConditionsRestores();
}
