package com.rallenex.Moonlight.entities;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Maps one row of pride_aml_account_info in schema centealerts. The mapping annotations sit on the
 * getters, so JPA uses property access. The provider reads and writes state through each
 * getter/setter pair, so a pair must keep matching names. The private fields carry no mapping of
 * their own.
 */
@Entity
@Table(name = "pride_aml_account_info", schema = "centealerts", catalog = "")
public class Entity_PrideAmlAccountInfo {
    /**
     * Every field is a wrapper type, so a NULL column loads as null rather than 0 or false.
     * Callers that unbox these values must handle null first.
     */
    private Long id;
    private Double annualIncome;
    private Double biggestDepositToDate;
    private Double balanceTotalForCurrentMonth;
    private Double balanceTotalForLastThreeMonths;
    private Double averageBalanceCurrentMonth;
    private Long transactionCountLastSixMonths;
    private Double balanceTotalLastSixMonths;
    private Double balanceTotalToDate;
    private String account;
    private String accountName;
    private Date dateAdded;
    private Date lastTransactionDate;
    private Date lastFlagDate;
    private Long lastFlagId;
    private Double expectedMonthlyIncome;
    private Double averageBalanceTodate;
    private Double averageBalanceInLastThreeMonths;
    private Double averageBalanceInLastSixMonths;
    private Date accountOpenDate;
    private String domicileBranch;
    private Date lastDormancyActivationDate;
    private Long transactionCountToDate;
    private Long transactionCountLastThreeMonths;
    private Long transactionCountCurrentMonth;

    @Basic
    @Column(name = "balance_total_to_date")
    public Double getBalanceTotalToDate() {
        return balanceTotalToDate;
    }

    public void setBalanceTotalToDate(Double balanceTotalToDate) {
        this.balanceTotalToDate = balanceTotalToDate;
    }

    @Basic
    @Column(name = "balance_total_last_six_months")
    public Double getBalanceTotalLastSixMonths() {
        return balanceTotalLastSixMonths;
    }

    public void setBalanceTotalLastSixMonths(Double balanceTotalLastSixMonths) {
        this.balanceTotalLastSixMonths = balanceTotalLastSixMonths;
    }

    @Basic
    @Column(name = "transaction_count_last_six_months")
    public Long getTransactionCountLastSixMonths() {
        return transactionCountLastSixMonths;
    }

    public void setTransactionCountLastSixMonths(Long transactionCountLastSixMonths) {
        this.transactionCountLastSixMonths = transactionCountLastSixMonths;
    }

    @Basic
    @Column(name = "average_balance_current_month")
    public Double getAverageBalanceCurrentMonth() {
        return averageBalanceCurrentMonth;
    }

    public void setAverageBalanceCurrentMonth(Double averageBalanceCurrentMonth) {
        this.averageBalanceCurrentMonth = averageBalanceCurrentMonth;
    }

    @Basic
    @Column(name = "balance_total_last_three_months")
    public Double getBalanceTotalForLastThreeMonths() {
        return balanceTotalForLastThreeMonths;
    }

    public void setBalanceTotalForLastThreeMonths(Double balanceTottalForLastThreeMonths) {
        this.balanceTotalForLastThreeMonths = balanceTottalForLastThreeMonths;
    }

    @Basic
    @Column(name = "balance_total_for_current_month")
    public Double getBalanceTotalForCurrentMonth() {
        return balanceTotalForCurrentMonth;
    }

    public void setBalanceTotalForCurrentMonth(Double balanceTotalForCurrentMonth) {
        this.balanceTotalForCurrentMonth = balanceTotalForCurrentMonth;
    }

    @Basic
    @Column(name = "biggest_deposit_to_date")
    public Double getBiggestDepositToDate() {
        return biggestDepositToDate;
    }

    public void setBiggestDepositToDate(Double biggestDepositToDate) {
        this.biggestDepositToDate = biggestDepositToDate;
    }

    @Basic
    @Column(name = "annual_income")
    public Double getAnnualIncome() {
        return annualIncome;
    }

    public void setAnnualIncome(Double annualIncome) {
        this.annualIncome = annualIncome;
    }

    /**
     * No generator is declared, so the provider never produces this value. The caller must assign
     * the id before persisting, and it should not change afterwards.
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
    @Column(name = "account")
    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    @Basic
    @Column(name = "account_name")
    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    @Basic
    @Column(name = "date_added")
    public Date getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    @Basic
    @Column(name = "last_transaction_date")
    public Date getLastTransactionDate() {
        return lastTransactionDate;
    }

    public void setLastTransactionDate(Date lastTransactionDate) {
        this.lastTransactionDate = lastTransactionDate;
    }

    @Basic
    @Column(name = "last_flag_date")
    public Date getLastFlagDate() {
        return lastFlagDate;
    }

    public void setLastFlagDate(Date lastFlagDate) {
        this.lastFlagDate = lastFlagDate;
    }

    @Basic
    @Column(name = "last_flag_id")
    public Long getLastFlagId() {
        return lastFlagId;
    }

    public void setLastFlagId(Long lastFlagId) {
        this.lastFlagId = lastFlagId;
    }

    @Basic
    @Column(name = "expected_monthly_income")
    public Double getExpectedMonthlyIncome() {
        return expectedMonthlyIncome;
    }

    public void setExpectedMonthlyIncome(Double averateMonthlyIncome) {
        this.expectedMonthlyIncome = averateMonthlyIncome;
    }

    @Basic
    @Column(name = "average_balance_todate")
    public Double getAverageBalanceTodate() {
        return averageBalanceTodate;
    }

    public void setAverageBalanceTodate(Double averageBalanceTodate) {
        this.averageBalanceTodate = averageBalanceTodate;
    }

    @Basic
    @Column(name = "average_balance_in_last_three_months")
    public Double getAverageBalanceInLastThreeMonths() {
        return averageBalanceInLastThreeMonths;
    }

    public void setAverageBalanceInLastThreeMonths(Double averageBalanceInLastThreeMonths) {
        this.averageBalanceInLastThreeMonths = averageBalanceInLastThreeMonths;
    }

    @Basic
    @Column(name = "average_balance_in_last_six_months")
    public Double getAverageBalanceInLastSixMonths() {
        return averageBalanceInLastSixMonths;
    }

    public void setAverageBalanceInLastSixMonths(Double averageBalanceInLastSixMonths) {
        this.averageBalanceInLastSixMonths = averageBalanceInLastSixMonths;
    }

    @Basic
    @Column(name = "account_open_date")
    public Date getAccountOpenDate() {
        return accountOpenDate;
    }

    public void setAccountOpenDate(Date accountOpenDate) {
        this.accountOpenDate = accountOpenDate;
    }

    @Basic
    @Column(name = "domicile_branch")
    public String getDomicileBranch() {
        return domicileBranch;
    }

    public void setDomicileBranch(String domicileBranch) {
        this.domicileBranch = domicileBranch;
    }

    @Basic
    @Column(name = "last_dormancy_activation_date")
    public Date getLastDormancyActivationDate() {
        return lastDormancyActivationDate;
    }

    public void setLastDormancyActivationDate(Date lastDormancyActivationDate) {
        this.lastDormancyActivationDate = lastDormancyActivationDate;
    }

    @Basic
    @Column(name = "transaction_count_to_date")
    public Long getTransactionCountToDate() {
        return transactionCountToDate;
    }

    public void setTransactionCountToDate(Long transactionCountToDate) {
        this.transactionCountToDate = transactionCountToDate;
    }

    @Basic
    @Column(name = "transaction_count_last_three_months")
    public Long getTransactionCountLastThreeMonths() {
        return transactionCountLastThreeMonths;
    }

    public void setTransactionCountLastThreeMonths(Long transactionCountLastThreeMonths) {
        this.transactionCountLastThreeMonths = transactionCountLastThreeMonths;
    }

    @Basic
    @Column(name = "transaction_count_current_month")
    public Long getTransactionCountCurrentMonth() {
        return transactionCountCurrentMonth;
    }

    public void setTransactionCountCurrentMonth(Long transactionCountCurrentMonth) {
        this.transactionCountCurrentMonth = transactionCountCurrentMonth;
    }

    /**
     * Compares 17 of the 25 fields, and a null field matches only another null. These are not
     * compared: annualIncome, biggestDepositToDate, the four balance totals,
     * averageBalanceCurrentMonth and transactionCountLastSixMonths. Two instances that differ only
     * in those fields are equal. hashCode must keep using exactly this field set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so an instance of any subclass never equals an
        // instance of this class, even with identical values.
        if (o == null || getClass() != o.getClass()) return false;

        Entity_PrideAmlAccountInfo that = (Entity_PrideAmlAccountInfo) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (account != null ? !account.equals(that.account) : that.account != null) return false;
        if (accountName != null ? !accountName.equals(that.accountName) : that.accountName != null) return false;
        // Date.equals compares millisecond values. Two dates on the same day but with different
        // times of day are unequal.
        if (dateAdded != null ? !dateAdded.equals(that.dateAdded) : that.dateAdded != null) return false;
        if (lastTransactionDate != null ? !lastTransactionDate.equals(that.lastTransactionDate) : that.lastTransactionDate != null)
            return false;
        if (lastFlagDate != null ? !lastFlagDate.equals(that.lastFlagDate) : that.lastFlagDate != null) return false;
        if (lastFlagId != null ? !lastFlagId.equals(that.lastFlagId) : that.lastFlagId != null) return false;
        // Double.equals compares bit patterns, not numeric ==. So 0.0 and -0.0 are unequal, while
        // NaN equals NaN.
        if (expectedMonthlyIncome != null ? !expectedMonthlyIncome.equals(that.expectedMonthlyIncome) : that.expectedMonthlyIncome != null)
            return false;
        if (averageBalanceTodate != null ? !averageBalanceTodate.equals(that.averageBalanceTodate) : that.averageBalanceTodate != null)
            return false;
        if (averageBalanceInLastThreeMonths != null ? !averageBalanceInLastThreeMonths.equals(that.averageBalanceInLastThreeMonths) : that.averageBalanceInLastThreeMonths != null)
            return false;
        if (averageBalanceInLastSixMonths != null ? !averageBalanceInLastSixMonths.equals(that.averageBalanceInLastSixMonths) : that.averageBalanceInLastSixMonths != null)
            return false;
        if (accountOpenDate != null ? !accountOpenDate.equals(that.accountOpenDate) : that.accountOpenDate != null)
            return false;
        if (domicileBranch != null ? !domicileBranch.equals(that.domicileBranch) : that.domicileBranch != null)
            return false;
        if (lastDormancyActivationDate != null ? !lastDormancyActivationDate.equals(that.lastDormancyActivationDate) : that.lastDormancyActivationDate != null)
            return false;
        if (transactionCountToDate != null ? !transactionCountToDate.equals(that.transactionCountToDate) : that.transactionCountToDate != null)
            return false;
        if (transactionCountLastThreeMonths != null ? !transactionCountLastThreeMonths.equals(that.transactionCountLastThreeMonths) : that.transactionCountLastThreeMonths != null)
            return false;
        if (transactionCountCurrentMonth != null ? !transactionCountCurrentMonth.equals(that.transactionCountCurrentMonth) : that.transactionCountCurrentMonth != null)
            return false;

        return true;
    }

    /**
     * Combines the same 17 fields in the same order as equals, so equal instances always get equal
     * hashes. A null field contributes 0. The int arithmetic wraps silently on overflow, which
     * only mixes the bits. Every field here has a setter. If a compared field changes after the
     * instance is placed in a hash-based collection, the instance stays in its old bucket, and
     * contains and remove stop finding it.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (account != null ? account.hashCode() : 0);
        result = 31 * result + (accountName != null ? accountName.hashCode() : 0);
        result = 31 * result + (dateAdded != null ? dateAdded.hashCode() : 0);
        result = 31 * result + (lastTransactionDate != null ? lastTransactionDate.hashCode() : 0);
        result = 31 * result + (lastFlagDate != null ? lastFlagDate.hashCode() : 0);
        result = 31 * result + (lastFlagId != null ? lastFlagId.hashCode() : 0);
        result = 31 * result + (expectedMonthlyIncome != null ? expectedMonthlyIncome.hashCode() : 0);
        result = 31 * result + (averageBalanceTodate != null ? averageBalanceTodate.hashCode() : 0);
        result = 31 * result + (averageBalanceInLastThreeMonths != null ? averageBalanceInLastThreeMonths.hashCode() : 0);
        result = 31 * result + (averageBalanceInLastSixMonths != null ? averageBalanceInLastSixMonths.hashCode() : 0);
        result = 31 * result + (accountOpenDate != null ? accountOpenDate.hashCode() : 0);
        result = 31 * result + (domicileBranch != null ? domicileBranch.hashCode() : 0);
        result = 31 * result + (lastDormancyActivationDate != null ? lastDormancyActivationDate.hashCode() : 0);
        result = 31 * result + (transactionCountToDate != null ? transactionCountToDate.hashCode() : 0);
        result = 31 * result + (transactionCountLastThreeMonths != null ? transactionCountLastThreeMonths.hashCode() : 0);
        result = 31 * result + (transactionCountCurrentMonth != null ? transactionCountCurrentMonth.hashCode() : 0);
        return result;
    }
}
