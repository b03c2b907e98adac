package com.prilaren.exception;

/**
 * A placeholder has no value.
 */
public class MissingPlaceholderException extends Exception {
}
