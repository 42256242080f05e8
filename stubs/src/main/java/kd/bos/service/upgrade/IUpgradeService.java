/*
 * Stand-in for the platform's upgrade-service interface (host code, not this project's): the
 * platform calls it before it runs an upgrade SQL file.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
