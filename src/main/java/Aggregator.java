/*
 * Relays each ask from the parent to every child Home and merges their replies into one bid. A
 * parent message starts a round by resetting ask_id, bids and total_bids; replies carrying the
 * current ask_id fill bids, and the last one triggers the summed reply to the parent.
 */
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

//Controls all child Home classes
class Aggregator extends Communicator {
    private final int CHILDREN;
    private final Home[] homes;
    /**
     * Maps a child's queue UUID to its slot in homes and bids.
     */
    private final Map<UUID, Integer> uuid_to_id = new HashMap<>();
    private PowerBid[] bids;
    private int total_bids = 0;
    private String ask_id = UUID.randomUUID().toString();
    private final UUID parent;

    //Initializes all child Homes based on the AgP
    Aggregator(UUID parent, GridCalculator.AgP parameters) throws IOException, TimeoutException {
        this.parent = parent;
        this.CHILDREN = parameters.a.getDimension();
        this.homes = new Home[CHILDREN];
        this.bids = new PowerBid[CHILDREN];

        // A failing Home is printed and rethrown, so no Aggregator is left with null Homes.
        try {
            for (int i = 0; i < this.CHILDREN; i++) {
                // Each Home gets this Aggregator's uuid as its parent, so its replies come back to
                // this queue.
                homes[i] = new Home(this.uuid, parameters.a.getEntry(i), parameters.b.getEntry(i), parameters.g.getEntry(i), parameters.theta.getEntry(i));
                uuid_to_id.put(homes[i].uuid, i);
            }
        } catch (Exception e) {
            System.out.printf("Exception in Aggregator: %s\n", e);
            throw e;
        }
    }

    @Override
    protected void receive(byte[] body, UUID from, String correlation) {
        if (from.toString().equals(this.parent.toString())) {
            // Replies from an earlier round carry the old id, match neither branch and are
            // dropped.
            this.ask_id = correlation;
            this.bids = new PowerBid[CHILDREN];
            this.total_bids = 0;

            for (int i = 0; i < CHILDREN; i++)
                send(body, homes[i].uuid, correlation);

        } else if (correlation.equals(ask_id)) {
            this.bids[this.uuid_to_id.get(from)] = new PowerBid(body);
            this.total_bids++;

            // With three children, the third counted reply triggers the sum.
            if (this.total_bids == this.CHILDREN) {
                double p = 0;
                double q = 0;
                double u = 0;

                for (PowerBid bid : bids) {
                    p += bid.p;
                    q += bid.q;
                    u += bid.u;
                }

                PowerBid bid = new PowerBid(p, q, u);
                this.send(bid.getBytes(), parent, this.ask_id);
            }
        }
    }
}
