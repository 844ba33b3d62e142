/*
 * Carries a server error with an extra free-text detail on top of ErrorInfo's error and protocol;
 * AuthDetailResolver returns that detail.
 */
package ru.pelraro.mailbox.cmd.server;

public class ServerErrorInfo extends ErrorInfo {
    private final String detail;

    public ServerErrorInfo(String error, CommandProtocol protocol, String detail) {
        super(error, protocol);
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }
}
