/*
 * Builds SQL filter clauses from stored user filters and finds each user's filter directory.
 * createFilterClause turns a map of column ID to selection into joined AND clauses, using the
 * database names and type codes of each column from Dcfields. getFilterClause falls back to it
 * when a filter file cannot be read as a user list. getFilterDirectoryName creates the user folder
 * on demand and moves an older filter directory into it.
 */
package mellevex.jsputil;

import mellevex.actions.UserList;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Static utility to deal with the filters.
 */
public class FilterClauseToolbox {

    /**
     * Create filter clause from properties.
     */
    public static String createFilterClause(Properties filters)
    {
        // Each column adds the clause from its type's filterSQLClauseAND, in enumeration order, so
        // an empty Properties gives the empty string.
        String res = "";
        try {
            Enumeration enum1 = filters.propertyNames();
            while(enum1.hasMoreElements()) {
                String colID = (String)enum1.nextElement();
                String sel = filters.getProperty(colID);
                String lst = "select DBNAME,VR from Dcfields WHERE COLID=? ORDER BY ID";
                String names = "";
                String vrs = "";
                try (PreparedStatement prepQ = IMEnv.getDB().prepareStatement(lst)) {
                    prepQ.setString(1, colID);
                    ResultSet rs = prepQ.executeQuery();
                    while(rs.next()) {
                        // Rows in ID order build a comma list of DBNAME and an underscore list of
                        // VR, each with a leading separator. For example, rows (A,X),(B,Y) give
                        // ",A,B" and "_X_Y".
                        names += "," + rs.getString("DBNAME");
                        vrs += "_" + rs.getString("VR");
                    }
                    rs.close();
                }
                // Dropping the leading separator gives "A,B" and "X_Y". Each column ID needs at
                // least one Dcfields row, because with none substring(1) throws
                // StringIndexOutOfBoundsException.
                names = names.substring(1);
                vrs = vrs.substring(1);
                IMType vr = IMType.getTypeFor(colID, vrs);
                res += vr.filterSQLClauseAND(names, sel);
            }
        } catch(SQLException e) {
            throw new RuntimeException(Helper.throwable2String(e));
        }
        return res;
    }

    public static String getFilterClause(String filterName)
    {
        UserList fl = new UserList();
        try {

            fl.setListFileName(filterName);
            return fl.getFilterClause();
        }
        catch(IMException e1) {
            String imFilter = "";
            IMProperties iprops = new IMProperties();
            iprops.recRead(filterName);
            Properties props = new Properties();
            Enumeration enum1 = iprops.propertyNames();
            while(enum1.hasMoreElements()) {
                String key = (String)enum1.nextElement();
                // Only qf_ keys are filter entries, and the prefix is stripped, so qf_MODY=CT
                // becomes column MODY with selection CT.
                if(key.startsWith("qf_")) {
                    String val = iprops.getProperty(key);
                    props.setProperty(key.substring(3), val);
                }
            }
            return createFilterClause(props);
        }
    }

    public static String getFilterDirectoryName(String userId)
    {
        String ret = null;
        try {
            File oldFilterDir = new File(IMEnvBase.getEnv("FILTER_DATA")+"/"+userId);
            File newFilterDir = new File(IMEnvBase.getEnv("USERS_DATA")+"/"+userId+"/filters");
            // A missing user folder is created by the tools script. A non-zero exit becomes an
            // IOException, which is rethrown below as a RuntimeException.
            if(!(new File(IMEnvBase.getEnv("USERS_DATA") + "/" + userId)).exists()) {
                String params[] = { IMEnvBase.getEnv("TOOLS_HOME")+"/32kusers.sh", "create", "-u", userId };
                if (Helper.runCommand(params, null) != 0)
                    throw new IOException("cannot create the folder of user " + userId);
            }
            if(!newFilterDir.exists()) {
                // The FILTER_DATA directory is moved in only while the new location is absent, so
                // an existing filters folder is kept.
                if(oldFilterDir.exists())
                    oldFilterDir.renameTo(newFilterDir);
                else
                    newFilterDir.mkdir();
            }
            ret = IMEnvBase.getEnv("USERS_DATA")+"/"+userId+"/filters";
        }
        catch (Throwable e) {
            throw new RuntimeException(Helper.throwable2String(e));
        }
        return ret;
    }
}
