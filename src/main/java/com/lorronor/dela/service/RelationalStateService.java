/*
 * Persists run state in relational tables reached through a DBCP connection pool: definitions,
 * sequences, steps, waits, parallel counters and one serialized global context map. Each table
 * name is a configured prefix plus a fixed suffix. Most reads and writes use a per-thread
 * connection held in a ThreadLocal, and commit or rollback ends, closes and unbinds it, so each
 * unit of work on a thread ends with one of those calls. activate builds the pool from
 * configuration, creates the tables when a check query fails, and loads or seeds the global
 * context; deactivate writes that map back and closes the pool. Definition writes and streaming
 * queries take their own pool connections, which are released when iteration ends or, through weak
 * references and a background thread, after the iterator is garbage collected.
 */
package com.lorronor.dela.service;

import com.lorronor.dela.StateService;
import com.lorronor.dela.service.run.RunDefinitionState;
import com.lorronor.dela.service.run.RunSequenceState;
import com.lorronor.dela.service.run.RunStepState;
import com.lorronor.dela.service.run.RunWaitState;
import com.zenlanex.utilities.PropertiesUtils;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.CollationKey;
import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.Charsets;
import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.mvel2.templates.TemplateRuntime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances must be activated before use: _ds and the global context map stay null until activate
 * runs, and the per-thread connection draws from _ds.
 */
public class RelationalStateService implements StateService {

    private static final Logger LOG = LoggerFactory.getLogger(RelationalStateService.class);

    /**
     * Table-name suffixes: every SQL string appends one of them to _appPrefix, and the same values
     * go into _mvelContext so the check and create templates can name the same tables.
     */
    private static final String DEF = "sbodef";
    private static final String SEQ = "sboseq";
    private static final String WAIT = "sbowait";
    private static final String STEP = "sbostep";
    private static final String PAR = "sbopar";
    private static final String GLOB = "sboglob";
    /**
     * commit writes the global context map only once per this many calls, counting down; between
     * writes, changes to the map exist only in memory until the next write or deactivate.
     */
    private static final int UPDATEGLOBALCONTEXTEVERY = 1_000;
    /**
     * Tag value stored for a wait without tags, so such a wait still has exactly one row and an
     * empty tag filter in _getWaits can select it.
     */
    private static final String NOTAGS = "***NOTAGS***";
    /**
     * Key of the single row in the global table whose dat column holds the serialized global
     * context map.
     */
    private static final String GLOBALCONTEXTKEY = "globalContext";

    /**
     * Collator used for every string sorter, both when a wait is stored and when a query bound is
     * encoded, so stored and bound bytes come from the same rules.
     */
    private static final RuleBasedCollator DEFAULTCOLLATOR;

    static {
        // The rule strings of the Russian, US and PRC collators are concatenated into one set of
        // rules; a ParseException is rethrown unchecked, which makes class initialization fail.
        String rules
                = ((RuleBasedCollator) Collator.getInstance(new Locale("ru"))).getRules()
                + ((RuleBasedCollator) Collator.getInstance(Locale.US)).getRules()
                + ((RuleBasedCollator) Collator.getInstance(Locale.PRC)).getRules();
        try {
            DEFAULTCOLLATOR = new RuleBasedCollator(rules);
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }
    }

    // filled up on start
    private BasicDataSource _ds = null;
    // filled up on start
    private ConcurrentHashMap<String, Object> _globalContextCache = null;
    /**
     * Countdown decremented by commit; when it reaches zero the global map is written and the
     * count resets to UPDATEGLOBALCONTEXTEVERY.
     */
    private int _updateGlobalContextCount = UPDATEGLOBALCONTEXTEVERY;
    /**
     * Configuration as nested maps built from db.properties overlaid with the constructor's
     * properties; activate reads its query, jdbc and ds branches and takes each value from the
     * nested map's leaf entry.
     */
    private final Map<String, Object> _properties;
    private final String _appPrefix;
    /**
     * Variables for the MVEL templates of the check and create queries: the prefix and every table
     * suffix.
     */
    private final Map<String, Object> _mvelContext = new HashMap<>();
    /**
     * Byte width of the fixed-width encoding that _translateSorterIntoBytes produces for numeric
     * sorters.
     */
    private final int _maxSorterLength;

    /**
     * Gives each thread its own connection, borrowed lazily from the pool on the first get; commit
     * and rollback close it and call remove, so the next get on that thread borrows a fresh one.
     * An SQLException from the pool surfaces as a RuntimeException at the get call.
     */
    private final ThreadLocal<Connection> _currentConnection = new ThreadLocal<Connection>() {
        @Override
        protected Connection initialValue() {
            try {
                return _ds.getConnection();
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
        }
    };
    /**
     * Receives each IteratorReference once the garbage collector has cleared its iterator; the
     * cleanup thread drains it.
     */
    private ReferenceQueue<Iterator> _iteratorsToClose = new ReferenceQueue();
    /**
     * The set keeps the reference objects strongly reachable; a WeakReference that is itself
     * collected is never enqueued, and its result set and connection would never be released.
     */
    private Set<IteratorReference> _iteratorReferences = ConcurrentHashMap.newKeySet(); // the cleanup thread removes from it too

    /**
     * Weak handle on a streaming iterator that holds the iterator's result set and connection, so
     * both can be released after the caller drops the iterator without reading it to the end.
     */
    private class IteratorReference extends WeakReference<Iterator> {

        private ResultSet _rs;
        private Connection _con;

        IteratorReference(Iterator iterator, ResultSet rs, Connection con) {
            // Registering with _iteratorsToClose makes the collector enqueue this reference once
            // the iterator is only weakly reachable.
            super(iterator, _iteratorsToClose);

            this._rs = rs;
            this._con = con;
            _iteratorReferences.add(this);
        }

        /**
         * Closes the result set, then commits and closes the connection; both fields are null when
         * the iterator already released them itself. An SQLException is ignored, and in that case
         * the reference stays in _iteratorReferences.
         */
        public void cleanUp() {
            try {
                if (_rs != null) {
                    _rs.close();
                }
                if (_con != null) {
                    _con.commit();
                    _con.close();
                }
                _iteratorReferences.remove(this);
            } catch (SQLException ex) {
                // ok
            }
        }

    }
    /**
     * Cleared by deactivate and set again by activate; the loop reads it only after a poll times
     * out, so it exits at the first three-second wait with an empty queue after the flag is
     * cleared.
     */
    private boolean _continueCleanup = true;
    /**
     * Background loop that waits for the reference of a collected iterator and releases its result
     * set and connection; activate starts it, or starts a new thread running the same loop once an
     * earlier one has terminated.
     */
    private Thread _cleanupThread = new Thread("DelaRelationalStateResultCloser") {
        @Override
        public void run() {
            try {
                while (true) {
                    // remove blocks for at most 3000 ms and returns null on timeout, which is the
                    // only point where the stop flag is checked.
                    Reference<? extends Iterator> ref = _iteratorsToClose.remove(3000);
                    if (ref != null) {
                        ((IteratorReference) ref).cleanUp();
                    } else {
                        if (!_continueCleanup) {
                            return;
                        }
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupt ends the loop by throwing, which terminates this thread.
                throw new RuntimeException(ex);
            }
        }
    };

    /**
     * Loads db.properties from this class's package as defaults, then overlays the given
     * properties, so a caller's value wins whenever both define the same key.
     */
    public RelationalStateService(Properties properties) {

        Properties propertiesFull = new Properties();
        try {
            propertiesFull.load(getClass().getResourceAsStream("db.properties"));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        propertiesFull.putAll(properties);
        _properties = PropertiesUtils.propertiesToMapOfMaps(propertiesFull);

        _appPrefix = propertiesFull.getProperty("prefix");
        // maxSorterLength must be present and numeric; otherwise Integer.parseInt throws
        // NumberFormatException and construction fails.
        _maxSorterLength = Integer.parseInt(propertiesFull.getProperty("maxSorterLength"));

        // Exposes the prefix and table suffixes to the MVEL templates under these names.
        _mvelContext.put("prefix", _appPrefix);
        _mvelContext.put("defn", DEF);
        _mvelContext.put("seq", SEQ);
        _mvelContext.put("wait", WAIT);
        _mvelContext.put("step", STEP);
        _mvelContext.put("glob", GLOB);
        _mvelContext.put("par", PAR);

    }

    /**
     * Returns at once if a pool already exists; otherwise renders the configured queries, builds
     * and configures the pool, checks or creates the schema, loads the global context and starts
     * the cleanup thread. Being synchronized with deactivate, the two never interleave on one
     * instance.
     */
    @Override
    public synchronized void activate() {
        if (_ds != null) {
            return;
        }
        Map<String, String> createQueries = new HashMap<>();
        Map<String, Object> mapOfQueries = (Map<String, Object>) _properties.get("query");
        // The check query is rendered through MVEL with _mvelContext, so its template can refer to
        // the prefix and table suffixes.
        String checkQuery = (String) ((Map) mapOfQueries.get("check")).get("");
        checkQuery = (String) TemplateRuntime.eval(checkQuery, _mvelContext);
        mapOfQueries = (Map<String, Object>) mapOfQueries.get("create");
        // Each child of the create branch that is itself a map yields one rendered creation
        // script; entries that are not maps are skipped.
        for (Map.Entry<String, Object> kv : mapOfQueries.entrySet()) {
            Object query = kv.getValue();
            if (query instanceof Map) {
                createQueries.put(kv.getKey(), (String) TemplateRuntime.eval((String) ((Map) query).get(""), _mvelContext));
            }
        }

        BasicDataSource ds = new BasicDataSource();
        // the props part
        Map<String, Object> jdbc = (Map<String, Object>) _properties.get("jdbc");
        // Each entry under jdbc becomes a driver connection property passed to every connection
        // the pool opens.
        if (jdbc != null) {
            for (Map.Entry<String, Object> entry : jdbc.entrySet()) {
                ds.addConnectionProperty(entry.getKey(), (String) ((Map) entry.getValue()).get(""));
            }
        }
        Map<String, Object> dsProps = (Map<String, Object>) _properties.get("ds");
        // the ds part
        if (dsProps != null) {
            // Indexes the pool's public setters by property name. When a setter is overloaded,
            // whichever one getMethods lists last takes the name.
            Map<String, Method> methods = new HashMap<>();
            for (Method method : ds.getClass().getMethods()) {
                // setters are expected to take a single parameter
                String methodName = method.getName();
                char[] chars = methodName.toCharArray();
                // Only names starting with set count: setUrl is indexed as url and
                // setDefaultReadOnly as defaultReadOnly, which is the key form the entries under
                // ds must use.
                if (chars[0] == 's' && chars[1] == 'e' && chars[2] == 't') {
                    chars[3] = Character.toLowerCase(chars[3]);
                    methodName = new String(chars, 3, chars.length - 3);
                    methods.put(methodName, method);
                }
            }
            try {
                // Each entry under ds is applied through the setter of the same name: text is
                // converted with parseBoolean, parseInt or parseLong when the setter's first
                // parameter is boolean, int or long, and passed as a String otherwise; keys
                // without a setter are ignored.
                for (Map.Entry<String, Object> entry : dsProps.entrySet()) {
                    String methodName = entry.getKey();
                    Method method = methods.get(methodName);
                    String value = (String) ((Map) entry.getValue()).get("");
                    if (method != null) {
                        Class[] types = method.getParameterTypes();
                        if (types[0].equals(boolean.class)) {
                            // Boolean.parseBoolean never throws: any text other than true,
                            // ignoring case, gives false.
                            boolean bval = Boolean.parseBoolean(value);
                            method.invoke(ds, bval);
                        } else {
                            if (types[0].equals(int.class)) {
                                int ival = Integer.parseInt(value);
                                method.invoke(ds, ival);
                            } else {
                                if (types[0].equals(long.class)) {
                                    long lval = Long.parseLong(value);
                                    method.invoke(ds, lval);
                                } else {
                                    method.invoke(ds, value);
                                }
                            }
                        }
                    }
                }
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                throw new RuntimeException(ex);
            }
        }
        // Applied after the configured properties, so these two defaults override any ds entries
        // for isolation and auto-commit; with auto-commit off, nothing is durable until a commit.
        ds.setDefaultTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        ds.setDefaultAutoCommit(false);
        // Published before the schema step because _getOneValue below uses the per-thread
        // connection, whose initial value is borrowed from _ds.
        _ds = ds;

        // create the tables if needed
        try {
            // A connection separate from the thread's own, used for the check query and, when that
            // fails, for table creation and the seed row.
            final Connection conn = ds.getConnection();

            Statement s = conn.createStatement();
            try {
                // Success of the check query is taken to mean the tables exist; an SQLException
                // thrown in this block sends control to the creation branch.
                s.executeQuery(checkQuery);
                s.close();
                // load the globalcontexts
                byte[] mapB = _getOneValue(
                        new Creator<byte[]>() {
                    @Override
                    public byte[] create(ResultSet rs) throws SQLException {
                        return rs.getBytes(1);
                    }
                }, new StringBuilder().append("select dat from ").append(_appPrefix).append(GLOB).append(" where cod=?").toString(),
                        GLOBALCONTEXTKEY
                );
                // The cast requires the stored object to be a ConcurrentHashMap, which holds for
                // the map written by the creation branch, by commit and by deactivate.
                _globalContextCache = (ConcurrentHashMap<String, Object>) SerializationUtils.deserialize(mapB);
                conn.commit();
                conn.close();
            } catch (SQLException e) {
                // Rolling back clears the failed check from conn's transaction before the creation
                // statements run on the same connection.
                s.clearWarnings();
                s.close();
                conn.rollback();
                // Each rendered script is split on semicolons and its parts run one by one, so a
                // semicolon inside a literal also splits. The scripts come from a HashMap, whose
                // iteration order is unspecified, so no script may depend on another running
                // first.
                for (String sql : createQueries.values()) {
                    String[] sqls = sql.split(";");
                    for (String sqlOne : sqls) {
                        Statement st = conn.createStatement();
                        st.executeUpdate(sqlOne);
                        st.close();
                    }
                }
                // Commits the created tables before the seed row is written.
                conn.commit();
                // create the globalcontext root empty map
                _globalContextCache = new ConcurrentHashMap<>();
                // The empty map is serialized and stored under GLOBALCONTEXTKEY, so the next
                // activation's check branch finds a row to load.
                byte[] mapB = SerializationUtils.serialize(_globalContextCache);
                PreparedStatement ps = conn.prepareStatement(new StringBuilder()
                        .append("insert into ")
                        .append(_appPrefix).append(GLOB)
                        .append(" (dat, cod) values (?, ?)")
                        .toString());
                ps.setBytes(1, mapB);
                ps.setString(2, GLOBALCONTEXTKEY);
                ps.executeUpdate();
                ps.close();
                conn.commit();
                conn.close();
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        // Re-arms the loop that a previous deactivate told to stop; a loop from an earlier
        // activation that is still polling keeps running because the flag is true again.
        _continueCleanup = true;
        if (_cleanupThread.getState() == Thread.State.TERMINATED) {
            // a thread runs once: after a deactivation its loop runs in a new one
            _cleanupThread = new Thread(_cleanupThread, _cleanupThread.getName());
        }
        // isAlive prevents a second start, which would throw IllegalThreadStateException, when
        // that earlier loop is still running.
        if (!_cleanupThread.isAlive()) {
            _cleanupThread.start();
        }
        LOG.info("Relational State Service activated");
    }

    /**
     * Writes the global context through the calling thread's connection, commits and closes that
     * connection, closes the pool and clears the service state so the next activate rebuilds
     * everything.
     */
    @Override
    public synchronized void deactivate() {
        // store globalcontexts
        byte[] mapB = SerializationUtils.serialize(_globalContextCache);
        // The update runs on the per-thread connection, so the commit just below is what makes it
        // durable.
        _update(new StringBuilder().append("update ").append(_appPrefix).append(GLOB).append(" set dat=? where cod=?").toString(),
                mapB, GLOBALCONTEXTKEY
        );

        try {
            _currentConnection.get().commit();
            _currentConnection.get().close();
            _currentConnection.remove(); // a later activation gets a connection of its new pool
            _ds.close();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        // A null _ds is the inactive marker that activate tests.
        _ds = null;
        _globalContextCache = null;
        // The cleanup loop exits at its next empty poll; references enqueued after that wait in
        // the queue until a new activation starts the loop again.
        _continueCleanup = false;
        LOG.info("Relational State Service deactivated");
    }

    /**
     * Returns the live shared map, not a copy; callers' changes reach the database only when
     * commit's countdown fires or on deactivate. It is null while the service is inactive.
     */
    @Override
    public Map<String, Object> getGlobalContext() {
        return _globalContextCache;
    }

    /**
     * Ends the calling thread's unit of work: counts down the global-context timer, writing the
     * map through the same connection when it expires, then commits, closes and unbinds that
     * connection. If the thread had no connection yet, get borrows one only to commit it.
     */
    @Override
    public void commit() {
        Connection con = _currentConnection.get();
        try {

            _updateGlobalContextCount--;
            // Example: starting from 1000, the 1000th commit brings the count to 0, writes the map
            // inside that same transaction and resets the count to 1000.
            if (_updateGlobalContextCount <= 0) {
                _updateGlobalContextCount = UPDATEGLOBALCONTEXTEVERY;
                byte[] mapB = SerializationUtils.serialize(_globalContextCache);
                _update(
                        new StringBuilder().append("update ").append(_appPrefix).append(GLOB).append(" set dat=? where cod=?").toString(),
                        mapB, GLOBALCONTEXTKEY
                );
            }

            con.commit();
            con.close();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        // Reached only when commit and close succeed; after an SQLException the thread keeps its
        // current connection object.
        _currentConnection.remove();
    }

    /**
     * Rolls back and closes the calling thread's connection, then unbinds it so the next call on
     * this thread borrows a new one; like commit, it borrows a connection first if the thread had
     * none.
     */
    @Override
    public void rollback() {
        Connection con = _currentConnection.get();
        try {
            con.rollback();
            con.close();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        _currentConnection.remove();
    }

    /**
     * Runs a query on the thread's connection with parameters bound by position from 1, and
     * returns creator's value for the first row, or null when there is none; further rows are
     * ignored. The statement closes with the try block, and the connection stays open for the
     * caller's commit or rollback.
     */
    private <T> T _getOneValue(Creator<T> creator, String sql, Object... parameters) {
        Connection con = _currentConnection.get();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                ps.setObject(i + 1, parameters[i]);
            }

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                T ret = creator.create(rs);
                rs.close();
                return ret;
            } else {
                rs.close();
                return null;
            }

        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Executes a query on the given connection and returns the result set after skipping rows; the
     * caller must close it, and the statement stays open with it. For example, skip 20 consumes
     * rows 1 to 20, and fewer rows than that leave the set exhausted.
     */
    private ResultSet _getResultDontForgetToClose(Connection con, String sql, int skip, Object... parameters) {
        try {
            PreparedStatement ps = con.prepareStatement(sql);
            for (int i = 0; i < parameters.length; i++) {
                ps.setObject(i + 1, parameters[i]);
            }
            ResultSet rs = ps.executeQuery();
            // a forward-only result set skips by reading
            for (int i = 0; i < skip && rs.next(); i++) {
            }

            return rs;
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Wraps one open result set as an Iterable whose iterators read it row by row through creator;
     * all iterators share that cursor, so it can be traversed once. With autoCommit the connection
     * belongs to the iterable and is committed and closed when iteration finds no further row, or
     * by the cleanup thread after the iterator is collected.
     */
    private <T> Iterable<T> _getManyValues(final Connection con, final ResultSet rs, final Creator<T> creator, final boolean autoCommit) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return new Iterator<T>() {
                    // Look-ahead state: null means no row has been fetched ahead; otherwise it
                    // holds the result of an rs.next that next has not consumed yet.
                    private Boolean _checkedNext = null;
                    // Created only for auto-commit iterators; its constructor registers it in
                    // _iteratorReferences and with the queue.
                    private final IteratorReference _myself
                            = autoCommit ? new IteratorReference(this, rs, con) : null;

                    @Override
                    public boolean hasNext() {
                        if (_checkedNext == null) {
                            try {
                                _checkedNext = rs.next();
                                // At the end the resources are released once and the reference's
                                // fields are nulled, so a later cleanUp after collection finds
                                // nothing to close.
                                if (!_checkedNext) {
                                    rs.close();
                                    if (autoCommit) {
                                        _myself._con.commit();
                                        _myself._con.close();
                                        _myself._con = null;
                                        _myself._rs = null;
                                        _iteratorReferences.remove(_myself);
                                    }
                                }
                            } catch (SQLException ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                        // Repeated hasNext calls return the cached answer without moving the
                        // cursor.
                        return _checkedNext;
                    }

                    @Override
                    public T next() {
                        try {
                            if (_checkedNext == null) {
                                _checkedNext = rs.next();
                            }
                            if (!_checkedNext) {
                                rs.close();
                                if (autoCommit) {
                                    _myself._con.commit();
                                    _myself._con.close();
                                    _myself._con = null;
                                    _myself._rs = null;
                                    _iteratorReferences.remove(_myself);
                                }
                                throw new NoSuchElementException();
                            }
                            _checkedNext = null;
                            // creator reads the current row; for waits it runs loadWait, a further
                            // query on the thread's connection, while this cursor stays open.
                            return creator.create(rs);
                        } catch (SQLException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                };
            }
        };
    }

    /**
     * Encodes a sorter as bytes for the sort column: strings as collation keys of the given
     * collator, instants as their ISO-8601 text, numbers as a fixed-width offset value, other
     * Serializable objects by Java serialization, and anything else as UTF-8 toString. Null stays
     * null, which stores SQL NULL.
     */
    private byte[] _translateSorterIntoBytes(Object sorterObject, Collator collator) {
        if (sorterObject == null) {
            return null;
        } else {
            // createWait and _getWaits both pass DEFAULTCOLLATOR, so stored strings and query
            // bounds are encoded by the same rules.
            if (sorterObject instanceof String) {
                String sorter = (String) sorterObject;
                CollationKey ck = collator.getCollationKey(sorter);
                return ck.toByteArray();
            } else {
                if (sorterObject instanceof Instant) {
                    // Instants become the US-ASCII bytes of Instant.toString.
                    Instant sorter = (Instant) sorterObject;
                    String timeString = sorter.toString();
                    return timeString.getBytes(StandardCharsets.US_ASCII);
                } else {
                    if (sorterObject instanceof Number) {
                        Number sorter = (Number) sorterObject;
                        // biggestInteger is the largest value that fits in _maxSorterLength-1
                        // two's-complement bytes, a 0x7F byte followed by 0xFF bytes; with a
                        // length of 9 it is 2^63-1, which has 19 digits. The length must be at
                        // least 2, or index 0 does not exist.
                        byte[] gazillionByteRepresentation = new byte[_maxSorterLength - 1];
                        gazillionByteRepresentation[0] = Byte.MAX_VALUE;
                        for (int i = 1; i < gazillionByteRepresentation.length; i++) {
                            gazillionByteRepresentation[i] = -1;
                        }
                        BigInteger biggestInteger = new BigInteger(gazillionByteRepresentation);
                        int biggestIntegerLength = biggestInteger.toString().length();
                        // The number goes through its decimal string, is shifted left by half the
                        // digit count of biggestInteger (9 places for 19 digits) and truncated
                        // toward zero, so 1.5 becomes 1500000000, and 1.0000000001 encodes the
                        // same as 1.
                        BigDecimal bd = new BigDecimal(sorter.toString());
                        bd = bd.movePointRight(biggestIntegerLength / 2);
                        BigInteger bi = bd.toBigInteger();
                        // Values beyond plus or minus biggestInteger are clamped, so all very
                        // large numbers share one encoding at each end of the range.
                        if (bi.signum() > 0 && bi.compareTo(biggestInteger) > 0) {
                            bi = biggestInteger;
                        } else {
                            if (bi.signum() < 0 && bi.abs().compareTo(biggestInteger) > 0) {
                                bi = biggestInteger.negate();
                            }
                        }
                        // Adding biggestInteger shifts the range to 0 through twice
                        // biggestInteger, so no encoding is negative: with a length of 9, -1.5
                        // becomes 9223372035354775807 and 1.5 becomes 9223372038354775807.
                        bi = bi.add(biggestInteger);
                        // toByteArray can add a leading zero sign byte, giving at most
                        // _maxSorterLength bytes; they are copied right-aligned with zero padding
                        // on the left, so every numeric sorter has the same big-endian width and
                        // unsigned bytewise comparison follows numeric order.
                        byte[] bytes = bi.toByteArray();
                        byte[] bytesB = new byte[_maxSorterLength];
                        for (int i = bytes.length - 1, y = bytesB.length - 1; i >= 0; i--, y--) {
                            bytesB[y] = bytes[i];
                        }
                        return bytesB;
                    } else {
                        // Other Serializable sorters use Java serialization and fall back to UTF-8
                        // toString bytes when serialization throws.
                        if (sorterObject instanceof Serializable) {
                            try {
                                return SerializationUtils.serialize((Serializable) sorterObject);
                            } catch (SerializationException ex) {
                                return sorterObject.toString().getBytes(Charsets.UTF_8);
                            }
                        } else {
                            return sorterObject.toString().getBytes(Charsets.UTF_8);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs an insert, update or delete on the calling thread's connection with positional
     * parameters and returns the affected row count; nothing becomes durable until commit.
     */
    private int _update(String sql, Object... parameters) {
        Connection con = _currentConnection.get();
        try {
            PreparedStatement ps = con.prepareStatement(sql);
            for (int i = 0; i < parameters.length; i++) {
                ps.setObject(i + 1, parameters[i]);
            }
            int ret = ps.executeUpdate();
            ps.close();
            return ret;
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Inserts a definition on its own pool connection and commits it immediately, apart from the
     * calling thread's unit of work; the deploy date is stored to the millisecond.
     */
    @Override
    public void createDefinition(DefinitionState state) {
        try (Connection con = _ds.getConnection()) { // returned to the pool when the insert fails too
            PreparedStatement ps = con.prepareStatement(new StringBuilder()
                    .append("insert into ")
                    .append(_appPrefix).append(DEF)
                    .append(" (cod, def, tim, ver) values(?,?,?,?)")
                    .toString());
            ps.setString(1, state.getCode());
            ps.setBytes(2, state.getDefinition());
            ps.setTimestamp(3, new java.sql.Timestamp(state.getDeployDate().toEpochMilli()));
            ps.setInt(4, state.getVersion());
            ps.executeUpdate();
            ps.close();
            con.commit();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Deletes by code on a separate connection committed at once; returns true when at least one
     * row was removed, so an unknown code gives false.
     */
    @Override
    public boolean deleteDefinition(String stateId) {
        int ret = 0;
        try {
            final Connection con = _ds.getConnection();
            PreparedStatement ps = con.prepareStatement(new StringBuilder()
                    .append("delete from ")
                    .append(_appPrefix).append(DEF)
                    .append(" where cod=?")
                    .toString());
            ps.setString(1, stateId);
            ret = ps.executeUpdate();
            ps.close();
            con.commit();
            con.close();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        return ret > 0;
    }

    /**
     * Streams every definition code from a dedicated connection in auto-commit mode, so the
     * connection is committed and closed when iteration ends or the iterator is collected. The
     * query has no order by, so the order is whatever the database returns.
     */
    @Override
    public Iterable<String> getDefinitionCodes() {
        try {
            final Connection con = _ds.getConnection();
            PreparedStatement ps = con.prepareStatement(new StringBuilder()
                    .append("select cod from ").append(_appPrefix).append(DEF)
                    .toString());
            final ResultSet rs = ps.executeQuery();
            return _getManyValues(con, rs, new Creator<String>() {
                @Override
                public String create(ResultSet rs) throws SQLException {
                    return rs.getString(1);
                }
            }, true);
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Counts definitions on the thread's connection; a count query returns exactly one row, so
     * _getOneValue never yields null here.
     */
    @Override
    public int getDefinitionCount() {
        return _getOneValue(new Creator<Integer>() {
            @Override
            public Integer create(ResultSet rs) throws SQLException {
                return rs.getInt(1);
            }
        }, new StringBuilder()
                .append("select count(cod) from ").append(_appPrefix).append(DEF)
                .toString()
        );

    }

    /**
     * Reads one definition on the thread's connection and returns it as a RunDefinitionState, or
     * null when the code is unknown; only the first matching row is used.
     */
    @Override
    public DefinitionState loadDefinition(String defCode) {
        final Connection con = _currentConnection.get();
        ResultSet rs = _getResultDontForgetToClose(con, new StringBuilder()
                .append("select def, tim, ver from ")
                .append(_appPrefix).append(DEF)
                .append(" where cod=?")
                .toString(),
                0, defCode
        );
        try {
            if (!rs.next()) {
                rs.close();
                return null;
            }
            byte[] definition = rs.getBytes(1);
            Instant deployDate = rs.getTimestamp(2).toInstant();
            int version = rs.getInt(3);
            rs.close();
            return new RunDefinitionState(defCode, definition, deployDate, version);
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Parallel state that keeps only its id and reads or changes the tot and cnt columns on every
     * call, within the calling thread's transaction.
     */
    public class UpdateableParallel implements ParallelState {

        private final String _id;

        public UpdateableParallel(String id) {
            this._id = id;
        }

        @Override
        public String getId() {
            return _id;
        }

        /**
         * The result is unboxed to long, so an id without a row throws NullPointerException here.
         */
        @Override
        public long getTotal() {
            return _getOneValue(new Creator<Long>() {
                @Override
                public Long create(ResultSet rs) throws SQLException {
                    return rs.getLong(1);
                }
            }, new StringBuilder().append("select tot from ").append(_appPrefix).append(PAR).append(" where id=?").toString(),
                    _id
            );
        }

        @Override
        public long getCount() {
            return _getOneValue(new Creator<Long>() {
                @Override
                public Long create(ResultSet rs) throws SQLException {
                    return rs.getLong(1);
                }
            }, new StringBuilder().append("select cnt from ").append(_appPrefix).append(PAR).append(" where id=?").toString(),
                    _id
            );
        }

        /**
         * The addition happens in SQL, so callers in different transactions add to the stored
         * value rather than overwrite it; an unknown id updates nothing.
         */
        @Override
        public void increaseTotalBy(long addendum) {
            _update(new StringBuilder().append("update ").append(_appPrefix).append(PAR).append(" set tot=tot+? where id=?").toString(),
                    addendum, _id
            );
        }

        /**
         * Adds to cnt and then reads tot minus cnt in the same transaction, so the result includes
         * this call's increment: tot 5, cnt 3 and addendum 1 return 1. synchronized orders only
         * callers that share this object.
         */
        @Override
        public synchronized long increaseCountByGetRemaining(long addendum) {
            _update(new StringBuilder().append("update ").append(_appPrefix).append(PAR).append(" set cnt=cnt+? where id=?").toString(),
                    addendum, _id
            );

            return _getOneValue(new Creator<Long>() {
                @Override
                public Long create(ResultSet rs) throws SQLException {
                    return rs.getLong(1);
                }
            }, new StringBuilder().append("select tot-cnt as ret from ").append(_appPrefix).append(PAR).append(" where id=?").toString(),
                    _id
            );
        }

        /**
         * Nothing to write, because every change was already sent by the update methods.
         */
        @Override
        public void persist() {
        }

    }

    /**
     * Inserts the initial id, total and count on the thread's connection and returns a view backed
     * by that row; the argument object is not kept.
     */
    @Override
    public ParallelState createParallel(ParallelState state) {
        _update(new StringBuilder()
                .append("insert into ")
                .append(_appPrefix).append(PAR)
                .append(" (id, tot, cnt) values(?,?,?)")
                .toString(),
                state.getId(),
                state.getTotal(),
                state.getCount()
        );
        return new UpdateableParallel(state.getId());
    }

    /**
     * No query runs here: the view reads the row on demand, so a missing id shows up only when a
     * getter or increment runs.
     */
    @Override
    public ParallelState loadParallel(String stateId) {
        return new UpdateableParallel(stateId);
    }

    /**
     * Writes one row per tag, or a single NOTAGS row when the wait has none, each with the
     * ordering bytes and the serialized sorter; loadWait and _getWaits rely on this row-per-tag
     * layout. A non-null sorter must be Serializable or the cast throws ClassCastException.
     */
    @Override
    public WaitState createWait(WaitState state) {

        byte[] sort;
        byte[] sortSer;
        Object sorter = state.getSorter();
        // Both encodings are computed once and repeated on every tag row: sort is what queries
        // compare, and sortser is what loadWait turns back into the object.
        if (sorter != null) {
            sort = _translateSorterIntoBytes(state.getSorter(), DEFAULTCOLLATOR);
            sortSer = SerializationUtils.serialize((Serializable) state.getSorter());
        } else {
            sort = null;
            sortSer = null;
        }
        // Stays true when tags is null or empty, and both cases lead to the NOTAGS row.
        boolean noTags = true;
        String[] tags = state.getTags();
        if (tags != null) {
            for (String tag : state.getTags()) {
                noTags = false;
                _update(new StringBuilder()
                        .append("insert into ")
                        .append(_appPrefix).append(WAIT)
                        .append(" (id,  cat, sec, tag, sort, sortser) values(?,?,?,?,?,?)")
                        .toString(),
                        state.getId(),
                        state.getCategory(),
                        state.getHandler(),
                        tag,
                        sort,
                        sortSer
                );
            }
        }

        // have to insert this one anyway to mark as with no tags
        if (noTags) {
            _update(new StringBuilder()
                    .append("insert into ")
                    .append(_appPrefix).append(WAIT)
                    .append(" (id,  cat, sec, tag, sort, sortser) values(?,?,?,?,?,?)")
                    .toString(),
                    state.getId(),
                    state.getCategory(),
                    state.getHandler(),
                    NOTAGS,
                    sort,
                    sortSer
            );
        }

        // The wrapper answers its getters from the given state rather than from the rows just
        // written.
        return new LoadedWait(state);
    }

    /**
     * Rebuilds a wait from its rows for one id and category: handler and sorter come from the
     * first row and each row adds its tag; null when no row matches.
     */
    @Override
    public WaitState loadWait(String category, String stateId) {
        final Connection con = _currentConnection.get();
        final ResultSet rs = _getResultDontForgetToClose(con, new StringBuilder()
                .append("select sec, tag, sortser from ")
                .append(_appPrefix).append(WAIT)
                .append(" where id=? and cat=?")
                .toString(),
                0, stateId, category
        );

        try {
            if (!rs.next()) {
                rs.close();
                return null;
            }

            String handler = rs.getString(1);
            byte[] sorterBytes = rs.getBytes(3);
            Object sorter;
            if (sorterBytes != null) {
                sorter = SerializationUtils.deserialize(sorterBytes);
            } else {
                sorter = null;
            }
            String[] tags;
            String tagTmp = rs.getString(2);

            // A NOTAGS first row yields an empty array; otherwise every remaining row is read as a
            // further tag, since the query selects only this id and category.
            if (tagTmp.equals(NOTAGS)) {
                tags = new String[0];
            } else {
                ArrayList<String> tagList = new ArrayList<>(3);
                tagList.add(tagTmp);
                while (rs.next()) {
                    tagList.add(rs.getString(2));
                }
                tags = new String[tagList.size()];
                for (int i = 0; i < tags.length; i++) {
                    tags[i] = tagList.get(i);
                }
            }

            rs.close();
            return new LoadedWait(new RunWaitState(stateId, category, handler, tags, sorter));
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * Wait state returned by createWait and loadWait; its getters delegate, and delete also
     * removes every row of the wait.
     */
    public class LoadedWait implements WaitState {

        private final WaitState _wrapped;

        public LoadedWait(WaitState wrapped) {
            this._wrapped = wrapped;
        }

        @Override
        public String getId() {
            return _wrapped.getId();
        }

        @Override
        public String getCategory() {
            return _wrapped.getCategory();
        }

        @Override
        public String getHandler() {
            return _wrapped.getHandler();
        }

        @Override
        public String[] getTags() {
            return _wrapped.getTags();
        }

        @Override
        public Object getSorter() {
            return _wrapped.getSorter();
        }

        /**
         * The wrapped delete runs first, then the rows for this id and category are deleted on the
         * thread's connection, to be committed with the caller's unit of work.
         */
        @Override
        public synchronized void delete() {
            _wrapped.delete();
            _update(new StringBuilder()
                    .append("delete from ")
                    .append(_appPrefix).append(WAIT)
                    .append(" where id=? and cat=?")
                    .toString(),
                    _wrapped.getId(),
                    _wrapped.getCategory()
            );
        }

        @Override
        public boolean isDeleted() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

    }

    /**
     * Step state that delegates to the wrapped state; only increaseRepeatNumberBy writes at once,
     * while leave time, history data and next step ids reach the database when persist is called.
     */
    public class UpdateableStep implements StepState {

        private final StepState _wrapped;

        public UpdateableStep(StepState wrapped) {
            this._wrapped = wrapped;
        }

        @Override
        public Map<String, Object> getHistoryData() {
            return _wrapped.getHistoryData();
        }

        @Override
        public Long getRepeatNumber() {
            return _wrapped.getRepeatNumber();
        }

        @Override
        public String[] getNextStepIds() {
            return _wrapped.getNextStepIds();
        }

        /**
         * Changes only the wrapped state; persist writes the result.
         */
        @Override
        public synchronized void setLeaveTimeAndHistoryDataAddNextStepIds(Instant time, Map<String, Object> historyData, String... nextStepIds) {
            _wrapped.setLeaveTimeAndHistoryDataAddNextStepIds(time, historyData, nextStepIds);
        }

        @Override
        public synchronized void setLeaveTimeAndAddNextStepIds(Instant time, String... nextStepIds) {
            _wrapped.setLeaveTimeAndAddNextStepIds(time, nextStepIds);
        }

        /**
         * Increments rptnum in SQL, then in the wrapped state; the value returned comes from the
         * wrapped state, not from the row.
         */
        @Override
        public synchronized long increaseRepeatNumberBy(long addendum) {
            _update(new StringBuilder().append("update ").append(_appPrefix).append(STEP).append(" set rptnum=rptnum+? where id=?").toString(),
                    addendum, _wrapped.getId()
            );
            return _wrapped.increaseRepeatNumberBy(addendum);
        }

        @Override
        public String getId() {
            return _wrapped.getId();
        }

        @Override
        public String getSequenceId() {
            return _wrapped.getSequenceId();
        }

        @Override
        public String getPreviousStepId() {
            return _wrapped.getPreviousStepId();
        }

        @Override
        public String getLeapId() {
            return _wrapped.getLeapId();
        }

        @Override
        public String getParallelId() {
            return _wrapped.getParallelId();
        }

        @Override
        public Long getParallelNumber() {
            return _wrapped.getParallelNumber();
        }

        @Override
        public String[] getForkIds() {
            return _wrapped.getForkIds();
        }

        @Override
        public String getDefinitionCode() {
            return _wrapped.getDefinitionCode();
        }

        @Override
        public String getItemId() {
            return _wrapped.getItemId();
        }

        @Override
        public Instant getStepTime() {
            return _wrapped.getStepTime();
        }

        @Override
        public Instant getLeaveTime() {
            return _wrapped.getLeaveTime();
        }

        @Override
        public void removeForkId(String forkId) {
            _wrapped.removeForkId(forkId);
        }

        /**
         * Writes history data, leave time and next step ids in one update. Ids are joined each
         * followed by a comma, so [a, b] becomes a,b, and an empty array gives an empty string,
         * which _loadStep reads back as no ids.
         */
        @Override
        public void persist() {
            byte[] mapB
                    = SerializationUtils.serialize(_recurSerializableOneWay(_wrapped.getHistoryData()));
            String[] nextStepIds = _wrapped.getNextStepIds();
            StringBuilder nexts = new StringBuilder();
            for (int i = 0; i < nextStepIds.length; i++) {
                nexts.append(nextStepIds[i]);
                nexts.append(',');
            }
            Instant time = _wrapped.getLeaveTime();
            // A null leave time is stored as SQL NULL, which the step queries treat as a current
            // step in excludeCurrent and excludeFinished.
            Timestamp timeStamp = time == null ? null : new java.sql.Timestamp(time.toEpochMilli());
            _update(new StringBuilder().append("update ").append(_appPrefix).append(STEP).append(" set dat=?, ftim=?, nextids=? where id=?").toString(),
                    mapB, timeStamp, nexts.toString(), _wrapped.getId()
            );
        }

    }

    /**
     * Arrays keep their component type when it is Serializable and otherwise become
     * Serializable[]; maps become LinkedHashMap in the source's iteration order, sets become
     * LinkedHashSet and other collections become ArrayList, each filled with converted elements.
     */
    private Serializable _recurSerializableOneWay(Object val) {
        // copies the value into serializable containers; non-serializable leaves are replaced with their string form
        if (val == null) {
            return null;
        } else {
            if (val.getClass().isArray()) {
                Class<? extends Serializable> componentType;
                Class tmpComponentType = val.getClass().getComponentType();
                // Primitive component types are not assignable to Serializable, so an int[]
                // becomes a Serializable[] holding boxed Integers.
                if (Serializable.class.isAssignableFrom(tmpComponentType)) {
                    componentType = tmpComponentType;
                } else {
                    componentType = Serializable.class;
                }
                // The copy has the source's length and each element is converted recursively, so
                // nested arrays are rebuilt as well.
                Object valA = java.lang.reflect.Array.newInstance(componentType, java.lang.reflect.Array.getLength(val));
                for (int i = 0; i < java.lang.reflect.Array.getLength(val); i++) {
                    Object valI = java.lang.reflect.Array.get(val, i);
                    java.lang.reflect.Array.set(valA, i, _recurSerializableOneWay(valI));
                }
                return (Serializable) valA;
            } else {
                if (val instanceof Map) {
                    // Values are rewritten in the copy, so the caller's map is left unchanged;
                    // setValue during iteration is allowed because no key is added or removed.
                    HashMap valM = new LinkedHashMap((Map) val); // to keep the order
                    for (Object tmp : valM.entrySet()) {
                        Map.Entry entry = (Map.Entry) tmp;
                        entry.setValue(_recurSerializableOneWay(entry.getValue()));
                    }
                    return valM;
                } else {
                    if (val instanceof Collection) {
                        if (val instanceof Set) {
                            // Converted elements that turn out equal, such as two objects with the
                            // same toString, collapse into one entry.
                            LinkedHashSet newSet = new LinkedHashSet(5);
                            for (Object valI : (Collection) val) {
                                newSet.add(_recurSerializableOneWay(valI));
                            }
                            return newSet;
                        } else {
                            // The copy keeps the source order and is rewritten in place, index by
                            // index.
                            ArrayList newList = new ArrayList((Collection) val);
                            for (int i = 0; i < newList.size(); i++) {
                                newList.set(i, _recurSerializableOneWay(newList.get(i)));
                            }
                            return newList;
                        }
                    } else {
                        // Serializable values are returned as is, without inspecting what they
                        // contain.
                        if (val instanceof Serializable) {
                            return (Serializable) val;
                        } else {
                            return val.toString();
                        }
                    }
                }
            }
        }
    }

    /**
     * Inserts the full step row on the thread's connection: fork and next ids joined with a
     * trailing comma each, times to the millisecond, and history data converted by
     * _recurSerializableOneWay before serialization, with null stored as NULL. getForkIds,
     * getNextStepIds and getStepTime must not return null.
     */
    @Override
    public StepState createStep(StepState state) {
        StringBuilder sb = new StringBuilder();
        for (String forkCurId : state.getForkIds()) {
            sb.append(forkCurId);
            sb.append(',');
        }
        String forkIdsAll = sb.toString();
        sb = new StringBuilder();
        for (String nextCurId : state.getNextStepIds()) {
            sb.append(nextCurId);
            sb.append(',');
        }
        String nextIdsAll = sb.toString();

        _update(new StringBuilder()
                .append("insert into ")
                .append(_appPrefix).append(STEP)
                .append(" (id, seqid, previd, leapid, prlid, rptnum, prlnum, nextids, forkids, stim, ftim, defcd, itemid, dat)"
                        + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
                .toString(),
                state.getId(),
                state.getSequenceId(),
                state.getPreviousStepId(),
                state.getLeapId(),
                state.getParallelId(),
                state.getRepeatNumber(),
                state.getParallelNumber(),
                nextIdsAll,
                forkIdsAll,
                new java.sql.Timestamp(state.getStepTime().toEpochMilli()),
                state.getLeaveTime() == null ? null : new java.sql.Timestamp(state.getLeaveTime().toEpochMilli()),
                state.getDefinitionCode(),
                state.getItemId(),
                state.getHistoryData() == null ? null : SerializationUtils.serialize(_recurSerializableOneWay(state.getHistoryData()))
        );
        // Returns the given state wrapped, not a copy read back from the row.
        return new UpdateableStep(state);
    }

    /**
     * Reads one step by id on the thread's connection and builds it through _loadStep; null when
     * no row matches.
     */
    @Override
    public UpdateableStep loadStep(String stateId) {
        final Connection con = _currentConnection.get();
        final ResultSet rs = _getResultDontForgetToClose(con, new StringBuilder()
                .append("select seqid, previd, leapid, prlid, rptnum, prlnum, nextids, forkids, stim, defcd, itemid, dat, ftim from ")
                .append(_appPrefix).append(STEP)
                .append(" where id=? ")
                .toString(),
                0, stateId
        );

        try {
            if (rs.next()) {
                UpdateableStep ret = _loadStep(stateId, rs);
                rs.close();
                return ret;
            } else {
                rs.close();
                return null;
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Maps the current row of a step query into a RunStepState wrapped in UpdateableStep; columns
     * are read by position, so loadStep and _getSteps must select them in this order, with the id
     * passed separately.
     */
    private UpdateableStep _loadStep(String stateId, ResultSet rs) throws SQLException {
        // do not close the res set!
        try {
            String nextIdsTmp = rs.getString(7);
            String[] nextIds;
            // A NULL or empty nextids gives an empty array; otherwise the trailing comma written
            // by createStep leaves no empty last element, because split drops trailing empty
            // strings.
            if (nextIdsTmp != null && !nextIdsTmp.isEmpty()) {
                nextIds = nextIdsTmp.split(",");
            } else {
                nextIds = new String[0];
            }
            byte[] tmp = rs.getBytes(12);
            Map<String, Object> data;
            if (tmp == null) {
                data = null;
            } else {
                data = (Map) SerializationUtils.deserialize(tmp);
            }
            Timestamp ltim = rs.getTimestamp(13);
            Instant leaveTime;
            if (ltim != null) {
                leaveTime = ltim.toInstant();
            } else {
                leaveTime = null;
            }
            // Column 6 is read with getLong, which gives 0 for SQL NULL, and column 8 must not be
            // NULL, since it is split without a null check.
            RunStepState ret = new RunStepState(stateId,
                    rs.getString(1),
                    rs.getString(2),
                    rs.getString(3),
                    rs.getString(4),
                    rs.getLong(6),
                    rs.getString(8).isEmpty() ? new String[0] : rs.getString(8).split(","),
                    rs.getString(10),
                    rs.getString(11),
                    rs.getTimestamp(9).toInstant(),
                    nextIds,
                    leaveTime,
                    data
            );
            return new UpdateableStep(ret);
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sequence state that remembers the serialized data, status ids and finish time it was created
     * or loaded with, so persist can skip the update when none of them changed.
     */
    public class UpdateableSequence implements SequenceState {

        private final SequenceState _wrapped;
        /**
         * Baseline for change detection; it is never refreshed after a write, so each persist
         * compares against the values from creation or load.
         */
        private byte[] _oldDataBytes;
        private String[] _oldStatus;
        private Instant _oldFtim;

        public UpdateableSequence(SequenceState wrapped, byte[] dataBytes) {
            this._wrapped = wrapped;
            this._oldDataBytes = dataBytes;
            String[] status = wrapped.getStatusIds();
            _oldStatus = new String[status.length];
            // The array is copied so that later changes to the wrapped state's array cannot alter
            // the baseline.
            System.arraycopy(status, 0, _oldStatus, 0, status.length);
            _oldFtim = wrapped.getFinishTime();
        }

        @Override
        public String getId() {
            return _wrapped.getId();
        }

        @Override
        public String getDefinitionCode() {
            return _wrapped.getDefinitionCode();
        }

        @Override
        public String[] getStatusIds() {
            return _wrapped.getStatusIds();
        }

        @Override
        public Map<String, Object> getData() {
            return _wrapped.getData();
        }

        @Override
        public Instant getStartTime() {
            return _wrapped.getStartTime();
        }

        @Override
        public Instant getFinishTime() {
            return _wrapped.getFinishTime();
        }

        /**
         * Writes data, status and finish time only when something differs from the baseline: a
         * finish time that changed, was set or was cleared, status ids differing in content or
         * order, or different serialized data bytes. Example: finish time still null and status
         * [a] grown to [a, b] triggers an update with stat a,b,.
         */
        @Override
        public void persist() {
            // Locks the wrapped state so status, data and finish time are read as one consistent
            // set.
            synchronized (_wrapped) {
                String[] status = _wrapped.getStatusIds();
                // The data map must be Serializable, or the cast throws ClassCastException.
                byte[] newMapB = SerializationUtils.serialize((Serializable) _wrapped.getData());
                Instant ftimI = _wrapped.getFinishTime();
                boolean doUpdate;
                if (ftimI != null) {
                    if (_oldFtim != null) {
                        doUpdate = !ftimI.equals(_oldFtim);
                    } else {
                        doUpdate = true;
                    }
                } else {
                    doUpdate = _oldFtim != null;
                }
                if (!doUpdate) {
                    doUpdate = !Arrays.equals(status, _oldStatus) || !Arrays.equals(_oldDataBytes, newMapB);
                }
                if (doUpdate) {
                    StringBuilder stats = new StringBuilder();
                    for (int i = 0; i < status.length; i++) {
                        stats.append(status[i]);
                        stats.append(',');
                    }
                    Timestamp ftim = ftimI == null ? null : new java.sql.Timestamp(ftimI.toEpochMilli());
                    _update(new StringBuilder().append("update ").append(_appPrefix).append(SEQ).append(" set dat=?, stat=?, ftim=? where id=?").toString(),
                            newMapB, stats.toString(), ftim, _wrapped.getId()
                    );
                }
            }
        }

        @Override
        public synchronized void setFinishTimeAndRemoveStatusIds(Instant time) {
            _wrapped.setFinishTimeAndRemoveStatusIds(time);
        }

        @Override
        public synchronized String[] addStatusIds(String... stateIds) {
            return _wrapped.addStatusIds(stateIds);
        }

        @Override
        public synchronized String[] removeStatusIds(String... stateIdsToRemove) {
            return _wrapped.removeStatusIds(stateIdsToRemove);
        }

    }

    /**
     * Inserts a sequence row with status ids joined by trailing commas, data serialized or NULL,
     * and start and finish times to the millisecond. The wrapper takes the inserted data bytes as
     * its baseline, so persisting unchanged data writes nothing.
     */
    @Override
    public SequenceState createSequence(SequenceState state) {
        StringBuilder sb = new StringBuilder();
        for (String curStatId : state.getStatusIds()) {
            sb.append(curStatId);
            sb.append(',');
        }
        Map<String, Object> data = state.getData();
        byte[] dat;
        if (data != null) {
            dat = SerializationUtils.serialize((Serializable) data);
        } else {
            dat = null;
        }
        Instant ftim = state.getFinishTime();

        _update(new StringBuilder().append("insert into ").append(_appPrefix).append(SEQ).append(" (id, defcd, stat, dat, stim, ftim) values (?,?,?,?,?,?)").toString(),
                state.getId(),
                state.getDefinitionCode(),
                sb.toString(),
                dat,
                new java.sql.Timestamp(state.getStartTime().toEpochMilli()),
                ftim != null ? new java.sql.Timestamp(state.getFinishTime().toEpochMilli()) : null
        );
        return new UpdateableSequence(state, dat);
    }

    /**
     * Loads one sequence by id on the thread's connection; null when absent.
     */
    @Override
    public UpdateableSequence loadSequence(String stateId) {
        final Connection con = _currentConnection.get();
        final ResultSet rs = _getResultDontForgetToClose(con, new StringBuilder()
                .append("select defcd, stat, dat, stim, ftim from ")
                .append(_appPrefix).append(SEQ)
                .append(" where id=? ")
                .toString(),
                0, stateId
        );

        try {
            if (rs.next()) {
                UpdateableSequence ret = _loadSequence(stateId, rs);
                rs.close();
                return ret;
            } else {
                rs.close();
                return null;
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds a sequence from the current row; defcd, stat, dat, stim and ftim must be columns 1 to
     * 5, the order shared by loadSequence and _getSequences, and the stored data bytes become the
     * wrapper's baseline.
     */
    private UpdateableSequence _loadSequence(String stateId, ResultSet rs) throws SQLException {

        String statIdsTmp = rs.getString(2);
        String[] statIds;
        // A NULL or empty stat means no status ids; the trailing comma leaves no empty element
        // after split.
        if (statIdsTmp != null && !statIdsTmp.isEmpty()) {
            statIds = statIdsTmp.split(",");
        } else {
            statIds = new String[0];
        }
        byte[] dat = rs.getBytes(3);
        Map<String, Object> data;
        if (dat == null) {
            data = null;
        } else {
            data = (Map) SerializationUtils.deserialize(dat);
        }
        Timestamp ltim = rs.getTimestamp(5);
        Instant leaveTime;
        if (ltim != null) {
            leaveTime = ltim.toInstant();
        } else {
            leaveTime = null;
        }
        RunSequenceState ret = new RunSequenceState(stateId,
                rs.getString(1),
                rs.getTimestamp(4).toInstant(),
                statIds,
                data,
                leaveTime
        );
        return new UpdateableSequence(ret, dat);
    }

    /**
     * Builds a dynamic query over the wait rows: each non-null filter adds an and condition with a
     * positional parameter, the first and then becomes where, and results are ordered by sort
     * bytes then id. Each distinct id, category and sort yields a WaitState loaded by loadWait, a
     * further query on the calling thread's connection.
     */
    private Iterable<WaitState> _getWaits(final String category, final String handler, final Object minSorter, final Object maxSorter,
            final String[] anyOfTags, final Boolean ascending, final int skip, final boolean autoCommit
    ) {
        StringBuilder sql = new StringBuilder();
        ArrayList<Object> params = new ArrayList<>(4);
        if (category != null) {
            sql.append(" and cat=? ");
            params.add(category);
        }
        if (handler != null) {
            sql.append(" and sec=? ");
            params.add(handler);
        }
        // Bounds are encoded the same way as stored sorters, so in byte order min is inclusive and
        // max exclusive.
        if (minSorter != null) {
            sql.append(" and sort>=? ");
            params.add(_translateSorterIntoBytes(minSorter, DEFAULTCOLLATOR));
        }
        if (maxSorter != null) {
            sql.append(" and sort<? ");
            params.add(_translateSorterIntoBytes(maxSorter, DEFAULTCOLLATOR));
        }
        // Null means no tag filter; an empty array selects only waits without tags through their
        // NOTAGS row; otherwise any listed tag matches, so {x, y} adds tag in (?,?).
        if (anyOfTags != null) {
            if (anyOfTags.length == 0) {
                sql.append(" and tag=? ");
                params.add(NOTAGS);
            } else {
                sql.append(" and tag in (");
                for (String tag : anyOfTags) {
                    sql.append("?,");
                    params.add(tag);
                }
                // Replaces the trailing comma of the placeholder list with the closing
                // parenthesis.
                sql.replace(sql.length() - 1, sql.length(), ")");
            }
        }

        // Every condition begins with the five characters of a space, and, and a space, so
        // replacing the first five turns the leading and into where.
        if (sql.length() > 0) {
            sql.replace(0, 5, " \nwhere ");
        }

        // distinct merges the per-tag rows of one wait, which share one sort value, so a wait
        // matching two requested tags is returned once.
        sql.insert(0, new StringBuilder().append("select distinct id, cat, sort \nfrom ").append(_appPrefix).append(WAIT).toString());
        // Null or true sorts ascending; ties on sort are broken by id in the same direction.
        if (ascending != null) {
            if (!ascending) {
                sql.append(" \norder by sort desc, id desc");
            } else {
                sql.append(" \norder by sort, id");
            }
        } else {
            sql.append(" \norder by sort, id");
        }

        Object[] paramsObj = new Object[params.size()];
        paramsObj = params.toArray(paramsObj);
        try {
            // The streaming form takes its own pool connection, released by the iterator; the
            // paged form uses the thread's connection, left open for the caller's commit.
            final Connection con = autoCommit ? _ds.getConnection() : _currentConnection.get();
            final ResultSet rs = _getResultDontForgetToClose(con, sql.toString(), skip, paramsObj);
            return _getManyValues(con, rs, new Creator<WaitState>() {
                @Override
                public WaitState create(ResultSet rs) throws SQLException {
                    return loadWait(rs.getString(2), rs.getString(1));
                }
            }, autoCommit);
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Streaming form: no skip, with its own connection committed and closed when iteration ends or
     * the iterator is collected.
     */
    @Override
    public Iterable<WaitState> getWaits(String category,
            String handler,
            Object minSorter,
            Object maxSorter,
            String[] anyOfTags,
            Boolean ascending
    ) {
        return _getWaits(category, handler, minSorter, maxSorter, anyOfTags, ascending, 0, true);
    }

    /**
     * Skips from rows by reading, then collects up to howMany waits on the thread's connection;
     * from 20 and howMany 10 give rows 21 to 30 in query order, or fewer near the end.
     */
    @Override
    public WaitState[] getWaits(String category,
            String handler,
            Object minSorter,
            Object maxSorter,
            String[] anyOfTags,
            Boolean ascending,
            int from,
            int howMany
    ) {
        ArrayList<WaitState> list = new ArrayList<>();
        for (WaitState state : _getWaits(category, handler, minSorter, maxSorter, anyOfTags, ascending, from, false)) {
            if (list.size() >= howMany) {
                break;
            } else {
                list.add(state);
            }
        }
        WaitState[] ret = new WaitState[list.size()];
        ret = list.toArray(ret);
        return ret;
    }

    /**
     * Uses the same scheme as _getWaits over the sequence table: half-open start and finish time
     * ranges and an optional definition code, with each row mapped directly by _loadSequence using
     * the id in column 6.
     */
    private Iterable<SequenceState> _getSequences(String definitionCode,
            Instant minStartTime, Instant maxStartTime, Instant minFinishTime, Instant maxFinishTime,
            Object dataSearch, boolean excludeFinished, boolean excludeCurrent, boolean sortByFinishTime, Boolean ascending,
            int skip, boolean autoCommit
    ) {
        StringBuilder sql = new StringBuilder();
        ArrayList<Object> params = new ArrayList<>(4);
        if (definitionCode != null) {
            sql.append(" and defcd=? ");
            params.add(definitionCode);
        }
        if (minStartTime != null) {
            sql.append(" and stim>=? ");
            params.add(new java.sql.Timestamp(minStartTime.toEpochMilli()));
        }
        if (maxStartTime != null) {
            sql.append(" and stim<? ");
            params.add(new java.sql.Timestamp(maxStartTime.toEpochMilli()));
        }
        if (minFinishTime != null) {
            sql.append(" and ftim>=? ");
            params.add(new java.sql.Timestamp(minFinishTime.toEpochMilli()));
        }
        if (maxFinishTime != null) {
            sql.append(" and ftim<? ");
            params.add(new java.sql.Timestamp(maxFinishTime.toEpochMilli()));
        }
        // excludeCurrent keeps only rows with a finish time and excludeFinished only rows without
        // one; both true select nothing.
        if (excludeCurrent) {
            sql.append(" and ftim is not null");
        }
        if (excludeFinished) {
            sql.append(" and ftim is null");
        }

        if (sql.length() > 0) {
            sql.replace(0, 5, " \nwhere ");
        }

        sql.insert(0, new StringBuilder().append("select defcd, stat, dat, stim, ftim, id \nfrom ").append(_appPrefix).append(SEQ).toString());
        // Only one time column orders the rows; rows with equal times have no further order.
        sql.append(" \norder by ");
        if (sortByFinishTime) {
            // Null ascending counts as ascending.
            if (ascending == null || ascending) {
                sql.append("ftim");
            } else {
                sql.append("ftim desc");
            }
        } else {
            if (ascending == null || ascending) {
                sql.append("stim");
            } else {
                sql.append("stim desc");
            }
        }

        Object[] paramsObj = new Object[params.size()];
        paramsObj = params.toArray(paramsObj);
        try {
            final Connection con = autoCommit ? _ds.getConnection() : _currentConnection.get();
            final ResultSet rs = _getResultDontForgetToClose(con, sql.toString(), skip, paramsObj);
            return _getManyValues(con, rs, new Creator<SequenceState>() {
                @Override
                public SequenceState create(ResultSet rs) throws SQLException {
                    return _loadSequence(rs.getString(6), rs);
                }
            }, autoCommit);
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Iterable<SequenceState> getSequences(String definitionCode,
            Instant minStartTime, Instant maxStartTime, Instant minFinishTime, Instant maxFinishTime,
            Object dataSearch, boolean excludeFinished, boolean excludeCurrent, boolean sortByFinishTime, Boolean ascending
    ) {

        return _getSequences(definitionCode, minStartTime, maxStartTime, minFinishTime, maxFinishTime, dataSearch,
                excludeFinished, excludeCurrent, sortByFinishTime, ascending, 0, true
        );
    }

    /**
     * Paged form on the thread's connection: from rows are skipped by reading and at most howMany
     * sequences are returned.
     */
    @Override
    public SequenceState[] getSequences(String definitionCode,
            Instant minStartTime, Instant maxStartTime, Instant minFinishTime, Instant maxFinishTime,
            Object dataSearch, boolean excludeFinished, boolean excludeCurrent, boolean sortByFinishTime, Boolean ascending,
            int from, int howMany
    ) {
        ArrayList<SequenceState> list = new ArrayList<>();
        for (SequenceState state : _getSequences(definitionCode, minStartTime, maxStartTime, minFinishTime, maxFinishTime, dataSearch,
                excludeFinished, excludeCurrent, sortByFinishTime, ascending, from, false
        )) {
            if (list.size() >= howMany) {
                break;
            } else {
                list.add(state);
            }
        }
        SequenceState[] ret = new SequenceState[list.size()];
        ret = list.toArray(ret);
        return ret;
    }

    /**
     * Step version of the same scheme, adding sequence, definition and item filters; ascending is
     * a primitive here, so there is no null default.
     */
    private Iterable<StepState> _getSteps(
            String sequenceId,
            String modelCode,
            String itemId,
            Instant minStepTime,
            Instant maxStepTime,
            Instant minLeaveTime,
            Instant maxLeaveTime,
            Object dataSearch,
            boolean excludeFinished,
            boolean excludeCurrent,
            boolean sortByLeaveTime,
            boolean ascending,
            int skip,
            boolean autoCommit
    ) {
        StringBuilder sql = new StringBuilder();
        ArrayList<Object> params = new ArrayList<>(4);
        if (sequenceId != null) {
            sql.append(" and seqid=? ");
            params.add(sequenceId);
        }
        if (modelCode != null) {
            sql.append(" and defcd=? ");
            params.add(modelCode);
        }
        if (itemId != null) {
            sql.append(" and itemid=? ");
            params.add(itemId);
        }
        if (minStepTime != null) {
            sql.append(" and stim>=? ");
            params.add(new java.sql.Timestamp(minStepTime.toEpochMilli()));
        }
        if (maxStepTime != null) {
            sql.append(" and stim<? ");
            params.add(new java.sql.Timestamp(maxStepTime.toEpochMilli()));
        }
        if (minLeaveTime != null) {
            sql.append(" and ftim>=? ");
            params.add(new java.sql.Timestamp(minLeaveTime.toEpochMilli()));
        }
        if (maxLeaveTime != null) {
            sql.append(" and ftim<? ");
            params.add(new java.sql.Timestamp(maxLeaveTime.toEpochMilli()));
        }
        if (excludeCurrent) {
            sql.append(" and ftim is not null");
        }
        if (excludeFinished) {
            sql.append(" and ftim is null");
        }

        if (sql.length() > 0) {
            sql.replace(0, 5, " \nwhere ");
        }

        // Columns 1 to 13 match _loadStep's positions, and id is appended as column 14 for the
        // creator.
        sql.insert(0, new StringBuilder().append("select "
                + "seqid, previd, leapid, prlid, rptnum, prlnum, nextids, forkids, stim, defcd, itemid, dat, ftim, id \nfrom ")
                .append(_appPrefix).append(STEP).toString()
        );
        sql.append(" \norder by ");
        if (sortByLeaveTime) {
            if (ascending) {
                sql.append("ftim");
            } else {
                sql.append("ftim desc");
            }
        } else {
            if (ascending) {
                sql.append("stim");
            } else {
                sql.append("stim desc");
            }
        }

        Object[] paramsObj = new Object[params.size()];
        paramsObj = params.toArray(paramsObj);
        try {
            final Connection con = autoCommit ? _ds.getConnection() : _currentConnection.get();
            final ResultSet rs = _getResultDontForgetToClose(con, sql.toString(), skip, paramsObj);
            return _getManyValues(con, rs, new Creator<StepState>() {
                @Override
                public StepState create(ResultSet rs) throws SQLException {
                    return _loadStep(rs.getString(14), rs);
                }
            }, autoCommit);
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Streaming form with its own connection, released when iteration ends or the iterator is
     * collected.
     */
    @Override
    public Iterable<StepState> getSteps(String sequenceId,
            String modelCode,
            String itemId,
            Instant minStepTime,
            Instant maxStepTime,
            Instant minLeaveTime,
            Instant maxLeaveTime,
            Object dataSearch,
            boolean excludeFinished,
            boolean excludeCurrent,
            boolean sortByLeaveTime,
            boolean ascending
    ) {

        return _getSteps(sequenceId, modelCode, itemId, minStepTime, maxStepTime, minLeaveTime, maxLeaveTime, dataSearch,
                excludeFinished, excludeCurrent, sortByLeaveTime, ascending, 0, true
        );
    }

    /**
     * Paged form on the thread's connection: from rows are skipped by reading and at most howMany
     * steps are returned.
     */
    @Override
    public StepState[] getSteps(String sequenceId,
            String modelCode,
            String itemId,
            Instant minStepTime,
            Instant maxStepTime,
            Instant minLeaveTime,
            Instant maxLeaveTime,
            Object dataSearch,
            boolean excludeFinished,
            boolean excludeCurrent,
            boolean sortByLeaveTime,
            boolean ascending,
            int from,
            int howMany
    ) {
        ArrayList<StepState> list = new ArrayList<>();
        for (StepState state : _getSteps(sequenceId, modelCode, itemId, minStepTime, maxStepTime, minLeaveTime, maxLeaveTime,
                dataSearch, excludeFinished, excludeCurrent,
                sortByLeaveTime, ascending, from, false
        )) {
            if (list.size() >= howMany) {
                break;
            } else {
                list.add(state);
            }
        }
        StepState[] ret = new StepState[list.size()];
        ret = list.toArray(ret);
        return ret;
    }

    /**
     * Maps the current row of a result set to a value without moving the cursor; used by
     * _getOneValue, activate and the streaming iterators.
     */
    private interface Creator<T> {

        T create(ResultSet rs) throws SQLException;

    }

}
