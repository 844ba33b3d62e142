/*
 * Records one use-case step reached at a given time, with value equality over the step, its name
 * and its timestamp.
 */
package ru.pelraro.analytics;

public class TimedStep {
    private UseCase step;
    private String stepName;
    private long timestamp;

    public TimedStep(UseCase step, String stepName, long timestamp) {
        this.step = step;
        this.stepName = stepName;
        this.timestamp = timestamp;
    }

    public UseCase getStep() {
        return step;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimedStep that = (TimedStep) o;

        // Two steps are equal only when timestamps match and step and stepName are each both null
        // or equal.
        return timestamp == that.timestamp &&
                !(step != null ? !step.equals(that.step) : that.step != null) &&
                !(stepName != null ? !stepName.equals(that.stepName) : that.stepName != null);

    }

    @Override
    public int hashCode() {
        int result = step != null ? step.hashCode() : 0;
        result = 31 * result + (stepName != null ? stepName.hashCode() : 0);
        // Folds the 64-bit timestamp into an int by XORing its high and low halves.
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }
}
