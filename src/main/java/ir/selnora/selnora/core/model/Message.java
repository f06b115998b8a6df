/*
 * Carries one message from a sender id to a receiver id, with its body, a long time value, a
 * status string, an integer id and an optional ticket reference. It is a mutable holder: callers
 * either build it empty and fill it through setters or use the six-argument constructor and adjust
 * fields afterwards.
 */
package ir.selnora.selnora.core.model;

public class Message {
    private String senderid;
    private String receiverid;
    private String body;
    private long time;
    private String status;
    private int messageid;
    private Ticket ticket;

    public Message(){}
    /**
     * Arguments run sender, receiver, id, time, body, status, which differs from the field order,
     * so positional calls must follow this list; the ticket is left null and must be set
     * separately through setTicket.
     */
    public Message(String senderid, String receiverid,int messageid,long time,String body,String status){
        this.senderid = senderid;
        this.receiverid = receiverid;
        this.messageid = messageid;
        this.time = time;
        this.body = body;
        this.status = status;
    }

    public String getBody() {
        return body;
    }

    public int getMessageid() {
        return messageid;
    }

    public String getReceiverid() {
        return receiverid;
    }

    public String getSenderid() {
        return senderid;
    }

    public String getStatus() {
        return status;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public long getTime() {
        return time;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setMessageid(int messageid) {
        this.messageid = messageid;
    }

    public void setReceiverid(String receiverid) {
        this.receiverid = receiverid;
    }

    public void setSenderid(String senderid) {
        this.senderid = senderid;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
