package ru.pelraro.mailbox.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The queue every data job runs through: order of the queued and the follow-up commands, leaf
 * commands on the executor's thread and nested composites inline, a failing step, cancelling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CompositeCommandTest {

    private final List<String> mLog = Collections.synchronizedList(new ArrayList<String>());

    private class Step extends BaseCommand<String, String> {
        volatile String mThread;

        Step(String name) {
            super(name);
        }

        @Override
        protected String onExecute() {
            mThread = Thread.currentThread().getName();
            mLog.add(getParams());
            if (getParams().startsWith("fail")) {
                throw new IllegalStateException(getParams());
            }
            return getParams() + "-done";
        }
    }

    private class Group extends CompositeCommand {
        final List<Object> mResults = new ArrayList<Object>();

        @Override
        protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
            T result = super.onExecuteCommand(command);
            mResults.add(result);
            if ("a".equals(command.getParams())) {
                addCommand(new Step("c"));
                addCommandAtFront(new Step("d"));
            }
            return result;
        }
    }

    @Before
    public void setUp() {
        // an application started by an earlier test in this sandbox leaves its default executor
        CompositeCommand.setDefaultExecutor(null);
    }

    @Test
    public void runsQueueInOrderWithFollowUpsLeavesOnExecutorNestedInline() {
        Group inner = new Group();
        Step innerStep = new Step("inner");
        inner.addCommand(innerStep);

        Group group = new Group();
        group.setExecutor(new SingleThreadCommandExecutor());
        Step a = new Step("a");
        group.addCommand(a);
        group.addCommand(inner);
        group.addCommand(new Step("b"));
        group.execute();

        // "d" was put at the front, "c" at the end, while "a" ran.
        assertEquals(Arrays.asList("a", "d", "inner", "b", "c"), mLog);
        assertEquals(Arrays.<Object>asList("a-done", "d-done", null, "b-done", "c-done"), group.mResults);
        assertFalse(group.hasMoreCommands());
        // Leaves run on the executor's worker, the nested composite on the caller's thread (with
        // the default executor its own leaf runs there too).
        String caller = Thread.currentThread().getName();
        assertNotEquals(caller, a.mThread);
        assertEquals(caller, innerStep.mThread);
        // Two composites of one class are different requests for the arbitor.
        assertNotEquals(new Group(), new Group());
    }

    @Test
    public void failingStepGivesNullAndTheQueueGoesOn() {
        Group group = new Group();
        group.addCommand(new Step("fail"));
        group.addCommand(new Step("b"));
        group.execute();

        assertEquals(Arrays.asList("fail", "b"), mLog);
        assertEquals(Arrays.<Object>asList(null, "b-done"), group.mResults);
    }

    @Test
    public void cancelStopsTheQueueAndTheRunningStep() {
        final Group group = new Group();
        final Step running = new Step("running") {
            @Override
            protected String onExecute() {
                group.cancel();
                return super.onExecute();
            }
        };
        group.addCommand(running);
        group.addCommand(new Step("never"));

        assertNull(group.execute());
        assertEquals(Collections.singletonList("running"), mLog);
        assertTrue(running.isCancelled());
        assertTrue(group.isCancelled());
    }
}
