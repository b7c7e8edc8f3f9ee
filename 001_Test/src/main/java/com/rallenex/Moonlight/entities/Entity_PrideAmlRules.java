/*
 * JPA entity for one row of the pride_aml_rules table in the centealerts schema, holding a rule
 * key, three numeric settings, a description, and the templates and recipient lists used for
 * violations. Because the @Id annotation sits on a getter, the provider uses property access: it
 * reads and writes state through the getter/setter pairs rather than the fields. Equality and
 * hashing use only the key, settings, description and id, so the four violation fields never
 * affect either.
 */
package com.rallenex.Moonlight.entities;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "pride_aml_rules", schema = "centealerts", catalog = "")
public class Entity_PrideAmlRules {
    /**
     * Fields carry no annotations; the column mapping lives on the getters, so any new persistent
     * field needs an annotated getter and a matching setter.
     */
    private Long id;
    private String ruleKey;
    private Double amountSetting;
    private Long transactionCountSetting;
    private Long durationSetting;
    private String ruleDescription;
    private String violationEmailTemplate;
    private String violationSmsTemplate;
    /**
     * Each recipient list is a single String column, so any splitting into separate addresses or
     * phone numbers happens outside this class.
     */
    private String violationRecipientEmails;
    private String violationRecipientPhones;

    @Basic
    @Column(name = "violation_recipient_phones")
    public String getViolationRecipientPhones() {
        return violationRecipientPhones;
    }

    public void setViolationRecipientPhones(String violationRecipientPhones) {
        this.violationRecipientPhones = violationRecipientPhones;
    }

    @Basic
    @Column(name = "violation_recipient_emails")
    public String getViolationRecipientEmails() {
        return violationRecipientEmails;
    }

    public void setViolationRecipientEmails(String violationRecipientEmails) {
        this.violationRecipientEmails = violationRecipientEmails;
    }

    @Basic
    @Column(name = "violation_sms_template")
    public String getViolationSmsTemplate() {
        return violationSmsTemplate;
    }

    public void setViolationSmsTemplate(String violationSmsTemplate) {
        this.violationSmsTemplate = violationSmsTemplate;
    }

    @Basic
    @Column(name = "violation_email_template")
    public String getViolationEmailTemplate() {
        return violationEmailTemplate;
    }

    public void setViolationEmailTemplate(String violationEmailTemplate) {
        this.violationEmailTemplate = violationEmailTemplate;
    }

    /**
     * There is no generation strategy, so the caller must assign the id before persisting, or the
     * identifier stays null.
     */
    @Id
    @Column(name = "id")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Basic
    @Column(name = "rule_key")
    public String getRuleKey() {
        return ruleKey;
    }

    public void setRuleKey(String ruleKey) {
        this.ruleKey = ruleKey;
    }

    @Basic
    @Column(name = "amount_setting")
    public Double getAmountSetting() {
        return amountSetting;
    }

    public void setAmountSetting(Double amountSetting) {
        this.amountSetting = amountSetting;
    }

    @Basic
    @Column(name = "transaction_count_setting")
    public Long getTransactionCountSetting() {
        return transactionCountSetting;
    }

    public void setTransactionCountSetting(Long transactionCountSetting) {
        this.transactionCountSetting = transactionCountSetting;
    }

    @Basic
    @Column(name = "duration_setting")
    public Long getDurationSetting() {
        return durationSetting;
    }

    public void setDurationSetting(Long durationSetting) {
        this.durationSetting = durationSetting;
    }

    @Basic
    @Column(name = "rule_description")
    public String getRuleDescription() {
        return ruleDescription;
    }

    public void setRuleDescription(String ruleDescription) {
        this.ruleDescription = ruleDescription;
    }

    /**
     * Compares the same six fields that hashCode uses, keeping the two consistent; instances that
     * differ only in templates or recipients count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means an instance never equals an instance of a different runtime
        // class, including a subclass.
        if (o == null || getClass() != o.getClass()) return false;

        Entity_PrideAmlRules that = (Entity_PrideAmlRules) o;

        // Each test is null-safe: two nulls match, while a null and a non-null do not.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (ruleKey != null ? !ruleKey.equals(that.ruleKey) : that.ruleKey != null) return false;
        if (amountSetting != null ? !amountSetting.equals(that.amountSetting) : that.amountSetting != null)
            return false;
        if (transactionCountSetting != null ? !transactionCountSetting.equals(that.transactionCountSetting) : that.transactionCountSetting != null)
            return false;
        if (durationSetting != null ? !durationSetting.equals(that.durationSetting) : that.durationSetting != null)
            return false;
        if (ruleDescription != null ? !ruleDescription.equals(that.ruleDescription) : that.ruleDescription != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Each null field contributes 0; for example, id 1 with every other field null gives 1
        // multiplied by 31 five times, which is 28629151.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (ruleKey != null ? ruleKey.hashCode() : 0);
        result = 31 * result + (amountSetting != null ? amountSetting.hashCode() : 0);
        result = 31 * result + (transactionCountSetting != null ? transactionCountSetting.hashCode() : 0);
        result = 31 * result + (durationSetting != null ? durationSetting.hashCode() : 0);
        result = 31 * result + (ruleDescription != null ? ruleDescription.hashCode() : 0);
        return result;
    }
}
