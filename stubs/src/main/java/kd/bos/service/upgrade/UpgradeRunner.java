/*
 * Stand-in for the platform's upgrade host (host code, not this project's): calls the named
 * upgrade services, a simple name meaning a class of kd.fi.cal.upgradeservice, prints each
 * name with its result's success and exits non-zero when one throws or fails.
 */
package kd.bos.service.upgrade;

public class UpgradeRunner {

    public static void main(String[] args) {
        boolean allSucceeded = true;
        for (String name : args) {
            String className = name.contains(".") ? name : "kd.fi.cal.upgradeservice." + name;
            try {
                IUpgradeService service = (IUpgradeService) Class.forName(className).getDeclaredConstructor().newInstance();
                boolean success = service.beforeExecuteSqlWithResult(null, null, "cal", null).isSuccess();
                System.out.println(name + ": success=" + success);
                allSucceeded &= success;
            } catch (Exception e) {
                System.out.println(name + ": failed: " + e);
                e.printStackTrace();
                allSucceeded = false;
            }
        }
        if (!allSucceeded) {
            System.exit(1);
        }
    }
}
