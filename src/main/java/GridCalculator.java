/*
 * Computes prices for 17 power aggregators on a 36-node radial feeder by trading price asks for
 * power bids over the message broker. The constructor runs initGlobals to build the feeder
 * matrices, then initAggregators to register one Aggregator per slot. initGrid then asks for bids
 * at a flat price and alternates backward and forward power-flow sweeps, storing the result in
 * REFERENCE as the point the linear models expand around. Each step() sends the current prices and
 * waits while receive() files the bids that arrive. It then estimates generator power with
 * linearised losses and updates dual variables and prices from the linearised voltage,
 * apparent-power and generator constraints. NODE and AGGR are updated in place by the bid rounds
 * and the sweeps.
 */
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.BlockRealMatrix;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

class GridCalculator extends Communicator {

    /**
     * Runs on the broker's message thread. A reply counts only when its correlation equals the
     * ask_id of the latest pwrAsk, so answers to an earlier round are dropped. The sender's UUID
     * picks the slot through uuid_to_id, which initAggregators filled. For a sender missing from
     * that map, get returns null and unboxing it throws.
     */
    @Override
    protected void receive(final byte[] body, final UUID from, final String correlation) {

        // ignore messages that aren't an answer to the most recent ask
        if (!correlation.equals(ask_id))
            return;

        // save the power bid in its slot
        bids[uuid_to_id.get(from)] = new PowerBid(body);
        total_bids++;
    }

    /**
     * One aggregator slot. ID is its 1-based number, G is how many of its agP units enter a local
     * bid (8 everywhere, the full AgP length), and p and q hold the last bid before division by
     * SBASE.
     */
    class Aggr {
        final int ID;
        final int G;
        double p;
        double q;
        final AgP agP;

        Aggr(int ID, int G, double p, double q, AgP agP) {
            this.ID = ID;
            this.G = G;
            this.p = p;
            this.q = q;
            this.agP = agP;
        }
    }

    /**
     * Partials of a node's quantities with respect to each aggregator's per-unit injection, where
     * entry i belongs to slot i, hence NUMAGGRS entries each. upSweep fills delP and delQ,
     * downSweep fills delV, and initGrid fills delLp and delLq.
     */
    class Dels {
        RealVector delP;
        RealVector delQ;
        RealVector delV;
        RealVector delLp;
        RealVector delLq;

        Dels() {
            this.delP = new ArrayRealVector(NUMAGGRS);
            this.delQ = new ArrayRealVector(NUMAGGRS);
            this.delV = new ArrayRealVector(NUMAGGRS);
            this.delLp = new ArrayRealVector(NUMAGGRS);
            this.delLq = new ArrayRealVector(NUMAGGRS);
        }
    }

    /**
     * Eight units per aggregator, read by pwrBid and util. a and b shape the utility a·ln(b·x+1),
     * g is a baseline added back to the bid power, and theta is the per-unit q-to-p ratio
     * costSetAuction applies. The last four units have baseline 1, the first four 0.
     */
    class AgP {
        final RealVector theta;
        final RealVector a;
        final RealVector b;
        final RealVector g;

        AgP() {
            this.theta = new ArrayRealVector(8, 3 / 4.);
            this.a = new ArrayRealVector(8, 14D);
            this.b = new ArrayRealVector(8, 100D);
            this.g = new ArrayRealVector(new double[] { 0D, 0D, 0D, 0D, 1D, 1D, 1D, 1D });
        }
    }

    /**
     * One feeder node. parent and child hold 1-based node numbers (parent 0 only at the root), so
     * every array access subtracts 1, and id is the 1-based aggregator slot at this node or 0 for
     * none. r and x belong to the line from the parent, which both sweeps use. S enters c_S0
     * scaled by √2, and deltaV is subtracted from both voltage bounds. P, Q, LP, LQ and V are
     * overwritten by every sweep.
     */
    class Node {
        final int parent;
        final int type;
        final int id;
        final int[] child;
        final double r;
        final double x;
        final double deltaV;
        double S;
        double P;
        double Q;
        double LP;
        double LQ;
        double V;
        final Dels dels;

        Node(int parent, int[] child, int type, int id, double r, double x, double S, double P, double Q, double LP, double LQ, double V, double deltaV, Dels dels) {
            this.parent = parent;
            this.child = child;
            this.type = type;
            this.id = id;
            this.r = r;
            this.x = x;
            this.S = S;
            this.P = P;
            this.Q = Q;
            this.LP = LP;
            this.LQ = LQ;
            this.V = V;
            this.deltaV = deltaV;
            this.dels = dels;
        }
    }

    private static final int NUMNODES = 36;
    private static final int NUMAGGRS = 17;

    /**
     * A 1-based node number, so code that indexes NODE uses ROOT - 1.
     */
    private static final int ROOT = 1;

    /**
     * Flat price for the reference bids in initGrid and the starting value of the field c.
     */
    private static final double INITCOST = 15;

    /**
     * Divisor that turns bid powers into the per-unit values used by the sweeps and the price
     * update.
     */
    private static final double SBASE = 100D;

    /**
     * Fixed substation voltage: downSweep uses it as the root's parent voltage, and it centres
     * both voltage bounds.
     */
    private static final double V0 = 1.03;

    private static final long BIDTIMEOUT = 10000; // ms to wait for all bids of one ask

    /**
     * Slot i in aggregators, bids, AGGR and every 17-long vector is the same aggregator, and
     * uuid_to_id maps its UUID back to i.
     */
    private final Aggregator[] aggregators = new Aggregator[NUMAGGRS];
    private final Map<UUID, Integer> uuid_to_id = new HashMap<>();

    // Written here and read on the broker's message thread, hence volatile.
    private volatile PowerBid[] bids = new PowerBid[NUMAGGRS];
    private volatile int total_bids = 0;
    /**
     * Random from the start, so receive drops anything that arrives before the first pwrAsk picks
     * a new id.
     */
    private volatile String ask_id = UUID.randomUUID().toString();

    /**
     * Creates one Aggregator per AGGR entry, handing it this calculator's uuid and that entry's
     * AgP, and records the Aggregator's UUID against the slot index. AGGR is a field initializer,
     * so it is already filled when the constructor calls this.
     */
    private void initAggregators() throws IOException, TimeoutException {
        try {
            for (int i = 0; i < NUMAGGRS; i++) {
                aggregators[i] = new Aggregator(uuid, AGGR[i].agP);
                uuid_to_id.put(aggregators[i].uuid, i);
            }
        } catch (Exception exception) {
            // A failure is printed and rethrown, so no grid starts with null aggregator slots.
            System.out.printf("Exception in GridCalculator: %s\n", exception);
            throw exception;
        }
    }

    /**
     * Aggregators 1 to 17 at indexes 0 to 16. Each bids with all 8 units of its own AgP, and p and
     * q start at zero.
     */
    private Aggr[] AGGR = new Aggr[] { new Aggr(1, 8, 0, 0, new AgP()), new Aggr(2, 8, 0, 0, new AgP()), new Aggr(3, 8, 0, 0, new AgP()), new Aggr(4, 8, 0, 0, new AgP()),
            new Aggr(5, 8, 0, 0, new AgP()), new Aggr(6, 8, 0, 0, new AgP()), new Aggr(7, 8, 0, 0, new AgP()), new Aggr(8, 8, 0, 0, new AgP()), new Aggr(9, 8, 0, 0, new AgP()),
            new Aggr(10, 8, 0, 0, new AgP()), new Aggr(11, 8, 0, 0, new AgP()), new Aggr(12, 8, 0, 0, new AgP()), new Aggr(13, 8, 0, 0, new AgP()), new Aggr(14, 8, 0, 0, new AgP()),
            new Aggr(15, 8, 0, 0, new AgP()), new Aggr(16, 8, 0, 0, new AgP()), new Aggr(17, 8, 0, 0, new AgP()) };

    /**
     * Feeder tree, where index i is node i+1, as the trailing number comments show. Every parent
     * number is lower than its children's, which the closure loop in initGlobals relies on. Each
     * nonzero id must match the node listed for that slot in AGGRNODES. All nodes start at V 1.03,
     * deltaV 0.03 and zero flows.
     */
    private Node[] NODE = new Node[] { new Node(0, new int[] { 2 }, 1, 1, 0.0004449688932, 0.0003000422526, 0.4755, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(1, new int[] { 3, 24, 27 }, 0, 0 /* 02 */, 0.0003749210851, 0.0002346117405, 0.306, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(2, new int[] { 4, 8 }, 0, 0 /* 03 */, 0.0005155164931, 0.0003225911458, 0.306, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(3, new int[] { 5 }, 0, 0 /* 04 */, 0.0004133522743, 0.0001530539757, 0.0831, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(4, new int[] { 6, 7 }, 0, 0 /* 05 */, 0.0002977430556, 0.000154510599, 0.0831, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(5, new int[0], 0, 0 /* 06 */, 0.0003444602257, 0.0001275449826, 0.0831, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(5, new int[0], 0, 0 /* 07 */, 0.0004822443186, 0.0001785629731, 0.0831, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(3, new int[] { 9 }, 1, 2 /* 08 */, 0.0006380208333, 0.000331094145, 0.1297, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(8, new int[] { 10, 22, 23 }, 0, 0 /* 09 */, 0.0002126736111, 0.0001103647135, 0.1297, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(9, new int[] { 11, 12 }, 0, 0 /* 10 */, 0.0003402777778, 0.0001765835417, 0.1297, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(10, new int[0], 0, 0 /* 11 */, 0.0005511363628, 0.0002040719705, 0.0831, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(10, new int[] { 13 }, 1, 3 /* 12 */, 0.0003402777778, 0.0001765835417, 0.1297, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(12, new int[] { 14, 17 }, 1, 4 /* 13 */, 0.0005954861111, 0.0003090212023, 0.1297, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(13, new int[] { 15, 16 }, 0, 0 /* 14 */, 0.0008955965929, 0.0003316169488, 0.0831, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(14, new int[0], 0, 0 /* 15 */, 0.0003444602257, 0.0001275449826, 0.0831, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(14, new int[0], 0, 0 /* 16 */, 0.002204545456, 0.0008162878776, 0.0831, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(13, new int[] { 18 }, 1, 5 /* 17 */, 0.0006805555556, 0.0003531670877, 0.1297, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(17, new int[] { 19 }, 1, 6 /* 18 */, 0.0004253472222, 0.0002207294314, 0.1297, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(18, new int[] { 20, 21 }, 0, 0 /* 19 */, 0.0004253472222, 0.0002207294314, 0.1297, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(19, new int[0], 0, 0 /* 20 */, 0.0003444602257, 0.0001275449826, 0.0831, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(19, new int[0], 0, 0 /* 21 */, 0.0004253472222, 0.0002207294314, 0.0831, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(9, new int[0], 1, 7 /* 22 */, 0.0006380208333, 0.000331094145, 0.0831, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(9, new int[0], 1, 8 /* 23 */, 7.22e-05, 4.87e-05, 0.0831, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(2, new int[] { 25, 26 }, 0, 0 /* 24 */, 0.0006889204557, 0.0002550899609, 0.0831, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(24, new int[0], 1, 9 /* 25 */, 0.0004133522743, 0.0001530539757, 0.0831, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(24, new int[0], 1, 10 /* 26 */, 0.0005511363628, 0.0002040719705, 0.0831, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(2, new int[] { 28 }, 1, 11 /* 27 */, 0.0003828125, 0.0001986564887, 0.1297, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(27, new int[] { 29, 31 }, 0, 0 /* 28 */, 0.0005529513889, 0.0002869482595, 0.1297, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(28, new int[] { 30 }, 1, 12 /* 29 */, 0.0001377840929, 5.1e-05, 0.0831, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(29, new int[0], 1, 13 /* 30 */, 0.0008955965929, 0.0003316169488, 0.0831, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(28, new int[] { 32, 34 }, 1, 14 /* 31 */, 0.0008506944444, 0.0004414588585, 0.1297, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(31, new int[] { 33 }, 0, 0 /* 32 */, 0.0006380208333, 0.000331094145, 0.0831, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(32, new int[0], 1, 15 /* 33 */, 0.0004822443186, 0.0001785629731, 0.0831, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(31, new int[] { 35, 36 }, 0, 0 /* 34 */, 0.001584517044, 0.0005867069141, 0.0831, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(34, new int[0], 1, 16 /* 35 */, 0.0002066761372, 7.65e-05, 0.0831, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()),
            new Node(34, new int[0], 1, 17 /* 36 */, 0.001308948863, 0.0004846709288, 0.0831, 0.0, 0.0, 0.0, 0.0, 1.03, 0.03, new Dels()) };

    /**
     * Price for every aggregator in the first step, and the generator price in the gamma update.
     */
    private static final double c0 = 8.5;
    /**
     * Base step size, which dsoCostSet divides by the norm of its price blocks.
     */
    private static final double eta0 = 0.01;

    /**
     * Result of one bid round: per-unit p and q and the utility of each slot, plus welfare as the
     * sum of those utilities.
     */
    class AggPowerResult {
        final RealVector pAggr;
        final RealVector qAggr;
        final RealVector aggrUtil;
        final double welfare;

        AggPowerResult(RealVector pAggr, RealVector qAggr, double welfare, RealVector aggrUtil) {
            this.pAggr = pAggr;
            this.qAggr = qAggr;
            this.welfare = welfare;
            this.aggrUtil = aggrUtil;
        }

    }

    /**
     * Starts a round by setting a fresh id and an empty bid array before any ask goes out. Every
     * reply to this round therefore lands in the new array, and replies to older rounds fail the
     * check in receive. It sends cost entry i to aggregator i and then blocks the calling thread.
     */
    private void pwrAsk(RealVector cost) {
        // new comm session
        ask_id = UUID.randomUUID().toString();
        bids = new PowerBid[NUMAGGRS];
        total_bids = 0;

        for (int i = 0; i < NUMAGGRS; i++) {
            send(new PowerAsk(cost.getEntry(i)).getBytes(), aggregators[i].uuid, ask_id);
        }

        // wait for all bids to be filled asynchronously
        System.out.println("\tGrid awaiting bids...");
        // This busy-waits until NUMAGGRS answers carrying the current ask_id have arrived, and a
        // duplicate reply also counts towards total_bids. After BIDTIMEOUT it gives up.
        long deadline = System.currentTimeMillis() + BIDTIMEOUT;
        while (total_bids < NUMAGGRS) {
            if (System.currentTimeMillis() > deadline)
                throw new IllegalStateException("Grid got only " + total_bids + " of " + NUMAGGRS + " bids");
            try {
                Thread.sleep(1);
            } catch (Exception e) {
                System.out.println("Exception in Aggregator: " + e);
            }
        }
    }

    /**
     * Gathers one round of bids for the given prices into AGGR and the returned vectors. The walk
     * from ROOT visits each tree node once, so each slot is written once, and nodes with id 0 only
     * push their children. A bid p of 3.4 is stored as 0.034 in pAggr.
     */
    private AggPowerResult newAggPower(RealVector cost) {
        RealVector pAggr = new ArrayRealVector(NUMAGGRS);
        RealVector qAggr = new ArrayRealVector(NUMAGGRS);
        RealVector aggrUtil = new ArrayRealVector(NUMAGGRS);
        double welfare = 0;
        Stack<Integer> stack = new Stack<>();

        // get bids from each aggr
        stack.push(ROOT);
        pwrAsk(cost);

        while (!stack.empty()) {
            int n = stack.pop() - 1;
            int[] chd = NODE[n].child;
            int id = NODE[n].id - 1;
            if (id != -1) {
                PowerBid pqw = bids[id];
                double p = pqw.p;
                double q = pqw.q;
                double w = pqw.u;

                // save results
                welfare += w;
                AGGR[id].p = p;
                AGGR[id].q = q;
                pAggr.setEntry(id, p / SBASE);
                qAggr.setEntry(id, q / SBASE);
                aggrUtil.setEntry(id, w);
            }

            for (int c : chd)
                stack.push(c);
        }

        return new AggPowerResult(pAggr, qAggr, welfare, aggrUtil);
    }

    /**
     * Same walk as newAggPower, but each bid is computed locally by costSetAuction from its AGGR
     * entry instead of being asked over the broker. With every price at 15 each slot gets p ≈
     * 3.387, q ≈ 2.540 and a pAggr entry ≈ 0.0339.
     */
    private AggPowerResult aggPower(RealVector cost) {
        RealVector pAggr = new ArrayRealVector(NUMAGGRS);
        RealVector qAggr = new ArrayRealVector(NUMAGGRS);
        RealVector aggrUtil = new ArrayRealVector(NUMAGGRS);
        double welfare = 0;
        Stack<Integer> stack = new Stack<>();

        stack.push(ROOT);

        while (!stack.empty()) {
            int n = stack.pop() - 1;
            int[] chd = NODE[n].child;
            int id = NODE[n].id - 1;
            if (id != -1) {
                double[] pqw = costSetAuction(AGGR[id], cost.getEntry(id));
                double p = pqw[0];
                double q = pqw[1];
                double w = pqw[2];
                welfare += w;
                AGGR[id].p = p;
                AGGR[id].q = q;
                pAggr.setEntry(id, p / SBASE);
                qAggr.setEntry(id, q / SBASE);
                aggrUtil.setEntry(id, w);
            }

            for (int c : chd)
                stack.push(c);
        }

        return new AggPowerResult(pAggr, qAggr, welfare, aggrUtil);
    }

    /**
     * Linearised constraint data for one price step. C_S and C_V are 36×17 and multiply the
     * per-unit p, while c_S0, c_Vu and c_Vl are 36-long offsets. c_P0 has 17 entries, and together
     * with c_P00 it gives generator power as c_P0·p + c_P00.
     */
    class Coefficients {
        final RealVector c_S0;
        final RealVector c_Vu;
        final RealVector c_Vl;
        final RealVector c_P0;
        final RealMatrix C_S;
        final RealMatrix C_V;
        final double c_P00;

        Coefficients(RealVector c_S0, RealMatrix C_S, RealMatrix C_V, RealVector c_Vu, RealVector c_Vl, double c_P00, RealVector c_P0) {
            this.c_S0 = c_S0;
            this.C_S = C_S;
            this.C_V = C_V;
            this.c_Vu = c_Vu;
            this.c_Vl = c_Vl;
            this.c_P00 = c_P00;
            this.c_P0 = c_P0;
        }
    }

    /**
     * Linearises the grid constraints about REFERENCE for the current bids. theta is diag(q/p), so
     * q equals theta·p entry by entry. Each block built first with separate p and q slopes is
     * folded into p-only slopes by multiplying its q part by theta. A p entry of zero makes theta
     * non-finite.
     */
    private Coefficients constraintParams(RealVector p, RealVector q) {
        // theta
        RealMatrix theta = diag(q.ebeDivide(p));

        // constant offsets
        RealVector p0 = REFERENCE.p;
        RealVector q0 = REFERENCE.q;
        RealVector LP0 = REFERENCE.LP;
        RealVector LQ0 = REFERENCE.LQ;
        RealMatrix J_Lp = REFERENCE.J_Lp;
        RealMatrix J_Lq = REFERENCE.J_Lq;

        // precalcs
        RealVector S = new ArrayRealVector(NUMNODES);
        RealVector deltaV = new ArrayRealVector(NUMNODES);
        for (int i = 0; i < NUMNODES; i++) {
            S.setEntry(i, NODE[i].S);
            deltaV.setEntry(i, NODE[i].deltaV);
        }

        // line loss setpoint correction
        RealVector c_P0 = column(Tmat.multiply(column(LP0.subtract(column(J_Lp.transpose().multiply(column(p0)))).subtract(column(J_Lp.transpose().multiply(inv(theta)).multiply(column(q0)))))));
        // c_P0 just above is Tmat times the loss offset LP0 − J_Lp^T·p0 − J_Lp^T·theta⁻¹·q0, so
        // each node sums those offsets over every node below it. C_Pp and C_Pq are the matching p
        // and q slopes, where Amat + Tmat·Amat adds the injections of aggregators at or below the
        // node.
        RealMatrix C_Pp = Amat.add(Tmat.multiply(Amat)).add(Tmat.multiply(J_Lp.transpose()));
        RealMatrix C_Pq = Tmat.multiply(J_Lp.transpose()).multiply(inv(theta));
        RealVector c_Q0 = column(Tmat.multiply(column(LQ0.subtract(column(J_Lq.transpose().multiply(column(p0)))).subtract(column(J_Lq.transpose().multiply(inv(theta)).multiply(column(q0)))))));
        RealMatrix C_Qp = Tmat.multiply(J_Lq.transpose());
        RealMatrix C_Qq = Amat.add(Tmat.multiply(Amat)).add(Tmat.multiply(J_Lq.transpose()).multiply(inv(theta)));

        // apparent power consraint corrections
        RealVector c_S0 = c_P0.add(c_Q0).subtract(S.mapMultiply(Math.sqrt(2)));
        // The residual c_S0 + C_S·p is the linearised P + Q at each node minus √2·S, and beta
        // grows while it is positive.
        RealMatrix C_S = C_Pp.add(C_Qp).add(C_Pq.add(C_Qq).multiply(theta));

        // voltage constraint corrections
        RealMatrix M1 = Tmat.add(eye(NUMNODES, NODE.length));
        // M1 just above is Tmat + I, so each node takes its own loss plus those below it. Placing
        // it twice on the block diagonal lets it act on stacked P and Q loss vectors of 72
        // entries. eye(NUMNODES, NODE.length) is 36×36 since NODE has 36 entries, and e1 selects
        // the root.
        RealMatrix Z = zeros(NUMNODES, NUMNODES);
        M1 = concatRow(concatCol(M1, Z), concatCol(Z, M1));
        RealMatrix e1 = zeros(NUMNODES, 1);
        e1.setEntry(0, 0, 1);

        // Cmat times the stacked P and Q loss offsets, giving 72 entries.
        RealVector c_V0 = column(
                Cmat.multiply(M1).multiply(concatRow(column(LP0.subtract(column(J_Lp.transpose().multiply(column(p0)))).subtract(column(J_Lp.transpose().multiply(inv(theta)).multiply(column(q0))))),
                        column(LQ0.subtract(column(J_Lq.transpose().multiply(column(p0)))).subtract(column(J_Lq.transpose().multiply(inv(theta)).multiply(column(q0))))))));

        c_V0 = c_V0.subtract(column(Cmat.multiply(concatRow(Brmat.scalarMultiply(V0).multiply(e1), Bxmat.scalarMultiply(V0).multiply(e1))))); // with right hand side correction
        // Only the first 36 entries, one per node, serve as voltage offsets. C_V below is cut to
        // the same 36 rows.
        c_V0 = c_V0.getSubVector(0, NUMNODES);
        // M2[i][a] is 1 when aggregator a sits at node i or below it.
        RealMatrix M2 = (Tmat.add(eye(NUMNODES, NUMNODES))).multiply(Amat);
        Z = zeros(NUMNODES, NUMAGGRS);
        M2 = concatRow(concatCol(M2, Z), concatCol(Z, M2)); // block layout as for M1
        // Top rows hold P-loss slopes and bottom rows Q-loss slopes, while the left 17 columns are
        // for p and the right 17 for q. M1·J + M2 is therefore 72×34.
        RealMatrix J = concatRow(concatCol(J_Lp.transpose(), J_Lp.transpose().multiply(inv(theta))), concatCol(J_Lq.transpose(), J_Lq.transpose().multiply(inv(theta))));
        RealMatrix C_V = Cmat.multiply((M1.multiply(J).add(M2)));
        C_V = C_V.getSubMatrix(0, NUMNODES - 1, 0, C_V.getColumnDimension() - 1);
        // Columns 0 to 16 are p slopes and 17 to 33 are q slopes. They are folded into one 36×17
        // C_V through theta below.
        RealMatrix C_Vp = C_V.getSubMatrix(0, C_V.getRowDimension() - 1, 0, NUMAGGRS - 1);
        RealMatrix C_Vq = C_V.getSubMatrix(0, C_V.getRowDimension() - 1, NUMAGGRS, 2 * NUMAGGRS - 1);
        C_V = C_Vp.add(C_Vq.multiply(theta));
        // With v = c_V0 + C_V·p, the upper residual is v − V0 − deltaV and the lower one −v + V0 −
        // deltaV. A node whose v strays more than deltaV from V0 in either direction makes one of
        // them positive.
        RealVector c_Vu = c_V0.subtract(new ArrayRealVector(NUMNODES, 1).mapMultiply(V0)).subtract(deltaV);
        RealVector c_Vl = c_V0.mapMultiply(-1).add(new ArrayRealVector(NUMNODES, 1).mapMultiply(V0)).subtract(deltaV);

        // generator power constraint corrections
        double c_P00 = scalar(ones(1, NUMNODES).multiply(column(LP0.subtract(column(J_Lp.transpose().multiply(column(p0)))).subtract(column(J_Lp.transpose().multiply(inv(theta)).multiply(column(q0)))))));
        // c_P00 just above adds every node's loss offset. c_P0p is one per unit of an aggregator's
        // own p plus its effect on all losses, and c_P0q is the q-side slope. The name c_P0 is
        // then reused for the 17-long sum of the two. The 36-long loss offset it replaces is
        // needed only for c_S0.
        RealMatrix c_P0p = ones(1, NUMAGGRS).add(ones(1, NUMNODES).multiply(J_Lp.transpose()));
        RealMatrix c_P0q = ones(1, NUMNODES).multiply(J_Lp.transpose()).multiply(inv(theta));
        c_P0 = column(c_P0p.transpose().add(c_P0q.transpose()));

        return new Coefficients(c_S0, C_S, C_V, c_Vu, c_Vl, c_P00, c_P0);
    }

    /**
     * One aggregator's local bid at the price given by the c0 parameter, which hides the class
     * constant. It computes unit powers from pwrBid, their utilities, and q as p times each unit's
     * theta, then returns the totals {p, q, u}. At price 15 with the default AgP it gives p ≈
     * 3.387, q ≈ 2.540 and u ≈ 8·63.51 ≈ 508.1.
     */
    private double[] costSetAuction(Aggr aggr, double c0) {
        RealVector p = pwrBid(c0, aggr.agP, aggr.G); // apply convex relaxation queries
        RealVector u = util(p, aggr.agP);
        RealVector q = p.ebeMultiply(aggr.agP.theta.getSubVector(0, aggr.G)); // give reactive power commands
        return new double[] { sum(p), sum(q), sum(u) };
    }

    /**
     * Unit power where the marginal utility a·b/(b·x+1) of a·ln(b·x+1) equals the price, x = (a·b
     * − c0)/(b·c0), floored at 0 and then shifted by the baseline g. With a 14, b 100 and c0 15, x
     * = 1385/1500 ≈ 0.9233, so g-0 units bid 0.9233 and g-1 units bid −0.0767. A price above a·b
     * (1400) floors x at 0, and a price of 0 makes x infinite.
     */
    private RealVector pwrBid(double c0, AgP agP, int G) {
        RealVector a = agP.a.getSubVector(0, G);
        RealVector b = agP.b.getSubVector(0, G);
        RealVector g = agP.g.getSubVector(0, G);

        RealVector x = (a.ebeMultiply(b).mapSubtract(c0)).ebeDivide(b.mapMultiply(c0));

        // correct for negative x
        for (int i = 0; i < x.getDimension(); i++)
            if (x.getEntry(i) < 0)
                x.setEntry(i, 0);

        return x.subtract(g);
    }

    /**
     * Starts the recursive backward sweep at the root index. The result is kept only through what
     * it writes into NODE.
     */
    private void upSweep() {
        upSweep(ROOT - 1);
    }

    /**
     * What a node hands its parent in upSweep: its flow, its line loss, the voltage and line data
     * the parent needs for loss derivatives, and its partials.
     */
    class UpSweepResult {
        final double P, Q, LP, LQ;
        final double V;
        final double r;
        final double x;
        final Dels dels;

        UpSweepResult(double P, double Q, double LP, double LQ, double V, double r, double x, Dels dels) {
            this.P = P;
            this.Q = Q;
            this.LP = LP;
            this.LQ = LQ;
            this.V = V;
            this.r = r;
            this.x = x;
            this.dels = dels;
        }
    }

    /**
     * Backward sweep by recursion. A node's P and Q are its own aggregator's per-unit injection
     * plus, for each child, the child's flow and the loss on the child's line. Partials follow the
     * chain rule through LP = r(P²+Q²)/V². V is what the last downSweep stored (1.03 before the
     * first), so the sweeps must alternate as initGrid runs them. Recursion depth equals tree
     * depth.
     */
    private UpSweepResult upSweep(int n) {
        int id = NODE[n].id - 1;

        double P = 0;
        double Q = 0;
        Dels dels = new Dels();

        // base case
        if (id != -1) {
            // P & Q
            P = AGGR[id].p / SBASE;
            Q = AGGR[id].q / SBASE;

            // delP
            dels.delP.setEntry(id, 1); // delP/delP = 1
            dels.delQ.setEntry(id, 1); // delQ/delQ = 1
            dels.delV.setEntry(id, 1);
        }

        // iterate over children, adding subtree results
        for (int child : NODE[n].child) {
            // get results from children
            UpSweepResult chdRes = upSweep(child - 1);

            // update P & Q
            P += chdRes.P + chdRes.LP;
            // Power sent toward the child must cover the child's own flow plus the loss on the
            // child's line.
            Q += chdRes.Q + chdRes.LQ;

            // update partials
            double coeffP1 = 1 + 2 * chdRes.r * chdRes.P / (chdRes.V * chdRes.V);
            // coeffP1, coeffP2 and coeffP3 are d(P+LP)/dP = 1 + 2rP/V², d(P+LP)/dQ = 2rQ/V² and
            // dLP/dV magnitude 2r(P²+Q²)/V³ for the child, the last being subtracted. The coeffQ
            // terms do the same with x for Q + LQ.
            double coeffP2 = 2 * chdRes.r * chdRes.Q / (chdRes.V * chdRes.V);
            double coeffP3 = 2 * chdRes.r * (chdRes.P * chdRes.P + chdRes.Q * chdRes.Q) / (chdRes.V * chdRes.V * chdRes.V);
            double coeffQ1 = 2 * chdRes.x * chdRes.P / (chdRes.V * chdRes.V);
            double coeffQ2 = 1 + 2 * chdRes.x * chdRes.Q / (chdRes.V * chdRes.V);
            double coeffQ3 = 2 * chdRes.x * (chdRes.P * chdRes.P + chdRes.Q * chdRes.Q) / (chdRes.V * chdRes.V * chdRes.V);

            dels.delP = dels.delP.add(chdRes.dels.delP.mapMultiply(coeffP1)).add(chdRes.dels.delQ.mapMultiply(coeffP2)).subtract(chdRes.dels.delV.mapMultiply(coeffP3));
            // The twin of the delP update: the running dels.delQ plus the child's delP, delQ and
            // delV partials scaled by coeffQ1..3. Every J.Q column read later by readJ rests on it.
            dels.delQ = dels.delQ.add(chdRes.dels.delP.mapMultiply(coeffQ1)).add(chdRes.dels.delQ.mapMultiply(coeffQ2)).subtract(chdRes.dels.delV.mapMultiply(coeffQ3));
        }

        // This node's line loss uses its new P and Q with the V stored by the previous downSweep.
        // With r 0.000445, P 0.3, Q 0.2 and V 1.03, LP = 0.000445·0.13/1.0609 ≈ 5.45e-5.
        double V = NODE[n].V;
        double r = NODE[n].r;
        double x = NODE[n].x;

        // calculate losses
        double LP = r * (P * P + Q * Q) / (V * V);
        double LQ = x * (P * P + Q * Q) / (V * V);

        // save state
        NODE[n].P = P;
        NODE[n].Q = Q;
        NODE[n].LP = LP;
        NODE[n].LQ = LQ;
        NODE[n].dels.delP = dels.delP;
        NODE[n].dels.delQ = dels.delQ;
        dels.delV = NODE[n].dels.delV; // NOTE copies CURRENT state, not new state, copy from the downsweep

        // return node results
        return new UpSweepResult(P, Q, LP, LQ, V, r, x, dels);
    }

    /**
     * Forward sweep from the root. Each node's voltage comes from its parent's voltage and the P
     * and Q set by the last upSweep, using V² = Vp² − 2(rP + xQ) + (r²+x²)(P²+Q²)/Vp². At the root
     * with Vp 1.03, P 0.6 and Q 0.4, B ≈ 0.000774 and V ≈ √(1.060126) ≈ 1.02962. A negative X
     * yields NaN, which reaches every node below and the next upSweep's losses.
     */
    private void downSweep() {
        Stack<Integer> stack = new Stack<>();
        stack.push(ROOT);

        while (!stack.empty()) {
            int n = stack.pop() - 1;

            double r = NODE[n].r;
            double x = NODE[n].x;
            double P = NODE[n].P;
            double Q = NODE[n].Q;
            RealVector delP = NODE[n].dels.delP;
            RealVector delQ = NODE[n].dels.delQ;

            double Vp;
            // parent is the substation
            // NOTE could just match parent == 0
            RealVector delpV;
            // The root's parent is the substation, held at V0, so its parent partial is zero.
            if (n + 1 == ROOT) {
                Vp = V0;
                delpV = new ArrayRealVector(NUMAGGRS); // delpV=0 by convention

            } else {
                int parent = NODE[n].parent - 1;
                Vp = NODE[parent].V;
                // Nodes are pushed after their parent is processed, so the parent's V and delV are
                // already updated when they are read here. NODE[n].parent is a 1-based number, so
                // 1 is taken off for the array index.
                delpV = NODE[parent].dels.delV;
            }

            // voltage
            double A = (r * r + x * x) * (P * P + Q * Q);
            double B = 2 * (r * P + x * Q);
            double X = Vp * Vp - B + (A / (Vp * Vp));

            double V = Math.sqrt(X);
            NODE[n].V = V;

            // coefficients for partial derivatives
            double C1 = 1 - ((r * r + x * x) * (P * P + Q * Q)) / (V * Vp);
            // C2 and C3 are dV/dP and dV/dQ of the voltage formula above. C1 scales the parent's
            // delV.
            double C2 = ((r * r + x * x) * P / (Vp * Vp) - r) / V;
            double C3 = ((r * r + x * x) * Q / (Vp * Vp) - x) / V;

            // partial derivative
            NODE[n].dels.delV = delpV.mapMultiply(C1).add(delP.mapMultiply(C2)).add(delQ.mapMultiply(C3));

            for (int child : NODE[n].child)
                stack.push(child);
        }
    }

    /**
     * Multipliers of the price update: alpha_l and alpha_u for the lower and upper voltage
     * residuals per node, beta for apparent power per node, lambda for generator power and gamma
     * for the generator price term. They persist across steps.
     */
    class DualVars {
        RealVector alpha_l;
        RealVector alpha_u;
        RealVector beta;
        double lambda;
        double gamma;

        DualVars() {
            this.alpha_l = new ArrayRealVector(NUMNODES, 0.01); // lower voltage
            this.alpha_u = new ArrayRealVector(NUMNODES, 0.01); // upper voltage
            this.beta = new ArrayRealVector(NUMNODES, 1);
            this.lambda = 10;
            this.gamma = 0.3;
        }
    }

    private final DualVars dualVars = new DualVars();

    /**
     * Price vector that dsoCostSet updates and returns. step assigns the returned object to cost,
     * so after the first call both names refer to it. On the first call it is still 15 everywhere
     * while cost is c0, so the gamma and deltaC_c0 terms see 15.
     */
    private RealVector c = new ArrayRealVector(NUMAGGRS, INITCOST); // initial cost set

    /**
     * Used throughout one dsoCostSet call and only replaced at its end, so each call's step size
     * comes from the previous call's price blocks.
     */
    private double eta = eta0; // step size

    /**
     * Updates the multipliers from the linearised residuals at the bids p, using constraintParams.
     * It then forms new prices as the sum of four blocks. Each block combines one constraint's
     * p-slopes with its updated multiplier and with eta times its current residual.
     */
    private RealVector dsoCostSet(RealVector p, RealVector q, double P0) {
        // calculate coefficients
        Coefficients coeff = constraintParams(p, q);

        // do DSO's prox-step
        dualVars.alpha_l = dualVars.alpha_l.add(coeff.c_Vl.subtract(column(coeff.C_V.multiply(column(p)))).mapMultiply(eta)); // alpha_l,t+1
        dualVars.alpha_u = dualVars.alpha_u.add(coeff.c_Vu.add(column(coeff.C_V.multiply(column(p)))).mapMultiply(eta)); // alpha_u,t+1
        dualVars.beta = dualVars.beta.add((coeff.c_S0.add(column(coeff.C_S.multiply(column(p))))).mapMultiply(eta)); // beta_t+1
        // lambda moves with the gap between the linearised generator power c_P0·p + c_P00 and the
        // P0 from linPwrFlow. With eta 0.01 and a gap of 0.2, lambda rises by 0.002.
        dualVars.lambda = dualVars.lambda + eta * (scalar(column(coeff.c_P0).transpose().multiply(column(p))) + coeff.c_P00 - P0); // lambda_t+1
        // gamma falls when c0·P0 exceeds c·p and rises otherwise.
        dualVars.gamma = dualVars.gamma - eta * (scalar(column(c).transpose().scalarMultiply(-1).multiply(column(p))) + c0 * P0); // gamma_t+1

        // calculate cost coefficients multipliers
        RealVector deltaC_V_l = column(coeff.C_V.transpose().scalarMultiply(-1).multiply(column(dualVars.alpha_l)).subtract(coeff.C_V.transpose()
                .multiply(coeff.C_V.scalarMultiply(-1).multiply(column(p)).add(column(coeff.c_Vl))).scalarMultiply(eta)));
        RealVector deltaC_V_u = column(coeff.C_V.transpose().multiply(column(dualVars.alpha_u)).add(coeff.C_V.transpose().multiply(coeff.C_V.multiply(column(p)).add(column(coeff.c_Vu)))
                .scalarMultiply(eta)));
        // Both parts are 17-long, one entry per slot, because the transpose of C_V maps the 36
        // node residuals back onto aggregators.
        RealVector deltaC_V = deltaC_V_u.add(deltaC_V_l);

        RealVector deltaC_S = column(coeff.C_S.transpose().multiply(column(dualVars.beta)).add(coeff.C_S.transpose().multiply(coeff.C_S.multiply(column(p)).add(column(coeff.c_S0))).scalarMultiply(eta)));

        RealVector deltaC_P0 = coeff.c_P0.mapMultiply(dualVars.lambda).add(coeff.c_P0.mapMultiply(eta * (scalar(column(coeff.c_P0).transpose().multiply(column(p)))
                + coeff.c_P00 - P0)));

        RealVector deltaC_c0 = c.mapMultiply(-dualVars.gamma).subtract(c.mapMultiply(eta * (scalar(column(c).transpose().scalarMultiply(-1).multiply(column(p))) + c0 * P0)));

        // DSO proposes its new cost set
        c = deltaC_V.add(deltaC_S).add(deltaC_P0).add(deltaC_c0);

        // step size
        double V_norm = deltaC_V.getNorm();
        // The next eta is eta0 over the length of all four blocks stacked, with ulp(1.0) added so
        // that all-zero blocks cannot divide by zero. Block norms of 3, 0, 4 and 0 give denr ≈ 5
        // and eta ≈ 0.002.
        double S_norm = deltaC_S.getNorm();
        double P0_norm = deltaC_P0.getNorm();
        double c0_norm = deltaC_c0.getNorm();
        double denr = Math.sqrt(V_norm * V_norm + S_norm * S_norm + P0_norm * P0_norm + c0_norm * c0_norm) + Math.ulp(1.0);
        eta = eta0 / denr;

        return c;
    }

    /**
     * Jacobians gathered from NODE: each row is an aggregator slot, and column n is node n+1's
     * partial vector.
     */
    class JResult {
        final RealMatrix P;
        final RealMatrix Q;
        final RealMatrix V;
        final RealMatrix Lp;
        final RealMatrix Lq;

        JResult() {
            P = zeros(NUMAGGRS, NUMNODES);
            Q = zeros(NUMAGGRS, NUMNODES);
            V = zeros(NUMAGGRS, NUMNODES);
            Lp = zeros(NUMAGGRS, NUMNODES);
            Lq = zeros(NUMAGGRS, NUMNODES);
        }
    }

    /**
     * Starts at index 0. The tree reaches every node exactly once, so each of the 36 columns is
     * set once.
     */
    private JResult readJ() {
        JResult J = new JResult();
        readJ(0, J);
        return J;
    }

    /**
     * Inside initGrid this runs before delLp and delLq are filled, so J.Lp and J.Lq hold the zero
     * vectors from construction there. initGrid reads only J.P, J.Q and J.V.
     */
    private void readJ(int n, JResult J) {
        J.P.setColumnVector(n, NODE[n].dels.delP);
        J.Q.setColumnVector(n, NODE[n].dels.delQ);
        J.V.setColumnVector(n, NODE[n].dels.delV);
        J.Lp.setColumnVector(n, NODE[n].dels.delLp);
        J.Lq.setColumnVector(n, NODE[n].dels.delLq);

        for (int child : NODE[n].child)
            readJ(child - 1, J);
    }

    /**
     * Entry i is the 1-based node number of slot i, matching the node whose id is i+1 in NODE.
     * Amat is built from this list while the sweeps read Node.id, so the two must agree.
     */
    private final RealVector AGGRNODES = new ArrayRealVector(new double[] { 1, 8, 12, 13, 17, 18, 22, 23, 25, 26, 27, 29, 30, 31, 33, 35, 36 });

    /**
     * Assigned only in initGlobals. Amat is 36×17 with a 1 where an aggregator sits, and Tmat is
     * 36×36 with a 1 at (i, j) when node j+1 lies below node i+1. Brmat and Bxmat are diagonal
     * line terms, and Cmat is the 72×72 inverse used for voltages.
     */
    private RealMatrix Amat;
    private RealMatrix Tmat;
    private RealMatrix Brmat;
    private RealMatrix Bxmat;
    private RealMatrix Cmat;
    /**
     * Prices sent in the next step, replaced by every step.
     */
    public RealVector cost;

    /**
     * Builds the feeder matrices from NODE and AGGRNODES. Dmat must be complete before Tmat copies
     * it, and it also feeds Br and Bx.
     */
    private void initGlobals() {
        RealVector S = new ArrayRealVector(NUMNODES);
        RealVector deltaV = new ArrayRealVector(NUMNODES);
        for (int i = 0; i < NUMNODES; i++) {
            S.setEntry(i, NODE[i].S);
            deltaV.setEntry(i, NODE[i].deltaV);
        }

        // Slot i's column gets its 1 in row AGGRNODES[i]−1, so slot 1, at node 8, sets row 7.
        Amat = zeros(NUMNODES, NUMAGGRS);
        for (int aggr = 0; aggr < NUMAGGRS; aggr++) {
            int n = (int) AGGRNODES.getEntry(aggr) - 1;
            Amat.setEntry(n, aggr, 1.0);
        }

        // Dmat[i][j] is 1 when node j+1 is a direct child of node i+1, and the walk from ROOT sets
        // each edge once.
        RealMatrix Dmat = zeros(NUMNODES, NUMNODES);

        Stack<Integer> stack = new Stack<>();
        stack.push(ROOT);
        while (!stack.empty()) {
            int n = stack.pop() - 1;
            for (int child : NODE[n].child) {
                Dmat.setEntry(n, child - 1, 1);
                stack.push(child);
            }
        }

        // Zeros become infinity to mean no path, and the triple loop then marks (i, j) when some k
        // has (i, k) and (k, j) marked. One pass reaches every descendant because each parent
        // number is below its children's, so (i, parent of j) is marked before column j is
        // reached. The diagonal stays unmarked since the tree has no cycles.
        Tmat = Dmat.copy();

        for (int row = 0; row < Tmat.getRowDimension(); row++)
            for (int column = 0; column < Tmat.getColumnDimension(); column++)
                // 0 --> inf
                if (Tmat.getEntry(row, column) == 0)
                    Tmat.setEntry(row, column, Double.POSITIVE_INFINITY);

        // Floyd–Warshall algorithm, can be done much faster
        for (int i = 0; i < NUMNODES; i++)
            for (int j = 0; j < NUMNODES; j++)
                for (int k = 0; k < NUMNODES; k++)
                    if (Double.isInfinite(Tmat.getEntry(i, j)) && (Double.isFinite(Tmat.getEntry(i, k))) && Double.isFinite(Tmat.getEntry(k, j)))
                        Tmat.setEntry(i, j, 1);

        // Remaining infinities go back to 0, leaving Tmat with only 0s and 1s.
        for (int row = 0; row < Tmat.getRowDimension(); row++)
            for (int column = 0; column < Tmat.getColumnDimension(); column++)
                if (Double.isInfinite(Tmat.getEntry(row, column)))
                    Tmat.setEntry(row, column, 0.0);

        RealVector r = new ArrayRealVector(NUMNODES);
        RealVector x = new ArrayRealVector(NUMNODES);

        for (int i = 0; i < NUMNODES; i++) {
            r.setEntry(i, NODE[i].r);
            x.setEntry(i, NODE[i].x);
        }

        // Brmat = diag(r/(r²+x²)) and Bxmat = diag(x/(r²+x²)) per node line.
        Brmat = diag(r.ebeDivide(r.ebeMultiply(r).add(x.ebeMultiply(x))));
        Bxmat = diag(x.ebeDivide(r.ebeMultiply(r).add(x.ebeMultiply(x))));
        RealMatrix Br = Brmat.multiply(Dmat.transpose().subtract(eye(NUMNODES, NUMNODES)));
        RealMatrix Bx = Bxmat.multiply(Dmat.transpose().subtract(eye(NUMNODES, NUMNODES)));
        // LUDecomposition's solver throws SingularMatrixException if this block matrix is
        // singular.
        Cmat = inv(concatRow(concatCol(Br, Bx), concatCol(Bx, Br.scalarMultiply(-1))));
    }

    /**
     * Takes the grid to its reference (power flow) operating point.
     * 
     * @return Reference object
     */
    private Reference initGrid() {
        // Runs one real bid round at the flat price INITCOST, then ten upSweep/downSweep pairs.
        // The result serves as the expansion point for the linear models, and the count is fixed
        // with no convergence test.
        final int MAXITERS2 = 10; // for solving power flow

        // A local c; the field c keeps its own value.
        RealVector c = new ArrayRealVector(NUMAGGRS, INITCOST);
        // Needs initAggregators first, since asks go to aggregators[i]. It also fills AGGR, which
        // upSweep reads.
        AggPowerResult agg = newAggPower(c);
        RealVector p = agg.pAggr;
        RealVector q = agg.qAggr;

        // power flow
        for (int iter2 = 0; iter2 < MAXITERS2; iter2++) {
            upSweep();
            downSweep();
        }

        RealVector LP = new ArrayRealVector(NUMNODES);
        RealVector LQ = new ArrayRealVector(NUMNODES);
        RealVector V = new ArrayRealVector(NUMNODES);
        RealVector P = new ArrayRealVector(NUMNODES);
        RealVector Q = new ArrayRealVector(NUMNODES);
        RealVector r = new ArrayRealVector(NUMNODES);
        RealVector x = new ArrayRealVector(NUMNODES);

        for (int i = 0; i < NUMNODES; i++) {
            LP.setEntry(i, NODE[i].LP);
            LQ.setEntry(i, NODE[i].LQ);
            V.setEntry(i, NODE[i].V);
            P.setEntry(i, NODE[i].P);
            Q.setEntry(i, NODE[i].Q);
            r.setEntry(i, NODE[i].r);
            x.setEntry(i, NODE[i].x);
        }

        // Jacobians
        JResult J = readJ();
        // o1 holds 17 ones, so each kron is 17×36 with every row repeating one per-node vector.
        // The entrywise products below thus scale column n of J.P, J.Q and J.V by node n's loss
        // derivatives.
        RealVector o1 = new ArrayRealVector(NUMAGGRS, 1);

        RealMatrix M_rp = kron(o1, r.ebeMultiply(P).ebeDivide(V.ebeMultiply(V))).scalarMultiply(2);
        RealMatrix M_rq = kron(o1, r.ebeMultiply(Q).ebeDivide(V.ebeMultiply(V))).scalarMultiply(2);
        RealMatrix M_rv = kron(o1, r.ebeMultiply(P.ebeMultiply(P).add(Q.ebeMultiply(Q))).ebeDivide(V.ebeMultiply(V).ebeMultiply(V))).scalarMultiply(2);
        RealMatrix M_xp = kron(o1, x.ebeMultiply(P).ebeDivide(V.ebeMultiply(V))).scalarMultiply(2);
        RealMatrix M_xq = kron(o1, x.ebeMultiply(Q).ebeDivide(V.ebeMultiply(V))).scalarMultiply(2);
        RealMatrix M_xv = kron(o1, x.ebeMultiply(P.ebeMultiply(P).add(Q.ebeMultiply(Q))).ebeDivide(V.ebeMultiply(V).ebeMultiply(V))).scalarMultiply(2);

        // Chain rule per node and slot: dLP = 2rP/V²·dP + 2rQ/V²·dQ − 2r(P²+Q²)/V³·dV, and J_Lq is
        // the same with x.
        RealMatrix J_Lp = scalarMultiply(M_rp, J.P).add(scalarMultiply(M_rq, J.Q)).subtract(scalarMultiply(M_rv, J.V));
        RealMatrix J_Lq = scalarMultiply(M_xp, J.P).add(scalarMultiply(M_xq, J.Q)).subtract(scalarMultiply(M_xv, J.V));

        // store the loss partials on each node
        for (int n = 0; n < NUMNODES; n++) {
            // Stored so that a later readJ returns them. constraintParams and linPwrFlow read the
            // copies in REFERENCE.
            NODE[n].dels.delLp = J_Lp.getColumnVector(n);
            NODE[n].dels.delLq = J_Lq.getColumnVector(n);
        }

        // the grid's reference power quantities
        RealVector theta = p.ebeDivide(q);

        // The theta stored here is p over q per slot, the reciprocal of the q/p ratio that
        // constraintParams and linPwrFlow form from their own inputs.
        return new Reference(p, q, LP, LQ, V, theta, J.P, J.Q, J.V, J_Lp, J_Lq);
    }

    /**
     * Operating point fixed once by the constructor. constraintParams and linPwrFlow read its p,
     * q, LP, LQ, J_Lp and J_Lq.
     */
    class Reference {
        final RealVector p, q, LP, LQ, V, theta;
        final RealMatrix J_P, J_Q, J_V, J_Lp, J_Lq;

        Reference(RealVector p, RealVector q, RealVector LP, RealVector LQ, RealVector V, RealVector theta, RealMatrix J_P, RealMatrix J_Q, RealMatrix J_V, RealMatrix J_Lp, RealMatrix J_Lq) {
            this.p = p;
            this.q = q;
            this.LP = LP;
            this.LQ = LQ;
            this.V = V;
            this.theta = theta;
            this.J_P = J_P;
            this.J_Q = J_Q;
            this.J_V = J_V;
            this.J_Lp = J_Lp;
            this.J_Lq = J_Lq;
        }
    }

    /**
     * Set once in the constructor after initGlobals. constraintParams and linPwrFlow dereference
     * it, so neither may run earlier.
     */
    private Reference REFERENCE;

    /**
     * First column of an n×1 product, turned back into a vector.
     */
    private RealVector column(RealMatrix M) {
        return M.getColumnVector(0);
    }

    /**
     * Wraps a vector as an n×1 matrix so it can enter matrix products.
     */
    private RealMatrix column(RealVector M) {
        RealMatrix Mat = new BlockRealMatrix(M.getDimension(), 1);
        Mat.setColumnVector(0, M);
        return Mat;
    }

    /**
     * A and B side by side; B needs A's row count.
     */
    private RealMatrix concatCol(RealMatrix A, RealMatrix B) {
        RealMatrix C = new BlockRealMatrix(A.getRowDimension(), A.getColumnDimension() + B.getColumnDimension());
        C.setSubMatrix(A.getData(), 0, 0);
        C.setSubMatrix(B.getData(), 0, A.getColumnDimension());
        return C;
    }

    /**
     * A above B; B needs A's column count.
     */
    private RealMatrix concatRow(RealMatrix A, RealMatrix B) {
        RealMatrix C = new BlockRealMatrix(A.getRowDimension() + B.getRowDimension(), A.getColumnDimension());
        C.setSubMatrix(A.getData(), 0, 0);
        C.setSubMatrix(B.getData(), A.getRowDimension(), 0);
        return C;
    }

    private RealMatrix diag(RealVector A) {
        int length = A.getDimension();
        RealMatrix R = zeros(length, length);
        for (int i = 0; i < length; i++)
            R.setEntry(i, i, A.getEntry(i));
        return R;
    }

    /**
     * Identity; every caller here passes equal sizes.
     */
    private RealMatrix eye(int dim1, int dim2) {
        RealMatrix M = zeros(dim1, dim2);

        for (int i = 0; i < dim1 || i < dim2; i++)
            M.setEntry(i, i, 1);

        return M;
    }

    private RealMatrix init(int dim1, int dim2, double val) {
        RealMatrix M = new BlockRealMatrix(dim1, dim2);

        for (int y = 0; y < dim1; y++)
            for (int x = 0; x < dim2; x++)
                M.setEntry(y, x, val);

        return M;
    }

    /**
     * Full inverse through LU.
     */
    private RealMatrix inv(RealMatrix A) {
        return (new LUDecomposition(A)).getSolver().getInverse();
    }

    /**
     * Outer product, where entry (i, j) is A_i·B_j. With A all ones, every row equals B.
     */
    private RealMatrix kron(RealVector A, RealVector B) {
        RealMatrix C = new BlockRealMatrix(A.getDimension(), B.getDimension());

        for (int i = 0; i < A.getDimension(); i++)
            for (int j = 0; j < B.getDimension(); j++)
                C.setEntry(i, j, A.getEntry(i) * B.getEntry(j));

        return C;
    }

    private RealMatrix ones(int dim1, int dim2) {
        return init(dim1, dim2, 1);
    }

    private double scalar(RealMatrix A) {
        return A.getEntry(0, 0);
    }

    /**
     * Entry-by-entry product with the result sized like A, so B must be at least that large.
     */
    private RealMatrix scalarMultiply(RealMatrix A, RealMatrix B) {
        RealMatrix C = new BlockRealMatrix(A.getRowDimension(), A.getColumnDimension());

        for (int row = 0; row < C.getRowDimension(); row++)
            for (int column = 0; column < C.getColumnDimension(); column++)
                C.setEntry(row, column, A.getEntry(row, column) * B.getEntry(row, column));

        return C;
    }

    private double sum(RealVector v) {
        double sum = 0;
        for (double entry : v.toArray())
            sum += entry;

        return sum;
    }

    private RealMatrix zeros(int dim1, int dim2) {
        return init(dim1, dim2, 0);
    }

    /**
     * Order matters here: the matrices come first, then the Aggregators, then the reference point,
     * which asks them for bids. The reference round blocks for up to BIDTIMEOUT and throws
     * IllegalStateException if bids are missing.
     */
    GridCalculator() throws IOException, TimeoutException {
        initGlobals();
        initAggregators();

        REFERENCE = initGrid();

        // The first step prices every aggregator at c0.
        cost = new ArrayRealVector(NUMAGGRS, c0);
    }

    /**
     * One pricing round: bids at cost, generator power from the linear loss model, then new
     * prices. It blocks on the bid round and shares its timeout.
     */
    public void step() {
        // aggregator's power flexibility given cost set
        AggPowerResult pqw = newAggPower(cost);
        RealVector p = pqw.pAggr;
        RealVector q = pqw.qAggr;

        // power KCL constraint coefficients to DSO
        // P0: previous time step's total generator power
        double P0 = linPwrFlow(p, q);

        // DSO's updated cost coefficients for aggregators
        cost = dsoCostSet(p, q, P0);

        System.out.println("\tcost:\t" + cost);
    }

    /**
     * Generator power as the per-unit bid sum plus every node's loss, linearised about REFERENCE
     * as LP = LP0 + J_Lp^T·(p − p0) + J_Lp^T·theta⁻¹·(q − q0). Bids equal to the reference give LP
     * = LP0 and return sum(p) + sum(LP0).
     */
    private double linPwrFlow(RealVector p, RealVector q) {
        RealMatrix theta = diag(q.ebeDivide(p));
        RealVector p0 = REFERENCE.p;
        RealVector q0 = REFERENCE.q;
        RealVector LP0 = REFERENCE.LP;
        RealMatrix J_Lp = REFERENCE.J_Lp;

        RealVector LP = LP0.add(column(J_Lp.transpose().multiply(column(p.subtract(p0))))).add(column(J_Lp.transpose().multiply(inv(theta)).multiply(column(q.subtract(q0)))));

        return sum(p) + sum(LP);
    }

    /**
     * Unit utilities: g is added back to p, the result is floored at 0, and a·ln(b·x+1) is floored
     * at 0. It uses the full 8-entry a, b and g, so p needs 8 entries, which holds since every
     * Aggr has G 8. For x ≈ 0.9233, 14·ln(93.33) ≈ 63.51.
     */
    private RealVector util(RealVector p, AgP agP) {
        RealVector a = agP.a; // correction factor
        RealVector b = agP.b; // steepness, impact of lack of amenities, amenities constant
        RealVector g = agP.g; // baseline

        RealVector x = p.add(g);

        // correct for negative x
        for (int i = 0; i < x.getDimension(); i++)
            if (x.getEntry(i) < 0)
                x.setEntry(i, 0);

        RealVector u = new ArrayRealVector(p.getDimension());
        for (int i = 0; i < u.getDimension(); i++) {
            double utility = a.getEntry(i) * Math.log(b.getEntry(i) * x.getEntry(i) + 1);
            u.setEntry(i, (utility < 0) ? 0 : utility);
        }

        return u;
    }
}
