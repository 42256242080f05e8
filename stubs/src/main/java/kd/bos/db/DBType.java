/*
 * Stand-in for the platform's database types (host code, not this project's). MariaDB reports as
 * MySQL.
 */
package kd.bos.db;

public enum DBType {
    MySQL, PostgreSQL, Oracle
}
