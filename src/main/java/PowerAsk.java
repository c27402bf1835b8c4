import java.nio.ByteBuffer;

//Carries the cost sent to each child Home
class PowerAsk {
    final double cost;

    PowerAsk(double cost) {
        this.cost = cost;
    }

    //Used by Home
    PowerAsk(byte[] body) {
        // Reads the single 8-byte double written by getBytes.
        this.cost = ByteBuffer.wrap(body).getDouble();
    }

    byte[] getBytes() {
        ByteBuffer buf = ByteBuffer.wrap(new byte[8]);
        buf.putDouble(this.cost);
        return buf.array();
    }
}
