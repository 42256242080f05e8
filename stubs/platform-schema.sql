-- Stand-in for the platform's own tables (host data, not this project's), with the columns that the
-- stand-ins and the services read. Loads on MariaDB and PostgreSQL.
DROP TABLE IF EXISTS t_bd_invtype;
CREATE TABLE t_bd_invtype (fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255),
  fenable CHAR(1) DEFAULT '1', fstatus CHAR(1) DEFAULT 'C');
DROP TABLE IF EXISTS t_bd_biztype;
CREATE TABLE t_bd_biztype (fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255));
DROP TABLE IF EXISTS t_bos_entityobject;
CREATE TABLE t_bos_entityobject (fnumber VARCHAR(100) NOT NULL PRIMARY KEY, fname VARCHAR(255), fmodeltype VARCHAR(100));
DROP TABLE IF EXISTS t_bd_period;
CREATE TABLE t_bd_period (fid BIGINT NOT NULL PRIMARY KEY, fbegindate DATE);
