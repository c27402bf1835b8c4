/*
 * Gives each instance its own connection and channel to a broker on localhost, plus a non-durable
 * queue named by its random uuid, consumed with automatic acknowledgement. Each delivery goes to
 * the subclass's receive with the sender's UUID taken from the reply-to property and the
 * correlation id passed through.
 */
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

//Creates a new queue with UUID id
abstract class Communicator {
    final UUID uuid = UUID.randomUUID();
    private final Channel channel;

    Communicator() throws IOException, TimeoutException {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("localhost");

        this.channel = factory.newConnection().createChannel();
        this.channel.queueDeclare(this.uuid.toString(), false, false, false, null);
        this.channel.basicConsume(this.uuid.toString(), true, new DefaultConsumer(this.channel) {
            @Override
            public void handleDelivery(String consumer_tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                receive(body, UUID.fromString(properties.getReplyTo()), properties.getCorrelationId());
            }
        });
    }

    //Sends message to a specific queue
    void send(byte[] body, UUID id, String correlation_id) {
        try {
            AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().replyTo(this.uuid.toString()).correlationId(correlation_id).build();
            // Declaring the target first means a message is queued even if its receiver has not
            // yet declared the queue; redeclaring with the same settings has no effect.
            this.channel.queueDeclare(id.toString(), false, false, false, null);
            this.channel.basicPublish("", id.toString(), props, body);
        } catch (IOException e) {
            System.out.printf("Exception in Communicator.send: %s\n", e);
            // Rethrown unchecked because callers such as receive cannot throw IOException.
            throw new UncheckedIOException(e);
        }
    }

    protected abstract void receive(byte[] body, UUID from, String correlation_id);
}
