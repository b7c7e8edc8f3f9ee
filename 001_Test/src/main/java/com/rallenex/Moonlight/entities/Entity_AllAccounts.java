/*
 * Maps each all_accounts row onto six properties. The mapping annotations sit on the getters, so
 * JPA uses property access and reads and writes values through these getters and setters. The id
 * comes from the database identity column on insert; the other five properties are plain string
 * columns of the same name.
 */
package com.rallenex.Moonlight.entities;


import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Maps all_accounts: one account known to the installation.
 */
@Entity
@Table(name = "all_accounts", schema = "centealerts", catalog = "")
public class Entity_AllAccounts {
    private Long id;
    private String account;
    private String currency;
    private String style;
    private String type;
    private String description;

    /**
     * The id stays null until the entity is first persisted. saveOrUpdate uses a null id to choose
     * an insert rather than an update.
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
    @Column(name = "account")
    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    @Basic
    @Column(name = "currency")
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Basic
    @Column(name = "style")
    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    @Basic
    @Column(name = "type")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Basic
    @Column(name = "description")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
