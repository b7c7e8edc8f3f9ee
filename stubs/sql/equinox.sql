-- Stand-in (stubs/) for the Equinox core system's Sybase database, on MariaDB: the view the
-- importer polls, the read-only flag and the charge procedure, which records each call.
DROP DATABASE IF EXISTS equinox;
CREATE DATABASE equinox;
USE equinox;

CREATE TABLE sms_notification_sc (
  ptid BIGINT AUTO_INCREMENT PRIMARY KEY,
  account VARCHAR(50),
  txamount VARCHAR(30),
  balance VARCHAR(30),
  reference VARCHAR(100),
  instruction VARCHAR(255),
  atm VARCHAR(100),
  branch VARCHAR(100),
  transactionType VARCHAR(50),
  txtime DATETIME,
  CouponNo INT,
  numberofcoupons INT,
  PhoneNo VARCHAR(50),
  CustomerName VARCHAR(255)
);

CREATE TABLE ov_control (read_only CHAR(1) NOT NULL DEFAULT 'N');
INSERT INTO ov_control VALUES ('N');

CREATE TABLE sms_charge_updates (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  account VARCHAR(50),
  account_type VARCHAR(2),
  charge_points INT,
  received DATETIME
);

DELIMITER //
CREATE PROCEDURE sms_updatetran_cc(IN p_account VARCHAR(50), IN p_type VARCHAR(2), IN p_points INT)
BEGIN
  INSERT INTO sms_charge_updates (account, account_type, charge_points, received) VALUES (p_account, p_type, p_points, now());
END //
DELIMITER ;

CREATE USER IF NOT EXISTS 'equinox'@'localhost' IDENTIFIED BY 'equinox';
GRANT ALL ON equinox.* TO 'equinox'@'localhost';
