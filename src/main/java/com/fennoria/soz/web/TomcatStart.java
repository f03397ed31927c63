package com.fennoria.soz.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Development and test start: does the host's part for the web application in embedded Tomcat 9.
 * Reads the database settings (db.host, db.port, db.name, db.user, db.password) from
 * src/conf/sopka/soz_settings.properties (a system property of the same name wins), creates the
 * database and loads sql/schema.sql, sql/seed.sql and sql/seed-*.sql from the class path when the schema is not
 * there yet, then deploys src/main/webapp with JNDI naming on, under the context path given by the
 * system property context.path (default "", the root: the workstation is http://localhost:8080/go).
 * META-INF/context.xml of the web application declares the realm and the DataSources; it reads
 * the connection from the system properties db.url, db.user and db.password set here.
 * Classes come from the class path of this JVM, so there is one copy of each class.
 * The project root is the working directory, or the system property project.dir.
 */
public class TomcatStart {

    private static Tomcat tomcat;
    private static String baseUrl;

    /**
     * Starts on the port given by the system property http.port (default 8080) and waits until
     * the JVM is stopped.
     */
    public static void main(String[] args) throws Exception {
        System.out.println("Started: " + start(Integer.getInteger("http.port", 8080)));
        tomcat.getServer().await();
    }

    /**
     * Starts the application once per JVM; port 0 takes a free port.
     *
     * @return the base URL with the context path, e.g. "http://localhost:8080"
     */
    public static synchronized String start(int port) throws Exception {
        if (tomcat != null) {
            return baseUrl;
        }
        File root = new File(System.getProperty("project.dir", System.getProperty("user.dir"))).getCanonicalFile();
        File docBase = new File(root, "src/main/webapp");

        Properties settings = new Properties();
        try (Reader reader = new InputStreamReader(
                new FileInputStream(new File(root, "src/conf/sopka/soz_settings.properties")), StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        // the host's zone is that of the dates shown and entered (soz_settings.timeZoneShift hours ahead of GMT): the code
        // parses a date in that zone and takes its day's bounds in the JVM's own zone
        if (settings.getProperty("soz_settings.timeZoneShift") != null) {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + settings.getProperty("soz_settings.timeZoneShift").trim()));
        }
        String dbServer = "jdbc:postgresql://" + setting(settings, "db.host", "localhost") + ":" + setting(settings, "db.port", "5432") + "/";
        String dbName = setting(settings, "db.name", "security");
        String dbUser = setting(settings, "db.user", "postgres");
        String dbPassword = setting(settings, "db.password", "");
        System.setProperty("db.url", dbServer + dbName);
        System.setProperty("db.user", dbUser);
        System.setProperty("db.password", dbPassword);
        // the code reads its logs from app.path + "../../logs", as in a Tomcat whose webapps/ holds the application
        if (System.getProperty("log.dir") == null) {
            System.setProperty("log.dir", new File(docBase, "../../logs").getCanonicalPath());
        }

        prepareDatabase(dbServer, dbName, dbUser, dbPassword);
        prepareDictionary(new File(root, "src/conf/sopka/fias.sql"), new File(root, setting(settings, "application_settings.fias", "src/conf/sopka/fias.db")));

        Tomcat server = new Tomcat();
        server.setBaseDir(java.nio.file.Files.createTempDirectory("tomcat").toString());
        server.setPort(port);
        server.getConnector();
        server.enableNaming();
        // the web application's class loader delegates to the one that holds the classes
        server.getServer().setParentClassLoader(TomcatStart.class.getClassLoader());
        // addWebapp also applies META-INF/context.xml of the docBase
        Context context = server.addWebapp(System.getProperty("context.path", ""), docBase.getPath());
        server.start();
        if (!context.getState().isAvailable()) {
            server.stop();
            server.destroy();
            throw new IllegalStateException("The web application did not start, see the log");
        }
        tomcat = server;
        baseUrl = "http://localhost:" + server.getConnector().getLocalPort() + context.getPath();
        return baseUrl;
    }

    public static synchronized void stop() throws Exception {
        if (tomcat != null) {
            tomcat.stop();
            tomcat.destroy();
            tomcat = null;
            baseUrl = null;
        }
    }

    private static String setting(Properties settings, String key, String defaultValue) {
        return System.getProperty(key, settings.getProperty(key, defaultValue)).trim();
    }

    /**
     * Creates the database if it is missing and loads the schema and seed data into it when its
     * table "object" is missing, in one transaction.
     */
    static void prepareDatabase(String dbServer, String dbName, String user, String password) throws Exception {
        Class.forName("org.postgresql.Driver");
        try (Connection connection = DriverManager.getConnection(dbServer + "postgres", user, password);
                PreparedStatement exists = connection.prepareStatement("select 1 from pg_database where datname = ?")) {
            exists.setString(1, dbName);
            try (ResultSet resultSet = exists.executeQuery()) {
                if (!resultSet.next()) {
                    try (Statement statement = connection.createStatement()) {
                        statement.execute("create database \"" + dbName.replace("\"", "\"\"") + "\"");
                    }
                }
            }
        }
        try (Connection connection = DriverManager.getConnection(dbServer + dbName, user, password)) {
            try (ResultSet tables = connection.getMetaData().getTables(null, null, "object", new String[] {"TABLE"})) {
                if (tables.next()) {
                    return;
                }
            }
            connection.setAutoCommit(false);
            try (Statement statement = connection.createStatement()) {
                statement.execute(readResource("sql/schema.sql"));
                statement.execute(readResource("sql/seed.sql"));
                // the seed data of each part: sql/seed-*.sql, in name order
                String[] parts = new File(TomcatStart.class.getClassLoader().getResource("sql").toURI()).list();
                java.util.Arrays.sort(parts);
                for (String part : parts) {
                    if (part.startsWith("seed-") && part.endsWith(".sql")) {
                        statement.execute(readResource("sql/" + part));
                    }
                }
            }
            connection.commit();
        }
    }

    /**
     * Makes the SQLite dictionary file (application_settings.fias) anew from its script.
     */
    static void prepareDictionary(File script, File dictionary) throws Exception {
        if (!script.exists()) {
            return;
        }
        // made beside it and moved in place, so that starts running side by side don't meet
        File made = File.createTempFile("fias", ".db", dictionary.getAbsoluteFile().getParentFile());
        made.delete();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + made.getPath());
                Statement statement = connection.createStatement()) {
            for (String sql : new String(java.nio.file.Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8).split(";\\s*\\n")) {
                if (!sql.trim().isEmpty()) {
                    statement.execute(sql);
                }
            }
        }
        java.nio.file.Files.move(made.toPath(), dictionary.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    private static String readResource(String name) throws IOException {
        try (InputStream in = TomcatStart.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("Class path resource " + name + " not found");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
