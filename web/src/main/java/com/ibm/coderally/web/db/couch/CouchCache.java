/*
 * Keeps an in-memory key-value cache of string entries that mirrors a CouchDB database, built once
 * as a singleton when the class loads. The constructor retries the connection for up to two
 * minutes, preloads every non-race-data document into the hard-reference map, rebuilds the next
 * index counters from the highest stored entry numbers, then starts a daemon writer thread. Each
 * write updates the in-memory map at once under the shared lock and is queued for the writer. The
 * writer batches queued writes, keeps only the newest value per key, looks up current revisions
 * and sends one bulk update. Race-data keys live in a separate map whose older entries become soft
 * references and are re-read from the database once cleared.
 */
package com.ibm.coderally.web.db.couch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.StringReader;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

import org.ektorp.CouchDbConnector;
import org.ektorp.CouchDbInstance;
import org.ektorp.DocumentOperationResult;
import org.ektorp.ViewQuery;
import org.ektorp.ViewResult;
import org.ektorp.http.HttpClient;
import org.ektorp.http.StdHttpClient;
import org.ektorp.impl.StdCouchDbInstance;
import org.ektorp.support.CouchDbDocument;

/**
 * This class is a particular type of cache for micro-blobs of data which is
 * backed by a Couch DB instance.
 */
public class CouchCache {

    /**
     * Auto-create a database and connect to it.
     */
    private void initConnection() {

        // Stays false until the connector exists, so the finally block clears both handles after
        // any exception thrown below, leaving the constructor's retry loop to try again.
        boolean connectionSuccess = false;
        try {
            String url = null;
            String username = null;
            String password = null;

            // read the Cloudant credentials from the VCAP_SERVICES environment variable
            String vcapServicesVar = System.getenv("VCAP_SERVICES");
            // Without the variable, url, username and password stay null and are passed to the
            // client builder as they are.
            if (vcapServicesVar != null) {
                JsonReader reader = Json.createReader(new StringReader(vcapServicesVar));
                JsonObject obj = reader.readObject();
                for (Object child : obj.values()) {
                    // Picks the first top-level service array whose text mentions .cloudant.com;
                    // the break stops the scan at the first element that yields credentials.
                    if (child instanceof JsonArray && child.toString().toLowerCase().contains(".cloudant.com")) {
                        JsonArray array = (JsonArray) child;
                        JsonObject jo = (JsonObject) array.get(0);
                        if (jo.toString().toLowerCase().contains("cloudant.com")) {
                            JsonObject credentials = jo.getJsonObject("credentials");
                            url = credentials.getString("url");
                            username = credentials.getString("username");
                            password = credentials.getString("password");
                            break;
                        }
                    }
                }
            }

            try {
                // build an authenticated http client
                HttpClient authenticatedHttpClient = new StdHttpClient.Builder().socketTimeout(60 * 1000).connectionTimeout(60 * 1000)
                        .url(url).username(username).password(password).build();

                db = new StdCouchDbInstance(authenticatedHttpClient);

            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }

            // Passing true makes ektorp create the database if it does not exist yet.
            dbc = db.createConnector(MAIN_DB_NAME, true);

            connectionSuccess = true;

        } finally {
            if (!connectionSuccess) {
                dbc = null;
                db = null;
            }
        }
    }

    /**
     * Runs once from the static initializer; a failure here surfaces to callers as an
     * ExceptionInInitializerError on first use of the class.
     */
    private CouchCache() {

        // Deadline is now plus 120,000,000,000 ns; attempts continue until that point, with a 2000
        // ms pause after each failure.
        long expireTimeInNanos = System.nanoTime() + TimeUnit.NANOSECONDS.convert(2, TimeUnit.MINUTES);

        while (System.nanoTime() < expireTimeInNanos) {
            System.err.println("* Attempting to connect to couch db instance.");
            try {
                initConnection();
            } catch (Throwable t) {
                t.printStackTrace();

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {

                }
                continue;
            }
            // Reached only when initConnection returned normally, which leaves dbc set.
            break;
        }

        // Still null when every attempt failed, because initConnection's finally block nulls dbc
        // on each failure.
        if (dbc == null)
            throw new RuntimeException("Unable to connect to couch db instance.");

        System.err.println("* Connected to couch db instance.");

        // Runs before writeThread is assigned, so the index counters that preload writes through
        // putToMap update memory only and are not queued to the database.
        preload();

        // The writer shares this connector; all connector calls in both threads synchronize on
        // dbc.
        writeThread = new CouchCacheWriteThread(dbc);
        writeThread.start();
    }

    /**
     * Null while preload runs, which putToMap checks before queuing a write.
     */
    private final CouchCacheWriteThread writeThread;

    private static final String MAIN_DB_NAME = "my_database";

    private static final boolean DEBUG_DISCONNECT_DB = false;

    private static final boolean DEBUG_SHOW_CACHE_WRITES = false;
    private static final boolean DEBUG_SHOW_REMOTE_DB_WRITES = false;
    private static final boolean DEBUG_SHOW_CACHE_READS = false;
    /**
     * The only debug flag read in this code, by getFromMap when a race-data value has to be
     * fetched from the database.
     */
    private static final boolean DEBUG_SHOW_REMOTE_DB_READS = true;

    private static final CouchCache instance = new CouchCache();

    public static CouchCache getInstance() {
        return instance;
    }

    /**
     * Guards both maps; connector calls use the dbc monitor instead, so a slow database read does
     * not block map access.
     */
    private final Object lock = new Object();

    /**
     * We keep ektorp race data entries separate since they are more likely to
     * put pressure on the java heap. Entries older than two minutes are
     * converted to soft references.
     */
    private final Map<String, CouchRaceDataReference> raceDataCache = new HashMap<String, CouchRaceDataReference>();

    /**
     * Everything else goes into here but are always hard references for fast
     * access.
     */
    private final Map<String, CouchReference<String>> cache = new HashMap<String, CouchReference<String>>();

    protected CouchDbInstance db;
    private CouchDbConnector dbc;

    /**
     * Load all entries except race data into memory and restore the index
     * counters.
     */
    private void preload() {

        // Rough size estimate from the default-charset byte lengths of each key and value; it is
        // only logged.
        long sizeInBytes = 0;
        long startTimeInNanos = System.nanoTime();
        boolean preloadSuccess = false;
        try {
            System.err.println("* Preloading all database entries.");

            synchronized (lock) {
                // Race-data keys are filtered out here so they are never loaded eagerly;
                // getFromMap fetches them on demand.
                List<String> allDocIds = dbc.getAllDocIds();
                List<String> requestedDocIds = new ArrayList<String>();
                for (String key : allDocIds) {
                    if (isRaceDataKey(key))
                        continue;
                    requestedDocIds.add(key);
                }

                // One all-docs request with include_docs, restricted to the filtered ids, fetches
                // every remaining document at once.
                ViewQuery q = new ViewQuery().allDocs().includeDocs(true).keys(requestedDocIds);
                ViewResult vr = dbc.queryView(q);
                for (ViewResult.Row r : vr.getRows()) {
                    // Every preloaded document is expected to carry a "value" field, as written by
                    // CouchJsonValue.
                    String value = r.getDocAsNode().get("value").textValue();
                    cache.put(r.getKey(), new CouchReference<String>(value));

                    sizeInBytes += r.getKey().getBytes().length + value.getBytes().length;

                    System.err.println("[preload] " + r.getKey() + " <- " + value);
                }

                // For keys RACE-entry-3 and RACE-entry-7 this returns 7, so RACE-index becomes
                // "8"; -1 means no entries, and the counter is then left as loaded.
                int highestRaceIndex = getHighestIndex("RACE-entry");
                if (highestRaceIndex != -1)
                    putToMap("RACE-index", Integer.toString(highestRaceIndex + 1));

                int highestVehicleIndex = getHighestIndex("VEHICLE-entry");
                if (highestVehicleIndex != -1)
                    putToMap("VEHICLE-index", Integer.toString(highestVehicleIndex + 1));

                int highestRaceEntryIndex = getHighestIndex("RACE_ENTRY-entry");
                if (highestRaceEntryIndex != -1)
                    putToMap("RACE_ENTRY-index", Integer.toString(highestRaceEntryIndex + 1));

                int highestUserIndex = getHighestIndex("USER-entry");
                if (highestUserIndex != -1)
                    putToMap("USER-index", Integer.toString(highestUserIndex + 1));

                int highestLogEntryIndex = getHighestIndex("LOG_ENTRY-entry");
                if (highestLogEntryIndex != -1)
                    putToMap("LOG_ENTRY-index", Integer.toString(highestLogEntryIndex + 1));
            }

            System.err.println("* Preload complete. Elapsed time: " + TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTimeInNanos, TimeUnit.NANOSECONDS)
                    + " msecs. Total estimated size (excluding race data): " + (sizeInBytes / 1024) + "KB");

            preloadSuccess = true;
        } finally {
            // On any failure both handles are nulled so later calls throw IllegalStateException,
            // while the exception itself still propagates out of the constructor.
            if (!preloadSuccess) {
                db = null;
                dbc = null;
            }
        }
    }

    /**
     * Scans cached keys containing indexName and parses the text after the last hyphen as an int,
     * e.g. "USER-entry-12" gives 12; a non-numeric suffix throws NumberFormatException and aborts
     * preload.
     */
    private int getHighestIndex(String indexName) {
        int highestVal = -1;
        List<KeyValue> entries = getAllMapEntries(indexName);
        if (entries != null) {
            for (KeyValue kv : entries) {

                int index = kv.getKey().lastIndexOf("-");
                int documentIdNum = Integer.parseInt(kv.getKey().substring(index + 1).trim());
                highestVal = Math.max(documentIdNum, highestVal);
            }
        }
        return highestVal;
    }

    /**
     * Updates memory synchronously and leaves persistence to the writer thread, so a value is
     * readable at once but reaches the database up to about 100 ms later or after the next batch
     * succeeds.
     */
    public void putToMap(String key, String value) {

        if (dbc == null || db == null)
            throw new IllegalStateException("Database was not properly initialized.");

        synchronized (lock) {

            if (isRaceDataKey(key)) {
                // Cutoff is now minus two minutes; any hard entry created before it is more than
                // two minutes old.
                long expireTime = System.nanoTime() - TimeUnit.NANOSECONDS.convert(2, TimeUnit.MINUTES);

                // convert a value if it is older than 2 minutes to a soft
                // reference
                Iterator<Map.Entry<String, CouchRaceDataReference>> it = raceDataCache.entrySet().iterator();
                // Each race-data write sweeps the whole race-data map, so its cost grows with the
                // number of race-data keys.
                while (it.hasNext()) {
                    Map.Entry<String, CouchRaceDataReference> e = it.next();
                    CouchRaceDataReference ref = e.getValue();

                    if (ref.isSoft())
                        continue;

                    if (ref.getCreationTimeInNanos() < expireTime)
                        ref.convertToSoft();
                }

                // The new value starts as a hard reference with a fresh creation time, replacing
                // any earlier entry for the key.
                CouchRaceDataReference ref = new CouchRaceDataReference(value);
                raceDataCache.put(key, ref);
            } else
                cache.put(key, new CouchReference<String>(value));
        }

        // Queued outside the lock so waiting on writeThreadLock never holds up map readers.
        if (writeThread != null)
            writeThread.addKeyValue(new KeyValue(key, value));
    }

    /**
     * Matches the marker anywhere in the key, not only as a prefix.
     */
    public boolean isRaceDataKey(String key) {
        return key.contains("RACE_DATA-");
    }

    /**
     * Returns null for an unknown key; only race-data keys can trigger a database read, since all
     * other documents were preloaded and every write updates the cache.
     */
    public String getFromMap(String key) {

        if (dbc == null || db == null)
            throw new IllegalStateException("Database was not properly initialized.");

        if (isRaceDataKey(key)) {
            // The outer lock covers only the map lookup; ref.get() uses the reference's own lock.
            CouchRaceDataReference ref;
            synchronized (lock) {
                ref = raceDataCache.get(key);
            }

            String valueStr = null;

            if (ref != null)
                valueStr = ref.get();

            // Null either because the key was never cached here or because the garbage collector
            // cleared the soft reference.
            if (valueStr == null) {
                // ref doesn't exist or the soft reference was cleared.
                // find always returns a JsonNode if it is
                // requested and the object isn't null
                JsonNode json = null;
                // lock access to the dbc
                synchronized (dbc) {
                    json = dbc.find(JsonNode.class, key);
                }

                // A missing document leaves the result null and caches nothing, so the next call
                // queries the database again.
                if (json == null)
                    valueStr = null;
                else {
                    valueStr = json.get("value").textValue();

                    synchronized (lock) {
                        // The re-read value is cached as a new hard reference with a new creation
                        // time, so it stays strong for another two minutes.
                        raceDataCache.put(key, new CouchRaceDataReference(valueStr));
                    }
                }
                if (DEBUG_SHOW_REMOTE_DB_READS)
                    System.err.println(key + " <- " + valueStr);
            }
            return valueStr;
        } else {
            // Non-race-data reads never touch the database.
            synchronized (lock) {
                String valueStr = null;
                CouchReference<String> value = cache.get(key);
                if (value == null)
                    valueStr = null;
                else
                    valueStr = value.get();
                return valueStr;
            }
        }
    }

    /**
     * Returns a new list on each call, empty when nothing matches; race-data entries are never
     * included because only the hard-reference map is scanned.
     */
    public List<KeyValue> getAllMapEntries(String substring) {

        if (dbc == null || db == null)
            throw new IllegalStateException("Database was not properly initialized.");

        List<KeyValue> result = new ArrayList<KeyValue>();

        synchronized (lock) {
            for (Map.Entry<String, CouchReference<String>> e : cache.entrySet()) {

                String key = e.getKey();

                if (!key.contains(substring))
                    continue;

                String value = e.getValue().get();
                result.add(new KeyValue(key, value));
            }
        }

        return result;
    }

    /**
     * Shape of each stored document: the id and revision come from CouchDbDocument, and the
     * "value" field is what preload and getFromMap read back.
     */
    public static class CouchJsonValue extends CouchDbDocument {
        private static final long serialVersionUID = 1L;

        private String value;

        public void setValue(String s) {
            this.value = s;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Single consumer of the write queue; as a daemon thread it does not keep the JVM alive on
     * shutdown.
     */
    private static class CouchCacheWriteThread extends Thread {
        private final Object writeThreadLock = new Object();
        /**
         * Filled by addKeyValue and drained by run, always under writeThreadLock.
         */
        private final List<Pair> valuestoWrite = new ArrayList<Pair>();
        private final CouchDbConnector dbc;

        public CouchCacheWriteThread(CouchDbConnector dbc) {
            setDaemon(true);
            this.dbc = dbc;
        }

        /**
         * node holds the current database document found by bulkGet, or null when the key has no
         * document yet.
         */
        private static class Pair {
            KeyValue value;
            Object node;
            long addTimeInNanos;
        }

        @Override
        public void run() {
            List<Pair> localCopy = new ArrayList<Pair>();

            while (true) {
                try {
                    synchronized (writeThreadLock) {
                        try {
                            // Waits at most 100 ms, or less when addKeyValue notifies, then drains
                            // everything queued so far.
                            writeThreadLock.wait(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // localCopy is cleared only after a batch is sent, so a batch that threw
                        // is retried together with newly queued values.
                        localCopy.addAll(valuestoWrite);
                        valuestoWrite.clear();
                    }

                    // Only write if there is something to write.
                    if (localCopy.size() > 0) {
                        // sort localcopy so that the newest entries come first
                        Collections.sort(localCopy, new Comparator<Pair>() {
                            @Override
                            public int compare(Pair o1, Pair o2) {
                                // Sorts newest first: with times 5 and 9, o2 - o1 = 4 > 0 gives
                                // +1, placing 5 after 9; returning the sign avoids truncating the
                                // long difference to int.
                                long diff = o2.addTimeInNanos - o1.addTimeInNanos;
                                if (diff == 0) {
                                    return 0;
                                }

                                return diff > 0 ? +1 : -1;
                            }
                        });

                        // Only remove a duplicate if it is older; the first
                        // occurrence of a key has the newest data.
                        Map<String, Boolean> idsSeen = new HashMap<String, Boolean>();
                        // Keeps only the first, newest occurrence of each key; putting A="1" then
                        // A="2" in one batch writes only "2".
                        Iterator<Pair> it = localCopy.iterator();
                        while (it.hasNext()) {
                            Pair kv = it.next();

                            // this element is a duplicate of a newer element.
                            if (idsSeen.containsKey(kv.value.key)) {
                                it.remove();
                                continue;
                            }

                            idsSeen.put(kv.value.key, true);
                        }

                        // Fetches the current documents so their revisions can be sent; CouchDB
                        // rejects an update to an existing id without the matching revision as a
                        // conflict.
                        bulkGet(localCopy);
                        
                        List<CouchJsonValue> valuesToWrite = new ArrayList<CouchJsonValue>();
                        
                        for(Pair pair : localCopy){
                        	CouchJsonValue v = new CouchJsonValue();
                        	// Existing documents reuse their _id and _rev so the bulk request
                        	// updates them; new keys get the key as id and no revision, so they
                        	// are created.
                        	if (pair.node != null) {
                                JsonNode json = (JsonNode) pair.node;
                                v.setRevision(json.get("_rev").textValue());
                                v.setId(json.get("_id").textValue());
                            } else
                                v.setId(pair.value.key);
                            v.setValue(pair.value.value);
                            valuesToWrite.add(v);
                        }

                        List<DocumentOperationResult> result = null;

                        // lock access to the dbc
                        synchronized (dbc) {
                            // One bulk request per batch; per-document failures are only printed
                            // below, and the batch is still cleared.
                            result = dbc.executeBulk(valuesToWrite);
                        }
                        for (DocumentOperationResult dor : result) {
                            if (dor.isErroneous())
                                System.err.println(dor.getError() + " " + dor.getReason());
                        }
                        localCopy.clear();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {

                    }
                }
            }
        }

        /**
         * Looks up all batch keys in one request; ignoreNotFound stops missing ids from failing
         * the query, and each row is matched to its Pair by key.
         */
        private void bulkGet(List<Pair> values) {
            List<String> docIds = new ArrayList<String>();
            for (Pair p : values) {
                docIds.add(p.value.getKey());
            }

            ViewQuery q = new ViewQuery().allDocs().includeDocs(true).keys(docIds);
            q.setIgnoreNotFound(true);

            ViewResult vr = null;
            synchronized (dbc) {
                vr = dbc.queryView(q);
            }
            for (ViewResult.Row r : vr.getRows()) {
                for (Pair p : values) {
                    if (p.value.getKey().equals(r.getKey())) {
                        p.node = r.getDocAsNode();
                        // A row without a document comes back as NullNode and is treated like a
                        // key with no document, so a new document is written.
                        if (p.node instanceof NullNode)
                            p.node = null;
                        break;
                    }
                }
            }
        }

        public void addKeyValue(KeyValue kv) {
            // The timestamp is taken before acquiring the lock, and it decides which value for a
            // key survives deduplication.
            long addTime = System.nanoTime();
            synchronized (writeThreadLock) {
                Pair p = new Pair();
                p.node = null;
                p.value = kv;
                p.addTimeInNanos = addTime;
                valuestoWrite.add(p);
                // Wakes the writer early instead of letting it wait out the rest of its 100 ms
                // timeout.
                writeThreadLock.notify();
            }
        }
    }

    /**
     * Holds a race-data value strongly at first and softly after convertToSoft, a one-way change;
     * its own lock lets getFromMap call get() outside the outer lock.
     */
    private static class CouchRaceDataReference {
        private final Object lock = new Object();
        private String raceData = null;
        private SoftReference<String> softRaceData = null;
        private final long creationTimeInNanos;
        private boolean isSoft = false;

        public CouchRaceDataReference(String raceData) {
            this.raceData = raceData;
            this.creationTimeInNanos = System.nanoTime();
        }

        public long getCreationTimeInNanos() {
            synchronized (lock) {
                return this.creationTimeInNanos;
            }
        }

        /**
         * Return the strong reference if it is set to a strong reference.
         * Otherwise return the soft reference if it can be obtained.
         */
        public String get() {
            synchronized (lock) {
                if (isSoft)
                    return softRaceData.get();
                else
                    return raceData;
            }
        }

        /**
         * Repeated calls do nothing after the first; dropping raceData leaves the soft reference
         * as the only link the cache holds.
         */
        public void convertToSoft() {
            synchronized (lock) {
                if (isSoft)
                    return;
                softRaceData = new SoftReference<String>(raceData);
                raceData = null;
                isSoft = true;
            }
        }

        public boolean isSoft() {
            synchronized (lock) {
                return isSoft;
            }
        }
    }

    /**
     * Plain holder that keeps its value strongly for the lifetime of the cache entry.
     */
    private static class CouchReference<T> {

        private T inner;

        public CouchReference(T obj) {
            inner = obj;
        }

        public T get() {
            return inner;
        }

        @Override
        public String toString() {
            return inner != null ? inner.toString() : "null";
        }
    }

    /**
     * Immutable key-value pair passed from putToMap to the writer queue and returned by
     * getAllMapEntries.
     */
    static class KeyValue {
        private final String key;
        private final String value;

        public KeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}
