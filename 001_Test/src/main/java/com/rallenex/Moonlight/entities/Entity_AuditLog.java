/*
 * Maps audit_log rows through annotations on the getters. The camel-case property names map to
 * snake_case columns, such as dateAndTime to date_and_time and eventId to event_id. The database
 * generates the id on insert.
 */
package com.rallenex.Moonlight.entities;

import java.sql.Timestamp;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Maps audit_log: one audit entry of a change made by a user or the system.
 */
@Entity
@Table(name = "audit_log", schema = "centealerts", catalog = "")
public class Entity_AuditLog {
    private Long id;
    private String username;
    private String host;
    private Timestamp dateAndTime;
    private String action;
    /**
     * Stored as a plain string; no relation to another table is declared.
     */
    private String eventId;

    /**
     * The id is null until the first persist, which is how saveOrUpdate tells new rows from known
     * ones.
     */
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
    @Column(name = "username")
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Basic
    @Column(name = "host")
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Basic
    @Column(name = "date_and_time")
    public Timestamp getDateAndTime() {
        return dateAndTime;
    }

    public void setDateAndTime(Timestamp dateAndTime) {
        this.dateAndTime = dateAndTime;
    }

    @Basic
    @Column(name = "action")
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    @Basic
    @Column(name = "event_id")
    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }
}
