/*
 * Stand-in for the platform's query filter (host code, not this project's): conditions on entity
 * properties, joined by and.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        and(property, compare, value);
    }

    public QFilter and(String property, String compare, Object value) {
        conditions.add(new Object[]{property, compare, value});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Each condition as {property, compare, value}. */
    public List<Object[]> getConditions() {
        return conditions;
    }
}
