/*
 * Holds one bid's p, q and u and turns it into and back from a 24-byte message of three big-endian
 * doubles, read in the order they are written.
 */
import java.nio.ByteBuffer;

//Stores bid values p, q and utility (u)
class PowerBid {
    final double p;
    final double q;
    final double u;

    PowerBid(double p, double q, double u) {
        this.p = p;
        this.q = q;
        this.u = u;
    }

    //Used by Aggregator
    PowerBid(byte[] body) {
        ByteBuffer buf = ByteBuffer.wrap(body);
        this.p = buf.getDouble();
        this.q = buf.getDouble();
        this.u = buf.getDouble();
    }

    byte[] getBytes() {
        ByteBuffer buf = ByteBuffer.wrap(new byte[24]);
        buf.putDouble(this.p);
        buf.putDouble(this.q);
        buf.putDouble(this.u);
        return buf.array();
    }
}
