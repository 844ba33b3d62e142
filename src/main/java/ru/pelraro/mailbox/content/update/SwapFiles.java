/*
 * Exchanges two files through a third backup path in three ordered steps and records each step
 * that succeeds. If a step fails, the recorded steps are rolled back newest first. If that
 * rollback also fails, cleanup runs on every recorded step. The caller only sees true or false.
 */
package ru.pelraro.mailbox.content.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SwapFiles {
    protected static final String BACKUP_EXT = ".bck";

    public boolean swapFiles(String from, String to) {
        SwapResult result = swapFilesImpl(from, to);
        if (result.isOk()) {
            return true;
        } else {
            // Cleanup runs only when rollback stops partway.
            if (!result.rollback()) {
                result.cleanUp();
            }
            return false;
        }
    }

    // Swaps the two files through a backup file: from -> backup, to -> from, backup -> to
    protected List<SwapAction> buildActions(String from, String to) {
        // For example, from "/data/mail.db" gives the backup path "/data/mail.db.bck".
        String address3 = from + BACKUP_EXT;
        List<SwapAction> result = new ArrayList<SwapAction>();
        result.add(buildAction(from, address3));
        result.add(buildAction(to, from));
        result.add(buildAction(address3, to));
        return result;
    }

    protected SwapAction buildAction(String address1, String address2) {
        return new SwapAction(address1, address2);
    }

    protected SwapResult swapFilesImpl(String from, String to) {
        List<SwapAction> actions = buildActions(from, to);
        SwapResult result = new SwapResult();
        for (SwapAction action : actions) {
            // Stops at the first failing step; that step is not recorded, so rollback only undoes
            // completed steps.
            if (!action.swap()) {
                return result.setResult(false);
            }
            result.addSuccessAction(action);
        }
        return result.setResult(true);
    }

    protected static class SwapResult {
        private boolean mResult;
        private List<SwapAction> mActionList = new ArrayList<SwapAction>();

        public SwapResult setResult(boolean result) {
            mResult = result;
            return this;
        }

        protected List<SwapAction> getActionsForRollback() {
            // A reversed copy, so undo runs last-done-first while the stored list keeps its order,
            // e.g. completed steps 1 and 2 are rolled back as 2 then 1.
            List<SwapAction> result = new ArrayList<SwapAction>(mActionList);
            Collections.reverse(result);
            return result;
        }

        public boolean isOk() {
            return mResult;
        }

        public void addSuccessAction(SwapAction action) {
            mActionList.add(action);
        }

        /**
         * Stops at the first rollback that fails and returns false, leaving the older steps not
         * undone.
         */
        public boolean rollback() {
            List<SwapAction> actions = getActionsForRollback();
            for (SwapAction swapAction : actions) {
                if (!swapAction.rollback()) {
                    return false;
                }
            }
            return true;
        }

        public void cleanUp() {
            List<SwapAction> actions = getActionsForRollback();
            for (SwapAction swapAction : actions) {
                swapAction.cleanup();
            }
        }

        public List<SwapAction> getActions() {
            return mActionList;
        }
    }
}
