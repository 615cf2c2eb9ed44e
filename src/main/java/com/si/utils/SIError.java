package com.si.utils;

/**
 * The error of a failed model load, as SIModel keeps it.
 */
public class SIError {
}
