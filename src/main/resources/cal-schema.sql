-- The cal tables that the upgrade services read and write, with the columns they use.
-- Loads on MariaDB and PostgreSQL; loading it again drops and recreates every table, and drops the
-- backups that CalCostAdjustBillBackupService creates.
DROP TABLE IF EXISTS t_cal_calbillrule;
CREATE TABLE t_cal_calbillrule (fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR(100), fenable CHAR(1) DEFAULT '1',
  fispreset CHAR(1) DEFAULT '0', fsourcebillid VARCHAR(100), fcalbillid VARCHAR(100), ffilter_tag TEXT);
DROP TABLE IF EXISTS t_cal_calfieldmap;
CREATE TABLE t_cal_calfieldmap (fid BIGINT NOT NULL, fcalfield VARCHAR(100), fsourcefield VARCHAR(100));
DROP TABLE IF EXISTS t_cal_billgroupsetting;
CREATE TABLE t_cal_billgroupsetting (fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR(100), fenable CHAR(1) DEFAULT '1',
  fbillfilterstr_tag TEXT, frbillfilterstr_tag TEXT);
DROP TABLE IF EXISTS t_cal_query_scheme;
CREATE TABLE t_cal_query_scheme (fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255));
DROP TABLE IF EXISTS t_cal_query_scheme_autoop;
CREATE TABLE t_cal_query_scheme_autoop (fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255),
  fqueryschemeid BIGINT NOT NULL);
DROP TABLE IF EXISTS T_CAL_COSTADJUSTBILL_back;
DROP TABLE IF EXISTS T_CAL_COSTADJUSTBILLENTRY_back;
DROP TABLE IF EXISTS T_CAL_COSTADJUST_DETAIL_back;
DROP TABLE IF EXISTS T_CAL_COSTADJUSTBILL;
CREATE TABLE T_CAL_COSTADJUSTBILL (fid BIGINT NOT NULL PRIMARY KEY, fbillsrctype VARCHAR(5) DEFAULT ' ',
  fcreatetype VARCHAR(5) DEFAULT ' ' NOT NULL, fdifftype CHAR(1) DEFAULT 'B' NOT NULL);
DROP TABLE IF EXISTS T_CAL_COSTADJUSTBILLENTRY;
CREATE TABLE T_CAL_COSTADJUSTBILLENTRY (fentryid BIGINT NOT NULL PRIMARY KEY, fid BIGINT NOT NULL,
  fadjustamt DECIMAL(23,10) DEFAULT 0 NOT NULL);
DROP TABLE IF EXISTS T_CAL_COSTADJUST_DETAIL;
CREATE TABLE T_CAL_COSTADJUST_DETAIL (fdetailid BIGINT NOT NULL PRIMARY KEY, fentryid BIGINT NOT NULL,
  fadjustamt DECIMAL(23,10) DEFAULT 0 NOT NULL);
DROP TABLE IF EXISTS t_cal_calcostrecord;
CREATE TABLE t_cal_calcostrecord (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR(100), fcostaccountid BIGINT,
  fbizbillid BIGINT, fbizentityobjectid VARCHAR(100), fissplitcreate CHAR(1) DEFAULT '0', fperiodid BIGINT,
  fwriteoffperiodid BIGINT, fwriteoffendperiodid BIGINT, fbizdate DATE, fwriteoffdate DATE, fwriteoffstatus CHAR(1) DEFAULT ' ');
DROP TABLE IF EXISTS t_cal_calcostrecord_a;
CREATE TABLE t_cal_calcostrecord_a (fid BIGINT NOT NULL PRIMARY KEY, fisinitbill CHAR(1) DEFAULT '0');
DROP TABLE IF EXISTS t_cal_calcostrecordentry_a;
CREATE TABLE t_cal_calcostrecordentry_a (fid BIGINT NOT NULL, fancestorid BIGINT);
