/*
 * Stand-in for the platform's collection of dynamic data objects (host code, not this project's).
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
