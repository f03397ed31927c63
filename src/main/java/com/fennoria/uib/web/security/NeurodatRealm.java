/*
 * Authenticates Tomcat logins against a USERS table reached through a JNDI DataSource.
 * authenticate finds the user row by login, checks the submitted password with
 * CryptoModule.matchesSHA256, and on a match returns a NeurodatPrincipal with the role NEURODAT;
 * every attempt ends in one audit line.
 */
package com.fennoria.uib.web.security;

import com.fennoria.lib.ucatalog.common.utils.crypto.CryptoModule;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUser;
import com.fennoria.soz.common.constants.Constants;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.catalina.realm.RealmBase;
import org.apache.log4j.Logger;

public class NeurodatRealm extends RealmBase {

    private static Logger logger = Logger.getLogger(NeurodatRealm.class);
    private static Logger userOperationsLogger = Logger.getLogger("useroperations");

    @Override
    public Principal authenticate(String username, String credentials) {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        boolean success = false;
        Principal result = null;
        try {
            Context ctx = new InitialContext();
            // DataSource and connection are obtained afresh on each call; nothing is cached
            // between logins.
            DataSource dataSource = (DataSource) ctx.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
            connection = dataSource.getConnection();
            // Login matches case-insensitively; deleted objects, rows without the UIBUSER flag and
            // the row with ID -1 are excluded.
            preparedStatement = connection
                    .prepareStatement(
                            "select usr.ID, usr.LOGIN, usr.PASSWORD from USERS usr "
                                    + "join OBJECT usrobj on usr.ID = usrobj.ID "
                                    + "where lower(usr.LOGIN) = ? and not usrobj.STATETYPEID = ? "
                                    + "and usr.UIBUSER = ? and usr.ID <> -1");
            // Pairs with lower(usr.LOGIN), so login Admin finds a row stored as ADMIN.
            preparedStatement.setString(1, username.toLowerCase());
            // state type of logically deleted objects
            preparedStatement.setInt(2, SozUser.ISKUSER_STATETYPE_DELETED);
            preparedStatement.setBoolean(3, true);
            resultSet = preparedStatement.executeQuery();
            // Only the first matching row is used; an unknown user returns null just like a wrong
            // password.
            if (resultSet.next()) {
                String dbPassword = resultSet.getString("PASSWORD");

                if (CryptoModule.getInstance().matchesSHA256(credentials, dbPassword)) {
                    List<String> roles = new ArrayList<String>();
                    roles.add("NEURODAT");
                    // NEURODAT is the only role any authenticated user receives.
                    result = new NeurodatPrincipal(username, credentials, roles);
                    success = true;
                } else {
                    return null;
                }
            } else {
                return null;
            }

            return result;
        } catch (Exception e) {
            // Lookup or SQL failures are thrown rather than returned as null, so a database fault
            // is not reported as a bad password.
            throw new RuntimeException("Error while authorization", e);
        } finally {
            // A failed close is only logged, so the later closes and the audit line still run.
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                    logger.error("authenticate error", e);
                }
            }
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (SQLException e) {
                    logger.error("authenticate error", e);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    logger.error("authenticate error", e);
                }
            }

            // Runs on every path, including null returns and thrown exceptions; success decides OK
            // versus NOK.
            userOperationsLogger.info("30;Class_RzdIskUser;0;" + (success ? Constants.OPERATION_STATE_OK : Constants.OPERATION_STATE_NOK) + ";" + username + ";;");
        }
    }

    protected String getName() {
        return null;
    }

    /**
     * These lookups return null; authenticate above runs its own query and never calls them.
     */
    @Override
    protected String getPassword(String username) {
        return null;
    }

    @Override
    protected Principal getPrincipal(String username) {
        return null;
    }

}
