/*
 * JPA entity for one row of the subscriptions table in the centealerts schema: an account with a
 * name, an alias, two phone numbers and two e-mail addresses, numeric send settings and minimums,
 * SMS and e-mail time windows, loan repayment schedule fields, SMS counters, and the times of the
 * last e-mail and SMS. The mapping annotations sit on the getters, so Hibernate reads and writes
 * the state through the getter and setter pairs rather than through the fields. Each column is
 * named explicitly, and each value is a wrapper or java.sql type, so a NULL column comes back as
 * null.
 */
package com.rallenex.Moonlight.entities;

import java.sql.Time;
import java.sql.Timestamp;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Maps subscriptions: one subscriber to the alerts of an account.
 */
@Entity
@Table(name = "subscriptions", schema = "centealerts", catalog = "")
public class Entity_Subscriptions {
    /**
     * Like every field here this is an object type, so a NULL column reads back as null, and
     * unboxing that value into an int, long or double throws NullPointerException.
     */
    private Long id;
    private String account;
    private String name;
    private String alias;
    private String phone1;
    private String phone2;
    private String email1;
    private String email2;
    /**
     * These send settings are stored as Integer, and the entity gives no meaning to particular
     * values, so the code that reads them decides what they stand for.
     */
    private Integer sendsms;
    private Integer sendemail;
    private Integer sendatm;
    private Integer sendothers;
    /**
     * The minimums are held as Double, so they carry binary floating-point rounding, and any
     * comparison against an amount inherits it.
     */
    private Double atmminimum;
    private Double otherscrminimum;
    private Double othersdrminimum;
    /**
     * These are times of day as java.sql.Time, paired into a window by a From and a To column for
     * SMS and for e-mail, and the entity stores them as given.
     */
    private Time sendSmsFrom;
    private Time sendSmsTo;
    private Time sendEmailFrom;
    private Time sendEmailTo;
    private Integer loanRepayment;
    /**
     * The type is written out in full because only Time and Timestamp are imported from java.sql;
     * these map to date-only values with no time of day.
     */
    private java.sql.Date nextRepaymentDate;
    private java.sql.Date finalRepaymentDate;
    private Integer reminderMessageTypes;
    /**
     * The interval unit is held as free text next to a numeric count, and the entity does not
     * parse the unit.
     */
    private String repaymentIntervalUnit;
    private Integer repaymentIntervalCount;
    private Integer repaymentReminderBeforeDays;
    private Integer remoteSyncStatus;
    /**
     * The counter and the quota are both Long and sit side by side, so any comparison between them
     * is left to callers.
     */
    private Long monthlySmsCount;
    private Long monthlySmsQuota;
    private Integer language;
    /**
     * These are Timestamps, so unlike the two repayment dates they keep the time of day of the
     * last e-mail and the last SMS.
     */
    private Timestamp lastEmailDate;
    private Timestamp lastSmsDate;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    public Long getId() {
        return id;
    }

    /**
     * A non-null id on an object that has not been saved makes Hibernate treat it as detached
     * rather than new.
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The Subscription model class names this same column as COL_ACCOUNT for code that writes it
     * by name, so renaming the column means changing both places.
     */
    @Basic
    @Column(name = "account")
    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    @Basic
    @Column(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Basic
    @Column(name = "alias")
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Basic
    @Column(name = "phone1")
    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    @Basic
    @Column(name = "phone2")
    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    /**
     * email1 is the other column that has a name constant in Subscription, COL_EMAIL1, and that
     * constant must stay in step with this mapping.
     */
    @Basic
    @Column(name = "email1")
    public String getEmail1() {
        return email1;
    }

    public void setEmail1(String email1) {
        this.email1 = email1;
    }

    @Basic
    @Column(name = "email2")
    public String getEmail2() {
        return email2;
    }

    public void setEmail2(String email2) {
        this.email2 = email2;
    }

    @Basic
    @Column(name = "sendsms")
    public Integer getSendsms() {
        return sendsms;
    }

    public void setSendsms(Integer sendsms) {
        this.sendsms = sendsms;
    }

    @Basic
    @Column(name = "sendemail")
    public Integer getSendemail() {
        return sendemail;
    }

    public void setSendemail(Integer sendemail) {
        this.sendemail = sendemail;
    }

    @Basic
    @Column(name = "sendatm")
    public Integer getSendatm() {
        return sendatm;
    }

    public void setSendatm(Integer sendatm) {
        this.sendatm = sendatm;
    }

    @Basic
    @Column(name = "sendothers")
    public Integer getSendothers() {
        return sendothers;
    }

    public void setSendothers(Integer sendothers) {
        this.sendothers = sendothers;
    }

    @Basic
    @Column(name = "atmminimum")
    public Double getAtmminimum() {
        return atmminimum;
    }

    public void setAtmminimum(Double atmminimum) {
        this.atmminimum = atmminimum;
    }

    @Basic
    @Column(name = "otherscrminimum")
    public Double getOtherscrminimum() {
        return otherscrminimum;
    }

    public void setOtherscrminimum(Double otherscrminimum) {
        this.otherscrminimum = otherscrminimum;
    }

    @Basic
    @Column(name = "othersdrminimum")
    public Double getOthersdrminimum() {
        return othersdrminimum;
    }

    public void setOthersdrminimum(Double othersdrminimum) {
        this.othersdrminimum = othersdrminimum;
    }

    @Basic
    @Column(name = "sendSmsFrom")
    public Time getSendSmsFrom() {
        return sendSmsFrom;
    }

    public void setSendSmsFrom(Time sendSmsFrom) {
        this.sendSmsFrom = sendSmsFrom;
    }

    @Basic
    @Column(name = "sendSmsTo")
    public Time getSendSmsTo() {
        return sendSmsTo;
    }

    public void setSendSmsTo(Time sendSmsTo) {
        this.sendSmsTo = sendSmsTo;
    }

    @Basic
    @Column(name = "sendEmailFrom")
    public Time getSendEmailFrom() {
        return sendEmailFrom;
    }

    public void setSendEmailFrom(Time sendEmailFrom) {
        this.sendEmailFrom = sendEmailFrom;
    }

    @Basic
    @Column(name = "sendEmailTo")
    public Time getSendEmailTo() {
        return sendEmailTo;
    }

    public void setSendEmailTo(Time sendEmailTo) {
        this.sendEmailTo = sendEmailTo;
    }

    @Basic
    @Column(name = "loanRepayment")
    public Integer getLoanRepayment() {
        return loanRepayment;
    }

    public void setLoanRepayment(Integer loanRepayment) {
        this.loanRepayment = loanRepayment;
    }

    @Basic
    @Column(name = "nextRepaymentDate")
    public java.sql.Date getNextRepaymentDate() {
        return nextRepaymentDate;
    }

    public void setNextRepaymentDate(java.sql.Date nextRepaymentDate) {
        this.nextRepaymentDate = nextRepaymentDate;
    }

    @Basic
    @Column(name = "finalRepaymentDate")
    public java.sql.Date getFinalRepaymentDate() {
        return finalRepaymentDate;
    }

    public void setFinalRepaymentDate(java.sql.Date finalRepaymentDate) {
        this.finalRepaymentDate = finalRepaymentDate;
    }

    @Basic
    @Column(name = "reminderMessageTypes")
    public Integer getReminderMessageTypes() {
        return reminderMessageTypes;
    }

    public void setReminderMessageTypes(Integer reminderMessageTypes) {
        this.reminderMessageTypes = reminderMessageTypes;
    }

    @Basic
    @Column(name = "repaymentIntervalUnit")
    public String getRepaymentIntervalUnit() {
        return repaymentIntervalUnit;
    }

    public void setRepaymentIntervalUnit(String repaymentIntervalUnit) {
        this.repaymentIntervalUnit = repaymentIntervalUnit;
    }

    @Basic
    @Column(name = "repaymentIntervalCount")
    public Integer getRepaymentIntervalCount() {
        return repaymentIntervalCount;
    }

    public void setRepaymentIntervalCount(Integer repaymentIntervalCount) {
        this.repaymentIntervalCount = repaymentIntervalCount;
    }

    @Basic
    @Column(name = "repaymentReminderBeforeDays")
    public Integer getRepaymentReminderBeforeDays() {
        return repaymentReminderBeforeDays;
    }

    public void setRepaymentReminderBeforeDays(Integer repaymentReminderBeforeDays) {
        this.repaymentReminderBeforeDays = repaymentReminderBeforeDays;
    }

    @Basic
    @Column(name = "remoteSyncStatus")
    public Integer getRemoteSyncStatus() {
        return remoteSyncStatus;
    }

    public void setRemoteSyncStatus(Integer remoteSyncStatus) {
        this.remoteSyncStatus = remoteSyncStatus;
    }

    @Basic
    @Column(name = "monthlySmsCount")
    public Long getMonthlySmsCount() {
        return monthlySmsCount;
    }

    public void setMonthlySmsCount(Long monthlySmsCount) {
        this.monthlySmsCount = monthlySmsCount;
    }

    @Basic
    @Column(name = "monthlySmsQuota")
    public Long getMonthlySmsQuota() {
        return monthlySmsQuota;
    }

    public void setMonthlySmsQuota(Long monthlySmsQuota) {
        this.monthlySmsQuota = monthlySmsQuota;
    }

    @Basic
    @Column(name = "language")
    public Integer getLanguage() {
        return language;
    }

    public void setLanguage(Integer language) {
        this.language = language;
    }

    @Basic
    @Column(name = "lastEmailDate")
    public Timestamp getLastEmailDate() {
        return lastEmailDate;
    }

    public void setLastEmailDate(Timestamp lastEmailDate) {
        this.lastEmailDate = lastEmailDate;
    }

    @Basic
    @Column(name = "lastSmsDate")
    public Timestamp getLastSmsDate() {
        return lastSmsDate;
    }

    public void setLastSmsDate(Timestamp lastSmsDate) {
        this.lastSmsDate = lastSmsDate;
    }
}
