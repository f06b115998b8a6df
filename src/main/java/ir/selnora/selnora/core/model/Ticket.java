package ir.selnora.selnora.core.model;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.List;

/**
 * SugarRecord entity and Gson model of a support ticket. save() keeps one row per ticketid.
 * lastupdate is in epoch seconds. A live message set with setLastMessage is handed to the
 * listener of the open chat.
 */
public class Ticket extends SugarRecord {
    int ticketid;
    String subject;
    String body;
    String type;
    String receiverid;
    String ticketstatus;
    // a ticket the user writes starts read; the server's list and live messages set it after
    String status = "read";
    long lastupdate;

    @Ignore
    private transient OnMessageListener messageListener;

    public Ticket() {

    }

    public String getBody() {
        return body;
    }

    public long getLastupdate() {
        return lastupdate;
    }

    public String getStatus() {
        return status;
    }

    public String getSubject() {
        return subject;
    }

    public int getTicketid() {
        return ticketid;
    }

    public String getTicketstatus() {
        return ticketstatus;
    }

    public String getType() {
        return type;
    }

    @Override
    public long save() {
        List<Ticket> tickets = Ticket.find(Ticket.class, "ticketid = ?", String.valueOf(ticketid));
        if (tickets.size() > 0) {
            this.setId(tickets.get(0).getId());
        }
        return super.save();
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastupdate = lastMessage.getTime();
        if (messageListener != null)
            messageListener.onMessage(lastMessage);
    }

    public void setMessageListener(OnMessageListener messageListener) {
        this.messageListener = messageListener;
    }

    public void setReceiverid(String receiverid) {
        this.receiverid = receiverid;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTicketid(int ticketid) {
        this.ticketid = ticketid;
    }

    public void setTicketstatus(String ticketstatus) {
        this.ticketstatus = ticketstatus;
    }

    public void setType(String type) {
        this.type = type;
    }

    public interface OnMessageListener {
        void onMessage(Message message);
    }
}
