/*
 * Maps pride_aml_rule_violations: each row links an account and a transaction to a rule through
 * the numeric rule_id and trans_id columns. No JPA relationships are declared, so those ids are
 * plain Long values, and loading a violation loads neither the rule nor the transaction.
 * violationDate is mapped with its time of day.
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
 * Maps pride_aml_rule_violations: one violation of an AML rule by a transaction.
 */
@Entity
@Table(name = "pride_aml_rule_violations", schema = "centealerts", catalog = "")
public class Entity_PrideAmlRuleViolations {
    private Long id;
    private String account;
    /**
     * A plain Long column; nothing in this mapping checks that the rule exists.
     */
    private Long ruleId;
    /**
     * A plain Long column with no relation mapping; a caller must load the transaction separately.
     */
    private Long transId;
    private Date violationDate;
    /**
     * Boxed Integer, so an unset column reads as null, distinct from 0.
     */
    private Integer reported;
    private String description;
    /**
     * Free text kept apart from description; both columns are plain strings.
     */
    private String details;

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
    @Column(name = "account")
    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    @Basic
    @Column(name = "rule_id")
    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    @Basic
    @Column(name = "trans_id")
    public Long getTransId() {
        return transId;
    }

    public void setTransId(Long transId) {
        this.transId = transId;
    }

    /**
     * TIMESTAMP keeps the date and the time of day; TemporalType.DATE would drop the time.
     */
    @Basic
    @Column(name = "violation_date")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getViolationDate() {
        return violationDate;
    }

    public void setViolationDate(Date violationDate) {
        this.violationDate = violationDate;
    }

    @Basic
    @Column(name = "reported")
    public Integer getReported() {
        return reported;
    }

    public void setReported(Integer reported) {
        this.reported = reported;
    }

    @Basic
    @Column(name = "description")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Basic
    @Column(name = "details")
    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
