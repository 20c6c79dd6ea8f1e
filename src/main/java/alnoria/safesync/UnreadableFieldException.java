/*
 * Unchecked, and raised by readFromBytes with the read failure kept as its cause.
 */
package alnoria.safesync;

/** 個別フィールドを読めなかったことを示す。 */
final class UnreadableFieldException extends RuntimeException {

    UnreadableFieldException(String message, Throwable cause) {
        super(message, cause);
    }

}
