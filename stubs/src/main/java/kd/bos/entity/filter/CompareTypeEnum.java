/*
 * Stand-in for the platform's compare types (host code, not this project's). The ids of IN and
 * CHECKBOXEQUAL are the compare types "17" and "105" that the services' comments name.
 */
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    IN("17"), NOTIN("18"), CHECKBOXEQUAL("105"), CHECKBOXNOTEQUAL("106");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
