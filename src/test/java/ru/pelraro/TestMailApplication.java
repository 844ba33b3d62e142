package ru.pelraro;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.TestLifecycleApplication;

import ru.pelraro.mailbox.cmd.AsyncCommand2;
import ru.pelraro.mailbox.cmd.BatchCommand;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.SingleThreadCommandExecutor;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

/**
 * The app as the tests start it (robolectric.properties). Robolectric keeps a sandbox's content
 * providers and static pools for its next test, so after each test this app's commands are
 * stopped and their work is let end (up to 10 s): none of it reaches the next test's app or
 * database.
 */
public class TestMailApplication extends MailApplication implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterTest(Method method) {
        try {
            RequestArbitor arbitor = RequestArbitor.from(this);
            arbitor.setSuspended(true);
            arbitor.cancelAll();
            Field pools = RequestArbitor.class.getDeclaredField("poolExecutors");
            pools.setAccessible(true);
            List<ExecutorService> stopped = new ArrayList<ExecutorService>(((Map<String, ExecutorService>) pools.get(arbitor)).values());
            for (ExecutorService pool : stopped) {
                for (Runnable never : pool.shutdownNow()) {
                    ((Future<?>) never).cancel(true);
                }
            }
            Field shared = AsyncCommand2.class.getDeclaredField("ASYNC_TASK_POOL");
            shared.setAccessible(true);
            ThreadPoolExecutor commands = (ThreadPoolExecutor) shared.get(null);
            long end = System.currentTimeMillis() + 10000;
            for (ExecutorService pool : stopped) {
                pool.awaitTermination(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            }
            while ((commands.getActiveCount() > 0 || !commands.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // the executors that the arbitor set for all commands, back as the classes start them
            CompositeCommand.setDefaultExecutor(null);
            BatchCommand.setCommandExecutor(new SingleThreadCommandExecutor());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
