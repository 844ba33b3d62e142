/*
 * Decides whether a plate may be shown. It keeps per-prefix state in the default
 * SharedPreferences: the times shown, a last-modified time, a closed flag and a stored version
 * number, plus a shared key holding the id of the last visible plate. The constructor loads that
 * state, and each mutator writes it back through save(). LegacyShowCounter checks only the launch
 * count and times shown. OrdinalShowCounter runs the RuleOrder.ORDINAL rules. These rules can
 * reset the counter after 30 days, and they block this plate while another PlateType's
 * last-modified stamp is the newest and is under a day old.
 */
package ru.pelraro.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.PlateType;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ShowCounter")
public abstract class ShowCounter {
    private final int showTimesLimit;
    private final boolean launchCriteriaOk;
    private final String counterKeyName;
    private final String lastModifiedKeyName;
    private final String closeKeyName;
    private final String appVersionKeyName;
    private final String lastVisiblePlateKey;
    private final String plateId;
    private final SharedPreferences sharedPreferences;
    private final RuleOrder ruleOrder;
    private int timesShown;
    private int appVersion;
    private boolean closed;
    private boolean shownReported;

    public ShowCounter(Context context, RuleOrder ruleOrder, String prefix, String plateId, int currentLaunchTimes, int showTimesLimit, String lastVisiblePlateKey) {
        this.ruleOrder = ruleOrder;
        // Computed once. For example, a launch count of 3 with currentLaunchTimes 5 keeps this
        // false for the life of the object.
        launchCriteriaOk = BaseSettingsActivity.getLaunchCount(context) >= currentLaunchTimes;
        this.showTimesLimit = showTimesLimit;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Each prefix gets its own keys. For example, prefix "p" gives "p_times_shown",
        // "p_last_modified", "p_plate_closed" and "p_plate_app_version".
        counterKeyName = prefix + "_times_shown";
        lastModifiedKeyName = prefix + "_last_modified";
        closeKeyName = prefix + "_plate_closed";
        appVersionKeyName = prefix + "_plate_app_version";
        this.lastVisiblePlateKey = lastVisiblePlateKey;
        // Defaults to 19873, the same value that resetCounter writes. ShowTimesRule resets only
        // when the stored value is below 19873.
        appVersion = sharedPreferences.getInt(appVersionKeyName, 19873);
        timesShown = sharedPreferences.getInt(counterKeyName, 0);
        closed = sharedPreferences.getBoolean(closeKeyName, false);
        this.plateId = plateId;
    }

    private void resetCounter() {
        timesShown = 0;
        appVersion = 19873;
        // A reset also restamps last-modified with the current time, which restarts the 30-day
        // window.
        sharedPreferences.edit().putLong(lastModifiedKeyName, System.currentTimeMillis()).apply();
        save();
    }

    private void clearLastVisiblePlate() {
        // With SharedPreferences, putString with null removes the key.
        sharedPreferences.edit().putString(lastVisiblePlateKey, null).apply();
        save();
    }

    private boolean isLastModifiedExpired() {
        // 2592000000 ms is 30 × 86400000 ms, which is 30 days.
        return isExpired(lastModifiedKeyName, 2592000000L);
    }


    private boolean isDayExpired(String key) {
        return isExpired(key, DateUtils.DAY_IN_MILLIS);
    }

    private boolean isExpired(String sharedPreferenceKey, long duration) {
        long currentTimeMillis = System.currentTimeMillis();
        // A key that was never stored defaults to now, so it never counts as expired. The key is
        // expired when the stored time plus the duration is earlier than now.
        long smsLastModified = sharedPreferences.getLong(sharedPreferenceKey, currentTimeMillis);
        return smsLastModified + duration < currentTimeMillis;
    }

    public void close() {
        closed = true;
        save();
    }

    public void open() {
        closed = false;
        save();
    }

    /**
     * shownReported is kept in memory only and is not saved. A new instance starts with it false.
     */
    public void onShown() {
        ++timesShown;
        shownReported = true;
        saveLastModified();
        saveLastVisiblePlate();
        save();
    }

    private void saveLastVisiblePlate() {
        sharedPreferences.edit().putString(lastVisiblePlateKey, plateId).apply();
    }

    private void saveLastModified() {
        sharedPreferences.edit().putLong(lastModifiedKeyName, System.currentTimeMillis()).apply();
    }

    public boolean isShownReported() {
        return shownReported;
    }

    public int getTimesShown() {
        return timesShown;
    }

    /**
     * Saves the three values as separate edits, each applied asynchronously. The last-modified and
     * last-visible-plate values are written by their own methods.
     */
    private void save() {
        sharedPreferences.edit().putInt(counterKeyName, timesShown).apply();
        sharedPreferences.edit().putBoolean(closeKeyName, closed).apply();
        sharedPreferences.edit().putInt(appVersionKeyName, appVersion).apply();
    }

    public void setTimesShownToLimit() {
        // One above the limit, so every times-shown check fails. For example, a limit of 3 stores
        // 4.
        timesShown = showTimesLimit + 1;
        save();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ShowCounter{");
        sb.append("mShowTimesLimit=").append(showTimesLimit);
        sb.append(", mLaunchCriteriaIsOk=").append(launchCriteriaOk);
        sb.append(", mCounterKeyName='").append(counterKeyName).append('\'');
        sb.append(", mLastModifiedKeyName='").append(lastModifiedKeyName).append('\'');
        sb.append(", mCloseKeyName='").append(closeKeyName).append('\'');
        sb.append(", mSharedPreferences=").append(sharedPreferences);
        sb.append(", mTimesShown=").append(timesShown);
        sb.append(", mShownReported=").append(shownReported);
        sb.append(", mClosed=").append(closed);
        sb.append('}');
        return sb.toString();
    }

    public abstract boolean checkCriteria();

    public static class LegacyShowCounter extends ShowCounter {

        public LegacyShowCounter(Context context, String prefix, String plateId, int currentLaunchTimes, int showTimesLimit) {
            super(context, ShowCounter.RuleOrder.STUB, prefix, plateId, currentLaunchTimes, showTimesLimit, "legacy_counter_last_visible_plate_id");
        }

        @Override
        public boolean checkCriteria() {
            // Ignores the closed flag and the last-modified time.
            return super.launchCriteriaOk && super.timesShown < super.showTimesLimit;
        }

        @Override
        public void open() {
            // Reopening starts the count again at zero, so the plate may show up to the limit
            // again.
            super.timesShown = 0;
            super.open();
        }
    }


    public static class OrdinalShowCounter extends ShowCounter {

        public OrdinalShowCounter(Context context, String prefix, String plateId, int currentLaunchTimes, int showTimesLimit) {
            super(context, ShowCounter.RuleOrder.ORDINAL, prefix, plateId, currentLaunchTimes, showTimesLimit, "with_rules_counter_last_visible_plate_id");
        }

        @Override
        public boolean checkCriteria() {
            return super.ruleOrder.isOk(this);
        }
    }

    public enum RuleOrder {
        /**
         * Has no rules, so isOk returns true.
         */
        STUB,
        ORDINAL(new ShowCounterRule.ShowTimesRule(),
                new ShowCounterRule.NotClosedRule(),
                new ShowCounterRule.LastModifiedRule()),
        /**
         * Same rules as ORDINAL in a different order. The order matters because some rules reset
         * the counter or clear the last visible plate as a side effect.
         */
        MONTH_DAY_UPGRADE(new ShowCounterRule.ShowTimesRule(),
                new ShowCounterRule.LastModifiedRule(),
                new ShowCounterRule.NotClosedRule());

        private final ShowCounterRule[] mRules;

        RuleOrder(ShowCounterRule... rules) {
            mRules = rules;
        }

        public boolean isOk(final ShowCounter showCounter) {
            boolean temp = true;
            for (ShowCounterRule rule : mRules) {
                // The &= operator does not short-circuit, so every rule runs even after one has
                // failed, and their side effects still happen.
                temp &= rule.isSatisfied(showCounter);
            }
            return temp;
        }
    }

    private static abstract class ShowCounterRule {

        public abstract boolean isSatisfied(ShowCounter showCounter);

        /**
         * Adds the not-closed test to the base launch and times-shown check.
         */
        public static class NotClosedRule extends ShowTimesLimitRule {

            @Override
            public boolean isSatisfied(ShowCounter showCounter) {
                return evaluate(showCounter);
            }

            private boolean evaluate(ShowCounter showCounter) {
                boolean b = super.isSatisfied(showCounter);
                return b && !showCounter.closed;
            }
        }

        public static class LastModifiedRule extends ShowTimesLimitRule {

            @Override
            public boolean isSatisfied(ShowCounter showCounter) {
                return evaluate(showCounter);
            }

            private boolean evaluate(ShowCounter showCounter) {
                boolean b = super.isSatisfied(showCounter);
                String latestKey = findLatestKey(showCounter);
                // If this counter's key has the newest stamp, the base check decides. Otherwise
                // the newest stamp belongs to another plate. If that stamp is 30 hours old, the
                // rule clears the last visible plate and passes. If it is 5 hours old, the rule
                // fails.
                if (isCurrentKey(showCounter, latestKey) && b) {
                    return true;
                } else if (showCounter.isDayExpired(latestKey) && b) {
                    // Also calls save(), so the counter fields are rewritten as well.
                    showCounter.clearLastVisiblePlate();
                    return true;
                } else {
                    return false;
                }
            }

            private boolean isCurrentKey(ShowCounter showCounter, String key) {
                return showCounter.lastModifiedKeyName.equals(key);
            }

            private String findLatestKey(ShowCounter showCounter) {
                // Missing keys read as 0 and the comparison is a strict >. With no stamps at all,
                // the counter's own key is returned, and on a tie the first plate in enum order
                // keeps the lead.
                long latestTime = 0;
                String latestKey = showCounter.lastModifiedKeyName;
                for (PlateType plate : PlateType.values()) {
                    String key = plate.getPrefKey() + "_last_modified";
                    long time = showCounter.sharedPreferences.getLong(key, 0);
                    if (time > latestTime) {
                        latestKey = key;
                        latestTime = time;
                    }
                }
                return latestKey;
            }

        }

        public static class ShowTimesLimitRule extends ShowCounterRule {

            @Override
            public boolean isSatisfied(ShowCounter showCounter) {
                // This is the base test that the other rules call through super.
                return showCounter.launchCriteriaOk && showCounter.timesShown < showCounter.showTimesLimit;
            }
        }

        public static class ShowTimesRule extends ShowTimesLimitRule {

            @Override
            public boolean isSatisfied(ShowCounter showCounter) {
                return evaluate(showCounter);
            }

            private boolean evaluate(ShowCounter showCounter) {
                boolean expired = showCounter.isLastModifiedExpired();
                // Resets only when three things hold: the count is at or over the limit, 30 days
                // have passed, and the stored version is below 19873. For example, with a limit of
                // 3, a count of 3, 31 days passed and a version of 19000, the counter resets to 0
                // and the base check can pass. At the limit and within 30 days, the rule fails. In
                // any other case the base check decides.
                if (showCounter.timesShown >= showCounter.showTimesLimit && expired && showCounter.appVersion < 19873) {
                    showCounter.resetCounter();
                } else if (!expired && showCounter.timesShown >= showCounter.showTimesLimit) {
                    return false;
                }
                return super.isSatisfied(showCounter);
            }
        }

    }
}
