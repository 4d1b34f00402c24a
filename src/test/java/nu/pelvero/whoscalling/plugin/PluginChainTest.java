/*
 * Tests how plugin chains pass a call along, using Probe plugins that write each step to a shared
 * log and rename the call after themselves. Each test builds a chain from probes, sends calls or a
 * shutdown through a PluginChain, ThreadedPluginChain or PluginHandler, and compares the log with
 * the expected order of steps.
 */
package nu.pelvero.whoscalling.plugin;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nu.pelvero.whoscalling.model.Call;

import org.junit.Test;

public class PluginChainTest {

    /**
     * Shared by every probe in a test; JUnit 4 makes a new test instance for each test method, so
     * each test starts with an empty log.
     */
    private final List<String> log = new ArrayList<String>();

    /** A plugin that names the call after itself and logs what it is asked to do. */
    private class Probe extends AbstractPlugin {
        private final String name;
        private boolean enabled = true;
        private boolean failing;

        Probe(String name) {
            this.name = name;
        }

        public Call handleCall(Call call) throws PluginException {
            // The entry holds the caller name as it arrived, so "report lookup" shows that report
            // saw the name lookup had set.
            log.add(name + " " + call.getCallerName());
            // The failure comes after logging, so a failing probe still shows up in the log but
            // leaves the name unchanged.
            if (failing) {
                throw new PluginException("failing");
            }
            call.setCallerName(name);
            return call;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getPluginName() {
            return name;
        }

        public void shutdown() {
            // A disabled probe throws here, so the threaded test fails if its chain shuts down a
            // disabled plugin.
            if (!enabled) {
                throw new IllegalStateException("never started");
            }
            log.add(name + " shutdown");
        }
    }

    private PluginChain chain(Probe... plugins) {
        PluginChain chain = new PluginChain();
        chain.setPlugins(new ArrayList<Plugin>(Arrays.asList(plugins)));
        return chain;
    }

    @Test
    public void chainSkipsDisabledPluginsAndGoesOnAfterAFailure() {
        Probe failing = new Probe("a");
        failing.failing = true;
        Probe disabled = new Probe("b");
        disabled.enabled = false;
        // Expected trace: a logs and throws, b is disabled and never logs, c still sees a null
        // name because a failed before renaming, and the returned call is named c.
        Call call = chain(failing, disabled, new Probe("c")).incomingCallEvent(new Call("1", null, new Date()));
        assertEquals("c", call.getCallerName());
        assertEquals(Arrays.asList("a null", "c null"), log);
    }

    @Test
    public void threadedChainShutsDownItsEnabledPlugins() throws Exception {
        Probe disabled = new Probe("b");
        disabled.enabled = false;
        new ThreadedPluginChain(chain(new Probe("a"), disabled, new Probe("c"))).shutdown();
        assertEquals(Arrays.asList("a shutdown", "c shutdown"), log);
    }

    @Test
    public void threadedChainPassesOnEachOfTheCallsThatArriveTogether() throws Exception {
        // Three threads add to this list at once, hence a copy-on-write list.
        final List<String> numbers = new CopyOnWriteArrayList<String>();
        // Records the number and sleeps 300 ms without renaming, so the later calls arrive while
        // it is still busy.
        Probe slow = new Probe("slow") {
            public Call handleCall(Call call) {
                numbers.add(call.getSrcNumber());
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                return call;
            }
        };
        final ThreadedPluginChain chain = new ThreadedPluginChain(chain(slow));
        List<Thread> calls = new ArrayList<Thread>();
        for (final String number : new String[] {"1", "2", "3"}) {
            Thread t = new Thread() {
                public void run() {
                    chain.incomingCallEvent(new Call(number, null, new Date()));
                }
            };
            t.start();
            calls.add(t);
            // Calls start 100 ms apart, overlapping the 300 ms handling, and they are sorted
            // afterwards because the threads may finish in any order.
            Thread.sleep(100);
        }
        for (Thread t : calls) {
            t.join();
        }
        Collections.sort(numbers);
        assertEquals(Arrays.asList("1", "2", "3"), numbers);
    }

    @Test
    public void lookupsAreSkippedForUnknownAndProtectedNumbers() {
        PluginHandler handler = new PluginHandler();
        handler.setLookupPluginChain(chain(new Probe("lookup")));
        handler.setReportPluginChain(chain(new Probe("report")));
        Call unknown = new Call(null, null, new Date());
        unknown.setUnknownNumber(true);
        Call hidden = new Call(null, null, new Date());
        hidden.setProtectedNumber(true);
        handler.incomingCallNotification(unknown);
        handler.incomingCallNotification(hidden);
        handler.incomingCallNotification(new Call("1", null, new Date()));
        // Unknown and protected calls skip lookup, so report sees null twice; the normal call is
        // renamed by lookup before report sees it.
        assertEquals(Arrays.asList("report null", "report null", "lookup null", "report lookup"), log);
    }
}
