/*
 * Maps Java field types to SQLite column types and orders schema migration methods by version.
 * getColumnType picks the storage class for a field type. checkVersion decides whether a Version
 * annotation applies to an upgrade or a downgrade between two versions. checkMethod requires a
 * migration method to take no parameters and return String. SortMethod pairs such a method with
 * its version, so a list can be sorted ascending or descending and each method invoked to fetch
 * its SQL command.
 */
package com.jb.smartkit.smartdatabase.utils;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Version;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Date;

public class SmartUtils {

    /**
     * Format template whose three placeholders are the table name, the column list and the value
     * list.
     */
    private static final String INSERT_QUERY = "INSERT OR REPLACE INTO %s (%s) values (%s);";
    private static final String DELETE_QUERY = "DELETE FROM %s WHERE ?;";

    /**
     * Integer-like types map to INTEGER, float and double to REAL, String to TEXT and byte arrays
     * to BLOB; any other type, such as char or a List, throws.
     */
    public static String getColumnType(Class<?> field) {
        if (field == int.class || field == Integer.class) {
            return DataType.INTEGER.name();
        } else if (field == short.class || field == Short.class) {
            return DataType.INTEGER.name();
        } else if (field == long.class || field == Long.class) {
            return DataType.INTEGER.name();
        } else if (field == float.class || field == Float.class) {
            return DataType.REAL.name();
        } else if (field == double.class || field == Double.class) {
            return DataType.REAL.name();
        } else if (field == String.class) {
            return DataType.TEXT.name();
        } else if (field == Byte[].class || field == byte[].class) {
            return DataType.BLOB.name();
        } else if (field == boolean.class || field == Boolean.class || field == Date.class) {
            // stored as 1/0 and as epoch milliseconds, the forms SmartCursor reads back
            return DataType.INTEGER.name();
        } else throw new RuntimeException("Not supported column type");
    }

    /**
     * e.g. an upgrade from 2 to 4 accepts upgrade annotations with value 3 or 4 but not 2; a
     * downgrade from 4 to 2 accepts downgrade annotations with value 2 or 3 but not 4.
     */
    public static boolean checkVersion(Version version, boolean onUpgrade, int fromVersion, int toVersion) {
        // The annotation's direction must match onUpgrade, so upgrade annotations never run on a
        // downgrade and downgrade annotations never run on an upgrade.
        if (version == null || version.upgrade() != onUpgrade) {
            return false;
        }
        if (version.upgrade()) {
            if (version.value() > fromVersion && version.value() <= toVersion) {
                return true;
            }
        } else {
            if (version.value() >= toVersion && version.value() < fromVersion) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws instead of returning a result, so invoking the method later with no arguments and
     * casting its result to String matches its signature.
     */
    public static void checkMethod(Method method) {
        if (method.getReturnType() != String.class) {
            throw new RuntimeException(method.getName() + " SQL database version control method should return String type and should it be SQL command");
        }
        if (method.getParameterTypes().length != 0) {
            throw new RuntimeException(method.getName() + " SQL database version control method should have no parameters");
        }
    }

    public static class SortMethod {

        private int version;
        private Method method;

        public SortMethod(int version, Method method) {
            this.version = version;
            this.method = method;
        }

        /**
         * Invokes the method with no arguments on self and wraps reflection failures in
         * RuntimeException.
         */
        public String fetchSQLCommand(Object self) {
            try {
                return (String) method.invoke(self);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Illegal access exception on " + method.getName() + " method");
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Invocation target exception on " + method.getName() + " method");
            }
        }

        /**
         * Orders by ascending version; comparatorReverse below gives descending order.
         */
        public static Comparator<SortMethod> comparator = new Comparator<SortMethod>() {
            @Override
            public int compare(SortMethod sortMethod, SortMethod sortMethod2) {
                return sortMethod.version < sortMethod2.version ? -1 : 1;
            }
        };

        public static Comparator<SortMethod> comparatorReverse = new Comparator<SortMethod>() {
            @Override
            public int compare(SortMethod sortMethod, SortMethod sortMethod2) {
                return sortMethod.version < sortMethod2.version ? 1 : -1;
            }
        };

    }

    /**
     * The constant names are returned as the SQL column type text.
     */
    private enum DataType {
        INTEGER, TEXT, BLOB, REAL
    }

}
