-- Stand-in (stubs/) for the Oracle systems (credit cards, Profits), on H2 in Oracle mode.
-- Loaded by start-h2-server.sh; every run starts from empty tables.
CREATE SCHEMA IF NOT EXISTS CBLPROD;
DROP TABLE IF EXISTS CBLPROD.account_sam, CBLPROD.application;
CREATE TABLE CBLPROD.application (card_number VARCHAR(20), mobile_number VARCHAR(20));
CREATE TABLE CBLPROD.account_sam (card_number VARCHAR(20), transaction_amount VARCHAR(20), transaction_type VARCHAR(30),
  currency_code_alpha VARCHAR(5), transaction_date DATE, sms_flag INT DEFAULT 0);
