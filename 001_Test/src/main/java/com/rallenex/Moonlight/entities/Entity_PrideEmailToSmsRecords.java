/*
 * Maps pride_email_to_sms_records: each row holds one mailbox message's addresses, subject and
 * body, with a status string and two timestamps. dateSynced and dateProcessed are separate
 * columns, so a row can be synced while dateProcessed is still null. Besides the generated numeric
 * id, each row carries a string uuid.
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
 * Maps pride_email_to_sms_records: one e-mail read from the e-mail-to-SMS mailbox.
 */
@Entity
@Table(name = "pride_email_to_sms_records", schema = "centealerts", catalog = "")
public class Entity_PrideEmailToSmsRecords {
    private Long id;
    /**
     * A string identifier next to the generated id; this mapping declares no uniqueness for it.
     */
    private String uuid;
    private String fromAddress;
    private String toAddress;
    private String subject;
    private String messageText;
    /**
     * A free-form string with no enum mapping, so any value in the column reads back unchanged.
     */
    private String status;
    /**
     * Set apart from dateProcessed; a null dateProcessed leaves the synced time intact.
     */
    private Date dateSynced;
    private Date dateProcessed;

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
    @Column(name = "uuid")
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Basic
    @Column(name = "from_address")
    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    @Basic
    @Column(name = "to_address")
    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    @Basic
    @Column(name = "subject")
    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Basic
    @Column(name = "message_text")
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
    @Column(name = "date_synced")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDateSynced() {
        return dateSynced;
    }

    public void setDateSynced(Date dateSynced) {
        this.dateSynced = dateSynced;
    }

    @Basic
    @Column(name = "date_processed")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDateProcessed() {
        return dateProcessed;
    }

    public void setDateProcessed(Date dateProcessed) {
        this.dateProcessed = dateProcessed;
    }
}
