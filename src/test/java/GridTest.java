/*
 * Checks the grid parties against a running local message broker. Probe acts as a parent: it sends
 * a PowerAsk, then waits on queues that its broker callback fills with each reply's correlation id
 * and bid. One GridCalculator is built before all tests and shared by them, so a step in one test
 * changes the prices that later tests see. The stall test builds its own calculator so that the
 * shared one keeps every consumer.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

//Runs the parties against the local broker as the program joins them
class GridTest {

    //Stands in for a parent: sends asks and collects the bids sent back to it
    static class Probe extends Communicator {
        /**
         * Filled by receive on the connection's thread and drained by the test thread, which is
         * why these are blocking queues.
         */
        final BlockingQueue<String> correlations = new LinkedBlockingQueue<>();
        final BlockingQueue<PowerBid> bids = new LinkedBlockingQueue<>();

        Probe() throws Exception {
        }

        @Override
        protected void receive(byte[] body, UUID from, String correlation_id) {
            correlations.add(correlation_id);
            bids.add(new PowerBid(body));
        }

        PowerBid ask(double cost, UUID to, String correlation_id) throws InterruptedException {
            send(new PowerAsk(cost).getBytes(), to, correlation_id);
            // Returns null if no bid comes within ten seconds, so a silent party yields null
            // rather than a hang.
            PowerBid bid = bids.poll(10, TimeUnit.SECONDS);
            // receive adds the correlation id before the bid, so once a bid is taken its id is
            // already queued.
            assertEquals(correlation_id, correlations.poll());
            return bid;
        }
    }

    /**
     * Shared across tests, so stepGivesNewPrices moves the prices away from their starting values
     * for any test that runs later.
     */
    private static GridCalculator grid;

    @BeforeAll
    static void start() throws Exception {
        grid = new GridCalculator();
    }

    @Test
    void homeBidsByItsFormulas() throws Exception {
        Probe parent = new Probe();
        Home home = new Home(parent.uuid, 14, 100, 1, 0.75);

        // Worked example: (1400 - 8.5) / 850 ≈ 1.637, so p ≈ 0.637, q ≈ 0.478 and u = 14·ln(164.7)
        // ≈ 71.5.
        double x = (14 * 100 - 8.5) / (100 * 8.5);
        PowerBid bid = parent.ask(8.5, home.uuid, "a");
        assertEquals(x - 1, bid.p, 1e-12);
        assertEquals(0.75 * (x - 1), bid.q, 1e-12);
        assertEquals(14 * Math.log(100 * x + 1), bid.u, 1e-9);

        // above a*b the demand x is floored at 0
        bid = parent.ask(2000, home.uuid, "b");
        assertEquals(-1, bid.p, 1e-12);
        assertEquals(0, bid.u, 1e-12);
    }

    @Test
    void aggregatorSumsItsHomesBids() throws Exception {
        Probe parent = new Probe();
        Probe stranger = new Probe();
        Aggregator aggregator = new Aggregator(parent.uuid, grid.new AgP());

        PowerBid bid = parent.ask(8.5, aggregator.uuid, "first");
        assertEquals(9.0965, bid.p, 1e-4);
        assertEquals(0.75 * bid.p, bid.q, 1e-12);
        assertEquals(571.67, bid.u, 1e-2);
        assertNotNull(parent.ask(8.5, aggregator.uuid, "second"));

        stranger.send(bid.getBytes(), aggregator.uuid, "first");
        // The stranger reuses a known correlation id, yet no reply reaches the parent within 500
        // ms.
        assertNull(parent.bids.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    void stepGivesNewPrices() {
        grid.step();
        assertEquals(17, grid.cost.getDimension());
        for (double price : grid.cost.toArray()) {
            assertTrue(Double.isFinite(price));
            assertNotEquals(8.5, price);
        }
    }

    @Test
    void stepFailsWhenAnAggregatorNeverAnswers() throws Exception {
        GridCalculator lonely = new GridCalculator();
        Field field = GridCalculator.class.getDeclaredField("aggregators");
        field.setAccessible(true);
        Aggregator silent = ((Aggregator[]) field.get(lonely))[16];
        // deleting its queue cancels the aggregator's consumer, so the next ask goes unanswered
        try (Connection connection = new ConnectionFactory().newConnection()) {
            connection.createChannel().queueDelete(silent.uuid.toString());
        }
        // The preemptive timeout turns a hang in step into a failure rather than blocking the test
        // run.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(IllegalStateException.class, lonely::step));
    }

    @Test
    void startUpPowerFlowSolvesEachBranch() throws Exception {
        Field field = GridCalculator.class.getDeclaredField("NODE");
        field.setAccessible(true);
        GridCalculator.Node[] nodes = (GridCalculator.Node[]) field.get(grid);

        for (GridCalculator.Node node : nodes) {
            // A parent index of 0 marks a branch fed from the source at 1.03; otherwise the index
            // counts from 1.
            double Vp = node.parent == 0 ? 1.03 : nodes[node.parent - 1].V;
            // Squared receiving-end voltage from the parent voltage and the branch's r, x, P and
            // Q; the stored V must match it to 1e-12.
            double X = Vp * Vp - 2 * (node.r * node.P + node.x * node.Q) + (node.r * node.r + node.x * node.x) * (node.P * node.P + node.Q * node.Q) / (Vp * Vp);
            assertEquals(X, node.V * node.V, 1e-12);
        }

        for (int i = 0; i < 17; i++) {
            assertEquals(1, nodes[0].dels.delP.getEntry(i), 0.01);
            assertEquals(1, nodes[0].dels.delQ.getEntry(i), 0.01);
        }
    }
}
