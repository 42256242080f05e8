package kd.fi.cal.common.helper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Hands out ids for new rows of one cal table: each call gives a long id above every fid the
 * table held when the first id was asked for, and above every id given before.
 */
public class IDGenerator {

    private final String tableName;
    private Long lastId;

    public IDGenerator(String tableName) {
        this.tableName = tableName;
    }

    public long getId() {
        if (lastId == null) {
            lastId = 0L;
            try (DataSet dataSet = DB.queryDataSet(IDGenerator.class.getName(), new DBRoute("cal"),
                    "select max(fid) as fid from " + tableName)) {
                for (Row row : dataSet) {
                    Long maxId = row.getLong("fid");
                    lastId = maxId == null ? 0L : maxId;
                }
            }
        }
        return ++lastId;
    }
}
