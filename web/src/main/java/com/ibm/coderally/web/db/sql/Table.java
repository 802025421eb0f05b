package com.ibm.coderally.web.db.sql;

/**
 * This is the interface for working with DB calls. There are 5 basic methods:
 * selectWhere, insert, update, delete, and getters. These methods wrap the DB
 * calls (such as a prepared statement to insert a row in a table). They do NOT
 * wrap the grander query calls, such as 'Get all the users who have a name
 * starting with a.'
 */
public interface Table {

    /**
     * The IBM statement which describes prohibited uses of IBM-owned code
     */
    public static final String copyrightStatement = """
        [Restricted Materials of IBM] - Use restricted, please refer to the "SOURCE
        COMPONENTS AND SAMPLE MATERIALS" and the "PROHIBITED USES" terms and
        conditions in the IBM International License Agreement for non warranted IBM
        software (ILA).
        
        Code Rally
        
        (c) Copyright IBM Corporation 2012, 2015.
        
        U.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with IBM Corp.
        From the ILA for non warranted IBM software:
        
        SOURCE COMPONENTS AND SAMPLE MATERIALS
        
        The Program may include some components in source code form ("Source
        Components") and other materials identified as Sample Materials. Licensee
        may copy and modify Source Components and Sample Materials for internal use
        only provided such use is within the limits of the license rights under this
        Agreement, provided however that Licensee may not alter or delete any
        copyright information or notices contained in the Source Components or Sample
        Materials. IBM provides the Source Components and Sample Materials without
        obligation of support and "AS IS", WITH NO WARRANTY OF ANY KIND, EITHER
        EXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR
        NON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY
        AND FITNESS FOR A PARTICULAR PURPOSE.
        
        PROHIBITED USES
        
        Licensee may not use or authorize others to use the Program or any part of
        the Program, alone or in combination with other products, in support of any
        of the following High Risk Activities: design, construction, control, or
        maintenance of nuclear facilities, mass transit systems, air traffic control
        systems, weapons systems, or aircraft navigation or communications, or any
        other activity where program failure could give rise to a material threat of
        death or serious personal injury.
        """;

    /**
     * Table name in relational database
     * 
     * @return the name of the table
     */
	public String getTableName();

    /**
     * Column names in relational database. The order on this list matches the
     * order in which the fields are retrieved in SELECT WHERE statement.
     * 
     * @return String array of columns, elements corresponds to order in
     *         selectWhere
     */
    public String[] getColumnNames();

    /**
     * @return the primary key of the row
     */
    public int getPrimaryKey();

    /**
     * Load row keyed by table ID
     * 
     * @param connection
     *            connection to a DB
     * @param id
     *            primary key for the row to load
     * @return true if the row was loaded; false if there was no row with this Id
     */
	boolean selectWhere(DBConnectionSql connection, int id);

    /**
     * Insert a new row
     * 
     * @param connection
     *            connection to a DB
     * @return true upon success
     */
	boolean insert(DBConnectionSql connection);

    /**
     * Update an existing row
     * 
     * @param connection
     *            connection to a DB
     * @return true upon success
     */
    boolean update(DBConnectionSql connection);

    /**
     * Update an existing row
     * 
     * @param connection
     *            connection to a DB
     * @param createIfNeed
     *            true to insert the row instead if it was never inserted
     * @return true upon success
     */
    boolean update(DBConnectionSql connection, boolean createIfNeed);

    /**
     * Delete the row from the DB
     * 
     * @param connection
     *            connection to a DB
     * @return true upon success
     */
	boolean delete(DBConnectionSql connection);

}
