/*
 * The two outcomes a Transfer or DataTransferrer reports.
 */
package ru.pelraro.mailbox.content.update;

public enum TransferResult {
    OK,
    FAILED
}
