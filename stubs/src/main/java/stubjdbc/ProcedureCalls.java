/*
 * Stand-in (stubs/): shared by the stand-in JDBC drivers. It wraps a connection so that a
 * statement "EXEC name(args)" or "EXEC name args", as Sybase and SQL Server take it, is sent to the
 * local database as "CALL name(args)".
 */
package stubjdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;

public class ProcedureCalls {

    public static String toCall(String sql) {
        String s = sql.trim();
        // Only the keyword EXEC followed by a space is rewritten, so EXECUTE, which SQL Server and
        // Sybase also accept, or EXEC followed by a tab or line break, goes to the local database
        // unchanged.
        if (!s.regionMatches(true, 0, "EXEC ", 0, 5)) {
            return sql;
        }
        s = s.substring(5).trim();
        int end = 0;
        while (end < s.length() && !Character.isWhitespace(s.charAt(end)) && s.charAt(end) != '(') {
            end++;
        }
        String args = s.substring(end).trim();
        return "CALL " + s.substring(0, end) + (args.startsWith("(") ? args : "(" + args + ")");
    }

    public static Connection wrap(Connection connection) {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[]{Connection.class},
                (proxy, method, args) -> {
                    if (method.getName().startsWith("prepare") && args != null && args[0] instanceof String) {
                        args[0] = toCall((String) args[0]);
                    }
                    Object result = invoke(connection, method, args);
                    return method.getReturnType() == Statement.class ? wrap((Statement) result) : result;
                });
    }

    private static Statement wrap(Statement statement) {
        return (Statement) Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class[]{Statement.class},
                (proxy, method, args) -> {
                    if (args != null && args.length > 0 && args[0] instanceof String) {
                        args[0] = toCall((String) args[0]);
                    }
                    return invoke(statement, method, args);
                });
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
