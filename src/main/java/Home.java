import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

//Calculates utility and bids (p, q, u) based on cost from parent
class Home extends Communicator {
    private final double a;
    private final double b;
    private final double g;
    private final double theta;
    private final UUID parent;

    //Stores constants for calculation
    Home(UUID parent, double a, double b, double g, double theta) throws IOException, TimeoutException {
        this.parent = parent;
        this.a = a;
        this.b = b;
        this.g = g;
        this.theta = theta;
    }

    @Override
    protected void receive(byte[] body, UUID from, String correlation_id) {
        PowerAsk ask = new PowerAsk(body);
        PowerBid bid = costSetAuction(ask.cost);
        send(bid.getBytes(), parent, correlation_id);
    }

    //Calculates bid
    private PowerBid costSetAuction(double c) {
        double p = pwrBid(c);
        // Reactive power q is taken as theta times the real power p.
        double q = p * this.theta;
        double u = util(p);
        return new PowerBid(p, q, u);
    }

    //Calculates power bid for the given cost
    private double pwrBid(double c) {
        // This gives demand from cost c: (a*b - c)/(b*c), floored at 0, minus g. With a=2, b=1,
        // c=1: x=1 and p=1-g.
        double x = ((this.a * this.b) - c) / (this.b * c);
        if (x < 0) x = 0;
        return x - this.g;
    }

    //Calculates utility
    private double util(double p) {
        // Adding g back recovers the x from pwrBid, and util is a*ln(b*x+1), kept at or above
        // zero.
        double x = p + this.g;
        if (x < 0) x = 0;
        double u = this.a * Math.log(this.b * x + 1);
        if (u < 0) u = 0;
        return u;
    }
}
