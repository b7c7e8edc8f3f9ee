-- Schema of the Moonlight main database (MariaDB, lower_case_table_names=1).
CREATE DATABASE IF NOT EXISTS centealerts;
USE centealerts;

CREATE TABLE systemSettings (
  id INT AUTO_INCREMENT PRIMARY KEY,
  SYSSETTINGS VARCHAR(20) NOT NULL DEFAULT 'SYSSETTINGS',
  sendsms INT NOT NULL DEFAULT 1,
  sendemail INT NOT NULL DEFAULT 1,
  debugmode INT NOT NULL DEFAULT 0,
  smsRetries INT NOT NULL DEFAULT 3,
  queueLimit INT NOT NULL DEFAULT 1000,
  systemEmail VARCHAR(255),
  systemSenderName VARCHAR(255),
  bankName VARCHAR(255),
  emailTemplate TEXT,
  emailSubjectTemplate TEXT,
  quotaUsedupSmsTemplate TEXT,
  priorLoanSmsTemplate TEXT,
  todayLoanSmsTemplate TEXT,
  arrearsLoanSmsTemplate TEXT
);

CREATE TABLE lang (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(100),
  smsTemplate TEXT
);

CREATE TABLE countInfo (
  `key` VARCHAR(20) PRIMARY KEY,
  smsCount VARBINARY(255)
);

CREATE TABLE controlInfo (
  `key` VARCHAR(20) PRIMARY KEY,
  smsLimit VARBINARY(255),
  dateToDate VARBINARY(255),
  licenseExpiry VARBINARY(255)
);

CREATE TABLE branchDetails (
  branchCode VARCHAR(50) PRIMARY KEY,
  branchName VARCHAR(255)
);

CREATE TABLE atmDetails (
  atmCode VARCHAR(50) PRIMARY KEY,
  atmName VARCHAR(255)
);

CREATE TABLE smsQueue (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  messageId VARCHAR(64),
  address1 VARCHAR(50),
  address2 VARCHAR(50),
  messageText TEXT,
  status VARCHAR(20) NOT NULL DEFAULT 'PENDING',
  retryCount INT NOT NULL DEFAULT 0,
  creationTime DATETIME,
  dispatchTime DATETIME,
  deliveryTime DATETIME,
  deliveryStatus TEXT,
  subscriptionId BIGINT NOT NULL DEFAULT 0,
  transactionId VARCHAR(64),
  remoteSyncStatus INT NOT NULL DEFAULT 0,
  KEY (status)
);

CREATE TABLE cummulativeSmsQueue LIKE smsQueue;

CREATE TABLE messageQueue (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  to1 VARCHAR(255),
  to2 VARCHAR(255),
  type INT NOT NULL DEFAULT 1,
  message TEXT,
  messageId VARCHAR(64),
  subscriptionId BIGINT NOT NULL DEFAULT 0,
  transactionId VARCHAR(64),
  maturityTime DATETIME,
  creationTime DATETIME,
  dispatchTime DATETIME,
  subject TEXT,
  status INT NOT NULL DEFAULT 0
);

CREATE TABLE customMessages (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  smsText TEXT,
  receipientAccounts TEXT,
  scheduleIndicator VARCHAR(1) NOT NULL DEFAULT 'O',
  scheduleDate DATETIME,
  sendTimes VARCHAR(255),
  okDays VARCHAR(50),
  nextRepeatProcessTime DATETIME,
  lastRepeatProcessTime DATETIME,
  active INT NOT NULL DEFAULT 1,
  processed INT NOT NULL DEFAULT 0,
  dateProcessed DATETIME
);

CREATE TABLE currentTransactions (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  account VARCHAR(50),
  reference VARCHAR(100),
  instruction TEXT,
  balanceBefore DOUBLE,
  balance DOUBLE,
  txamount DOUBLE,
  processed INT NOT NULL DEFAULT 0,
  branch VARCHAR(100),
  atm VARCHAR(100),
  txtime VARCHAR(30),
  smsQualified INT NOT NULL DEFAULT 0,
  emailQualified INT NOT NULL DEFAULT 0,
  transactionId VARCHAR(64),
  transactionType VARCHAR(50),
  transactionSign VARCHAR(20),
  customerName VARCHAR(255),
  customerPhone VARCHAR(50),
  UNIQUE KEY (account, reference, txamount)
);

CREATE TABLE drawTransactions (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  account VARCHAR(50),
  txamount DOUBLE,
  balance DOUBLE,
  reference VARCHAR(100),
  instruction TEXT,
  atm VARCHAR(100),
  branch VARCHAR(100),
  transactionType VARCHAR(50),
  txtime VARCHAR(30),
  numberofcoupons INT,
  phonenumber VARCHAR(50),
  customername VARCHAR(255),
  processed INT NOT NULL DEFAULT 0,
  UNIQUE KEY (account, reference)
);

CREATE TABLE subscriptions (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  account VARCHAR(50) NOT NULL,
  name VARCHAR(255),
  alias VARCHAR(100),
  phone1 VARCHAR(50),
  phone2 VARCHAR(50),
  email1 VARCHAR(255),
  email2 VARCHAR(255),
  sendsms INT NOT NULL DEFAULT 1,
  sendemail INT NOT NULL DEFAULT 0,
  sendatm INT NOT NULL DEFAULT 1,
  sendothers INT NOT NULL DEFAULT 1,
  atmminimum DOUBLE NOT NULL DEFAULT 0,
  otherscrminimum DOUBLE NOT NULL DEFAULT 0,
  othersdrminimum DOUBLE NOT NULL DEFAULT 0,
  sendSmsFrom TIME NOT NULL DEFAULT '00:00:00',
  sendSmsTo TIME NOT NULL DEFAULT '00:00:00',
  sendEmailFrom TIME NOT NULL DEFAULT '00:00:00',
  sendEmailTo TIME NOT NULL DEFAULT '00:00:00',
  loanRepayment INT NOT NULL DEFAULT 0,
  nextRepaymentDate DATE,
  finalRepaymentDate DATE,
  reminderMessageTypes INT NOT NULL DEFAULT 0,
  repaymentIntervalUnit VARCHAR(1) NOT NULL DEFAULT 'M',
  repaymentIntervalCount INT NOT NULL DEFAULT 0,
  repaymentReminderBeforeDays INT NOT NULL DEFAULT 0,
  remoteSyncStatus INT NOT NULL DEFAULT 0,
  monthlySmsCount BIGINT NOT NULL DEFAULT 0,
  monthlySmsQuota BIGINT NOT NULL DEFAULT 5,
  language INT NOT NULL DEFAULT 1,
  lastEmailDate DATETIME,
  lastSmsDate DATETIME,
  UNIQUE KEY (account)
);

CREATE TABLE loanTransactions (
  ptid BIGINT AUTO_INCREMENT PRIMARY KEY,
  account VARCHAR(50),
  alertType VARCHAR(20),
  amount VARCHAR(50),
  phone VARCHAR(50),
  name VARCHAR(255),
  alias VARCHAR(100),
  entryDate DATETIME,
  dueDate DATE,
  custType VARCHAR(10),
  branch VARCHAR(100),
  processed INT NOT NULL DEFAULT 0
);

CREATE TABLE equinoxChargeUpdate (
  account VARCHAR(50) PRIMARY KEY,
  chargePoints INT NOT NULL DEFAULT 0
);

CREATE TABLE customer_birthdays (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  account VARCHAR(50),
  customer_name VARCHAR(255),
  phone1 VARCHAR(50),
  date_of_birth DATE,
  enabled INT NOT NULL DEFAULT 1,
  last_sent_date DATETIME NOT NULL DEFAULT '2000-01-01 00:00:00'
);

CREATE TABLE pride_aml_tx_history (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  account VARCHAR(50),
  customer_name VARCHAR(255),
  customer_id VARCHAR(50),
  customer_phone VARCHAR(50),
  customer_email VARCHAR(255),
  domicile_branch VARCHAR(100),
  account_date_open_date DATETIME,
  last_activation_date DATETIME,
  annual_income DOUBLE,
  amount DECIMAL(20,2),
  balance_after DECIMAL(20,2),
  currency VARCHAR(10),
  location VARCHAR(255),
  transaction_type VARCHAR(100),
  transaction_id VARCHAR(64),
  memo TEXT,
  transaction_time DATETIME,
  branch_txn_date DATETIME,
  date_added DATETIME,
  aml_processed INT NOT NULL DEFAULT 0
);

CREATE TABLE pride_aml_account_info (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  account VARCHAR(50),
  account_name VARCHAR(255),
  date_added DATETIME,
  last_transaction_date DATETIME,
  last_flag_date DATETIME,
  last_flag_id BIGINT,
  expected_monthly_income DOUBLE,
  annual_income DOUBLE,
  account_open_date DATETIME,
  domicile_branch VARCHAR(100),
  last_dormancy_activation_date DATETIME,
  biggest_deposit_to_date DOUBLE,
  balance_total_to_date DOUBLE,
  balance_total_for_current_month DOUBLE,
  balance_total_last_three_months DOUBLE,
  balance_total_last_six_months DOUBLE,
  average_balance_todate DOUBLE,
  average_balance_current_month DOUBLE,
  average_balance_in_last_three_months DOUBLE,
  average_balance_in_last_six_months DOUBLE,
  transaction_count_to_date BIGINT,
  transaction_count_current_month BIGINT,
  transaction_count_last_three_months BIGINT,
  transaction_count_last_six_months BIGINT
);

CREATE TABLE pride_aml_rules (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  rule_key VARCHAR(20),
  rule_description TEXT,
  amount_setting DOUBLE,
  transaction_count_setting BIGINT,
  duration_setting BIGINT,
  violation_email_template TEXT,
  violation_sms_template TEXT,
  violation_recipient_emails TEXT,
  violation_recipient_phones TEXT
);

CREATE TABLE pride_aml_rule_violations (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  account VARCHAR(50),
  rule_id BIGINT,
  trans_id BIGINT,
  violation_date DATETIME,
  reported INT NOT NULL DEFAULT 0,
  description TEXT,
  details TEXT
);

CREATE TABLE pride_email_to_sms_records (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  uuid VARCHAR(255),
  from_address TEXT,
  to_address TEXT,
  subject TEXT,
  message_text TEXT,
  status VARCHAR(20),
  date_synced DATETIME,
  date_processed DATETIME
);

CREATE TABLE all_accounts (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  account VARCHAR(50),
  currency VARCHAR(10),
  style VARCHAR(50),
  type VARCHAR(50),
  description VARCHAR(255)
);

CREATE TABLE audit_log (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  username VARCHAR(100),
  host VARCHAR(100),
  date_and_time DATETIME,
  action TEXT,
  event_id VARCHAR(64)
);

-- Users of the HTTP API; password holds the SHA-256 hex digest of the password.
CREATE TABLE apiUsers (
  id INT AUTO_INCREMENT PRIMARY KEY,
  username VARCHAR(100) NOT NULL UNIQUE,
  password VARCHAR(64) NOT NULL,
  active INT NOT NULL DEFAULT 1
);

DELIMITER //
-- Subscribes an account with the default settings, or updates the phone of its subscription.
CREATE PROCEDURE AccountAutoSub(IN p_account VARCHAR(50), IN p_name VARCHAR(255), IN p_alias VARCHAR(100), IN p_phone VARCHAR(50))
BEGIN
  INSERT INTO subscriptions (account, name, alias, phone1, phone2, email1, email2, nextRepaymentDate, finalRepaymentDate)
  VALUES (p_account, p_name, p_alias, p_phone, '', '', '', CURDATE(), CURDATE())
  ON DUPLICATE KEY UPDATE phone1 = p_phone;
END //
-- Adds one charge point to an account, for the charge services to push to the core system.
CREATE PROCEDURE addAccountCharge(IN p_account VARCHAR(50))
BEGIN
  INSERT INTO equinoxChargeUpdate (account, chargePoints) VALUES (p_account, 1)
  ON DUPLICATE KEY UPDATE chargePoints = chargePoints + 1;
END //
DELIMITER ;

-- Sample data: settings, one language and an expired licence under the sample MC.conf's EncKey.
INSERT INTO systemSettings (sendsms, sendemail, smsRetries, queueLimit, systemEmail, systemSenderName, bankName,
  emailTemplate, emailSubjectTemplate, quotaUsedupSmsTemplate, priorLoanSmsTemplate, todayLoanSmsTemplate, arrearsLoanSmsTemplate)
VALUES (1, 1, 3, 1000, 'alerts@bank.example', 'Bank Alerts', 'Example Bank',
  'Dear {ALIAS}, {LONGTRANSACTIONTYPE} transaction of {TRANSACTIONAMOUNT} on your account {ACCOUNTNUMBER} at {TRANSACTIONTIME}. {NARRATION}',
  '{LONGTRANSACTIONTYPE} Transaction against your account',
  'Dear {ALIAS}, you have used up all your {MONTHLYSMSQUOTA} SMS alerts for this month.',
  'Dear {ALIAS}, your loan repayment of {TRANSACTIONAMOUNT} is due on {NEXTREPAYMENTDATE}.',
  'Dear {ALIAS}, your loan repayment of {TRANSACTIONAMOUNT} is due today.',
  'Dear {ALIAS}, your loan repayment of {TRANSACTIONAMOUNT} due on {NEXTREPAYMENTDATE} is in arrears.');
INSERT INTO lang (id, name, smsTemplate) VALUES (1, 'English',
  'Dear {ALIAS}, {SHORTTRANSACTIONTYPE} transaction of {TRANSACTIONAMOUNT} on A/C {ACCOUNTNUMBER} at {TRANSACTIONTIME}. Bal {BALANCEAFTER}. {BANKNAME}');
INSERT INTO countInfo VALUES ('COUNT', DES_ENCRYPT('0', 'sample-installation-key'));
INSERT INTO controlInfo VALUES ('CONTROL', DES_ENCRYPT('0', 'sample-installation-key'),
  DES_ENCRYPT('2020-01-01', 'sample-installation-key'), DES_ENCRYPT('2020-01-01', 'sample-installation-key'));
