/*
 * Parses an incoming intent into NewMailParameters by running every registered matcher against it
 * and then building from the builder given to the constructor. Matchers must be added through
 * addMatcher before parse; with none added, only the fallback runs. Subclasses can override build
 * to produce a different result from the same builder.
 */
package ru.pelraro.share;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "MailIntentProcessor")
public class MailIntentProcessor implements IntentParser {

    private final IntentMatcher fallbackMatcher;
    private final List<IntentMatcher> matchers;
    private final NewMailParameters.Builder builder;

    public MailIntentProcessor(NewMailParameters.Builder builder, IntentMatcher fallbackMatcher) {
        this.fallbackMatcher = fallbackMatcher;
        this.matchers = new ArrayList<IntentMatcher>();
        this.builder = builder;
    }

    @Override
    public NewMailParameters parse(Intent intent) {
        logExtras(intent.getExtras());
        boolean matched = false;
        for (IntentMatcher intentMatcher : matchers) {
            // OR-ing the results keeps every matcher running instead of stopping at the first
            // match.
            matched |= intentMatcher.matches(intent);
        }

        if (!matched) {
            // The fallback runs only when no registered matcher matched, and its result is not
            // used.
            fallbackMatcher.matches(intent);
        }

        return build(builder);
    }

    protected NewMailParameters build(NewMailParameters.Builder builder) {
        return builder.build();
    }

    public void addMatcher(IntentMatcher matcher) {
        matchers.add(matcher);
    }

    private static void logExtras(Bundle e) {
        if (e != null) {
            StringBuilder message = new StringBuilder("extras is: \n");
            for (String key : e.keySet()) {
                message.append("key: " + key + " = \"" + e.get(key) + "\"\n");
            }
        }
    }
}
