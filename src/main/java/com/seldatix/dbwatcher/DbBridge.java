/*
 * Runs one collection pass from a JDBC source to an index listener over the network, or to files.
 * The owner calls open to connect and record driver details, then sendDocs. For an incremental
 * run, sendDocs fills an update table and reads the changed IDs. It then streams each accepted row
 * of the main query as a mapped document, sends leftover changed IDs as deletions and runs the
 * clean queries. close releases the connection. All phases share the connection, the properties
 * and one DbBridgeResult collecting timings, counts and any failure, and the interrupt flag is
 * checked between phases.
 */
package com.seldatix.dbwatcher;

import com.seldatix.dbwatcher.db.ColumnType;
import com.seldatix.dbwatcher.db.ColumnValue;
import com.seldatix.dbwatcher.db.ColumnValueUtil;
import com.seldatix.dbwatcher.db.DbType;
import com.seldatix.dbwatcher.db.JdbcManager;
import com.seldatix.dbwatcher.ext.DbExtension;
import com.seldatix.dbwatcher.ext.DbExtensionUtil;
import com.seldatix.dbwatcher.tool.AppendList;
import com.seldatix.dbwatcher.tool.DqDocWriter;
import com.seldatix.dbwatcher.tool.DqIndexStatus;
import com.seldatix.dbwatcher.tool.DqNetwork;
import com.seldatix.dbwatcher.tool.DwException;
import com.seldatix.dbwatcher.tool.DwLogger;
import com.seldatix.dbwatcher.tool.DwProp;
import com.seldatix.dbwatcher.tool.IdGenerator;
import com.seldatix.dbwatcher.tool.Mapper;
import com.seldatix.dbwatcher.util.CharArrayBuffer;
import com.seldatix.dbwatcher.util.DwPrintStream;
import com.seldatix.dbwatcher.util.ErrorHandler;
import com.seldatix.dbwatcher.util.Logger;
import com.seldatix.dbwatcher.util.ReflectionUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * DbWatcher behaviors.
 */
public final class DbBridge {
    
    /**
     * Initial capacity of the working text buffer that holds one formatted document in file mode.
     */
    private static final int _64K_ = 0x10000; // 64KB
    /**
     * Initial capacity of the buffer handed to DqDocWriter for edited field values.
     */
    private static final int _512_ = 0x200; // 512 bytes
    
    /**
     * Multiplier that turns a megabyte setting into a byte limit for output files. As a long it
     * keeps products such as 2048 MB, which is 2^31 bytes, from overflowing int.
     */
    private static final long MEGA_BYTE = 1024 * 1024;

    /**
     * Owner of this bridge: it supplies the logging header and, through getDBWatcher, the index
     * status that is counted up once per sent or deleted document.
     */
    private final DbWatcherRunnable caller;
    private final DwProp prop;
    private final DwLogger logger;
    /**
     * data source access connection
     */
    private Connection conn = null;
    @SuppressWarnings("unused")
    private final int dbType = -1;
    /**
     * data source driver name
     */
    private String driver;
    
    /**
     * Parent directory for output files. It may be null, in which case relative names resolve
     * against the working directory and getPrefix reports an empty string.
     */
    private final File prefix;
    
    /**
     * Read once from USE_COLUMN_LABEL. When true, column labels rather than column names key the
     * values of both the update query and the main query.
     */
    private final boolean useLabel;
    /**
     * Taken from FETCH_SIZE or the default, and applied to each query statement by setFetchSize.
     */
    private final int fetchSize;
    /**
     * One result object per bridge. Each phase stamps its start and end times here in epoch
     * milliseconds, and failures store their exception and message before rethrowing.
     */
    private final DbBridgeResult dbBridgeResult = new DbBridgeResult();
    
    /**
     * Assigned only by open. getConnection(true) and every bulk hook in sendDocs need it set
     * first.
     */
    private JdbcManager jdbcManager;
    
    /**
     * Builds the logger and reads the column and fetch settings only; no connection exists until
     * open is called.
     */
    protected DbBridge(DbWatcherRunnable caller, DwProp prop, File prefix, Logger logger, Logger errorLogger)
            throws ClassNotFoundException, SQLException {
        this.caller = caller;
        this.prefix = prefix;
        this.prop = prop;
        this.logger = new DwLogger(this.caller.getLoggingHeader(), logger, errorLogger, this.prop);
        
        this.useLabel = this.prop.getBoolean("USE_COLUMN_LABEL");
        this.fetchSize = this.prop.getInt("FETCH_SIZE", DwProp.Value.DEFAULT_FETCHSIZE);
    }
    
    public Connection getConnection() {
        return this.conn;
    }
    
    /**
     * A forked caller receives a new connection from jdbcManager on each call, while other callers
     * share the bridge's connection. open must have run first in both cases.
     */
    public Connection getConnection(boolean isForked) throws SQLException, ClassNotFoundException {
        if (isForked) {
            return this.jdbcManager.createConnection();
        }
        return this.getConnection();
    }
    
    public DbBridgeResult getDbBridgeResult() {
        return this.dbBridgeResult;
    }
    
    public String getPrefix() {
        // Reports an empty string rather than null when no prefix directory was given.
        return this.prefix == null ? "" : this.prefix.getPath();
    }
    
    /**
     * Closes the connection if the object is collected while still open. close clears conn, so
     * after an explicit close this call does nothing further.
     */
    @Override
    protected void finalize() throws Throwable {
        this.close();
        super.finalize();
    }

    /**
     * Fills the update table for an incremental run and times the phase. With no file, the
     * INSERT_UPDATE_QUERY series runs inside the database. With a file, each line of the
     * AppendList is bound as the parameters of INSERT_FROM_FILE_QUERY and executed once. A missing
     * file is only logged, so the run continues with whatever the table already holds; SQL and I/O
     * failures abort as DwException.
     */
    private void buildUpdateTable(File file) throws DwException {

        this.dbBridgeResult.setBuildUpdateTableStart(System.currentTimeMillis());
        this.logger.slog(DwLogger.INFO, "Start > Preparing an Update Table");
        try {
            if (file == null) { // prepares from db
                this.buildUpdateTableFromDb();
            } else {
                final String dbEncoding = this.prop.getString("DB_ENCODING");
                // Re-decoding of values applies only when DB_ENCODING is set; otherwise values are
                // bound as read.
                final boolean isEncoding = !DwProp.isEmpty(dbEncoding);
                final AppendList appendList = new AppendList(file);

                try {
                    appendList.open();
                    final String insertSql = this.prop.getString("INSERT_FROM_FILE_QUERY");
                    // With no INSERT_FROM_FILE_QUERY, the file is still opened and closed but no
                    // row is inserted.
                    if (!DwProp.isEmpty(insertSql)) {
                        this.logger.slog(DwLogger.SQL_QUERY, "Execute insert update query from file:\n" + insertSql);

                        // Prepared once and reused for every line of the file, with sum adding
                        // each line's affected row count.
                        final PreparedStatement stmt = this.conn.prepareStatement(insertSql);
                        try {
                            String value;
                            int sum = 0;
                            while (appendList.nextLine() != null) {
                                // The parameter index restarts at 1 for every line, and the values
                                // fill the placeholders left to right; a line of three values
                                // binds parameters 1 to 3.
                                int i = 1; // JDBC parameter index from 1
                                while ((value = appendList.nextValue()) != null) {
                                    // With DB_ENCODING set, the value's bytes in the platform
                                    // default charset are decoded again as DB_ENCODING before
                                    // binding.
                                    stmt.setString(i++, !isEncoding ? value : new String(value.getBytes(), dbEncoding));
                                }
                                sum += stmt.executeUpdate();
                            }
                            this.logger.slog(DwLogger.SQL_QUERY, sum + " rows were inserted to the update table.");
                        } finally {
                            stmt.close();
                        }
                    }
                } catch (FileNotFoundException e) {
                    // A missing file is not treated as an error: it is logged at INFO and the
                    // update table keeps only what it already held.
                    final String message = "Opening " + file.getName() + " was failed.";
                    this.logger.flog(DwLogger.INFO, message, e);
                } catch (SQLException e) {
                    throw new DwException(DwLogger.SQL_QUERY, "An error occurred while executing insert update table.", e);
                } catch (IOException e) {
                    throw new DwException(DwLogger.SQL_QUERY, "An error occurred while executing insert update table.", e);
                } finally {
                    try {
                        // Close runs whether opening or inserting succeeded. A close failure is
                        // only logged, so it cannot replace an exception already on its way out.
                        appendList.close();
                    } catch (IOException e) {
                        this.logger.flog(DwLogger.INFO, "Failed to close " + file.getName() + ".", e);
                    }
                }
            }
        } finally {
            // The end stamp is written in finally, so a failed build still records both
            // timestamps.
            this.logger.slog(DwLogger.INFO, "End > Preparing an Update Table");
            this.dbBridgeResult.setBuildUpdateTableEnd(System.currentTimeMillis());
        }
    }

    /**
     * Runs INSERT_UPDATE_QUERY1, INSERT_UPDATE_QUERY2 and so on through JdbcManager.executeUpdate,
     * stopping at the first empty key. With keys 1, 2 and 4 set, only 1 and 2 run. Having no query
     * at all is not an error.
     */
    private void buildUpdateTableFromDb() throws DwException {
        try {
            // prepare update table
            String insertSql;
            int index = 1;
            while (true) {
                insertSql = this.prop.getString("INSERT_UPDATE_QUERY" + index);

                // The fallback applies only to the first slot: a lone INSERT_UPDATE_QUERY acts as
                // slot 1, while a set INSERT_UPDATE_QUERY1 takes precedence over it.
                if (index == 1 && DwProp.isEmpty(insertSql)) { // INSERT_UPDATE_QUERY can be used as INSERT_UPDATE_QUERY1
                    insertSql = this.prop.getString("INSERT_UPDATE_QUERY");
                }
                if (DwProp.isEmpty(insertSql)) {
                    return;
                }
                this.logger.slog(DwLogger.SQL_QUERY, "Execute insert update query [" + index + "]:\n" + insertSql);

                final int count = JdbcManager.executeUpdate(this.conn, insertSql);
                this.logger.slog(DwLogger.SQL_QUERY, count + " rows were inserted to the update table.");

                ++index;
            }
        } catch (SQLException e) {
            throw new DwException(DwLogger.SQL_QUERY, "An error occurred while execute insert update table.", e);
        }
    }

    /**
     * Runs the CLEAN_UPDATE_QUERY series in the same numbered way as the insert series and records
     * the summed affected row count. The sum is stored only when the series ends normally, so a
     * failing query leaves numCleaned at its earlier value.
     */
    private void cleanUpdateTable() throws DwException {
        this.dbBridgeResult.setCleanStart(System.currentTimeMillis());
        this.logger.slog(DwLogger.INFO, "Start > Cleaning an Update Table");

        String deleteSql;
        int index = 1;
        int sum = 0;

        int count;
        try {
            while (true) {
                deleteSql = this.prop.getString("CLEAN_UPDATE_QUERY" + index);

                if (DwProp.isEmpty(deleteSql) && index == 1) {
                    // delete update table when query is not separated
                    deleteSql = this.prop.getString("CLEAN_UPDATE_QUERY");
                }
                if (DwProp.isEmpty(deleteSql)) {
                    this.dbBridgeResult.setNumCleaned(sum);
                    return;
                }
                this.logger.slog(DwLogger.SQL_QUERY, "Execute clean update query [" + index + "]:\n" + deleteSql);

                count = JdbcManager.executeUpdate(this.conn, deleteSql);
                this.logger.slog(DwLogger.SQL_QUERY, count + " rows were affected.");
                // Example: two clean queries affecting 5 and 3 rows leave numCleaned at 8.
                sum += count;

                ++index;
            }
        } catch (SQLException e) {
            throw new DwException(DwLogger.SQL_QUERY, "An error occurred while cleaning an update table.", e);
        } finally {
            this.logger.slog(DwLogger.INFO, "End > Cleaning an Update Table");
            this.dbBridgeResult.setCleanEnd(System.currentTimeMillis());
        }
    }

    /**
     * Sends the IDs left in set as deletions and times the phase. In network mode they go to
     * TRANSMIT_HOSTNAME after a delete header, one flushed line per ID, followed by a 0 terminator
     * and a two-part reply. In file mode they are written one per line to
     * TRANSMIT_DELETE_FILENAME, or to standard output when that key is empty. An empty set returns
     * before any connection or file is opened, which is how a full import passes through this
     * step.
     */
    private void deleteDocs(boolean isTransmitFileMode, Set<String> set) throws DwException {

        this.dbBridgeResult.setDeleteStart(System.currentTimeMillis());
        try {
            if (set.isEmpty()) {
                return;
            }

            final Iterator<String> iter = set.iterator();
            // status may be null; when present it is bumped once per deleted ID in either mode.
            final DqIndexStatus status = this.caller.getDBWatcher().getIndexStatus();

            // delete
            if (!isTransmitFileMode) {
                for (int i = 0; i < 1000 * 1000; ++i) {}

                // PROTOCOL : sends ack as '0' when process was succeeded.
                try {
                    // Uses the same host, port and timeout keys as the document stream in
                    // sendDocs.
                    final String host = this.prop.getString("TRANSMIT_HOSTNAME");
                    final int port = this.prop.getInt("TRANSMIT_PORTNUM");
                    final int timeout = this.prop.getInt("TRANSMIT_TIMEOUT");
                    final DqNetwork network = new DqNetwork("MS949");
                    try {
                        network.open(host, port, timeout);
                        network.sendDeleteHeader();
                        while (iter.hasNext()) {
                            final String id = iter.next();
                            network.sendLine(id);
                            network.flush();
                            this.logger.slog(DwLogger.NETWORK, "Send: " + id);
                            if (status != null) {
                                status.add();
                            }
                            this.logger.slog(DwLogger.PROGRESS, "Deleted document ID: " + id);
                            this.logger.slog(DwLogger.DATA_PROCESS, "Deleted document ID: " + id);
                        }
                        // The terminator after the last ID tells the listener that the list is
                        // complete.
                        network.sendAndFlush(0);

                        // The reply is read as two strings. Only a first string of exactly "0"
                        // counts as success; otherwise the second string becomes the error
                        // message.
                        final String ackLength = network.receive();
                        final String ackMessage = network.receive();
                        if ( !"0".equals(ackLength) ) {
                            throw new DwException(DwLogger.NETWORK, "Transmitting deleted documents were failed with a message:\n" + ackMessage);
                        }
                    } finally {
                        // The connection is closed after success, a refused reply or an I/O
                        // failure alike.
                        network.close();
                    }
                } catch (IOException e) {
                    throw new DwException(DwLogger.NETWORK, "Transmitting deleted documents were failed.", e);
                }
            } else {
                DwPrintStream pw = null;
                String deleteFile = this.prop.getString("TRANSMIT_DELETE_FILENAME");
                final String encoding = this.prop.getString("ENCODING");
                try {
                    String name;
                    if (DwProp.isEmpty(deleteFile)) { // stdout
                        pw = DwPrintStream.create(System.out);
                        name = "stdout";
                    } else {
                        // The name resolves under prefix. With ENCODING set, the file gets the
                        // encoding as a suffix, so deletes.txt with UTF-8 becomes
                        // deletes.txt.UTF-8. The size limit passed is 1023 MB, that is
                        // 1,072,693,248 bytes.
                        final String path = new File(this.prefix, deleteFile).getAbsolutePath();
                        name = path;
                        if (DwProp.isEmpty(encoding)) {
                            pw = DwPrintStream.create(path, null, MEGA_BYTE * 1023);
                        } else {
                            name = name + "." + encoding;
                            pw = DwPrintStream.create(name, encoding, MEGA_BYTE * 1023);
                        }
                    }

                    // Read once outside the loop, since the logger's verbosity is not expected to
                    // change per ID.
                    final boolean isVerbose = this.logger.isVerbose();

                    while (iter.hasNext()) {
                        final String id = iter.next();
                        pw.write(id);
                        pw.write("\n");
                        if (status != null) {
                            status.add();
                        }
                        // The PROGRESS line is skipped only when the logger is verbose and the
                        // DATA_PROCESS line was accepted; in every other case each ID is also
                        // logged as progress.
                        final boolean isSentToErrorLogger = this.logger.slog(DwLogger.DATA_PROCESS, "Deleted document ID: " + id);
                        if ( !isVerbose || !isSentToErrorLogger ) {
                            this.logger.slog(DwLogger.PROGRESS, "Deleted document ID: " + id);
                        }
                    }
                } catch (IOException e) {
                    throw new DwException(DwLogger.DATA_PROCESS, "Recording deleted documents were failed.", e);
                } finally {
                    try {
                        // pw stays null if creating the stream failed, so only an opened stream is
                        // closed, and a close failure is logged rather than thrown.
                        if (pw != null) {
                            pw.close();
                        }
                    } catch (IOException e) {
                        this.logger.flog(DwLogger.DATA_PROCESS, "Closing a delete file was failed.", e);
                    }
                }
            }
        } finally {
            // The end stamp sits in finally, so it is also set after the early return for an empty
            // set.
            this.dbBridgeResult.setDeleteEnd(System.currentTimeMillis());
        }
    }
    
    /**
     * Returns a new Set that is always empty: additions and removals report false, contains is
     * false and its iterator has no elements. sendDocs uses it as the delete set for a full
     * import, so remove(id) never matches and every collected document counts as inserted.
     */
    private static final Set getEmptySet() {
        return new Set() {
            @Override
            public boolean add(Object o) {
                return false;
            }
            
            @Override
            public boolean addAll(Collection collection) {
                return false;
            }
            
            @Override
            public void clear() {}
            
            @Override
            public boolean contains(Object o) {
                return false;
            }
            
            @Override
            public boolean containsAll(Collection collection) {
                return false;
            }
            
            @Override
            public boolean isEmpty() {
                return true;
            }
            
            @Override
            public Iterator iterator() {
                // Iterator with no elements: hasNext is false, and next throws
                // NoSuchElementException.
                return new Iterator() {
                    
                    @Override
                    public boolean hasNext() {
                        return false;
                    }
                    
                    @Override
                    public Object next() {
                        throw new NoSuchElementException();
                    }
                    
                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
            
            @Override
            public boolean remove(Object o) {
                return false;
            }
            
            @Override
            public boolean removeAll(Collection collection) {
                return false;
            }
            
            @Override
            public boolean retainAll(Collection collection) {
                return false;
            }
            
            @Override
            public int size() {
                return 0;
            }
            
            @Override
            public Object[] toArray() {
                return new Object[0];
            }
            
            @Override
            public Object[] toArray(Object[] array) {
                return new Object[0];
            }
        };

    }

    /**
     * Runs SELECT_UPDATE_QUERY and turns each row into a document ID through IdGenerator. The IDs
     * are collected in a HashSet, so an ID repeated across rows counts once, and with no select
     * query the set is empty. Any DwException, SQLException or IOException raised here, including
     * a missing CHANGE_DOC_ID, is rewrapped under one message after the statement and result set
     * are closed.
     */
    private Set getUpdateList(DbExtension ext) throws DwException {
    	
        final HashSet set = new HashSet(256);
        Statement stmt = null;
        ResultSet rs = null;
        try {
            try {
                // define update table's column
                final String changeDocIdColumnName = this.prop.getString("CHANGE_DOC_ID");
                if (DwProp.isEmpty(changeDocIdColumnName)) {
                    throw new DwException(DwLogger.DATA_PROCESS, "CHANGE_DOC_ID is necessary variable.");
                }
                // The literal $USE_CUSTOM$ switches ID building from the positional value array to
                // a map keyed by column name.
                final boolean isUseCustom = changeDocIdColumnName.equals("$USE_CUSTOM$");

                final String selectSql = this.prop.getString("SELECT_UPDATE_QUERY");
                if ( !DwProp.isEmpty(selectSql)) {
                    this.logger.slog(DwLogger.SQL_QUERY, "Select update query:\n" + selectSql);

                    // Forward-only and read-only, since the rows are read once in order.
                    stmt = this.conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                    this.setFetchSize(stmt);

                    rs = stmt.executeQuery(selectSql);

                    final ResultSetMetaData meta = rs.getMetaData();
                    final int length = meta.getColumnCount();
                    // Both arrays have length + 1 slots, so index i matches the 1-based JDBC
                    // column i and slot 0 stays unused.
                    final String[] names = new String[length + 1];
                    final ColumnValue[] columns = new ColumnValue[length + 1];

                    for (int i = 1; i <= length; ++i) {
                        // Unlike in the main query, these names keep the case the driver reports
                        // and are not trimmed.
                        names[i] = this.useLabel ? meta.getColumnLabel(i) : meta.getColumnName(i);

                        // Each column's SQL type maps to an internal type; an unmapped type stops
                        // the query with the column number and type name in the message.
                        final int type = ColumnType.convertType(DbType.UNKNOWN, meta.getColumnType(i));
                        if (type == ColumnType.UNKNOWN) {
                            throw new DwException(DwLogger.SQL_QUERY,
                                "Unavailable SQL meta data type at the column " + i + ": " + meta.getColumnTypeName(i));
                        }
                        columns[i] = ColumnValueUtil.createColumnValue(type, i, this.prop);
                    }

                    IdGenerator generator = new IdGenerator(this.prop, ext, meta, changeDocIdColumnName);

                    int count = 0;

                    String id;
                    if (isUseCustom) {
                        // Sized at four times the column count with load factor 1, so one row's
                        // entries fit without resizing. The map is reused across rows, each row
                        // overwriting the same keys.
                        final Map map = new HashMap(length << 2, 1);
                        while (rs.next()) {

                            // get value for IdGenerator
                            for (int i = 1; i <= length; ++i) {
                                map.put(names[i], columns[i].getString(rs));
                            }
                            id = generator.getUpdateId(map);
                            // If the DATA_PROCESS line is not taken by the logger, the ID is
                            // logged under EXTENSION instead.
                            if ( !this.logger.slog(DwLogger.DATA_PROCESS, "Update document ID: " + id) ) {
                                this.logger.slog(DwLogger.EXTENSION, "Update document ID: " + id);
                            }
                            set.add(id);
                            ++count;
                        }
                    } else {
                        // Reused for every row; each iteration overwrites slots 1 to length before
                        // the ID is built.
                        final String[] nextValues = new String[length + 1];
                        while (rs.next()) {

                            // get value for IdGenerator
                            for (int i = 1; i <= length; ++i) {
                                nextValues[i] = columns[i].getString(rs);
                            }
                            id = generator.getUpdateId(nextValues);
                            this.logger.slog(DwLogger.DATA_PROCESS, "Update document ID: " + id);
                            set.add(id);
                            ++count;
                        }
                    }
                }
            } finally {
                // Closes the result set and statement whether the query succeeded or not, before
                // any exception is rewrapped.
                JdbcManager.close(rs, stmt);
            }
        } catch (DwException e) {
            throw new DwException(DwLogger.SQL_QUERY, "An error occurred while selecting update list.", e);
        } catch (SQLException e) {
            throw new DwException(DwLogger.SQL_QUERY, "An error occurred while selecting update list.", e);
        } catch (IOException e) {
            throw new DwException(DwLogger.SQL_QUERY, "An error occurred while selecting update list.", e);
        }
        
        return set;
    }
    
    /**
     * applies the fetch size unless the driver is MSSQL.
     */
    private void setFetchSize(Statement stmt) throws SQLException {
        // driver is set by open from JdbcManager; before open it is null, and the fetch size is
        // applied.
        if ("MSSQL".equals(this.driver) || "MSSQL6".equals(this.driver)) {
            // fetch size is not applied for MSSQL drivers
        } else {
            stmt.setFetchSize(this.fetchSize);
            this.logger.slog(DwLogger.DATA_PROCESS, "Applying fetch size as " + this.fetchSize);
        }
    }
    
    /**
     * closes {@link Connection}.
     */
    protected void close() {
        // Can be called more than once: conn becomes null in finally even when closing throws, so
        // a later call does nothing, and a close error is only logged.
        try {
            if (this.conn != null) {
                this.conn.close();
            }
        } catch (SQLException e) {
            this.logger.flog(DwLogger.SQL_QUERY, "Closing connection was failed.", e);
        } finally {
            this.conn = null;
        }
    }
    
    /**
     * opens {@link Connection}.
     *
     * @throws SQLException
     * @throws ClassNotFoundException
     */
    protected void open() throws SQLException, ClassNotFoundException {
        // Creates JdbcManager from the properties, takes its driver name for setFetchSize, logs
        // the URL and user with the password masked, then connects. Metadata logging is best
        // effort: a failure reading product details is ignored, and a failure reading driver
        // details only warns and leaves the connection open. Failures loading the driver or
        // connecting are recorded in dbBridgeResult and rethrown.
        try {
            this.jdbcManager = new JdbcManager(this.prop);
            this.driver = this.jdbcManager.getDriver();

            this.logger.slog(DwLogger.INFO, "URL: " + this.jdbcManager.getUrl());
            this.logger.slog(DwLogger.INFO, "Username: " + this.jdbcManager.getUsername());
            this.logger.slog(DwLogger.INFO, "Password: ********");

            this.conn = this.jdbcManager.createConnection();

            try {
                final DatabaseMetaData metaData = this.conn.getMetaData();
                final String driverName = metaData.getDriverName();
                final String driverVersion = metaData.getDriverVersion();

                // The product details have their own try, so a driver that cannot report them
                // still has its driver name and version logged.
                try {
                    String productName = metaData.getDatabaseProductName();
                    String productVersion = metaData.getDatabaseProductVersion();
                    this.logger.slog(DwLogger.INFO, "Database Product Name:");
                    this.logger.slog(DwLogger.INFO, DwLogger.format("\t", productName));
                    this.logger.slog(DwLogger.INFO, "Database Product Version:");
                    this.logger.slog(DwLogger.INFO, DwLogger.format("\t", productVersion));
                } catch (SQLException e1) {
                    // ignores exception
                }

                this.logger.slog(DwLogger.INFO, "Driver Name:");
                this.logger.slog(DwLogger.INFO, DwLogger.format("\t", driverName));
                this.logger.slog(DwLogger.INFO, "Driver Version:");
                this.logger.slog(DwLogger.INFO, DwLogger.format("\t", driverVersion));

                // Driver name and version reach the result only when both metadata reads above
                // succeeded.
                this.dbBridgeResult.setDriverName(driverName);
                this.dbBridgeResult.setDriverVersion(driverVersion);
            } catch (SQLException e) {
                ErrorHandler.getInstance().warn(e);
            }
        } catch (ClassNotFoundException e) {
            this.dbBridgeResult.setException(e);
            this.dbBridgeResult.setMessage("Fail to load a JDBC driver.");
            throw e;
        } catch (SQLException e) {
            this.dbBridgeResult.setException(e);
            this.dbBridgeResult.setMessage("Fail to create a connection.");
            throw e;
        }
    }
    
    /**
     * collects documents from the database and transmits them to an index listener or a file.
     */
    protected int sendDocs(boolean isIncremental, File tmpFile) throws Exception {
        // used for close in case of exception
        Statement stmt = null;
        ResultSet rs = null;

        DqNetwork network = null;
        DwPrintStream pw = null;
        DbExtension ext = null;

        // count is the number of documents actually sent or written after validation. It drives
        // the record limit, the checks every 100 documents and the final inserted figure; result
        // takes its value only when every phase succeeds.
        int count = 0;
        int result = 0;
        // Phases run in this order: choose the transmit mode, start the extension, build the
        // update table and read the changed IDs for an incremental run, run the main query and
        // send each accepted row, stop the extension, close JDBC and the output, send leftover IDs
        // as deletions, then run the clean queries.
        try {
            this.checkInterrupted();

            // check isTransmitFileMode
            boolean isTransmitFileMode;
            // FILE writes to files or standard output, DQIR or an empty value sends over the
            // network, and any other value aborts before the extension is created.
            final String transmitProtocol = this.prop.getString("TRANSMIT_PROTOCOL");
            if (transmitProtocol.equals("FILE")) {
                isTransmitFileMode = true;
            } else if (DwProp.isEmpty(transmitProtocol) || transmitProtocol.equals("DQIR")) {
                isTransmitFileMode = false;
            } else {
            	throw new DwException(DwLogger.INFO, "Unsupported TRANSMIT_PROTOCOL: " + transmitProtocol);
            }

            // call ext
            ext = DbExtensionUtil.create(this.prop, this);
            // The extension is created from the properties and must start successfully before any
            // query runs; the same instance later validates rows, takes part in ID building and is
            // passed to the mapper.
            this.logger.slog(DwLogger.EXTENSION, "An extension instance is created: " + ext.getClass().getName());
            
            if (!ext.start(this)) {
                throw new DwException(DwLogger.INFO, "Start " + DbExtension.class.getName() +
                                         " instance was failed: " + DbExtensionUtil.getExtensionClassName(this.prop));
            }
            this.logger.slog(DwLogger.EXTENSION, "The extension instance is started.");

            this.checkInterrupted();

            // Full imports keep this empty placeholder, so no ID is ever treated as modified and
            // deleteDocs returns at once.
            Set deleteSet = DbBridge.getEmptySet();

            final int modifiedCount;
            if (isIncremental) {
                try {
                    // The bulk-insert hooks bracket the update table build. failBulkInsert sits in
                    // finally, so it runs after postBulkInsert on success as well as after a
                    // failure.
                    this.jdbcManager.preBulkInsert(this.conn);
                    this.buildUpdateTable(tmpFile);

                    this.jdbcManager.postBulkInsert(this.conn);
                } catch (DwException e) {
                    throw e;
                } finally {
                    this.jdbcManager.failBulkInsert(this.conn);
                }

                // Every changed ID starts as a deletion candidate. IDs that the main query returns
                // again are removed in the loop and count as modifications instead.
                deleteSet = this.getUpdateList(ext);

                modifiedCount = deleteSet.size();
            } else { // FULL IMPORT
                modifiedCount = 0;
            }
            // A provisional figure that falls as matching IDs reappear; it is overwritten with the
            // final value after deleteDocs.
            this.dbBridgeResult.setNumDeleted(modifiedCount);

            this.checkInterrupted();

            this.dbBridgeResult.setInsertStart(System.currentTimeMillis());
            try {
                // The bulk-collect hooks bracket the main query and the sending. failBulkCollect
                // runs in finally, after postBulkCollect on success and alone on failure, and the
                // insert end stamp is set either way.
                this.jdbcManager.preBulkCollect(this.conn);

                int maxDocNum;
                // The incremental and full runs differ only in which query key supplies the main
                // SQL.
                final String sql = this.prop.getString(isIncremental ? "INCREMENTAL_SQL_QUERY" : "FULL_SQL_QUERY");
                this.logger.slog(DwLogger.SQL_QUERY, "Main query:\n" + sql);
                try {
                    stmt = this.conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                    this.setFetchSize(stmt);
                    rs = stmt.executeQuery(sql);
                    
                    this.logger.slog(DwLogger.SQL_QUERY, "Data were selected by the main query.");
                } catch (SQLException e) {
                    throw new DwException(DwLogger.SQL_QUERY, "Executing main query was failed.", e);
                }

                ResultSetMetaData meta;
                int length;
                String[] names;
                int[] types;
                ColumnValue[] columns;
                try {
                    meta = rs.getMetaData();
                    length = meta.getColumnCount();
                    names = new String[length + 1];
                    types = new int[length + 1];
                    columns = new ColumnValue[length + 1];
                    for (int i = 1; i <= length; ++i) {
                        // Main-query names are upper-cased and trimmed, so Mapper and the name map
                        // see "DOC_ID" for a column reported as " doc_id ".
                        names[i] = (this.useLabel ? meta.getColumnLabel(i) : meta.getColumnName(i))
                                .toUpperCase().trim();

                        final int type = ColumnType.convertType(DbType.UNKNOWN, meta.getColumnType(i));
                        if (type == ColumnType.UNKNOWN) {
                            throw new DwException(DwLogger.SQL_QUERY, "Unavailable SQL meta data type at the column " + i + ": "
                                    + meta.getColumnTypeName(i));
                        }
                        columns[i] = ColumnValueUtil.createColumnValue(type, i, this.prop);
                        types[i] = type;

                        final String columnTypeName = meta.getColumnTypeName(i);
                        this.logger.slog(DwLogger.SQL_QUERY, "Mapping column (" + i + ")/" + columnTypeName + " to " + ColumnType.toString(type));
                    }
                } catch (SQLException e) {
                    throw new DwException(DwLogger.SQL_QUERY, "Failed to create meta information.", e);
                }
                // Mapper is built from the column names and reports the number of output fields,
                // which sizes mappedValues.
                final Mapper mapper = new Mapper(this.prop, names);
                final int mapperIndexSize = mapper.getIndexSize();

                this.logger.slog(DwLogger.DATA_PROCESS, mapper.toFormatString());

                // value buffers
                final com.seldatix.dbwatcher.util.StringBuilder stringBuilder = new com.seldatix.dbwatcher.util.StringBuilder(_64K_); // working area
                // Shared by IdGenerator, validData and the mapper; it is overwritten for each row
                // and sized at twice the column count.
                final Map nameAndValueMap = new HashMap(length << 1); // store name and value for IdGenerator
                final String[] values = new String[length + 1];
                // Reused for each row; mapper.map fills it before the document is sent or written.
                final String[] mappedValues = new String[mapperIndexSize]; // store value which was mapped
                final CharArrayBuffer editedMappedValues = new CharArrayBuffer(_512_);

                String id;
                final String keyColumn = this.prop.getString("DOC_ID");
                // A DOC_ID of $USE_CUSTOM$ makes IDs come from the name map rather than from the
                // positional value array.
                final boolean isUseCustom = keyColumn.equals("$USE_CUSTOM$");
                final IdGenerator generator = new IdGenerator(this.prop, ext, meta, keyColumn);

                String host = null;

                // prepare writing
                String filename = null;
                try {
                    if ( isTransmitFileMode ) {
                        filename = this.prop.getString("TRANSMIT_INSERT_FILENAME");
                        String encoding = this.prop.getString("ENCODING");
                        // INSERT_FILE_SIZE is in megabytes and the product is computed as a long,
                        // so a setting of 100 gives a limit of 104,857,600 bytes.
                        long limitation = this.prop.getInt("INSERT_FILE_SIZE", DwProp.Value.DEFAULT_FILE_SIZE) * MEGA_BYTE;

                        if (DwProp.isEmpty(filename)) { // stdout
                            pw = DwPrintStream.create(System.out);
                            filename = "stdout";
                        } else {
                            final String path = new File(this.prefix, filename).getAbsolutePath();
                            filename = path;
                            if (DwProp.isEmpty(encoding)) {
                                pw = DwPrintStream.create(path, null, limitation);
                            } else {
                                // Only with ENCODING set does the name get the encoding suffix and
                                // do progress lines report name, encoding and size limit.
                                filename = filename + "." + encoding;
                                pw = DwPrintStream.create(filename, encoding, limitation);

                                this.logger.slog(DwLogger.PROGRESS, "Insert file name: " + filename);
                                this.logger.slog(DwLogger.PROGRESS, "Encoding: " + encoding);
                                this.logger.slog(DwLogger.PROGRESS, "Insert file size (at max): " + (limitation / MEGA_BYTE) + "MB");
                            }
                        }
                    } else {
                        host = this.prop.getString("TRANSMIT_HOSTNAME");
                        int port = this.prop.getInt("TRANSMIT_PORTNUM");
                        int timeout = this.prop.getInt("TRANSMIT_TIMEOUT");
                        network = new DqNetwork("MS949");
                        // The listener connection is opened and the insert header sent before any
                        // row is read, so an unreachable host aborts before the loop. The catch
                        // below names the file or the host depending on the mode.
                        network.open(host, port, timeout);
                        network.sendInsertHeader();
                    }
                } catch (IOException e) {
                    if (isTransmitFileMode) {
                        throw new DwException(DwLogger.NETWORK, "Cannot open an output file: " + filename, e);
                    }
                    throw new DwException(DwLogger.NETWORK, "Cannot connect to the server: " + host, e);
                }

                this.checkInterrupted();

                // record limit; 0 means unlimited
                maxDocNum = this.prop.getInt("RECORD_LIMIT", Integer.MAX_VALUE);
                // An absent or zero RECORD_LIMIT both end up as Integer.MAX_VALUE. A limit of 500
                // stops the loop once 500 documents were sent; rows skipped by validation do not
                // count toward it.
                if (maxDocNum == 0) {
                    maxDocNum = Integer.MAX_VALUE;
                }
                final DqIndexStatus status = this.caller.getDBWatcher().getIndexStatus();
                try {
                    int sentToCount = 0;
                    // deletedCount begins at the number of changed IDs and falls by one for each
                    // ID that reappears, while modifyCount rises by one; sentToCount counts the
                    // rest.
                    int deletedCount = deleteSet.size();
                    int modifyCount = 0;

                    // Each flag turns false once the logger refuses a line, after which that kind
                    // of per-document logging stops for the rest of the run.
                    boolean isDocIdLogging = true;
                    boolean isFirstVerboseLog = true;

                    // rs.next() is evaluated before the limit test, so when the limit is reached
                    // the cursor has already advanced one row past the last sent document.
                    while (rs.next() && count < maxDocNum) {

                        // count rises only for sent documents. A run of rejected rows while count
                        // sits on a multiple of 100 therefore checks the interrupt flag on each of
                        // those rows.
                        if (count % 100 == 0) { // checks every 100 documents
                            this.checkInterrupted();
                        }

                        for (int i = 1; i <= length; ++i) { // JDBC's first column's index is 1
                            values[i] = columns[i].getString(rs);
                            nameAndValueMap.put(names[i], values[i]); // copy to map for IdGenerator
                        }

                        if (isUseCustom) {
                            id = generator.getId(nameAndValueMap);
                        } else {
                            id = generator.getId(values);
                        }

                        // exclude error records
                        if (!ext.validData(nameAndValueMap)) {
                            continue;
                        }

                        try {
                            // The mapper fills mappedValues from the row values, the ID, the
                            // extension and the name map.
                            mapper.map(mappedValues, id, values, ext, nameAndValueMap);

                            if (!isTransmitFileMode) {
                                final String[] fieldNames = mapper.getNames();
                                // In network mode the whole document is sent first; its non-null
                                // fields are then logged one by one until the logger refuses a
                                // line.
                                network.sendDoc(mapperIndexSize, fieldNames, mappedValues);
                                for (int i = 0; i < mapperIndexSize; ++i) {
                                    if (mappedValues[i] == null) {
                                        continue;
                                    }
                                    final boolean isLogged = this.logger.slog(DwLogger.NETWORK, "send: " + fieldNames[i] + "=" + mappedValues[i]);
                                    if ( !isLogged ) {
                                        break;
                                    }
                                }
                            } else {
                                // In file mode the document is formatted into stringBuilder,
                                // written, and the buffer reset to length 0 so the next row reuses
                                // it.
                                DqDocWriter.bufferInsertDoc(stringBuilder, mapperIndexSize, mapper.getNames(), mappedValues, editedMappedValues);
                                pw.write(stringBuilder.getValue(), stringBuilder.length());
                                stringBuilder.setLength(0);
                            }

                            ++count;
                            if (status != null) {
                                status.add();
                            }

                            // Example: 10 changed IDs and 12 sent documents, 7 of them among those
                            // IDs, leave 3 IDs in deleteSet, with running counts of 3 deleted, 7
                            // modified and 5 inserted.
                            if (deleteSet.remove(id)) {
                                this.dbBridgeResult.setNumDeleted(--deletedCount);
                                this.dbBridgeResult.setNumModified(++modifyCount);
                            } else {
                                this.dbBridgeResult.setNumInserted(++sentToCount);
                            }
                            
                            // Progress shows every 100th document, such as "[200] id", for as long
                            // as the logger keeps accepting those lines.
                            if (count % 100 == 0) { // logs every 100th document
                                if ( isFirstVerboseLog ) {
                                    isFirstVerboseLog &= this.logger.slog(DwLogger.PROGRESS, "[" + count + "] " + id);
                                }
                            }
                            if ( isDocIdLogging ) {
                                isDocIdLogging &= this.logger.slog(DwLogger.DATA_PROCESS, "Document ID: " + id);
                            }
                        } catch (IOException e) {
                            throw new DwException(DwLogger.INFO, "Collecting documents were failed.", e);
                        }
                    } // end while

                    this.logger.slog(DwLogger.PROGRESS, count + " documents are collected.");
                } catch (IOException e) {
                    throw new DwException(DwLogger.INFO, "Collecting documents were failed.", e);
                } catch (SQLException e) {
                    throw new DwException(DwLogger.INFO, "Collecting documents were failed.", e);
                }

                boolean isStopped;
                try {
                    // ext is cleared in finally, so even if stop throws, the outer finally does
                    // not stop the extension a second time. A false return aborts the run.
                    isStopped = ext.stop(this);
                } finally {
                    ext = null;
                }
                if ( !isStopped ) {
                    throw new DwException(DwLogger.EXTENSION, "Stopping DBExtension instance was failed.");
                }
                this.logger.slog(DwLogger.EXTENSION, "The extension instance is stopped.");

                // close JDBC
                try {
                    // rs and stmt are nulled after closing so that the outer finally does not
                    // close them again.
                    JdbcManager.close(rs, stmt);
                } catch (SQLException e) {
                    throw new DwException(DwLogger.SQL_QUERY, "Closing JDBC objects was failed.", e);
                } finally {
                    rs = null;
                    stmt = null;
                }

                // close network, pw (start)
                if ( isTransmitFileMode) {
                    try {
                        // pw is closed and nulled; a close failure is only logged and the run goes
                        // on.
                        pw.close();
                    } catch (IOException e) {
                        this.logger.flog(DwLogger.INFO, "Fail to close a file.", e);
                    } finally {
                        pw = null;
                    }
                } else {
                    try {
                        // send terminator.
                        network.sendAndFlush(0x00);
                        this.logger.slog(DwLogger.NETWORK, "Sent a final network terminator.");
                        final String ackLength = network.receive();
                        final String message = network.receive();
                        this.logger.slog(DwLogger.NETWORK, "Received an acknowledgement: " + message + "/" + ackLength);
                        if ( !ackLength.equals("0") ) { // we assume that process was completed successfully when ack is '0'
                            throw new DwException(DwLogger.NETWORK, "Transmitting documents were failed with a message:\n" + message);
                        }
                    } catch (IOException e) {
                        throw new DwException(DwLogger.NETWORK, "Receiving an acknowledgement was failed.", e);
                    } finally {
                        try {
                            // Flush and close run whatever the acknowledgement was. Failures here
                            // are only logged, and network is nulled so that the outer finally
                            // skips it.
                            network.flush();
                        } catch (IOException e) {
                            this.logger.flog(DwLogger.NETWORK, "Fail to send data to an index listener.", e);
                        } finally {
                            try {
                                network.close();
                                network = null;
                            } catch (IOException e) {
                                this.logger.flog(DwLogger.NETWORK, "Fail to close connection to an index listener.", e);
                            } finally {
                                network = null;
                            }
                        }
                    }
                }
                // close network, pw (end)

                this.jdbcManager.postBulkCollect(this.conn);
            } finally {
                this.jdbcManager.failBulkCollect(this.conn);
                this.dbBridgeResult.setInsertEnd(System.currentTimeMillis());
            }

            // Deletions and cleaning happen only after all documents were sent and acknowledged.
            this.checkInterrupted();

            this.deleteDocs(isTransmitFileMode, deleteSet);

            this.checkInterrupted();

            // The clean queries run for full imports too, since this call lies outside the
            // incremental branch.
            this.cleanUpdateTable();

            // Final figures replace the running counts. With the example above: deleted 3,
            // modified 10 - 3 = 7, inserted 12 - 7 = 5. For a full import, deleted and modified
            // are 0 and inserted equals count.
            final int deleted = deleteSet.size();
            final int modified = modifiedCount - deleted;
            final int inserted = count - modified;

            this.dbBridgeResult.setNumDeleted(deleted);
            this.dbBridgeResult.setNumModified(modified);
            this.dbBridgeResult.setNumInserted(inserted);

            result = count;

        } catch (DwException e) {
            // Logged under the DwException's own type together with its cause, before being stored
            // in the result.
            this.logger.flog(e.getType(), e.getMessage(), e.getException());
            this.dbBridgeResult.setException(e);
            this.dbBridgeResult.setMessage(e.getMessage());
            // Rethrows the wrapped cause after logging it and storing it in the result, or the
            // DwException itself when it has no cause.
            throw e.getException() != null ? e.getException() : e;
        } catch (InterruptedException e) {
            // Interruption arrives from checkInterrupted, between phases or at the periodic checks
            // inside the loop.
            this.logger.flog(DwLogger.INFO, "Interrupted due to another error.");
            this.dbBridgeResult.setException(e);
            this.dbBridgeResult.setMessage(e.getMessage());
            throw e;
        } catch (Exception e) {
            // Any other exception, including runtime ones from the extension or the mapper, is
            // logged with its trace and stored before being rethrown.
            this.logger.flog(DwLogger.INFO, "Unhandled exception.", e);
            this.dbBridgeResult.setException(e);
            this.dbBridgeResult.setMessage(e.getMessage());
            throw e;
        } finally {
            // The nested finally blocks give each cleanup step its own chance to run. The
            // extension is stopped only if the normal path did not already do so. network and pw
            // are closed through ReflectionUtil.callCalmly, with entries already closed on the
            // normal path being null by then. stmt and rs are closed last.
            try {
                if (ext != null) {
                    ext.stop(this);
                }
            } finally {
                try {
                    ReflectionUtil.callCalmly(new Object[] { network, pw }, "close");
                } finally {
                    try {
                        if (stmt != null) {
                            stmt.close();
                        }
                    } finally {
                        if (rs != null) {
                            rs.close();
                        }
                    }
                }
            }
        }

        return result;
    }
    
    /**
     * Thread.isInterrupted leaves the flag set, so once the thread is interrupted every later
     * check throws as well.
     */
    private void checkInterrupted() throws InterruptedException {
        if ( Thread.currentThread().isInterrupted() ) {
            throw new InterruptedException();
        }
    }
    
    /**
     * holds the result.
     */
    public final class DbBridgeResult implements Serializable {
        
        private static final long serialVersionUID = 6615666494997016578L;
        
        /**
         * Timestamps are epoch milliseconds from System.currentTimeMillis, paired as start and end
         * per phase; a phase that never ran keeps 0.
         */
        private long buildUpdateTableStart;
        private long buildUpdateTableEnd;
        private long insertStart;
        private long insertEnd;
        /**
         * The inserted, deleted and modified counts are updated live while sendDocs streams
         * documents and are set to their final values once deletions and cleaning are done.
         */
        private int numInserted;
        private long deleteStart;
        private long deleteEnd;
        private int numDeleted;
        private int numModified;
        private long cleanStart;
        private long cleanEnd;
        /**
         * Sum of the affected row counts of all clean queries, stored only when the whole clean
         * series succeeded.
         */
        private int numCleaned;
        /**
         * Driver name and version are set by open only when reading the connection metadata
         * succeeded.
         */
        private String driverName;
        private String driverVersion;
        /**
         * The failure recorded by open or sendDocs, with message set alongside it; for a
         * DwException, the wrapper itself is stored even though its cause is what gets rethrown.
         */
        private Exception exception;
        private String message;
        
        public long getBuildUpdateTableEnd() {
            return this.buildUpdateTableEnd;
        }
        
        public long getBuildUpdateTableStart() {
            return this.buildUpdateTableStart;
        }
        
        public long getCleanEnd() {
            return this.cleanEnd;
        }
        
        public long getCleanStart() {
            return this.cleanStart;
        }
        
        public long getDeleteEnd() {
            return this.deleteEnd;
        }
        
        public long getDeleteStart() {
            return this.deleteStart;
        }
        
        public String getDriverName() {
            return this.driverName;
        }
        
        public String getDriverVersion() {
            return this.driverVersion;
        }
        
        public Exception getException() {
            return this.exception;
        }
        
        public long getInsertEnd() {
            return this.insertEnd;
        }
        
        public long getInsertStart() {
            return this.insertStart;
        }
        
        public String getMessage() {
            return this.message;
        }
        
        public int getNumCleaned() {
            return this.numCleaned;
        }
        
        public int getNumDeleted() {
            return this.numDeleted;
        }
        
        public int getNumInserted() {
            return this.numInserted;
        }
        
        public int getNumModified() {
            return this.numModified;
        }
        
        public void setBuildUpdateTableEnd(long buildUpdateTableEnd) {
            this.buildUpdateTableEnd = buildUpdateTableEnd;
        }
        
        public void setBuildUpdateTableStart(long buildUpdateTableStart) {
            this.buildUpdateTableStart = buildUpdateTableStart;
        }
        
        public void setCleanEnd(long cleanEnd) {
            this.cleanEnd = cleanEnd;
        }
        
        public void setCleanStart(long cleanStart) {
            this.cleanStart = cleanStart;
        }
        
        public void setDeleteEnd(long deleteEnd) {
            this.deleteEnd = deleteEnd;
        }
        
        public void setDeleteStart(long deleteStart) {
            this.deleteStart = deleteStart;
        }
        
        public void setDriverName(String driverName) {
            this.driverName = driverName;
        }
        
        public void setDriverVersion(String driverVersion) {
            this.driverVersion = driverVersion;
        }
        
        public void setException(Exception exception) {
            this.exception = exception;
        }
        
        public void setInsertEnd(long insertEnd) {
            this.insertEnd = insertEnd;
        }
        
        public void setInsertStart(long insertStart) {
            this.insertStart = insertStart;
        }
        
        public void setMessage(String message) {
            this.message = message;
        }
        
        public void setNumCleaned(int numCleaned) {
            this.numCleaned = numCleaned;
        }
        
        /**
         * Called repeatedly during sending as changed IDs reappear, and once more with the final
         * figure.
         */
        public void setNumDeleted(int numDeleted) {
            this.numDeleted = numDeleted;
        }
        
        public void setNumInserted(int numInserted) {
            this.numInserted = numInserted;
        }
        
        public void setNumModified(int numModified) {
            this.numModified = numModified;
        }
        
    }
    
}
