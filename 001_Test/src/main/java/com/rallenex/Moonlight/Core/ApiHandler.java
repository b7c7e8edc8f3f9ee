package com.rallenex.Moonlight.Core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Checks the callers of the HTTP API against the apiUsers table of the main database, where each
 * active user's password is kept as its SHA-256 hex digest.
 */
public class ApiHandler extends CoreObject {

    public ApiHandler(MoonlightContext context) {
        super(context);
    }

    /**
     * @return code 0 for a known active user with that password; 10 for missing or wrong
     * credentials; 5 when the check itself failed
     */
    public OperationReturn authenticateApiUser(String username, String password) {
        OperationReturn r = new OperationReturn();
        if (username == null || password == null) {
            r.setCodeAndMessage(10, "Username and password are required");
            return r;
        }
        try (Connection c = getContext().getPoolManager().getConnection();
             PreparedStatement s = c.prepareStatement("SELECT id FROM apiUsers WHERE username=? AND password=? AND active=1")) {
            s.setString(1, username);
            s.setString(2, Utils.sha256(password));
            try (ResultSet res = s.executeQuery()) {
                if (res.next()) {
                    r.setCodeAndMessage(0, "Authenticated");
                } else {
                    r.setCodeAndMessage(10, "Invalid username or password");
                }
            }
        } catch (Exception e) {
            e.printStackTrace(getContext().getErrorStream());
            r.setCodeAndMessage(5, "Authentication failed");
        }
        return r;
    }
}
