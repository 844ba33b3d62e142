/*
 * Turns a duration into a coarse string by counting buckets of bucketSize, rounding to steps of 1,
 * 5, 10, 50, 100 or 500 buckets, and capping above 1000 buckets.
 */
package ru.pelraro.analytics;

public class DurationFormatter {

    private final int bucketSize;

    public DurationFormatter(int bucketSize) {
        this.bucketSize = bucketSize;
    }

    public DurationFormatter(String bucketSize) {
        this(Integer.parseInt(bucketSize));
    }

    /**
     * With bucketSize 100, 12345 is 123.45 buckets, rounded to 100 buckets, giving "10000"; 750 is
     * 7.5 buckets, rounded to 10, giving "1000"; beyond 1000 buckets it returns "100000+".
     */
    public String format(Long f) {
        double num = (double) f / bucketSize;

        if (num > 1000) {
            return String.valueOf(1000 * bucketSize) + "+";
        } else if (num > 100) {
            return formatBucket(num, 100);
        } else if (num > 10) {
            return formatBucket(num, 10);
        }

        return formatBucket(num, 1);
    }

    private String formatBucket(double num, int power) {
        if (num > power * 5) {
            return formatValue(num, 5 * power);
        }

        return formatValue(num, power);
    }

    private String formatValue(double num, int power) {
        return String.valueOf(roundToBucket(num, power) * bucketSize);
    }

    private long roundToBucket(double num, int power) {
        return Math.round(num / power) * power;
    }

    public boolean isEnabled(){
        return false;
    }
}
