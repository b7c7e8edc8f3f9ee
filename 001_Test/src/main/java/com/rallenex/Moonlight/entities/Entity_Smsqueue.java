/*
 * Maps smsQueue, whose column names match the camel-case property names. The SMS class carries
 * some of the same values (id, address1, address2, messageId and the text) but holds its ids as
 * strings. Status and deliveryStatus are two separate string columns, and remoteSyncStatus is a
 * boxed Integer.
 */
package com.rallenex.Moonlight.entities;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Maps smsQueue: one row of smsQueue, the SMS waiting for or sent to the gateway.
 */
@Entity
@Table(name = "smsQueue", schema = "centealerts", catalog = "")
public class Entity_Smsqueue {
    /**
     * A Long here, while SMS holds the same id as a String, so the two must be converted when
     * passed between them.
     */
    private Long id;
    /**
     * A string column separate from the generated numeric id.
     */
    private String messageId;
    /**
     * address1 and address2 are two independent string columns, also copied into SMS.
     */
    private String address1;
    private String address2;
    private String messageText;
    private String status;
    /**
     * TIMESTAMP keeps the time of day.
     */
    private Date creationTime;
    /**
     * A plain Long column with no relation mapping, so the subscription is not loaded with the
     * row.
     */
    private Long subscriptionId;
    /**
     * A string, not a link to the numeric id of a currentTransactions row.
     */
    private String transactionId;
    /**
     * Kept separate from status, so each can change without the other.
     */
    private String deliveryStatus;
    /**
     * Boxed Integer, so null is distinct from 0.
     */
    private Integer remoteSyncStatus;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Basic
    @Column(name = "messageId")
    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Basic
    @Column(name = "address1")
    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    @Basic
    @Column(name = "address2")
    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    @Basic
    @Column(name = "messageText")
    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    @Basic
    @Column(name = "status")
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Basic
    @Column(name = "creationTime")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    @Basic
    @Column(name = "subscriptionId")
    public Long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(Long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    @Basic
    @Column(name = "transactionId")
    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Basic
    @Column(name = "deliveryStatus")
    public String getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(String deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    @Basic
    @Column(name = "remoteSyncStatus")
    public Integer getRemoteSyncStatus() {
        return remoteSyncStatus;
    }

    public void setRemoteSyncStatus(Integer remoteSyncStatus) {
        this.remoteSyncStatus = remoteSyncStatus;
    }
}
