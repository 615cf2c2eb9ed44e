/*
 * Single-method contract for passing a multi-dialect flag to an implementer.
 */
package com.si.dreamland.dataobjects;

public interface IMultiDialect {
    void setMultiDialect(boolean multiDialect);
}
