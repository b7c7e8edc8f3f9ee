-- Stand-in (stubs/) for the SQL Server core systems (VisionFund, MFS, Pride BR, bounced cheques),
-- on H2 in SQL Server mode: the tables and routines the importers read, in schema dbo of the
-- database "consolidated". Loaded by start-h2-server.sh; every run starts from empty tables.
CREATE SCHEMA IF NOT EXISTS DBO;
SET SCHEMA DBO;
DROP TABLE IF EXISTS company, customer, memtrans, loanhist, loans, my_installment, my_installment_1, woff_loans,
  loan_age, SMS_DETAILS, t_Trx_Alerts_Register, charge_counts, sms_notification_sc;

CREATE TABLE company (branch VARCHAR(10), br_name VARCHAR(100));
CREATE TABLE customer (branch VARCHAR(10), cust_no VARCHAR(20), name VARCHAR(100), phone VARCHAR(20));
CREATE TABLE memtrans (branch VARCHAR(10), gl_no VARCHAR(10), ac_no VARCHAR(20), trx_no VARCHAR(30), amount DECIMAL(18,2),
  ses_date DATE, batch_date DATE);
CREATE TABLE loanhist (branch VARCHAR(10), gl_no VARCHAR(10), ac_no VARCHAR(20), cycle INT, trx_no VARCHAR(30), trx_type VARCHAR(5),
  trx_date DATE, principal DECIMAL(18,2), interest DECIMAL(18,2), penalty DECIMAL(18,2));
CREATE TABLE loans (branch VARCHAR(10), gl_no VARCHAR(10), ac_no VARCHAR(20), cycle INT, trx_no VARCHAR(30), cust_type VARCHAR(5),
  loan_amt DECIMAL(18,2), disb_date DATE, exp_date DATE, officer VARCHAR(20), full_paid INT);
CREATE TABLE my_installment (branch VARCHAR(10), gl_no VARCHAR(10), ac_no VARCHAR(20), cycle INT, max_date DATE,
  demanded_amt DECIMAL(18,2));
CREATE TABLE my_installment_1 (branch VARCHAR(10), gl_no VARCHAR(10), ac_no VARCHAR(20), cycle INT, disb_date DATE,
  full_paid INT, officer VARCHAR(20), loan_bal DECIMAL(18,2), max_date DATE);
CREATE TABLE woff_loans (branch VARCHAR(10), gl_no VARCHAR(10), ac_no VARCHAR(20), cycle INT);
-- Days in arrears of a loan, which dbo.fn_get_age reports.
CREATE TABLE loan_age (branch VARCHAR(10), gl_no VARCHAR(10), ac_no VARCHAR(20), cycle INT, age INT);
CREATE TABLE SMS_DETAILS (SNO INT, ACCNO VARCHAR(20), TELEPHONE VARCHAR(20), FULLMESSAGE VARCHAR(500), SMSID INT DEFAULT 0);
CREATE TABLE t_Trx_Alerts_Register (ID BIGINT PRIMARY KEY, CustID VARCHAR(20), CustName VARCHAR(100), Mobile VARCHAR(20),
  Email VARCHAR(100), CustAcctNo VARCHAR(30), TrxnPoint VARCHAR(50), TrxnType VARCHAR(5), TrxnTime TIMESTAMP, TrxnID VARCHAR(30),
  TrxnRef VARCHAR(50), TrxnDesc VARCHAR(200), TrxCurrency VARCHAR(5), TrxnAmt DECIMAL(18,2), BalAftrTrxn DECIMAL(18,2),
  DtAcctOpened DATE, AnnualIncome DECIMAL(18,2), DtDormantActvn DATE, BranchWrkingDt DATE, DomicileBranch VARCHAR(50));
-- Alert counts pushed by the charge procedure.
CREATE TABLE charge_counts (account VARCHAR(30), alert_count INT);
CREATE TABLE sms_notification_sc (ptid BIGINT, account VARCHAR(30), txamount VARCHAR(30));

CREATE ALIAS IF NOT EXISTS fn_get_age AS $$
int fnGetAge(java.sql.Connection c, String branch, String glNo, String acNo, int cycle) throws java.sql.SQLException {
    java.sql.PreparedStatement s = c.prepareStatement(
        "SELECT age FROM dbo.loan_age WHERE branch=? AND gl_no=? AND ac_no=? AND cycle=?");
    s.setString(1, branch); s.setString(2, glNo); s.setString(3, acNo); s.setInt(4, cycle);
    java.sql.ResultSet r = s.executeQuery();
    return r.next() ? r.getInt(1) : 0;
}
$$;

CREATE ALIAS IF NOT EXISTS csp_UpdateClientAccountTrxAlertCount AS $$
void update(java.sql.Connection c, String account, int count) throws java.sql.SQLException {
    java.sql.PreparedStatement s = c.prepareStatement("INSERT INTO dbo.charge_counts VALUES (?, ?)");
    s.setString(1, account); s.setInt(2, count);
    s.executeUpdate();
}
$$;
