package com.ibm.coderally.web.db.couch;

/**
 * This POJO represents the ektorp compliant BLOB-style object used to store race data
 */
public class CouchDBRaceData {
    /**
     * Null until set. The setter and getter share the same array instance.
     */
    private byte[] raceData = null;

    public byte[] getRaceData() {
        return raceData;
    }

    public void setRaceData(byte[] raceData) {
        this.raceData = raceData;
    }    

}
