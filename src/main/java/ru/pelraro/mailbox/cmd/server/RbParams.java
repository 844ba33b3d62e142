package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Parameters of a request to the promo/config host: the slot (a path segment) asked for.
 */
public class RbParams extends CommandParams {

    @Param(httpMethod = HttpMethod.URL, headerName = "slot")
    private final String mSlot;

    public RbParams(MailboxContext mailboxContext, String slot) {
        super(mailboxContext);
        mSlot = slot;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        RbParams that = (RbParams) o;
        return mSlot != null ? mSlot.equals(that.mSlot) : that.mSlot == null;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (mSlot != null ? mSlot.hashCode() : 0);
    }

    /**
     * The parameters of a slot asked for by the application itself, with no account.
     */
    public static class Default extends RbParams {
        public Default(Context context, String slot) {
            super(null, slot);
        }
    }
}
